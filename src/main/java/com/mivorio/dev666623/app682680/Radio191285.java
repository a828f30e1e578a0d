/*
 * Runs a radio playlist screen. It builds a list of audio items or loads one, shows it in a
 * RecyclerView, and sends playback commands to a bound AudioService as start-service intents,
 * while a bound AudioCacheService tracks downloaded files. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes each of these steps. The connection
 * callbacks and the playlist-manager receiver compare the activity's playlist with the one the
 * service holds, keep one copy, and may auto-play a track. Service state, position and text
 * broadcasts drive the controls. A track-info dialog runs one background task per request, and its
 * text and scroll offset survive recreation through the saved-instance bundle.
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

/**
 * The activity handles clicks on its own play, pause and stop buttons. It also serves as the list
 * adapter's item-click and context-menu listener, so row taps reach onItemClick and long-press
 * menus are built in onCreateItemContextMenu.
 */
public class Radio191285 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance. It is used only by isParentReachable, which asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved under StatusText so the title can be restored after recreation, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every control
     * path tests it for null first, because clicks and broadcasts can arrive before the connection
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True only between the cache connection's onServiceConnected and either onServiceDisconnected
     * or the unbind in onStop. onStop uses it to decide whether an unbind is needed.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created fresh on each cache-service connection and cancelled in onStop, so a sync never
     * outlives the binding whose service it reads.
     */
    private CacheSyncTask metadataTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the live
     * view, showTrackInfo resets it to 0 for new content, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the dialog's content. applyTrackInfo fills them, onPrepareDialog
     * shows each non-empty one in its own section, and the bundle carries all of them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is saved as GettingTrackInfo, so after
     * recreation onCreate treats the dialog as still showing, and it is cleared when a result
     * arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is kept so the progress dialog's cancel listener and onDestroy
     * can stop it with cancel(true).
     */
    TrackInfoTask pendingTask;
    /**
     * hasNewHtml compares a live stream's uri against this value and skips the stream fetch when
     * they match. In this class it is only restored from and saved to the bundle. It is volatile
     * because the value may be touched from more than one thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager to expand them. It decides whether
     * onRestart reloads and whether onStop saves through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. It asks for track 0 to be
     * auto-played once the service and the playlist are both available, and is cleared after that
     * attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed.
     * onCreateOptionsMenu then attaches the spinner, and the flag is saved so this still works
     * after recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. onPrepareDialog fills the
     * dialog only when this is set, and the dialog's OK and cancel actions clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It may be replaced by the service's instance in
     * onServiceConnected, or by the manager's instance in PlaylistManagerReceiver, so other code
     * should not hold on to an older reference.
     */
    private Playlist playlist;
    private CacheSession cacheHelper;
    /**
     * The view fields below are found lazily with findViewById. onStop clears trackTitleView and
     * seekBar, and playTrack clears trackTitleView, so the next update finds them again and
     * rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved. onCreate fills it once from AppInfo, and it names the app in
     * share text when no track text is available.
     */
    int appNameId;
    /**
     * pendingPermissionType and pendingRequestCode carry a ringtone request across permission
     * dialogs and the settings screen. The type is 1, 2 or 3 (ringtone, notification, alarm), the
     * code is the playlist index, and -1 in both means nothing is pending.
     */
    private int pendingPermissionType;
    private int pendingRequestCode;
    private PlayerType playbackMode;
    /**
     * A single Toast reused by showToast, so quick repeated toggles replace the shown text instead
     * of queueing several toasts.
     */
    private Toast toast;
    private int toolbarThemeColor;
    private int toolbarTintDark;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
     * is called, so onStart and playTrack do not bind twice while the connection is still pending.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * The blinker flips this flag on each tick, so the elapsed-time view alternates between
     * visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that constructed the activity. Task
     * callbacks route dialog work through it via showTrackInfo and onPrepareDialog.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index to auto-play, taken from the launch intent's AutoPlayTrack extra; -1 means none.
     * It takes priority over autoPlayPending and is cleared after the first attempt, so a later
     * rebind does not replay it.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Runs the toggle below while playback is paused; startBlinking and stopBlinking drive it.
     */
    private BlinkTimer blinker;
    /**
     * Refreshes the seek bar and the elapsed time once a second. updatePlaybackUi first schedules
     * it, and it reposts itself only while the service reports isPlaying, so it stops after a
     * pause or stop.
     */
    private Runnable progressRunnable;

    /**
     * Sets the sentinels: -1 for unresolved ids and for no pending permission or auto-play, and
     * stream as the default player type. It also creates the two service connections and the two
     * runnables that every later lifecycle step uses.
     */
    public Radio191285() {
        super();
        this.appNameId = -1;
        this.pendingPermissionType = -1;
        this.pendingRequestCode = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.toolbarThemeColor = -536870913;
        this.toolbarTintDark = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Handles the AudioService binding. It saves the service, refreshes the controls, then
        // compares playlists and may auto-play.
        this.audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder service) {
                // The binder hands over the service through its serviceRef. The code below still
                // tests audioService for null before using it.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                Radio191285.this.updatePlaybackUi();
                // When the service is paused on this playlist, the elapsed time starts blinking
                // right away, so a rebind after rotation shows the paused state.
                if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Radio191285.this.startBlinking();
                }
                // Compares playlists. If the service holds none, or an empty one, it receives ours
                // without auto-starting. If it holds a matching one, the activity adopts the
                // service's instance so both share the current index and playback state.
                if (playlist != null && audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Radio191285.this.playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if (Radio191285.this.playlist.matches(playlist)) {
                        // Adopts the service's matching instance and hands it to the adapter, so
                        // the rows show the service's current track rather than a stale copy.
                        Radio191285.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(playlist);
                        }
                    }
                    // Auto-play runs only when the service is stopped, or paused on a different
                    // list, so audio already going is not cut off. For example, AutoPlayTrack=2
                    // with a stopped service calls playTrack(2). Both flags are then cleared
                    // whether or not a track was played.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
                            Radio191285.this.playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
                            Radio191285.this.playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
        // Handles the AudioCacheService binding. It selects and preloads the cache files, then
        // starts a CacheSyncTask against this activity.
        this.cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // These two calls run before the sync task starts, so the task begins only after
                // the service has been pointed at its cache files.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preloadCache("Radio191285_cache.dat");
                // The task's activity field must be set before execute, because doInBackground
                // reads every field through it.
                metadataTask = new CacheSyncTask();
                metadataTask.activity = Radio191285.this;
                metadataTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Clears the bound flag so onStop does not unbind a service that has already gone
                // away.
                cacheBound = false;
                cacheHelper = null;
            }
        };
        // Toggles the elapsed time on and off while playback is paused.
        this.blinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                // Switches between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the text's
                // layout space, so the controls next to the time do not shift while it blinks.
                if (currentTimeView != null) {
                    TextView textView = currentTimeView;
                    int n = blinkVisible ? 0 : 4;
                    textView.setVisibility(n);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Both branches do the same work. The only difference is which view schedules the next
        // run: the seek bar if it exists, otherwise the time text.
        this.progressRunnable = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int n = audioService.getPosition();
                        // A position of -1 from the service means none is known, so the text shows
                        // 0:00 instead of a formatted time.
                        if (n != -1) {
                            seekBar.setProgress(n);
                            Radio191285.this.setCurrentTime(TimeFormatter.format(n));
                        } else {
                            seekBar.setProgress(n);
                            Radio191285.this.setCurrentTime("0:00");
                        }
                        // Reposts only while playing. When playback pauses or stops, the chain
                        // ends after this run.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000L);
                        }
                    } else {
                        int n = audioService.getPosition();
                        if (n != -1) {
                            Radio191285.this.setCurrentTime(TimeFormatter.format(n));
                        } else {
                            Radio191285.this.setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Returns "radio_event", built by lower-casing "Radio" and adding the suffix.
     */
    private static String getAnalyticsEventName() {
        String radio = "Radio";
        return radio.toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. It returns the listening_to string with the title, then
     * a bracket of the non-empty album, artist and year in that order, then the uri if the item is
     * remote. For example, title "Song", empty album, artist "Band", year "1999" gives "Song
     * (Band, 1999)". With no title, only the uri is used.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String trackTitle2 = audioItem.title;
            if (trackTitle2 != null && trackTitle2.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasNonEmptyAlbum;
                boolean shouldAddArtist;
                boolean hasYear = false;
                StringBuilder result;
                if (album != null && album.length() > 0) {
                    hasNonEmptyAlbum = true;
                } else {
                    hasNonEmptyAlbum = false;
                }
                if (artist != null && artist.length() > 0) {
                    shouldAddArtist = true;
                } else {
                    shouldAddArtist = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The bracket is added only when at least one of album, artist or year is
                // non-empty. Commas go only between the parts that are present, so a year alone
                // gives "Song (1999)".
                if (hasNonEmptyAlbum || shouldAddArtist || hasYear) {
                    result = new StringBuilder();
                    result.append(trackTitle2 + " (");
                    if (hasNonEmptyAlbum) {
                        result.append(album);
                        if (shouldAddArtist) {
                            result.append(", " + artist);
                        }
                        if (hasYear) {
                            result.append(", ");
                            result.append(year);
                        }
                    } else if (shouldAddArtist) {
                        result.append(artist);
                        if (hasYear) {
                            result.append(", ");
                            result.append(year);
                        }
                    } else if (hasYear) {
                        result.append(year);
                    }
                    result.append(")");
                    trackTitle2 = result.toString();
                }
                // For remote items the uri is appended after a space, so the shared text includes
                // the stream address, for example "Song (Band) " followed by the uri.
                if (audioItem.isRemote()) {
                    if (trackTitle2.length() > 0) {
                        trackTitle2 = trackTitle2 + " ";
                    }
                    trackTitle2 = trackTitle2 + audioItem.uri;
                }
                trackTitle = trackTitle2;
            } else {
                trackTitle2 = audioItem.uri;
                if (trackTitle2 != null && trackTitle2.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        // The title is always placed inside the listening_to resource string, so even an empty
        // title still gives the template's fixed text.
        return this.getString(R.string.listening_to, trackTitle);
    }

    /**
     * Maps a ringtone type to its display string: 1 is ringtone, 2 is notification sound, 4 is
     * alarm sound. Any other value, including the pending type 3, throws IllegalArgumentException,
     * so callers must map pending type 3 to 4 first, as requestRingtonePermission and
     * onRequestPermissionsResult do.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Removes the spinner from the refresh item and clears progressPending, so a later
     * onCreateOptionsMenu does not bring the spinner back.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressPending = false;
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. A null uri gives false, so
     * onPrepareDialog shows empty stream info instead of starting a fetch.
     */
    private boolean hasNewHtml(String targetUri) {
        boolean b = false;
        if (targetUri != null && !targetUri.equals(this.lastBadHtml)) {
            b = true;
        }
        return b;
    }

    /**
     * Reports false only when a TelephonyManager exists and its phone type is PHONE_TYPE_NONE (0),
     * for example on a device without telephony. A missing manager counts as available.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist and passes the allowed age
     * in milliseconds. The result comes back through PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.action.LOAD", null, this, Radio191285_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191285_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Starts playing row n. It moves the playlist's current index, gives the whole playlist to the
     * service, and sends a play intent carrying the index. If the service is not yet bound, the
     * same intent is also used to bind, and onServiceConnected later refreshes the controls.
     */
    private void playTrack(int n) {
        if (this.playlist != null) {
            // The index moves even if the service is missing, so the row highlight and the Play
            // button's index follow the tap either way.
            this.playlist.setCurrentIndex(n);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        // Nothing is sent unless the adapter has an item at n and the service is bound. A tap that
        // comes before the connection only changes the local index.
        if ((adapter != null ? adapter.getItem(n) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch it again and write the
            // service's now-playing text for the new track.
            this.trackTitleView = null;
            // Binding flag 1 is BIND_AUTO_CREATE. bindRequested is set before the call so onStart
            // does not issue a second bind while this one is pending.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the check passes by default.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then asks the user. Yes opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there. No, any
     * other button, or cancelling, clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int n, int requestCode) {
        pendingPermissionType = n;
        pendingRequestCode = requestCode;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int n) {
                    // -2 is the negative button and -1 the positive one, because showConfirmDialog
                    // attaches this same listener to both.
                    switch (n) {
                        case -2: {
                            Radio191285.this.pendingPermissionType = -1;
                            Radio191285.this.pendingRequestCode = -1;
                            break;
                        }
                        // Only this branch leaves the pending values set, so onActivityResult can
                        // resume the request after the user returns from settings.
                        case -1: {
                            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                            Radio191285.this.startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            Radio191285.this.pendingPermissionType = -1;
                            Radio191285.this.pendingRequestCode = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    Radio191285.this.pendingPermissionType = -1;
                    Radio191285.this.pendingRequestCode = -1;
                }
            });
    }

    /**
     * The second step of setting a sound. Without storage permission it asks for it, showing a
     * rationale dialog first if Android recommends one, and uses the pending type as the request
     * code. With permission it sets the sound at once and clears the pending pair.
     */
    private void requestRingtonePermission(final int pendingType, final int n) {
        pendingPermissionType = pendingType;
        pendingRequestCode = n;
        // A result other than 0 (PERMISSION_GRANTED) means storage access is still needed. The
        // answer arrives in onRequestPermissionsResult under request code 1, 2 or 3.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int n) {
                            switch (n) {
                                case -2: {
                                    Radio191285.this.pendingPermissionType = -1;
                                    Radio191285.this.pendingRequestCode = -1;
                                    break;
                                }
                                case -1: {
                                    // The field holds the same value as pendingType at this point,
                                    // so the request code matches the type that
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(Radio191285.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio191285.this.pendingPermissionType);
                                    break;
                                }
                                default: {
                                    Radio191285.this.pendingPermissionType = -1;
                                    Radio191285.this.pendingRequestCode = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            Radio191285.this.pendingPermissionType = -1;
                            Radio191285.this.pendingRequestCode = -1;
                        }
                    });
            } else {
                // When no rationale is needed, the system prompt appears directly, with the same
                // type-as-request-code convention.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
            }
        } else {
            // Maps the menu's pending types to ringtone types: 1 to 1, 2 to 2, 3 to 4. Passing 3
            // unchanged would make getRingtoneTypeName throw.
            switch (pendingType) {
                case 1: {
                    this.setRingtone(n, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(n, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(n, 4);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Finds the time view on first use. If the layout has none, the call does nothing.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist (these may
     * be the same object), then stores its name under PLAYLIST_MODE. commit writes synchronously.
     * A toast appears only for a non-empty message, so menu callers that pass null stay silent.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // Saved in the shared AudioActivity preferences file rather than per-activity preferences.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Only the indicator button passes a message, so the toast confirms the change there and
        // nowhere else.
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service gets the mode through setRepeatMode and the
     * name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode e, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(e);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = e;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", e.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Checks in order, each failure showing a long toast: external storage mounted, a playlist
     * present, a valid index with an item, the item not a live stream, and a phone present unless
     * the type is not 1. For example, type 2 on a device without telephony still goes ahead.
     */
    private void setRingtone(final int n, final int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only the ringtone type (1) needs a phone. Notification (2) and alarm (4)
                        // are allowed on any device.
                        if (this.isPhoneAvailable() || n2 != 1) {
                            // Hands the item, the playlist folder and the type to
                            // SetRingtoneService. Its outcome is broadcast as RINGTONE_SET or
                            // ERROR, which SetRingtoneReceiver listens for.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", n2);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text before touching the view, so statusText is saved even when the title view
     * is missing.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The same click listener serves Yes and No, so it must tell them apart by the button id it
     * receives.
     */
    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(R.string.yes, onClickListener).setNegativeButton(R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Ignores null or empty text. The toast is created once with empty text and then re-texted for
     * each call.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * Called with a fetch result, possibly off the main thread. It clears the pending request at
     * once, then posts the dialog work to the handler: remove the progress dialog (3), fill the
     * fields, reset the scroll, and show the info dialog (2).
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Dialog calls go through the handler because the result can come from a task callback
            // rather than the UI flow.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio191285.this.removeDialog(3);
                    Radio191285.this.applyTrackInfo(audioItem, trackInfo2);
                    Radio191285.this.trackInfoScrollY = 0;
                    Radio191285.this.showingTrackInfo = true;
                    Radio191285.this.showDialog(2);
                    Radio191285.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream info. With info, the title becomes
     * the item title, a blank line, then the song title, for example "Jazz FM", blank line,
     * "Tune". A text block lists status, listeners, peak, maximum and bitrate. Without info, only
     * the title and description are set.
     */
    private void applyTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        String shoutcastText;
        // Compares by reference with TrackInfo2.empty(), so only that object, or null, takes the
        // no-info path.
        if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            final String stationName = trackInfo2.getSongTitle();
            // An empty song title leaves just the item title, with no trailing blank lines.
            if (stationName.length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + stationName;
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            final StringBuilder sb = new StringBuilder();
            // A non-zero status gives the online text, and 0 gives the offline text.
            sb.append(this.getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(lineSeparator);
            sb.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo2.currentListeners), Integer.valueOf(trackInfo2.uniqueListeners)));
            sb.append(lineSeparator);
            sb.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo2.peakListeners)));
            sb.append(lineSeparator);
            sb.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo2.maxListeners)));
            sb.append(lineSeparator);
            sb.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo2.bitrate)));
            shoutcastText = sb.toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections
        // for any info shown through this path.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * True only if the cache service is bound, the name is non-empty, and the file at the
     * service's path for that name exists on disk.
     */
    private boolean isCachedFilePresent(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Gives a playlist from the manager to the service while keeping the current position. If the
     * service holds a different instance that does not match, nothing changes. If it holds none,
     * the new playlist is set directly.
     */
    private void setPlaylistFromManager(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When both references are the same instance, no index mapping is needed and only
                // the playback state is copied.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it still points at the item being
                    // played. Otherwise the item is looked up in the new list by equality, then by
                    // uri. Example: the service plays a uri now at row 4 of the new list, so the
                    // index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets list rows show playing or paused for the current track
                // without waiting for a broadcast.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Both blink helpers allow for a missing blinker.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Forces the time back to VISIBLE, because the blinker may have stopped on an invisible tick.
     * If the time view has not been found yet, the blinker is not stopped either.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Finds the seek bar on first use, then puts it and the time back to zero, as after a Stopped
     * state.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * The pause button shows only when b is true and the service holds this playlist. Otherwise
     * the play button shows. The hidden one is GONE (8), so the two share the same space.
     */
    private void updatePlayPauseButtons(boolean b) {
        final int isPlayingPlaylist = ((b && this.isPlayingPlaylist()) ? 1 : 0);
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            final ImageButton playButton = this.playButton;
            int visibility;
            if (isPlayingPlaylist != 0) {
                visibility = 8;
            } else {
                visibility = 0;
            }
            playButton.setVisibility(visibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            final ImageButton pauseButton = this.pauseButton;
            int visibility;
            if (isPlayingPlaylist != 0) {
                visibility = 0;
            } else {
                visibility = 8;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Acts only when the service holds this playlist. It writes the title if the title view was
     * cleared, writes the elapsed time, starts the once-a-second refresh while playing, and
     * switches the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is written only after the view reference was cleared by playTrack or
                // onStop. Otherwise a broadcast-set title is kept.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.setCurrentTime("0:00");
                }
                // The first refresh runs one second later, and from then on progressRunnable keeps
                // itself going.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Routes the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * talk to the service through start intents, using the actions the service itself reports.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play pushes the whole playlist, then asks for the playlist's current index, or 0
                // if there is no playlist, with player type 3.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                    int currentIndex = 0;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio191285.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service holds this list, prev and next go through the service. Otherwise
                // only the local current index moves and the rows are redrawn, so the highlight
                // changes without any playback.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A two-way toggle. SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, each with a confirmation toast.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no playlist
                // the current mode counts as OFF, so the first tap selects ONE_TRACK.
                final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio layout; onCreate then swaps the radio controls into its ViewStub.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio191285_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * A toolbar colour of -1 means no colour, so the controls background keeps its theme colour.
     * The second value is applied to the control icons and text in every case.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(n);
    }

    /**
     * Picks the control colour: the given value, or, for -1, a primary colour taken from the
     * toolbar theme's text colour. It then tints the play, pause and stop icons with SRC_IN and
     * colours the title and time text.
     */
    private void applyToolbarColor(final int n) {
        // If the theme attribute resolves to 0, the colour from before is kept, which on the first
        // call is the constructor's initial value.
        if (n == -1) {
            final int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                this.toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, attr));
            }
        } else {
            this.toolbarThemeColor = n;
        }
        // toolbarTintDark starts as the control colour and is replaced by a theme-derived tint
        // only when the theme attribute exists.
        this.toolbarTintDark = this.toolbarThemeColor;
        final int attr2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr2 != 0) {
            this.toolbarTintDark = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, attr2), this.toolbarThemeColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarThemeColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.toolbarThemeColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 means the user is back from the write-settings screen. If the permission is
     * now granted and a request is pending, the flow moves on to the storage-permission step. If
     * not granted, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingRequestCode != -1) {
                    this.requestRingtonePermission(this.pendingPermissionType, this.pendingRequestCode);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the screen. It inflates the controls and wires the buttons, sets up the list,
     * restores dialog and menu state from the bundle, reads the auto-play inputs, then builds the
     * playlist directly or asks the manager to load it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio191285_activity_title);
        // The ViewStub is replaced by the radio control layout. setInflatedId(-1) leaves the
        // inflated root's own id in place, and the stub is hidden if inflation returns nothing.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that row changes do not resize the list itself.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance; the -1 sentinel from the constructor marks it as unset.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        // A local flag that also becomes true when a fetch was in progress at save time. Either
        // case makes the playlist load below use a maximum age of 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean booleanExtra = false;
        if (intent != null) {
            // AutoPlayTrack is read only on first creation. A recreated instance gets -1, so
            // rotation does not replay the launch track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            booleanExtra = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is armed only on a fresh launch that did not come from a
        // notification, so reopening through the notification leaves playback alone.
        if (savedInstanceState != null) {
            this.autoPlayPending = false;
        } else {
            this.autoPlayPending = !booleanExtra;
        }

        // When the manager is already loading or expanding, the activity does not start another
        // request. It waits for the manager's broadcast and only restores flags and the spinner.
        if (!Radio191285_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded through the manager; anything else is built at once
            // from the resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio191285_track_types, R.array.Radio191285_track_files);
            if (!this.playlistExpandable) {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio191285/radio_playlist_682680_666623_191285";
                final Playlist.PlaylistExpander withResources = playlistExpander.withResources(this, R.array.Radio191285_track_files, R.array.Radio191285_track_titles, R.array.Radio191285_track_descriptions, R.array.Radio191285_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshRecycler();
            } else {
                // needRefresh keeps the refresh menu item for expandable playlists.
                this.needRefresh = true;
                long maxAgeMillis;
                // With the track-info dialog showing or being fetched, the load passes a maximum
                // age of 0. Otherwise it passes 86400000 ms, which is 24 hours.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
        } else {
            // After recreation these flags come from the bundle. On a fresh create they are
            // recomputed from the resource arrays.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio191285_track_types, R.array.Radio191285_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // Shows the spinner if an expansion is running, or defers it until the menu exists.
            if (Radio191285_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Stores the display rotation at creation time in lastRotation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor to derive the control colour from the theme until a toolbar
        // swatch supplies one.
        this.applyToolbarColor(-1);
    }

    /**
     * Inflates the menu. The share item is forced into the action bar with value 2
     * (SHOW_AS_ACTION_ALWAYS) or removed. The refresh item is kept only when needRefresh is set.
     * Clearing refreshMenuItem when the item is removed makes updateRefreshAction defer the
     * spinner instead of using a stale item.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // If a spinner was requested before the menu existed, it is attached now that the refresh
        // item can be found.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Adds entries for a valid row only. The menu item id is the row index n and the group id
     * selects the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected reads both values back.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        // An invalid index adds nothing, so the menu ends up empty.
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the same check in setRingtone.
            if (this.ringtoneEnabled && this.isPhoneAvailable()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference. Unbinding itself has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The menu item id is a playlist index and the group id picks the action. An id of -1 goes to
     * the superclass. Every case that reaches break still returns true at the end, so those items
     * count as handled even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        // Groups 1 to 3 each need two permissions in sequence: first write-settings (through the
        // settings screen), then storage (through a runtime prompt). They differ only in the
        // pending type passed on.
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneEnabled) {
                    // If write-settings access is already granted, the flow goes straight to the
                    // storage check. Otherwise the settings screen comes first and
                    // onActivityResult continues the flow.
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            // Shares the row's describeTrack text as plain text through ACTION_SEND. A missing
            // item or playlist shows an error toast instead.
            case 4: {
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String describeTrack = this.describeTrack(item);
                            // An empty description falls back to "listening to" plus the app name.
                            if (describeTrack.length() == 0) {
                                describeTrack = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", describeTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Stores the item and shows the progress dialog (3). Its onPrepareDialog starts the
            // actual fetch, and the result arrives later in showTrackInfo.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Download then play. For a downloadable item that is not a live stream, a PLAY intent
            // for this row is wrapped in a PendingIntent and given to the cache service. A second
            // PendingIntent lets the playlist be reloaded by the manager.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that share a request code and have equal intents are
                        // merged by the platform, so reused codes could make one row's autoplay
                        // replace another's.
                        final int next = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String trackTitle = item.title;
                        final Intent intent6 = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);
                        intent6.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", itemId);
                        intent6.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent6.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent6.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191285_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent6.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", trackTitle);
                        }
                        // The LOAD intent for the saved playlist file is also wrapped, with its
                        // own fresh request code, and sent in the PLAY intent's extras.
                        final Intent loadIntent = Radio191285_PlaylistManager.createLoadIntent(this, "Radio191285_playlist.json");
                        intent6.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 means no update or cancel behaviour is requested for this
                        // PendingIntent.
                        final PendingIntent service = PendingIntent.getService(this, next, intent6, 0);
                        if (service != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts the
                            // service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, service);
                            } else {
                                final Intent intent7 = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent7.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
                                intent7.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                                intent7.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", service);
                                this.startService(intent7);
                            }
                            Radio191285.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Queues a download without autoplay. It calls the bound service if there is one, or
            // starts it with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item3.uri);
                            return true;
                        }
                        final Intent intent5 = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent5.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item3.uri);
                        intent5.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                        this.startService(intent5);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the selection does nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        this.audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;
            }
            // Both groups play the row the same way as a tap on it.
            case 14:
            case 15: {
                this.playTrack(itemId);
                Radio191285.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause (16) and stop (17) act only when the service holds this list and the row is
            // its current track, as explained in the comment inside the case.
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlayable = false;
                    // Pause and stop act only when the service holds this list and the item is
                    // the current track, so another list's playback is left alone.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        isPlayable = true;
                    }
                    if (isPlayable) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                }
                break;
            }
            // Same guard as pause, but sends the service's stop action.
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlayable = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        isPlayable = true;
                    }
                    if (isPlayable) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                }
                break;
            }
            // Resets a row's stored progress to 0. For the service's current track this first
            // stops playback directly through stopPlayback. For any other row only the progress is
            // reset, which needs the cache service.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    // Rows are redrawn only if something changed. Whether or not an adapter
                    // exists, the method ends by returning true.
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file, either through the bound service or through a DELETE
            // intent to the cache service.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item4.uri);
                            return true;
                        }
                        final Intent intent7 = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent7.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item4.uri);
                        this.startService(intent7);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled or skipped case above returns true here. Only an itemId of -1 or an
        // unknown group reaches the superclass.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Each case sets handled, and only unhandled items fall through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This screen always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position first, then asks the manager to rebuild the playlist. The
            // result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Radio191285.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The three repeat items work only when a playlist exists. Without one they fall
            // through to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Builds the share text. It prefers the service's now-playing text, unless that is
            // empty or equals no_track, and appends the uri of a remote current item. Otherwise it
            // describes the playlist's current row. As a last resort it uses the app name.
            case R.id.share: {
                String s = "";
                // hasCurrentTrack decides the source. If the service has no track, the local
                // playlist's current index is used even when the service holds another list.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.describeTrack(this.playlist.getCurrentItem());
                }
                // A result that is still empty gets the app-name fallback, so the SEND intent
                // always carries some text.
                String listening_to = s;
                if (s.length() == 0) {
                    listening_to = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listening_to);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The two shuffle items change the mode but leave handled false, so the superclass
            // also receives them.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Dialog 2 is the track-info dialog. It is built once, and its view is kept for
     * onPrepareDialog and onSaveInstanceState; OK and cancel clear showingTrackInfo. Dialog 3 is
     * the indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            // The inflated view lives in trackInfoView. Each later showDialog(2) reuses this
            // dialog, and only onPrepareDialog refreshes its text.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Radio191285.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio191285.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) creates
            // a new one and onPrepareDialog starts a new fetch.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Only a running task is cleaned up. Without one, the cancel just closes the
                // dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (Radio191285.this.pendingTask != null) {
                            Radio191285.this.pendingTask.cancel(true);
                            Radio191285.this.pendingTask = null;
                            Radio191285.this.pendingItem = null;
                            Radio191285.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    /**
     * Fills the info dialog (2) from the trackInfo fields, or starts the fetch for the progress
     * dialog (3). It runs on every showDialog, including the dialog restore after recreation.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // Fields are filled only while showingTrackInfo is true, so a dialog the user has already
        // dismissed is not filled again.
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle2;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackTitle2 = this.trackInfoTitle;
                    }
                    else {
                        trackTitle2 = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackTitle2);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, made of a heading, a divider line and text, is shown only
                // for a non-empty string and is otherwise GONE (8), so empty sections take no
                // space. The same pattern repeats for album, year, stream info and description.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(8);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(0);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(8);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(0);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(8);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(0);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(8);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(0);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(0);
                        // The scroll offset is restored only when a description is shown, because
                        // the scroll view only matters for that text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout. A scrollTo before the
                            // content is measured would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio191285.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(8);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
            }
        }
        else if (n == 3) {
            // Picks the fetch. A non-live item uses an AssetInfoTask for assets or a
            // RemoteInfoTask for other uris. A live stream uses a StreamInfoTask only when
            // hasNewHtml allows it, and otherwise shows empty info at once. Each callback reports
            // through showTrackInfo.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (!pendingItem.type.isLiveStream()) {
                    this.pendingItem = pendingItem;
                    final TrackInfoCallback trackInfoCallback = new Radio191285$16(this, pendingItem);
                    // Asset items are opened from the app's assets, under the playlist folder when
                    // one is set.
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask pendingTask = new AssetInfoTask(trackInfoCallback);
                        this.pendingTask = pendingTask;
                        try {
                            final String uri = pendingItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "Radio191285" and uri "a.mp3" give
                            // "Radio191285/a.mp3". A null or empty folder uses the uri alone.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            pendingTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ex) {
                            // When the asset cannot be opened, the pending request is cleared and
                            // the Radio191285$17 runnable is posted with the item.
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio191285$17(this, pendingItem));
                            }
                        }
                    }
                    else {
                        // Remote items are fetched by uri on the task's background thread.
                        final RemoteInfoTask pendingTask2 = new RemoteInfoTask(trackInfoCallback);
                        this.pendingTask = pendingTask2;
                        pendingTask2.execute(new String[]{pendingItem.uri});
                    }
                }
                else if (this.hasNewHtml(pendingItem.uri)) {
                    // The task is stored before execute, so a cancel in between can still reach
                    // it.
                    this.pendingItem = pendingItem;
                    final StreamInfoTask pendingTask3 = new StreamInfoTask(new Radio191285$15(this, pendingItem));
                    this.pendingTask = pendingTask3;
                    pendingTask3.execute(new String[]{pendingItem.uri});
                }
                else {
                    // With no fetch allowed, the dialog shows immediately with empty stream info,
                    // meaning the title and description only.
                    this.showTrackInfo(pendingItem, TrackInfo2.empty());
                }
            }
            else if (this.handler != null) {
                // A progress dialog without a pending item posts the Radio191285$18 runnable
                // instead of fetching.
                this.handler.post(new Radio191285$18(this));
            }
        }
    }

    /**
     * Request codes 1 to 3 are the pending types used by requestRingtonePermission. A first result
     * of 0 (PERMISSION_GRANTED) sets the sound for the stored row, with type 3 mapped to alarm
     * type 4. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestCode, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestCode, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestCode, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, so a denied request is
        // not resumed later.
        this.pendingPermissionType = -1;
        this.pendingRequestCode = -1;
    }

    /**
     * Only for expandable playlists. If the manager reports EXPANDED it expands again, and if
     * SAVED it reloads the saved file with a maximum age of 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Radio191285_PlaylistManager.getStatus(this);
            // Returns early so an expansion and a load are not both started.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Saves the list position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog contents, the pending fetch item, the title and the menu flags that
     * onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services once per start, registers the
     * three local receivers if absent, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // The two flags stop a second bind when onStart runs again before the first connection has
        // completed.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action and player type 3 travel in the bind intent. Binding flag 1 is the
            // same value as Context.BIND_AUTO_CREATE used for the cache bind.
            final Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null. onStop unregisters it and clears
        // the field, so every register has a matching unregister.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter4);
            }
        }
        // Updates the controls in case the service is already bound. Otherwise onServiceConnected
        // does it.
        this.updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds both services, unregisters the
     * receivers, and drops cached views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy stops this copy from overwriting a newer one
        // the manager is still writing.
        if (this.playlistExpandable && !Radio191285_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        // The sync task is cancelled before the cache service is unbound, so it stops working with
        // the service this binding provided.
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next start finds them again and updatePlaybackUi
        // rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Mode 0 is MODE_PRIVATE. The file name is shared, not tied to this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", 0);
    }

    /**
     * Fallback order: the activity's playlist, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True whenever the bound service holds a playlist matching ours, whether it is playing,
     * paused or stopped. Receivers and button logic use it as "the service is on this list".
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, scrolls to the saved
     * listIndex, then applies the same auto-play rules as onServiceConnected. If the service is
     * not bound yet, auto-play waits for the connection.
     */
    private void refreshRecycler() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio191285));
            }
            else {
                final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            // These are the per-activity preferences, where savePlaybackState writes listIndex. A
            // missing value scrolls to row 0.
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int int1 = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(int1);
                }
            }
            // Both objects must exist. Otherwise the auto-play flags stay set for
            // onServiceConnected to use.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
                    // Auto-play starts only if the service is stopped, or paused on a different
                    // list, so music already playing is not interrupted.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                }
                else if (this.autoPlayPending) {
                    final boolean sameAs2 = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs2)) {
                        this.playTrack(0);
                    }
                }
                else {
                    // No auto-play is requested, so both flags stay as they are.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to build the playlist from the resource arrays. The activity first gives it
     * a skeleton playlist with path, shuffle mode and id, then sends the resource ids, the file
     * name and save-after-expanding, and shows the spinner.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio191285_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio191285/radio_playlist_682680_666623_191285";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        // The skeleton is handed over through the manager's static slot before the service starts,
        // so the service can find it when it runs.
        Radio191285_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191285_track_files);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191285_track_titles);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191285_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191285_track_types);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191285_playlist.json");
        // After expanding, the manager also saves, so the next loadPlaylist within the age limit
        // can use the file instead of expanding.
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshAction();
    }

    // Shows the refresh progress now, or remembers to once the menu item exists.
    private void updateRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    /**
     * Puts the current playlist in the manager's static slot, then starts the SAVE action for the
     * JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.action.SAVE", null, this, Radio191285_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191285_playlist.json");
        Radio191285_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row under listIndex, and the playlist's player state name and
     * current index, in per-activity preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int int1 = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while the list is empty, so row 0 is
            // stored instead.
            if (int1 == -1) {
                int1 = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", int1);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
     * ignored.
     */
    @Override
    public void onItemClick(final int currentIndex) {
        if (currentIndex < 0) {
            return;
        }
        this.playTrack(currentIndex);
        Radio191285.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace the playlist, NOT_LOADED
     * starts an expansion, and ERROR hides the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // LOADED adopts the manager's playlist with repeat set to OFF and the current shuffle
            // mode, gives it to the service, redraws the list, saves it, and restores the paused
            // blink.
            if ("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs before this.playlist is replaced, so it compares the service's
                // list with the old activity playlist. The service gets the new one only if it
                // held none or that old one.
                boolean b = false;
                if (Radio191285.this.audioService != null && (Radio191285.this.audioService.getPlaylist() == null || Radio191285.this.audioService.getPlaylist().matches(Radio191285.this.playlist))) {
                    b = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the shuffle mode carries over from the old
                // playlist or the service.
                final Playlist.ShuffleMode playlistMode = Radio191285.this.getPlaylistMode();
                final Playlist currentPlaylist = Radio191285_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio191285.this.playlist = currentPlaylist;
                    Radio191285.this.playlist.repeatMode = repeatMode;
                    Radio191285.this.playlist.shuffleMode = playlistMode;
                    Radio191285.this.setPlaylistFromManager(Radio191285.this.playlist);
                    Radio191285.this.refreshRecycler();
                    Radio191285.this.savePlaylist();
                    if (b) {
                        Radio191285.this.audioService.setPlaylist(Radio191285.this.playlist);
                        Radio191285.this.audioService.playerType = 3;
                    }
                    Radio191285.this.updatePlaybackUi();
                    if (Radio191285.this.audioService != null && Radio191285.this.isPlayingPlaylist() && Radio191285.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio191285.this.startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the activity falls back to a full
                // expansion from the resource arrays.
                Radio191285.this.expandPlaylist();
            }
            else if ("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED does the same adoption as LOADED without saving again, since the expand
                // request already asked the manager to save. The spinner is hidden even if no
                // playlist came back.
                boolean b = false;
                if (Radio191285.this.audioService != null && (Radio191285.this.audioService.getPlaylist() == null || Radio191285.this.audioService.getPlaylist().matches(Radio191285.this.playlist))) {
                    b = true;
                }
                final Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode2 = Radio191285.this.getPlaylistMode();
                final Playlist currentPlaylist2 = Radio191285_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Radio191285.this.playlist = currentPlaylist2;
                    Radio191285.this.playlist.repeatMode = repeatMode2;
                    Radio191285.this.playlist.shuffleMode = playlistMode2;
                    Radio191285.this.setPlaylistFromManager(Radio191285.this.playlist);
                    Radio191285.this.refreshRecycler();
                    if (b) {
                        Radio191285.this.audioService.setPlaylist(Radio191285.this.playlist);
                        Radio191285.this.audioService.playerType = 3;
                    }
                }
                Radio191285.this.hideRefreshAction();
            }
            else if (!"com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a status name. Only ERROR_EXPANDING needs action, because that is
                // the only failure that leaves a spinner running.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio191285.this.hideRefreshAction();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives the audio service broadcasts. All of them are ignored unless the service holds this
     * playlist, so events for another list never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            // Maps each playback state to the controls, then redraws all rows so their icons
            // follow the state.
            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the new track's text and the pause button, stops blinking,
                    // and zeroes the progress.
                    case Preparing: {
                        if (Radio191285.this.audioService != null) {
                            Radio191285.this.setTrackTitle(Radio191285.this.audioService.getNowPlayingText());
                        }
                        Radio191285.this.updatePlayPauseButtons(true);
                        Radio191285.this.stopBlinking();
                        if (Radio191285.this.seekBar != null) {
                            Radio191285.this.seekBar.setProgress(0);
                        }
                        Radio191285.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets progress, shows play, and blanks the title unless it already
                    // reads no_track.
                    case Stopped: {
                        Radio191285.this.resetProgress();
                        Radio191285.this.updatePlayPauseButtons(false);
                        Radio191285.this.stopBlinking();
                        // A null statusText also leaves the title untouched.
                        if (Radio191285.this.statusText != null && !Radio191285.this.statusText.equals(Radio191285.this.getString(R.string.no_track))) {
                            Radio191285.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing lets updatePlaybackUi restart the once-a-second refresh and set the
                    // title if needed.
                    case Playing: {
                        Radio191285.this.updatePlaybackUi();
                        Radio191285.this.updatePlayPauseButtons(true);
                        Radio191285.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the blink that marks the pause.
                    case Paused: {
                        Radio191285.this.updatePlayPauseButtons(false);
                        Radio191285.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Always redrawn after a state change, so highlighted and playing rows stay
                // current.
                final RecyclerView.Adapter adapter = Radio191285.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only if it has been found, while the time text is
                // updated in both cases. A missing extra counts as 0.
                if (Radio191285.this.seekBar != null) {
                    final int intExtra2 = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    Radio191285.this.seekBar.setProgress(intExtra2);
                    Radio191285.this.setCurrentTime(TimeFormatter.format(intExtra2));
                }
                else {
                    final int intExtra3 = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    Radio191285.this.setCurrentTime(TimeFormatter.format(intExtra3));
                }
            }
            else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes no_track. Non-empty text that arrives while the
                // service is stopped becomes "" unless the title already reads no_track, so a
                // stopped player shows no stale track.
                String stringExtra2 = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                if (stringExtra2 == null || stringExtra2.length() == 0) {
                    stringExtra2 = Radio191285.this.getString(R.string.no_track);
                } else if (Radio191285.this.audioService != null && Radio191285.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio191285.this.statusText != null && !Radio191285.this.statusText.equals(Radio191285.this.getString(R.string.no_track))) {
                    // This keeps the blank title that the Stopped handler set.
                    stringExtra2 = "";
                }
                Radio191285.this.setTrackTitle(stringExtra2);
            }
            else if (!"com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title. A missing message changes nothing.
                final String stringExtra3 = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Radio191285.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. Every check in the task reads activity and
         * service state through it.
         */
        Radio191285 activity;

        /**
         * Runs on a background thread and returns whether any cache state changed. With the audio
         * service bound, it also marks the current track as playing, streaming or paused and moves
         * stale playing rows to stopped. Without it, only the downloaded flags are matched to the
         * files.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean b = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean b2 = CacheSettings.isCacheEnabled();
                final boolean b3 = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service holds another list, currentItem becomes AudioItem.empty(),
                    // so no row matches it and no row is marked current.
                    final boolean sameAs = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameAs) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    // The loop checks isCancelled on each pass, so cancelling in onStop stops it
                    // between items.
                    for (int size = this.activity.playlist.size(), i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean sameTrack = item.isSameAs(currentItem);
                            // A downloaded flag is kept only if caching is enabled and the file
                            // exists; otherwise it is cleared. A DOWNLOADED state without the flag
                            // gets the flag if the file exists, or goes back to NONE.
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem item2 = this.activity.audioCacheService.getItem(uri);
                                if (item2.downloaded) {
                                    if (!(b2 && this.activity.isCachedFilePresent(item2.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        b = true;
                                    }
                                }
                                else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Example: the state is DOWNLOADED and the flag is false, but
                                    // the file is present with caching on, so the flag is set and
                                    // the row shows as downloaded.
                                    if (b2 && this.activity.isCachedFilePresent(item2.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.CacheState state = item2.state;
                                // With auto-download on, a QUEUED item is sent to the download
                                // queue again, as long as it is downloadable and not a live
                                // stream.
                                if (b3 && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameTrack)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The service's current track is set to STREAMING or PLAYING while it
                            // plays, or PAUSED while paused. A stopped track keeps its earlier
                            // state.
                            if (sameAs && sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    b = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    b = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only downloaded flags and files are matched. The
                    // continue statements skip rows that are already consistent, so b is set only
                    // for rows that changed.
                    for (int size2 = this.activity.playlist.size(), j = 0; j < size2 && !this.isCancelled(); ++j) {
                        final AudioItem item3 = this.activity.playlist.getItem(j);
                        if (item3 != null) {
                            final String uri2 = item3.uri;
                            if (this.activity.audioCacheService.isDownloaded(uri2)) {
                                final CacheItem item4 = this.activity.audioCacheService.getItem(uri2);
                                if (item4.downloaded) {
                                    if (b2 && this.activity.isCachedFilePresent(item4.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(uri2, false);
                                }
                                else {
                                    if (item4.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (b2 && this.activity.isCachedFilePresent(item4.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri2, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(b);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a completed, non-cancelled run that changed something, and
         * only if the list and its adapter still exist.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
