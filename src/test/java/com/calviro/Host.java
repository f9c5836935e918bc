/*
 * Stands in for the React Native host in JVM tests. module and viewManager search a package's
 * lists by getName. call invokes a @ReactMethod by reflection with a HostPromise added as the last
 * argument. It then pumps the Robolectric main looper until that promise settles or ten seconds
 * pass, so work that modules post from other threads gets to run. layOut and barWidth let tests
 * draw a view off screen and measure its red bar.
 */
package com.calviro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a React Native app does it: loads the packages, finds modules and view
 * managers by name, calls @ReactMethods by reflection with a promise, and runs the main looper while
 * it waits. Shared by the tests and the example.
 */
public final class Host {
    /**
     * With this limit, a call whose promise never settles fails instead of hanging the test run.
     */
    private static final long PROMISE_TIMEOUT_MILLIS = 10_000;
    /**
     * barWidth counts only pixels of exactly this opaque colour, so blended edge pixels are not
     * counted.
     */
    private static final int BAR_RED = Color.parseColor("#eb3434");

    private Host() {
    }

    /**
     * Each call makes a new context on the Robolectric application, so no two calls share one
     * context object.
     */
    public static ReactApplicationContext context() {
        return new ReactApplicationContext(RuntimeEnvironment.getApplication());
    }

    public static NativeModule module(ReactPackage reactPackage, String name) {
        // The package builds a fresh list on every call; with the packages shown, two calls give
        // two separate module instances, so tests keep the one they got.
        for (NativeModule module : reactPackage.createNativeModules(context())) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        throw new AssertionError("no module named " + name);
    }

    public static ViewManager<?> viewManager(ReactPackage reactPackage, String name) {
        for (ViewManager<?> manager : reactPackage.createViewManagers(context())) {
            if (manager.getName().equals(name)) {
                return manager;
            }
        }
        throw new AssertionError("no view manager named " + name);
    }

    /**
     * Calls the module's @ReactMethod with the arguments and a promise; returns what the promise
     * resolves, or throws what it rejects.
     */
    public static Object call(NativeModule module, String methodName, Object... arguments) throws Throwable {
        // Only methods declared on the module's own class are searched, not inherited ones; Java
        // fixes no order for getDeclaredMethods, so if two overloads carry @ReactMethod, which one
        // is taken can vary.
        Method method = Arrays.stream(module.getClass().getDeclaredMethods())
                .filter(m -> m.getName().equals(methodName) && m.isAnnotationPresent(ReactMethod.class))
                .findFirst()
                .orElseThrow(() -> new AssertionError("no @ReactMethod " + methodName));
        method.setAccessible(true);
        HostPromise promise = new HostPromise();
        // The promise goes last, as React Native passes it; call(m, "deleteRecording", url), for
        // example, invokes deleteRecording(url, promise).
        Object[] withPromise = Arrays.copyOf(arguments, arguments.length + 1);
        withPromise[arguments.length] = promise;
        try {
            method.invoke(module, withPromise);
        } catch (InvocationTargetException e) {
            // Unwraps reflection's wrapper, so the test sees the exception the method itself
            // threw.
            throw e.getCause();
        }
        // The module may settle the promise from another thread, or through a post to the main
        // looper, so the looper is pumped while this waits.
        if (!runUiUntil(() -> promise.settled, PROMISE_TIMEOUT_MILLIS)) {
            throw new AssertionError(methodName + "'s promise was never settled");
        }
        // A rejection is rethrown as it came, so assertThrows in the tests sees the module's own
        // message.
        if (promise.error != null) {
            throw promise.error;
        }
        return promise.value;
    }

    /** Lets real time pass while the main looper runs what other threads post to it. */
    public static void runUiFor(long millis) throws InterruptedException {
        runUiUntil(() -> false, millis);
    }

    private static boolean runUiUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        // Polls every 5 ms and stops at whichever comes first, done or the deadline.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle after the loop, so work posted during the last sleep still runs, and a
        // promise settled by that work still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The config that the app's JavaScript passes to makeApiCall for bytes [start, end) of a file. */
    public static WritableNativeMap uploadConfig(String url, File file, int start, int end) {
        WritableNativeMap headers = new WritableNativeMap();
        // Content-Range names the last byte, not the end, so [start, end) becomes start-(end-1);
        // start 0 and end 2000 of a 5000-byte file give "bytes 0-1999/5000".
        headers.putString("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + file.length());
        headers.putString("Content-Type", "audio/wav");
        WritableNativeMap config = new WritableNativeMap();
        config.putString("destination_url", url);
        config.putString("file_uri", file.getPath());
        // start_byte and end_byte keep the half-open form; only the header turns end into the last
        // byte.
        config.putInt("start_byte", start);
        config.putInt("end_byte", end);
        config.putMap("headers", headers);
        return config;
    }

    public static void layOut(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the view asks for, and laying out at the
        // origin makes getWidth and getHeight equal to it.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Draws the laid-out view and counts the bar's red pixels along its middle row. */
    public static int barWidth(View view) {
        // The view must be laid out first: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int width = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Only the middle row is sampled, so the count is the bar's horizontal reach; the view
            // test expects about 100 on a 200 px view at half scale.
            if (bitmap.getPixel(x, bitmap.getHeight() / 2) == BAR_RED) {
                width++;
            }
        }
        return width;
    }

    /**
     * The module's thread writes these fields and the polling test thread reads them, hence
     * volatile; settled is written last, so value or error is already visible once settled reads
     * true. A later resolve or reject overwrites an earlier one.
     */
    private static final class HostPromise implements Promise {
        volatile boolean settled;
        volatile Object value;
        volatile Throwable error;

        @Override
        public void resolve(Object resolved) {
            value = resolved;
            settled = true;
        }

        @Override
        public void reject(Throwable throwable) {
            error = throwable;
            settled = true;
        }
    }
}
