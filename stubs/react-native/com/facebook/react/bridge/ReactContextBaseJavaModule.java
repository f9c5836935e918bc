// A plain stand-in for React Native, the host program that loads this library, which cannot run here.
package com.facebook.react.bridge;

/** Base of a native module made with the app's context. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    /**
     * The context is dropped here; React Native's base class keeps it for
     * getReactApplicationContext.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
