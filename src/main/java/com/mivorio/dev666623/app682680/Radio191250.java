/*
 * Drives a radio screen that lists a playlist in a RecyclerView, sends play, pause, stop, next and
 * previous commands to AudioService as intents, and mirrors the service's state back into the
 * on-screen controls. The playlist is either built directly from four resource arrays or, when
 * Playlist.isExpandable says so, loaded from or expanded into a JSON file by
 * Radio191250_PlaylistManager, whose results come back as local broadcasts. onStart binds
 * AudioService and AudioCacheService and registers three local receivers, and onStop undoes each
 * of those steps; most handlers act only when the bound service's playlist matches this screen's
 * playlist. Row context menus start track-info lookups shown in numbered managed dialogs, cache
 * downloads through AudioCacheService, and a two-step permission flow before SetRingtoneService
 * sets a ringtone, notification or alarm sound. A background CacheSyncTask reconciles cache
 * records with files on disk each time the cache service connects.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Serves as click listener for the transport buttons and as item and context-menu listener for the
 * AudioListAdapter rows, so every user action on this screen arrives in one of this class's
 * callbacks.
 */
public class Radio191250 extends MivorioActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    // Parent Checker

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates entirely to the static checker shared by all instances of this activity,
        // passing the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from the string array resource
        // activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // BASE

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when a service is connected, this activity has a playlist, and Playlist.matches
     * says it is the list the service holds. Broadcast handling, play/pause button state, skip
     * commands and syncPlayerState all gate on this, so playback of a different list never changes
     * this screen's controls.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Resource id of the app name, -1 until onCreate looks it up through AppInfo; it is used to
     * build the fallback share text when no track description is available.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * pendingPermType and pendingPermTrack carry one sound request across the asynchronous
     * permission steps, with -1 meaning nothing is pending. The type is 1, 2 or 3 for ringtone,
     * notification or alarm, matching the context-menu group ids and doubling as the runtime
     * permission request code; the track is a playlist index.
     */
    private int pendingPermType = -1;
    private int pendingPermTrack = -1;

    /**
     * Builds share text for a track in the form title (artist, album, year), leaving out whichever
     * of the three are empty. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)"; with only a year it gives "Song (1999)"; with none of the three it is just
     * "Song". An item without a title falls back to its uri alone, and a null item gives an empty
     * description.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    desc = title + " (";

                    if (hasArtist) {
                        desc += artist;

                        if (hasAlbum) {
                            desc += ", " + album;
                        }

                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;

                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }

                    desc += ")";
                } else {
                    desc = title;
                }

                // Remote items get their uri appended, separated by a space only when text already
                // precedes it.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }

                    desc += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        // The description, even an empty one for a null or untitled, uri-less item, is passed
        // through the listening_to format string before being returned.
        return getString(R.string.listening_to, desc);
    }

    /**
     * Second step of setting a sound: records the request, then needs WRITE_EXTERNAL_STORAGE.
     * Without it, either a rationale dialog or the system prompt follows and the answer arrives in
     * onRequestPermissionsResult with the pending type as request code; with it, setAsSound runs
     * at once and the pending values are cleared. Both callers reach this only after
     * canWriteSettings has returned true.
     */
    private void saveWithPermission(int pendingType, int trackIndex) {
        pendingPermType = pendingType;
        pendingPermTrack = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the user
            // first sees the explanation and must press yes before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The same listener serves both buttons, and which tells them
                                // apart. Only the positive button keeps the pending values,
                                // because onRequestPermissionsResult still needs pendingPermTrack
                                // to know which row to use.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has
                                        // been shown
                                        ActivityCompat
                                                .requestPermissions(
                                                        Radio191250.this,
                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        pendingPermType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancelled the dialog
                                        pendingPermType = -1;
                                        pendingPermTrack = -1;
                                        break;

                                    default:
                                        pendingPermType = -1;
                                        pendingPermTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the rationale dialog with back or an outside touch
                                // clears the request exactly as pressing no does.
                                pendingPermType = -1;
                                pendingPermTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingPermType);
            }
        } else {
            // Permission has already been granted
            switch (pendingPermType) {
                // Maps the pending type to setAsSound's tone constant: 1 and 2 pass through
                // unchanged, 3 becomes 4, because soundTypeName accepts only 1, 2 and 4 and throws
                // for 3.
                case 1:
                    setAsSound(pendingPermTrack, 1);
                    break;

                case 2:
                    setAsSound(pendingPermTrack, 2);
                    break;

                case 3:
                    setAsSound(pendingPermTrack, 4);
                    break;

                default:
                    break;
            }

            // Clearing here keeps a later onActivityResult with request code 50 from replaying a
            // request that has already been carried out.
            pendingPermType = -1;
            pendingPermTrack = -1;
        }
    }

    /**
     * Builds the event name "radio_event" from a lowercase copy of the activity type string.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191250_activity_title);
    }

    // Menu

    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu reads it to show the spinner once refreshItem is available, and it is
     * saved across recreation under StartProgressWhenActionReady.
     */
    private boolean refreshProgressShowing;

    // MUSIC

    private boolean ringtoneAllowed = false;
    /**
     * These flags decide which sound and share entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again, so a disallowed group falls through without
     * starting any action.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * playlistExpandable means the playlist comes from Radio191250_PlaylistManager's JSON file
     * instead of being built inline; it controls saving in onStop and reloading in onRestart.
     * needRefresh decides whether the refresh menu entry is kept.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    /**
     * The trackInfo fields are written by showTrackInfo, read by onPrepareDialog for dialog 2, and
     * round-tripped through the instance state bundle so an open track-info dialog shows the same
     * content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * URL that hasNewBadHtml compares against; a live stream whose uri equals it is shown without
     * a new lookup. volatile makes a write from another thread visible to reads on the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Track-info task currently running, or null; kept so the progress dialog's cancel and
     * onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. Non-null means dialog 3 is in progress; it is saved as
     * GettingTrackInfo and, when restored, makes onCreate load an expandable playlist with a max
     * age of 0.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text put into the track title view, kept so it can be restored after recreation and
     * compared against the no_track string by the audio receiver.
     */
    private String statusText;

    // Global

    private boolean serviceBound = false;
    /**
     * serviceBinding is set as soon as bindService is requested and serviceBound once the
     * connection arrives; onStart checks both so a bind still in flight is not requested a second
     * time.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * This activity's own playlist; onServiceConnected and the playlist receiver may replace it
     * with the service's instance or the manager's, so both sides end up working on one object.
     */
    private Playlist playlist;
    private boolean cacheBound;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Layout

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private Toast toast = null;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // Local

    private CacheSession pendingLoader;
    /**
     * Each tick flips the elapsed-time text between visible and invisible. blinkVisible starts
     * false, so the first tick hides the text and flips the flag, and the second tick shows it
     * again. It is started while paused and stopped on Playing, Preparing and Stopped, which then
     * force the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    private CacheSyncTask cacheTask;
    /**
     * Created with the activity on the main thread, so everything posted to it runs there;
     * showTrackInfo and the info fallbacks use it to touch the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launch intent to play once both the playlist and the service are ready,
     * -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only on a fresh launch not opened from the notification; asks for track 0 to start when
     * no explicit track was given.
     */
    private boolean autoPlayPending;
    private boolean blinkVisible = false;
    /**
     * Display rotation captured in onCreate, -1 if the display could not be read.
     */
    private int rotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when a track-info fetch was in progress before recreation; together with
        // showingTrackInfo it makes the playlist load ignore the cached file's age.
        boolean showingInfo = false;

        super.onCreate(savedInstanceState);

        // MUSIC

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio191250_activity_title);

        final ViewStub vs = (ViewStub) findViewById(R.id.music_controls);

        // The controls layout is inflated into the stub before any button lookup, so the ids below
        // resolve against it. NO_ID leaves the inflated root with the id from its own layout.
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);

            final View vw = vs.inflate();

            if (vw == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet cached and wired only if found, so a layout
        // missing a button just leaves that control inactive.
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

        // recycler is expected in audio_main; later handlers call getAdapter on it without a null
        // check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restores the fields onSaveInstanceState wrote, using the same keys; a restored title is
        // pushed straight back into the view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressShowing = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // The autoplay track is honored only on a fresh creation, so a rotation does not start
            // playback a second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, the playlist is either loaded from the JSON file or built in
        // memory from the four resource arrays. The load uses a max age of 86400000 ms, which is
        // 24 hours, or 0 while track info is showing or being fetched; its outcome arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        if (!Radio191250_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio191250_track_types,
                    R.array.Radio191250_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                long maxAge = (showingTrackInfo || showingInfo) ? 0
                        : 86400000L;

                loadPlaylistFile(maxAge);
            } else {
                // Non-expandable playlists are built synchronously here with the shuffle mode from
                // getPlaylistMode, repeat off and the activity class name as id, then shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);

                expander.path = "Radio191250/radio_playlist_682680_666623_191250";

                expander = expander.withResources(this,
                        R.array.Radio191250_track_files,
                        R.array.Radio191250_track_titles,
                        R.array.Radio191250_track_descriptions,
                        R.array.Radio191250_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = Radio191250.this.getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // A load or expansion is already running, so none is started; a restored bundle
            // already holds playlistExpandable and needRefresh. During an expansion the spinner is
            // requested, which here only sets refreshProgressShowing because refreshItem is still
            // null.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio191250_track_types,
                        R.array.Radio191250_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio191250_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to derive the control colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same container when the base class signals a delayed load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved on every pause and read back by refreshPlaylistView.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a restart caused by a configuration change; onPause resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under the same guard. The AudioService intent carries the START
        // action and player type 3; the answers arrive in serviceConnection and cacheConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent(
                    "com.mivorio.dev666623.app682680.audio.action.START", null,
                    this, AudioService.class);

            startIntent.putExtra(
                    "com.mivorio.dev666623.app682680.extra.PLAYER_TYPE",
                    3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // start/stop cycle registers each receiver exactly once with LocalBroadcastManager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev666623.app682680.Radio191250.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev666623.app682680.Radio191250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191250.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is cleared only in onDestroy, so on a restart this refreshes the controls
        // from the earlier binding before the new connection arrives; on the first start it does
        // nothing.
        syncPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to its JSON file unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Radio191250_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync task is cancelled before the cache service is unbound, since its loop
        // reads activity.audioCacheService.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(serviceConnection);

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

        // Dropping the cached views forces fresh lookups; a null titleText also lets
        // syncPlayerState rewrite the title from the service on the next start.
        titleText = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info task and drops the pending item and service reference
        // before the base teardown.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only file-backed playlists are refreshed here: if the manager last finished an expansion
        // it is run again, and if it last saved, the file is reloaded with the 24-hour max age.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio191250_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally blank
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when set, so a restore reads null otherwise and onCreate
        // treats no fetch as pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the key is not written and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                refreshProgressShowing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem share = null;

        // When share is visible it is pinned to the action bar with the share icon; otherwise the
        // entry is removed from the menu.
        if (shareVisible) {
            share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh entry stays. A spinner requested before the
        // menu existed is applied now through updateRefreshMenu.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshProgressShowing) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shows the spinner if the menu item exists, otherwise remembers the request in
     * refreshProgressShowing so onCreateOptionsMenu can show it later; the flag is true exactly
     * when a spinner is owed but not yet shown.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

            refreshProgressShowing = false;
        } else {
            refreshProgressShowing = true;
        }
    }

    private void hideRefreshProgress() {
        // Clears the spinner if one is shown and cancels any deferred request.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshProgressShowing = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle choices leave handled false, so the base class also receives them and its result
        // is returned; the repeat choices count as handled only with a playlist loaded.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            // Stop goes to the service as an intent built from the service's own stop action and
            // class, and counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                handled = true;
                break;

            // Go-to-current-track only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saving the scroll position first lets refreshPlaylistView restore it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text, skipped when it equals the
                // no_track placeholder, plus the uri of a remote current item. Without a current
                // service track it describes the playlist's selected item, and if the text is
                // still empty it names the app.
                String desc = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.isRemote()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }

                        desc += current.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    desc = describeTrack(playlist.getCurrentItem());
                }

                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }

        if (!handled && super.onOptionsItemSelected(item)) {
            return true;
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 shows track info. trackInfoView is kept so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position; OK and cancel both clear
            // showingTrackInfo so state saved afterwards records it as closed.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Dialog 3 is the indeterminate progress shown while info loads. Cancelling it
                // stops the task and removes the dialog, so the next showDialog(3) builds a new
                // one and onPrepareDialog starts a new fetch.
                ProgressDialog pd = new ProgressDialog(this);
                String msg = getString(R.string.getting_track_info);

                pd.setMessage(msg);
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The sections are filled only while showingTrackInfo is set. Each of artist,
                // album, year, shoutcast and description has a heading, a line and a text view,
                // and all three are hidden when the value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    View v;
                    String title = trackInfoTitle;
                    TextView tv = (TextView) trackInfoView
                            .findViewById(R.id.title_text);

                    if (tv != null) {
                        // An empty or missing title is replaced by the track_has_no_title text.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }

                        tv.setText(title);
                    }

                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null
                            || trackInfoShoutcast.length() == 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null
                            || trackInfoDescription.length() == 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a post so it runs after the
                            // dialog has laid out its content; it is restored only when a
                            // description is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;

            case 3:
                // Each time dialog 3 is prepared a fetch starts for pendingItem. With no item, an
                // error runnable is posted instead.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    // A live stream is looked up only if its uri differs from lastBadHtml; if they
                    // are equal, an empty TrackInfo2 is shown at once and no request is made.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingItem = item;

                            // Live streams get a status page lookup. The listener records the text
                            // of a failed lookup (codes -3 and -1) in lastBadHtml.
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio191250TrackLoadHandler(this, item));

                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            TrackInfo2 info = TrackInfo2.empty();

                            showTrackInfo(item, info);
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoCallback listener = new Radio191250TrackInfoHandler(this, item);

                        // Asset tracks are read through a file descriptor. A non-empty playlist
                        // folder is prefixed, so folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);

                            infoTask = assetTask;

                            AssetFileDescriptor afd = null;
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            // If the asset cannot be opened the task is abandoned and a fallback
                            // runnable is posted; the early return skips execute.
                            try {
                                afd = getAssets().openFd(fileName);
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, item));
                                }

                                return;
                            }

                            assetTask.execute(afd);
                        } else {
                            // Every other track is fetched by RemoteInfoTask from its uri.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);

                            infoTask = remoteTask;

                            String uri = item.uri;

                            remoteTask.execute(uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio191250TrackInfoErrorRunnable(this));
                    }
                }

                break;

            default:
                break;
        }
    }

    private boolean hasNewBadHtml(String url) {
        // True for any non-null url other than lastBadHtml, false for null; the check has no side
        // effects.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Final step of a lookup: clears the task state at once, then posts the dialog work to the
     * handler so it runs on the main thread whatever thread delivered the result.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title = "";
                    String shoutcast = "";

                    // Identity comparison with the TrackInfo2.empty() instance; only a real result
                    // adds the song title and stream statistics, otherwise the title is the
                    // playlist item's alone.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // A non-empty song title goes below the track title after a blank line,
                        // made of two system line separators.
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        /* Status */
                        if (info.status != 0) {
                            shoutcast = getString(R.string.metadata_status_online);
                        } else {
                            shoutcast = getString(R.string.metadata_status_offline);
                        }

                        shoutcast += lineSep;
                        /* Current listeners */
                        String current_listeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += current_listeners;

                        shoutcast += lineSep;
                        /* Peak listeners */
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);

                        shoutcast += lineSep;
                        /* Max listeners */
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);

                        shoutcast += lineSep;
                        /* Bitrate */
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                    }

                    // Artist, album and year are blanked so their sections are hidden; the
                    // description always comes from the playlist item and the scroll starts at the
                    // top.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Dialog 3 was removed first, so only the info dialog remains on screen.
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    // Activity Results

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. If access is now granted and a request is pending, the
        // storage-permission step runs; if it is not granted, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermType != -1 && pendingPermTrack != -1) {
                    saveWithPermission(pendingPermType, pendingPermTrack);
                }
            } else {
                pendingPermType = -1;
                pendingPermTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // MUSIC

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Play hands this playlist to the service and asks it to play the selected index, or 0
            // without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent pintent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    pintent.putExtra(
                            "com.mivorio.dev666623.app682680.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));

                    pintent.putExtra(
                            "com.mivorio.dev666623.app682680.extra.PLAYER_TYPE",
                            3);

                    startService(pintent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this list the skip is sent to the service; otherwise
                // only the local selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode, and shows
                // a toast naming the new mode.
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the current
                // mode counts as OFF, so a tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries use the group id to name the action and the item id to carry the row position,
        // which onContextItemSelected decodes. Nothing is added for an index the playlist rejects.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both ringtoneAllowed and isWifiOnly(); setAsSound checks
            // isWifiOnly() again for type 1.
            if (ringtoneAllowed && isWifiOnly()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 goes straight to the
        // base class.
        int ownerId = item.getItemId();

        if (ownerId != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Groups 1 to 3 first need system write-settings access; if it is missing, the
                // settings screen is requested and the flow resumes in onActivityResult, otherwise
                // it continues with the storage permission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, ownerId);
                        } else {
                            requestWriteSettingsPermission(1, ownerId);
                        }

                        return true;
                    } else {
                        break;
                    }

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, ownerId);
                        } else {
                            requestWriteSettingsPermission(2, ownerId);
                        }

                        return true;
                    } else {
                        break;
                    }

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, ownerId);
                        } else {
                            requestWriteSettingsPermission(3, ownerId);
                        }

                        return true;
                    } else {
                        break;
                    }

                case 4:
                    // Share builds the same text as describeTrack for the chosen row and shows an
                    // error toast when the playlist or item is missing.
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(ownerId);

                            if (shareItem != null) {
                                String shareDesc = describeTrack(shareItem);

                                if (shareDesc.length() == 0) {
                                    shareDesc = getString(
                                            R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareDesc);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }

                case 6:
                    /* View Track Info */

                    if (playlist != null) {
                        // Setting pendingItem and then showing dialog 3 starts the lookup from
                        // onPrepareDialog; this group reports handled even with no playlist.
                        AudioItem item1 = playlist.getItem(ownerId);

                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingItem = item1;
                            showDialog(3);
                        }
                    }

                    return true;

                // Groups 11–19 do cache and playback actions; AudioListAdapter adds their
                // items to the row's menu.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(ownerId);

                        if (item2 != null && item2.isDownloadable()
                                && !item2.type.isLiveStream()) {
                            // Download-and-play: the play intent is wrapped in a PendingIntent
                            // with a fresh request code from IdGenerator, so separate downloads do
                            // not share one PendingIntent. It carries track index, player type 3,
                            // playlist id, the manager's action prefix, the title and a second
                            // PendingIntent that reloads the playlist file, and is given to the
                            // cache service as the autoplay intent, directly when bound or through
                            // a DOWNLOAD intent otherwise.
                            int requestCode = IdGenerator.next();
                            Playlist list = playlist;
                            String title1 = item2.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev666623.app682680.audio.action.PLAY", null,
                                    this, AudioService.class);

                            playIntent.putExtra(
                                    "com.mivorio.dev666623.app682680.extra.TRACK_INDEX",
                                    ownerId);
                            playIntent.putExtra(
                                    "com.mivorio.dev666623.app682680.extra.PLAYER_TYPE",
                                    3);
                            if (list != null) {
                                playIntent
                                        .putExtra(
                                                "com.mivorio.dev666623.app682680.extra.PLAYLIST_ID",
                                                list.id);
                            }
                            playIntent
                                    .putExtra(
                                            "com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio191250_PlaylistManager
                                                    .getActionPrefix());

                            if (title1 != null && !title1.isEmpty()) {
                                playIntent
                                        .putExtra(
                                                "com.mivorio.dev666623.app682680.extra.TITLE",
                                                title1);
                            }

                            Intent loadIntent = Radio191250_PlaylistManager
                                    .createLoadIntent(this, "Radio191250_playlist.json");
                            PendingIntent loadPI = PendingIntent
                                    .getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0);

                            playIntent
                                    .putExtra(
                                            "com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                                            loadPI);

                            PendingIntent pi = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            // A null PendingIntent aborts with an error toast.
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri,
                                            false, true, pi);
                                } else {
                                    /* Uri */
                                    String uri = item2.uri;

                                    Intent dintent = new Intent(
                                            "com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    dintent.putExtra(
                                            "com.mivorio.dev666623.app682680.extra.FROM_URI", uri);
                                    dintent.putExtra(
                                            "com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                                    dintent.putExtra(
                                            "com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT",
                                            pi);
                                    startService(dintent);
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();

                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                            return true;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }

                // Queues a download without autoplay; live streams and non-downloadable items fall
                // through.
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(ownerId);

                        if (item2 != null && item2.isDownloadable()
                                && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item2.uri);
                            } else {
                                /* Uri */
                                String uri = item2.uri;

                                Intent dintent = new Intent(
                                        "com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                dintent.putExtra(
                                        "com.mivorio.dev666623.app682680.extra.FROM_URI", uri);
                                dintent.putExtra(
                                        "com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                                startService(dintent);
                            }

                            return true;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }

                case 13:
                    // Cancelling needs the cache service bound; unlike the other cache groups
                    // there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(ownerId);

                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                            return true;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }

                // Both groups simply play the row.
                case 14:
                case 15:
                    playTrack(ownerId);
                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;

                case 16:
                    // Pause and stop apply only when the row is the current track of the list the
                    // service holds; auto start is turned off first.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(ownerId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));

                        return true;
                    } else {
                        break;
                    }

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(ownerId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                        return true;
                    } else {
                        break;
                    }

                case 18:
                    // Resets the saved progress to 0. A playing row is stopped first and its
                    // progress reset only with the cache service bound; a non-playing row needs
                    // the cache service. Rows are redrawn only when something changed.
                    boolean modified = false;

                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(ownerId));

                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                String uri = playlist.getItemUri(ownerId);

                                audioCacheService.setItemProgress(uri, 0);
                            }

                            modified = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getItemUri(ownerId);

                            audioCacheService.setItemProgress(uri, 0);
                            modified = true;
                        }

                        if (modified) {
                            RecyclerView.Adapter adapter = recycler
                                    .getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            return true;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }

                case 19:
                    // Deletes the cached file, directly when the cache service is bound or through
                    // a DELETE intent otherwise.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(ownerId);

                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                /* Uri */
                                String uri = item2.uri;

                                Intent dintent = new Intent(
                                        "com.mivorio.dev666623.app682680.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                dintent.putExtra(
                                        "com.mivorio.dev666623.app682680.extra.FROM_URI", uri);
                                startService(dintent);
                            }

                            return true;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }

                default:
                    return super.onContextItemSelected(item);
            }

            // Each case that breaks lands here, so a recognised group returns true even when it
            // did nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Yes and no share one listener, which switches on the button that was pressed.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending types; on a grant, 3 becomes tone type 4 as in
        // saveWithPermission. An empty grant array means the request was cancelled and nothing is
        // set.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermTrack, 1);
                }

                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermTrack, 2);
                }

                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermTrack, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // Pending values are cleared for every request code, including codes handed to the base
        // class.
        pendingPermType = -1;
        pendingPermTrack = -1;
    }

    private void setTrackTitle(String title) {
        // Caches the title so it survives recreation and so later broadcasts can compare against
        // it.
        statusText = title;

        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }

        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }

        if (timeText != null) {
            timeText.setText(text);
        }
    }

    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }

        // The adapter is created once with this activity as all three listeners; afterwards only
        // its playlist is swapped.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio191250));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the index saveListPosition stored, 0 if none.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay happens here only when the service is already connected; otherwise
        // onServiceConnected applies the same rule. A track plays when the service is stopped, or
        // paused on a different list, and both flags are cleared either way so it is tried at most
        // once. Example: autoPlayTrack 3 with the service paused on this same list keeps the pause
        // and discards the 3.
        if (playlist != null && audioService != null) {
            boolean sameList = false;

            if (autoPlayTrack >= 0) {
                sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, using 0 when none is fully visible, together
            // with the playlist's player state name and current index; commit writes
            // synchronously.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int track) {
        // Selects the track, then plays it through the service only when the adapter has an item
        // at that index and the service reference exists; otherwise only the selection changes.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = ((AudioListAdapter) adapter).getItem(track);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent pintent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            pintent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", track);
            startService(pintent);
            // Clearing titleText lets syncPlayerState take the title from the service.
            titleText = null;

            // When not bound, it binds again with the play intent; when bound, the controls sync
            // at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(pintent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    private void syncPlayerState() {
        // Copies the service's state into the controls, only when the service holds this screen's
        // playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            // Set title text and time text
            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only when the title view has not been looked
                // up yet, as after playTrack or onStop.
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String time = "0:00";

                // Position -1 means none and shows 0:00; otherwise TimeFormatter formats it.
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }

                setTimeText(time);

                // While playing, progressRunnable starts ticking once a second on the time view.
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button is shown only when requested and this playlist is the one playing; the
        // play button takes the opposite visibility whenever both are found.
        if (showPause && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the position every 1000 ms and reschedules itself only while the service reports
     * playing. It posts on the seek bar when one is known, else on the time text; a position of -1
     * shows 0:00 and is also passed to the seek bar unchanged.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void requestWriteSettingsPermission(int pendingType,
                                                int trackIndex) {
        // First step for groups 1 to 3 when write-settings access is missing: remembers the
        // request and, on yes, opens the system screen for this package with request code 50,
        // answered in onActivityResult. No or cancel clears the request.
        pendingPermType = pendingType;
        pendingPermTrack = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open app settings to request WRITE_SETTINGS
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri
                                        .parse("package:com.mivorio.dev666623.app682680"));
                                startActivityForResult(
                                        intent,
                                        50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancelled the dialog
                                pendingPermType = -1;
                                pendingPermTrack = -1;
                                break;

                            default:
                                pendingPermType = -1;
                                pendingPermTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermType = -1;
                        pendingPermTrack = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Write-settings access is a special permission from API 23; earlier versions treat it as
        // granted.
        if (Build.VERSION.SDK_INT >= 23) {
            return android.provider.Settings.System.canWrite(this);
        }

        return true;
    }

    private SharedPreferences getAudioPreferences() {
        // Preferences file shared by the shuffle and repeat settings.
        return getSharedPreferences(
                "com.mivorio.dev666623.app682680.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private boolean isWifiOnly() {
        boolean result = false;
        // Returns true when there is no TelephonyManager or it reports any phone type other than
        // PHONE_TYPE_NONE, so it is false only for a device reporting no telephony.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }

        return result;
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            // The playlist's own mode wins even when the service holds a different list.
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

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Applies the mode to this playlist and to the service's playlist, which may be the same
        // object, and stores the enum name under PLAYLIST_MODE. Menu calls pass no toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist list = (audioService != null ? audioService.getPlaylist() : null);

        if (list != null) {
            list.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Repeat mode goes through the service's setter but straight into this playlist's field,
        // and is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick mode toggles replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaylist() {
        // The playlist reaches the manager through its static setter before the service starts,
        // since the SAVE intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191250.PlaylistManager.action.SAVE", null, this,
                Radio191250_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
                "Radio191250_playlist.json");
        Radio191250_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylistFile(long maxAge) {
        // Asks the manager to load the JSON file, passing the max age in milliseconds; the outcome
        // returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191250.PlaylistManager.action.LOAD", null, this,
                Radio191250_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
                "Radio191250_playlist.json");
        intent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist carrying path, id and modes, then sends the four
        // resource array ids with the EXPAND action and SAVE_AFTER_EXPANDING set. The refresh
        // spinner is requested and stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191250.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio191250_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio191250/radio_playlist_682680_666623_191250";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = Radio191250.this.getClass().getName();
        Radio191250_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio191250_track_files);
        intent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio191250_track_titles);
        intent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio191250_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio191250_track_types);
        intent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
                "Radio191250_playlist.json");
        intent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        updateRefreshMenu();
    }

    // Carries the selected track and playback state over to the service's playlist
    private void transferPlaylistState(Playlist newList) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (servicePlaylist != newList) {
                    // A list that does not match the service's is left alone and not handed to the
                    // service.
                    if (!servicePlaylist.matches(newList)) {
                        return;
                    }

                    // The service's index is trusted only when its item is the one the service is
                    // playing; otherwise the playing item is found in the new list by item, then
                    // by uri, and -1 if nothing plays. Example: service index -1 but playing an
                    // item at position 4 of the new list gives index 4.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newList.indexOf(item);

                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index the new list rejects, including -1, leaves its selection unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service has a playlist, even when it
                // is the same object.
                newList.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    // CACHE

    private boolean cachedFileExists(String fileName) {
        // True only with the cache service bound, a non-empty name and a file present at the
        // service's path for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void setAsSound(final int index, final int toneType) {
        // Third step of setting a sound; toneType is 1, 2 or 4 as soundTypeName names them. It
        // needs mounted external storage and a valid playlist index, and refuses live streams with
        // a message. Type 1 proceeds only when isWifiOnly() is true, the other types always; item,
        // folder and type go to SetRingtoneService, whose outcome actions SetRingtoneReceiver
        // listens for.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String error = getString(
                                R.string.unable_to_set_live_stream,
                                soundTypeName(toneType));

                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        return;
                    } else if (isWifiOnly() || (toneType != 1)) {
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);

                        intent.putExtra(
                                "com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE",
                                toneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Reached when the index is invalid or the item is null.
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        String error = getString(
                R.string.unable_to_set_no_external_storage,
                soundTypeName(toneType));

        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    private String soundTypeName(int type) {
        String name = null;

        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;

            case 2:
                name = getString(R.string.notification_sound);
                break;

            case 4:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Any other value throws, e.g. 3, so callers turn group 3 into 4 first.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    // Methods for overriding

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // -1 means no primary color; the title color is still applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    /**
     * These initial values stay only when no title color is passed and the theme lookup yields 0.
     */
    private int toolbarColorValue = -536870913;
    private int secondaryColor = -536870913;

    private void applyToolbarColor(int titleColor) {
        int colorAttr;

        // With -1 the color comes from the toolbar theme's text color; if the theme lookup gives
        // 0, toolbarColorValue keeps its previous value. secondaryColor is then derived by tinting
        // the theme text color with it.
        if (titleColor == -1) {
            colorAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (colorAttr != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, colorAttr));

                toolbarColorValue = titleColor;
            }
        } else {
            toolbarColorValue = titleColor;
        }

        secondaryColor = toolbarColorValue;
        colorAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorAttr != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, colorAttr), toolbarColorValue);
        }

        // Play, pause, stop, title and time views all take the same color, each only if present.
        ImageView iv = (ImageView) findViewById(R.id.play);

        if (iv != null) {
            iv.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null) {
            iv.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(toolbarColorValue);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(toolbarColorValue);
        }

        iv = (ImageView) findViewById(R.id.stop);

        if (iv != null) {
            iv.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        // Uses audio_main as the content layout.
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder binder) {
            // The service reference comes from the binder's serviceRef. Controls sync first, and a
            // paused track on this list starts the blink.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            syncPlayerState();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // An empty service receives this playlist; a matching service list replaces this one
            // so both share one object, and the adapter is pointed at it. A non-matching list the
            // service already holds is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter) recycler
                            .getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay follows the same rule as refreshPlaylistView: play when stopped, or
                // paused on another list. Whichever of the two runs first with playlist and
                // service present clears the flags, so the other skips.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.matches(audioService.getPlaylist()));

                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder binder) {
            // Selects the cache data file, preloads this screen's cache file, then starts a
            // CacheSyncTask with its activity set before execute, since doInBackground reads it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio191250_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio191250.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // MUSIC CALLBACK OBJECTS

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both outcomes of a sound request are received, and neither changes the screen.
            if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do (sound is set)
            } else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isSameList is worked out from the old playlist before it is replaced and decides
            // whether the service gets the new one; it is also true when the service has no
            // playlist.
            boolean isSameList = false;

            if ("com.mivorio.dev666623.app682680.Radio191250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        isSameList = true;
                    }
                }

                // A loaded list gets repeat OFF and keeps the current shuffle mode, takes over the
                // service's selection and state, then is shown, saved again and synced to the
                // controls.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio191250_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaylistState(playlist);

                    /* refresh list */

                    refreshPlaylistView();
                    savePlaylist();

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerState();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.Radio191250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file could be loaded, the playlist is expanded from resources
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app682680.Radio191250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        isSameList = true;
                    }
                }

                // Same as a load but without saving again or syncing controls; the spinner is
                // hidden whether or not the manager had a playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio191250_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaylistState(playlist);

                    /* refresh list */

                    refreshPlaylistView();

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev666623.app682680.Radio191250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev666623.app682680.Radio191250.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name, and valueOf throws on an unknown one. Only
                // ERROR_EXPANDING has an effect, hiding the spinner.
                String str = intent
                        .getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");

                if (str != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(str);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the bound service holds this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev666623.app682680.extra.PLAYER_TYPE",
                        0);
                // The state arrives as an enum name; valueOf throws if it is missing or unknown.
                AudioService.PlaybackState pbState = AudioService.PlaybackState
                        .valueOf(state);

                switch (pbState) {
                    // Playing syncs time and title, shows pause and stops the blink with the time
                    // visible.
                    case Playing:
                        syncPlayerState();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Preparing takes the new title from the service and resets time and seek bar
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped is the only state that looks the seek bar up, so seekBar stays
                        // null until a stop arrives after each onStop. It resets position, shows
                        // play and blanks the title unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their play state follows the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra(
                                    "com.mivorio.dev666623.app682680.extra.SEEK_POSITION",
                                    0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent
                            .getIntExtra(
                                    "com.mivorio.dev666623.app682680.extra.SEEK_POSITION",
                                    0);

                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text is blanked only when the service is
                // stopped and the current title is set and not no_track; otherwise it is shown as
                // sent. Example: after a stop with title "Station", a late text "Song" becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService == null
                        || audioService.getPlaybackState() != AudioService.PlaybackState.Stopped
                        || statusText == null
                        || statusText
                        .equals(getString(R.string.no_track))) {
                } else {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                String msg = intent
                        .getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");

                // Service errors replace the title with their message.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles AudioCacheService records with the playlist and the files on disk off the main
     * thread, reading the activity's fields through the activity reference set before execute. It
     * returns true when any record changed, and onPostExecute then redraws the rows unless
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio191250 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            if (!isCancelled()) {
                if (modified) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler
                                .getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;

            // Work needs both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                int count = 0;
                // checkFiles is false when caching is disabled, which makes every valid check
                // below false.
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean allowDownloadOnCellular = (CacheSettings
                        .isAutoDownloadEnabled());

                // With the service bound the loop also fixes playback states; without it only
                // downloaded flags are reconciled.
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist
                            .matches(activity.audioService.getPlaylist());
                    // current is the service's playing item only when it plays this list;
                    // otherwise AudioItem.empty() is used.
                    AudioItem current = sameList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    count = activity.playlist.size();

                    // isCancelled is checked on each pass, so onStop's cancel stops the loop
                    // between items.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A record marked downloaded whose file is gone, or any such
                                // record while caching is off, loses the downloaded flag. Example:
                                // a record whose file was deleted becomes not downloaded and the
                                // rows redraw.
                                if (cacheItem.downloaded) {
                                    boolean valid = checkFiles
                                            && activity.cachedFileExists(cacheItem.fileName);

                                    if (!valid) {
                                        activity.audioCacheService
                                                .setItemDownloaded(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    // A DOWNLOADED record without the flag gets the flag when its
                                    // file exists, otherwise its state becomes NONE.
                                    CacheItem.CacheState status = cacheItem.state;

                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean valid = checkFiles
                                                && activity.cachedFileExists(cacheItem.fileName);

                                        if (valid) {
                                            activity.audioCacheService
                                                    .setItemDownloaded(uri,
                                                            true);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemStatus(
                                                            uri,
                                                            CacheItem.CacheState.NONE);
                                        }

                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // QUEUED downloadable items are queued again when auto download is
                                // enabled; otherwise a PLAYING or STREAMING record that is not the
                                // service's current item is set to STOPPED.
                                if (allowDownloadOnCellular
                                        && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .queueDownload(item.uri);
                                    }
                                } else {
                                    if (status == CacheItem.CacheState.PLAYING
                                            || status == CacheItem.CacheState.STREAMING) {
                                        if (!sameList || !isCurrent) {
                                            activity.audioCacheService
                                                    .setItemStatus(
                                                            uri,
                                                            CacheItem.CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING when
                            // playing a stream, PLAYING otherwise, PAUSED when paused; these
                            // writes happen whether or not the item is downloaded.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState status = CacheItem.CacheState.PLAYING;

                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }

                                    activity.audioCacheService.setItemStatus(
                                            uri, status);
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flags are reconciled, using the same
                    // rules as above.
                    count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean valid = checkFiles
                                            && activity.cachedFileExists(cacheItem.fileName);

                                    if (!valid) {
                                        activity.audioCacheService
                                                .setItemDownloaded(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.state;

                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean valid = checkFiles
                                                && activity.cachedFileExists(cacheItem.fileName);

                                        if (valid) {
                                            activity.audioCacheService
                                                    .setItemDownloaded(uri,
                                                            true);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemStatus(
                                                            uri,
                                                            CacheItem.CacheState.NONE);
                                        }

                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(modified);
        }
    }
}
