/*
 * Drives the station's audio cache jobs through the context menu of list row 2 and checks the
 * runner's cache service, the files it writes and the local broadcasts it sends. Each test opens
 * the station from the home screen with external storage marked mounted. A receiver registered in
 * setUp records the suffix of every DOWNLOADED, ERROR or DELETED broadcast in the order they
 * arrive. Most tests begin with download(group), which selects a menu group and calls runServices
 * before reading the file path. The cancel test instead serves the file from its own socket and
 * runs the downloader on a second thread, so it can cancel partway through the transfer.
 */
package com.mivorio.dev666623.app682680;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Radio191239's audio cache jobs (context-menu groups 11 to 19) on its remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The URL that row 2 downloads unless a test overrides it; the cache service maps it to a
     * local path with getFilePath.
     */
    private static final String REMOTE = "http://localhost:8719/radio191239/track.wav";
    /**
     * Prefix of the cache broadcast actions; the receiver strips it, so an action ending in
     * ".broadcast.DELETED" is recorded as "DELETED".
     */
    private static final String BROADCAST = "com.mivorio.dev666623.app682680.AudioCache.broadcast.";

    private StationRunner runner;
    private Radio191239 station;
    /**
     * Filled as local broadcasts are delivered, and read by the tests and by awaitBroadcast after
     * idling.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Set before the runner and station are created, so anything they check at startup already
        // sees mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        runner = new StationRunner();
        station = runner.<Radio191239>openFromHome(0).get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ERROR", "DELETED"}) {
            filter.addAction(BROADCAST + name);
        }
        // A filter with a category still matches intents that carry no category, so this only
        // widens matching to broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(station).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        runner.close();
    }

    /**
     * Row 2 is the item whose uri field two tests overwrite to point the download elsewhere.
     */
    private AudioItem remoteItem() {
        return ((AudioListAdapter) StationRunner.list(station).getAdapter()).getItem(2);
    }

    /**
     * Selects the given context-menu group on row 2 and runs the runner's services, then returns
     * the file the cache service assigns to REMOTE; that file need not exist, for example after an
     * error.
     */
    private File download(int group) throws Exception {
        runner.selectContextItem(station, 2, group);
        runner.runServices();
        return new File(runner.audioCacheService.getFilePath(REMOTE));
    }

    /** Waits for the background deletion to be reported. */
    private void awaitBroadcast(String name) throws Exception {
        // Polls at most 200 times with a 10 ms sleep, so it gives up after about two seconds plus
        // idle time; it never fails itself and leaves that to the assertions that follow.
        for (int i = 0; i < 200 && !broadcasts.contains(name); i++) {
            Thread.sleep(10);
            // Idling the runner between sleeps lets pending work and broadcast delivery run.
            runner.idle();
        }
    }

    @Test
    public void downloadStoresFileAndMarksItDownloaded() throws Exception {
        // Group 12 downloads without playing.
        File file = download(12);
        assertTrue(runner.audioCacheService.isCached(REMOTE));
        assertEquals(16080, file.length());
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void downloadAndPlayPlaysCachedFile() throws Exception {
        File file = download(11);
        assertTrue(runner.audioService.isPlaying());
        // The last data source handed to the player is the cached file's path rather than REMOTE,
        // so playback comes from the local copy.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()),
                runner.played.get(runner.played.size() - 1));

        // Asked again, the file is already in the cache and the download notification goes.
        download(11);
        assertTrue(shadowOf(runner.audioCacheService).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // sending opens once the server has written the headers and the first 1000 bytes; release
        // lets it write the remaining 99000, which together make up the 100000 promised by
        // Content-Length.
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back below with getLocalPort.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads and discards request lines up to the blank line that ends the headers,
                    // and only then answers.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 100000\r\n\r\n").getBytes());
                    out.write(new byte[1000]);
                    out.flush();
                    sending.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[99000]);
                } catch (Exception ignored) {
                }
            }).start();
            String url = "http://localhost:" + server.getLocalPort() + "/radio191239/track.wav";
            // Points row 2 at this server so the download stalls partway until release opens.
            remoteItem().uri = url;
            runner.selectContextItem(station, 2, 12);
            Intent request = shadowOf(runner.app).getNextStartedService();
            // Skips the other services started by the menu action until the FileDownloader request
            // turns up.
            while (!request.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                request = shadowOf(runner.app).getNextStartedService();
            }
            final Intent download = request;
            FileDownloader downloader = runner.service(FileDownloader.class);
            // onHandleIntent runs on its own thread because it blocks while the server holds back
            // the rest of the body, which leaves the test thread free to send the cancel.
            Thread downloading = new Thread(() -> downloader.onHandleIntent(download));
            downloading.start();
            assertTrue(sending.await(10, TimeUnit.SECONDS));

            // Group 13 cancels while the downloader is still waiting for data.
            runner.selectContextItem(station, 2, 13);
            runner.runServices();
            // The rest of the body is released only after the cancel, so the downloader resumes
            // with its job already cancelled; join waits at most 10 s.
            release.countDown();
            downloading.join(10000);
            runner.runServices();
            assertEquals(CacheItem.CacheState.CANCELLED, runner.audioCacheService.getItem(url).state);
            assertFalse(runner.audioCacheService.isCached(url));
            assertFalse(new File(runner.audioCacheService.getFilePath(url)).exists());
        }
    }

    @Test
    public void resetClearsStoredPosition() throws Exception {
        // Stores a position of 5000 for REMOTE; group 18 is expected to set it back to 0 without
        // any services being run.
        runner.audioCacheService.setItemProgress(REMOTE, 5000);
        runner.selectContextItem(station, 2, 18);
        assertEquals(0, runner.audioCacheService.getItem(REMOTE).progress);
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        File file = download(12);
        // Group 19 deletes the file, and the deletion is reported asynchronously, hence the wait
        // for DELETED.
        runner.selectContextItem(station, 2, 19);
        awaitBroadcast("DELETED");
        assertFalse(file.exists());
        assertFalse(runner.audioCacheService.isCached(REMOTE));
    }

    @Test
    public void unreachableUrlGivesError() throws Exception {
        // Port 1 on localhost is one the test expects nothing to answer on, so the job must end
        // with ERROR.
        remoteItem().uri = "http://localhost:1/radio191239/track.wav";
        download(12);
        assertTrue(broadcasts.contains("ERROR"));
    }

    @Test
    public void cacheMapSurvivesSaveAndLoad() throws Exception {
        download(12);
        // Asks the cache service to save its map, then runs services so the save is carried out
        // before the map is cleared.
        runner.audioCacheService.onStartCommand(new Intent("com.mivorio.dev666623.app682680.AudioCache.action.SAVE_CACHE"), 0, 1);
        runner.runServices();
        // Nulls the in-memory map under that name, so the later getCacheMap can only see what
        // AudioCacheLoader reads back from the file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        runner.app.startService(new Intent(runner.app, AudioCacheLoader.class)
                .putExtra("com.mivorio.dev666623.app682680.extra.FILENAME", "audio_cache.dat"));
        runner.runServices();
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(REMOTE));
    }
}
