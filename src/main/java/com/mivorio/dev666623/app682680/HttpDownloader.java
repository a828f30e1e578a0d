package com.mivorio.dev666623.app682680;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Plain HTTP GET downloads into a file, for FileDownloader.
 */
final class HttpDownloader {
    /**
     * Follows one transfer and can stop it.
     */
    interface TransferListener {
        /**
         * How many bytes are read between two onProgress calls.
         */
        int getBufferSize();

        /**
         * The response's length, 0 when the server does not give one; told before the first byte.
         */
        void setTotalBytes(long totalBytes);

        /**
         * The bytes written so far; returns true to cancel the transfer.
         */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * A GET request to url that follows redirects, with the Accept and User-Agent headers when
     * they are not null. An address that is not http or https gives null.
     */
    static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                            int connectMs, int readMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // HttpsURLConnection extends HttpURLConnection, so https passes; file: or jar: addresses
        // return null before any header is set.
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection) connection;
    }

    /**
     * Whether the response's media type, without parameters such as charset, is one of types
     * (ignoring case). A response without a Content-Type is acceptable.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters are cut off: "text/html; charset=UTF-8" is compared as "text/html".
        String mediaType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file, with a last onProgress call at the end. A transfer that
     * fails (an HTTP error status throws here) or is cancelled deletes the file.
     */
    static void download(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
        // Becomes true only after the final onProgress declines to cancel; any exception or early
        // return leaves it false.
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // getContentLength gives -1 when the length is unknown or above Integer.MAX_VALUE;
            // that is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[8192];
            long written = 0;
            long reported = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                written += n;
                // Reports once at least getBufferSize bytes have built up since the last report;
                // with 65536 and full 8192-byte reads, every eighth read.
                if (written - reported >= listener.getBufferSize()) {
                    reported = written;
                    if (listener.onProgress(written)) {
                        return;
                    }
                }
            }
            // The last report is always sent, even below the threshold; a cancel here still
            // deletes the whole file.
            complete = !listener.onProgress(written);
        } finally {
            // The streams are already closed here, so the partial file is closed before it is
            // deleted.
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
