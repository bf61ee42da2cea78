/*
 * Stand-in for React Native's WritableMap: a map that native code fills for JS.
 */
package com.facebook.react.bridge;

/**
 * React Native's also has putBoolean, putDouble, putNull and more.
 */
public interface WritableMap {

    void putString(String key, String value);

    void putInt(String key, int value);
}
