// A plain stand-in for React Native, the host program that loads this library, which cannot run here.
package com.facebook.react.bridge;

/** A map that JavaScript passed in. */
public interface ReadableMap {
    /**
     * Only four getters are here; React Native's ReadableMap also has hasKey, getBoolean and
     * getArray, among others.
     */
    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    ReadableMap getMap(String name);
}
