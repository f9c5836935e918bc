/*
 * Gives any thread a shared main-looper Handler for posting Runnables to the UI thread.
 */
package com.calviro.AudioRecorderView;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AudioRecorderActivity extends Activity {
    public static Handler UIHandler = new Handler(Looper.getMainLooper());

    public static void runOnUi(Runnable runnable) {
        UIHandler.post(runnable);
    }

}
