/*
 * Draws a red bar from the left edge whose width follows the last volume passed to fireDraw, and
 * keeps one view instance that outlives React mounts. getInstance creates that instance on its
 * first call and, on later calls, removes it from its current parent so it can be attached again.
 * getLiveInstance returns the same instance without creating it, so it gives null until
 * getInstance has run. fireDraw stores the volume and requests a redraw, and onDraw then paints
 * using that stored value.
 */
package com.calviro.AudioRecorderView;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.uimanager.ThemedReactContext;

import java.util.Random;

public class SingletonAudioRecorderView extends View {
    private static SingletonAudioRecorderView instance;

    private SingletonAudioRecorderView(ThemedReactContext context) {
        super(context);
    }

    String greenColor = "#00ff00";
    int greenColorValue = Color.parseColor(greenColor);
    String redColor = "#eb3434";
    int redColorValue = Color.parseColor(redColor);

    String LOG_TAG = "SingletonAudioRecorderView";

    RectF backgroundRect = new RectF();

    Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Float latestVolume = 0f;
    Random random = new Random();

    /**
     * invalidate() is called directly, so this must run on the UI thread; the recorder task posts
     * its calls there.
     */
    public void fireDraw(Float passedLatestVolume) {
        latestVolume = passedLatestVolume;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        backgroundPaint.setColor(redColorValue);
        backgroundRect.set(0, 0, width, height);

        // The volume is a fraction of the width: 0.5 on a 400px-wide view fills x from 0 to 200,
        // and 0 draws nothing.
        canvas.drawRect(0, 0, width * latestVolume, height, backgroundPaint);

    }

    public static SingletonAudioRecorderView getLiveInstance() {
        return instance;
    }

    /**
     * Only the context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static SingletonAudioRecorderView getInstance(ThemedReactContext reactContext) {
        if (instance == null) {
            Log.e("GET LIVE INSTANCE", "Instantiate one");

            instance = new SingletonAudioRecorderView(reactContext);

            Log.e("GET LIVE INSTANCE", "Done it");
        } else {
            // obj already initialized
            // remove current parent from instance
            ViewGroup parent = (ViewGroup) instance.getParent();

            if (parent != null) {
                // Android will not add a view that already has a parent, so removing it here lets
                // the next mount succeed.
                parent.removeView(instance);
            }

        }

        return instance;
    }
}
