/*
 * Stand-in for React Native's DeviceEventManagerModule: its emitter is the JS module that device
 * events are sent to; the JS side's part supplies it (ReactApplicationContext.setJSModule).
 */
package com.facebook.react.modules.core;

/**
 * Only a holder for the interface; React Native's is itself a native module.
 */
public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {

        void emit(String eventName, Object data);
    }
}
