/*
 * Checks the track-info lookups of Radio191239 and several other stations, with one StationRunner
 * per test opened at home position 0 in setUp and closed in tearDown. Each lookup goes through the
 * row's context menu and then waits for the dialog or toast that the lookup ends with. The tests
 * feed the lookup a live listener, a server that drops every connection, metadata registered for
 * the asset and the remote file, and inputs that fail.
 */
package com.mivorio.dev666623.app682680;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Radio191239's "Track info": the live stream's status from the stand-in server, a server that
 * fails, and the tags of the asset and of the remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private StationRunner runner;
    private Radio191239 station;

    @Before
    public void setUp() throws Exception {
        runner = new StationRunner();
        // The generic cast happens at get(), so if home row 0 opens another class this line fails
        // with a ClassCastException.
        station = runner.<Radio191239>openFromHome(0).get();
    }

    @After
    public void tearDown() {
        runner.close();
    }

    /** Robolectric prepares a dialog only when it creates it, so the last one is removed first. */
    private Dialog trackInfo(int position) throws Exception {
        station.removeDialog(2);
        return runner.trackInfo(station, position);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view reads as the empty string, so an expected "" passes whether the station
        // hid the field or left it blank.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        // A listener of the live stream, kept open while the station asks for the status.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8719/radio191239/live").openConnection();
        try {
            // Reading one byte waits until RadioServer's stream handler has added this client to
            // its listeners, so the status page counts it; without the read the count could still
            // be 0.
            listener.getInputStream().read();
            Dialog dialog = trackInfo(0);
            assertTrue(text(dialog, R.id.title_text).endsWith("tone"));
            String status = text(dialog, R.id.shoutcast_text);
            assertTrue(status, status.startsWith("Online"));
            // The page reports listeners.size() as current and the set of their addresses as
            // unique, and both are 1 for this one connection.
            assertTrue(status, status.contains("Listeners: 1 (1 unique)"));
            assertTrue(status, status.contains("Bitrate: 256 kbps"));
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void failingServerIsNotAskedAgain() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        // Port 0 takes any free port; closing the socket at the end of the try makes accept throw,
        // which ends the thread.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        connections.incrementAndGet();
                        socket.close();
                    }
                } catch (Exception ignored) {
                }
            });
            thread.start();
            String url = "http://localhost:" + server.getLocalPort() + "/radio191239/live";
            ((AudioListAdapter) StationRunner.list(station).getAdapter()).getItem(0).uri = url;

            Dialog dialog = trackInfo(0);
            assertEquals("", text(dialog, R.id.shoutcast_text));
            // The failed address is recorded as the station's bad URL.
            assertEquals(url, station.lastBadHtml);
            int asked = connections.get();
            trackInfo(0);
            // The second lookup must open no new connection, since the station skips the address
            // it already marked bad.
            assertEquals(asked, connections.get());
        }
    }

    @Test
    public void assetAndRemoteFileShowTheirTags() throws Exception {
        // The transform names a descriptor by its offset, so the asset's data source is the string
        // "asset@<offset>" and can be keyed before the lookup runs.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = station.getAssets().openFd("tone.wav");
        DataSource asset = DataSource.toDataSource("asset@" + tone.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone Title");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        String remote = "http://localhost:8719/radio191239/track.wav";
        // The key is the URL with an empty header map, which must match the data source the
        // station gives the retriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

        // Row 2 is the remote file and row 1 the bundled asset.
        Dialog dialog = trackInfo(2);
        assertEquals("Remote Album", text(dialog, R.id.album_text));
        assertFalse(text(dialog, R.id.description_text).isEmpty());

        dialog = trackInfo(1);
        assertEquals("Tone Title", text(dialog, R.id.title_text));
        assertEquals("Tone Artist", text(dialog, R.id.artist_text));
        assertEquals("2018", text(dialog, R.id.year_text));
    }

    /** The toast that the station shows last, once the main looper has run the lookup's result. */
    private String toast() throws Exception {
        // Polls up to 200 times, each time idling the main looper 50 ms and sleeping 25 ms,
        // because the lookup finishes on another thread; null means no toast has appeared yet.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            runner.idle();
            Thread.sleep(25);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void failedLookupsShowEachStationsMessage() throws Exception {
        // 191241: a remote file that can't be read.
        ShadowToast.reset();
        String remote = "http://localhost:8719/radio191241/track.wav";
        // The retriever throws for this source, so the lookup fails and the station's toast names
        // its own track.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        Activity radio = runner.openFromHome(2).get();
        runner.selectContextItem(radio, 2, 6);
        assertEquals("Unable to load info: Radio191241 track", toast());

        // 191248: a bundled track that isn't there.
        radio = runner.openFromHome(8).get();
        ((AudioListAdapter) StationRunner.list(radio).getAdapter()).getItem(1).uri = "missing.wav";
        // Reset after opening, so only the lookup's toast is read.
        ShadowToast.reset();
        runner.selectContextItem(radio, 1, 6);
        assertEquals("Unable to open the bundled track: \"Tone\"", toast());

        // 191255 and 191278: the progress dialog comes back (as after a restore) with no item pending.
        radio = runner.openFromHome(13).get();
        ShadowToast.reset();
        radio.showDialog(3);
        assertEquals("This track has no address", toast());

        radio = runner.openFromHome(23).get();
        radio.showDialog(3);
        runner.idle();
        // This station answers with its dialog's title rather than a toast.
        assertEquals("No info available", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
