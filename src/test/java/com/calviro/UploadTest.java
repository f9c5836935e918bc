/*
 * Checks the upload module against a local UploadServer. A 5000-byte random file sent as 0-1999,
 * 2000-3999 and 4000-4999 gets 308 twice, with lastByteSuccess at each chunk's last byte. It then
 * gets 200 with lastByteSuccess -1, and the server holds every byte, typed audio/wav. Other tests
 * check that a start past the end rejects with a message and that a port with nothing listening
 * rejects with an IOException.
 */
package com.calviro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.calviro.RNApiCallManager.RNApiCallPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for each test, so each test gets its own module.
     */
    private final NativeModule uploader = Host.module(new RNApiCallPackage(), "RNApiCallManager");

    @Test
    public void sendsAFileInChunksUntilTheServerHoldsItAll() throws Throwable {
        byte[] bytes = new byte[5000];
        // A fixed seed gives the same bytes on every run, and random content makes a chunk placed
        // at the wrong offset show up in the final comparison.
        new Random(7).nextBytes(bytes);
        File file = folder.newFile("recording.wav");
        Files.write(file.toPath(), bytes);

        try (UploadServer server = new UploadServer()) {
            int start = 0;
            // Each end is exclusive, so end 2000 sends bytes 0-1999, and the server reports 1999
            // back.
            for (int end : new int[] {2000, 4000}) {
                ReadableMap result = (ReadableMap) Host.call(uploader, "makeApiCall", Host.uploadConfig(server.url(), file, start, end));
                assertEquals(308, result.getInt("status"));
                assertEquals(end - 1, result.getInt("lastByteSuccess"));
                start = result.getInt("lastByteSuccess") + 1;
            }
            ReadableMap last = (ReadableMap) Host.call(uploader, "makeApiCall", Host.uploadConfig(server.url(), file, start, bytes.length));
            assertEquals(200, last.getInt("status"));
            // The final answer carries -1 instead of a last byte.
            assertEquals(-1, last.getInt("lastByteSuccess"));

            // Sent again, the last chunk goes over the same connection only if the 200's body was closed.
            Host.call(uploader, "makeApiCall", Host.uploadConfig(server.url(), file, start, bytes.length));
            // The server counts client ports, so a count of 1 means that every request, the repeat
            // included, used one connection.
            assertEquals(1, server.connections());

            assertArrayEquals(bytes, server.received());
            assertEquals("audio/wav", server.contentType());
        }
    }

    @Test
    public void rejectsABackwardRangeAndAServerThatIsNotThere() throws Throwable {
        File file = folder.newFile("recording.wav");
        Files.write(file.toPath(), new byte[100]);
        try (UploadServer server = new UploadServer()) {
            Throwable backward = assertThrows(Exception.class, () -> Host.call(uploader, "makeApiCall", Host.uploadConfig(server.url(), file, 50, 10)));
            assertEquals("Start byte was larger than end byte.", backward.getMessage());
        }

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port is freed once the socket closes, so a connection to it afterwards should be
            // refused.
            closedPort = socket.getLocalPort();
        }
        assertThrows(IOException.class, () -> Host.call(uploader, "makeApiCall", Host.uploadConfig("http://127.0.0.1:" + closedPort + "/upload", file, 0, 100)));
    }
}
