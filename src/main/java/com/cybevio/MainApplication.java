/*
 * Keeps itself in a static field from onCreate on, so callers without a Context can reach the one
 * shared Gson for queue conversions, and gives React a host whose only package is
 * MusicPlayerPackage.
 */
package com.cybevio;

import android.app.Application;

import com.cybevio.modules.MusicPlayerPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

/**
 * The app's Application: its React host lists the app's packages, and it converts the queue to
 * and from the JSON that JS sends and gets back.
 */
public class MainApplication extends Application implements ReactApplication {

    /**
     * Null until onCreate has run; getMainApplication returns whatever is set at the time.
     */
    private static MainApplication mainApplication;
    private final Gson gson = new Gson();

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new MusicPlayerPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainApplication = this;
    }

    public static MainApplication getMainApplication() {
        return mainApplication;
    }

    /**
     * Gson maps JSON keys onto fields of the same name, so a key that matches no field is skipped
     * and that field keeps its default.
     */
    public <T> T getObjectFromJsonString(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public String getJsonStringFromObject(Object object) {
        return gson.toJson(object);
    }
}
