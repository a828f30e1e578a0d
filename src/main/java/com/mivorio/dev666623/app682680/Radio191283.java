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
 * Besides the activity, the class listens for clicks on its control buttons and receives the
 * row-click and row context-menu callbacks of the AudioListAdapter it creates in
 * refreshPlaylistView, which is passed this for both listeners.
 */
public class Radio191283 extends MivorioActivity
        implements View.OnClickListener
        , AudioListAdapter.ItemClickListener
        , AudioListAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance shares one checker; isParentReachable is its only user here.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Last text given to setTrackTitle, kept even while the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether a stopped service
     * should blank the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True only for a fresh launch that did not come from a notification; the first place that
     * sees a bound service and a playlist (service connection or refreshPlaylistView) consumes it
     * and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainedInstance;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner must be shown once the options menu item exists; saved
     * across recreation.
     */
    private boolean refreshSpinning;
    /**
     * True when the playlist comes through the playlist-manager service instead of being built
     * directly; gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    boolean showingTrackInfo;
    private CacheSession dialog;
    private TextView trackTitleView;
    /**
     * Both pending values are -1 when no ringtone request is in progress; the code is 1 for
     * ringtone, 2 for notification and 3 for alarm, the same numbers used as context menu group
     * ids and as permission request codes.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackPosition = -1;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Replaced from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Both colours are replaced by applyThemeColor during onCreate and again when the toolbar
     * swatch arrives.
     */
    private int themeColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested stops onStart from binding a
     * second time while the first bind is still pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioService audioService;
    private CacheSyncTask cacheTask;
    /**
     * With these three false, the ringtone, notification and alarm entries are neither added to
     * the row menu nor acted on if selected; sharing starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Phase flag for the blinking time display; flipped on every blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; info-task callbacks
     * use it to touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Resolved once in onCreate and used to name the app in share messages.
     */
    int appNameId = -1;

    private int lastRotation = -1;
    /**
     * Track index requested through the launch intent's AutoPlayTrack extra; -1 means none. It is
     * honoured at most once and then cleared.
     */
    private int autoPlayTrack = -1;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Connection to AudioService. On connect it syncs playlists in both directions and may start
     * auto-play, so the order of the steps below matters.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the null checks that follow cover
            // a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist resumes the blinking time display that
            // marks the paused state.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service already holds a non-empty playlist for the same session, the activity
            // adopts the service's object so the list shows the service's live position; if the
            // service's playlist is null or empty, ours is handed over instead. A non-empty,
            // non-matching service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If service has playlist for different intent session, ignore it.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Auto-play fires when the service is stopped, or paused on a different playlist
                // (&& binds tighter than ||). Example: service paused on this same playlist, so
                // the user's paused track is kept and nothing starts. Both requests are cleared
                // either way, so this runs once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once bound it selects and preloads its data files, then
     * starts a CacheSyncTask that holds a back reference to this activity; onStop cancels that
     * task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio191283_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio191283.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the CacheSession reference together with the cache binding.
            dialog = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; it is started while playback
     * is paused and stopped by stopTimeBlink, which also forces the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling progress tick: each run reads the service position, updates the seek bar
     * and time label, and posts itself again one second later only while the service is playing,
     * so the chain ends by itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update the progress bar
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time label is updated, and the next tick is
                    // posted on that label instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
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
     * First step of ringtone assignment after write-settings access is known. It records the
     * request, then either shows a rationale dialog, asks for WRITE_EXTERNAL_STORAGE directly with
     * the type as request code so onRequestPermissionsResult can map the answer back, or, if
     * already granted, assigns the sound at once and clears the pending values.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingPermissionCode = type;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingPermissionCode, which still
                                // holds the type recorded at the start of this method.
                                ActivityCompat.requestPermissions(Radio191283.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Declining, or any other button, abandons the pending request.
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request type to the RingtoneManager constant; any other type does nothing
            // but still clears the pending request below.
            switch (type) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Yes and No share one listener, so callers tell them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before Android 6.0 write-settings access is granted at install time, so only newer versions
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }

    }

    /**
     * Colours the playback controls. An argument of -1 means no palette swatch, so the colour is
     * derived from the toolbar theme's text colour; if that theme attribute resolves to 0,
     * themeColor keeps its previous value. tintColor starts from themeColor and is blended with
     * the theme text colour when the theme exists.
     */
    private void applyThemeColor(int swatchPrimary) {
        if (swatchPrimary == -1) {
            int theme = ThemeUtils.getThemeResId(Radio191283.this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(Radio191283.this, theme));
            }
        } else {
            themeColor = swatchPrimary;
        }

        tintColor = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, theme), themeColor);
        }

        // SRC_IN keeps each icon's shape from its own alpha and replaces its colour with
        // themeColor; missing views are skipped.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the screen. Every broadcast is ignored unless the service
     * is playing this activity's playlist, so another screen's playback never changes this UI.
     * TRACK_CHANGED is registered but has no branch here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string, so the service must send
                // one of the enum names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing shows the new title and the pause button and resets progress to
                    // zero before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again here. The title is blanked
                    // unless it already shows the no_track text, which is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // refreshPlaybackUi also restarts the one-second progress tick.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                }
                // Rows are redrawn after any state change so per-row playback indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    // The service is playing the track, so update our display
                    int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text is blanked when the service is
                // stopped and the label is not already no_track; example: service stopped and
                // label shows an old title, so the label is cleared instead of showing a stale
                // name.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both are accepted and neither
     * shows anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No confirmation is shown
            } else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED both take the manager's current
     * playlist, reset repeat, keep shuffle, sync with the service and redraw; only LOADED saves it
     * back and refreshes playback UI, while EXPANDED always stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.Radio191283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced: true when the service has no playlist or
                // holds one matching the old playlist, in which case the new playlist is handed to
                // the service below.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while playlist still refers to the old object, so the new playlist inherits
                // its shuffle mode.
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
                // The manager passes its result through a static current playlist; null leaves the
                // screen unchanged.
                Playlist current = Radio191283_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    savePlaylistToStorage();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.Radio191283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from resources through the
                // manager.
                reloadPlaylistFromFiles();
            } else if ("com.mivorio.dev666623.app682680.Radio191283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
                Playlist current = Radio191283_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev666623.app682680.Radio191283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing
            } else if ("com.mivorio.dev666623.app682680.Radio191283.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name. Save and load errors are ignored;
                    // only an expansion error needs the spinner stopped.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Merges the service's state into a freshly loaded playlist and hands it to the service. A
     * matching service playlist that is a different object lends its current index and player
     * state; a non-matching one makes the method return without handing anything over; with no
     * service playlist the loaded one is handed over as is.
     */
    private void syncWithService(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != loaded) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // try to use service's position if possible
                    int position = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if its item there is the
                    // service's current item; otherwise the current item is searched in the loaded
                    // list, first with indexOf and then by URI. Example: service index 4 but its
                    // current item sits at 2 in the loaded list, so 2 is used.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = loaded.indexOf(item);
                            if (position == -1) {
                                position = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position that is -1 or out of range leaves the loaded playlist's own
                    // index.
                    if (loaded.isValidIndex(position)) {
                        loaded.setCurrentIndex(position);
                    }
                }
                loaded.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Runs on a background thread and reconciles each playlist item's cache record with files on
     * disk and with the service's current item, reading the activity's fields directly. It returns
     * whether any record changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio191283 activity;
        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean changes = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so changes during the loop take effect on
                // the next sync.
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentIsOurs = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty() and no row is treated as current.
                    AudioItem currentItem = (currentIsOurs ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every item so onStop can end it early.
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only items the cache service reports as downloaded are reconciled.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                boolean fileExists = false;
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A file is checked only when caching is enabled, so with caching
                                // off fileExists stays false and every flagged download is
                                // unflagged. Example: caching on and the file was deleted, so the
                                // flag is cleared and changes becomes true.
                                if (cacheItem.downloaded) {
                                    if (keepCachedFiles && activity.audioCacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null && cacheFileName.length() > 0) {
                                            cacheFileName = activity.audioCacheService.getFilePath(cacheFileName);
                                            File cachedFile = new File(cacheFileName);
                                            fileExists = cachedFile.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        // Persistent, so unflag
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && activity.audioCacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null && cacheFileName.length() > 0) {
                                            cacheFileName = activity.audioCacheService.getFilePath(cacheFileName);
                                            File cachedFile = new File(cacheFileName);
                                            fileExists = cachedFile.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        // Set file as persistent
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        // Not persistent so simply unflag
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }

                                // Resume any queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only with auto-download enabled and only
                                // for downloadable, non-live items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // service's current one is reset to STOPPED.
                                    if (!currentIsOurs || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }

                            // Update the state of the currently playing item
                            if (currentIsOurs && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(url, state);
                                    changes = true;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(url, state);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // No need to worry about current item
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                boolean fileExists = false;
                                if (cacheItem.downloaded) {
                                    if (keepCachedFiles && activity.audioCacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null && cacheFileName.length() > 0) {
                                            cacheFileName = activity.audioCacheService.getFilePath(cacheFileName);
                                            File cachedFile = new File(cacheFileName);
                                            fileExists = cachedFile.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        // Persistent, so unflag
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && activity.audioCacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null && cacheFileName.length() > 0) {
                                            cacheFileName = activity.audioCacheService.getFilePath(cacheFileName);
                                            File cachedFile = new File(cacheFileName);
                                            fileExists = cachedFile.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        // Set file as persistent
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        // Not persistent so simply unflag
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // audio cache service not connected yet
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changes);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // The background result is always a Boolean, so the cast holds.
            Boolean result = (Boolean)resultObject;

            if (!isCancelled()) {
                if (result == true && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; access is checked again and, when granted with a request still
     * pending, the flow continues to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingTrackPosition);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as start intents;
     * previous and next go to the service only while it plays this playlist, otherwise they move
     * the local cursor and redraw.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int clickedId = view.getId();
        if (clickedId == R.id.play) {
            if (audioService != null) {
                // Play first makes this playlist the service's, so pressing play takes over from
                // whatever the service held; without a playlist the index extra is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio191283.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (clickedId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio191283.this, audioService.getClass());
                startService(intent);
            }
        } else if (clickedId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio191283.this, audioService.getClass());
                startService(intent);
            }
        } else if (clickedId == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Radio191283.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio191283.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (clickedId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio191283.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio191283.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (clickedId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it to SEQUENTIAL.
            if (getPlaybackShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (clickedId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
            // counts as OFF, so the first tap sets ONE_TRACK.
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
            }
        }
    }

    /**
     * Row context menu entries carry the track position as item id and the action as group id, as
     * added in onCreateItemContextMenu; an item id of -1 is not a row entry and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound assignment first needs write-settings access, then storage permission; each
            // enabled flag also guards against an entry added while it was on.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackPosition);
                    } else {
                        requestWriteSettingsPermission(1, trackPosition);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackPosition);
                    } else {
                        requestWriteSettingsPermission(2, trackPosition);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackPosition);
                    } else {
                        requestWriteSettingsPermission(3, trackPosition);
                    }
                }
                break;

            // Shares the row's formatted text, falling back to an app-name message when it is
            // empty.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            String message = formatNowPlaying(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(Radio191283.this, appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Radio191283.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio191283.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Builds a PLAY intent for this row, with playlist id, manager prefix, title and a
            // nested load intent, and wraps it in a PendingIntent so the download can start
            // playback when done. Each PendingIntent gets a fresh IdGenerator request code, so
            // separate downloads do not reuse one another's intents.
            case 11: // File is not cached so download it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        AudioItem localAudioItem = audioItem;
                        String audioTitle = localAudioItem.title;
                        Intent autoplayIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, Radio191283.this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackPosition);
                        autoplayIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                        if (localPlaylist != null) {
                            autoplayIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191283_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", audioTitle);
                        }
                        Intent playlistLoadIntent = Radio191283_PlaylistManager.createLoadIntent(this, "Radio191283_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
                                playlistLoadIntent, 0));
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode,
                                autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // Uses the bound cache service directly, otherwise starts it with a
                            // DOWNLOAD intent carrying the same URI and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(localAudioItem.uri, false, true, autoplayPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", localAudioItem.uri);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
                break;

            // Queues a download without autoplay, through the bound service or a start intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of this playlist in the
            // service; other rows are ignored.
            case 16: // Pause current track
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio191283.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // Stop current track
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio191283.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resets stored progress to 0. When the row is the service's current track, its
            // playback is also stopped. The list is redrawn only if something was reset.
            case 18: // Reset the saved progress of a track
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean updateService = isCurrentPlaylist && playlist.isCurrentIndex(trackPosition);
                    boolean updated = false;
                    if (updateService) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Playback is stopped by a direct call on the service rather than through
                        // a start intent.
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String url = playlist.getItemUri(trackPosition);
                            audioCacheService.setItemProgress(url, 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        String url = playlist.getItemUri(trackPosition);
                        audioCacheService.setItemProgress(url, 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete cache file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Remembers the row and shows the progress dialog; onPrepareDialog for id 3 starts the
            // matching info task.
            case 6: // Get track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the share text "title (artist, album, year)", with missing parts left out and the URI
     * appended for remote items; a missing title falls back to the URI. Example: title Song,
     * artist A, year 1999, local file gives Song (A, 1999). The result is always wrapped in the
     * listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        StringBuilder builder = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    builder.append(item.uri);
                }
            } else {
                StringBuilder nowPlaying = new StringBuilder(title);
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying.append(" (");
                    if (hasArtist) {
                        nowPlaying.append(artist);
                        if (hasAlbum) {
                            nowPlaying.append(", ");
                            nowPlaying.append(album);
                        }
                        if (hasYear) {
                            nowPlaying.append(", ");
                            nowPlaying.append(year);
                        }
                    } else if (hasAlbum) {
                        nowPlaying.append(album);
                        if (hasYear) {
                            nowPlaying.append(", ");
                            nowPlaying.append(year);
                        }
                    } else if (hasYear) {
                        nowPlaying.append(year);
                    }
                    nowPlaying.append(")");
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying.append(" ");
                    }
                    nowPlaying.append(item.uri);
                }
                builder.append(nowPlaying);
            }
        }
        return getString(R.string.listening_to, builder.toString());
    }


    /**
     * Sets up views, restores saved state, decides auto-play and picks where the playlist comes
     * from: an in-progress manager job, a manager load from storage, or a direct build from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Radio191283.this);

        setToolbarTitle(R.string.Radio191283_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; later recreations keep an id already set.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean reloadTrackInfo = false;
        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                reloadTrackInfo = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        boolean fromNotification = false;
        if (launchIntent != null) {
            // AutoPlayTrack is honoured only on a fresh create, so recreation after rotation does
            // not restart a track.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;


        // While the manager is still working no new job starts; its result arrives through
        // PlaylistManagerReceiver. On a fresh create the flags are computed here, otherwise the
        // restored values stand.
        if (Radio191283_PlaylistManager.isLoading(Radio191283.this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio191283_track_types, R.array.Radio191283_track_files);
            }
            if (Radio191283_PlaylistManager.isExpanding(Radio191283.this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191283_track_types, R.array.Radio191283_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The stored playlist is accepted up to 24 hours old (24 * 60 * 60 * 1000 =
                // 86,400,000 ms); while the track-info dialog is shown or being restored, 0 is
                // passed instead.
                boolean timeout = !showingTrackInfo && !reloadTrackInfo;
                long maxAgeMillis = timeout ? (24 * 60 * 60 * 1000) : 0;
                loadPlaylistFromStorage(maxAgeMillis);
            } else {
                // Builds the playlist synchronously with the same path, source, modes and id that
                // reloadPlaylistFromFiles uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio191283/radio_playlist_682680_666623_191283";
                final Playlist.PlaylistExpander expander = builder
                        .withResources(this, R.array.Radio191283_track_files, R.array.Radio191283_track_titles,
                                R.array.Radio191283_track_descriptions, R.array.Radio191283_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Check for ads to display

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Radio191283.this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colours from the toolbar theme until a palette swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info; its inflated view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState, and both dismiss paths clear showingTrackInfo. Dialog 3 is the
     * indeterminate wait shown while an info task runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                return dialog;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait interrupts the info task and removes the dialog, so
                        // the next showDialog(3) builds and prepares it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Radio191283.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is promoted to an action button or removed. The refresh item is kept only when the
     * playlist can be refreshed, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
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
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Radio191283.this, contentAdLayout);
    }

    /**
     * Stops any running info task so its callback does not reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu items the activity does not fully handle set handled to false and also go to super; the
     * method returns false only when super declines too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                AudioItem selectedItem = null;
                String message = "";
                // The service's now-playing text is used unless it is empty or the no_track text,
                // and remote items get their URI appended; without a current service track the
                // local playlist's current item is formatted instead.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += selectedItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(Radio191283.this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;

            // The shuffle items change the mode here and still pass the item on to super.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.refresh:
                // The scroll position is saved before reloading, so refreshPlaylistView can return
                // to it.
                savePlaylistPosition();
                reloadPlaylistFromFiles();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio191283.this, audioService.getClass()));
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, player state and current track whenever the screen leaves the
        // foreground.
        savePlaylistPosition();
        retainedInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; each optional section hides its heading,
     * divider and text when empty. Dialog 3 starts the info task for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, when the
                                // description's height is known.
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
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams are queried only if their URL differs from lastBadHtml; the
                    // same URL again shows empty info at once.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio191283$15(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // The same URL failed before, so show empty info
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback remoteInfoListener = new Radio191283$16(this, item);
                        // Asset tracks are read through a file descriptor from the APK assets,
                        // prefixed with the playlist folder when set. Example: folder radio and
                        // URI a.mp3 open radio/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(remoteInfoListener);
                            trackInfoTask = task;
                            AssetFileDescriptor fd;
                            String assetPath = item.uri;
                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                fd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Radio191283$17(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(remoteInfoListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item the wait dialog is handled by a posted runnable
                    // instead of a task.
                    if (mainHandler != null) {
                        mainHandler.post(new Radio191283$18(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Contents of the track-info dialog, written by showTrackInfo and saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    int trackInfoScrollY;
    /**
     * Row whose info is being fetched; saved as a parcelable so the fetch restarts after
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from setRingtoneWithPermission. A grant assigns the
     * remembered track; a denial does nothing; the pending request is cleared in every case,
     * including the default one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Only manager-sourced playlists are refreshed on return: a finished expansion is run again
     * from resources, and a saved one is reloaded with a one-day limit (1L makes the product a
     * long, 86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio191283_PlaylistManager.getStatus(Radio191283.this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylistFromFiles();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromStorage(1L * 1000 * 60 * 60 * 24);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. The dialog's scroll offset is captured only while it is
     * shown; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services at most once per start/stop cycle and registers each receiver only if it
     * is not already registered, then refreshes playback UI from a service left over from an
     * earlier connection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Radio191283.this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 3 is carried by the bind intent itself.
            Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191283.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * True when the service's playlist matches this activity's; it gates every UI update driven by
     * the service.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Undoes onStart in reverse: saves a manager playlist unless a save is already running,
     * cancels the cache sync, unbinds only what is bound, unregisters receivers and drops cached
     * views so they are looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio191283_PlaylistManager.isSaving(Radio191283.this)) {
                savePlaylistToStorage();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            // bindRequested is reset only together with the playback binding, so onStart binds
            // again next time.
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A primary colour of -1 means no swatch and leaves the control bar background alone.
     * applyThemeColor receives the toolbarColor parameter, not the field set above, and falls back
     * to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            LinearLayout barLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (barLayout != null) {
                barLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected boolean isParentReachable() {
        // The parent check uses the shared static helper with the material key.
        return activityHelper.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191283_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finds the time label lazily and caches it; does nothing while the label is absent.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Forces the label visible so stopping mid-blink never leaves it hidden; skipped until the
     * label has been looked up.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play and pause are shown alternately. The pause button appears only when the service plays
     * this playlist; example: playing another screen's playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist cursor first, even if the row then turns out to be missing. It then makes
     * this playlist the service's, sends a PLAY intent with the index and binds with the same
     * intent if not yet bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, Radio191283.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing text.
        trackTitleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Stores the text first so saved state keeps it even when the title view is not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Final step of sound assignment after permissions. It requires mounted external storage, a
     * valid row and a non-live item, and a ringtone also needs a telephony device; then
     * SetRingtoneService receives the item, playlist folder and RingtoneManager type.
     */
    private void setTrackAsSound(int position, int type) {
        boolean externalStorage = "mounted".equals(Environment.getExternalStorageState());
        if (externalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio191283.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio191283.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Radio191283.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Radio191283.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio191283.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio191283.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request and asks before opening the system write-settings screen for this
     * package; its result returns to onActivityResult with code 50. Declining or cancelling clears
     * the request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackPosition) {
        pendingPermissionCode = type;
        pendingTrackPosition = trackPosition;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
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
                        pendingPermissionCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The base playlist is set as the manager's current playlist before the service
     * starts; the result arrives as PLAYLIST_EXPANDED or an error broadcast.
     */
    private void reloadPlaylistFromFiles() {
        Intent expandIntent = new Intent("com.mivorio.dev666623.app682680.Radio191283.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191283_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191283/radio_playlist_682680_666623_191283";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio191283_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191283_track_files);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191283_track_titles);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191283_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191283_track_types);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191283_playlist.json");
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, scrolls to the
     * saved listIndex (0 when none), then runs the pending auto-play if a service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191283));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // The && binds tighter than ||. Auto-play runs when the service is stopped, or when
                // it is paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }


    /**
     * Repeat and shuffle choices are stored in this named file, apart from the activity's own
     * preferences.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to service and playlist and commits it synchronously. The toast appears
     * only with a non-empty message, so menu selections pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The mode comes from the playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on both the local and the service playlist, which can be different objects
     * even when they match, then stores it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The first completely visible row is stored; -1, for an empty list or no fully visible row,
     * becomes 0. The same preferences file is read by refreshPlaylistView.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(0); // 0 - for private mode
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Can be called from info-task callbacks, so task state is cleared at once and all dialog work
     * is posted to the main thread. The wait dialog is replaced by dialog 2 with freshly built
     * text.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = "";
                    String shoutcastInfo = "";
                    // Stream info is used only when it is not the shared empty instance. Example:
                    // a station titled Radio with song Tune gives Radio, a blank line, then Tune,
                    // followed by status, listener and bitrate lines.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null URL counts as not different, so no stream query starts; while lastBadHtml is null any
     * non-null URL differs.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Volatile so a value written on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Any type other than the three RingtoneManager constants throws.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reuses one Toast so quick successive messages replace its text instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * A missing TelephonyManager is treated as a phone-capable device.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stops the refresh action animation, if shown.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Also clears the deferred request, so a later menu creation does not restart the spinner.
        refreshSpinning = false;
    }

    /**
     * Starts the refresh action animation, or remembers to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        // Example: with no menu item yet, refreshSpinning becomes true and onCreateOptionsMenu
        // starts the spinner once the item exists.
        refreshSpinning = !(refreshMenuItem != null);
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes through the manager's
     * static current playlist, so it must be set before the service starts.
     */
    private void savePlaylistToStorage() {
        Intent saveIntent = new Intent("com.mivorio.dev666623.app682680.Radio191283.PlaylistManager.action.SAVE", null, this, Radio191283_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191283_playlist.json");
        Radio191283_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an error broadcast.
     */
    private void loadPlaylistFromStorage(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev666623.app682680.Radio191283.PlaylistManager.action.LOAD", null, this, Radio191283_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191283_playlist.json");
        loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Runs only while the service plays this playlist. The title is fetched only when no title
     * view is cached yet, and the one-second progress tick is started while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Group ids are the action codes matched in onContextItemSelected and the item id is the row
     * position. An invalid position yields an empty menu; the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

}
