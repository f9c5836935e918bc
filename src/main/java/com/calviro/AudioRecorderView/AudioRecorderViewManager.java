/*
 * Registers the React view name and gives React the one shared recorder view rather than a new
 * view for each mount.
 */
package com.calviro.AudioRecorderView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class AudioRecorderViewManager extends SimpleViewManager<SingletonAudioRecorderView> {

    private static final String REACT_CLASS = "AudioRecorderView";

    @Override
    public SingletonAudioRecorderView createViewInstance(ThemedReactContext reactContext) {
        // The shared view is first detached from any earlier parent, so React can attach it again.
        return SingletonAudioRecorderView.getInstance(reactContext);

    }

    public static AudioRecorderViewManager getInstance() {
        return new AudioRecorderViewManager();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

}
