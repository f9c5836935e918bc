// A plain stand-in for React Native, the host program that loads this library, which cannot run here.
package com.facebook.react.bridge;

/** A map that native code fills to hand to JavaScript. */
public interface WritableMap {
    /**
     * Only four setters are here; React Native's WritableMap also has putBoolean, putNull and
     * putArray, among others.
     */
    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putMap(String key, ReadableMap value);
}
