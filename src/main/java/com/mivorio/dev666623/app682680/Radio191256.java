/*
 * Shows a radio playlist in a RecyclerView and controls playback by binding to AudioService and
 * AudioCacheService and sending them intents. The playlist is built at once from resource arrays
 * or, when those are expandable, loaded or expanded by Radio191256_PlaylistManager, whose answers
 * return as local broadcasts. Service broadcasts update the buttons, seek bar, time and title only
 * while isPlayingPlaylist finds the service on this playlist. onStart binds the services and
 * registers the receivers, onStop undoes both and saves the playlist, and each cache connection
 * starts a CacheSyncTask. A long-press menu offers track info, sharing, cache actions and setting
 * sounds after permission checks.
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

public class Radio191256 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText", shown again in onCreate, and compared with the no_track string so that a
     * Stopped state or a stopped now-playing update blanks only a real track title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it outlives the
     * unbind in onStop. Every use checks it for null first, and playback requests go to it as
     * startService intents built from its own action getters.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection until onServiceDisconnected or the unbind in onStop; onStop
     * unbinds only while it is set.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection arrives; while null, the cache menu actions send the same
     * request as a startService intent instead of a direct call.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * One task per cache connection; onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info layout, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep the reading position across recreation.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text: 0 for a freshly shown dialog, restored from
     * "TrackInfoScrollY" after recreation, and applied by a posted scrollTo only when a
     * description row is shown.
     */
    int trackInfoScrollY;
    /**
     * These track info fields are filled by showTrackInfo and saved and restored under one key
     * each. onPrepareDialog hides the heading, divider and text of any field that is null or
     * empty, while an empty title falls back to the track_has_no_title string.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is non-null while a fetch is pending and saved as
     * the parcelable "GettingTrackInfo"; on recreation it makes onCreate pass a max age of 0 to
     * the playlist load. It is cleared when the progress dialog is cancelled, when the asset can't
     * be opened, or when showTrackInfo runs.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled with interruption by the progress dialog's cancel listener
     * and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a live stream whose info fetch is not to be started again; isNewHtml compares against
     * it, and it travels through saved state under "LastBad7Html". Being volatile, a write on one
     * thread is seen by reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays. It selects the
     * manager-driven load path in onCreate and gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that was not opened from a notification. Whichever of
     * onServiceConnected or refreshPlaylistView first finds both a playlist and a service may play
     * track 0 and then clears it, so startup auto-play happens at most once.
     */
    private boolean startupAutoPlay;

    /**
     * Indicate if this is a rotation instance or not
     */
    private boolean retainingInstance;

    /** The LayoutManager used by the RecyclerView */
    protected LinearLayoutManager layoutManager;

    /** The RecyclerView */
    protected RecyclerView recyclerView;
    /**
     * The refresh action, kept only when needRefreshAction held while the menu was built. It is
     * null otherwise, which makes updateRefreshAction defer its spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the menu existed; onCreateOptionsMenu applies
     * it once the item exists, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled; saved and
     * restored, and while true at creation the playlist load is asked for with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list and offered to the service. The manager broadcasts replace it
     * wholesale and onServiceConnected may swap in the service's matching instance, so code reads
     * this field each time instead of keeping a copy.
     */
    private Playlist playlist;
    private CacheSession cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, looked up once while still -1 and used when share text has
     * nothing else to say.
     */
    int appNameId = -1;
    /**
     * Together with pendingTrackIndex, holds a sound request waiting on a permission: menu group 1
     * ringtone, 2 notification, 3 alarm, plus the row index. -1 in either means nothing is
     * pending, and each decline, cancel or completion resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private static boolean enabledByDefault = true;
    /**
     * Player type preference, read again on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast statusToast = null;
    /**
     * ARGB with alpha 0xdf; applyThemeColors replaces it and tints the play, pause and stop icons
     * and the title and time text with it.
     */
    private int primaryColor = 0xdfffffff; // cached primary color of the player controls
    private int secondaryColor = 0xdfffffff; // cached secondary color of the player controls
    /**
     * Becomes true only in onServiceConnected. serviceBinding marks a bind in flight so onStart
     * does not issue a second one before the connection arrives; onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which long-press entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Which visibility the blink tick applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed, so its posts run on the main thread; info task
     * outcomes reach the dialogs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Row to play once both the playlist and the service are present, taken from the
     * "AutoPlayTrack" extra on a fresh launch only.
     */
    private int autoPlayTrack = -1; // -1 = none, 0 or higher means play track
                                    // on startup

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when AudioService binds: stores the service, marks it bound and syncs the controls,
        // restarts blinking if this playlist is paused, then reconciles the two playlists and
        // carries out any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // We've bound to ServiceBinder, cast the IBinder and get
            // the AudioService instance
            ServiceBinder b = (ServiceBinder)binder;
            // serviceRef.get() may yield null here; every step below checks audioService before
            // use.
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();

            // Paused playback is shown by a blinking time text; this restarts the blinking after a
            // rebind, since otherwise it starts only on the next Paused broadcast.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                // Compare our playlist with the playlist on audioService
                //
                Playlist audioPlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist, ours is replaced by the
                // service's instance only if they match, so the adapter shows the service's
                // current index and state; a non-matching playlist stays with the service
                // untouched. When the service holds none or an empty one, ours is handed over.
                // playerType is set to 3 here as at every other hand-off in this class.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Computed after the hand-off above. autoPlayTrack wins over startupAutoPlay. A
                // track starts when the service is stopped, or paused on a different playlist; a
                // service paused on this same playlist keeps its paused track. Both flags are
                // cleared whether or not a track started.
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startupAutoPlay = false;
                }
                else if (startupAutoPlay) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
                        playTrack(0);
                    startupAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its old reference and serviceBinding
            // keeps its value.
            serviceBound = false;
        }
    };

    /**
     * On connection, selects "audio_cache.dat" in the cache service and preloads
     * "Radio191256_cache.dat" before starting a new CacheSyncTask, so every reconnect runs one
     * more sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // We've bound to ServiceBinder, cast the IBinder and get
            // the AudioCacheService instance
            ServiceBinder b = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio191256_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // doInBackground and onPostExecute read all state through this field, so it has to be
            // set before execute.
            cacheSyncTask.activity = Radio191256.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /*
     Blink timer - triggered when media is paused
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each BlinkTimer tick toggles the time text between visible and invisible. The Preparing,
        // Stopped and Playing handlers stop the timer and force the text visible again. Nothing
        // happens while currentTimeView is null.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service position and posts itself again one
     * second later only while the service reports playing, so the loop ends by itself on pause or
     * stop. A position of -1 shows "0:00". Without a seek bar only the time text changes and the
     * repost goes through currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the two SetRingtoneService outcome actions; neither branch takes
     * any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the outcome broadcasts of Radio191256_PlaylistManager, registered in onStart. LOADED
     * and EXPANDED replace the playlist, NOT_LOADED falls back to expanding from the resource
     * arrays, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.Radio191256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Refresh our playlist and the audio service's copy
                boolean updateAudioService = false;
                // Decided before our playlist is replaced: the service gets the new copy only if
                // it holds no playlist or is still on our old one, so a service playing another
                // screen's playlist is left alone.
                if (audioService != null) {
                    Playlist existingServicePlaylist = audioService.getPlaylist();
                    if (existingServicePlaylist == null || existingServicePlaylist.matches(playlist)) {
                        updateAudioService = true;
                    }
                } // audioService != null
                // getPlaylistMode still reads the old playlist at this point, so its shuffle mode
                // carries over to the new one; repeat is always reset to OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio191256_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist moves the service's current index and playback state onto the
                    // new playlist before the list is redrawn and the playlist is saved back
                    // through the manager.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the title and time text for the new instance, then blinking
                    // resumes if it is paused.
                    syncPlaybackUi(); // update current track text and time

                    // start blinking again if playback is paused
                    //
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } // PLAYLIST_LOADED
            else if ("com.mivorio.dev666623.app682680.Radio191256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be loaded, so the playlist is expanded from the resource
                // arrays instead, which also starts the refresh spinner.
                expandPlaylist();
            } // PLAYLIST_NOT_LOADED
            else if ("com.mivorio.dev666623.app682680.Radio191256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Refresh our playlist
                boolean updateAudioService = false;
                // Same as PLAYLIST_LOADED except nothing is saved and the controls are not synced;
                // the expand request already asked the manager to save. The spinner stops even
                // when no playlist came back.
                if (audioService != null) {
                    Playlist existingServicePlaylist = audioService.getPlaylist();
                    if (existingServicePlaylist == null || existingServicePlaylist.matches(playlist)) {
                        updateAudioService = true;
                    }
                } // audioService != null

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio191256_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } // PLAYLIST_EXPANDED
            else if ("com.mivorio.dev666623.app682680.Radio191256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } // PLAYLIST_SAVED
            else if ("com.mivorio.dev666623.app682680.Radio191256.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since Enum.valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING changes the
                // UI, by stopping the spinner; a missing extra is ignored.
                String statusExtra = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            } // ERROR
        } // onReceive
    } // class PlaylistManagerReceiver

    /**
     * Its onReceive handles no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // class AudioCacheServiceReceiver

    /**
     * Mirrors AudioService broadcasts onto the controls; registered in onStart and unregistered in
     * onStop. Every broadcast is ignored while the service is on another playlist, so another
     * screen's playback never drives these buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /* ================================================================
                Only update UI for this activity if it is playing its playlist
             ================================================================== */

            if (!isPlayingPlaylist())
                return;

            /* ================================================================
                STATE_CHANGED
             ================================================================== */

            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                // The state name must match an AudioService.PlaybackState constant; valueOf throws
                // for a null extra or any other name.
                String stateText = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // A new track is loading: show its title and the pause button, stop blinking
                    // with the time visible, and reset the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked only when it holds something other than the
                        // no_track text; a track name such as "Jazz Hour" becomes empty, while the
                        // no_track text stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // syncPlaybackUi refreshes the time and starts the one-second progress
                        // loop.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // The time text blinks until a later state stops the timer.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Force the RecyclerView to rebind the rows
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Runs after every state, including those the switch ignores, so each row is bound
                // again with the current playback state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            /* ================================================================
                POSITION_CHANGED
             ================================================================== */
            else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0 and is shown formatted like any other
                    // position.
                    int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            /* ================================================================
                NOW_PLAYING_TEXT_CHANGED
             ================================================================== */
            else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. Otherwise, while the service
                // is stopped and the title holds a real track name, the new text is replaced by an
                // empty one, so a stopped player shows a blank title rather than a stale name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            /* ================================================================
                TRACK_CHANGED
             ================================================================== */
            else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
            }
            /* ================================================================
                ERROR
             ================================================================== */
            else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                String error1 = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                // Without a message the title stays unchanged.
                if (error1 != null) {
                    setTrackTitle(error1);
                }
            }
        } // onReceive
    } // class AudioServiceReceiver

    @Override
    public void onItemClick(int rowIndex) {
        if (rowIndex < 0)
            return;
        playTrack(rowIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191256_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed to the service before the PLAY intent so the track index
                // refers to this list; playback starts at the playlist's current index, or at 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                else
                    trackIndex = 0;
                playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop only send the service its own action; with no service the click
                // does nothing.
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves and the rows are redrawn without starting
            // playback, and a missing playlist shows a toast.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: the service advances when it plays this playlist; otherwise
            // the local cursor advances with AdvanceMode.MANUAL.
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a toast
            // naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The switch starts from the playlist's current mode, or from OFF without a playlist.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example ONE_TRACK becomes
            // ALL_TRACKS with the repeating_all_songs toast.
            switch (repeatMode) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio191256_activity_title);

        // The stub carrying R.id.music_controls is replaced by the radio_controls layout;
        // View.NO_ID leaves the inflated root with the id its own layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not yet held, and gets this activity as its click
        // listener.
        if (playButton == null)
            playButton = (ImageButton)(findViewById(R.id.play));
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)(findViewById(R.id.pause));
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)(findViewById(R.id.stop));
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the name id as not yet looked up.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restores the fields onSaveInstanceState wrote, key for key. A saved trackInfoItem
            // means an info fetch was running, which later forces a fresh playlist load.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved title at once, before the service connects.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play extras apply only to a fresh launch; after recreation autoPlayTrack is -1,
            // so rotating the screen does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch with saved state, or with the fromNotification extra set to true, leaves this
        // false.
        startupAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is already working, no second load starts. On a fresh create the
        // expandable flag is recomputed; in all cases the spinner is shown if the manager is
        // expanding.
        boolean isLoadingPlaylist = Radio191256_PlaylistManager.isLoading(this);
        if (!isLoadingPlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191256_track_types,
                    R.array.Radio191256_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a max age of 0 while a track info dialog is showing or pending, otherwise
                // DEFAULT_MAX_AGE_MILLISECS; the result arrives later as a manager broadcast.
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : DEFAULT_MAX_AGE_MILLISECS);
            }
            else {
                // Non-expandable playlists are built here synchronously from the four resource
                // arrays, with the stored shuffle mode and repeat OFF, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191256/radio_playlist_682680_666623_191256";
                expander = expander.withResources(this, R.array.Radio191256_track_files,
                        R.array.Radio191256_track_titles, R.array.Radio191256_track_descriptions, R.array.Radio191256_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // PlaylistManager is doing something already. We'll restore the UX
            // to reflect the current state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191256_track_types,
                        R.array.Radio191256_track_files);

                // After recreation needRefreshAction keeps its restored value instead.
                needRefreshAction = playlistExpandable;
            }
            if (Radio191256_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, bannerLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                // Share text is chosen in order: the service's current track, as listening_to with
                // its title followed by a space and the uri for remote items; else this playlist's
                // current item through buildNowPlayingText; else listening_to with the app name.
                // The service's track is used even when it belongs to another playlist.
                String shareMessage = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track text is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Only remote items append their uri to the share text.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                this.startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            return superHandled;
        }
        else {
            return true;
        }
    } // onOptionsItemSelected

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CONTROL_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setMediaWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        // Below API 23 writing settings needs no runtime grant, so this stays true.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same layout used in onCreate.
        super.onDelayedAdLoad();

        // Display the ad
        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, bannerLayout);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the stored list position current for the next
        // refreshPlaylistView.
        savePlaybackState();

        retainingInstance = false;
    } // onPause

    private void savePlaybackState() {
        // Stores in this activity's own preferences the first fully visible row, or 0 when none is
        // fully visible, plus the playlist's player state name and current index; commit writes
        // synchronously. refreshPlaylistView scrolls back to "listIndex".
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == ID_DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs on a later pass of the main thread, after
                            // the new text is set; the saved position is applied only when a
                            // description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            } // showingTrackInfo
        } // ID_DIALOG_TRACK_INFO
        else if (id == ID_DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch through StreamInfoTask on the uri unless it equals lastBadHtml,
            // in which case TrackInfo2.empty() is shown directly. Other items fetch tags with a
            // Radio191256$16 callback, through AssetInfoTask for assets and RemoteInfoTask
            // otherwise.
            final AudioItem currentItem = trackInfoItem;
            if (currentItem != null) {
                TrackInfoCallback listener;
                if (currentItem.type.isLiveStream()) {
                    String html = currentItem.uri;
                    if (isNewHtml(html)) {
                        trackInfoItem = currentItem;
                        StreamInfoTask infoTask = new StreamInfoTask(new Radio191256$15(this, currentItem));
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{html});
                    }
                    else {
                        showTrackInfo(currentItem, TrackInfo2.empty());
                    }
                }
                else {
                    trackInfoItem = currentItem;
                    listener = new Radio191256$16(this, currentItem);
                    if (currentItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;
                        try {
                            AssetFileDescriptor descriptor;
                            String path = currentItem.uri;
                            // A non-empty playlist folder prefixes the asset path; for example
                            // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                path = playlist.folder + "/" + path;
                            descriptor = getAssets().openFd(path);
                            infoTask.execute(new AssetFileDescriptor[]{descriptor});
                        }
                        catch (IOException e) {
                            // If the asset can't be opened the fetch state is cleared and a
                            // Radio191256$17 runnable is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio191256$17(this, currentItem));
                            }
                        }
                    }
                    else {
                        // else REMOTE file
                        RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{currentItem.uri});
                    }
                }
            }
            else {
                // With no item to fetch, a Radio191256$18 runnable is posted instead.
                if (handler != null) {
                    handler.post(new Radio191256$18(this));
                }
            }
        }
    } // onPrepareDialog

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == ID_DIALOG_TRACK_INFO) {
            LayoutInflater factory = LayoutInflater.from(this);
            // Inflated without a parent; the AlertDialog hosts it and onPrepareDialog fills it
            // before each display.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_title)
            .setView(trackInfoView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // OK and cancel both clear showingTrackInfo, so saved state no longer records
                    // an open dialog.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
        } // ID_DIALOG_TRACK_INFO
        else if (id == ID_DIALOG_GETTING_TRACK_INFO) {
            // Show waiting dialog
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling aborts the task and removes the dialog so the next showDialog builds
                // a fresh one; when no task is held, cancelling changes nothing here.
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            dialog = progress;
        }
        else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    } // onCreateDialog

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        } // if playlist.isValidIndex(index)
    } // onCreateContextMenu

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items with id -1 carry no row index, so they go straight to the superclass.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        String message;
        Intent intent;

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one pattern: act only when enabled, set the
            // sound at once if settings may be written, else remember the group and row and ask
            // for that permission first.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(1, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(1, item.getItemId());
                    }
                }
                break;

            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(2, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(2, item.getItemId());
                    }
                }
                break;

            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(3, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(3, item.getItemId());
                    }
                }
                break;

            case 4: // share
                // Shares buildNowPlayingText for the chosen row; a missing row or playlist shows a
                // toast and nothing is sent.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            message = buildNowPlayingText(audioItem);

                            if (message.length() == 0) {
                                message = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break; // Share

            // Download then play: a PLAY intent for this row, carrying playlist id, manager action
            // prefix, title and a PendingIntent that reloads the playlist file, is wrapped in a
            // PendingIntent handed to the cache download as its autoplay intent.
            // IdGenerator.next() gives each PendingIntent its own request code. Without a bound
            // cache service the same request goes out as a DOWNLOAD intent.
            case 11: // Download and Save to cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(item.getItemId());
                    if (trackItem != null) {
                        // Items that are not downloadable, and live streams, are skipped.
                        if (!trackItem.isDownloadable() || trackItem.type.isLiveStream())
                            break;

                        int notificationDataId = IdGenerator.next();
                        Playlist saveList = playlist;
                        String itemTitle = trackItem.title;
                        intent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", item.getItemId());
                        intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                        if (saveList != null)
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", saveList.id);
                        intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191256_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", itemTitle);
                        Intent managerIntent = Radio191256_PlaylistManager.createLoadIntent(this, "Radio191256_playlist.json");
                        intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                        PendingIntent contentIntent = PendingIntent.getService(this, notificationDataId, intent, 0);
                        if (contentIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, contentIntent);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", contentIntent);
                                this.startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                } // playlist != null
                break;

            // Queues the file for background download, directly or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: // Queue for background download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(item.getItemId());
                    if (trackItem != null) {
                        if (!trackItem.isDownloadable() || trackItem.type.isLiveStream())
                            break;

                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                } // playlist != null
                break;

            case 13: // Cancel background download
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(item.getItemId());
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                } // playlist != null
                break;

            case 14: // Play selected Cached Item
            case 15: // Play selected Uncached Item
                // Cached and uncached rows both start through playTrack.
                playTrack(item.getItemId());
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause playback
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; any other row is ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17: // Stop playback
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18: // Stop and Reset item
                if (audioService != null && playlist != null) {
                    // The current track is stopped at once and its saved progress set to 0; any
                    // other row only has its progress reset, which needs a bound cache service.
                    // The list is redrawn only when a reset happened.
                    boolean canReset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(item.getItemId()), 0);
                        }
                        canReset = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(item.getItemId()), 0);
                            canReset = true;
                        }
                    }
                    if (canReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete downloaded file and remove cache item
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service isn't bound.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(item.getItemId());
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", trackItem.uri);
                            this.startService(intent);
                        }
                    }
                } // playlist != null
                break;

            case 6: // show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // trackInfoItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    }
                } // if playlist != null
                break;

            default:
                // Unknown groups go to the superclass; every handled group returns true.
                return super.onContextItemSelected(item);
        }

        return true;
    } // onContextItemSelected

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio191256_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } // status == PlaylistStatus.EXPANDED

            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DEFAULT_MAX_AGE_MILLISECS);
            } // status == PlaylistStatus.SAVED
        } // playlistExpandable
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        /* ====================================================================
            Call the super method to save the state for the fragments.
         ======================================================================= */
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                trackInfoScrollY = scrollerView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.Radio191256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.Radio191256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.Radio191256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.Radio191256.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Uses whatever audioService reference is still held, since onStop does not clear it;
        // onServiceConnected syncs again once the bind completes.
        syncPlaybackUi();
    }

    // Returns true if the HTML content is different than the last HTML that
    // failed when fetching info from the server.
    //
    private boolean isNewHtml(String html) {
        // A null uri counts as not new, so no stream fetch starts for it.
        return html != null && !html.equals(lastBadHtml);
    }

    // Returns true if the cached file for the given path exists on disk.
    private boolean isCachedFile(String path) {
        // The path is resolved to a file through the cache service; false without a bound service
        // or with a null or empty path.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio191256_PlaylistManager.isSavingOrExpanding(this)) {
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
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // syncPlaybackUi sets the title only while trackTitleView is null, so clearing it makes
        // the next sync take the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    } // onStop

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            // Repaint the controls to match the toolbar's primary color
            //
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    } // onToolbarSwatchReady

    private int toolbarColor;

    @Override
    protected void onUserLeaveHint() {
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the stored playlist file if it is no older than maxAgeMillis;
        // the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191256.PlaylistManager.action.LOAD", null, this, Radio191256_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191256_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist from a builder that has path, modes and id but, unlike
        // onCreate, no resource arrays; the four array ids go as extras so the manager expands
        // them and saves the result. The spinner starts at once.
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191256.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191256_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191256/radio_playlist_682680_666623_191256";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio191256_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191256_track_files);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191256_track_titles);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191256_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191256_track_types);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191256_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        updateRefreshAction();
    }

    private void updateRefreshAction() {
        // Puts the refresh_progress spinner in place of the refresh item or, if the menu isn't
        // built yet, sets progressWhenReady so onCreateOptionsMenu shows it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears the spinner and any deferred spinner request.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    private void applyThemeColors(int secondaryColor) {
        // With -1 the primary color comes from the toolbar theme's text color, and stays as it was
        // if the theme attribute resolves to 0; any other value is used as given. The secondary
        // color is then the theme tint of the primary. The play, pause and stop icons and the
        // title and time texts take the primary.
        if (secondaryColor == -1) {
            int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                int themeResourceId = ThemeUtils.getTextColor(this, toolbarStyleId);
                this.primaryColor = ThemeUtils.getPrimaryColor(themeResourceId);
            }
        }
        else {
            this.primaryColor = secondaryColor;
        }
        this.secondaryColor = this.primaryColor;

        int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            int themeResourceId = ThemeUtils.getTextColor(this, toolbarStyleId);
            this.secondaryColor = ThemeUtils.getTintColor(themeResourceId, this.primaryColor);
        }

        // Apply the new colors to the player controls
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    } // applyThemeColors

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        // The playlist's mode comes first, then the service's, and SEQUENTIAL is the fallback.
        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    private boolean isPlayingPlaylist() {
        // True only with both a service and a playlist and when Playlist.matches accepts the
        // service's playlist; most UI updates in this class are gated on it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void syncPlaybackUi() {
        // Updates the controls from the service for this playlist only. The title is set only
        // while trackTitleView is null, the time shows "0:00" without a current track, and the
        // one-second loop starts only while playing with a time view present.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    } // syncPlaybackUi

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CONTROL_WRITE_SETTINGS = 50;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, well within int range.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1
                                                                              // day
    private static final int ID_DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int ID_DIALOG_GETTING_TRACK_INFO = 3;

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play is hidden and pause shown only when the service is playing and on this playlist;
        // while it plays another screen's playlist this screen shows play.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)(findViewById(R.id.play));
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)(findViewById(R.id.pause));
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons

    private static String getAnalyticsEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void playTrack(int index) {
        // The playlist's current index moves first, even without a service. The item is looked up
        // through the adapter, and nothing is sent without an adapter item or a service. Otherwise
        // it hands over the playlist and sends PLAY with the index, then binds with the same
        // intent when not yet bound or syncs the controls when bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", index);
        this.startService(playIntent);

        // clear the trackTitleView reference so the title is taken from
        // the audio service again
        //
        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            syncPlaybackUi();
        }
    } // playTrack

    private String buildNowPlayingText(AudioItem item) {
        // Builds share text: the title, then in brackets whichever of album, artist and year are
        // non-empty in that order, then a space and the uri for remote items, all wrapped in
        // listening_to. Title "Song", artist "Band", year "1999" gives "Song (Band, 1999)".
        // Without a title the uri alone is used, and a null item gives listening_to with empty
        // text.
        String message = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String albumName = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String albumTitle = itemTitle + " (";
                    if (hasAlbum) {
                        albumTitle += albumName;
                        if (hasArtist)
                            albumTitle += ", " + artist;
                        if (hasYear)
                            albumTitle += ", " + year;
                    }
                    else if (hasArtist) {
                        albumTitle += artist;
                        if (hasYear)
                            albumTitle += ", " + year;
                    }
                    else if (hasYear) {
                        albumTitle += year;
                    }
                    albumTitle += ")";
                    itemTitle = albumTitle;
                }

                message = itemTitle;

                // Remote items also append their uri after a space.
                if (item.isRemote()) {
                    if (message.length() > 0)
                        message += " ";
                    message += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                message = item.uri;
            }
        }

        message = this.getString(R.string.listening_to, message);
        return message;
    } // buildNowPlayingText

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener gets both buttons and tells them apart by its which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
        .setMessage(message)
        .setPositiveButton(R.string.yes, onClickListener)
        .setNegativeButton(R.string.no, onClickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    private void requestWriteSettingsPermission(final int type, final int itemId) {
        // The pending group and row are stored before the dialog. Yes opens the system
        // write-settings screen for this package under REQUEST_CONTROL_WRITE_SETTINGS; No or
        // cancelling clears them.
        permissionRequestCode = type;
        pendingTrackIndex = itemId;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                        startActivityForResult(intent, REQUEST_CONTROL_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

    } // requestWriteSettingsPermission

    private void setMediaWithPermission(int ringtoneType, int itemId) {
        // With storage permission held, maps group 1 to type 1, 2 to 2 and 3 to 4, the values
        // getRingtoneTypeName names ringtone, notification and alarm, then clears pending. Without
        // it, asks for WRITE_EXTERNAL_STORAGE with the group as request code, first through a
        // rationale dialog when the platform says one should be shown.
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = itemId;
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio191256.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            // request code 1 = ringtone, 2 = notification sound, 3 = alarm sound
            switch (ringtoneType) {
                case 1:
                    setRingtone(itemId, 1);
                    break;

                case 2:
                    setRingtone(itemId, 2);
                    break;

                case 3:
                    setRingtone(itemId, 4);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    } // setMediaWithPermission

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showToast(String newMessage) {
        // Null or empty messages are ignored; otherwise the single Toast gets the new text and is
        // shown again.
        if (newMessage != null && newMessage.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(newMessage);
                statusToast.show();
            }
        }
    }

    /**
     * Fills in the track info for the given item and shows the track info dialog.
     *
     * @param item the item whose info is shown
     * @param info TrackInfo2 instance, or null when there is no stream info
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The fetch markers are cleared on the calling thread; the dialog work is posted to
        // handler so it runs on the main thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;

                    // TrackInfo2.empty() acts as a sentinel for "no stream info"; it is compared
                    // by identity, so only that shared instance is treated as empty.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineEnding = System.getProperty("line.separator");
                        // Item "Jazz FM" with song "Blue" gives "Jazz FM", two line endings, then
                        // "Blue"; an empty song title leaves only the item title.
                        trackTitle = info.getSongTitle().length() > 0 ? item.title + lineEnding + lineEnding + info.getSongTitle() : item.title;
                        // A non-zero status reads as online and zero as offline, followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnding
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }

                    trackShoutcast = shoutcast;
                    // Artist, album and year are cleared so their rows are hidden; the description
                    // comes from the item itself.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    } // showTrackInfo

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void setTrackTitle(String newTitle) {
        // statusText is updated even when no title view exists, so the text is still saved and
        // restored.
        statusText = newTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private void setCurrentTimeText(String newText) {
        // Looked up on first use and kept afterwards.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    // Hands the new playlist to the audio service, keeping the current track
    // and playback state when the service is playing the same playlist.
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Same instance: only the playback state is copied. A different playlist that
                // doesn't match: return with no hand-over. A matching one: the service playlist's
                // index is kept if its item is the service's current item, else that item is
                // searched in the new list by item, then by uri. Service at old index 4 whose item
                // sits at 2 in the new list gives index 2; an invalid index leaves the new list's
                // own.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // With a null service playlist the new list is handed over as is, without copied
            // state.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    } // syncPlaylist

    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // Sets the mode on both our playlist and the service's, and persists it as
        // "PLAYLIST_MODE"; a toast appears only for a non-empty message, so the menu paths stay
        // silent.
        if (playlist != null)
            playlist.shuffleMode = newMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = newMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    } // setShuffleMode

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // Sets repeat through the service and on our playlist, persisted as "REPEAT_MODE";
        // playlists arriving from the manager still start with repeat OFF.
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    } // setRepeatMode

    private SharedPreferences getPrefs() {
        // A named private file, separate from the per-activity preferences savePlaybackState uses.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private void setRingtone(int itemId, int type) {
        // Needs mounted external storage and a valid row. Live streams are refused, and type 1 is
        // refused without telephony; otherwise SetRingtoneService gets the item, playlist folder
        // and type. Each refusal shows a toast, most naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    } // setRingtone

    private String getRingtoneTypeName(int type) {
        // Each call in this class passes 1, 2 or 4; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case 4:
                return getString(R.string.alarm_sound);
            case 2:
                return getString(R.string.notification_sound);
            case 1:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager the device is counted as having telephony.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void refreshPlaylistView() {
        // The first call creates the adapter with this activity as click and menu listener; later
        // calls swap its playlist. It scrolls back to the saved "listIndex", then applies the same
        // one-time auto-play rule as onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191256));
        }
        else {
            AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (audioAdapter != null)
                audioAdapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: service stopped, or (paused and playing
                // some other playlist); a paused service on this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                startupAutoPlay = false;
            }
            else if (startupAutoPlay) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
                    playTrack(0);
                startupAutoPlay = false;
            }
        }
    } // refreshPlaylistView

    private void savePlaylist() {
        // The playlist is published through setCurrentPlaylist before the SAVE intent, which
        // carries only the file name.
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191256.PlaylistManager.action.SAVE", null, this, Radio191256_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191256_playlist.json");
        Radio191256_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings the cache state of each playlist item in line with the cached
     * files and the current playback state, and refreshes the list when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio191256 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once for the whole pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                String playlistItemPath;
                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as
                    // current item; each use of isCurrent is paired with playlistMatches, so no
                    // row counts as current then.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Checked on every row so the cancel in onStop ends the pass early.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        playlistItemPath = item.uri;

                        boolean isCurrent = item.isSameAs(currentItem);

                        // Flagged downloaded but the file is gone or caching is off: the flag is
                        // cleared. State DOWNLOADED without the flag: the flag is set if the file
                        // exists, otherwise the state becomes NONE.
                        if (activity.audioCacheService.isDownloaded(playlistItemPath)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(playlistItemPath);
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(playlistItemPath, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
                                    activity.audioCacheService.setItemDownloaded(playlistItemPath, true);
                                else
                                    activity.audioCacheService.setItemStatus(playlistItemPath, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, a QUEUED row that is downloadable and not
                            // live is queued again.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.queueDownload(item.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // PLAYING or STREAMING left on a row the service isn't playing
                                // becomes STOPPED.
                                if (!playlistMatches || !isCurrent) {
                                    activity.audioCacheService.setItemStatus(playlistItemPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        } // isDownloaded

                        // The service's current row takes STREAMING, PLAYING or PAUSED from the
                        // service; a stopped service leaves it as is.
                        if (playlistMatches && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(playlistItemPath, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(playlistItemPath, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(playlistItemPath, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        } // playlist matches and is the current item
                    } // foreach Item
                } // audioService != null
                else {
                    // not connected to the audio service so don't check the state
                    // or current item
                    //
                    int itemCount = activity.playlist.size();
                    // Without a service only the download flags are reconciled, never playback
                    // states.
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        playlistItemPath = item.uri;

                        if (activity.audioCacheService.isDownloaded(playlistItemPath)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(playlistItemPath);
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(playlistItemPath, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
                                    activity.audioCacheService.setItemDownloaded(playlistItemPath, true);
                                else
                                    activity.audioCacheService.setItemStatus(playlistItemPath, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        } // isDownloaded
                    } // foreach Item
                } // audioService == null
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The changed flag is returned boxed for onPostExecute.
            return new Boolean(changed);
        } // doInBackground

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when something changed and the
            // task wasn't cancelled.
            boolean updated = ((Boolean)result).booleanValue();

            // Stop if task was cancelled
            //
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        } // onPostExecute
    } // CacheSyncTask

}
