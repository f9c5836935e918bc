// A plain stand-in for React Native, the host program that loads this library, which cannot run here.
package com.facebook.react.uimanager;

import android.view.View;

/** Creates the native views of one JavaScript component, known by its name. */
public abstract class ViewManager<T extends View> {
    public abstract String getName();

    /**
     * Public in this stub, unlike React Native, where it is protected.
     */
    public abstract T createViewInstance(ThemedReactContext reactContext);
}
