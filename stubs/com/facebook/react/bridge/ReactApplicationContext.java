/*
 * Stand-in for React Native's ReactApplicationContext: a Context wrapping the application that
 * holds the native modules by name, the JS modules, the current activity and the lifecycle
 * listeners.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {

    private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private final Map<Class<?>, Object> jsModules = new HashMap<>();
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /**
     * React Native resumes a listener added while the host is already resumed; this stub tracks no
     * lifecycle state and only records it.
     */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
    }

    public void addNativeModule(NativeModule module) {
        nativeModules.put(module.getName(), module);
    }

    /** How JS reaches a native module: by its name. */
    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    /** The JS side's part: what receives the calls made to a JS module. */
    public <T> void setJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }

    public <T> T getJSModule(Class<T> type) {
        return type.cast(jsModules.get(type));
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        // Held strongly here; React Native keeps it behind a WeakReference.
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    /** The listeners are told before the activity is dropped. */
    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostDestroy();
        }
        currentActivity = null;
    }
}
