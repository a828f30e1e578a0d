/*
 * Exercises AudioService directly, without an activity: tests give it a playlist built from the
 * station's resource arrays, send command intents through onStartCommand and compare the local
 * broadcasts it emits. setUp makes every media source report a 60000 ms duration with a 10 ms
 * preparation delay, and gives REMOTE an error at 1000 ms. command() idles the main looper for 100
 * ms, so a command's broadcasts, including the Preparing and Playing that follow preparation, are
 * collected before it returns. The receiver turns each broadcast into a short string: the STATE
 * extra for state changes, "ERROR:" plus the message for errors, and TRACK_CHANGED unchanged.
 */
package com.mivorio.dev666623.app682680;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the extras that the service reads and that its broadcasts carry.
     */
    private static final String EXTRA = "com.mivorio.dev666623.app682680.extra.";
    private static final String BROADCAST = "com.mivorio.dev666623.app682680.broadcast.";
    private static final String REMOTE = "http://localhost:8719/radio191239/track.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The arguments are duration and preparation delay in ms, so a track reaches Playing
            // 10 ms after Preparing.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 10);
            if (source.equals(DataSource.toDataSource(REMOTE))) {
                // Scheduled for REMOTE only, which is track 2 of the playlist; playback of it
                // fails 1000 ms in.
                info.scheduleErrorAtOffset(1000, 1, -1004);
            }
            return info;
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring(BROADCAST.length());
                if (name.equals("STATE_CHANGED")) {
                    name = intent.getStringExtra(EXTRA + "STATE");
                } else if (name.equals("ERROR")) {
                    name += ":" + intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                }
                events.add(name);
            }
        }, filter);
        // Created once per test with no playlist; each test supplies one, either with setPlaylist
        // or through the load intent.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Builds the three-track playlist from the station's file, title, description and type arrays
     * with the given repeat mode; the id is the same one the load test passes as PLAYLIST_ID.
     */
    private static Playlist radio191239(Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
                .withResources(RuntimeEnvironment.getApplication(), R.array.Radio191239_track_files,
                        R.array.Radio191239_track_titles, R.array.Radio191239_track_descriptions,
                        R.array.Radio191239_track_types);
        expander.id = "com.mivorio.dev666623.app682680.Radio191239";
        expander.repeatMode = repeat;
        return expander.build();
    }

    /**
     * Returns the shared events list rather than a copy, so the next command replaces its contents
     * and it must be checked at once.
     */
    private List<String> command(Intent intent) {
        events.clear();
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return events;
    }

    private List<String> command(String action) {
        return command(new Intent(action));
    }

    private Intent play(int index) {
        // Carries the index of the track to play and a player type of 3, and is sent with the
        // service's own play action.
        return new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 3);
    }

    @Test
    public void playPauseResumeStop() {
        service.setPlaylist(radio191239(Playlist.RepeatMode.OFF));
        // Track 0 is the live stream, hence isStreaming and the live title.
        assertEquals(List.of("TRACK_CHANGED", "Preparing", "Playing"), command(play(0)));
        assertTrue(service.isStreaming());
        assertEquals("Radio191239 live", service.getNowPlayingText());

        assertEquals(List.of("Paused"), command(service.getPauseAction()));
        assertTrue(service.isPaused());
        // Playing the current track while paused resumes it: only Playing is broadcast, with no
        // track change and no preparation.
        assertEquals(List.of("Playing"), command(play(0)));
        assertEquals(List.of("Stopped"), command(service.getStopAction()));
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPreviousHonourRepeatModeAtTheEnds() {
        service.setPlaylist(radio191239(Playlist.RepeatMode.OFF));
        command(play(0));
        // With repeat off, previous at index 0 and next at index 2, the last of three, broadcast
        // nothing and leave the index where it was.
        assertEquals(List.of(), command(service.getPreviousAction()));
        command(play(2));
        assertEquals(List.of(), command(service.getNextAction()));
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, next at 2 wraps to 0 and starts it, and previous at 0 wraps back to 2.
        assertEquals(List.of("TRACK_CHANGED", "Preparing", "Playing"), command(service.getNextAction()));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        command(service.getPreviousAction());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playWithLoadIntentGetsPlaylistFromManager() throws Exception {
        new Playlist.PlaylistLoader(radio191239(Playlist.RepeatMode.OFF)).save(app, "Radio191239_playlist.json");
        Intent load = Radio191239_PlaylistManager.createLoadIntent(app, "Radio191239_playlist.json");
        Intent intent = play(1).putExtra(EXTRA + "PLAYLIST_ID", "com.mivorio.dev666623.app682680.Radio191239")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        command(intent);
        // The service has no playlist yet, so instead of playing it sends the pending load intent,
        // which the test then hands to a manager itself.
        assertEquals(null, service.getPlaylist());

        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        events.clear();
        // Once the manager has handled the load, the main looper runs and the service plays track
        // 1, "Tone", from the loaded playlist.
        Robolectric.buildService(Radio191239_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("TRACK_CHANGED", "Preparing", "Playing"), events);
        assertEquals("Tone", service.getCurrentItem().title);
    }

    @Test
    public void playerErrorReachesErrorBroadcast() {
        service.setPlaylist(radio191239(Playlist.RepeatMode.OFF));
        command(play(2));
        events.clear();
        // Two seconds is past the 1000 ms error offset set for track 2; the service stops and then
        // reports the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("Stopped", "ERROR:Unable to play Radio191239 track"), events);
    }
}
