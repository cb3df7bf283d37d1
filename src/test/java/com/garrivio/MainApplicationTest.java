/*
 * Robolectric tests of the app shell. The launcher intent opens MainActivity with the splash
 * dialog and both bridge modules in place. DoorControlModule's openNativeVC starts the
 * RTCCall_handle call screen once per push, and closeNativeVC finishes it. The second and third
 * tests launch no activity before reaching the module through the application's React host, so
 * they need that React context to exist as soon as the Application does.
 */
package com.garrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;
import com.garrivio.doorControl.DoorControlModule;
import com.garrivio.doorControl.RTCCall_handle;

import org.devio.rn.splashscreen.SplashScreenModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    /**
     * Looks the module up by its registered name and casts it; a null React context makes this
     * throw.
     */
    private DoorControlModule doorControl() {
        ReactContext react = app.getReactNativeHost().getReactContext();
        return (DoorControlModule) react.getNativeModule("DoorControlModule");
    }

    @Test
    public void launcherIntentStartsMainActivityWithSplashAndModules() throws Exception {
        // Uses the literal package name, so changing the application id breaks this lookup.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.garrivio");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Once setup has run through resume, the splash dialog must already be up.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ReactContext react = app.getReactNativeHost().getReactContext();
        // The React context must track the resumed activity as its current one.
        assertSame(activity, react.getCurrentActivity());
        assertTrue(react.getNativeModule("SplashScreen") instanceof SplashScreenModule);
        assertTrue(react.getNativeModule("DoorControlModule") instanceof DoorControlModule);
    }

    @Test
    public void openNativeVCStartsCallScreenOncePerPush() {
        // Two identical pushes in a row; only one activity start is expected from them.
        doorControl().openNativeVC("http://127.0.0.1:8080/", "room1", "door9", "community3");
        doorControl().openNativeVC("http://127.0.0.1:8080/", "room1", "door9", "community3");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RTCCall_handle.class.getName(), started.getComponent().getClassName());
        // The start is recorded on the application, not on an activity, so the intent must carry
        // NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The four arguments reach the screen as extras under the keys IP, roomid, doorId and
        // communityId, in the order they were passed.
        assertEquals("http://127.0.0.1:8080/", started.getStringExtra("IP"));
        assertEquals("room1", started.getStringExtra("roomid"));
        assertEquals("door9", started.getStringExtra("doorId"));
        assertEquals("community3", started.getStringExtra("communityId"));
        // call_mode is fixed for screens started this way and is not taken from any argument.
        assertEquals("被呼", started.getStringExtra("call_mode"));
        // Null here proves the second, immediate openNativeVC started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void closeNativeVCFinishesOpenCallScreens() {
        // no React activity is in front, as when the app is in the background
        doorControl().openNativeVC("http://127.0.0.1:8080/", "room1", "door9", "community3");
        // Robolectric records the start without running it, so the recorded intent is used to
        // build and resume the screen.
        Activity call = Robolectric.buildActivity(RTCCall_handle.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertFalse(call.isFinishing());

        // closeNativeVC gets no reference to the screen, so it has to find the open call screens
        // itself.
        doorControl().closeNativeVC();

        assertTrue(call.isFinishing());
    }
}
