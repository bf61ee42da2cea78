/*
 * Stand-in for React Native's ReactContextBaseJavaModule: a native module that knows its React
 * context and, through it, the current activity.
 */
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    /**
     * Unlike React Native's, no getReactApplicationContext accessor exposes it.
     */
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }
}
