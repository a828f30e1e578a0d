/*
 * Drives the station activity as a user would: it opens the station from the home screen through
 * StationRunner, then taps rows, buttons, menu items and indicators. Each helper action calls
 * runner.runServices afterwards, so the runner's audio service has handled the request before the
 * test checks its state, the on-screen views or the latest toast. Row 0 is the live stream, row 1
 * is "Tone" and row 2 is the downloadable track, and several tests rely on that order.
 */
package com.mivorio.dev666623.app682680;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Radio191239's jobs, from the home screen, through the station as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio191239Test {
    /**
     * Closed after each test in tearDown.
     */
    private StationRunner runner;
    /**
     * Kept so that keepsStateAcrossRotation can recreate the activity.
     */
    private ActivityController<Radio191239> controller;
    private Radio191239 station;

    @Before
    public void setUp() throws Exception {
        runner = new StationRunner();
        controller = runner.openFromHome(0);
        station = controller.get();
    }

    @After
    public void tearDown() {
        runner.close();
    }

    private String text(int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    /**
     * position is an index among the list's child views, not an adapter index.
     */
    private String rowTitle(int position) {
        return ((TextView) StationRunner.list(station).getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Clicks the row, then runs services so whatever the click starts is processed before the
     * assertions.
     */
    private void tapRow(int position) throws Exception {
        StationRunner.list(station).getChildAt(position).performClick();
        runner.runServices();
    }

    private void click(int id) throws Exception {
        station.findViewById(id).performClick();
        runner.runServices();
    }

    private void menu(int id) throws Exception {
        // Calls the station's menu handler directly with a fake item of that id, without opening a
        // menu.
        station.onOptionsItemSelected(new RoboMenuItem(id));
        runner.runServices();
    }

    @Test
    public void opensFromHomeAndShowsTracks() {
        assertEquals(3, StationRunner.list(station).getAdapter().getItemCount());
        assertEquals("Radio191239 live", rowTitle(0));
        assertEquals("Tone", rowTitle(1));
        assertEquals("Radio191239 track", rowTitle(2));
    }

    @Test
    public void tapPlaysTrack() throws Exception {
        tapRow(1);
        assertTrue(runner.audioService.isPlaying());
        assertEquals("Tone", runner.audioService.getCurrentItem().title);
        assertEquals("Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseResumeStopNextPrevious() throws Exception {
        tapRow(1);
        click(R.id.pause);
        assertTrue(runner.audioService.isPaused());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(runner.audioService.isPlaying());
        // From Tone, next moves to row 2, and the two previous clicks below go back through row 1
        // to row 0.
        click(R.id.next);
        assertEquals("Radio191239 track", runner.audioService.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Radio191239 live", runner.audioService.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(runner.audioService.isStopped());
    }

    @Test
    public void timeRunsAndBlinksWhilePaused() throws Exception {
        tapRow(1);
        // 2100 ms of playback shows as "0:02"; the main looper's clock is advanced, so no real
        // time passes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.pause);
        View time = station.findViewById(R.id.time_current);
        // While paused the time view blinks, so after 500 ms its visibility differs from the value
        // read here.
        int before = time.getVisibility();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(time.getVisibility() != before);
        click(R.id.play);
        // Resuming leaves the time view visible.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void repeatAndShuffleFromMenuAndIndicators() throws Exception {
        tapRow(0);
        // Sets repeat to ALL_TRACKS, which is where the first indicator tap below starts from.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, runner.audioService.getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, runner.audioService.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, runner.audioService.getShuffleMode());

        // The repeat indicator cycles from ALL_TRACKS to OFF to ONE_TRACK, announcing each step
        // with a toast.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, runner.audioService.getPlaylist().repeatMode);
        assertEquals(station.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, runner.audioService.getPlaylist().repeatMode);
        assertEquals(station.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The shuffle indicator toggles the mode on each tap.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, runner.audioService.getShuffleMode());
        assertEquals(station.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, runner.audioService.getShuffleMode());
    }

    @Test
    public void shareFromMenuAndContextMenu() throws Exception {
        tapRow(1);
        menu(R.id.share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        // Context group 4 on row 2 shares that row, and its text adds the row's URL, unlike the
        // menu share of the current track.
        runner.selectContextItem(station, 2, 4);
        share = shadowOf(station).getNextStartedActivity();
        assertEquals("Listening to Radio191239 track http://localhost:8719/radio191239/track.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshReExpandsPlaylistThroughManager() throws Exception {
        tapRow(1);
        // Cleared so the counts below must come from the refresh re-expanding and saving the
        // playlist.
        Radio191239_PlaylistManager.setLoadedPlaylist(null);
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Radio191239_PlaylistManager.getStatus(station));
        assertEquals(3, Radio191239_PlaylistManager.getLoadedPlaylist().size());
        assertEquals(3, StationRunner.list(station).getAdapter().getItemCount());
        // The service moves onto the new list and keeps its place in it.
        assertEquals(1, runner.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        // Nothing has played in this test, so there is no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals(station.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsHome() throws Exception {
        // The Up item starts the home activity.
        menu(android.R.id.home);
        assertEquals(MivorioHomeActivity.class.getName(),
                shadowOf(station).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keepsStateAcrossRotation() throws Exception {
        tapRow(2);
        // recreate replaces the activity instance, so station must be fetched again, and services
        // are run again before the views are read.
        controller.recreate();
        station = controller.get();
        runner.runServices();
        assertEquals(3, StationRunner.list(station).getAdapter().getItemCount());
        assertEquals("Radio191239 track", text(R.id.track_title));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
    }
}
