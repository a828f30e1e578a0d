/*
 * Shows a list of radio tracks and plays them through a bound AudioService, while a bound
 * AudioCacheService tracks which items have cached files. The playlist is either built from
 * resource arrays in onCreate or handed over by Radio191248_PlaylistManager. That manager is
 * started with LOAD, EXPAND and SAVE intents and replies with local broadcasts, which
 * PlaylistManagerReceiver applies. Services and receivers are bound and registered in onStart and
 * released in onStop, so service-dependent work happens between the connection callbacks and
 * onStop. Play, pause, stop and track commands go to the service as intents. AudioServiceReceiver
 * applies the service's state, position and title broadcasts to the controls, but only while the
 * service holds a playlist matching this one. Track details are fetched by a task started when
 * dialog 3 is prepared, then shown in dialog 2, with their text kept in fields that survive
 * instance state saves.
 */
package com.mivorio.dev666623.app682680;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * The activity is its own listener for the control buttons, the list rows and the row context
 * menus, so every user command lands in onClick, onItemClick, onCreateItemContextMenu or
 * onContextItemSelected and is turned into a service intent or a playlist change there.
 */
public class Radio191248 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop. onStop checks it
     * so unbindService is only called while the cache connection is bound.
     */
    private boolean cacheBound;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) because onPrepareDialog
     * reads it to start the task. It is saved under GettingTrackInfo, and cleared once info is
     * shown, the asset cannot be opened or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu, so startProgress and stopProgress can swap its
     * action view. It is null before the menu is built and when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a startProgress call made while refreshMenuItem was still null. onCreateOptionsMenu
     * replays it once the item exists, and the flag is saved across instance state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. It is set when the playlist can be expanded
     * from remote tracks, and is saved across instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays hold tracks that Playlist.isExpandable accepts. It decides
     * whether the playlist is loaded from its saved file, saved in onStop and refreshed in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. Whichever of the service
     * connection or refreshList first has both a playlist and a service plays track 0 if the
     * service is idle, then clears it.
     */
    private boolean autoPlayOnStart;
    // Saved TrackInfoTask state
    boolean showingTrackInfo;
    /**
     * These fields hold the text shown in dialog 2. showTrackInfo fills them, onPrepareDialog
     * copies them into the views, and they go through the instance state bundle so a recreated
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of dialog 2. It is read from the scroll view in onSaveInstanceState,
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Running info task. It is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed, and cleared once showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value gets empty info instead of a new StreamInfoTask.
     * It is declared volatile, so a write from any thread is seen by the main thread, and it is
     * saved under LastBad7Html.
     */
    volatile String lastBad7Html;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean retainingInstance;
    /**
     * One instance shared by every activity of this class; isParentReachable asks it with the key
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enabled = true;
    /**
     * Playlist shown in the list. When the service already holds a matching playlist, the
     * service's object replaces this one, so shuffle and repeat changes made here then reach the
     * service's copy too.
     */
    private Playlist playlist;
    private CacheSession cacheTask;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on
     * disk, the cache preferences and the player's current state, then redraws the list if
     * anything changed. It reads the activity's fields directly, so it is started only from the
     * cache connection callback and is cancelled in onStop before that service is unbound.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio191248 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Make sure everything is how it should be with the cache
            boolean changed = false;
            // Returns false without touching anything until both the playlist and the cache
            // service are available.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Preference settings
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                // Sync cache with current services state
                if (activity.audioService != null) {
                    // Player state is applied to items only when the service is playing this
                    // playlist. Otherwise the empty item stands in as the current one, and the
                    // later steps that mark the current item are skipped because isPlaylist is
                    // false.
                    boolean isPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop checks for cancellation on every item, so a task cancelled in
                    // onStop stops partway and leaves the remaining items untouched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String urlString = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Two mismatches are repaired. An item flagged downloaded whose file
                            // is gone, or with caching off, loses the flag. An item in the
                            // DOWNLOADED state without the flag gets the flag back if its file
                            // exists, or drops to NONE.
                            if (activity.audioCacheService.isDownloaded(urlString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(urlString);
                                if (cacheItem.downloaded) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(urlString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(urlString, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(urlString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED items are queued again when auto download is on, skipping
                                // live streams and items that are not downloadable. PLAYING or
                                // STREAMING marks on anything other than the service's current
                                // item become STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (queueDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(urlString, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the record as the steps above set it.
                            if (isPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(urlString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(urlString, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(urlString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file and flag repairs run; playback
                    // states are left alone because there is no player to compare against.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String urlString = item.uri;
                            if (activity.audioCacheService.isDownloaded(urlString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(urlString);
                                if (cacheItem.downloaded) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(urlString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(urlString, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(urlString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask signature passes results as Object;
            // onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object res) {
            boolean changed = ((Boolean)res).booleanValue();
            // Only a pass that finished and changed something triggers a full rebind of the rows;
            // a cancelled pass leaves the adapter alone.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter oldAdapter = activity.recyclerView.getAdapter();
                    if (oldAdapter != null) {
                        oldAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        public CacheSyncTask(Radio191248 act) {
            super();
            activity = act;
        }
    }

    private CacheSyncTask cacheSyncTask;
    /**
     * Looked up lazily and set to null in onStop, so every handler checks it before use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last title passed to setTrackTitle, kept even when no view exists. It is saved across
     * instance state and compared with the no-track text to decide when the title may be blanked.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Resource id of the app name, resolved once in onCreate. It is used when share text has
     * nothing better to say.
     */
    int appNameId = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * grant; both are -1 when nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTarget = -1;
    private View trackInfoView;
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;
    private boolean serviceBound = false;
    /**
     * True from the bindService call in onStart or playTrack until onStop. It keeps onStart from
     * binding a second time while a bind is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the row context menu
     * and their handlers; the first three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private boolean blinkVisible = false;
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 when none. The service connection or
     * refreshList, whichever can act first, plays it if the service is idle, then resets it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Applies player broadcasts to the controls. Every broadcast is dropped while
     * isPlayingPlaylist is false, so the seek bar, time and buttons only follow this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                String stateNameString = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException when the extra names no
                // PlaybackState, and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateNameString);
                switch (state) {
                // A new track is loading: show its title, switch to the pause button, stop any
                // pause blink with the time left visible, and reset the position to 0:00.
                case Preparing:
                    if (audioService != null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    updatePlayButtons(true);
                    if (blinker != null) {
                        if (timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // onStop sets seekBar to null, so it is looked up again before the reset. The
                // title is blanked only when it is not already the no-track text, so that text
                // stays once it has been shown.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayButtons(false);
                    if (blinker != null) {
                        if (timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // The time text blinks only while paused. The other states stop the blinker and
                // force the text visible, so it is not left hidden halfway through a blink.
                case Paused:
                    updatePlayButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Playing:
                    // syncWithService also posts positionUpdater, which then keeps the seek bar
                    // and time moving once a second while the track plays.
                    syncWithService();
                    updatePlayButtons(true);
                    if (blinker != null) {
                        if (timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                default:
                    break;
                }
                // Rows are rebound after every state change so each row can redraw for the new
                // player state.
                RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
                if (oldAdapter != null) {
                    oldAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0. It drives both the seek bar and the time
                    // text; without a seek bar only the text changes.
                    int pos = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                // An empty or missing title falls back to the no-track text. A real title is
                // replaced by an empty string when the player is stopped and the current status is
                // not the no-track text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                // Errors replace the title only when they carry a message.
                String msg = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Handles replies from Radio191248_PlaylistManager. The playlist itself is not in the intent:
     * it is taken from the manager's static shared slot, so it must be read here before another
     * request overwrites that slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.Radio191248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaylist is worked out against the old playlist before it is replaced, and is
                // also true when the service holds none. Only then is the service switched to the
                // new instance with player type 3.
                boolean isPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Repeat mode is reset to OFF on every load, while shuffle mode carries over from
                // the current playlist or the service through getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local playlist hides the field, which is why the lines below write through
                // Radio191248.this.
                Playlist playlist = Radio191248_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Radio191248.this.playlist = playlist;
                    Radio191248.this.playlist.repeatMode = repeatMode;
                    Radio191248.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio191248.this.playlist);
                    refreshList();
                    // A freshly loaded playlist is written back at once through the manager's SAVE
                    // action.
                    savePlaylist();
                    if (isPlaylist) {
                        audioService.setPlaylist(Radio191248.this.playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap the controls are resynced, and a paused player restarts the
                    // time blink that a new screen would not otherwise show.
                    syncWithService();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.Radio191248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy could be loaded, the playlist is rebuilt by expansion
                // instead, which also starts the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app682680.Radio191248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is the same hand-off as PLAYLIST_LOADED, except nothing is saved here,
                // because the expand request already asks the manager to save afterwards. Progress
                // is stopped even when no playlist came back.
                boolean isPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio191248_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Radio191248.this.playlist = playlist;
                    Radio191248.this.playlist.repeatMode = repeatMode;
                    Radio191248.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio191248.this.playlist);
                    refreshList();
                    if (isPlaylist) {
                        audioService.setPlaylist(Radio191248.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgress();
            } else if ("com.mivorio.dev666623.app682680.Radio191248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.mivorio.dev666623.app682680.Radio191248.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string names no PlaylistStatus. Only an
                    // expansion error changes the screen, by stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopProgress();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Set from the binder when the audio service connects and set to null in onDestroy. Commands
     * issued while it is null are ignored by the null checks throughout.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * On connect: sync the controls, hand the service this playlist or adopt its matching one,
     * then run any pending autoplay. It runs after both the onStart bind and the bind made by
     * playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceRef; the checks below allow it
            // to be null.
            audioService = (AudioService)(((ServiceBinder)service).serviceRef.get());
            serviceBound = true;
            syncWithService();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist without auto-starting. A service holding a
                // matching playlist keeps it, and the screen and adapter switch to that same
                // object so both share one Playlist. A service playing a different playlist is
                // left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter oldAdapter = ((AudioListAdapter)recyclerView.getAdapter());
                    if (oldAdapter != null) {
                        oldAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack index wins over playing track 0. Either plays only
                // when the service is stopped, or paused on another playlist, so an ongoing
                // session of this list is not restarted. Both flags are cleared whether or not
                // anything played.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects the cache file and preloads this screen's cache, then starts a CacheSyncTask to line
     * up item records with files and player state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)(((ServiceBinder)service).serviceRef.get());
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio191248_cache.dat");
            cacheSyncTask = new CacheSyncTask(Radio191248.this);
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };
    
    /**
     * Each tick flips timeCurrentView between visible and invisible, with blinkVisible holding the
     * next phase. It is started while paused and stopped by the other states, which then force the
     * text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    
    /**
     * Polls the service position and reposts itself one second later only while the service is
     * playing, so it stops by itself on pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String time = TimeFormatter.format(pos);
                        setTimeText(time);
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String time = TimeFormatter.format(pos);
                        setTimeText(time);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist goes to the manager through its static shared slot, which is set before
     * startService. The file name extra names the same file that LOAD reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191248.PlaylistManager.action.SAVE", null, this, Radio191248_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191248_playlist.json");
        Radio191248_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes title, time and buttons from the service when it plays this playlist. The title is
     * fetched only while trackTitleView is null, which playTrack and onStop use to mark that the
     * shown title is stale.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String time = TimeFormatter.format(pos);
                        setTimeText(time);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(positionUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    // Copies the service's playback position and state into the given playlist and hands it to the service
    private void syncServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the target itself, its index is trusted and only
                // the player state is copied.
                if (servicePlaylist != target) {
                    // A non-matching playlist is neither updated nor handed to the service; the
                    // method returns before setPlaylist.
                    if (!servicePlaylist.matches(target)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise that item is looked up in target, first with indexOf
                    // and then by uri. For example, if the service's index 2 no longer holds its
                    // current item and target finds it at 5, target's index becomes 5.
                    int cur = servicePlaylist.getCurrentIndex();
                    if (cur == -1 || !AudioItem.areSame(servicePlaylist.getItem(cur), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            cur = target.indexOf(currentItem);
                            if (cur == -1) {
                                cur = target.indexOfUri(currentItem.uri);
                            }
                        } else {
                            cur = -1;
                        }
                    }
                    // An unresolved index (-1) leaves target's own current index unchanged.
                    if (target.isValidIndex(cur)) {
                        target.setCurrentIndex(cur);
                    }
                }
                target.playerState = audioService.getPlaybackState();
            }
            // Reached even when the service had no playlist, in which case target is installed
            // without any index copying.
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the service is not bound or the name is empty, so a record with no file name
     * counts as not cached.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only when the service is bound, a playlist is loaded and Playlist.matches accepts the
     * service's playlist. It gates every control update driven by the player.
     */
    private boolean isPlayingPlaylist() {
        boolean res = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            res = playlist.matches(servicePlaylist);
        }
        return res;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a device reporting
     * PHONE_TYPE_NONE is treated as unable to take a call ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telman == null || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds share text from the title, then a parenthesised list of album, artist and year joined
     * by commas with empty parts skipped, then the uri for remote items. For example, title T, no
     * album, artist A, year Y, remote uri U gives "T (A, Y) U". Without a title the uri alone is
     * used.
     */
    private String listeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean gotAlbum = (album != null && album.length() > 0);
                boolean gotArtist = (artist != null && artist.length() > 0);
                boolean gotYear = (year != null && year.length() > 0);
                text = title;
                if (gotAlbum || gotArtist || gotYear) {
                    text = text + " (";
                    if (gotAlbum) {
                        text = text + album;
                        if (gotArtist) {
                            text = text + ", " + artist;
                        }
                        if (gotYear) {
                            text = text + ", " + year;
                        }
                    } else if (gotArtist) {
                        text = text + artist;
                        if (gotYear) {
                            text = text + ", " + year;
                        }
                    } else if (gotYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text, even when empty, is wrapped in the listening_to string.
        return getString(R.string.listening_to, text);
    }

    // Open the selected audio in the player
    private void playTrack(int position) {
        if (playlist != null) {
            // The playlist index moves before the checks below. If the adapter has no item at that
            // position or the service is not bound, nothing plays, but the new index stays.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null || audioService == null) {
            return;
        }

        // The service gets this playlist with player type 3 and no auto start, and the play intent
        // carries the index so it plays exactly that position.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
        startService(intent);
        // Indicate that title/duration are not yet available
        trackTitleView = null;
        // If the service is not bound, the play intent is also used to bind, and the connection
        // callback syncs the controls. Otherwise they are synced now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }

    /**
     * Types 1, 2 and 3 select ringtone, notification and alarm, and also serve as the permission
     * request code, so onRequestPermissionsResult can map the code back to the type. Type and
     * target are stored first so the asynchronous permission flow can resume them. Every path that
     * ends the flow resets both to -1.
     */
    private void setRingtoneWithPermission(int type, int target) {
        pendingPermissionType = type;
        pendingPermissionTarget = target;
        if (ContextCompat.checkSelfPermission(Radio191248.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a yes/no dialog explains the need first.
            // Declining or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio191248.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio191248.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTarget = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Radio191248.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With storage permission already held, the ringtone is set at once; an unknown type
            // does nothing but still clears the pending values.
            switch (type) {
            case 1:
                setRingtone(target, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(target, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(target, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionTarget = -1;
        }
    }
    
    /**
     * Asks the user to open the system page that grants this package the right to write settings.
     * The result returns to onActivityResult with request code 50, which resumes the stored
     * request if the grant was given.
     */
    private void showWriteSettingsPermission(int type, int target) {
        pendingPermissionType = type;
        pendingPermissionTarget = target;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTarget = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    }
                }
                );
    }

    /**
     * True for a non-null value that differs from lastBad7Html; null never counts as new. Dialog 3
     * uses this to skip fetching a stream whose uri equals that field.
     */
    private boolean isNewHtml(String html) {
        if (html != null) {
            if (!html.equals(lastBad7Html)) {
                return true;
            }
        }
        return false;
    }

    // Show track info
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        // Clearing the task and pending item first means a later instance save no longer records a
        // pending fetch.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (3) is removed before the result is shown in dialog 2.
                    removeDialog(3);
                    String shoutcastLabel;
                    // Null or empty info keeps only the track title. Otherwise the song title is
                    // appended after a blank line, and a stats block lists status, listeners,
                    // peak, max and bitrate, one per line.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcastLabel = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        String listenersString;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        listenersString = "";
                        if (info.status != 0) {
                            listenersString += getString(R.string.metadata_status_online) + eol;
                        } else {
                            listenersString += getString(R.string.metadata_status_offline) + eol;
                        }
                        listenersString += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
                        listenersString += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
                        listenersString += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
                        listenersString += getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastLabel = listenersString;
                    }
                    trackInfoShoutcast = shoutcastLabel;
                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // sections for every track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    //
    // Show a confirmation dialog.
    //
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by its which argument;
        // cancelling the dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.yes, onClickListener)
                .setNegativeButton(R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Writes the mode to both the screen's and the service's playlists, which may be the same
     * object. Its name is stored under PLAYLIST_MODE with a synchronous commit, and the toast only
     * shows for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service gets the mode through setRepeatMode rather than a field write, and the name is
     * stored under REPEAT_MODE. Playlist loads still reset the mode to OFF, as the receiver shows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while this playlist plays, play otherwise. A
     * true argument is overridden when the service plays another playlist. Both buttons are looked
     * up lazily if not yet found.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        int playVisibility = View.VISIBLE;
        int pauseVisibility = View.GONE;
        if (isPlaying) {
            playVisibility = View.GONE;
            pauseVisibility = View.VISIBLE;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playVisibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * statusText keeps the title even when the view cannot be found, so it can be saved and
     * restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen rather than queueing behind
     * it.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Set the ringtone using the Android system
    private void setRingtone(int index, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and telephony for call ringtones. The first failure shows a long toast and
        // nothing is set. On success SetRingtoneService gets the item, the playlist folder and the
        // ringtone type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String ringtoneTypeName(int type) {
        int id = R.string.ringtone;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound; break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191248_activity_title);
    }

    /**
     * Always yields "radio_event".
     */
    private static String analyticsEventName() {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        // Creates the UI
        setContentView(R.layout.audio_main);
    }
    
    // Activity/Fragment callbacks
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Allow base classes to initialize themselves
        super.onCreate(savedInstanceState);

        // Subscribe to broadcasts from other components
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar and drawer(s)
        setToolbarTitle(R.string.Radio191248_activity_title);

        // The stub is filled with the radio controls layout before the buttons are looked up,
        // since the play, pause and stop buttons live in that layout. NO_ID lets the inflated root
        // keep its own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a retained value other than -1 is kept.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // Load or restore the playlist
        boolean isExpanding = false;
        // Restores track info state. isExpanding becomes true when the info dialog was open or a
        // fetch was pending, and it then forces a fresh playlist load with a maximum age of 0
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isExpanding = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isExpanding = true;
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
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch, so recreating the activity after
            // rotation does not replay the track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Playing track 0 automatically is also skipped when the screen was opened from a
        // notification.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);
        // If the manager is idle, an expandable playlist is loaded from its saved file and a
        // local-only one is built here from the resource arrays. If the manager is busy, the
        // screen waits for its broadcasts and shows progress only for an expansion.
        if (!Radio191248_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean hasRemoteTracks = Playlist.isExpandable(this,
                    R.array.Radio191248_track_types,
                    R.array.Radio191248_track_files);
            playlistExpandable = hasRemoteTracks;
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 1000 * 60 * 60 * 24; // One day, in milliseconds
                // A restored info dialog or pending fetch passes 0 rather than a day as
                // MAX_AGE_MILLISECS.
                if (showingTrackInfo || isExpanding) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Load only local tracks from initial array
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191248/radio_playlist_682680_666623_191248";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Radio191248_track_files,
                        R.array.Radio191248_track_titles,
                        R.array.Radio191248_track_descriptions,
                        R.array.Radio191248_track_types);
                // The id is the class name, the same id expandPlaylist gives, and repeat starts
                // OFF as on every load.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // After recreation these flags came from the bundle, so only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Radio191248_track_types,
                        R.array.Radio191248_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio191248_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to derive the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Asks the manager to load the saved file. A copy older than maxAgeMillis is judged by the
     * manager, and the reply is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev666623.app682680.Radio191248.PlaylistManager.action.LOAD",
                null, this, Radio191248_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
                "Radio191248_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * A playlist with this screen's path, id and modes is put in the shared slot first, and the
     * manager expands it from the four resource arrays. SAVE_AFTER_EXPANDING asks it to write the
     * result to the same file LOAD reads. Progress shows until PLAYLIST_EXPANDED or an expansion
     * error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev666623.app682680.Radio191248.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio191248_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191248/radio_playlist_682680_666623_191248";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio191248_PlaylistManager.setSharedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio191248_track_files);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio191248_track_titles);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio191248_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio191248_track_types);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
                "Radio191248_playlist.json");
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the first
     * fully visible row saved by saveListIndex, or 0 when none was saved.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio191248));
        } else {
            AudioListAdapter oldAdapter = ((AudioListAdapter)recyclerView.getAdapter());
            if (oldAdapter != null) {
                oldAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay is also tried here because the playlist may arrive after the service has
        // connected; whichever happens last starts playback. autoPlayOnStart is cleared even when
        // an explicit index was played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own getPreferences file that stores the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the mode from the playlist first, then from the service, and falls back to SEQUENTIAL
     * when neither exists.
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
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index. It runs on every pause and before a refresh.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * With -1 the color comes from the toolbar theme's text color, and only when that theme
     * resolves; otherwise the given color is used. Play, pause, stop and both text views are then
     * tinted with toolbarThemeColor.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, id));
                toolbarThemeColor = themeColor;
            }
        } else {
            toolbarThemeColor = themeColor;
        }
        toolbarTextColor = toolbarThemeColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            themeColor = ThemeUtils.getTextColor(this, id);
            toolbarTextColor = ThemeUtils.getTintColor(themeColor, toolbarThemeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. The grant is checked directly rather than through
        // resultCode, and the stored ringtone request resumes only if both pending values are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTarget != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTarget);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows track info; it is built once here and filled in onPrepareDialog each time it
     * is shown. Dialog 3 is the progress dialog whose preparation starts the fetch and whose
     * cancel aborts it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK or cancel both end the info display, so onSaveInstanceState no
                            // longer records it as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling tears down only when a task is running; removeDialog makes the
                    // next request build a new progress dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    // Create app menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon when shareMenuShown is set, and removed
        // otherwise.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // Shuffle items leave handled false after changing the mode, so the base class also
        // receives them.
        case R.id.shuffle_mode_on:
            handled = false; setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            handled = false; setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat items count as handled only when a playlist exists; otherwise they fall through
        // to the base class.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.stop:
            handled = true;
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // The list position is saved before expanding so refreshList can return to it when the new
        // playlist arrives.
        case R.id.refresh:
            handled = true;
            saveListIndex();
            expandPlaylist();
            // Analytics
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // When the service has a current track, the message is listening_to with the now-playing
        // text, unless that text is empty or the no-track text, followed by the uri for remote
        // items. Otherwise the playlist's current item is formatted by listeningText. If neither
        // gives text, the app name is shared.
        case R.id.share:
            handled = true;
            // Construct "Listening to:" message
            String msg = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item2.uri;
                    }
                }
            } else if (playlist != null) {
                int trackIndex = playlist.getCurrentIndex();
                if (trackIndex != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    msg = listeningText(item2);
                }
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            break;
        default:
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so no index change or playback happens for them.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action as the group id and the track position as the item id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 goes to the base class; any other id is a track index for the group's action.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        int trackIndex = item.getItemId();
        switch (item.getGroupId()) {
        // Ringtone, notification and alarm first need the right to write settings. Without it the
        // user is sent to grant it, and the request resumes in onActivityResult.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, trackIndex);
                } else {
                    showWriteSettingsPermission(1, trackIndex);
                }
            }
            return true;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, trackIndex);
                } else {
                    showWriteSettingsPermission(2, trackIndex);
                }
            }
            return true;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, trackIndex);
                } else {
                    showWriteSettingsPermission(3, trackIndex);
                }
            }
            return true;
        // Shares the chosen row's listening text, with a toast instead when the item or playlist
        // is missing.
        case 4: {
            if (!shareAllowed) {
                return true;
            }
            Intent shareIntent = null;
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) {
                    String msg = listeningText(item2);
                    if (msg.length() == 0) {
                        msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                    }
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
            return true;
        }
        case 6: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is stored before showDialog(3) because onPrepareDialog reads
                    // pendingTrackItem to pick and start the info task.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Downloads the track and plays it once cached. A fresh request code from IdGenerator
        // keeps PendingIntent from reusing an earlier one with different extras. The play intent
        // also carries a second PendingIntent that reloads this playlist from its file.
        case 11: {
            if (playlist == null) {
                return true;
            }
            AudioItem item2 = playlist.getItem(trackIndex);
            if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream()) {
                return true;
            }
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String radioTitle = item2.title;
            Intent localIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class);
            // Explicit play track command
            localIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
            localIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
                localIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            localIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191248_PlaylistManager.getActionPrefix());
            if (radioTitle != null && !radioTitle.isEmpty()) {
                localIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", radioTitle);
            }
            Intent newPlaylistIntent = Radio191248_PlaylistManager.createLoadIntent(this, "Radio191248_playlist.json");
            localIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), newPlaylistIntent, 0));
            PendingIntent playLocalIntent = PendingIntent.getService(this, requestCode, localIntent, 0);
            if (playLocalIntent != null) {
                // When the cache service is bound it is called directly; otherwise a DOWNLOAD
                // intent starts it with the same autoplay intent.
                if (audioCacheService != null) {
                    // Auto start/change player when fully cached
                    audioCacheService.download(item2.uri, false, true, playLocalIntent);
                } else {
                    // Auto start/change player when fully cached
                    Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item2.uri);
                    downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", playLocalIntent);
                    startService(downloadIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        // Queues a download without autoplay, directly when the cache service is bound, or through
        // a DOWNLOAD intent otherwise. Live streams and items that are not downloadable are
        // skipped.
        case 12: {
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(item2.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item2.uri);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            return true;
        }
        // Cancelling needs the bound cache service; without it nothing happens.
        case 13: {
            if (playlist != null && audioCacheService != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) {
                    audioCacheService.cancelDownload(item2.uri);
                }
            }
            return true;
        }
        case 14:
        case 15:
            playTrack(trackIndex);
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause (16) and stop (17) act only on the current track of the playlist the service is
        // playing.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;
        // Resets the track's saved progress to 0. For the current track of the playing playlist,
        // playback stops first; for any other track only the cache record changes, and only when
        // the cache service is bound. The list is rebound when something changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                    changed = true;
                }
                if (changed) {
                    // Sync list with changes
                    RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
                    if (oldAdapter != null) {
                        oldAdapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        // Deletes the cached file, directly when the cache service is bound, or through a DELETE
        // intent otherwise.
        case 19: {
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item2.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item2.uri);
                    startService(intent);
                }
            }
            return true;
        }
        default:
            return super.onContextItemSelected(item);
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the playlist to the service and resumes its current index, or 0 without a
            // playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                    .putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0)
                    .putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3));
                // Analytics
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this playlist. Otherwise they only
            // move the local selection and redraw the list.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
                    if (oldAdapter != null) {
                        oldAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
                    if (oldAdapter != null) {
                        oldAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break; 
            default:
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Each section of dialog 2 (artist, album, year, stats and description) is hidden together
        // with its heading and divider when its text is empty, so only filled sections show.
        case 2:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String titleText = trackInfoTitle;
                        if (titleText == null || titleText.length() == 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(titleText);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out; an
                            // earlier scrollTo would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                }
            }
            break;
        case 3: {
            // Dialog 3 starts the fetch for pendingTrackItem. With no item the dialog is removed
            // on the next loop, because it cannot be removed while being prepared, and a toast
            // says so.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Radio191248TrackInfoErrorRunnable(this));
                }
                return;
            }
            // Live streams use StreamInfoTask unless their uri equals lastBad7Html, in which case
            // empty info is shown without a request.
            if (audioItem.type.isLiveStream()) {
                if (isNewHtml(audioItem.uri)) {
                    pendingTrackItem = audioItem;
                    StreamInfoTask streamTask = new StreamInfoTask(new Radio191248StreamTrackLoadListener(this, audioItem));
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{audioItem.uri});
                } else {
                    // Use previous bad HTML info
                    showTrackInfo(audioItem, TrackInfo2.empty());
                }
                return;
            }
            // Asset tracks are read from the bundled file, found under the playlist folder when
            // one is set. Every other track goes to RemoteInfoTask with its uri.
            pendingTrackItem = audioItem;
            TrackInfoCallback infoListener = new Radio191248TrackInfoLoadedCallback(this, audioItem);
            if (audioItem.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                trackInfoTask = assetInfoTask;
                try {
                    String assetName = audioItem.uri;
                    String assetPath;
                    if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                        assetPath = playlist.folder + "/" + assetName;
                    } else {
                        assetPath = assetName;
                    }
                    AssetFileDescriptor afd = getAssets().openFd(assetPath);
                    assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    // Need to run in the main thread
                    if (mainHandler != null) {
                        mainHandler.post(new Radio191248ShowTrackInfoRunnable(this, audioItem));
                    }
                }
                return;
            }
            RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{audioItem.uri});
            break;
        }
        default:
            return;
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types set by setRingtoneWithPermission. A grant
     * resumes with the stored target, and the pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTarget = -1;
    }

    @Override
    protected void onDestroy() {
        // cancel(true) also interrupts the task's thread if it is running, and the service
        // reference is dropped before the base class finishes.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    // Activity/Fragment callbacks
    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshList can restore it later.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves everything onCreate restores. The info dialog's scroll position is read from its
        // view only while the dialog is shown.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Bind the audio service
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding runs once per start. serviceBinding blocks a second bind while the first is
        // pending, and the cache service is bound in the same step.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                "com.mivorio.dev666623.app682680.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already. onStop unregisters and nulls them, so
        // each start and stop pair registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191248.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // With an older service reference this syncs at once; otherwise the connection callback
        // syncs when the bind completes.
        syncWithService();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background, an expandable playlist follows the manager's last status:
        // EXPANDED re-expands, SAVED reloads with a one-day limit, and any other status leaves it
        // as is.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio191248_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long oneDay = 1000 * 60 * 60 * 24;
                loadPlaylist(oneDay);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist before leaving
        if (playlistExpandable && !Radio191248_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With trackTitleView cleared, the next syncWithService fetches the title again.
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    /**
     * Shows a spinner in the refresh item; before the menu exists the request is deferred through
     * progressWhenReady.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any deferred request, so a menu built later does not start one.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fontColor) {
        // A bgColor of -1 leaves the controls background unchanged, while the font color always
        // retints the controls.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fontColor);
    }
}
