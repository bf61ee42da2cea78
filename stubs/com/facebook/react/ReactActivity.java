/*
 * Stand-in for React Native's ReactActivity: tells the React context of the activity's resume
 * (which makes it the current activity), pause and destroy.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivity extends Activity {

    private ReactApplicationContext reactContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // React Native loads the JS app into a view here; this stub only fetches the host's
        // context.
        reactContext = ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactContext.onHostResume(this);
    }

    @Override
    protected void onPause() {
        reactContext.onHostPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        reactContext.onHostDestroy();
        super.onDestroy();
    }
}
