/*
 * Runs a screen that lists a radio playlist and controls playback through a bound audio service,
 * using that service's state for its play, pause and stop buttons, title and elapsed time. The
 * playlist either comes from the playlist manager service (load, or expand and then save) or is
 * built straight from resource arrays, and later replaces the activity's playlist through
 * PlaylistManagerReceiver. A second bound service keeps per-track download records, which
 * CacheSyncTask checks against files on disk. Long-pressing a track opens a menu to set it as a
 * ringtone, notification or alarm sound (after storage and system-settings permission steps),
 * share it, manage its download or show its info dialog. onStart binds both services and registers
 * three local receivers, and onStop saves the playlist, unbinds and unregisters, so these steps
 * come in pairs.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

/**
 * Serves as the click listener for the play, pause, stop, previous, next, shuffle and repeat
 * views, and as the adapter's item-click and context-menu callback, so one instance handles every
 * list and control event.
 */
public class Radio191249 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Holds -1 until onCreate resolves it through AppInfo.getAppNameId. It is used only to build
     * the fallback share text when a track yields no text of its own.
     */
    int appNameId = -1;
    /**
     * Together with pendingPermissionTarget, keeps the requested sound type (1, 2 or 3) and the
     * track position alive across the permission dialog, the system permission request and the
     * system settings screen; -1 in both means nothing is pending, and every finishing or
     * declining path resets both.
     */
    private int pendingPermissionType = -1;
    /**
     * Track position that the pending sound request applies to; onRequestPermissionsResult passes
     * it to setAsSound once storage access is granted.
     */
    private int pendingPermissionTarget = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a quick second message replaces the text of the first instead of
     * queuing a new toast behind it.
     */
    private Toast toast = null;
    /**
     * Color applied by applyThemeColor to the play, pause and stop icons and to the title and time
     * text; replaced when a toolbar swatch or the toolbar theme supplies one.
     */
    private int currentColor = -536870913;
    /**
     * Derived from currentColor by ThemeUtils.getTintColor when a toolbar theme is set, otherwise
     * equal to currentColor.
     */
    private int tintColor = -536870913;
    /**
     * True from onServiceConnected until disconnect or onStop; playTrack uses it to choose between
     * binding and just refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested so that onStart does not request a second bind while the
     * first is still pending; onStop clears it only when the bind had completed.
     */
    private boolean serviceBindRequested = false;
    /**
     * These three flags start false, so the ringtone, notification and alarm menu entries stay
     * hidden and their handlers do nothing until a flag is set to true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * Share starts enabled, so the share context entry is added for every valid track.
     */
    private boolean shareAllowed = true;
    /**
     * May stay null; the progress code handles both cases and falls back to updating only the time
     * text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Created when the cache service connects and cancelled in onStop so that a pass started for
     * one visit does not finish after the activity has stopped.
     */
    private Radio191249.CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept as an action or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * The visibility the blinker applies on its next tick; it flips after every tick, so the time
     * text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity; track-info results are posted through it so
     * dialogs are shown from that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh create, -1
     * otherwise; the service connection or refreshPlaylistAdapter consumes it once and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    /**
     * True only for a fresh create not started from a notification; it makes the first of the two
     * playlist-ready paths start track 0, then it is cleared.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when Playlist.isExpandable reports that the track resources need the manager service;
     * then the playlist is loaded or expanded asynchronously and saved on stop instead of being
     * built directly in onCreate.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the refresh item was removed from the menu, which tells updateRefreshItem to
     * defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should appear once the options menu exists; it is saved
     * in the instance state so a recreation keeps showing it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * These six strings hold the content of the track-info dialog; showTrackInfo fills them,
     * onPrepareDialog shows each non-empty one, and they are kept across recreation through the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up; when restored
     * non-null, onCreate treats it as a fetch still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream address that isNewUrl rejects, so that stream's info is not fetched again and empty
     * info is shown instead; kept across recreation.
     */
    volatile String lastBadUrl;
    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
     * reapplied after the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog (id 2) is meant to be open; its OK button and cancel reset
     * it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private static boolean enabled;
    static {
        // Static flag initialised to true when the class loads.
        enabled = true;
    }
    private static ParentChecker parentReachability;
    static {
        // Shared by all instances; isParentReachable asks it whether the parent screen can be
        // reached.
        parentReachability = new ParentChecker();
    }

    /**
     * Handles the connection to the playback service: it takes the service from the binder,
     * refreshes the controls, restarts the blinker when this playlist is paused, gives the service
     * the activity's playlist when the service has none, adopts the service's copy when they
     * match, and then runs at most one pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){
        public final void onServiceConnected(ComponentName cn, IBinder boundService){
            // The service comes from the binder's serviceRef; the result can be null, which is why
            // later steps check audioService again.
            audioService = (AudioService)((ServiceBinder)boundService).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handoff so the controls reflect whatever the service is
            // already doing.
            refreshPlayerState();

            // A paused service on this playlist gets the blinking time text right away, matching
            // what the Paused broadcast would do.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                if (blinker != null) {
                    blinker.start();
                }
            }

            // The playlist can still be null here when it loads asynchronously; the handoff and
            // autoplay are then done later by PlaylistManagerReceiver and refreshPlaylistAdapter.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist; a matching one is adopted so the index
                // and state shown are the service's live ones; any other playlist in the service
                // is left in place.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter footerAdapter = ((AudioListAdapter) recyclerView.getAdapter());
                    if (footerAdapter != null) {
                        footerAdapter.setPlaylist(activePlaylist);
                    }
                }

                // Because && binds tighter than ||, this reads as stopped, or paused on a
                // different playlist. For example, a service paused on this same playlist gives
                // false, so an open activity does not replace the paused track.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // An explicit track index wins over the start-with-first-track flag, and both are
                // cleared even when playback could not start, so autoplay happens at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public final void onServiceDisconnected(ComponentName cn){
            serviceBound = false;
        }
    };

    /**
     * Handles the connection to the cache service: it records the service, selects and preloads
     * the cache files, and only then starts CacheSyncTask, which reads from the service.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection(){
        public final void onServiceConnected(ComponentName cn, IBinder boundService){
            audioCacheService = (AudioCacheService)((ServiceBinder)boundService).serviceRef.get();

            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio191249_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The field is set before execute because doInBackground reads the playlist and both
            // services through this reference.
            cacheSyncTask.activity = Radio191249.this;
            cacheSyncTask.execute();
        }
        public final void onServiceDisconnected(ComponentName cn){
            cacheBound = false;
            // Drops the pending cache request together with the bound flag.
            pendingCacheRequest = null;
        }
    };

    private CacheSession pendingCacheRequest;

    // Toggles the current-time text on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Does nothing until timeCurrentView has been looked up by setCurrentTimeText or a similar
        // call.
        public final void run() {
            if(timeCurrentView != null) {
                if(blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service's position, then reposts itself one
     * second later while the service reports playing, so the chain ends by itself on pause or
     * stop. A position of -1 shows 0:00 and is still passed to the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int latestPosition = audioService.getPosition();
                    if(latestPosition != -1) {
                        seekBar.setProgress(latestPosition);
                        setCurrentTimeText(formatTime(latestPosition));
                    } else {
                        seekBar.setProgress(latestPosition);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar the same update is done on the time text alone, and the
                // repost is scheduled on that view instead.
                int latestPosition = audioService.getPosition();
                if(latestPosition != -1) {
                    setCurrentTimeText(formatTime(latestPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence from a track's title, album, artist and year. For example, title
     * Song, album Live and artist Band give "Song (Live, Band)"; a remote item then gets a space
     * and its uri appended. With no title, the uri alone is used. The text is always wrapped by
     * the listening_to string, even when empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if(audioItem != null) {
            String name = audioItem.title;
            if(name != null && name.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty parts are joined with ", " inside one pair of parentheses; with
                // none of them the title stays bare.
                if(hasAlbum || hasArtist || hasYear) {
                    name = name + " (";
                    if(hasAlbum) {
                        name = name + album;
                        if(hasArtist) {
                            name = name + ", " + artist;
                        }
                        if(hasYear) {
                            name = name + ", " + year;
                        }
                    } else if(hasArtist) {
                        name = name + artist;
                        if(hasYear) {
                            name = name + ", " + year;
                        }
                    } else if(hasYear) {
                        name = name + year;
                    }

                    name = name + ")";
                }
                text = name;
                if(audioItem.isRemote()) {
                    if(name.length() > 0) {
                        name = name + " ";
                    }

                    text = name + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the sound type and track, then makes sure storage write access is granted before
     * setting the sound. When access is missing, it either explains why in a yes/no dialog or
     * requests access directly; the request code is the sound type itself, which
     * onRequestPermissionsResult uses to pick the sound.
     */
    private void setAsSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTarget = trackIndex;
        boolean granted = false;
        // When access is already granted the sound is set at once, below, and nothing waits for a
        // callback.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // -1 and -2 are the positive and negative button values of
                            // DialogInterface; yes requests access with the stored type as the
                            // request code, while no or any other button drops the pending
                            // request.
                            case -1:
                                ActivityCompat.requestPermissions(Radio191249.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                                break;
                            case -2:
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    }
                });
            } else {
                // No explanation is needed, so the system request is made straight away with the
                // sound type as the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            granted = true;
        }

        if(granted) {
            // Menu type 3 (alarm) maps to sound type 4, the value setAsSound and
            // getRingtoneTypeName use for alarms; 1 and 2 pass through unchanged.
            switch(ringtoneType) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
            }

            // Cleared after a direct grant because no permission callback will arrive to clear it.
            pendingPermissionType = -1;
            pendingPermissionTarget = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the largest age
     * it may accept; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191249.PlaylistManager.action.LOAD", (Uri)null, this, Radio191249_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191249_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives fetched track info, clears the pending fetch and posts the dialog work to the
     * handler: it removes the progress dialog, fills the info fields and shows the info dialog (id
     * 2).
     */
    void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Info counts as present only when it is non-null and not the same object as
                    // TrackInfo2.empty(); otherwise just the item title and description are shown.
                    if(trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String cr = System.getProperty("line.separator");
                        if(trackInfo.getSongTitle().length() > 0) {
                            // With a song title the dialog title becomes the item title, a blank
                            // line, then the song, for example "Station", blank line, "Song".
                            trackInfoTitle = audioItem.title + cr + cr + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Joins the online or offline status, current and unique listeners, peak,
                        // maximum and bitrate with the platform line separator, one value per
                        // line.
                        shoutcast = getString(trackInfo.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + cr + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)}) + cr + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)}) + cr + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)}) + cr + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are reset to empty here, so their sections stay
                    // hidden for info shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }

    }

    /**
     * Writes the shuffle mode to the activity's playlist and to the service's playlist (which may
     * be the same object), stores its name under PLAYLIST_MODE and shows the message if it is not
     * empty; a null message gives a silent change.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist activePlaylist = null;
        if(this.audioService != null) {
            activePlaylist = this.audioService.getPlaylist();
        }

        if(activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Same steps as setShuffleMode for repeat mode, except the service takes it through
     * setRepeatMode and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Gives the service a replacement playlist while carrying over where playback stands. When the
     * service holds a related playlist, the current position is moved to the new one and the
     * playback state is copied. When the service has no playlist, the new one is handed over
     * without state. When the service holds an unrelated playlist, nothing changes.
     */
    private void applyServicePlaylistState(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist activePlaylist = this.audioService.getPlaylist();
            if(activePlaylist != null) {
                Playlist.prepare();
                // If the service already holds the new playlist itself, no index transfer is needed.
                // If it holds an unrelated playlist, the method returns before replacing it.
                if(activePlaylist != newPlaylist) {
                    if(!activePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The old index is kept only if it still names the item the service is
                    // playing; otherwise the item is searched for in the new playlist, first by
                    // item and then by uri.
                    int index = activePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not found (-1) or out of range leaves the new playlist's own
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The state is copied even when the service already holds this same playlist
                // object.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise asks the
     * cache service for the full path and checks that a file exists there.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Yes and no go to the same listener, which tells them apart by the button value; back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(R.string.yes, clickListener).setNegativeButton(R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when playback is reported and the service holds this
     * playlist; otherwise play is shown. The buttons are looked up lazily because the controls
     * come from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if(isPlaying && this.isPlaylistPlaying()) {
            playing = true;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False for null and for the address stored in lastBadUrl; while lastBadUrl is null, any
     * non-null address counts as new.
     */
    private boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(this.lastBadUrl);
    }

    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Asks, through a yes/no dialog, to open the system screen that grants this package write
     * access to settings. Yes starts it with request code 50, and onActivityResult resumes the
     * sound request; the pending type and target stay set meanwhile.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int targetPosition) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTarget = targetPosition;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Ignores null or empty text; the single toast is created on first use and its text is
     * replaced on later calls.
     */
    private void showToast(String toastText) {
        if(toastText != null && toastText.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }

    }

    /**
     * A value of -1 means no color was supplied, so the color is derived from the toolbar theme
     * attribute when one exists; without that theme the previous currentColor stays. Only
     * currentColor is applied to the views here; tintColor is computed alongside it.
     */
    private void applyThemeColor(int statusBarColor) {
        if(statusBarColor == -1) {
            int customTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(customTheme != 0) {
                statusBarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, customTheme));
                this.currentColor = statusBarColor;
            }
        } else {
            this.currentColor = statusBarColor;
        }

        this.tintColor = this.currentColor;
        int customTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(customTheme != 0) {
            this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, customTheme), this.currentColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.currentColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.currentColor);
        }

        ImageView stop = (ImageView)this.findViewById(R.id.stop);
        if(stop != null) {
            stop.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks each condition before setting the sound: external storage must be mounted, a playlist
     * and a valid track must exist, the track must not be a live stream, and a ringtone (type 1)
     * needs telephony. Only then is SetRingtoneService started with the item, the playlist folder
     * and the type.
     */
    private void setAsSound(int trackPosition, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if(!"mounted".equals(status)) {
            // getRingtoneTypeName accepts only 1, 2 and 4, so callers must pass one of those
            // values.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if(this.playlist != null) {
            AudioItem selectedItem = null;
            if(this.playlist.isValidIndex(trackPosition)) {
                selectedItem = this.playlist.getItem(trackPosition);
            }

            if(selectedItem != null) {
                if(selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                } else if(!this.hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the time view up on first use; nothing happens if the layout has no such view.
     */
    private void setCurrentTimeText(String timeText) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }

    }

    /**
     * Makes the given position current, gives the playlist to the service with auto-start off and
     * sends a play intent with that index. The item is taken from the adapter, so the position
     * must be valid for it, and recyclerView must already exist. With no item or no service
     * nothing is sent.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent i = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            i.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
            this.startService(i);
            // refreshPlayerState sets the title only while this view is null, so clearing it makes
            // the next refresh show the new track's title.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                // The play intent doubles as the bind intent; the started service keeps running
                // whether or not the bind is done yet.
                this.bindService(i, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerState();
            }
        }

    }

    /**
     * The text is also kept in statusText, which is saved across recreation and compared against
     * no_track by the broadcast handler.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Maps sound types to their display names: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Type 3 and any other value throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell (path, shuffle mode kept from getShuffleMode, repeat off,
     * class name as id), stores it as the manager's last playlist, then asks the manager to fill
     * it from the four resource arrays and save it. The refresh spinner appears until
     * PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191249.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio191249_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191249/" + "radio_playlist_682680_666623_191249";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio191249_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191249_track_files);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191249_track_titles);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191249_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191249_track_types);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191249_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Creates the list adapter on first use or gives the existing one the current playlist,
     * scrolls back to the saved first row, and then runs the same one-time autoplay as the service
     * connection when both the playlist and the service are ready.
     */
    private void refreshPlaylistAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio191249));
        } else {
            AudioListAdapter footerAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if(footerAdapter != null) {
                footerAdapter.setPlaylist(this.playlist);
            }
        }

        // Reads the activity-private preferences written by savePlaylistState; 0 is used when
        // nothing was saved.
        SharedPreferences footerAdapter1 = this.getPreferences(MODE_PRIVATE);
        if(footerAdapter1 != null) {
            int listIndex = footerAdapter1.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With no pending autoplay the method returns here, skipping the flag reset below.
                if(!this.autoPlayOnStart) {
                    return;
                }

                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            // Left set when the playlist or service is missing, so whichever path later finds both
            // can still start playback.
            this.autoPlayOnStart = false;
        }

    }

    /**
     * A shared preferences file under a fixed name holds the shuffle and repeat choices, separate
     * from the activity-private preferences used for list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist's mode comes first, then the service's, and SEQUENTIAL is the fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is, for example with an empty list), and
     * with a playlist its player state name and current index. Nothing is stored before the layout
     * manager exists.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int visibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(visibleIndex == -1) {
                visibleIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", visibleIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Reports whether the service holds a playlist that matches the activity's, not whether audio
     * is playing.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 settings writes need no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if(Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Phone type 0 is the platform's no-phone value; a missing TelephonyManager is treated as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Swaps the refresh item for a progress view when the menu exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu shows the progress view once the item is created.
     */
    private void updateRefreshItem() {
        boolean enable = true;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            enable = false;
        }

        this.progressWhenReady = enable;
    }

    /**
     * Restores the plain refresh icon and cancels any deferred progress request.
     */
    private void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.progressWhenReady = false;
    }

    /**
     * Updates title, time, pending progress updates and buttons, but only when the service holds
     * this playlist. Without a current track the time is reset to 0:00.
     */
    private void refreshPlayerState() {
        if(this.audioService != null && this.isPlaylistPlaying()) {
            String timeCurrent = null;
            int latestPosition;
            if(this.audioService.hasCurrentTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                latestPosition = this.audioService.getPosition();
                if(latestPosition != -1) {
                    timeCurrent = formatTime(latestPosition);
                } else {
                    timeCurrent = "0:00";
                }

                this.setCurrentTimeText(timeCurrent);
                // The first progress update is scheduled one second later; progressUpdater then
                // keeps going while playback continues.
                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Stores the current playlist as the manager's last playlist before sending the save intent,
     * which names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191249.PlaylistManager.action.SAVE", (Uri)null, this, Radio191249_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191249_playlist.json");
        Radio191249_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored and start nothing.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu; each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id carries the track position, which
     * onContextItemSelected decodes. Invalid positions get an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setAsSound repeats.
            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio191249_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The list of parent activity class names comes from a string-array resource.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen; if access is now granted and a
     * request is pending, the storage check runs next. If access is still missing, the pending
     * request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingPermissionTarget != -1) {
                    this.setAsSoundWithPermission(this.pendingPermissionType, this.pendingPermissionTarget);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTarget = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop send intents to the service and do
     * nothing without one. Previous and next use the service when it holds this playlist and
     * otherwise just move the local current index and redraw the list.
     */
    public void onClick(View v) {
        if(v != null) {
            int intent = v.getId();
            if(intent == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent1 = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    // Play resumes from the playlist's current index, or from 0 without a
                    // playlist.
                    int eventName = 0;
                    if(this.playlist != null) {
                        eventName = this.playlist.getCurrentIndex();
                    }

                    intent1.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", eventName);
                    intent1.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                    this.startService(intent1);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(intent == R.id.pause) {
                if(this.audioService != null) {
                    Intent intent2 = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent2);
                }
            } else if(intent == R.id.stop) {
                if(this.audioService != null) {
                    Intent prevIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                }
            } else if(intent == R.id.prev) {
                if(this.isPlaylistPlaying()) {
                    Intent intent3 = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent3);
                } else if(this.playlist != null) {
                    // The service is not involved here; only the highlighted row moves.
                    this.playlist.previous();
                    RecyclerView.Adapter nextIntent = this.recyclerView.getAdapter();
                    if(nextIntent != null) {
                        nextIntent.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(intent == R.id.next) {
                if(this.isPlaylistPlaying()) {
                    Intent intent4 = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent4);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter intent5 = this.recyclerView.getAdapter();
                    if(intent5 != null) {
                        intent5.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(intent == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast for each.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(intent == R.id.indicator_repeat) {
                // The switch starts from the playlist's current mode, or from OFF without a playlist.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each press advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
                // back to OFF.
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Decodes a context action: the item id is the track position and the group id names the
     * action. Groups 1 to 3 get write-settings access first and storage access next; 4 shares; 6
     * opens the progress dialog that fetches info; 11 to 19 handle downloads, playback and cached
     * files. An item id of -1 and the listed unknown groups go to the superclass. A group whose
     * condition fails breaks out and still returns true.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int intent = item.getItemId();
        if(intent != -1) {
            Intent intent2 = null;
            int groupId = item.getGroupId();
            Intent actionText = null;
            switch(groupId) {
                case 1:
                    // Ringtone with write-settings access goes straight to the storage step;
                    // without it, the settings screen is requested first and the request resumes
                    // in onActivityResult.
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.setAsSoundWithPermission(1, intent);
                            handled = true;
                        } else {
                            this.requestWriteSettingsPermission(1, intent);
                            handled = true;
                        }
                        return handled;
                    }
                    break;
                case 2:
                    if(this.notificationSoundAllowed) {
                        if(this.canWriteSettings()) {
                            this.setAsSoundWithPermission(2, intent);
                            handled = true;
                        } else {
                            this.requestWriteSettingsPermission(2, intent);
                            handled = true;
                        }
                        return handled;
                    }
                    break;
                case 3:
                    if(this.alarmSoundAllowed) {
                        if(this.canWriteSettings()) {
                            this.setAsSoundWithPermission(3, intent);
                            handled = true;
                        } else {
                            this.requestWriteSettingsPermission(3, intent);
                            handled = true;
                        }
                        return handled;
                    }
                    break;
                case 4:
                    if(this.shareAllowed) {
                        if(this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(intent);
                            if(audioItem != null) {
                                String shareText = this.buildShareText(audioItem);
                                // An empty share text is replaced by a sentence with the app name.
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                                }

                                intent2 = new Intent("android.intent.action.SEND");
                                intent2.setType("text/plain");
                                intent2.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent2 != null) {
                            this.startActivity(intent2);
                            return handled;
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(intent);
                        if(infoItem != null) {
                            // The info request only stores the item and opens dialog 3;
                            // onPrepareDialog starts the fetch.
                            infoItem.type.isLiveStream();
                            this.pendingTrackItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                case 11:
                    if(this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(intent);
                        if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Two separate ids are drawn so that the play and load pending intents
                            // do not replace each other, since a pending intent is matched by its
                            // request code.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String playTitle = trackItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", intent);
                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191249_PlaylistManager.getActionPrefix());
                            if(playTitle != null && !playTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", playTitle);
                            }

                            Intent loadIntent = Radio191249_PlaylistManager.createLoadIntent(this, "Radio191249_playlist.json");
                            // The play intent carries a pending intent that can reload the saved
                            // playlist file through the manager.
                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(playPendingIntent != null) {
                                // A bound cache service downloads directly and fires the play
                                // intent afterwards; without it, the cache service is started with
                                // a DOWNLOAD intent that carries the same autoplay intent.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                handled = true;
                            }
                            return handled;
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(intent);
                        // Only downloadable, non-live items are queued; a bound service is called
                        // directly, otherwise the cache service is started without autoplay.
                        if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(downloadItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                            return handled;
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem1 = this.playlist.getItem(intent);
                        if(audioItem1 != null) {
                            this.audioCacheService.cancelDownload(audioItem1.uri);
                            return handled;
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return handled;
                case 16:
                    // Pause (16) and stop (17) act only when the service holds this playlist and
                    // the chosen row is its current track.
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(intent)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        actionText = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(actionText);
                        return handled;
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(intent)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        actionText = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(actionText);
                        return handled;
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // For the current track, playback is also stopped before its saved
                        // progress is reset to 0; for any other track only the progress is reset,
                        // and that needs the cache service.
                        if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(intent)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(intent), 0);
                            }

                            changed = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(intent), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                            if(listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                        return handled;
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem audioItem2 = this.playlist.getItem(intent);
                        if(audioItem2 != null) {
                            if(this.audioCacheService != null) {
                                // Deleting a cached file uses the bound service or, failing that,
                                // a DELETE intent to the cache service.
                                this.audioCacheService.deleteCachedFile(audioItem2.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem2.uri);
                                this.startService(deleteIntent);
                            }
                            return handled;
                        }
                    }
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen: inflates the controls into their stub, wires buttons and the list,
     * restores instance state, decides on autoplay, then obtains the playlist. An expandable
     * playlist is loaded asynchronously unless the manager is already busy; otherwise it is built
     * from resources at once. Ads, display rotation and the initial theme colors are set up last.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio191249_activity_title);
        ViewStub intent1 = (ViewStub)this.findViewById(R.id.music_controls);
        if(intent1 != null) {
            intent1.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (no id) lets the inflated layout keep its own root id.
            intent1.setInflatedId(-1);
            View inflated = intent1.inflate();
            if(inflated == null) {
                intent1.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The layout must contain the recycler view; the result is used without a null check.
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if(this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }

        boolean showTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The same key is written in onSaveInstanceState, so the two must stay in step.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the activity was recreated makes the playlist load
            // below use a zero maximum age.
            if(this.pendingTrackItem != null) {
                showTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        boolean fromNotification = false;
        if(startIntent != null) {
            // Only a fresh create reads the extra; a recreation uses -1, so for example rotating
            // the screen does not start the track again.
            this.autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // A launch from the launcher plays track 0 once the playlist and service are ready; a
        // launch from the notification or a recreation plays nothing.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is already loading, a second request is not sent; its broadcast will
        // deliver the playlist.
        if(!Radio191249_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio191249_track_types, R.array.Radio191249_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, the largest age of saved playlist the load accepts.
                long maxAge = 86400000L;
                if(this.showingTrackInfo || showTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio191249/" + "radio_playlist_682680_666623_191249";
                builder = builder.withResources(this, R.array.Radio191249_track_files, R.array.Radio191249_track_titles, R.array.Radio191249_track_descriptions, R.array.Radio191249_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();

                // The non-expandable playlist is ready at once, so the adapter is filled without
                // waiting for a broadcast.
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio191249_track_types, R.array.Radio191249_track_files);
                // On recreation these flags already came from the instance state, so they are
                // recomputed only on a fresh create.
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio191249_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }

        // Stream 3 is the music stream, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 inflates the track-info view and keeps it in trackInfoView for onPrepareDialog; its
     * OK or cancel ends showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the pending fetch.
     */
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                LayoutInflater builder1 = LayoutInflater.from(this);
                this.trackInfoView = builder1.inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog builder = new ProgressDialog(this);
                builder.setMessage(this.getString(R.string.getting_track_info));
                builder.setIndeterminate(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // With no task yet running, cancelling leaves pendingTrackItem and the
                        // dialog in place.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return builder;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps or removes the share action, shows it as an always-visible action (value 2) with a
     * share icon, and keeps the refresh item only when needed, applying any spinner deferred by
     * updateRefreshItem.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
            }

            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            // The found item is stored so updateRefreshItem and hideRefreshProgress can swap its
            // action view later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Only cancels the fetch and drops references; the services were already unbound in onStop.
     */
    protected void onDestroy() {
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true; shuffle changes, repeat changes without a playlist and
     * unknown ids set process to false and are also passed to the superclass, whose answer is
     * returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean process = true;
        switch(item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so the list can return to it once the
                // expanded playlist replaces the adapter's data.
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // This menu entry always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                process = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                process = false;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                } else {
                    process = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                } else {
                    process = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                } else {
                    process = false;
                }
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent shoutMetadata = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(shoutMetadata);
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the uri of a remote item; without a current track in the service it uses the
                // playlist's current item, and an empty result falls back to the app name.
                String shareText = "";
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String loc = this.audioService.getNowPlayingText();
                    if(loc != null && loc.length() > 0 && !loc.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{loc});
                    }

                    AudioItem artist = this.audioService.getCurrentItem();
                    if(artist != null && artist.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + artist.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            default:
                process = false;
        }

        if(!process) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves scroll position and player state on every pause, so refreshPlaylistAdapter can restore
     * them later.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 fills each section (title, artist, album, year, listener info, description) and
     * hides its heading, line and text when the value is empty; a missing title shows a
     * placeholder. Dialog 3 starts the fetch that fits the pending item: stream info for live
     * streams, remote info for other non-asset items, and file info for assets.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String info;
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        info = this.trackInfoTitle;
                    } else {
                        info = this.getString(R.string.track_has_no_title);
                    }

                    titleTextView.setText(info);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll happens after the new description is laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if(id == 3) {
            AudioItem audioItem = this.pendingTrackItem;
            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    // A stream whose address equals lastBadUrl is not fetched; its info dialog
                    // opens at once with empty info.
                    if(this.isNewUrl(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        Radio191249TrackInfoResultListener streamListener = new Radio191249TrackInfoResultListener(this, audioItem);
                        StreamInfoTask downloadTask = new StreamInfoTask(streamListener);
                        this.pendingTask = downloadTask;
                        downloadTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackItem = audioItem;
                    Radio191249TrackInfoLoadedCallback listener = new Radio191249TrackInfoLoadedCallback(this, audioItem);
                    AssetFileDescriptor descriptor = null;
                    if(!audioItem.isAsset()) {
                        RemoteInfoTask loadTask1 = new RemoteInfoTask(listener);
                        this.pendingTask = loadTask1;
                        loadTask1.execute(new String[]{audioItem.uri});
                    } else {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.pendingTask = assetTask;

                        try {
                            AssetManager assets = this.getAssets();
                            info = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                // A non-empty playlist folder is prefixed to the asset path, for
                                // example folder music and uri a.mp3 give music/a.mp3.
                                info = folder + "/" + info;
                            }

                            descriptor = assets.openFd(info);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending fetch is cleared and a
                            // runnable is posted to show the info without file details.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Radio191249ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                }
            } else if(this.handler != null) {
                // Without a pending item, an error runnable is posted instead of a fetch.
                this.handler.post(new Radio191249TrackInfoErrorRunnable(this));
            }
        }

    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type: 1 sets a ringtone, 2 a notification sound, 3 an alarm
     * sound (type 4). A denied or empty result sets nothing, and the pending pair is cleared in
     * every case, including codes passed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTarget, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTarget, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTarget, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTarget = -1;
    }

    /**
     * Returning to an expandable playlist resumes ads and checks the manager: an EXPANDED status
     * triggers a new expand, a SAVED status a load with the one-day age limit, and any other
     * status nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio191249_PlaylistManager.getStatus(this);
            if(status != PlaylistStatus.EXPANDED) {
                if(status == PlaylistStatus.SAVED) {
                    this.loadPlaylist(86400000L);
                }
            } else {
                this.expandPlaylist();
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is handed over to the recreated activity; onPause clears the mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the dialog's scroll position is captured only
     * while the info dialog is showing and its view exists.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with a START intent and the cache service, guarded so that a bind
     * in progress is not repeated, registers the playback, ringtone and playlist receivers if not
     * yet registered, then refreshes the controls.
     */
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache bind sits inside the same guard, so it is requested only together with a
            // new playback bind.
            this.bindService(new Intent(this, AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter intent1 = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            intent1.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent1.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            intent1.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            intent1.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            intent1.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = this.new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intent1);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter intent2 = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            intent2.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            intent2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = this.new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intent2);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter intent3 = new IntentFilter("com.mivorio.dev666623.app682680.Radio191249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent3.addAction("com.mivorio.dev666623.app682680.Radio191249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent3.addAction("com.mivorio.dev666623.app682680.Radio191249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent3.addAction("com.mivorio.dev666623.app682680.Radio191249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent3.addAction("com.mivorio.dev666623.app682680.Radio191249.PlaylistManager.broadcast.ERROR");
            intent3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intent3);
            }
        }

        this.refreshPlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the three receivers and forgets cached views
     * so they are looked up again on return.
     */
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio191249_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.cacheBound) {
            this.unbindService(this.audioCacheConnection);
            this.cacheBound = false;
        }

        if(this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            // serviceBindRequested is reset only when the bind had completed; a bind still pending
            // at stop keeps onStart from binding again.
            this.serviceBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged; the status bar color is
     * then passed on, where -1 means derive it from the theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(statusBarColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives cache broadcasts but takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this playlist;
     * broadcasts for any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlaylistPlaying()) {
                return;
            }

            String status;
            if("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                switch(AudioService.PlaybackState.valueOf(status)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows pause, stops the blinker with the time visible
                        // and resets the time to 0:00.
                        updatePlayPauseButtons(true);
                        if(blinker != null) {
                            if(timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            if(timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // On stop the title is cleared unless it already shows the no-track text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        if(blinker != null) {
                            if(timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            // Pause starts the blinking time; every other state stops it and makes
                            // the time visible again.
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after any state change so the row marks follow the current
                // state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra reads as 0 and shows 0:00.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string; new text arriving while
                // stopped, with a real title on screen, blanks the title instead.
                if(status != null && status.length() != 0) {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    status = getString(R.string.no_track);
                }

                setTrackTitle(status);
            } else if(!"com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here, since the TRACK_CHANGED test excludes nothing else; a
                // message is shown as the title when present.
                status = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                if(status != null) {
                    setTrackTitle(status);
                }
            }

        }
    }

    /**
     * Runs one background pass over the playlist to bring the cache service's records in line with
     * files on disk and with what the playback service is doing, then reports whether any record
     * changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio191249 activity;

        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, each track is compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem playing = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    updated = false;

                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isPlaying = track.isSameAs(playing);
                            // A record marked downloaded whose file is missing, or whose cache is
                            // disabled, is marked not downloaded; a DOWNLOADED state without the
                            // flag gets the flag back if the file exists, or else is reset to
                            // NONE.
                            if(activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks are
                                // sent to the download queue again.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlaying)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if(samePlaylist && isPlaying) {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(uri, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags are checked against
                    // the files; playback states are left unchanged.
                    int size = activity.playlist.size();
                    updated = false;

                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            // Wraps the result for onPostExecute, which receives it only when the task was not
            // cancelled.
            return new Boolean(updated);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object results) {
            Boolean updated = (Boolean)results;
            // A pass cancelled in onStop does not touch the list.
            if(!this.isCancelled()) {
                if(updated.booleanValue()) {
                    if(activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's last playlist with
     * repeat reset to OFF and the current shuffle mode kept, carry over the service's playback
     * state and refill the list; LOADED also saves it and refreshes the controls. NOT_LOADED
     * starts an expand, and an expand error removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev666623.app682680.Radio191249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = false;
                // Decided before the playlist field is replaced, so the match is made against the
                // previous playlist; a service with no playlist is always attached.
                if(audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    attachToService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the previous playlist's shuffle mode
                // carries over to the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio191249_PlaylistManager.getLastPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylistState(playlist);
                    refreshPlaylistAdapter();
                    // The loaded playlist is saved again at once, with its reset repeat mode and
                    // current shuffle mode.
                    savePlaylist();
                    if(attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerState();
                    if(audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if("com.mivorio.dev666623.app682680.Radio191249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from resources instead.
                expandPlaylist();
            } else if("com.mivorio.dev666623.app682680.Radio191249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = false;
                if(audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    attachToService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio191249_PlaylistManager.getLastPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylistState(playlist);
                    refreshPlaylistAdapter();
                    if(attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is removed even when the manager returned no playlist.
                hideRefreshProgress();
            } else if(!"com.mivorio.dev666623.app682680.Radio191249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev666623.app682680.Radio191249.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING leads to a visible change.
                String statusExtra = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if(statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Compares the action with the ringtone-set and error names; neither result leads to any
     * visible change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
