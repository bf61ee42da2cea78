/*
 * Stand-in for React Native's native maps, one class for ReadableMap and WritableMap. Its string
 * form is a JSON object that holds the map's own JSON under "NativeMap".
 */
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeMap implements ReadableMap, WritableMap {

    private final JSONObject map;

    public NativeMap() {
        this(new JSONObject());
    }

    /** The JS side's part: a JS object, given as its JSON. */
    public NativeMap(JSONObject map) {
        this.map = map;
    }

    @Override
    public void putString(String key, String value) {
        put(key, value == null ? JSONObject.NULL : value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    private void put(String key, Object value) {
        try {
            map.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return "{\"NativeMap\":" + map + "}";
    }
}
