// A plain stand-in for React Native, the host program that loads this library, which cannot run here.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

/** A writable map that can be read back, as React Native's own is. */
public class WritableNativeMap implements WritableMap, ReadableMap {
    /**
     * Values sit in a plain HashMap here, whereas React Native's map keeps them in native memory.
     */
    private final Map<String, Object> values = new HashMap<>();

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        values.put(key, value);
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public int getInt(String name) {
        // A missing key ends in a NullPointerException here, whereas React Native's map throws
        // NoSuchKeyException.
        return ((Number) values.get(name)).intValue();
    }

    @Override
    public double getDouble(String name) {
        return ((Number) values.get(name)).doubleValue();
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) values.get(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
