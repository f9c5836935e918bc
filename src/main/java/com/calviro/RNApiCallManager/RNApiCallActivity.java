/*
 * Holds a static main-looper Handler so OkHttp callbacks can settle promises on the UI thread.
 */
package com.calviro.RNApiCallManager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class RNApiCallActivity extends Activity {

    public static Handler UIHandler = new Handler(Looper.getMainLooper());

    public static void runOnUi(Runnable runnable) {
        UIHandler.post(runnable);
    }
}
