// A stand-in for the device's media metadata reader, which Robolectric does not have: its own
// shadow answers only values a test registered. This one reads the WAV header from the file
// descriptor and answers METADATA_KEY_DURATION as data size x 1000 / byte rate, in milliseconds.
// Named with shadows= in src/test/resources/robolectric.properties.
package stubs;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(MediaMetadataRetriever.class)
public class ShadowWavMetadataRetriever {
    private static final int WAV_HEADER_SIZE = 44;

    private String durationMillis;

    /**
     * offset and length are ignored here, unlike Android's retriever, which reads from offset.
     */
    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        byte[] header = new byte[WAV_HEADER_SIZE];
        try {
            // A plain stream, not a channel, so that an interrupted thread can still read.
            new DataInputStream(new FileInputStream(fd)).readFully(header);
        } catch (IOException e) {
            throw new IllegalArgumentException("not a readable WAV file", e);
        }
        ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        long byteRate = Integer.toUnsignedLong(wav.getInt(28));
        long dataSize = Integer.toUnsignedLong(wav.getInt(40));
        durationMillis = String.valueOf(dataSize * 1000 / byteRate);
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        // Every key but duration gives null here, whereas Android's retriever also answers keys
        // such as the MIME type.
        return keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION ? durationMillis : null;
    }
}
