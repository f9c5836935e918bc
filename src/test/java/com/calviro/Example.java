/*
 * Runs the library end to end, as an app would. It records a tone for a second with the volume bar
 * laid out, stops, and asks for the audio folder. It then uploads the WAV to a local server in
 * chunks of at most 32768 bytes and deletes the file. Each step's result is printed, not asserted.
 * The upload loop starts each chunk at lastByteSuccess + 1 and repeats while the answer is 308, so
 * it ends at the 200 that says the server holds the whole file.
 */
package com.calviro;

import android.view.View;

import com.calviro.RNApiCallManager.RNApiCallPackage;
import com.calviro.RNAudioRecorder.RNAudioRecorderPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

import stubs.ToneMicrophone;
import stubs.UploadServer;

/**
 * The part of a React Native app that uses this library, run under Robolectric: records a tone
 * with the volume bar on screen, uploads the recording in chunks, then deletes it.
 * Run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    private static final int CHUNK_BYTES = 32768;

    @Test
    public void run() throws Throwable {
        // The app's package list.
        ReactPackage recorderPackage = new RNAudioRecorderPackage();
        ReactPackage uploadPackage = new RNApiCallPackage();
        NativeModule recorder = Host.module(recorderPackage, "RNAudioRecorderManager");
        NativeModule uploader = Host.module(uploadPackage, "RNApiCallManager");
        View bar = Host.viewManager(recorderPackage, "AudioRecorderView")
                .createViewInstance(new ThemedReactContext(Host.context()));
        Host.layOut(bar, 300, 30);

        ShadowAudioRecord.setSource(new ToneMicrophone((short) 16384));
        System.out.println("startRecording: " + Host.call(recorder, "startRecording"));
        Host.runUiFor(1000);
        System.out.println("volume bar: " + Host.barWidth(bar) + " of " + bar.getWidth() + " px");
        ReadableMap recording = (ReadableMap) Host.call(recorder, "stopRecording");
        System.out.println("stopRecording: " + recording);

        String audioDirectory = (String) Host.call(recorder, "getAudioDirectory");
        System.out.println("getAudioDirectory: " + audioDirectory);

        // stopRecording's url is a bare file name, so it is joined to the folder that
        // getAudioDirectory returned.
        File file = new File(audioDirectory, recording.getString("url"));
        try (UploadServer server = new UploadServer()) {
            int start = 0;
            int status;
            do {
                // The last chunk is cut at the file's length; a 90,000-byte file, for example,
                // goes as 0-32767, 32768-65535 and 65536-89999.
                int end = (int) Math.min(start + CHUNK_BYTES, file.length());
                ReadableMap result = (ReadableMap) Host.call(uploader, "makeApiCall", Host.uploadConfig(server.url(), file, start, end));
                status = result.getInt("status");
                System.out.println("makeApiCall bytes " + start + "-" + (end - 1) + ": status " + status
                        + ", lastByteSuccess " + result.getInt("lastByteSuccess"));
                // Each chunk resumes from what the server reports, not from end, so bytes the
                // server did not keep are sent again.
                start = result.getInt("lastByteSuccess") + 1;
            } while (status == 308);
        }

        // deleteRecording takes the same bare name that stopRecording returned.
        System.out.println("deleteRecording: " + Host.call(recorder, "deleteRecording", recording.getString("url")));
    }
}
