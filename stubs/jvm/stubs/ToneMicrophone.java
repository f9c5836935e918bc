// A stand-in for the device's microphone, which Robolectric does not have: its own source answers
// silence at once. This one fills each read with a square-wave tone of a given amplitude (16-bit
// little-endian PCM) and takes as long as a real microphone would (88,200 bytes a second at
// 44.1 kHz mono). Use: ShadowAudioRecord.setSource(new ToneMicrophone(amplitude)).
package stubs;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private static final long BYTES_PER_SECOND = 88200;
    // 50 samples up, 50 down: a 441 Hz tone at 44.1 kHz.
    private static final int SAMPLES_PER_HALF_WAVE = 50;

    private final short amplitude;
    private long samplesMade;

    public ToneMicrophone(short amplitude) {
        this.amplitude = amplitude;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        long readyAt = System.nanoTime() + sizeInBytes * 1_000_000_000L / BYTES_PER_SECOND;
        ByteBuffer out = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN);
        while (out.remaining() >= 2) {
            boolean up = samplesMade++ / SAMPLES_PER_HALF_WAVE % 2 == 0;
            out.putShort(up ? amplitude : (short) -amplitude);
        }
        waitUntil(readyAt);
        return sizeInBytes;
    }

    /** A real microphone's read is not cut short by an interrupt; the interrupt is kept for later. */
    private static void waitUntil(long nanoTime) {
        boolean interrupted = false;
        for (long left; (left = nanoTime - System.nanoTime()) > 0; ) {
            try {
                Thread.sleep(left / 1_000_000, (int) (left % 1_000_000));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
