/*
 * Stand-in for React Native's ReactApplication: an Application that owns a React host.
 */
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
