// A stand-in for the resumable-upload server that the app sends recordings to, which is not here:
// JDK's HTTP server on 127.0.0.1, on a free port. It keeps what each PUT's Content-Range
// ("bytes first-last/total") places, answers 308 with "Range: bytes=0-<last byte held>" while it
// holds less than the total, and 200 with a small JSON body, as real servers send, once it holds it
// all. connections() counts the client connections it has seen.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer implements AutoCloseable {
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    private final HttpServer server;
    private byte[] held = new byte[0];
    private final BitSet placed = new BitSet();
    private String contentType;
    private final Set<Integer> clientPorts = new HashSet<>();

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    public synchronized byte[] received() {
        return held.clone();
    }

    public synchronized String contentType() {
        return contentType;
    }

    public synchronized int connections() {
        return clientPorts.size();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        clientPorts.add(exchange.getRemoteAddress().getPort());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentRange = exchange.getRequestHeaders().getFirst("Content-Range");
        Matcher range = CONTENT_RANGE.matcher(contentRange == null ? "" : contentRange);
        if (!exchange.getRequestMethod().equals("PUT") || !range.matches()) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        int first = Integer.parseInt(range.group(1));
        int total = Integer.parseInt(range.group(3));
        held = Arrays.copyOf(held, total);
        System.arraycopy(body, 0, held, first, body.length);
        placed.set(first, first + body.length);
        contentType = exchange.getRequestHeaders().getFirst("Content-Type");

        int lastHeld = placed.nextClearBit(0) - 1;
        if (lastHeld + 1 < total) {
            if (lastHeld >= 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + lastHeld);
            }
            exchange.sendResponseHeaders(308, -1);
        } else {
            byte[] stored = ("{\"size\":" + total + "}").getBytes();
            exchange.sendResponseHeaders(200, stored.length);
            exchange.getResponseBody().write(stored);
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
