/*
 * A callback the recording task invokes after the WAV file is written, which is used to settle the
 * pending stop request.
 */
package com.calviro.RecordWaveTask;

public interface SuccessListener {
    void success();
}
