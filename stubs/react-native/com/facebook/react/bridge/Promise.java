// A plain stand-in for React Native, the host program that loads this library, which cannot run here.
package com.facebook.react.bridge;

/** Settles the JavaScript promise of a @ReactMethod call; the host hands it in. */
public interface Promise {
    void resolve(Object value);

    /**
     * Only this reject form is here; React Native's Promise also has forms that take a code and a
     * message.
     */
    void reject(Throwable throwable);
}
