/*
 * Drives Radio191239_PlaylistManager by calling onHandleIntent directly on the test thread, then
 * idling the main looper so its local broadcasts reach the receiver. Tests expand a base playlist
 * from resource arrays and save it as JSON in the app's files directory. They then load that file
 * back with a maximum age and compare the items, the modes and the status the manager keeps.
 * handle() returns the broadcast names in order, while broadcasts keeps the full intents so their
 * extras can be inspected.
 */
package com.mivorio.dev666623.app682680;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Radio191239's playlist through its manager: expand and save, load back, not found, stale,
 * cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.";
    private static final String FILE = "Radio191239_playlist.json";

    private Radio191239_PlaylistManager manager;
    /**
     * Whole intents are kept so a test can read extras such as STATUS.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Radio191239_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private List<String> handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so they are recorded only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips the shared prefix, so an action ending in ".broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            actions.add(broadcast.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return actions;
    }

    private void expandAndSave() {
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(manager);
        base.id = "com.mivorio.dev666623.app682680.Radio191239";
        base.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        base.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The base playlist carries the id and the modes; it is installed as the loaded playlist
        // before EXPAND, and the round-trip test expects its shuffle and repeat modes to come back
        // from the file.
        Radio191239_PlaylistManager.setLoadedPlaylist(base.build());
        // EXPAND fills the playlist from the four resource arrays and, with SAVE_AFTER_EXPANDING
        // set, writes it to FILE in the same call, hence both broadcasts in that order.
        Intent expand = new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio191239_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio191239_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio191239_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio191239_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
    }

    /**
     * maxAgeMs is how old the saved file may be for the load to succeed.
     */
    private static Intent load(String file, long maxAgeMs) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMs);
    }

    @Test
    public void expandSavesJsonAndLoadGivesSameItemsAndModes() {
        expandAndSave();
        Playlist expanded = Radio191239_PlaylistManager.getLoadedPlaylist();
        assertEquals(PlaylistStatus.SAVED, Radio191239_PlaylistManager.getStatus(manager));
        assertTrue(new File(manager.getFilesDir(), FILE).exists());
        assertEquals(3, expanded.size());

        // Clearing the loaded playlist means the assertions below see what LOAD read from the
        // file, not the expanded object.
        Radio191239_PlaylistManager.setLoadedPlaylist(null);
        // 60000 ms is far above the file's age, so the load is FRESH.
        assertEquals(List.of("PLAYLIST_LOADED"), handle(load(FILE, 60000)));
        assertEquals(PlaylistStatus.FRESH, Radio191239_PlaylistManager.getStatus(manager));
        Playlist loaded = Radio191239_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.matches(expanded));
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < expanded.size(); i++) {
            AudioItem a = expanded.getItem(i), b = loaded.getItem(i);
            assertEquals(a.uri, b.uri);
            assertEquals(a.title, b.title);
            assertEquals(a.description, b.description);
            assertEquals(a.type, b.type);
        }
        // The three rows cover one item of each kind: a live stream, an asset and a downloadable
        // file.
        assertTrue(loaded.getItem(0).type.isLiveStream());
        assertTrue(loaded.getItem(1).isAsset());
        assertTrue(loaded.getItem(2).isDownloadable());
        assertEquals(expanded.shuffleMode, loaded.shuffleMode);
        assertEquals(expanded.repeatMode, loaded.repeatMode);
    }

    @Test
    public void loadReportsNotFoundAndStale() throws InterruptedException {
        // No file by that name exists, so the load fails and the broadcast's STATUS extra says
        // NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(load("missing.json", 0)));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        // After sleeping 5 ms the file is at least 5 ms old, more than the 1 ms allowed below, so
        // the load reports STALE.
        Thread.sleep(5);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(load(FILE, 1)));
        assertEquals(PlaylistStatus.STALE, Radio191239_PlaylistManager.getStatus(manager));
    }

    @Test
    public void cancelGivesCancelledStatus() {
        expandAndSave();
        // CANCEL goes through onStartCommand before the LOAD is handled; the load then ends in
        // ERROR with CANCELLED_LOADING status.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertEquals(List.of("ERROR"), handle(load(FILE, 0)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio191239_PlaylistManager.getStatus(manager));
    }
}
