/*
 * Gives the host a new recorder module on every call, plus the view manager that
 * AudioRecorderViewManager.getInstance returns, so the recorder and the volume bar reach the app
 * from one package.
 */
package com.calviro.RNAudioRecorder;

import com.calviro.AudioRecorderView.AudioRecorderViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Named in the app's package list: gives the recorder module and the AudioRecorderView manager.
 */
public class RNAudioRecorderPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new RNAudioRecorderManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Unlike the module above, the manager is not built here but taken from getInstance.
        return Collections.singletonList(AudioRecorderViewManager.getInstance());
    }
}
