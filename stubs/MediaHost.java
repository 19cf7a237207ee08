/*
 * Stand-in for the media host of the app's remote tracks, which this machine cannot reach: a small
 * HTTP server on localhost:8765. It serves the url tracks' files under /tracks/, the live streams
 * /stream and /stream2 (endless silence in WAV form, 8 kHz 16-bit mono, 128 kbps), and the
 * Shoutcast status page /7.html computed from its own live listeners.
 *
 * Start it with: java stubs/MediaHost.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaHost {
    public static final int PORT = 8765;

    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;
    private static final int MAX_LISTENERS = 100;
    private static final String SONG_TITLE = "Raftaar Live - Morning Raga";

    private final HttpServer server;
    private int currentListeners;
    private int peakListeners;
    private final Set<InetAddress> uniqueListeners = new HashSet<>();

    public MediaHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "media-host");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/tracks/", this::serveTrack);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A track is a second of silence per letter of its name, so each file has its own length.
     */
    private void serveTrack(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/tracks/".length());
        if (!name.endsWith(".wav") || name.length() <= 4) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        int dataLength = (name.length() - 4) * SAMPLE_RATE * 2;
        byte[] body = new byte[44 + dataLength];
        System.arraycopy(wavHeader(dataLength), 0, body, 0, 44);
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Streams silence until the listener goes away, counting it as a live listener meanwhile.
     */
    private void serveStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Shoutcast uses icy-name for the station's name and sends the current song title
            // through stream metadata. This stub puts the song title in icy-name and sends no
            // metadata.
            exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(Integer.MAX_VALUE - 36));
            byte[] tenthOfASecond = new byte[SAMPLE_RATE / 10 * 2];
            while (true) {
                out.write(tenthOfASecond);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    /**
     * Shoutcast's list: current listeners, status, peak listeners, max listeners, unique
     * listeners, bitrate, song title.
     */
    private void serveStatus(HttpExchange exchange) throws IOException {
        String status;
        synchronized (this) {
            // The second field, stream status, is fixed at 1 here. Shoutcast reports 0 while no
            // source feeds the server, but this stub's streams never lack a source.
            status = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE_KBPS + "," + SONG_TITLE;
        }
        send(exchange, 200, "text/html", "<html><body>" + status + "</body></html>");
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] wavHeader(int dataLength) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength);
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        header.putShort((short)1).putShort((short)1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
        header.putShort((short)2).putShort((short)16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return header.array();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new MediaHost(port).start();
        System.out.println("Media host on http://localhost:" + port + "/");
    }
}
