/*
 * Stand-in for React Native's ReactPackage (React Native's host cannot run here): what hands the
 * React host a set of native modules.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {

    /**
     * React Native's interface also requires createViewManagers; this stub has none.
     */
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
