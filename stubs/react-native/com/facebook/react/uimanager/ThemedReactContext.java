// A plain stand-in for React Native, the host program that loads this library, which cannot run here.
package com.facebook.react.uimanager;

import android.content.Context;
import android.content.ContextWrapper;

/** The context that the host creates views in. */
public class ThemedReactContext extends ContextWrapper {
    /**
     * Takes only a base context in this stub, while React Native's constructor also takes a
     * ReactApplicationContext.
     */
    public ThemedReactContext(Context base) {
        super(base);
    }
}
