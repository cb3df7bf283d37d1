/*
 * Launches the app through its launcher intent, as the system does, and prints four things: the
 * application class, whether the launched activity is the React context's current activity,
 * whether the splash dialog is showing, and what the React context returns for two native module
 * names. It makes no assertions, so it only reports.
 */
package com.garrivio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start: runs the app as Android launches it and prints what shows. Not part of the suite. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launcher intent rather than being named in code, so
        // the manifest decides what is launched.
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start and resume before the checks below.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // Read right after setup, so this is the last dialog shown during launch, or null if none
        // was shown.
        Dialog splash = ShadowDialog.getLatestDialog();
        ReactContext react = app.getReactNativeHost().getReactContext();
        System.out.println("application: " + app.getClass().getName());
        System.out.println("activity: " + activity.getClass().getName()
                + (react.getCurrentActivity() == activity ? " resumed" : " not resumed"));
        System.out.println("splash dialog: " + (splash != null && splash.isShowing() ? "showing" : "not showing"));
        for (String name : new String[] {"DoorControlModule", "SplashScreen"}) {
            System.out.println("native module " + name + ": " + react.getNativeModule(name));
        }
    }
}
