/*
 * Exposes WAV recording to JavaScript. startRecording picks a random file name in an app-private
 * audio folder and starts a RecordWaveTask that writes to it. stopRecording registers a listener,
 * cancels the task, and resolves when the task reports that the file is saved. recordTask and
 * fileName are shared state: startRecording sets both, and resetRecorder clears both when the stop
 * succeeds or fails. While recordTask is set, no second recording can start. Paths given to
 * JavaScript are relative to the audio folder, and deleteRecording takes such a relative path
 * back.
 */
package com.calviro.RNAudioRecorder;

import android.content.ContextWrapper;
import android.media.MediaMetadataRetriever;

import com.calviro.RecordWaveTask.RecordWaveTask;
import com.calviro.RecordWaveTask.SuccessListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.UUID;

public class RNAudioRecorderManager extends ReactContextBaseJavaModule {

    /**
     * Set by startRecording and cleared by resetRecorder; startRecording refuses to start while it
     * is set.
     */
    private RecordWaveTask recordTask = null;

    private String fileName;

    private String LOG_TAG = "RNAudioRecorderManager";

    private ReactApplicationContext reactContext;

    RNAudioRecorderManager(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;

        // Runs when the module is created, so a folder that cannot be made throws an Error out of
        // the constructor.
        createAudioFolderIfNotExists();

    }

    private void createRecordTask() {
        if (recordTask == null) {
            recordTask = new RecordWaveTask(reactContext);
        }
    }

    private File getFilesDir() {
        ContextWrapper context = new ContextWrapper(reactContext);
        return context.getFilesDir();
    }

    private File getAudioDir() {
        return new File(getFilesDir(), "audio");
    }

    private String getAbsoluteFilePath(String relativePath) {
        File audioDir = getAudioDir();
        // Joins with "/" without normalising, so a relative path containing ".." can point outside
        // the folder; deleteRecording checks canonical paths for that.
        return audioDir.toString() + "/" + relativePath;
    }

    private void createAudioFolderIfNotExists() {
        File audioDir = getAudioDir();

        if (!audioDir.exists()) {
            // mkdir makes only the last level; its parent is the app files directory.
            boolean success = audioDir.mkdir();

            if (!success) {
                throw new Error("Could not create audio directory");
            }
        }
    }

    @Override
    public String getName() {
        return "RNAudioRecorderManager";
    }

    @ReactMethod
    private void getAudioDirectory(Promise promise) {
        File audioDir = getAudioDir();

        promise.resolve(audioDir.toString());
    }

    @ReactMethod
    public void deleteRecording(String filePath, Promise promise) {
        try {
            String absoluteFilePath = getAbsoluteFilePath(filePath);
            File targetFile = new File(absoluteFilePath);
            // The trailing separator keeps a sibling such as "audio2/x" from passing the prefix
            // check.
            String audioDirPath = getAudioDir().getCanonicalPath() + File.separator;

            if (!targetFile.getCanonicalPath().startsWith(audioDirPath)) {
                throw new Exception("file is not in the audio directory");
            }

            // delete returns false for a missing file too, so deleting a name that is not there
            // rejects.
            boolean success = targetFile.delete();

            if (!success) {
                throw new Exception("file was not deleted");
            }

            promise.resolve(true);
        } catch(Exception ex) {
            promise.reject(ex);
        }
    }

    private void resetRecorder() {
        fileName = null;
        // Dropping the task reference lets a later startRecording build a fresh task, since an
        // AsyncTask can be executed only once.
        recordTask = null;
    }

    @ReactMethod
    public void startRecording(Promise promise) {
        try {
            if (recordTask != null) {
                throw new Exception("Recording already in progress");
            }

            // The name is relative to the audio folder; stopRecording later returns it as "url".
            fileName = UUID.randomUUID().toString() + ".wav";

            // recordTask is null at this point, so createRecordTask always builds a new task
            // before launchTask runs it.
            createRecordTask();
            launchTask();

            promise.resolve(true);
        } catch (Exception ex) {
            promise.reject(ex);
        }
    }

    private void launchTask() throws Exception {
        if (recordTask == null) {
            throw new Exception("No record task instantiated");
        }

        File file = new File(getAbsoluteFilePath(fileName));

        // execute runs the recording on a background thread, so startRecording resolves as soon as
        // the task is scheduled, not when audio starts.
        recordTask.execute(file);
    }

    @ReactMethod
    public void stopRecording(Promise promise) {
        try {
            if (recordTask == null) {
                throw new Exception("Recording not in progress. Nothing to stop!");
            }

            // The local listener captures this call's promise, so the result goes to the
            // stopRecording that cancelled the task. It runs on the task's background thread after
            // the WAV size fields are written.
            class RecordingSavedSuccessfully implements SuccessListener {
                @Override
                public void success() {
                    FileInputStream inputStream;
                    MediaMetadataRetriever retriever;
                    try {
                        // Get length of output audio
                        String absoluteFilePath = getAbsoluteFilePath(fileName);
                        inputStream = new FileInputStream(absoluteFilePath);

                        FileDescriptor fileDescriptor = inputStream.getFD();

                        retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(fileDescriptor);

                        String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // duration in milliseconds as String
                        // The duration arrives as milliseconds in a string: "2500" becomes 2.5
                        // seconds.
                        float secTime = Float.parseFloat(dur) / 1000; // this gives the duration in seconds

                        retriever.release();
                        inputStream.close();

                        // Get size in bytes
                        File uploadFile = new File(absoluteFilePath);
                        // The length includes the 44-byte WAV header as well as the audio data.
                        int byteCount = (int) uploadFile.length();

                        WritableNativeMap resolveMap = new WritableNativeMap();

                        // "url" is the relative name, the form that deleteRecording accepts.
                        resolveMap.putString("url", fileName);
                        resolveMap.putDouble("length", secTime);
                        resolveMap.putInt("size", byteCount);

                        // Reset state

                        resetRecorder();

                        // State is reset before resolving, so a startRecording made in response
                        // sees no active task.
                        promise.resolve(resolveMap);
                    } catch (Exception ex) {
                        resetRecorder();
                        promise.reject(ex);
                    }
                }
            }

            RecordingSavedSuccessfully successListener = new RecordingSavedSuccessfully();

            if (recordTask != null) {
                // The listener must be registered before cancelling, because the task checks for
                // it as soon as its loop ends.
                recordTask.registerSuccessListener(successListener);
                // cancel(true) interrupts the task and makes its loop's isCancelled() check true;
                // the promise is settled later by the listener, not here.
                recordTask.cancel(true);
            }
        } catch (Exception ex) {
            // State is cleared on this path too, including when no recording was running.
            resetRecorder();
            promise.reject(ex);
        }

    }

}
