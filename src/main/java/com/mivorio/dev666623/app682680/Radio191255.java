/*
 * Drives a screen that lists a playlist of audio tracks, including live streams, and controls
 * their playback through a bound AudioService, with an AudioCacheService bound beside it for
 * download state. The playlist is either built straight from resource arrays or loaded and
 * expanded by Radio191255_PlaylistManager, whose results come back as local broadcasts and are
 * picked up from the manager's static slot. Once a playlist arrives it is handed to the audio
 * service, whose own broadcasts about state, position, text and errors then drive the title, time,
 * seek bar, blinking and play/pause buttons. onStart binds both services and registers the
 * receivers, and onStop saves, cancels, unbinds and unregisters, so the two calls pair up for each
 * visible period. Context-menu actions add track info dialogs, sharing, cache operations and
 * setting a track as a ringtone, notification or alarm sound behind permission prompts.
 */
package com.mivorio.dev666623.app682680;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio191255 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean controlsEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    /**
     * Last palette swatch passed to onToolbarSwatchReady, used as the background of the music
     * controls; it is only updated when the swatch is not -1.
     */
    private int swatchColor;
    /**
     * Text last written to the title view by setStatusText. It is saved under "StatusText" and
     * restored in onCreate, and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy, so it is null before the
     * first connection and most callers check it first.
     */
    private AudioService audioService;
    /**
     * Registered with the local broadcast manager in onStart, then unregistered and nulled in
     * onStop; a null value means it must be registered again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connection until onStop unbinds it or the service disconnects.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop; its result reaches the
     * list in onPostExecute.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog (id 2), inflated when that dialog is created and filled by
     * onPrepareDialog each time it is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's scroll view. onSaveInstanceState captures it while the dialog
     * shows, onCreate restores it, onPrepareDialog reapplies it, and showTrackInfo resets it to 0
     * for a newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text sections of the track info dialog. fillTrackInfo sets them,
     * onPrepareDialog shows a section only when its string is non-empty, and they travel through
     * the saved instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog (id 3). A non-null value means
     * a fetch is pending; it is parcelled into saved state and, on restore, makes onCreate treat
     * track info as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * Background lookup for the pending track info; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri held here makes isNewHtml false for that uri, so the info lookup shows empty
     * info instead of querying the stream again. Volatile, so a write from any thread is visible
     * to the check on the UI thread; saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager has to expand; it gates the
     * initial load, saving on stop and the reload on restart.
     */
    private boolean playlistExpandable;
    /**
     * Armed on a fresh launch that did not come from a notification; consumed once, by whichever
     * of onServiceConnected and refreshList first finds both a playlist and a connected service.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the menu is built or when the menu dropped it;
     * updateRefreshAction needs it to show the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed so onCreateOptionsMenu can replay
     * it; it also survives recreation through saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist turns out to be
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK button and
     * cancel listener and kept across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist. When the service already holds a matching one, onServiceConnected swaps in
     * the service's object, so selection and state are then shared by both sides.
     */
    private Playlist playlist;
    private CacheSession cacheObserver;
    /**
     * Control views are looked up lazily on first use; onStop drops seekBar and titleText so the
     * next start finds them again.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate looks up the app name resource id, which the share fallback text uses.
     */
    int appNameId = -1;
    /**
     * Sound action (1 ringtone, 2 notification, 3 alarm, as in the context-menu groups) and list
     * row kept across permission prompts and the write-settings screen; -1 in both means nothing
     * is pending. Every decline, cancel and result path resets them.
     */
    private int pendingAction = -1;
    private int pendingTrack = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so successive messages go through the same toast.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons, title and time text; applyToolbarTheme replaces this starting
     * value and derives secondaryColor from it.
     */
    private int controlColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from connection until onStop unbinds; bindingService marks a bind
     * already requested so onStart and playTrack do not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Each flag gates both the context-menu entry for its sound type and the matching case in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the share context entry; shareInToolbar decides whether the menu's share
     * item is shown as a toolbar action or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareInToolbar = true;
    /**
     * Phase of the blink: true means the next tick makes the time view visible again.
     */
    private boolean timeVisible = false;
    /**
     * Created during construction on the main thread, so posts run on the main looper;
     * showTrackInfo and the track info error paths use it to update dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state; -1 means none. It takes priority over autoPlayFirst.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; its serviceRef yields the service instance every
            // other method talks to.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            // Redraws title, time and buttons, though refreshPlaybackUi does nothing unless the
            // service already holds a playlist matching the local one.
            refreshPlaybackUi();
            // A paused session of this playlist resumes the time blink, mirroring the Paused
            // broadcast handler.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty matching playlist, so the local field
                // adopts the service's object and the adapter is pointed at it; it holds a
                // non-empty different playlist, which is left alone; or it holds none or an empty
                // one, so the local playlist is pushed to it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheSupported());
                        isCacheSupported();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheSupported());
                }
                isCacheSupported();
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist (&& binds before ||). Example: the service is playing another playlist,
                // so neither condition holds, nothing starts, and the request is still dropped.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist()) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    // Returning here skips the first-track auto-play, whose flag was just cleared
                    // as well.
                    return;
                }
                if (autoPlayFirst) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist()) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference and
            // bindingService keeps its value.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Setup order matters: the cache file is selected and this screen's cache preloaded
            // before CacheSyncTask reads item states, and owner is set before execute because
            // doInBackground reads everything through it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadCache("Radio191255_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio191255.this;
            cacheSyncTask.execute();
            isCacheSupported();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
            isCacheSupported();
        }
    };
    // Toggles the time display on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setTimeText has looked up the time view.
            if (timeText != null) {
                TextView view;
                int visibility;
                if (timeVisible) {
                    view = timeText;
                    // 0 is View.VISIBLE and 4 is View.INVISIBLE; hiding with INVISIBLE rather than
                    // GONE keeps the view's space, so neighbouring controls do not shift on every
                    // tick.
                    visibility = 0;
                } else {
                    view = timeText;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position and reschedules itself one second later only while the
            // service reports playing, so the loop ends by itself after a pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 marks an unknown position: the seek bar still receives it, but the time
                    // reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar the same update runs on the time text alone, and the next
                // tick is posted on that view.
                hasTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for one track. Details follow the title in parentheses, joined by
     * ", " in the order artist, album, year, skipping empty ones. Example: title "Song", empty
     * artist, album "Live", year "1999" gives "Song (Live, 1999)". A remote item gets its uri
     * appended after a space, a track with no title falls back to its uri alone, and the result is
     * wrapped in the listening_to string.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request first, because the rationale dialog and onRequestPermissionsResult both
     * read pendingAction and pendingTrack later. A check result other than 0 (PERMISSION_GRANTED)
     * means storage access must be requested before anything is written.
     */
    private void handleSetSoundRequest(int action, int position) {
        this.pendingAction = action;
        this.pendingTrack = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When the system says a rationale is due, the user confirms first, and the
                // request only goes out after the positive button.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one; a decline or any
                            // other button clears the pending request.
                            case -2:
                                pendingAction = -1;
                                pendingTrack = -1;
                                return;
                            case -1:
                                // The pending action doubles as the permission request code, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Radio191255.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingAction);
                                return;
                            default:
                                pendingAction = -1;
                                pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }
            // Same convention without a rationale: action 1, 2 or 3 is the request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
            return;
        }
        // With access granted, actions map to sound types 1, 2 and 4 (soundTypeName names 4 the
        // alarm sound). Example: action 3 for row 5 calls setTrackAsSound(5, 4). Unknown actions
        // do nothing, and the pending request is cleared either way.
        switch (action) {
            case 1:
                setTrackAsSound(position, 1);
                break;
            case 2:
                setTrackAsSound(position, 2);
                break;
            case 3:
                setTrackAsSound(position, 4);
                break;
            default:
                break;
        }
        this.pendingAction = -1;
        this.pendingTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit
     * along. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
     * by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191255.PlaylistManager.action.LOAD", null,
                this, Radio191255_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191255_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a finished info lookup. The pending task and item are cleared at once; the dialog
     * swap is posted to the handler: remove the progress dialog (id 3) so it is rebuilt next time,
     * fill the text fields, reset the scroll and show the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, then stores the enum name under PLAYLIST_MODE with a synchronous commit. A null or
     * empty message stays silent, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service gets the mode through its setter and the
     * key is REPEAT_MODE. A null message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stream info counts as present only when non-null and not the shared TrackInfo2.empty()
     * object, an identity check. With a song title, the dialog title becomes the track title, a
     * blank line, then the song, e.g. "Station", two line separators, "Now Song". The stream block
     * has five lines: online status, current and unique listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + line + line + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(line)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(line)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(line)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(line)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections;
        // only title, stream block and description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playback runs and the service's playlist matches ours;
     * otherwise the play button shows. Buttons are looked up lazily, and 8 is View.GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    private static boolean isPodcast() {
        return false;
    }

    /**
     * False without a cache service or with a null or empty name; otherwise resolves the name
     * through the cache service and checks the file on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, which includes every non-null uri
     * while lastBadHtml is null.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Shows the explanation before opening the system write-settings screen. The positive button
     * launches that screen for this package with request code 50, and onActivityResult checks the
     * grant and resumes through handleSetSoundRequest; other buttons and cancel clear the pending
     * request.
     */
    private void requestWriteSettingsPermission(int action, int position) {
        this.pendingAction = action;
        this.pendingTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingAction = -1;
                        pendingTrack = -1;
                        return;
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        pendingAction = -1;
                        pendingTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingAction = -1;
                pendingTrack = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and a new playlist exist. When the service holds a
        // different playlist object that does not match, it returns early and leaves the service
        // alone; with no service playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (current != newPlaylist) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the current index if its item is still the service's current item;
                    // otherwise searches the new playlist for that item, first by identity and
                    // then by uri. Example: the playing item sits at row 4 of the new list, so
                    // indexOf returns 4 and that row becomes current. An index invalid in the new
                    // list is not applied.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist also inherits the service's playback state, which
                // savePlaylistState later stores as playerState.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text. The toast is made once with length 0 (Toast.LENGTH_SHORT) and
     * only its text is replaced for later messages.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * A color of -1 asks for one derived from the toolbar theme; if that theme attribute resolves
     * to 0, controlColor keeps its earlier value. secondaryColor starts as controlColor and is
     * tinted from the theme's text color when the theme exists. SRC_IN paints the icons in the
     * color while keeping their shape.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, themeId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        secondaryColor = this.controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, themeId), this.controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * and for type 1 a phone radio. Each failure shows a long toast (length 1) naming the problem.
     * On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), 1)
                                .show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // on a device without a phone radio.
                    if (!isPhoneAvailable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), 1).show();
    }

    /**
     * Looks the time view up on first use and reuses it afterwards.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Selects the row on the local playlist before handing it over, so the service receives the
     * intended current index. Nothing is sent unless the adapter has an item at that position and
     * the service is connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleText makes refreshPlaybackUi, which sets the status only while
            // titleText is null, look the view up again and show the new now-playing text.
            titleText = null;
            if (!serviceBound) {
                bindingService = true;
                // If the activity is not bound yet, binding with the play intent lets
                // onServiceConnected refresh the UI instead.
                bindService(intent, serviceConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Keeps the text for saved state and writes it to the title view, which is looked up lazily.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    private static boolean isCacheSupported() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, including 3, throws IllegalArgumentException, which is why callers pass 4
     * rather than the alarm action number 3.
     */
    private String soundTypeName(int type) {
        int nameId;
        if (type != 4) {
            switch (type) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from resource arrays. A base playlist carrying path,
     * source, shuffle mode, repeat OFF and this class name as id is parked in the manager's static
     * slot before the EXPAND request, which carries the ids of the files, titles, descriptions and
     * types arrays and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or
     * ERROR, with the refresh spinner showing meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191255.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio191255_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191255/radio_playlist_682680_666623_191255";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio191255_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio191255_track_files);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio191255_track_titles);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio191255_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio191255_track_types);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191255_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Creates the adapter the first time, with this activity as click and context-menu listener,
     * and later only swaps the playlist in. The scroll position saved by savePlaylistState is
     * restored from the activity's private preferences, 0 when absent.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio191255));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending auto-play runs here only if the service is already connected; otherwise the
        // flags survive for onServiceConnected. The start conditions match that method: stopped,
        // or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves autoPlayFirst untouched because it is already false.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A preferences file under a fixed name rather than the activity's own, so the stored shuffle
     * and repeat modes are read back by anything opening that name.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", 0);
    }

    /**
     * Precedence: the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when the layout manager reports -1
     * because no row is fully visible, plus the playlist's player state name and current index.
     * Called from onPause and before a refresh; does nothing without a layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that matches the local one. Most UI updates
     * depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        // Also false before the service connects and after onDestroy clears it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stops the blink and forces the time view back to visible, since the timer may have stopped
     * on a hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(0);
        }
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE; with no telephony service at all, the device counts
     * as having a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the menu item present, swaps in a progress action view; otherwise records the request
     * so onCreateOptionsMenu can show it once the item exists.
     */
    private void updateRefreshAction() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Looks the seek bar up lazily and zeroes both it and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Restores the refresh item's normal look and drops any pending spinner request.
     */
    private void stopProgressAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws only for our own playlist. The status text is set only while titleText is null, the
     * state left by playTrack or onStop. While the service is playing, one tick of the progress
     * updater is posted, and it keeps itself going from there.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleText == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Parks the current playlist in the manager's static slot before the SAVE request; the outcome
     * arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191255.PlaylistManager.action.SAVE", null,
                this, Radio191255_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191255_playlist.json");
        Radio191255_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action and the item id carries the row, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Nothing is added for a row outside the playlist; a null item still gets the sound and share
     * entries under a generic title.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191255_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. With the grant present and a request pending, the
        // sound request resumes and still passes through the storage permission check; without the
        // grant, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingTrack != -1) {
                    handleSetSoundRequest(pendingAction, pendingTrack);
                }
            } else {
                pendingAction = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands the local playlist to the service and starts its current index, or 0 with no
        // playlist. Pause and stop go through the service's own actions and do nothing before it
        // connects.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go to the service when it is playing this playlist; otherwise
                // only the local selection moves and the list redraws, and with no playlist a long
                // toast reports it.
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                // Toggles between SEQUENTIAL and SHUFFLE with a confirmation toast.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
                    // mode; without a playlist the cycle starts from OFF.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is not one of the row entries and goes to the superclass. Group 6 opens
        // track info; every other known group is handled in the switch below and ends with true.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int changed = 0;
                groups:
                switch (groupId) {
                    // Groups 1 to 3 go straight to the storage check when the system
                    // write-settings permission is held and ask for it first otherwise; a disabled
                    // type falls through to the true return.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                handleSetSoundRequest(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                handleSetSoundRequest(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                handleSetSoundRequest(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // The app-name fallback applies only when getShareText yields an empty string.
                    // A missing playlist or row shows a long error toast and still returns true
                    // without sharing.
                    case 4:
                        if (shareEnabled) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String text = getShareText(track);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, 1).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, 1).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            // Groups 11 to 19 are cache and playback actions on a single row; any
                            // other group goes to the superclass. A plain break in the inner
                            // switch reaches the true return after it, and break groups leaves
                            // both switches for the true return further down.
                            Intent cacheIntent;
                            Intent serviceIntent;
                            switch (groupId) {
                                // Download then play. The PLAY intent carries the row, player
                                // type, playlist id, manager prefix, title and a PendingIntent
                                // that reloads the saved playlist, and is itself wrapped in a
                                // PendingIntent given to the cache as the autoplay intent. Fresh
                                // request codes from IdGenerator keep each PendingIntent distinct,
                                // since the system reuses one whose request code and intent match.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                            int requestId = IdGenerator.next();
                                            Playlist trackList = this.playlist;
                                            String title = track.title;
                                            Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX",
                                                    itemId);
                                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                                            if (trackList != null) {
                                                playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID",
                                                        trackList.id);
                                            }
                                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio191255_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio191255_PlaylistManager.createLoadIntent(this,
                                                    "Radio191255_playlist.json");
                                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                                            if (service != null) {
                                                // With the cache service bound the download is
                                                // requested directly; otherwise a DOWNLOAD intent
                                                // starts that service with the same autoplay
                                                // PendingIntent.
                                                if (cacheService != null) {
                                                    cacheService.download(track.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI",
                                                        track.uri);
                                                downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 12:
                                    // Queues a download without auto-play, directly or by intent;
                                    // live streams and items that are not downloadable are
                                    // skipped.
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                            if (cacheService != null) {
                                                cacheService.queueDownload(track.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI",
                                                    track.uri);
                                            cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 13:
                                    // Cancelling needs the bound cache service; without it nothing
                                    // happens.
                                    if (this.playlist != null && cacheService != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null) {
                                            cacheService.cancelDownload(track.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 14:
                                // Both groups play the row through playTrack.
                                case 15:
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // Pause and stop act only when the row is the current track of
                                    // the playlist the service holds.
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                case 18:
                                    // Clears the row's saved progress: the current track of this
                                    // playlist is stopped first, and the progress is zeroed
                                    // through the cache service when bound. The list redraws
                                    // whenever either happened.
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoStart(false);
                                            audioService.stopPlayback();
                                            if (cacheService != null) {
                                                cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                            }
                                            changed = 1;
                                        } else if (cacheService != null) {
                                            cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                            changed = 1;
                                        }
                                        if (changed != 0) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                case 19:
                                    // Deletes the row's cached file, directly or through a DELETE
                                    // intent to the cache service.
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null) {
                                            if (cacheService != null) {
                                                cacheService.deleteCachedFile(track.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI",
                                                    track.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Showing the progress dialog (id 3) starts the lookup in onPrepareDialog, which
                // reads the trackInfoItem set here.
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio191255_activity_title);
        // Inflates the controls layout into the stub; setInflatedId(-1), View.NO_ID, leaves the
        // inflated root with its own id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // refreshList, playTrack, the click handlers and the receivers all reach the adapter
        // through this recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean autoPlayDefault = false;
        boolean restoringTrackInfo;
        // Restores the track info dialog state and flags. A parcelled pending item also counts as
        // restoring track info, which makes the initial playlist load pass 0 instead of the
        // one-day limit.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The intent's auto-play index is honoured only on a fresh start, so recreation does
            // not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // First-track auto-play is armed only on a fresh start not opened from a notification.
        autoPlayFirst = savedInstanceState == null && !fromNotification ? true : autoPlayDefault;
        // If the manager is idle, this activity picks the source: an expandable playlist is loaded
        // asynchronously, and a plain one is built from the resource arrays now and shown. If the
        // manager is busy, its result arrives by broadcast; on a fresh start the flags are
        // recomputed, and a running expansion shows the spinner.
        if (!Radio191255_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191255_track_types,
                    R.array.Radio191255_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist is reused for a day unless track info is being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Uses the same path, source, modes and id as expandPlaylist, but takes the tracks
                // straight from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191255/radio_playlist_682680_666623_191255";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Radio191255_track_files,
                        R.array.Radio191255_track_titles,
                        R.array.Radio191255_track_descriptions,
                        R.array.Radio191255_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio191255_track_types,
                        R.array.Radio191255_track_files);
            }
            if (Radio191255_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to derive the control color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and cached by the activity, and onPrepareDialog
        // fills them before each showing. Dialog 2 shows the track info view; its OK button and
        // cancel both clear showingTrackInfo.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    // Dialog 3 is the indeterminate wait shown during a lookup. Cancelling it
                    // cancels the running task, clears the pending item and removes the dialog so
                    // it is rebuilt next time; with no task running, cancel only dismisses it.
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar with its own icon;
        // otherwise the item is removed.
        if (shareInToolbar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup and clears the pending item and the service reference
        // before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        // handled 0 passes the item to the superclass, whose answer is returned; 1 consumes it.
        // The shuffle items change the mode and still go on to the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = 1;
                break;
            // Saves scroll and player state, then rebuilds the playlist from the resource arrays.
            case R.id.refresh:
                {
                    savePlaylistState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            // Repeat items change the mode without a toast and are consumed only when a playlist
            // exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            // Share text comes from the service's now-playing text when it has a track, skipping
            // the no_track placeholder, plus the uri of a remote current item. Without a track it
            // falls back to the playlist's current row via getShareText, and with nothing at all
            // to the app name.
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            // Consumed even when the service is not connected yet.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists list position and player state each time the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section has a heading, a divider line and a text view, shown together (0
        // is View.VISIBLE) or hidden together (8 is View.GONE) depending on whether its string is
        // non-empty. An empty title shows the track_has_no_title string instead.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The saved offset is applied in a post so it runs after the dialog lays
                        // out the new text; it only applies when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Starts the lookup for the pending item. A live stream is queried unless its uri
            // equals lastBadHtml, in which case empty info is shown at once.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio191255TrackLoadAdapter(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback fileListener = new TrackInfoLoadCallback(this, item);
                // Asset tracks are read through an asset file descriptor whose path gets the
                // playlist folder as prefix when there is one. Example: folder "audio" and uri
                // "a.mp3" open "audio/a.mp3"; with no folder, "a.mp3". If opening fails, the
                // pending state is cleared and a ShowTrackInfoTask is posted for the item.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Any other track is queried by its uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item an error task is posted instead.
            if (handler != null) {
                handler.post(new Radio191255TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound action from handleSetSoundRequest; a grant (0 in the first
        // slot) sets the pending track, with action 3 mapping to type 4. The pending request is
        // cleared afterwards in every case, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingAction = -1;
        this.pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh here. Status EXPANDED re-runs the expansion, SAVED
        // reloads with the one-day limit, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio191255_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a lookup is in progress. The scroll offset is read
        // from the live view only while the dialog shows; otherwise the key is left out and
        // onCreate falls back to 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is re-read on every start.
        playbackSource = PodcastPreferences.getPlayerType(this);
        // Both services are bound once per start cycle, and bindingService keeps a start that
        // follows a pending bind from binding again. The audio bind uses the START action with the
        // player type extra, and flag 1 is Context.BIND_AUTO_CREATE.
        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, 1);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when absent; onStop unregisters and nulls
        // them, so the next start registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191255.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date if the service is already connected; otherwise
        // onServiceConnected does it.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes an expandable playlist back unless the manager is still saving or expanding it.
        if (playlistExpandable && !Radio191255_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound; its loop checks
        // isCancelled on every row and stops there.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drops cached views so the next start looks them up again, and removes the refresh
        // spinner.
        titleText = null;
        seekBar = null;
        stopProgressAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        // A swatch of -1 leaves the controls background unchanged; the theme color always goes to
        // applyToolbarTheme, where -1 again means derive it from the theme.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For LOADED and EXPANDED, the decision to push the new playlist into the service is
            // made before the local field changes: yes when the service has no playlist or one
            // matching the current local one.
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev666623.app682680.Radio191255.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            int updateService = 0;
            if (loaded) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    updateService = 1;
                }
                // Repeat is reset to OFF, while shuffle is read before the swap, so the new
                // playlist keeps the old one's shuffle mode.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getLoadedPlaylist picks up the result from the manager's static slot.
                Playlist newPlaylist = Radio191255_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The loaded list is synced to the service, shown, and sent back for saving;
                    // the controls and blink are then refreshed as on connection.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcast();
                    hasTimeDisplay();
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSupported();
                }
                return;
            }
            // No usable saved playlist: rebuild it from the resource arrays.
            if ("com.mivorio.dev666623.app682680.Radio191255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Expansion results mirror LOADED but skip the save, because expandPlaylist asked the
            // manager to save after expanding; the spinner stops either way, even with nothing in
            // the slot.
            if ("com.mivorio.dev666623.app682680.Radio191255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    updateService = 1;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio191255_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSupported();
                }
                stopProgressAction();
                return;
            }
            // Errors carry a PlaylistStatus name, and only an expansion error needs work here,
            // stopping the spinner. valueOf throws IllegalArgumentException for a name outside the
            // enum.
            if (!"com.mivorio.dev666623.app682680.Radio191255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev666623.app682680.Radio191255.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgressAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSupported();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service holds a playlist other than ours.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with the pause button and zeroed progress; Stopped
                // resets progress and clears the title unless it shows no_track; Playing redraws
                // and restarts the progress loop; Paused shows play and blinks the time. The list
                // redraws after every state change.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        {
                            isPodcast();
                            hasTimeDisplay();
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates carry SEEK_POSITION, 0 when absent; without a seek bar only the
            // time text changes.
            if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                hasTimeDisplay();
                int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            // Empty text becomes the no_track string. Non-empty text is blanked while the service
            // is stopped and the status does not already read no_track.
            if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no work here; ERROR puts its message, when present, into the
            // title.
            if (!"com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist track in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute read everything through it.
         */
        Radio191255 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the UI thread and returns whether any cache item changed; nothing happens
            // without a playlist and a cache service.
            Playlist list = owner.playlist;
            boolean changed = false;
            if (list != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service plays another playlist, current is the empty item, and the
                    // status update for the current track below is skipped because playingThis is
                    // false.
                    boolean playingThis = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem current = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            // Only items the cache reports as downloaded get their flag
                            // reconciled. A downloaded flag survives only when caching is enabled
                            // and the file exists; an item in DOWNLOADED state without the flag
                            // gets the flag if the file exists, else falls back to NONE. Example:
                            // caching disabled and flag set, so the flag is cleared and changed
                            // becomes true.
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued items are queued again unless live
                                // or not downloadable; an item marked PLAYING or STREAMING that is
                                // not the service's current track of this playlist drops to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other player state the
                            // row is skipped.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are reconciled, by the same rules
                    // as above.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when something changed and the task was not cancelled;
            // onCancelled does nothing, so a cancelled run leaves the list as it is.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
