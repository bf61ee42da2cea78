/*
 * Gives React one MusicPlayerModule built with the application context, which JS then finds under
 * the name getName returns.
 */
package com.cybevio.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers MusicPlayerModule with the React host, so that JS finds it by name.
 */
public class MusicPlayerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a fresh module.
        return Collections.<NativeModule>singletonList(new MusicPlayerModule(reactContext));
    }
}
