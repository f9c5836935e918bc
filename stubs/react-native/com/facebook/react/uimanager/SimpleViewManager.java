// A plain stand-in for React Native, the host program that loads this library, which cannot run here.
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager for views with no children of their own. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
