// Stand-in for React Native's ReactActivity: its runtime can't load on the JVM, so no JavaScript
// runs. It does the host's part the app rests on: the React context with the native modules, and
// the current activity.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;

public abstract class ReactActivity extends Activity {

    private ReactContext reactContext;

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactContext = ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactContext.onHostResume(this);
    }
}
