/*
 * Checks the volume-bar view as the host gets it through its view manager. The manager hands out
 * one view, first pulling it off any parent it had. While the recorder module records a tone, the
 * bar's red width follows the volume, and it falls to zero on stop. Host.barWidth draws the view
 * into a bitmap, so each view is laid out before it is measured.
 */
package com.calviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;

import com.calviro.RNAudioRecorder.RNAudioRecorderPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.ToneMicrophone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioRecorderViewTest {
    private final RNAudioRecorderPackage recorderPackage = new RNAudioRecorderPackage();
    private final ViewManager<?> manager = Host.viewManager(recorderPackage, "AudioRecorderView");
    private final ThemedReactContext themedContext = new ThemedReactContext(Host.context());

    @Test
    public void theManagerHandsOutTheOneViewDetachedFromItsOldParent() {
        View first = manager.createViewInstance(themedContext);
        FrameLayout parent = new FrameLayout(themedContext);
        parent.addView(first);

        View again = manager.createViewInstance(themedContext);
        assertSame(first, again);
        // The second createViewInstance must have taken the view off parent; Android throws when a
        // view that still has a parent is added to another.
        assertNull(again.getParent());
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void theBarFollowsTheVolumeWhileRecording() throws Throwable {
        View view = manager.createViewInstance(themedContext);
        Host.layOut(view, 200, 20);
        NativeModule recorder = Host.module(recorderPackage, "RNAudioRecorderManager");
        // Half of full scale: samples +16384 and -16384.
        ShadowAudioRecord.setSource(new ToneMicrophone((short) 16384));

        Host.call(recorder, "startRecording");
        Host.runUiFor(1000);
        // On a 200 px view the bar should be about 100 px wide, with 2 px allowed either way for
        // rounding.
        assertEquals(100, Host.barWidth(view), 2);

        Host.call(recorder, "stopRecording");
        // After stop, no red pixel may be left on the middle row.
        assertEquals(0, Host.barWidth(view));
    }
}
