/*
 * Walks every station class the home screen lists, with a fresh StationRunner for each position.
 * For each one it opens the station, plays row 0's live stream, reads row 0's track info and
 * downloads row 2's remote file through the cache service. It then closes the station before
 * moving to the next position.
 */
package com.mivorio.dev666623.app682680;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Every station the home screen lists: opened from the home screen, its live stream played, its
 * track info shown, its remote file downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    @Test
    public void everyStationPlaysShowsTrackInfoAndDownloads() throws Exception {
        // Marked mounted once for the whole loop, before any station asks to download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] stations = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.station_classes);
        for (int position = 0; position < stations.length; position++) {
            StationRunner runner = new StationRunner();
            Activity station = runner.openFromHome(position).get();
            String name = station.getClass().getSimpleName();

            // The click only starts service intents; runServices delivers them, so the
            // AudioService is playing by the time it is checked.
            StationRunner.list(station).getChildAt(0).performClick();
            runner.runServices();
            assertTrue(name, runner.audioService.isPlaying());
            assertEquals(name, name + " live", runner.audioService.getCurrentItem().title);

            Dialog info = runner.trackInfo(station, 0);
            String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(name + ": " + status, status.contains("Bitrate: 256 kbps"));
            info.dismiss();

            // RadioServer serves any path ending in /track.wav, so each station's own lower-case
            // folder returns the same bundled tone, and 16080 below is that whole tone's byte
            // count.
            String remote = "http://localhost:8719/" + name.toLowerCase() + "/track.wav";
            runner.selectContextItem(station, 2, 12);
            runner.runServices();
            assertTrue(name, runner.audioCacheService.isCached(remote));
            assertEquals(name, 16080, new File(runner.audioCacheService.getFilePath(remote)).length());
            runner.close();
        }
    }
}
