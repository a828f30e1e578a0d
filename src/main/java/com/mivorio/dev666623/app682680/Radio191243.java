/*
 * Drives a radio playlist screen: it builds or loads a list of audio items, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next requests to a bound AudioService as
 * intents. onStart binds the audio and cache services and registers local broadcast receivers, and
 * onStop may save the playlist, then cancels the cache sync task, unbinds and unregisters, so
 * service callbacks arrive only between those two calls. Playback state comes back through
 * AudioServiceReceiver, which updates the title, time, seek bar, play/pause buttons and blink
 * timer. PlaylistManagerReceiver installs playlists that a separate playlist manager service has
 * loaded or expanded. Each row's context menu offers track information, sharing and sound
 * settings; the sound options pass through write-settings and storage permission flows that park
 * the request in pendingRequestCode and pendingTrackIndex.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so the adapter calls back into onItemClick and onCreateItemContextMenu
 * with a row position.
 */
public class Radio191243 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static final String PROJECT_PREFIX = "Radio";							    // prefix used for analytics event names

    private static boolean logEnabled = true;

    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * asks it with this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; a key renamed
     * on one side only would restore null, false or 0 without any error.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST 	= "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION 	= "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y 	= "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it
     * each time it is shown, so both switch statements must use the same ids.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_INFO_DIALOG = 3;

    /**
     * Stays -1 until onCreate looks up the application name resource; both share paths pass it to
     * AppInfo.getAppName when there is no track text to share.
     */
    int appNameId = -1;

    /**
     * Mirror of the last text given to setTrackTitle; it is saved across recreation and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found, and stopRefreshAnimation
     * clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is turned on for expandable
     * playlists and carried across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True when hasBundledTracks reports that the bundled track resources can be expanded by the
     * playlist manager; it decides whether the playlist is loaded from file, reloaded in onRestart
     * and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The list shown in the RecyclerView; onServiceConnected may replace it with the very object
     * the audio service holds, after which mode changes made on this field are seen by the
     * service's list as well.
     */
    private Playlist playlist;

    /**
     * A context-menu sound request parked while permission dialogs or the write-settings screen
     * are up; -1 in either field means nothing is pending, and the permission flows reset both to
     * -1 when they finish or are declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Starts as STREAM but is overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Local broadcast plumbing: each receiver is created and registered in onStart and
     * unregistered and set to null in onStop, and the null test in onStart prevents a second
     * registration.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * One Toast reused by showToast, so successive messages update a single toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Menu item whose action view is swapped for a progress layout while the playlist is
     * expanding; null when the menu has not been created yet or has no refresh item.
     */
    private MenuItem refreshItem;
    private int themeColor = -536870913;        // 0xDFFFFFFF
    private int themeColorDark = -536870913;    // 0xDFFFFFFF
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Base colour reported by onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * serviceBound follows the connection callbacks, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind again while a connection is still on its
     * way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Connection to the audio service; onServiceConnected syncs the controls, merges this
     * activity's playlist with the service's and consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service in serviceRef; the later steps test audioService for
            // null in case get() returns nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Sync the UI with the service state
            updatePlaybackUi();

            // A paused track blinks, so the blink timer is started once the service is known to be
            // paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // One playlist object should drive both the list and the service: an empty service
            // gets ours, while a matching non-empty service playlist replaces ours and is pushed
            // into the adapter. A service playlist that does not match is left as it is.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // If the audio service has no playlist or an empty playlist, set it with ours.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // If the service playlist matches our playlist, use the service's playlist.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        final AudioListAdapter adapter =
                                (AudioListAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // Consumes the auto-play request from the launching intent: a requested track wins
                // over the default first track, and playback starts only when the service is
                // stopped, or paused on another list. Either way the request is cleared, so the
                // same logic in refreshPlaylistView cannot start it again. Example: AutoPlayTrack
                // 3 with a stopped service calls playTrack(3) and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private CacheSession cacheSession;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Connection to the cache service; each connection starts a new CacheSyncTask so the rows
     * reflect the current cache policy.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The file selection and preload are done before the sync task starts, so the task
            // runs against them.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadCache("Radio191243_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio191243.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag and the session are cleared; cacheService keeps its last reference.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Which visibility the next blink tick applies; it starts false, so the first tick hides the
     * time.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    // Toggles the current time display on and off.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the time alternates hidden,
            // shown, hidden; with no time view the tick does nothing and the phase is not
            // advanced. The playback receivers stop the timer and force the view visible so the
            // time is not left hidden after a pause ends.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set in onCreate for a fresh launch that was not opened from the notification; it asks for
     * track 0 to be played once both the playlist and the service are available, and is cleared
     * after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * Track index requested through the AutoPlayTrack extra on a fresh launch, -1 for none; it
     * takes precedence over autoPlayPending and is also cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // Status fields
    boolean showingTrackInfo;
    /**
     * Content of the track info dialog: showTrackInfo fills these, onPrepareDialog reads them and
     * onSaveInstanceState stores them so the dialog can be rebuilt after recreation;
     * trackInfoScrollY keeps the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Task
    AudioItem trackInfoItem;

    // Dialogs
    private View trackInfoView;
    /**
     * The running info lookup, if any; the progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo clears it when a result arrives. trackInfoItem, above, is the item
     * being looked up; a non-null value makes GET_INFO_DIALOG start a lookup, and it is saved so a
     * restart resumes the wait.
     */
    TrackInfoTask infoTask;

    /**
     * Created on each cache service connection and cancelled in onStop, so it stops reading
     * activity state once the activity is no longer started.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * URI compared by isNewBadHtml and carried across recreation; volatile, so a write made on
     * another thread is seen by the main thread.
     */
    volatile String lastBad7Html;

    /**
     * Switches for the row context menu and onContextItemSelected; as initialised, the ringtone,
     * notification and alarm entries are left out and sharing is offered. showShareAction decides
     * whether the toolbar keeps its share action.
     */
    private boolean ringtoneEnabled 				= false;
    private boolean notificationEnabled 			= false;
    private boolean alarmEnabled 					= false;
    private boolean shareEnabled 					= true;
    private boolean showShareAction					= true;

    /**
     * Created on the thread that builds the activity, so runnables posted to it, such as the
     * dialog swaps in showTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while playing; it re-posts itself only when
     * isPlaying is true, so a pause or stop ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    // -1 means the service has no position, so the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // This timer will keep running
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // This timer will keep running
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Display rotation seen in onCreate; -1 until a display is found.
     */
    private int lastRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get the Activity title to be used for analytics.
     * @return Returns a string constant to reference this Activity type.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191243_activity_title);
    }

    /**
     * Get the Activity type to be used for analytics.
     * @return Returns a string constant to reference this Activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getEventPrefix() {
        // Worked example: "Radio" lower-cased plus "_event" gives "radio_event".
        return PROJECT_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache state of the playlist items with the cache policy and the player state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute; the task reaches the playlist and both services
         * through it from the background thread.
         */
        Radio191243 activity;

        @Override
        protected final void onPostExecute(Object param) {
            // The result is the Boolean built at the end of doInBackground; true means at least
            // one cache entry was written, so every row is rebound. A cancelled task skips the
            // refresh.
            final Boolean policyChanged = (Boolean)param;

            if (!isCancelled() && policyChanged && (activity.playlistView != null)) {
                final RecyclerView.Adapter aa = activity.playlistView.getAdapter();
                if (aa != null) {
                    aa.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean policyChanged = false;

            if ((playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once per run, so a change made during the loop applies on
                // the next run.
                final boolean cached = CacheSettings.isCacheEnabled();
                final boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                // If we're playing an item from the playlist, preserve or stop
                // its cache status based on the policy.
                if (activity.audioService != null) {
                    // playing is true only when the service is on this list; otherwise currentItem
                    // is AudioItem.empty() and the current-track marks below stay off because they
                    // also require playing.
                    final boolean playing = (activity.playlist.matches(activity.audioService.getPlaylist()));
                    AudioItem currentItem = (playing) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Loop through each of the items that we have information on.
					final int size = activity.playlist.size();
					// Cancellation is tested before each item, so onStop's cancel ends the walk at
					// the next item instead of after the whole list.
					for (int i = 0; (i < size) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;
                            final boolean current = item.isSameAs(currentItem);

                            // If we have a cache entry, depending on the policy it
			                // may be left alone, stopped, or unmarked.
                            if (activity.cacheService.isDownloaded(path)) {

                                // A file flagged downloaded is unflagged when files are not kept
                                // or the file is gone; an entry in DOWNLOADED state without the
                                // flag is flagged when its file is still valid, otherwise reset to
                                // NONE. Example: cache disabled and downloaded true gives
                                // setItemDownloaded(path, false) and policyChanged true.
                                final CacheItem cacheData = activity.cacheService.getItem(path);
                                if (cacheData.downloaded) {
                                    // A file that is not kept or no longer valid is unmarked as downloaded.
                                    if (!(cached && activity.hasValidCacheFile(cacheData.fileName))) {
                                        activity.cacheService.setItemDownloaded(path, false);
                                        policyChanged = true;
                                    }
                                } else if (cacheData.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If we are keeping cached files, be sure it's marked as downloaded.
                                    // Otherwise, be sure it's marked for no download.
                                    if (cached && activity.hasValidCacheFile(cacheData.fileName)) {
                                        activity.cacheService.setItemDownloaded(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    policyChanged = true;
                                }

                                // The state is taken from the cacheData fetched above, not from a
                                // fresh read after the updates just made.
                                final CacheItem.CacheState state = cacheData.state;
                                // A queued download is queued again only for downloadable,
                                // non-live items when automatic downloading is on; a PLAYING or
                                // STREAMING mark on any item that is not the service's current
                                // item on this playlist becomes STOPPED.
                                if (resumeQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
	                                    activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playing || !current) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);

                                        policyChanged = true;
                                    }
                                }
                            }

                            // The current item is marked from the live service state after the
                            // cache checks above, so this mark overrides what that block wrote for
                            // the same path; a stopped current item gets no mark here.
                            if (playing && current) {
                                // Get the current track's state information.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }

                                    policyChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);

                                    policyChanged = true;
                                }
                            }
                        }
                    }

                // Not playing -- just handle the cached policy
                } else {

					// Loop through each of the items that we have information on.
					final int size = activity.playlist.size();
					// Same cache-policy pass as above, without the player-state marks, for when no
					// audio service is bound.
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;

                            if (activity.cacheService.isDownloaded(path)) {

                                final CacheItem cacheData = activity.cacheService.getItem(path);
                                if (cacheData.downloaded) {
                                    if (!(cached && activity.hasValidCacheFile(cacheData.fileName))) {
                                        activity.cacheService.setItemDownloaded(path, false);

                                        policyChanged = true;
                                    }
                                } else if (cacheData.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cached && activity.hasValidCacheFile(cacheData.fileName)) {
                                        activity.cacheService.setItemDownloaded(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    policyChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask can hand it to onPostExecute as an Object.
            return new Boolean(policyChanged);
        }
    }

    // Define receiver class
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Applies playback broadcasts from the audio service to the controls; every action is
         * dropped unless the service is on this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (isPlayingThisPlaylist() == false) {
                // The broadcast concerns a different playlist; ignore it.
                return;
            }

            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the extra is missing or names no PlaybackState, so
                // senders must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing: show the new title, switch to the pause button, end any blink and
                    // reset the time to 0:00 for the new track.
                    case Preparing: {
                        // If we know that we're preparing, there will be a current track. Set its title now.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControlButtons(true);

                        // Both playing-related states and Stopped stop the blink timer; only
                        // Paused starts it.
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            // Stop the timer.
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Stopped: the seek bar field is cleared in onStop, so it is looked up again
                    // before being reset.
                    case Stopped: {
                        // Reset the play/position state.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Display "play" button
                        updateControlButtons(false);

                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless statusText is null or already the
                        // no_track text, so that placeholder survives a stop.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing: updatePlaybackUi restarts the once-a-second progress poll, and any
                    // blink ends with the time shown.
                    case Playing: {
                        updatePlaybackUi();
                        updateControlButtons(true);

                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused: the play button returns and the time blinks until a later state
                    // stops the timer.
                    case Paused: {
                        updateControlButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    default:
                        break;
                }
                
                // Force a list refresh
                RecyclerView.Adapter aa = playlistView.getAdapter();
                // Every state change rebinds all rows so their content follows the new playback
                // state.
                if (aa != null) {
                    aa.notifyDataSetChanged();
                }
                
            } else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied directly; the seek bar is optional, while the time
                // text is always set.
                if (seekBar != null) {

                    final int pos = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));

                } else {
                    final int pos = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            // The now playing text has changed.
            } else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Missing or empty text becomes the no_track placeholder; while stopped, any other
                // text is blanked unless statusText is null or already the placeholder.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {

                // Update the displayed status text to show the error message. 
                String message = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives results from the playlist manager service: a loaded or expanded playlist replaces
     * the local one and is synced to the audio service, a missing saved playlist triggers an
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev666623.app682680.Radio191243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it says whether the service
                // was on the old list; a service with no playlist counts as matching and a null
                // audioService gives false.
                boolean matchesService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)));

                // Assign repeat and shuffle modes to correspond to our Activity options.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat is reset to OFF on each delivered list, while shuffle keeps the current
                // choice from getShuffleMode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the result through its static current playlist rather
                // than the intent; null there leaves everything unchanged.
                Playlist updatedPlaylist = Radio191243_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the new object's current index and player state with the service
                    // before the view or the saved file sees it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Loaded playlists are written back through the manager here; expanded ones
                    // are not, because refreshPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Loading can finish after the service connected, so the controls and blink
                    // state are synced again here.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            // If the Playlist Manager was unable to load a playlist from file, it needs to be expanded.
            } else if ("com.mivorio.dev666623.app682680.Radio191243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved file could not be used, so the list is rebuilt from the bundled
                // resources, which also starts the refresh animation.
                refreshPlaylist();
            } else if ("com.mivorio.dev666623.app682680.Radio191243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)));

                // Assign repeat and shuffle modes to correspond to our Activity options.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Radio191243_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist was delivered, so the spinner stops even when no
                // list came back.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev666623.app682680.Radio191243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev666623.app682680.Radio191243.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // valueOf throws for an unknown status name; ERROR_EXPANDING is the one status
                    // that changes the UI, ending the spinner that refreshPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the updated playlist to the audio service, keeping the service's current track when the lists match.
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        // Hands updatedPlaylist to the service. If the service holds a different but matching
        // object, its current track is carried over, recomputed from the service's current item
        // when the stored index is -1 or points at another item. Example: the service plays item
        // X, found at index 6 in the new list, so the new list's current index becomes 6. A
        // non-matching service playlist makes the method return without touching the service.
        if ((audioService != null) && (updatedPlaylist != null)) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepare();

                if (servicePlaylist != updatedPlaylist) {

                    if (!servicePlaylist.matches(updatedPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // indexOf is tried before indexOfUri, so an item that is not found as such can
                    // still be located by its URI.
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = updatedPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = updatedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that stays -1 or falls outside the new list leaves the new list's
                    // current index as it was.
                    if (updatedPlaylist.isValidIndex(trackIndex)) {
                        updatedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Set the state of the local playlist to match the audio service.
                updatedPlaylist.playerState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or the lists match; playerType is assigned
            // next to each setPlaylist call in this activity.
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; a
        // granted permission resumes the parked request, otherwise the request is dropped. Every
        // code is then passed to the superclass.
        switch (requestCode) {

            // If we're coming back from the write settings screen, check for permission.
            case 50: {

                if (canWriteSettings()) {
                    // If permission is granted and we have a pending request, action it.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {

                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Nothing to do -- permission was not granted.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings permission, so it counts as granted.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second stage of the sound flow: with storage permission present it maps the request code to
     * a sound type (1 to 1, 2 to 2, 3 to 4) and starts the service at once; otherwise it asks for
     * storage permission, showing a rationale dialog first when Android says one is due, and
     * onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {

        // Save our pending status (because we may put up a permission request dialog.)
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if we have permission
        final int permission = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {

            // Check if we should show the permissions rationale
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale( this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE );
            // The rationale dialog's Yes button reuses pendingRequestCode as the permission
            // request code, so onRequestPermissionsResult sees the same 1, 2 or 3.
            if (showRationale) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Got it -- query for permission.
                                        ActivityCompat.requestPermissions(
                                                Radio191243.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE: {

                                        // Reset our pending request data.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {

                                        // Reset our pending request data.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Reset our pending request data.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No need to show rationale -- ask for permission now.
                ActivityCompat.requestPermissions( this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);

            }
        } else {
            // The request code is the context-menu group id; group 3 maps to type 4, which
            // getRingtoneTypeName names as the alarm sound.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, 1);
                    break;

                case 2:
                    startSetRingtoneService(trackIndex, 2);
                    break;

                case 3:
                    startSetRingtoneService(trackIndex, 4);
                    break;
            }

            // Reset our pending request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First stage of the sound flow when settings cannot be written: once the user agrees, the
     * system write-settings screen opens with request code 50 and onActivityResult resumes from
     * there. Declining or cancelling clears the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        // Save our pending status (because we may put up a permission request dialog.)
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {

                                // Got it -- query for permission.
                                Intent intent = null;

                                intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI narrows the settings screen to this application.
                                intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {

                                // Reset our pending request data.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {

                                // Reset our pending request data.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Reset our pending request data.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from setSoundWithPermission; a grant starts the service for the
        // parked track, while an empty or denied result does nothing. The parked request is
        // cleared after every code, including ones passed to the superclass.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as delivered when the request is interrupted,
                // counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset our pending request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int baseColor, int accentColor) {

        // Getting a real color overrides the theme-defined color.
        if (baseColor != -1) {

            // -1 means no swatch colour was found, so the controls keep their layout background;
            // the accent colour is applied either way.
            toolbarColor = baseColor;

            final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by the button id; cancelling the
        // dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the toast is created once with empty text and then
        // updated for each message.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets shuffle on the local list and on the service's list, which may be a different object,
     * then stores the mode name under PLAYLIST_MODE in the audio preferences. A null or empty
     * message, as the options menu passes, suppresses the toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Keep the service's playlist in step.
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread and returns whether the write
                // succeeded.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode and to the local list, then is stored under
     * REPEAT_MODE; the service's playlist object is not changed directly here.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Works out themeColor, from the accent colour or, when that is -1, from the toolbar theme
     * attribute, plus a tinted variant, then paints the play, pause and stop icons and the title
     * and time text. With accent -1 and no theme attribute, themeColor keeps its previous value.
     */
    private void applyThemeColor(int accentColor) {

        if (accentColor == -1) {
            final int attrToolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrToolbarThemeId != 0) {

                final int toolbarStyleResId = ThemeUtils.getTextColor(this, attrToolbarThemeId);

                themeColor = ThemeUtils.getPrimaryColor(toolbarStyleResId);
            }
        } else {

            // Use the Toolbar accent color as the layout accent color.
            themeColor = accentColor;
        }

        // Assume there's no dark overlay.
        themeColorDark = themeColor;

        // See what the theme says about this overlay.
        final int attrToolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrToolbarThemeId != 0) {

            final int toolbarStyleResId = ThemeUtils.getTextColor(this, attrToolbarThemeId);

            // themeColorDark stays equal to themeColor unless the toolbar theme attribute is
            // present to supply a tint.
            themeColorDark = ThemeUtils.getTintColor(toolbarStyleResId, themeColor);
        }

        // Play/pause icons

        final ImageView imagePlay = (ImageView) findViewById(R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView imagePause = (ImageView) findViewById(R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView textViewTitle = (TextView) findViewById(R.id.track_title);
        if (textViewTitle != null) {
            textViewTitle.setTextColor(themeColor);
        }

        final TextView textViewTime = (TextView) findViewById(R.id.time_current);
        if (textViewTime != null) {
            textViewTime.setTextColor(themeColor);
        }

        final ImageView imageStop = (ImageView) findViewById(R.id.stop);
        if (imageStop != null) {
            imageStop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Shows the pause button while this playlist is playing, the play button otherwise.
    private void updateControlButtons(boolean playing) {
        // The pause button shows only when the caller says playing and the service is on this
        // playlist; in every other case the play button shows. Both buttons are looked up and
        // cached on first use.
        final boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasValidCacheFile(String filePath) {
        // A cache file counts as valid only when the service is known, the name is non-empty and
        // the service's path for it exists on disk; it touches the file system and is called from
        // CacheSyncTask's background thread.
        return (cacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    private boolean isNewBadHtml(String path) {
        // True for any non-null path that differs from lastBad7Html; with lastBad7Html null every
        // non-null path counts as new, and a null path never does.
        return (path != null) && !path.equals(lastBad7Html);
    }

    @Override
    public void onClick(View view) {

        // Control bar clicks: play pushes this playlist to the service and asks it to play the
        // current index, while pause and stop only send the matching action. Previous and next go
        // to the service when it is on this list, otherwise they move the local index and redraw.
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    // Without the service on this list, previous and next only move the selection;
                    // nothing plays until play is pressed.
                    playlist.previous();

                    // Refresh the list view.
                    RecyclerView.Adapter aa = playlistView.getAdapter();
                    if (aa != null) {
                        aa.notifyDataSetChanged();
                    }

                // We have no current playlist.
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    // Refresh the list view.
                    RecyclerView.Adapter aa = playlistView.getAdapter();
                    if (aa != null) {
                        aa.notifyDataSetChanged();
                    }

                // We have no current playlist.
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode; any mode
                // other than SEQUENTIAL turns shuffle off.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Starts from the playlist's repeat mode, so each tap moves on to the next mode.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Worked cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to
                // OFF, each with its own toast; a null playlist starts from OFF.
                switch (repeatMode) {

                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu entry's group id selects the action in onContextItemSelected and its item id
        // carries the row position, so the handler can find the track without other state. Nothing
        // is added for an invalid position.
        if ((playlist != null) && playlist.isValidIndex(position)) {

            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6, the track info entry, is added only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option requires a phone service.
            if (ringtoneEnabled && hasPhoneService()) {
                // Ringtone is also hidden when hasPhoneService reports a device without telephony.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position, so -1 goes to the superclass. Groups 1 to 4 break out
        // of the switch when their option is off or sharing could not start, and then return true;
        // the other groups return directly.
        if (menuItem.getItemId() != -1) {

            Intent intent;
            boolean changed = false;

            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 choose the sound type; with settings writable the storage step
                // runs at once, otherwise the write-settings screen is requested first and the
                // parked request resumes in onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings() ) {
                            setSoundWithPermission(1, menuItem.getItemId());
                        } else {
                            // If we don't have permission, ask for it now.
                            requestWriteSettingsPermission(1, menuItem.getItemId());
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings() ) {
                            setSoundWithPermission(2, menuItem.getItemId());
                        } else {
                            // If we don't have permission, ask for it now.
                            requestWriteSettingsPermission(2, menuItem.getItemId());
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, menuItem.getItemId());
                        } else {
                            // If we don't have permission, ask for it now.
                            requestWriteSettingsPermission(3, menuItem.getItemId());
                        }
                        return true;
                    }
                    break;
                case 4:
                    intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(menuItem.getItemId());
                            if (item != null) {

                                // The shared text describes the selected row, not the playing
                                // track.
                                String text = buildNowPlayingText(item);
                                // Falls back to a generic listening text with the application name
                                // when the description is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                // Build the intent
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                            } else {
                                int errorMessage = R.string.error_could_not_get_selected_item;

                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int errorMessage = R.string.error_no_playlist;

                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {

                            // Start the share activity.
                            startActivity(intent);

                            return true;
                        }
                    }
                    break;

                // Track info: the item is stored in trackInfoItem before the progress dialog is
                // shown, because onPrepareDialog starts the lookup from that field.
                case 6:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(menuItem.getItemId());
                        if (item != null) {
                            item.type.isLiveStream();

                            // Present the "Getting information" dialog, which starts the lookup.
                            trackInfoItem = item;
                            showDialog(GET_INFO_DIALOG);
                        }
                    }

                    return true;

                // Download and play: a PendingIntent for the audio service's PLAY action, carrying
                // the track index, playlist id, manager prefix, title and a second PendingIntent
                // that reloads the saved playlist, is given to the bound cache service's download
                // call. Without a bound cache service the same PendingIntent goes in a DOWNLOAD
                // intent.
                case 11:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(menuItem.getItemId());
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator;
                            // PendingIntents with equal intents and the same request code would
                            // otherwise be treated as one.
                            final int requestCode = IdGenerator.next();
                            final Playlist finalPlaylist = playlist;
                            final String finalTitle = item.title;

                            // Intent that starts playback once the download is complete.
                            intent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", menuItem.getItemId());
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);

                            if (finalPlaylist != null) {
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", finalPlaylist.id);
                            }

                            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio191243_PlaylistManager.getActionPrefix());

                            if ((finalTitle != null) && (!finalTitle.isEmpty())) {
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", finalTitle);
                            }

                            final Intent loadIntent = Radio191243_PlaylistManager.createLoadIntent(this,
                                    "Radio191243_playlist.json");
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Try to start the download and play the file.
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoplayIntent != null) {

                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, autoplayIntent);

                                } else {

                                    intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", autoplayIntent);

                                    startService(intent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                                return true;
                            }
                        }
                    }

                    return true;

                // Queue download: only downloadable, non-live items; through the bound cache
                // service when there is one, otherwise a DOWNLOAD intent with autoplay off.
                case 12:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(menuItem.getItemId());
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(item.uri);

                                } else {

                                    intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }

                    return true;
                
                // Cancel download needs the bound cache service; without it the selection is
                // consumed and nothing happens.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem item = playlist.getItem(menuItem.getItemId());
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }

                    return true;
                }

                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(menuItem.getItemId());

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    return true;
                
                // Pause and stop, groups 16 and 17, act only when the row is the current track of
                // this playlist in the service; any other row is consumed with no effect.
                case 16:
                    if ((audioService != null) && (playlist != null)) {

                        int position = menuItem.getItemId();

                        // Pause one of our tracks.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }

                    return true;
                
                case 17:
                    if ((audioService != null) && (playlist != null)) {

                        int position = menuItem.getItemId();

                        // Stop audio service playback if it's ours.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }

                    return true;

                // Reset: for the current track of this list, playback stops at once and its saved
                // progress is set to 0; for any other row only the progress is reset. The list
                // redraws only when something was done.
                case 18:
                    if ((audioService != null) && (playlist != null)) {

                        int position = menuItem.getItemId();

                        // Stop our track.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }

                            changed = true;

                        // Reset a different track.
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);

                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter aa = playlistView.getAdapter();
                            if (aa != null) {
                                aa.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;

                // Delete: the bound cache service removes the file, otherwise a DELETE intent to
                // AudioCacheService carries the URI.
                case 19:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(menuItem.getItemId());
                        if (item != null) {
                            // The cache service can delete the file from the local folder and cache database.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);

                            } else {
                                // Start delete file service.
                                intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);

                                startService(intent);
                            }
                        }
                    }

                    return true;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }
    
    /**
     * Moves the playlist's current index first, then plays only when the adapter has an item at
     * that position and a service reference exists; the service gets this playlist and a PLAY
     * intent with the index. If the binding was lost, the same intent is used to bind again and
     * onServiceConnected syncs the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter aa = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = (aa != null) ? aa.getItem(position) : null;
        if  (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);

                startService(intent);

                // We need to refresh the UI, because we don't know when the service will talk back.
                trackTitleView = null;

                if (serviceBound == false) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service reference exists and its playlist matches ours under
        // Playlist.matches, which is tested in place of object identity.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    // Syncs the track title, time and buttons with the audio service.
    private void updatePlaybackUi() {
        // Does nothing while the service is on another playlist. A null trackTitleView is the cue
        // to fetch the title again, which is why playTrack and onStop clear it; the progress poll
        // restarts only while playing.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updateControlButtons(audioService.isPlaying());
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The share item becomes an always-visible action or is removed; the refresh item is kept
        // only when needRefreshAction is set, and a refresh animation requested earlier starts now
        // that the item exists.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // If the share button is enabled, make sure it's a SHOW_AS_ACTION menu item.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set the refresh menu item, if there is one.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;

        // handled marks items consumed here; anything else, including the two shuffle items, which
        // leave handled false, is also offered to the superclass.
        switch (id) {
            // This item only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
                
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The list position and player state are saved before the manager expands the list
            // again, so refreshPlaylistView can scroll back to the saved row when the new list
            // arrives.
            case R.id.refresh:
                // Save the state of the player (track, list position etc.)
                savePlaybackState();

                // Expand the playlist again.
                refreshPlaylist();
                handled = true;

                getEventPrefix();
                getActivityTitleForAnalytics();

                break;

            // Share text prefers the service's now-playing text followed by the URI of a remote
            // current item, then the playlist's current item, then the generic application text.
            // Example: now playing "Song" from a remote item gives the listening_to text for
            // "Song", a space and the item's URI.
            case R.id.share: {
                String text = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                // Build the intent
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                // Start the share activity.
                startActivity(intent);
                handled = true;

                break;
            }

            // Stop sends the service's stop action; the item counts as handled even with no
            // service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // If we didn't process it, give the superclass a chance to.
        if (!handled) {
            return (super.onOptionsItemSelected(item) == false) ? false : true;
        }

        return true;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;

        // Builds the two dialogs; their content is filled in onPrepareDialog. The info dialog's OK
        // and cancel both clear showingTrackInfo, so it is not saved as open.
        switch (id) {
            
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                    .create();
                
            case GET_INFO_DIALOG:
                dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the lookup and clears trackInfoItem;
                // removeDialog discards it, so the next showDialog builds a new one and prepares a
                // new lookup.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;

                                    // Reset the state so we don't reshow the progress dialog.
                                    trackInfoItem = null;

                                    removeDialog(GET_INFO_DIALOG);
                                }
                            }
                        });
                return dialog;
        }

        // Let the superclass create it for us.
        return super.onCreateDialog(id);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on each showDialog: the info dialog is filled from the saved fields, and the
        // progress dialog starts a lookup for trackInfoItem.
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each optional field shows its heading, divider and text when non-empty and hides
                // all three otherwise; the title always shows, with a placeholder when empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                    	textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                        	heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                        	line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                        	textView.setText(trackInfoArtist);
                        	textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                        	line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                        	textView.setVisibility(View.GONE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                        	heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                        	line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                        	textView.setText(trackInfoAlbum);
                        	textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                        	heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                        	line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                        	textView.setVisibility(View.GONE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                        	heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                        	line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                        	textView.setText(trackInfoYear);
                        	textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                        	heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                        	line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                        	textView.setVisibility(View.GONE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                        	heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                        	line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                        	heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                        	line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                        	heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                        	line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            
                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out; an immediate scrollTo could be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
                
            // The lookup depends on the item kind: live streams use StreamInfoTask on the URI,
            // assets use AssetInfoTask on a descriptor opened from the app's assets, and other
            // items use RemoteInfoTask; each task is given an object built with this activity and
            // the item.
            case GET_INFO_DIALOG: {
                // The only time we display this dialog is when we're waiting for information
                // in trackInfoItem.
                final AudioItem item = trackInfoItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        // A stream URI equal to lastBad7Html is not queried again; the dialog
                        // shows the item with empty metadata instead.
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;

                            // Then start the call.
                            final StreamInfoTask streamTask = new StreamInfoTask(new Radio191243$15(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});

                        // We already know the information. Present it to the user.
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }

                    // Show information requested for a non-streaming selection.
                    } else {

                        // Persist the track information lookup across activity instances.
                        trackInfoItem = item;

                        // Handler that will respond when track information is available.
                        final TrackInfoCallback callback = new Radio191243$16(this, item);

                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;

                            try {
                                String path = item.uri;
                                final String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed: folder "radio" and uri
                                // "a.mp3" give the asset path "radio/a.mp3".
                                if ((folder != null) && !("".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException for a missing asset, and also for one
                                // stored compressed, and both land in the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException exc) {
                                exc.printStackTrace();

                                // On failure the pending state is cleared before the posted
                                // runnable runs, so a later prepare does not retry the same
                                // lookup.
                                infoTask = null;

                                // Reset the state so we don't reshow the progress dialog.
                                trackInfoItem = null;

                                // Show the "no information available" dialog.
                                if (handler != null) {
                                    handler.post(new Radio191243$17(this, item));
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing to look up -- close the progress dialog and say so.
                    if (handler != null) {
                        // With no item there is nothing to look up; the closing work is posted so
                        // it runs after this prepare call returns.
                        handler.post(new Radio191243$18(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Maps the sound types used by startSetRingtoneService to display names: 1 ringtone, 2
     * notification sound, 4 alarm sound; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = R.string.ringtone;

        switch (ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;

            case 4:
                id = R.string.alarm_sound;
                break;

            case 2:
                id = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as a device without it.
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startSetRingtoneService(int position, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state ends with a
        // toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                // Be sure we got the item selection.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {

                    // If the selected item is a live stream, report an error.
                    if (item.type.isLiveStream()) {
                        // Live streams cannot be set as a sound; the message names the type
                        // through getRingtoneTypeName.
                        final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    // Can't set the ringtone if we're on a Wi-Fi only device
                    } else if (!hasPhoneService() && (ringtoneType == 1)) {
                        // The ringtone type is refused on a device without phone service;
                        // notification and alarm sounds are still allowed there.
                        final String message = getString(R.string.unable_to_set_ringtone_on_wifi);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    // Start the service to set the ringtone (or notification sound.).
                    } else {
                        // The service receives the item itself, the playlist folder and the sound
                        // type code.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }

                // The selected item was not found in the playlist.
                } else {
                    final String message = getString(R.string.error_could_not_get_selected_item);

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                final String message = getString(R.string.error_no_playlist);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

        // The external storage is not mounted.
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the listening_to text: the title, then a bracket with whichever of album, artist and
     * year are non-empty, joined by commas, then the URI for remote items. Example: title "Song",
     * empty album, artist "Band", empty year gives "Song (Band)". An untitled item uses its URI,
     * and a null item gives the listening_to text around an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String audioText = "";

        if (item != null) {
            audioText = item.title;

            if ((audioText != null) && (audioText.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean showAlbum = ((album != null) && (album.length() > 0));
                final boolean showArtist = ((artist != null) && (artist.length() > 0));
                final boolean showYear = ((year != null) && (year.length() > 0));

                if (showAlbum || showArtist || showYear) {
                    audioText += " (";

                    if (showAlbum) {
                        audioText += album;

                        if (showArtist) {
                            audioText += ", " + artist;
                        }

                        if (showYear) {
                            audioText += ", " + year;
                        }

                    } else if (showArtist) {
                        audioText += artist;

                        if (showYear) {
                            audioText += ", " + year;
                        }

                    } else if (showYear) {
                        audioText += year;
                    }

                    audioText += ")";
                }

                if (item.isRemote()) {
                    if ((audioText != null) && (audioText .length() > 0)) {
                        audioText += " ";
                    }
                    audioText += item.uri;
                }

            } else {
                final String filePath = item.uri;

                if ((filePath != null) && (filePath.length() > 0)) {
                    audioText = item.uri;
                }
            }
        }

        audioText = getString(R.string.listening_to, audioText);

        return audioText;
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat choices live in this named preferences file, apart from the
        // activity's own preferences that hold list position and player state.
        return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            // Order of preference: the local playlist's mode, then the service's, then SEQUENTIAL
            // when neither exists.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    private void startRefreshAnimation() {
        // Without a refresh item yet, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu starts the animation later.
        startProgressWhenReady = (refreshItem == null);
        if (refreshItem != null) {

            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    private void stopRefreshAnimation() {
        // Clears both the spinner and any request still waiting for the menu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved state and decides auto-play, then gets a
        // playlist in one of three ways: wait for a manager that is already loading or expanding,
        // ask the manager to load the saved file for an expandable list, or build the list at once
        // from the bundled resources.
        super.onCreate(savedInstanceState);

        // Create a local broadcast manager for use when interacting with local services.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio191243_activity_title);

        // The ViewStub is swapped for the radio controls layout; NO_ID leaves the inflated layout
        // with its own id, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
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

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // letting it skip some layout passes.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Set when a track info lookup was pending before the restart.
        boolean trackInfoUpdatedRecently = false;

        // A restored non-null trackInfoItem means a lookup was in progress, which sets
        // trackInfoUpdatedRecently for the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoUpdatedRecently = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // The restored status text is shown at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Set when the activity was opened from the playback notification.
        boolean fromNotification = false;

        // If we were called with an indication of which track to play, handle it.
        final Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh launch, so a recreation does not
            // restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            // If this activity was opened from the notification, do not start playing.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Be sure not to play immediately if an Activity was restored, or if we were opened
        // from the notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the playlist manager is loading or expanding a playlist, we only need to
        // add a refresh button. The playlist will be delivered when that finishes.
        if (Radio191243_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is already busy, its broadcast will deliver the playlist; a fresh
            // launch turns on the refresh action for expandable bundled tracks, while a restore
            // keeps the saved flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = hasBundledTracks();
            }

            // Start the refresh button animation while the playlist is expanding.
            if (Radio191243_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            playlistExpandable = hasBundledTracks();

            // If track info is showing or being fetched, load the playlist regardless of age.
			// Otherwise, accept a saved playlist up to a day old.
            final long timeout = ((showingTrackInfo || trackInfoUpdatedRecently) ? 0 : 86400000L);

            // If we have an expandable list, load the saved playlist if there is one.
            if (playlistExpandable) {

                // If we are expanding the playlist, add the refresh button now.
                needRefreshAction = true;

                // Example: with the info dialog showing or a lookup pending the maximum age is 0,
                // otherwise 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                startPlaylistLoad(timeout);

            // Otherwise build the playlist from the resources now.
            } else {
                // A non-expandable list is built at once from the four parallel resource arrays,
                // with repeat off, the current shuffle mode and the class name as its id, so
                // refreshPlaylistView can show it immediately.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                final int filesResourceId = R.array.Radio191243_track_files;
                final int titlesResourceId = R.array.Radio191243_track_titles;
                final int descriptionsResourceId = R.array.Radio191243_track_descriptions;
                final int typesResourceId = R.array.Radio191243_track_types;
                expander.path = "Radio191243/radio_playlist_682680_666623_191243";
                final Playlist.PlaylistExpander withTracks =
                        expander.withResources(this, filesResourceId, titlesResourceId, descriptionsResourceId, typesResourceId);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                String className = getClass().getName();
                withTracks.id = className;

                playlist = withTracks.build();
                refreshPlaylistView();
            }
        }

        // Route volume key events to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adHolder);

        // Keep track of the initial rotation.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colour from the toolbar theme until
        // onToolbarSwatchReady supplies an accent.
        applyThemeColor(-1);
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than maxAge
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191243.PlaylistManager.action.LOAD", null,
                (Context)this, Radio191243_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191243_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Looks the view up on first use and caches it; nothing happens if the layout has no time
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ((currentTimeView != null)) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the text still survives
        // recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Save the list position and player state.
    private void savePlaybackState() {
        // Stores the first fully visible row, 0 when none is, plus the player state name and
        // current track index in the activity's own preferences; refreshPlaylistView later scrolls
        // back to listIndex.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Save the player state.
                        editor.putString("playerState", playlist.playerState.name());

                        // Save the track index of the selected track.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaylist() {
        // Starts a new expansion: the manager gets an empty playlist carrying the path, source,
        // modes and id, plus the four resource array ids to fill it from, and is told to save the
        // result to the JSON file.
        Intent intent;

        intent = new Intent("com.mivorio.dev666623.app682680.Radio191243.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191243_PlaylistManager.class);

        // Hand the playlist manager an empty playlist carrying our settings.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191243/radio_playlist_682680_666623_191243";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        String className = getClass().getName();
        expander.id = className;

        // The empty playlist is handed over through the manager's static current playlist before
        // the service is started with EXPAND.
        Radio191243_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191243_track_files);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191243_track_titles);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191243_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191243_track_types);

        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191243_playlist.json");

        // Be sure the expanded playlist is saved.
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start the refresh button animation.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Does nothing until onCreate has found the RecyclerView.
        if (playlistView == null) {
            return;
        }

        // The adapter is created once with this activity as its click and menu listener, and is
        // then reused, receiving each new playlist.
        if (playlistView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191243);
            playlistView.setAdapter(adapter);
        } else {
            AudioListAdapter aa = (AudioListAdapter)playlistView.getAdapter();
            if (aa != null) {
                aa.setPlaylist(playlist);
            }
        }

        // If there is a saved list position, scroll to it.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {

            // Scrolls to the saved listIndex, 0 when none has been saved.
            final int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {

            // Same one-shot auto-play handling as onServiceConnected, for when the playlist
            // arrives after the service; whichever runs first with both present consumes the
            // request.
            if (autoPlayTrack >= 0) {
                final boolean audioMatches = playlist.matches(audioService.getPlaylist());

                // Play it if we're preparing, or if we're paused and switching to a different list.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !audioMatches)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                final boolean audioMatches = playlist.matches(audioService.getPlaylist());

                // Play it if we're preparing, or if we're paused and switching to a different list.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !audioMatches)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        // Saves the list position and player state on every pause.
        super.onPause();

        // Save the player state.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // Returning to an expandable list: a manager status of EXPANDED starts a new expansion,
        // SAVED reloads the file with the one-day limit, and any other status changes nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            final PlaylistStatus status = Radio191243_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Both services are bound inside the same guard, so neither is bound twice while a player
        // connection is pending; the player binding's intent carries the START action and a player
        // type extra.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            final Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered with LocalBroadcastManager, so they receive only
        // broadcasts sent through that manager within this process.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191243.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191243.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191243.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Syncs the controls with a service reference kept from an earlier start; on the first
        // start audioService is still null and nothing happens.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Reverses onStart: saves an expandable playlist unless the manager is saving or
        // expanding, cancels the cache sync, unbinds both services, unregisters the three
        // receivers and drops cached views.
        super.onStop();

        // If the list can be expanded and we're not in the process of saving or expanding,
        // save the playlist so it is as current as possible.
        if (playlistExpandable && !Radio191243_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title and seek bar views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /** Saves the current playlist to a file. **/
    private void savePlaylist() {
        // Hands the playlist to the manager through its static current playlist and asks it to
        // write the JSON file; the write happens in the manager service.
        Intent intent = null;

        // Save the playlist
        intent = new Intent("com.mivorio.dev666623.app682680.Radio191243.PlaylistManager.action.SAVE", null, this, Radio191243_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191243_playlist.json");

        // Hand the playlist to the playlist manager.
        Radio191243_PlaylistManager.setCurrentPlaylist(playlist);

        // The playlist will be saved asynchronously.
        startService(intent);
    }

    private boolean hasBundledTracks() {
        // Asks Playlist whether the bundled type and file arrays can be expanded.
        return Playlist.isExpandable(this, R.array.Radio191243_track_types, R.array.Radio191243_track_files);
    }

    /**
     * Used when the Activity is recreated or destroyed.
     * @param state A Bundle used to save variables to maintain state.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves what onCreate reads back; a pending lookup item is stored only when present, and
        // the scroll offset is taken from the live dialog view just before saving.
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        state.putString(STATE_LAST_BAD7_HTML, lastBad7Html);

        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // If we're showing track information, save the scroll position.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                // trackInfoScrollY is refreshed from the view here, so the next prepare restores
                // the offset the user left.
                trackInfoScrollY = scroller.getScrollY();

                state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save the refresh progress state so we know if we need to start the animation when ready.
        state.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);

        // Save whether we need a refresh action so we know to add it when ready.
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);

        // Save whether this was an expandable list so we know if and when to add the refresh button.
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        state.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onDestroy() {

        // Any running info task is cancelled, and the pending item and service reference are
        // dropped before the base class finishes destroying.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when an info lookup ends: clears the pending task and item, then on the handler's
     * thread removes the progress dialog, fills the dialog fields from the item and the metadata
     * and shows the info dialog. A null or empty TrackInfo2 leaves the metadata text empty and
     * uses the item's title alone.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // The track information call has ended, so clear the info task.
        infoTask = null;

        // Reset the state so we don't reshow the progress dialog.
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(GET_INFO_DIALOG);

                    String info7 = "";
                    // The test against TrackInfo2.empty() is by identity, so only that exact
                    // instance counts as empty.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        final String newline = System.getProperty("line.separator");

                        // Example: item title "Station" with song title "Track" gives "Station",
                        // two line separators, then "Track"; an empty song title leaves just
                        // "Station".
                        trackInfoTitle = ((info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title);

                        // Build the formatted metadata string.
                        info7 = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        info7 = "";
                    }
                    // The metadata block holds the online or offline status, chosen by info.status
                    // != 0, then the current and unique listener, peak, maximum and bitrate lines,
                    // joined by the platform line separator.
                    trackInfoShoutcast = info7;
                    // The metadata doesn't provide separate artist, album or year information.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Show the dialog starting at the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the fields only while
                    // showingTrackInfo is true.
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

}
