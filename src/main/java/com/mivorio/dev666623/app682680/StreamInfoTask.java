package com.mivorio.dev666623.app682680;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's SHOUTcast status: reads the page 7.html of the stream's server
 * (scheme://host:port/7.html), whose body holds "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG
 * TITLE", and hands the values to the listener on the main thread.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo2> {
    /**
     * Gets a lookup's result on the main thread. A failed lookup calls onError with the stream
     * URL and a code, then onTrackLoaded with TrackInfo2.empty(); a cancelled one calls only
     * onError. Codes: -1 the server could not be reached or gave no page; -2 the task was
     * cancelled; -3 the page's body held no seven comma-separated values.
     */
    interface TrackLoadListener {
        void onTrackLoaded(TrackInfo2 info);

        void onError(String html, int code);
    }

    /**
     * Lazy (.*?) with DOTALL takes everything up to the first closing body tag, across line
     * breaks, in any letter case.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackLoadListener listener;
    /**
     * Kept for the callbacks: onError receives it as its first argument.
     */
    private String url;
    /** 0, or the error code of a failed lookup. */
    private int errorCode;

    StreamInfoTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = readStatusPage(url);
        } catch (IOException e) {
            // Any IOException gives -1, including a malformed URL, a refused connection, a timeout
            // or an HTTP error status.
            errorCode = -1;
            return TrackInfo2.empty();
        }
        TrackInfo2 info = parse(page);
        if (info == null) {
            errorCode = -3;
            return TrackInfo2.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // errorCode is set on the worker thread before this runs on the main thread, so a failure
        // is reported first.
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onTrackLoaded(info);
    }

    @Override
    protected void onCancelled(TrackInfo2 info) {
        listener.onError(url, -2);
    }

    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        try {
            // A SHOUTcast server gives the status page only to browsers, others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both 10 s, so a silent server ends as -1 instead of hanging the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The status in the page's body, or null when the body holds none. */
    private static TrackInfo2 parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] values = body.group(1).split(",", 7);
        // Fewer than seven fields gives null, which becomes -3.
        if (values.length < 7) {
            return null;
        }
        try {
            // Body "5,1,10,100,4,128,Artist - Song, Live" gives 5 current, status 1, peak 10, max
            // 100, unique 4, 128 kbit/s and title "Artist - Song, Live".
            return new TrackInfo2(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            // A field that is not an integer also gives -3.
            return null;
        }
    }
}
