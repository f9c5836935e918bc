package com.calviro.RecordWaveTask;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import com.calviro.AudioRecorderView.SingletonAudioRecorderView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records mono 16-bit PCM at 44.1 kHz to a WAV file on a background thread until cancelled,
 * pushing a volume level to the shared view after each buffer read.
 */
public class RecordWaveTask extends AsyncTask<File, Void, Object[]> {
    // Configure me!
    private static final int CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int SAMPLE_RATE = 44100;

    // Twice the minimum buffer size
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_MASK, ENCODING) * 2;


    private long vuRenderFramerate;
    private AudioRecord audioRecord;
    private SuccessListener successListener;

    private String LOG_TAG = "RecordWaveTask";
    private ReactApplicationContext reactContext;

    public RecordWaveTask(ReactApplicationContext context) {
        reactContext = context;

        audioRecord = new AudioRecord(getRecordingSource(), SAMPLE_RATE, CHANNEL_MASK, ENCODING, BUFFER_SIZE);
        vuRenderFramerate = 60;
    }

    public void registerSuccessListener(SuccessListener passedSuccessListener) {
        successListener = passedSuccessListener;
    }


    private int getRecordingSource() {
        AudioManager audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        // UNPROCESSED needs API 24 and a device that reports support for it; otherwise
        // VOICE_RECOGNITION is used.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? MediaRecorder.AudioSource.UNPROCESSED : MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }

    /**
     * Posts to the UI thread because the view may only be touched there; does nothing when no view
     * exists yet.
     */
    private void drawVUMeter(float passedVolume) {
        Runnable configuredRunnable = () -> {
            SingletonAudioRecorderView singletonAudioRecorderViewInstance = SingletonAudioRecorderView.getLiveInstance();

            if (singletonAudioRecorderViewInstance != null) {
                singletonAudioRecorderViewInstance.fireDraw(passedVolume);
            }
        };

        UiThreadUtil.runOnUiThread(configuredRunnable);
    }

    @Override
    protected Object[] doInBackground(File... params) {
        drawVUMeter(0);

        // Debug parameter to check how long it takes to start recording
        long recordingStartedAt = SystemClock.elapsedRealtime();
        long recordingFinishedAt = 0;

        // Local variables passed to parameters
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(params[0]);

            // Writes a 44-byte header with zero sizes; updateWavHeader fills them in after
            // recording.
            writeWavHeader(fileOutputStream, CHANNEL_MASK, SAMPLE_RATE, ENCODING);

            // Keep track of WAV file length
            long totalAudioLength = 0;
            byte[] buffer = new byte[BUFFER_SIZE];

            // Swap this value for a counter.
            boolean recording = true;

            // Start recording process
            long startTime = System.currentTimeMillis();
            // 1000 / 60 = 16 ms per cycle.
            long cycleTime = 1000 / vuRenderFramerate;

            // Temp read variable
            int read = 0;

            audioRecord.startRecording();

            // stopRecording calls cancel(true), which ends this loop; the interrupt can also
            // surface from sleep as InterruptedException.
            while (/* Swap this condition for a counter */ recording && !isCancelled()) {
                // Read one minimum audio buffer size data from the Audio Buffer
                read = audioRecord.read(buffer, 0, buffer.length);

                // A negative read is an error code (e.g. the device died): keep what was recorded
                if (read < 0) {
                    break;
                }

                // VU Meter
                float volume = getVolumeFromAudioBuffer(buffer);

                drawVUMeter(volume);


                // WAV size fields are unsigned 32-bit and the RIFF one also counts 36 header bytes,
                // so data stops at 4294967259 bytes, about 13.5 hours at 88,200 bytes per second.
                if (totalAudioLength + read > 4294967259L) {
                    // WAV data size limit reached: write what still fits and stop
                    for (int i = 0; i < read && totalAudioLength < 4294967259L; i++, totalAudioLength++) {
                        fileOutputStream.write(buffer[i]);
                    }

                    recording = false;
                } else {
                    // Write the data to file
                    fileOutputStream.write(buffer, 0, read);
                    totalAudioLength += read;
                }

                // Render control
                long timeToSleep = startTime + cycleTime - System.currentTimeMillis();
                if (timeToSleep > 0) {
                    Thread.sleep(timeToSleep);
                }
                startTime = System.currentTimeMillis();
            }

        } catch (IOException | InterruptedException e) {
            // An I/O error or interrupt ends the task here, skipping the header update and the
            // success listener.
            return new Object[]{e};
        } finally {
            // stop() is called only while recording because it throws in other states; release
            // frees the native recorder, so this task cannot record again.
            if (audioRecord != null) {
                try {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                        recordingFinishedAt = SystemClock.elapsedRealtime();
                    }
                } catch (IllegalStateException e) {
                    // Ignore: recorder is already stopped.
                }
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // Ignore: stream could not be closed.
                }
            }
        }

        // Runs after the stream is closed, so the header sizes come from the final file length.
        try {
            // Recording stopped. Adjust the size fields in the .wav header
            updateWavHeader(params[0]);
            drawVUMeter(0);

            if (successListener != null) {
                // The listener runs on this background thread, not the UI thread.
                successListener.success();
            }
        } catch (IOException e) {
            drawVUMeter(0);
            return new Object[]{e};
        }

        // Ok lets send the data back
        return new Object[]{params[0].length(), recordingFinishedAt - recordingStartedAt};
    }

    /**
     * The two inversions cancel, so the result is mean |sample| / 32767.5, e.g. samples 16384 and
     * -16384 give about 0.5.
     */
    private float getVolumeFromAudioBuffer(byte[] audioBuffer) {
        if (audioRecord == null) {
            throw new Error("No audio to sample. Audio record is null.");
        }

        // Get PCM shorts
        short[] shortBuffer = shortMe(audioBuffer);

        // Get float buffer
        float[] audioMeterBuffer = floatMe(shortBuffer);

        float volume = averageRatio(audioMeterBuffer);
        return reverseVolumeValue(volume);
    }

    /**
     * After the fixed bytes come channels, sample rate, byte rate, block align and bits per
     * sample; mono 16-bit at 44100 gives byte rate 88200 and block align 2, for 44 bytes in all.
     */
    private static void writeWavHeader(OutputStream out, int channelMask, int sampleRate, int encoding) throws IOException {
        // Convert the multi-byte integers to raw bytes in little endian format as required by the spec
        int channelNumber;
        switch(channelMask) {
            case AudioFormat.CHANNEL_IN_MONO:
                channelNumber = 1;
                break;
            case AudioFormat.CHANNEL_IN_STEREO:
                channelNumber = 2;
                break;
            default:
                throw new IllegalArgumentException("Unacceptable channel mask");
        }

        int bitsPerSample;
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                bitsPerSample = 8;
                break;
            case AudioFormat.ENCODING_PCM_16BIT:
                bitsPerSample = 16;
                break;
            case AudioFormat.ENCODING_PCM_FLOAT:
                bitsPerSample = 32;
                break;
            default:
                throw new IllegalArgumentException("Unacceptable encoding");
        }

        byte[] header = new byte[] {
                'R', 'I', 'F', 'F', // Chunk ID
                0, 0, 0, 0, // Chunk size: update later after data written
                'W', 'A', 'V', 'E', // File format header
                'f', 'm', 't', ' ', // Subchunk ID
                16, 0, 0, 0, // Subchunk 1 size; 16 for PCM. This is the size of the rest of the Subchunk which follows this number.
                1, 0, // Audio format (1 is PCM)
        };

        out.write(header);

        byte[] lastBytes = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) channelNumber)
                .putInt(sampleRate)
                .putInt(sampleRate * channelNumber * (bitsPerSample / 8))
                .putShort((short) (channelNumber * (bitsPerSample / 8)))
                .putShort((short) bitsPerSample).array();

        out.write(lastBytes);

        header = new byte[] {
                'd', 'a', 't', 'a', // Subchunk ID: contains the sampled data
                0, 0, 0, 0, // Subchunk 2 size: update later after data written
        };

        out.write(header);
    }

    /**
     * Writes file length minus 8 at offset 4 and minus 44 at offset 40, e.g. a 1,000,044-byte file
     * gets 1,000,036 and 1,000,000.
     */
    private static void updateWavHeader(File wav) throws IOException {
        byte[] sizes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                // RIFF Header Chunk size. There are 8 bytes in this header before filedata
                .putInt((int) (wav.length() - 8))
                // Subchunk 2 size (audio data). This is the number of bytes in the audio data.
                .putInt((int) (wav.length() - 44))
                .array();

        try {
            RandomAccessFile accessWave = new RandomAccessFile(wav, "rw");

            try {
                accessWave.seek(4);
                accessWave.write(sizes, 0, 4);
                accessWave.seek(40);
                accessWave.write(sizes, 4, 4);
            } finally {
                accessWave.close();
            }
        } catch (IOException e) {
            throw e;
        }

    }

    private static float[] floatMe(short[] pcms) {
        float[] floats = new float[pcms.length];

        for (int i = 0; i < pcms.length; i++) {
            floats[i] = pcms[i];
        }

        return floats;
    }

    /**
     * Reads byte pairs as little-endian shorts, as the microphone gives them; an odd trailing byte
     * is dropped.
     */
    private static short[] shortMe(byte[] bytes) {
        short[] out = new short[bytes.length /2];
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        for (int i=0; i < out.length; i++) {
            out[i] = buffer.getShort();
        }

        return out;
    }

    /**
     * Silence maps to 1 and full scale to about 0.
     */
    private float pcm16bitToRatio(float pcmValue) {
        // Assume max is 32767.5
        float ratio = Math.abs(pcmValue) / 32767.5f;

        return 1 - ratio;
    }

    private float averageRatio(float[] samples) {
        float totals = 0;

        for (float sample : samples) {
            float ratio = pcm16bitToRatio(sample);
            totals += ratio;
        }

        return totals / samples.length;
    }

    @Override
    protected void onPostExecute(Object[] objects) {
        // onPostExecute redundant
    }

    /**
     * Cancelling is the normal stop path, so it ends in the same empty handler as a normal finish.
     */
    @Override
    protected void onCancelled(Object[] results) {
        onPostExecute(results);
    }

    private float reverseVolumeValue(float passedVolumeValue) {
        return 1 - passedVolumeValue;
    }
}
