// Stand-in for the stations' radio server, which can't be had here: a small HTTP server on this
// machine (http://localhost:8719/) with a SHOUTcast v1 status page of its own state, a live
// stream and a remote file, both the bundled tone.
package com.mivorio.dev666623.app682680;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class RadioServer {
    static final int PORT = 8719;
    /** The server's own limit of listeners, as /7.html reports it. */
    static final int MAX_LISTENERS = 100;
    /** The file that /live streams and /track.wav serves. */
    private static final String TONE = "tone.wav";

    private static HttpServer server;
    /** The client address of each /live response being sent now. */
    private static final List<InetAddress> listeners = new ArrayList<>();
    /** The most listeners at once since the server started. */
    private static int peakListeners;

    private RadioServer() {
    }

    /**
     * Starts the server on 127.0.0.1:8719 unless it runs already. It serves /7.html, any path
     * ending in /live (the tone over and over, without a length, until the listener hangs up)
     * and any ending in /track.wav (the tone as a file), each request on its own thread.
     */
    static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final byte[] tone = readTone();
        // A WAV header holds the byte rate at offset 28, little-endian; kbit/s = bytes/s * 8 / 1000.
        final int bitrate = ByteBuffer.wrap(tone, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 8 / 1000;
        final String songTitle = TONE.substring(0, TONE.lastIndexOf('.'));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/7.html")) {
                    send(exchange, "text/html", statusPage(bitrate, songTitle).getBytes("UTF-8"));
                } else if (path.endsWith("/live")) {
                    stream(exchange, tone);
                } else if (path.endsWith("/track.wav")) {
                    send(exchange, "audio/wav", tone);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable request) {
                Thread thread = new Thread(request, "RadioServer");
                thread.setDaemon(true);
                return thread;
            }
        }));
        server.start();
    }

    /** "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE"; the status is 1 while it serves. */
    private static String statusPage(int bitrate, String songTitle) {
        synchronized (listeners) {
            return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS
                    + "," + new HashSet<>(listeners).size() + "," + bitrate + "," + songTitle
                    + "</body></html>";
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Sends the tone over and over, counted as a listener, until the client hangs up. */
    private static void stream(HttpExchange exchange, byte[] tone) {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Length 0 makes the response chunked, as a stream's is.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(tone);
            }
        } catch (IOException hungUp) {
            // The listener left.
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    private static byte[] readTone() throws IOException {
        InputStream in = RadioServer.class.getResourceAsStream("/assets/" + TONE);
        ByteArrayOutputStream tone = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            tone.write(buffer, 0, n);
        }
        in.close();
        return tone.toByteArray();
    }
}
