// A plain stand-in for React Native, the host program that loads this library, which cannot run here.
package com.facebook.react.bridge;

/** A module that JavaScript reaches by its name. */
public interface NativeModule {
    /**
     * Only getName is declared here; React Native's NativeModule also declares initialize and
     * invalidate.
     */
    String getName();
}
