/*
 * Drives the recorder module through Host.call with a tone microphone of amplitude 8000, installed
 * before each test, and checks the files left in the app's files/audio folder. The tests cover the
 * folder's path, the WAV header and reported length of a recording of about a second, a microphone
 * that fails after one read, one recording at a time with distinct names, and deletion that
 * refuses names outside the folder or already gone. Every start gets at least STARTUP_MILLIS of
 * looper time before it is stopped.
 */
package com.calviro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.calviro.RNAudioRecorder.RNAudioRecorderPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import stubs.ToneMicrophone;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    // A stop that comes before the recording task has begun is never settled, so each start is
    // given this long, as a person would take at least, before it is stopped.
    static final long STARTUP_MILLIS = 200;

    private NativeModule recorder;
    private File audioDir;

    @Before
    public void loadPackage() {
        // Set before the module is made, so every read of the recording comes from this tone
        // unless a test installs another source.
        ShadowAudioRecord.setSource(new ToneMicrophone((short) 8000));
        recorder = Host.module(new RNAudioRecorderPackage(), "RNAudioRecorderManager");
        // The folder the module is expected to use; the tests check files here directly instead of
        // asking the module.
        audioDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio");
    }

    @Test
    public void getAudioDirectoryResolvesTheAudioFolder() throws Throwable {
        assertEquals(audioDir.getPath(), Host.call(recorder, "getAudioDirectory"));
        assertTrue(audioDir.isDirectory());
    }

    @Test
    public void recordsAboutOneSecondOfToneIntoAWav() throws Throwable {
        assertEquals(true, Host.call(recorder, "startRecording"));
        // The length check below allows 0.5 s either way around one second, so how long the
        // recording thread runs past these 750 ms does not matter.
        Host.runUiFor(750);
        ReadableMap result = (ReadableMap) Host.call(recorder, "stopRecording");

        File wav = new File(audioDir, result.getString("url"));
        int size = result.getInt("size");
        assertTrue(wav.getName().endsWith(".wav"));
        assertEquals(wav.length(), size);
        assertEquals(1.0, result.getDouble("length"), 0.5);
        // 88200 is the byte rate of 16-bit mono at 44100 Hz (44100 × 2) and 44 is the header, so
        // an 88,244-byte file, for example, must report 1.0 s.
        assertEquals((size - 44) / 88200.0, result.getDouble("length"), 0.001);

        // Offsets of the standard 44-byte PCM WAV header, little-endian: 4 RIFF size, 22 channels,
        // 24 sample rate, 28 byte rate, 32 block align, 34 bits per sample, 40 data size.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath()), 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        byte[] riff = new byte[4];
        header.get(riff);
        assertArrayEquals("RIFF".getBytes(), riff);
        // The RIFF size counts all that follows its own 8 bytes of tag and size, hence size - 8.
        assertEquals(size - 8, header.getInt(4));
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(88200, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals(size - 44, header.getInt(40));
    }

    @Test
    public void aMicrophoneThatFailsEndsTheRecordingWithItsHeaderWritten() throws Throwable {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int reads;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // The first read reports a full buffer and every later read ERROR_DEAD_OBJECT, so
                // the recording gets one buffer of audio before the microphone fails.
                return reads++ == 0 ? sizeInBytes : AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        Host.call(recorder, "startRecording");
        // No stopRecording follows: the failure alone must leave a finished file.
        Host.runUiFor(1000);

        File[] wavs = audioDir.listFiles();
        // Exactly one file: the failed recording stays on disk and is not removed.
        assertEquals(1, wavs.length);
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wavs[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertTrue(wavs[0].length() > 44);
        // The data size must equal the file's length less the 44-byte header, so the header must
        // have been updated after the audio was written.
        assertEquals(wavs[0].length() - 44, header.getInt(40));
    }

    @Test
    public void onlyOneRecordingRunsAtATime() throws Throwable {
        // With nothing recording, stop rejects instead of resolving an empty result.
        Throwable notStarted = assertThrows(Exception.class, () -> Host.call(recorder, "stopRecording"));
        assertEquals("Recording not in progress. Nothing to stop!", notStarted.getMessage());

        Host.call(recorder, "startRecording");
        Host.runUiFor(STARTUP_MILLIS);
        Throwable second = assertThrows(Exception.class, () -> Host.call(recorder, "startRecording"));
        assertEquals("Recording already in progress", second.getMessage());
        String first = ((ReadableMap) Host.call(recorder, "stopRecording")).getString("url");

        assertEquals(true, Host.call(recorder, "startRecording"));
        Host.runUiFor(STARTUP_MILLIS);
        String next = ((ReadableMap) Host.call(recorder, "stopRecording")).getString("url");
        // Two recordings in a row get different names and both stay on disk, so neither overwrites
        // the other.
        assertNotEquals(first, next);
        assertTrue(new File(audioDir, first).exists());
        assertTrue(new File(audioDir, next).exists());
    }

    @Test
    public void deleteRecordingRemovesOnlyFilesInTheAudioFolder() throws Throwable {
        Host.call(recorder, "startRecording");
        Host.runUiFor(STARTUP_MILLIS);
        String url = ((ReadableMap) Host.call(recorder, "stopRecording")).getString("url");

        assertEquals(true, Host.call(recorder, "deleteRecording", url));
        assertFalse(new File(audioDir, url).exists());

        File outside = new File(audioDir.getParentFile(), "x");
        assertTrue(outside.createNewFile());
        // "../x" points at the file beside the audio folder; the call must reject and leave that
        // file in place.
        assertThrows(Exception.class, () -> Host.call(recorder, "deleteRecording", "../x"));
        assertTrue(outside.exists());
        // Deleting the same name a second time rejects, since the file is already gone.
        assertThrows(Exception.class, () -> Host.call(recorder, "deleteRecording", url));
    }
}
