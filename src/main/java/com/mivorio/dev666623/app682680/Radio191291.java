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
import android.content.res.Resources;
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
 * Serves as the click listener for the control bar and as both the item-click and context-menu
 * listener of the AudioListAdapter, which updateTrackList creates with this activity in all three
 * roles.
 */
public class Radio191291 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Lowercases "Radio" and appends "_event", so the result is always "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once through
     * AppInfo, and the share actions use it for their fallback text.
     */
    int appNameId = -1;
    /**
     * pendingSoundType and pendingItemId carry a sound request across the storage permission
     * dialog and the write-settings screen; -1 in either means nothing is pending, and every
     * result path sets both back to -1.
     */
    private int pendingSoundType = -1;
    private int pendingItemId = -1;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a quick series of shuffle or repeat messages
     * updates one toast's text instead of queueing a new toast for each message.
     */
    private Toast toast = null;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick, so
     * successive ticks alternate between shown and hidden.
     */
    private boolean blinkVisible = false;
    private View trackInfoView;
    private static boolean defaultEnabled = true;
    // Text shown in the track title view.
    private String statusText;
    /**
     * Created while the activity is being constructed, so runnables posted to it run on that
     * thread's looper; track info results and the dialog error and reset runnables go through it.
     */
    private final  Handler _handler = new Handler();
    // Set while the activity is being retained across a configuration change.
    private boolean retainingInstance = false;
    /**
     * True only on a fresh launch (no saved state) that did not come from a notification; it
     * requests playing track 0 once a playlist and the service are both available.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether the playlist comes from the playlist manager; it also controls the save in
     * onStop and the reload in onRestart, and it is kept across recreation through the saved
     * state.
     */
    private boolean playlistIsExpandable = false;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Background colour reported by the toolbar swatch and painted onto the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Initial colour used for titles and icons until applyThemeColors resolves one from the
     * toolbar theme or from the swatch.
     */
    private int titleColor = -536870913;
    /**
     * Tint derived from titleColor and the toolbar theme text colour each time applyThemeColors
     * runs.
     */
    private int iconColor = -536870913;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The three control buttons are looked up lazily; onCreate and updatePlayPauseButtons look
     * them up only while the field is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The last loaded URL for retrieving track info.
     */
    volatile String lastLoadedUrl;

    // Cached values for rendering the track info dialog.
    String trackInfoTitle;
    /**
     * trackInfoTitle and the following cached strings are all written to the saved state, so after
     * recreation onPrepareDialog can rebuild the info dialog without repeating the lookup.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog: captured from its scroll view in onSaveInstanceState,
     * reset to 0 for each new result, and reapplied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from the moment showTrackInfo shows dialog 2 until OK or cancel; onPrepareDialog fills
     * the info views only while it is set, and a restored true value forces a max age of 0 in
     * onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The AudioItem currently being downloaded to get track info.
     */
    AudioItem pendingTrack;
    /**
     * Task that retrieves the track info.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The currently loaded playlist.
     */
    private Playlist playlist;
    /**
     * Current Playlist track index to play when audio service is bound.
     */
    private int autoPlayTrack = -1;
    /**
     * RecyclerView for the track list.
     */
    protected RecyclerView trackList;
    /**
     * The layout manager controlling the view for the track list.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item used to show the playlist expansion progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, the refresh animation is started once the refreshMenuItem becomes available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The bound services and the broadcast receivers.
     */
    private AudioService audioService;
    /**
     * Non-null only after the cache connection arrives; while it is null, the context-menu cache
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Started on every cache connection and cancelled in onStop before the cache service is
     * unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A non-null receiver means it is registered; onStart registers each receiver only while its
     * field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingDialog;
    /**
     * Playback views, looked up when first needed.
     */
    private SeekBar seekBar;
    /**
     * serviceStarted is set as soon as a bind is requested, so a second onStart before the
     * connection arrives does not bind again; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Looked up on the first call to setCurrentTimeText; the progress updater and the blink
     * runnable use it.
     */
    private TextView currentTimeView;
    /**
     * Nulled in onStop and after each playTrack call; updatePlaybackUi treats null as "title not
     * yet shown" and fetches the now-playing text from the service.
     */
    private TextView trackTitleView;
    private boolean cacheBound;
    /**
     * Reconciles the activity with the playback service once it binds: it adopts or hands over the
     * playlist and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service instance is taken from the binder's serviceRef; the later null checks on
            // audioService cover the case where that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the buttons and the time display first, so they reflect what the service
            // is already doing before the playlists are reconciled.
            updatePlaybackUi();
            // A service paused on this same playlist resumes the blinking time display, as a
            // Paused state broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Two cases are handled. If the service has no playlist or an empty one, it receives
            // ours. If the service holds a playlist that matches ours, the activity switches to
            // the service's instance, so both share one current index and state, and the adapter
            // is pointed at it. A non-matching service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The same player type value 3 is set on the service at every hand-off in this
                    // activity.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter la = (AudioListAdapter) trackList.getAdapter();
                    if (la != null) {
                        la.setPlaylist(servicePlaylist);
                    }
                }
                // Because && binds tighter than ||, a track is started only when the service is
                // stopped, or when it is paused on a different playlist. For example, a service
                // paused on this playlist is left paused, and a service playing anything is not
                // interrupted.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist()) {
                        playTrack(autoPlayTrack);
                    }
                    // Both auto-play flags are cleared even when nothing was started, so the same
                    // request cannot fire again from updateTrackList.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist()) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Once the cache service binds, selects its data file, preloads this screen's cache file, and
     * then starts a CacheSyncTask over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The file is selected and the preload is requested before the sync task starts, so
            // the task checks items against loaded cache data.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio191291_cache.dat");
            // A new task is created for each connection because an AsyncTask can execute only
            // once; its activity field must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio191291.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Only the flags are reset here; the audioCacheService reference stays assigned.
            pendingDialog = null;
        }
    };
    /**
     * Polls the service position once a second. Each run reschedules itself only while the service
     * reports playing, so a pause or a stop ends the loop, and updatePlaybackUi starts it again. A
     * position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Rescheduled on the seek bar when there is one, otherwise on the time
                        // view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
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
     * Animation timing for blinking the current time display when paused.
     */

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible to the time view and then flips it; ticks are skipped
        // while the time view has not been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Switches for the context-menu entries: ringtone, notification and alarm start off, while
     * sharing from the row menu and from the options menu start on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Fixed analytics type string for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Analytics title taken from the activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191291_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for one item. With no title, the uri is used alone and any album,
     * artist or year is ignored. Otherwise present fields are added in parentheses, and a remote
     * item also gets its uri appended. For example, title "Song", album "Live", no artist, year
     * "1999" gives "Song (Live, 1999)". A null item gives an empty string. In every case the
     * result is passed through the listening_to format.
     */
    private String formatTrackText(AudioItem trackItem) {
        String trackText = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            // If we don't have a title yet, just use the basic filename (which might also be an URL)
            if (trackTitle == null || trackTitle.length() <= 0) {
                trackText = trackItem.uri != null
                        && trackItem.uri.length() > 0 ? trackItem.uri : "";
            } else {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title stays unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        // Album, then artist and year if present.
                        trackTitle = trackTitle + album;
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        // Artist, then year if present.
                        trackTitle = trackTitle + artist;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        // Only a year.
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                // For remote items the uri is appended after a space, even when a title is
                // present.
                if (trackItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + trackItem.uri;
                }
                trackText = trackTitle;
            }
        }
        // Every path, including a null item, ends in the listening_to format resource.
        trackText = getString(R.string.listening_to, trackText);
        return trackText;
    }

    /**
     * Builds the screen. It inflates the radio controls, wires the buttons, restores the saved
     * state, and then either builds the playlist now or leaves it to the playlist manager. Finally
     * it sets the volume stream, loads the ad and applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be obtained here, because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio191291_activity_title);
        // The music_controls stub is filled with radio_controls; with NO_ID as the inflated id,
        // the inflated root keeps the id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the stub has been inflated, because they belong to
        // the inflated layout.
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
        boolean autoPlay = true;
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // Resolved once; a later onCreate on the same instance keeps the existing value.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // The state is restored before the playlist decision below, because showingTrackInfo and
        // pendingTrack change the max age used for loading.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastLoadedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status text again at once, without waiting for a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // An AutoPlayTrack extra is honoured only on a fresh start, so recreating the activity
            // after rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlay is always true here, so a pending auto-play depends only on this being a fresh
        // launch that did not come from a notification.
        autoPlayPending = autoPlay && savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, the resource arrays decide. An expandable
        // playlist is loaded from its saved file in the background. Otherwise the playlist is
        // built here from the files, titles, descriptions and types arrays and shown at once.
        if (!Radio191291_PlaylistManager.isLoading(this)) {
            // Check for static playlist
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio191291_track_types,
                    R.array.Radio191291_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A max age of 86400000 ms (24 hours) normally applies; it drops to 0 while a
                // track info dialog is shown or a lookup is pending.
                long maxAge = showingTrackInfo || pendingTrack != null ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio191291/radio_playlist_682680_666623_191291";
                Playlist.PlaylistExpander expander = pe.withResources(this, R.array.Radio191291_track_files,
                        R.array.Radio191291_track_titles,
                        R.array.Radio191291_track_descriptions,
                        R.array.Radio191291_track_types);
                // Now configure the playlist
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Read before playlist is assigned, so the mode comes from the service or falls
                // back to SEQUENTIAL.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                updateTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio191291_track_types,
                        R.array.Radio191291_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio191291_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the title colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Apply theme colors to the playback controls.
     *
     * @param titleColor The title color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int titleColor) {
        // -1 means resolve the colour from the toolbar theme's text colour. If no toolbar theme is
        // set, this.titleColor keeps its previous value, initially the field default. Any other
        // value is stored as given.
        if (titleColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this,
                        toolbarTheme));
                this.titleColor = titleColor;
            }
        } else {
            this.titleColor = titleColor;
        }
        iconColor = this.titleColor;
        // The icon tint mixes the theme's text colour with the chosen title colour; without a
        // toolbar theme, it equals the title colour.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, toolbarTheme), this.titleColor);
        }
        // The play, pause and stop images are tinted, and the track title and current time texts
        // are coloured, all with titleColor; each view is skipped if it is absent from the layout.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.titleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.titleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.titleColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.titleColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.titleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Every instance uses the shared audio_main layout, which holds the recycler, the ad container
     * and the music_controls stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called with the toolbar colours. A bgColor of -1 leaves the control bar background
     * unchanged; titleColor is passed on to applyThemeColors, where -1 again means take it from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * Saves everything needed to rebuild the track info dialog and the refresh state. The string
     * fields are written even when null, so a restore reads null back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastLoadedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; when the key is
        // missing, onCreate restores 0 through its default.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Persists the list scroll position and playlist state on every pause, which updateTrackList
     * reads back on the next adapter setup.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Cancels an outstanding info lookup and drops the pending track and the service reference
     * before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks the instance as retained before delegating; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services unless a bind is already bound or requested, registers the three local
     * receivers if they are not registered, and then refreshes the playback UI from any service
     * that is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read the preferred player type.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // The START action carries PLAYER_TYPE 3; BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * The order matters. An expandable playlist is saved first, unless the manager is busy. The
     * cache sync task is cancelled before the cache service it works on is unbound. Then the audio
     * service is unbound, the receivers are unregistered, the cached views are dropped, and the
     * refresh animation is cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Radio191291_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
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
            // serviceStarted is cleared together with serviceBound, so the next onStart binds
            // again.
            serviceStarted = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Request codes 1, 2 and 3 are the sound types that setSoundWithPermission passes in; a grant
     * sets the pending item as ringtone, notification sound or alarm respectively.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Other request codes go to the base class; the pending sound fields below are still
            // cleared for every code.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        // Cleared after every result, including denial or an empty result from a cancelled
        // request.
        pendingSoundType = -1;
        pendingItemId = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED manager status triggers a fresh expansion, and a
     * SAVED status reloads the saved file with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Radio191291_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * First step of the sound chain: needs WRITE_EXTERNAL_STORAGE. If the permission is missing,
     * it shows a rationale dialog or asks directly; the request code is the sound type, so
     * onRequestPermissionsResult can switch on it. If the permission is already granted, sound
     * type 1, 2 or 3 maps to ringtone, notification or alarm at once.
     */
    private void setSoundWithPermission(int soundType, int itemId) {
        pendingSoundType = soundType;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    // The positive button reuses pendingSoundType as the request
                                    // code, because this listener runs later than the call that
                                    // stored it.
                                    case Dialog.BUTTON_POSITIVE:
                                        // The user agreed, request the permission.
                                        ActivityCompat.requestPermissions(
                                                Radio191291.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancelled out of dialog.
                                        pendingSoundType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelled out of dialog.
                                pendingSoundType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No rationale needed, request the permission directly.
                ActivityCompat.requestPermissions(Radio191291.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Permission granted previously
            switch (soundType) {
                case 1:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the direct path too, so a later permission result cannot reuse this
            // request.
            pendingSoundType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Hands the selected track to the SetRingtoneService.
     *
     * @param trackIndex The playlist index of the track.
     * @param soundType  The RingtoneManager sound type.
     */
    private void setSoundFromItem(int trackIndex, int soundType) {
        // Runs these checks in order, each showing its own toast and returning on failure:
        // external storage mounted, playlist present, index valid with an item, not a live stream,
        // and telephony present for ringtones. After all checks pass, it starts SetRingtoneService
        // with the item, the playlist folder and the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                } else {
                    trackItem = null;
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds are set without
                    // it.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Show a confirmation dialog for anything that has no need for special display objects.
     *
     * @param message           The message in the dialog.
     * @param clickListener     The click listener.
     * @param cancelListener    The cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so each caller tells yes from no by the which
        // argument; dismissing the dialog goes to the cancel listener instead.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setMessage(message).setPositiveButton(R.string.yes, clickListener)
                .setNegativeButton(R.string.no, clickListener).setOnCancelListener(cancelListener);
        dlgBuilder.create().show();
    }

    /**
     * Sets up or refreshes the track list adapter and handles a pending auto-play.
     */
    private void updateTrackList() {
        // On the first call, creates the adapter with this activity as its three listeners; later
        // calls swap the playlist into the existing adapter. It then scrolls to the saved
        // listIndex (default 0) and, once a service is bound, runs any pending auto-play as
        // onServiceConnected does.
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio191291));
        } else {
            AudioListAdapter la = (AudioListAdapter) trackList.getAdapter();
            if (la != null) {
                la.setPlaylist(playlist);
            }
        }
        SharedPreferences app = getPreferences(MODE_PRIVATE);
        if (app != null) {
            int listIndex = app.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Now check if an immediate play is requested.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Checks the same thing as isPlayingThisPlaylist in onServiceConnected: whether
                // the service playlist matches ours. The play rule is also the same: start only
                // when the service is stopped, or paused on another playlist.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns here; both branches above fall through
                // to clear autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge The maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON file unless it is older than maxAge. The outcome
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver answers
        // the latter with an expansion.
        Intent reloadIntent = new Intent("com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.action.LOAD", null,
                this, Radio191291_PlaylistManager.class);
        reloadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
                "Radio191291_playlist.json");
        reloadIntent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(reloadIntent);
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The intent carries only the file name, so the playlist is handed over through the
        // manager's static current-playlist slot before the service starts.
        Intent saveIntent = new Intent("com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.action.SAVE", null,
                this, Radio191291_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
                "Radio191291_playlist.json");
        Radio191291_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Receives a lookup result, clears the task and the pending track at once, and posts the UI
     * work to the handler. The posted work replaces progress dialog 3 with info dialog 2. Artist,
     * album and year are always cleared, so those rows stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (_handler != null) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info != null) {
                        // The empty sentinel is detected by identity with TrackInfo2.empty(). When
                        // it is seen, or the info is null, only the item title and description are
                        // kept and the trackInfoShoutcast text stays empty.
                        if (info != TrackInfo2.empty()) {
                            String trNewLine = System.getProperty("line.separator");
                            // A non-empty song title is placed below the item title after a blank
                            // line, for example "Station", blank line, "Current song".
                            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title
                                    + trNewLine + trNewLine
                                    + info.getSongTitle() : item.title;
                            // The status line reads online when status is non-zero. Then come
                            // lines for current and unique listeners, peak listeners, max
                            // listeners and bitrate, joined by the platform line separator.
                            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + trNewLine
                                    + getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners) + trNewLine
                                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + trNewLine
                                    + getString(R.string.metadata_max_listeners, info.maxListeners) + trNewLine
                                    + getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoShoutcast = "";
                    }
                    // A fresh result always opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    // True if the url differs from the last loaded one.
    private boolean isNewUrl(String url) {
        // A null url counts as not new, as does one equal to lastLoadedUrl.
        return url != null && !url.equals(lastLoadedUrl);
    }

    /**
     * Managed dialog factory: id 2 is the track info dialog, and id 3 is the indeterminate
     * "getting track info" progress dialog. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // track info
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                Dialog infoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return infoDialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) builds it again and starts a new lookup through
                // onPrepareDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every show. For id 2, it fills the info views from the cached strings. For id 3, it
     * starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title text.
                        String title = trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View viewTag = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View viewLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each section (artist, album, year, trackInfoShoutcast, description) follows
                    // one rule: its heading, divider line and text are visible only when the value
                    // is non-empty, and GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (viewTag != null) {
                            viewTag.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewTag != null) {
                            viewTag.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewTag = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (viewTag != null) {
                            viewTag.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewTag != null) {
                            viewTag.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewTag = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (viewTag != null) {
                            viewTag.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewTag != null) {
                            viewTag.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewTag = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (viewTag != null) {
                            viewTag.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewTag != null) {
                            viewTag.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewTag = trackInfoView
                            .findViewById(R.id.description_heading);
                    viewLine = trackInfoView
                            .findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (viewTag != null) {
                            viewTag.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is restored in a post, so it runs after the dialog's
                                // pending layout rather than during prepare; it is restored only
                                // when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (viewTag != null) {
                            viewTag.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Nothing to look up, for example after a restore that had no pending track. The
                // dialog is removed, with a toast, through a post rather than during prepare.
                if (pendingTrack == null) {
                    if (_handler != null) {
                        _handler.post(new Radio191291ErrorRunnable(this));
                    }
                    return;
                }
                final AudioItem item = pendingTrack;
                // Live streams use StreamInfoTask, but only when the uri differs from
                // lastLoadedUrl; for the same uri, an empty info result is shown directly, without
                // a network call.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingTrack = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(
                                new Radio191291TrackLoadListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    break;
                }
                pendingTrack = item;
                TrackInfoCallback listener = new Radio191291InfoCallback(this, item);

                // An asset is opened through the AssetManager, with the playlist folder prepended
                // when it is set. For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(
                            listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String url = item.uri;
                        String url2 = playlist != null ? playlist.folder : null;
                        if (url2 != null && !"".equals(url2)) {
                            url = url2 + "/" + url;
                        }
                        assetInfoTask.execute(getAssets()
                                .openFd(url));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (_handler != null) {
                            _handler.post(new Radio191291ResetRunnable(this, item));
                        }
                    }
                } else {
                    // Any other item is looked up remotely by its uri.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
                            listener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(item.uri);
                }
                break;
        }
    }

    /**
     * Inflates the radio options menu. When shareInMenu is set, Share is pinned to the action bar
     * with its icon; otherwise it is removed. The refresh item is kept only when needRefreshAction
     * is set, and it is stored so the refresh animation can attach to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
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
        // Initialize the refresh icon - if possible
        refreshMenuItem = null;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before this menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies a shuffle mode to the local and the service playlist and saves it.
     *
     * @param shuffleMode The new shuffle mode to apply..
     * @param message     Message to display.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the mode on the local playlist and on the service's playlist, which may be the same
        // object. It then stores the mode name under PLAYLIST_MODE in the shared audio
        // preferences, with a synchronous commit. A toast appears only for a non-empty message.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences app = getAppPreferences();
        if (app != null) {
            SharedPreferences.Editor editor = app.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist and saves it.
     *
     * @param repeatMode The new repeat mode to apply.
     * @param message    Message to display.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Goes through the service's setter rather than its playlist, then updates the local
        // playlist and stores the mode name under REPEAT_MODE; a toast appears only for a
        // non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences app = getAppPreferences();
        if (app != null) {
            SharedPreferences.Editor editor = app.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, so playback of another playlist still shows Play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisList = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the control bar. Play, pause and stop send service actions. Previous and next go to
     * the service when it plays this playlist; otherwise they only move the local cursor and
     * redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the playlist to the service before the intent, and asks for the
                    // playlist's current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggling depends on the mode returned by getShuffleMode: SEQUENTIAL turns
                // shuffle on, and any other mode turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Items that set handled return true. All others, including both shuffle items and repeat
     * items selected without a playlist, are passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the expansion, because the new playlist goes
                // back through updateTrackList, which scrolls to the saved index.
                saveListState();
                // Start refresh animation, then reload the playlist.
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Share prefers the service's now-playing text, skipped when it equals the
                // no_track placeholder, plus the uri of a remote track. Otherwise it uses the
                // formatted current playlist item. If both are empty, it falls back to the app
                // name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String appTitle = AppInfo.getAppName(this, appNameId);
                    shareText = getString(R.string.listening_to, appTitle);
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(sendIntent);
                handled = true;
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

    /**
     * Positions the playlist first, so the service receives it already pointing at the track. A
     * track missing from the adapter stops here after the index change. If the service is not
     * bound yet, binding uses the same intent, and the UI update waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter a = (AudioListAdapter) trackList.getAdapter();
        AudioItem track = a != null ? a
                .getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi fetch the title from
            // the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * True only when a service is bound, a playlist exists, and the two playlists match.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Only valid indices get a menu. Each entry's group id selects the action and its item id is
     * the track index: 6 is info, 1 is ringtone (also needs telephony), 2 is notification, 3 is
     * alarm, and 4 is share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 goes to the base class; otherwise the group id picks the action and the item id
     * is the track index. Every case that breaks still reaches the final return true, so the
     * selection counts as consumed even when no action ran.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Only records the track and opens progress dialog 3; onPrepareDialog
                        // starts the lookup that eventually replaces it with dialog 2.
                        pendingTrack = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Sound actions first need the write-settings permission (API 23 and later).
                    // Without it, the user is sent to the system screen, and onActivityResult
                    // resumes the chain with the stored pending values.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String shareText = formatTrackText(trackItem);
                            if (shareText.length() == 0) {
                                String appTitle = AppInfo.getAppName(this, appNameId);
                                shareText = getString(R.string.listening_to,
                                        appTitle);
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            // Group 12 queues a download through the bound cache service, or sends a DOWNLOAD
            // intent with AUTOPLAY false when none is bound; live streams and non-downloadable
            // items are skipped.
            case 12: // download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Group 11 downloads the track and then plays it. The play request is wrapped in a
            // PendingIntent with the playlist id, the manager action prefix, the title and a
            // pending LOAD intent, so the service can reload this playlist when the download
            // finishes.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. Because
                        // of this, the platform does not treat it as a match for an earlier
                        // PendingIntent with equal intent data and hand back that one instead.
                        int requestCode = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio191291_PlaylistManager.getActionPrefix());

                        if (title != null && ! title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);

                        Intent loadPlaylistIntent = Radio191291_PlaylistManager.createLoadIntent(this,
                                "Radio191291_playlist.json");
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Group 19 deletes the cached file directly, or through a DELETE intent when no cache
            // service is bound.
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev666623.app682680.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Group 13 cancels a download only when the cache service is bound; there is no intent
            // fallback.
            case 13: // clear
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            // Pause and stop apply only when the service plays this playlist and the chosen row is
            // its current track; for other rows nothing is sent.
            case 16: // pause
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17: // stop
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 14: // play
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Group 18 resets progress. If the row is the service's current track, playback stops
            // first and its progress is zeroed when the cache service is bound; any other row is
            // reset only through a bound cache service. The list is redrawn only after an actual
            // reset.
            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter list = trackList.getAdapter();
                        if (list != null) {
                            list.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Registered in onStart for the player's state, position, now-playing text, track and error
     * broadcasts; every broadcast is ignored unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Only handle events for this playlist.
                return;
            }
            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for null
                // or unknown text. Preparing and Stopped reset the seek bar and the time, Playing
                // refreshes from the service, and Paused starts the blink; every state except
                // Paused stops the blink and makes the time visible.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is cleared unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so row indicators follow the
                // player.
                RecyclerView.Adapter la = trackList
                        .getAdapter();
                if (la != null) {
                    la.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // A missing SEEK_POSITION extra counts as 0, which is shown as the formatted time
                // for 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, any
                // other text is blanked, unless the current title is null or already the
                // placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, clear the text unless no track is shown.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                String msg = intent
                        .getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. It sets the title only while the title
     * view is unset, shows the position, starts the one-second updater while playing, and sets the
     * play and pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // A position of -1 is shown as "0:00".
                    setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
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
    }

    /**
     * Registered for the ringtone-set and error broadcasts; neither action changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing - Ringtone was set.
            } else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Takes over the playlist and stops the refresh animation when the playlist manager reports back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Adopts the playlist that the manager leaves in its static slot. LOADED and EXPANDED both
         * reset repeat to OFF, keep the shuffle mode, pass the playlist to the service, and
         * refresh the list. NOT_LOADED triggers an expansion. ERROR_EXPANDING ends the refresh
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service follows the new playlist only
                // if it had none, or if its playlist matched the old one.
                boolean syncPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old playlist is still assigned, so the user's shuffle choice
                // carries over to the new playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist synchronizedPlaylist = Radio191291_PlaylistManager.getCurrentPlaylist();
                if (synchronizedPlaylist != null) {
                    playlist = synchronizedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylistInService(playlist);
                    updateTrackList();
                    // Only a loaded playlist is written back here; an expansion is saved by the
                    // manager itself, because reloadPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylist();
            } else if ("com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio191291_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylistInService(playlist);
                    updateTrackList();
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the animation cannot stay
                // on.
                stopRefreshAnimation(); // We were waiting for this.
            } else if ("com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing - Playlist was saved.
            } else if ("com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, because valueOf
                    // throws on unknown text; a missing extra is skipped.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Since it failed, clear the animation
                            stopRefreshAnimation();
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

    /**
     * Before API 23, apps could write system settings without this runtime check, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then asks for confirmation. Yes opens the system write-settings screen
     * for this package with request code 50; No or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int soundType, final int itemId) {
        pendingSoundType = soundType;
        pendingItemId = itemId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Open the system screen for the write settings permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Cancelled out of dialog.
                                pendingSoundType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled out of dialog.
                        pendingSoundType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * For request code 50, the permission is checked again through canWriteSettings, because that
     * screen returns no usable result. If it is granted with a complete pending request, the
     * storage step continues; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean granted = canWriteSettings();
                if (granted) {
                    if (pendingSoundType != -1 && pendingItemId != -1) {
                        setSoundWithPermission(pendingSoundType, pendingItemId);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores null or empty text; otherwise it creates the single toast on first use and re-shows
     * it with the new text.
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

    private void replacePlaylistInService(Playlist localPlaylist) {
        // Hands the new playlist to the service, keeping the current track when it matches.
        if (audioService != null && localPlaylist != null) {
            // When the service already holds a different playlist that matches, the current track
            // carries over. The service's index is kept if it points at the item being played.
            // Otherwise the item is searched in the new list, first by indexOf and then by uri.
            // For example, a service index of 2 while the playing item sits at 4 in the new list
            // gives 4.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != localPlaylist) {
                    // A different, non-matching service playlist is left as it is, and nothing is
                    // handed over.
                    if (!servicePlaylist.matches(localPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = localPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = localPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (localPlaylist.isValidIndex(index)) {
                        localPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // it is the same instance.
                localPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(localPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Saves the first fully visible list position and the playlist state.
     */
    private void saveListState() {
        // Writes listIndex, the playlist's player state and its current track to this activity's
        // private preferences; updateTrackList reads listIndex back from the same file.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so it is stored as
            // 0.
            if (index == -1) index = 0;
            SharedPreferences app = getPreferences(MODE_PRIVATE);
            if (app != null) {
                SharedPreferences.Editor editor = app.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * A named preferences file separate from the activity-private one, holding the PLAYLIST_MODE
     * and REPEAT_MODE settings.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Overrides without calling super, so the base class handling for this callback does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Start the reload playlist animation, if the UI is ready
     * otherwise set a variable so it will start when it's ready
     */
    private void startRefreshAnimation() {
        // Replaces the refresh icon with the refresh_progress layout and clears the request;
        // without the menu item, it only records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain icon by removing the action view, and always clears the request, so a
     * menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager's static slot with an empty-sourced playlist carrying this screen's path,
     * id and modes. It then requests an EXPAND from the four resource arrays, with saving
     * afterwards, and starts the refresh animation. The result arrives as PLAYLIST_EXPANDED.
     */
    private void reloadPlaylist() {
        Intent reloadIntent = new Intent(
                "com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio191291_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio191291/radio_playlist_682680_666623_191291";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();
        Radio191291_PlaylistManager.setCurrentPlaylist(pe.build());
        reloadIntent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio191291_track_files);
        reloadIntent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio191291_track_titles);
        reloadIntent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio191291_track_descriptions);
        reloadIntent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio191291_track_types);
        reloadIntent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
                "Radio191291_playlist.json");
        reloadIntent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(reloadIntent);
        startRefreshAnimation();
    }

    /**
     * Fallback order: the local playlist's mode, then the bound service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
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

    /**
     * statusText is stored even when the view is missing, so the text is saved and restored with
     * the activity state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time view on first use and sets the text only when the view exists in the
     * layout.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * Checks the cache state of each playlist item against the cached files
     * and the player state in the background.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Object, Object> {
        /**
         * Assigned by cacheConnection before execute; the background pass reads the activity's
         * playlist and services through this reference.
         */
        Radio191291 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled, reported changes, and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean redraw = (Boolean) result;
            if (!isCancelled() && redraw.booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter la = activity.trackList.getAdapter();
                if (la != null) {
                    la.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs off the main thread over every playlist item. It corrects download flags that
         * disagree with the files on disk. When a service is bound, it also re-queues queued items
         * and rewrites play states. It checks for cancellation before each item and returns the
         * changes found so far.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist localPlaylist = activity.playlist;
            boolean refreshDisplay = false;
            if (localPlaylist != null && activity.audioCacheService != null) {
                // See if our cache settings permit caching, and whether or not we can queue
                boolean permitCaching = CacheSettings
                        .isCacheEnabled();
                boolean allowQueued = CacheSettings
                        .isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean thisPlaylist = activity.playlist
                            .matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used for the
                    // comparison; isCurrent then matters only together with thisPlaylist.
                    AudioItem item = thisPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            return new Boolean(refreshDisplay);
                        }
                        AudioItem it = activity.playlist.getItem(i);
                        if (it != null) {
                            String from = it.uri;
                            boolean isCurrent = it.isSameAs(item);
                            if (activity.audioCacheService.isDownloaded(from)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(from);
                                // An item marked downloaded keeps that mark only while caching is
                                // enabled and its cached file exists; otherwise the mark is
                                // removed and a redraw is requested.
                                if (cacheItem.downloaded) {
                                    // A downloaded item needs its cached file.
                                    boolean valid = permitCaching
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (!valid) {
                                        activity.audioCacheService.setItemDownloaded(
                                                from, false);
                                        refreshDisplay = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = permitCaching
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (valid) {
                                        activity.audioCacheService.setItemDownloaded(
                                                from, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(from,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refreshDisplay = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are queued again only when auto download is
                                // enabled, and never for live streams or non-downloadable items.
                                if (allowQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (it.isDownloadable() && !it.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(it.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // Only the current item of the playing playlist may stay playing.
                                    if (!thisPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(from,
                                                CacheItem.CacheState.STOPPED);
                                        refreshDisplay = true;
                                    }
                                }
                            }
                            // Only the service's current track of this playlist continues past
                            // here. It is marked STREAMING or PLAYING while the service plays, and
                            // PAUSED while it is paused.
                            if (!thisPlaylist || !isCurrent) {
                                continue;
                            }
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(
                                        from,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING);
                                refreshDisplay = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(from,
                                        CacheItem.CacheState.PAUSED);
                                refreshDisplay = true;
                            }
                        }
                    }
                } else {
                    // If the audio service isn't active, we skip the Now Playing checks
                    final int len = activity.playlist.size();
                    // Without a bound service, only the download flag checks above run; no play
                    // state is changed.
                    for (int i = 0; i < len; ++i) {
                        // Bail if we cancelled.
                        if (isCancelled()) {
                            return new Boolean(refreshDisplay);
                        }
                        AudioItem it = activity.playlist.getItem(i);
                        if (it != null) {
                            String from = it.uri;
                            if (activity.audioCacheService.isDownloaded(from)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(from);
                                if (cacheItem.downloaded) {
                                    // A downloaded item needs its cached file.
                                    boolean valid = permitCaching
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (!valid) {
                                        activity.audioCacheService.setItemDownloaded(
                                                from, false);
                                        refreshDisplay = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = permitCaching
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (valid) {
                                        activity.audioCacheService.setItemDownloaded(
                                                from, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(from,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refreshDisplay = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed for onPostExecute, which casts the result back to Boolean.
            return new Boolean(refreshDisplay);
        }
    }
}
