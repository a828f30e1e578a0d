package com.mivorio.dev666623.app682680;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (an http URL) with MediaMetadataRetriever and hands them
 * to the callback on the main thread: null when the file cannot be read.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first url is read. A missing url, or a file that cannot be opened, throws
            // inside the try and gives a null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release runs on every path; its declared IOException is swallowed so the result
                // still returns.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread; a null result is passed on unchanged.
        callback.onTrackInfo(info);
    }
}
