/*
 * Gives the host one new upload module built on the context it passes in, and no view managers, so
 * this package adds nothing that JavaScript can place on screen.
 */
package com.calviro.RNApiCallManager;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Named in the app's package list: gives the upload module; it has no views.
 */
public class RNApiCallPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module, so a host that asks twice gets two separate instances.
        return Collections.singletonList(new RNApiCallManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
