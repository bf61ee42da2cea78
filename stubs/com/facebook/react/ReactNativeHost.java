/*
 * Stand-in for React Native's ReactNativeHost: creates the React context and the native modules of
 * the app's packages. No JS engine runs; the JS side's part calls the modules by name.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {

    private final Application application;
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    /** Creates the context and its modules on first use. */
    public ReactApplicationContext getReactApplicationContext() {
        // React Native builds its context asynchronously through a ReactInstanceManager; this stub
        // builds it synchronously on the first call.
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    reactContext.addNativeModule(module);
                }
            }
        }
        return reactContext;
    }
}
