// A plain stand-in for React Native, the host program that loads this library, which cannot run here.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/** The app's context as the host hands it to packages and modules. */
public class ReactApplicationContext extends ContextWrapper {
    /**
     * Extends ContextWrapper directly here; React Native's extends ReactContext, which also links
     * to the JavaScript side.
     */
    public ReactApplicationContext(Context context) {
        super(context);
    }
}
