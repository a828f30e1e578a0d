// Stand-in for the stations' radio server, which can't be had here: a small HTTP server on this
// machine (http://localhost:8719/) with a SHOUTcast v1 status page, a live stream and a remote
// file, both the bundled tone.
package com.mivorio.dev666623.app682680;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

final class RadioServer {
    static final int PORT = 8719;

    /** The values of the status page /7.html, in its order. */
    static final int CURRENT_LISTENERS = 3;
    static final int STATUS = 1;
    static final int PEAK_LISTENERS = 12;
    static final int MAX_LISTENERS = 100;
    static final int UNIQUE_LISTENERS = 7;
    static final int BITRATE = 128;
    static final String SONG_TITLE = "Song Title, Live";

    private static HttpServer server;

    private RadioServer() {
    }

    /**
     * Starts the server on 127.0.0.1:8719 unless it runs already. It serves /7.html, any path
     * ending in /live (the tone as a stream, without a length) and any ending in /track.wav (the
     * tone as a file).
     */
    static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final byte[] tone = readTone();
        final String statusPage = "<html><body>" + CURRENT_LISTENERS + "," + STATUS + ","
                + PEAK_LISTENERS + "," + MAX_LISTENERS + "," + UNIQUE_LISTENERS + "," + BITRATE
                + "," + SONG_TITLE + "</body></html>";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/7.html")) {
                    send(exchange, "text/html", statusPage.getBytes("UTF-8"), true);
                } else if (path.endsWith("/live")) {
                    send(exchange, "audio/wav", tone, false);
                } else if (path.endsWith("/track.wav")) {
                    send(exchange, "audio/wav", tone, true);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
        server.start();
    }

    private static void send(HttpExchange exchange, String type, byte[] body, boolean withLength)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Length 0 makes the response chunked, as a stream's is.
        exchange.sendResponseHeaders(200, withLength ? body.length : 0);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readTone() throws IOException {
        InputStream in = RadioServer.class.getResourceAsStream("/assets/tone.wav");
        ByteArrayOutputStream tone = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            tone.write(buffer, 0, n);
        }
        in.close();
        return tone.toByteArray();
    }
}
