/*
 * Shows a list of radio tracks and drives their playback through a bound AudioService, while a
 * bound AudioCacheService keeps per-track download state. The list either comes straight from
 * resource arrays or, when those tracks need expanding, from Radio191251_PlaylistManager, which is
 * started with intents and answers through local broadcasts handled by PlaylistManagerReceiver.
 * Playback commands reach the service as started intents, and its state, position and now-playing
 * text come back as broadcasts that AudioServiceReceiver turns into button, title and time
 * updates. onStart binds both services and registers the receivers, and onStop saves the playlist
 * and undoes those bindings and registrations. Context menu entries open a track info dialog,
 * manage cached downloads, share a track, or set it as a ringtone, notification or alarm sound
 * after settings and storage permission checks.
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

public class Radio191251 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Title line of the track info dialog (id 2), set by showTrackInfo and kept across recreation
     * under the TrackInfoTitle key; onPrepareDialog shows a placeholder when it is null or empty.
     */
    String trackInfoTitle;

    /**
     * showTrackInfo sets this field and the artist and year fields to empty strings, which makes
     * onPrepareDialog hide their sections of the dialog.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Server statistics text (status, listeners, peak, maximum, bitrate) built by showTrackInfo
     * from TrackInfo2, one value per line; it is empty when no info came back, which hides that
     * section.
     */
    String trackInfoShoutcast;

    /**
     * Taken from the AudioItem's description; when non-empty its section is shown and the dialog's
     * scroll view is moved to trackInfoScrollY.
     */
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved under GettingTrackInfo
     * so a recreated activity knows a lookup was in progress, and cleared by showTrackInfo, the
     * dialog's cancel listener and onDestroy.
     */
    AudioItem pendingItem;

    /**
     * Running info lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it with interruption.
     */
    TrackInfoTask pendingTask;

    /**
     * Saved and restored under the LastBad7Html key; isNewHtml refuses a live stream lookup whose
     * URI equals it.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource tracks need expanding; the list
     * then comes from the playlist manager, is saved in onStop and is reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a fresh creation that did not come from a notification; the first place that
     * sees both the service and the playlist plays track 0 if the service is idle, then clears it.
     */
    private boolean autoPlayOnStart;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, looked up in onCreateOptionsMenu only while needRefreshAction holds;
     * updateRefreshIcon and stopProgressSpinner swap its action view for a spinner and back.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while a spinner was asked for before the refresh item existed; onCreateOptionsMenu
     * applies it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; both of its close paths reset it, and a restored
     * true value makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    private static ParentChecker activityHelper = new ParentChecker();

    /**
     * The activity's own list; it may be a different object from the service's list, and matches()
     * decides whether the two stand for the same playlist.
     */
    private Playlist playlist;

    /**
     * Only cleared when the cache service disconnects.
     */
    private CacheSession trackListHolder;

    /**
     * Read from PodcastPreferences in onStart; the intents and service calls in this class pass
     * player type 3 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Not looked up in onCreate; AudioServiceReceiver finds it on a Stopped state, onStop drops
     * it, and progressRunnable and the position handler update it only when present.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by setTimeText; the blink timer toggles its visibility while playback is
     * paused.
     */
    private TextView currentTimeView;

    /**
     * Cached title view; setting it to null makes refreshPlaybackUi rewrite the title on its next
     * run.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Background colour from the toolbar swatch, applied to the playback controls bar.
     */
    private int toolbarColor;

    /**
     * Resource id of the app name, -1 until onCreate looks it up; used for the fallback share
     * text.
     */
    int appNameId = -1;

    /**
     * Media type waiting on a permission grant (1 ringtone, 2 notification, 3 alarm), or -1 when
     * none; kept with the target across the settings screen or permission dialog round trip and
     * reset after each outcome.
     */
    private int pendingPermissionType = -1;

    /**
     * List position of the track that the pending media action applies to, or -1.
     */
    private int pendingPermissionTarget = -1;

    private View trackInfoView;

    /**
     * One Toast reused by showToast, so a new message replaces the one still showing instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Colour applied to the playback controls; replaced by applyThemeColor, which onCreate calls
     * with -1 to take it from the toolbar theme.
     */
    private int themeColor = -536870913;

    /**
     * Tint derived in applyThemeColor from the theme's text colour and themeColor.
     */
    private int toolbarTint = -536870913;

    /**
     * Vertical scroll of the track info dialog; saved from the dialog's scroll view in
     * onSaveInstanceState, reset to 0 for new info and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * True between onServiceConnected and onStop or a disconnect; commands that need the service
     * check audioService for null instead.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind is issued so onStart does not bind again before the connection arrives;
     * onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The media flags are read by onCreateItemContextMenu and onContextItemSelected to decide
     * which entries exist and which are acted on; with the starting values the context menu offers
     * track info and share.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    /**
     * When false the share item is removed from the options menu; otherwise it is shown as an icon
     * action.
     */
    private boolean shareMenuEnabled = true;

    /**
     * True after the cache service connects; onStop unbinds it only when set.
     */
    private boolean cacheBound;

    /**
     * Cache reconciliation started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioCacheService audioCacheService;

    /**
     * Current phase of the blink; the timer's runnable flips it on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Timer whose runnable alternates the elapsed time text between visible and invisible;
     * AudioServiceReceiver starts it on Paused and stops it on Preparing, Playing and Stopped,
     * each time forcing the text back to visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is found lazily by setTimeText, so a tick before that does nothing.
            if (Radio191251.this.currentTimeView != null) {
                int visibility;
                // Example: with blinkVisible false the text is hidden and the flag becomes true,
                // so the next tick shows it again.
                if (Radio191251.this.blinkVisible) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                Radio191251.this.currentTimeView.setVisibility(visibility);
                Radio191251.this.blinkVisible = !Radio191251.this.blinkVisible;
            }
        }
    });

    /**
     * Service object taken from the binder; null until connected and again after onDestroy.
     */
    private AudioService audioService;

    /**
     * Created with the activity, so it posts to the looper of the thread that built it, where the
     * posted dialog and fallback runnables touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra on a fresh creation, -1 otherwise; consumed once by
     * whichever of onServiceConnected and refreshPlaylistAdapter first has both service and
     * playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it reconciles the two playlists and performs any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Receive the AudioService's IBinder interface when the service is bound to this Activity.
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder holds the service through serviceRef, so audioService is null-checked
            // before use below.
            Radio191251.this.audioService =
                (AudioService)((ServiceBinder)binder).serviceRef.get();
            Radio191251.this.serviceBound = true;
            // The UI is refreshed from whatever the service is currently playing before the
            // playlist hand-off.
            Radio191251.this.refreshPlaybackUi();
            // A service paused on this list makes the elapsed time blink straight away.
            if (Radio191251.this.audioService != null && Radio191251.this.isPlayingThisPlaylist()) {
                if (Radio191251.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Radio191251.this.blinkController != null) {
                        Radio191251.this.blinkController.start();
                    }
                }
            }
            if (Radio191251.this.playlist == null || Radio191251.this.audioService == null) {
                return;
            }
            // When the service holds a non-empty list with the same identity, its object is
            // adopted so both sides share the current index and state; a null or empty service
            // list gets ours instead; a non-empty list of another identity is left alone.
            Playlist playlist = Radio191251.this.audioService.getPlaylist();
            if (playlist != null && playlist.size() != 0) {
                if (Radio191251.this.playlist.matches(playlist)) {
                    Radio191251.this.playlist = playlist;
                    Radio191251.this.audioService.playerType = 3;
                    Radio191251.this.audioService.setAutoStart(false);
                    AudioListAdapter adapter =
                        (AudioListAdapter)Radio191251.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            }
            else {
                Radio191251.this.audioService.setPlaylist(Radio191251.this.playlist);
                Radio191251.this.audioService.playerType = 3;
                Radio191251.this.audioService.setAutoStart(false);
            }
            // Auto-play runs only if the service is stopped, or paused on another playlist, so a
            // track already started from this list is not restarted; e.g. a service paused on this
            // list with autoPlayTrack 2 plays nothing, yet both requests are still cleared.
            if (Radio191251.this.autoPlayTrack >= 0) {
                if (Radio191251.this.audioService.isStopped() ||
                    (Radio191251.this.audioService.isPaused() && !Radio191251.this.isPlayingThisPlaylist())) {
                    Radio191251.this.playTrack(Radio191251.this.autoPlayTrack);
                }
                Radio191251.this.autoPlayTrack = -1;
                Radio191251.this.autoPlayOnStart = false;
                return;
            }
            // Without a specific track, a fresh start plays from index 0 under the same idle
            // conditions.
            if (Radio191251.this.autoPlayOnStart) {
                if (Radio191251.this.audioService.isStopped() ||
                    (Radio191251.this.audioService.isPaused() && !Radio191251.this.isPlayingThisPlaylist())) {
                    Radio191251.this.playTrack(0);
                }
                Radio191251.this.autoPlayOnStart = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is reset; audioService keeps its last value.
            Radio191251.this.serviceBound = false;
        }

    };

    /**
     * Connection to AudioCacheService; on connect it selects and preloads the cache files and
     * starts a CacheSyncTask to reconcile item states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Receive the AudioCacheService's IBinder interface when the service is bound to this Activity.
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            Radio191251.this.audioCacheService =
                (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Radio191251.this.cacheBound = true;
            Radio191251.this.audioCacheService.selectFile("audio_cache.dat");
            Radio191251.this.audioCacheService.preloadCache("Radio191251_cache.dat");
            Radio191251.this.cacheSyncTask = new CacheSyncTask();
            // host must be set before execute, since doInBackground reads the activity's fields
            // through it.
            Radio191251.this.cacheSyncTask.host = Radio191251.this;
            Radio191251.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            Radio191251.this.cacheBound = false;
            Radio191251.this.trackListHolder = null;
        }

    };

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    /**
     * Builds the event name from the lower-cased type word, giving "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase()+"_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu: each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id carries the list position, which
     * onContextItemSelected reads back. A missing playlist or invalid position leaves the menu
     * empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        item = this.playlist.getItem(position);
        // A null item still gets a generic header but no track info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a device with a phone radio.
        if (this.ringtoneAllowed && this.canUseCellular()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191251_activity_title);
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
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen (request 50, opened by
     * requestWriteSettingsPermission): if writing is now allowed and a media action is pending it
     * is resumed, otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTarget != -1) {
                    this.setMediaWithPermission(this.pendingPermissionType, this.pendingPermissionTarget);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTarget = -1;
            }
        }
        // The superclass sees every result as well, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Named preference file separate from the activity's own getPreferences file; it holds the
     * REPEAT_MODE and PLAYLIST_MODE choices.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The playlist's mode is used first, then the service's, and SEQUENTIAL without either.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex, which refreshPlaylistAdapter scrolls
     * back to, plus the playlist's state name and current index; commit writes synchronously.
     */
    private void savePlaybackPrefs() {
        SharedPreferences prefs;
        android.content.SharedPreferences.Editor  edit;
        int index;
        if (this.layoutManager == null) {
            return;
        }
        index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, e.g. an empty list or one row taller than the screen,
        // so the list restores to the top.
        if (index == -1) {
            index = 0;
        }
        prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        edit = prefs.edit();
        if (edit != null) {
            edit.putInt("listIndex", index);
            if (this.playlist != null) {
                edit.putString("playerState", this.playlist.playerState.name());
                edit.putInt("currentTrack", this.playlist.getCurrentIndex());
            }
            edit.commit();
        }
    }

    /**
     * True only when the service's list has the same identity as ours; AudioServiceReceiver, the
     * prev and next buttons and the play and pause buttons rely on it to ignore another playlist's
     * playback.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
            && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this);
    }

    /**
     * PHONE_TYPE_NONE (0) marks a device without a phone radio; a missing TelephonyManager is
     * treated as having one.
     */
    private boolean canUseCellular() {
        TelephonyManager telephony = (TelephonyManager)this.getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != 0;
    }

    /**
     * Shows the spinner now when the refresh item exists; otherwise records the request in
     * progressActive for onCreateOptionsMenu.
     */
    private void updateRefreshIcon() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressActive = false;
        }
        else {
            this.progressActive = true;
        }
    }

    /**
     * Removes the spinner and any request still waiting for the menu.
     */
    private void stopProgressSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressActive = false;
    }

    /**
     * Dispatches the playback bar buttons and the shuffle and repeat indicators; play, pause and
     * stop go to the service as started intents and need it connected.
     */
    @Override
    public void onClick(View someView) {
        if (someView != null) {
            final int id = someView.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The whole list is handed over first so the service plays this list from its
                    // current index, or from 0 without a list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go through the service only when it plays this list; otherwise
                // only the local cursor moves and the rows are redrawn, with nothing played.
                if (isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and announces the new one.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The switch starts from the playlist's current mode, so each tap moves to the next.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle example: OFF becomes ONE_TRACK, then ALL_TRACKS, then OFF again, each step
                // with its own toast.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The playlist is put in the manager's static slot before the service starts, so the SAVE
     * action finds it and writes it to Radio191251_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent
            ("com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.action.SAVE", null, this, Radio191251_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191251_playlist.json");
        Radio191251_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; playing counts only for this list, so a service
     * playing another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            int visibility = playing ? View.GONE : View.VISIBLE;
            this.playButton.setVisibility(visibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int visibility = playing ? View.VISIBLE : View.GONE;
            this.pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Syncs title, time text and buttons with the service, but only while it plays this list.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            int toSeek;
            if (this.audioService.hasCurrentTrack()) {
                // The title is written only when the view has not been cached yet; playTrack and
                // onStop null the cache to force a rewrite.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                toSeek = this.audioService.getPosition();
                // A position of -1 means none is known yet and shows as 0:00.
                this.setTimeText(toSeek != -1 ? TimeFormatter.format(toSeek) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Starts the one-second polling loop of progressRunnable while playing.
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Receives a finished info lookup, clears the pending lookup, and on the handler builds the
     * dialog fields and shows dialog 2 after removing progress dialog 3; onPrepareDialog then
     * fills the view from those fields.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio191251.this.removeDialog(3);
                    StringBuilder trackInfo;
                    String lineSep = System.getProperty("line.separator");
                    // No info, or the empty marker, leaves just the item title and no statistics
                    // section.
                    if (info == null || info == TrackInfo2.empty()) {
                        Radio191251.this.trackInfoTitle = audioItem.title;
                        trackInfo = null;
                    } else {
                        // A song title is appended after a blank line, e.g. title "Station" and
                        // song "Tune" give "Station", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            Radio191251.this.trackInfoTitle = audioItem.title +
                                lineSep + lineSep + info.getSongTitle();
                        } else {
                            Radio191251.this.trackInfoTitle = audioItem.title;
                        }
                        trackInfo = new StringBuilder();
                        // A non-zero status counts as online.
                        int textId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfo.append(Radio191251.this.getString(textId)).append(lineSep);
                        trackInfo.append(Radio191251.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSep);
                        trackInfo.append(Radio191251.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSep);
                        trackInfo.append(Radio191251.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSep);
                        trackInfo.append(Radio191251.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
                    }
                    Radio191251.this.trackInfoShoutcast = (trackInfo == null) ? "" : trackInfo.toString();
                    Radio191251.this.trackInfoArtist = "";
                    Radio191251.this.trackInfoAlbum = "";
                    Radio191251.this.trackInfoYear = "";
                    Radio191251.this.trackInfoDescription = audioItem.description;
                    // New info opens scrolled to the top.
                    Radio191251.this.trackInfoScrollY = 0;
                    Radio191251.this.showingTrackInfo = true;
                    Radio191251.this.showDialog(2);
                    Radio191251.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String uri) {
        // A null URI never counts as new; a URI equal to the text kept from the last failed lookup
        // is not looked up again.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * A cached file counts only when the cache service is bound, the name is non-empty and a file
     * exists at the path the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Polls the service once a second: writes the position to the seek bar when present and to the
     * time text, and reposts itself only while playing, so the loop ends on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int seekTime;
            if (Radio191251.this.audioService != null) {
                if (Radio191251.this.seekBar != null) {
                    seekTime = Radio191251.this.audioService.getPosition();
                    // -1 means no position yet; the time then reads 0:00.
                    if (seekTime != -1) {
                        Radio191251.this.seekBar.setProgress(seekTime);
                        Radio191251.this.setTimeText(Radio191251.formatTime(seekTime));
                    }
                    else {
                        Radio191251.this.seekBar.setProgress(seekTime);
                        Radio191251.this.setTimeText("0:00");
                    }
                    if (Radio191251.this.audioService.isPlaying()) {
                        Radio191251.this.seekBar.postDelayed(Radio191251.this.progressRunnable, 1000);
                    }
                }
                else {
                    // Without a seek bar only the time text is updated and the loop is posted on
                    // the time view.
                    seekTime = Radio191251.this.audioService.getPosition();
                    if (seekTime != -1) {
                        Radio191251.this.setTimeText(Radio191251.formatTime(seekTime));
                    }
                    else {
                        Radio191251.this.setTimeText("0:00");
                    }
                    if (Radio191251.this.audioService.isPlaying()) {
                        Radio191251.this.currentTimeView.postDelayed(Radio191251.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Formats a millisecond position through TimeFormatter.
     */
    private static String formatTime(int milliSecs) {
        return TimeFormatter.format(milliSecs);
    }

    /**
     * Asks the playlist manager to load the saved JSON list if it is no older than cacheTime
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long cacheTime) {
        Intent loadIntent =
            new Intent("com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.action.LOAD", null, this,
                Radio191251_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191251_playlist.json");
        loadIntent.putExtra
            ("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
        this.startService(loadIntent);
    }

    /**
     * Seeds the manager with an empty automatic playlist, passes the resource arrays of files,
     * titles, descriptions and types, and asks for a save after expanding; the spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {

        Intent intent =
            new Intent
            ("com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                Radio191251_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191251/radio_playlist_682680_666623_191251";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current shuffle choice is kept while repeat starts OFF, matching what the receiver
        // applies to the result.
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The playlist id is the activity class name, the same id the resource-built list gets in
        // onCreate.
        expander.id = this.getClass().getName();
        Radio191251_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191251_track_files);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191251_track_titles);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191251_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191251_track_types);

        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191251_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        this.updateRefreshIcon();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time, scrolls back to the
     * saved listIndex, then performs any pending auto-play once the service is also there.
     */
    private void refreshPlaylistAdapter() {
        SharedPreferences prefs;
        int index;

        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter
                (this, this, this, this.playlist, R.layout.audio_list_row_radio191251));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Uses the row saved by savePlaybackPrefs, or 0 when none was saved.
        prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Same auto-play rules as onServiceConnected; whichever runs first with both service and
        // playlist consumes the request.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same =
                    this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !same)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayOnStart = false;
                return;
            }
            if (this.autoPlayOnStart) {
                boolean same =
                    this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !same)) {
                    this.playTrack(0);
                }
                this.autoPlayOnStart = false;
            }
        }
    }

    /**
     * Performs a ringtone, notification or alarm action once external storage write permission is
     * held; otherwise it asks, using the media type as request code so onRequestPermissionsResult
     * can finish the action.
     */
    private void setMediaWithPermission(int mediaType, int position) {
        this.pendingPermissionType = mediaType;
        this.pendingPermissionTarget = position;
        if (ContextCompat.checkSelfPermission
            (this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a yes/no dialog comes first; yes requests the
            // permission, while no or cancel drop the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                (this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions
                                    (Radio191251.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio191251.this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Radio191251.this.pendingPermissionType = -1;
                                Radio191251.this.pendingPermissionTarget = -1;
                                break;
                            }
                        }
                    }
                }
                    ,
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio191251.this.pendingPermissionType = -1;
                        Radio191251.this.pendingPermissionTarget = -1;
                    }
                });
                return;
            }
            else {
                // The pending fields stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions
                    (this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mediaType);
                return;
            }
        }
        /*
         * if we get here we already have required permissions
         */
        switch (mediaType) {
            case 1: {
                this.setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // The pending fields are cleared whether or not the type matched one of the three cases.
        this.pendingPermissionType = -1;
        this.pendingPermissionTarget = -1;
    }

    /**
     * Applies the repeat mode to the service and the local list and stores it under REPEAT_MODE;
     * the toast appears only for non-empty text, so the options menu, which passes null, stays
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode baseMode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(baseMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = baseMode;
        }
        SharedPreferences  prefs = this.getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor  edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", baseMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Sets shuffle on the local list and on the service's list, which may be the same object, and
     * stores it under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {
        android.content.SharedPreferences.Editor edit;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            edit =  prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Builds the share label: the title followed by whichever of artist, album and year are
     * non-empty in parentheses, then the URI for remote tracks. Example: title "Song", artist
     * "Band", year "1999" and no album give "Song (Band, 1999)". Without a title only the URI is
     * used.
     */
    private String buildTrackLabel(AudioItem track) {
        String trackLabel;
        String artist;
        String album;
        String year;
        boolean artistOk;
        boolean albumOk;
        boolean yearOk;

        trackLabel = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            trackLabel = track.title;
            artist = track.artist;
            album = track.album;
            year = track.year;
            artistOk = artist != null && artist.length() > 0;
            albumOk = album != null && album.length() > 0;
            yearOk = year != null && year.length() > 0;
            if (artistOk || albumOk || yearOk) {
                trackLabel += " (";
                if (artistOk) {
                    trackLabel += artist;
                    if (albumOk) {
                        trackLabel += ", " + album;
                    }
                    if (yearOk) {
                        trackLabel += ", " + year;
                    }
                }
                else if (albumOk) {
                    trackLabel += album;
                    if (yearOk) {
                        trackLabel += ", " + year;
                    }
                }
                else if (yearOk) {
                    trackLabel += year;
                }
                trackLabel += ")";
            }
            // Remote tracks carry their URI, separated by a space from the title part.
            if (track.isRemote()) {
                if (trackLabel.length() > 0) {
                    trackLabel += " ";
                }
                trackLabel += track.uri;
            }
        }
        else if (track != null) {
            String trackUrl = track.uri;
            if (trackUrl != null && trackUrl.length() > 0) {
                trackLabel = track.uri;
            }
        }
        // Even an empty label passes through the listening_to format string.
        return this.getString(R.string.listening_to,
            trackLabel);
    }

    /**
     * Remembers the pending media action and asks whether to open the system write-settings screen
     * for this package; the answer returns in onActivityResult with request code 50, while no or
     * cancel drop the action.
     */
    private void requestWriteSettingsPermission(int mediaType, int position) {
        this.pendingPermissionType = mediaType;
        this.pendingPermissionTarget = position;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settings.setData
                            (Uri.parse("package:com.mivorio.dev666623.app682680"));
                        Radio191251.this.startActivityForResult(settings, 50);
                        break;
                    }
                    default: {
                        Radio191251.this.pendingPermissionType = -1;
                        Radio191251.this.pendingPermissionTarget = -1;
                        break;
                    }
                }
            }
        },
            new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio191251.this.pendingPermissionType = -1;
                Radio191251.this.pendingPermissionTarget = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, which tell yes from no by the BUTTON_POSITIVE id; back or
     * an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, clickListener).setNegativeButton(R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Hands a freshly loaded or expanded list to the service, carrying over the service's current
     * track and playback state when both lists have the same identity.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds no list, the new one is handed over without copying any state.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = this.audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not the new one itself but has the same identity, the
                // service's current track is found again in the new list: first by item, then by
                // URI. An index that is not valid is ignored.
                if (currentServicePlaylist != newPlaylist) {
                    if (!currentServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's index 3 holds another item than the one playing;
                    // the new list is then searched, finds the track at 5 by item or by URI, and 5
                    // becomes its current index.
                    int newIndex = currentServicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentServiceTrack = this.audioService.getCurrentItem();
                        if (currentServiceTrack != null) {
                            newIndex = newPlaylist.indexOf(currentServiceTrack);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentServiceTrack.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list adopts the service's playback state, also when it is the service's
                // own object.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The text is kept in statusText, which is saved across recreation and compared with the
     * no-track text on stop.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(this.statusText);
        }
    }

    /**
     * Looks up the time view lazily; nothing is shown if the layout has none.
     */
    private void setTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private String statusText;

    /**
     * Makes position current and, when the adapter has an item there and the service object
     * exists, hands over the list and starts the PLAY action with that index; a missing binding is
     * requested with the same intent.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter =
            (AudioListAdapter)this.recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi rewrite the title for the new
            // track.
            this.trackTitleView = null;
            // When not bound, the UI refresh is left to onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that it is not a live
     * stream and, for ringtones, a phone radio; each failure shows a toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int position, final int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString
                (R.string.unable_to_set_no_external_storage,
                this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString
                            (R.string.unable_to_set_live_stream,
                            this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.canUseCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText
                        (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(serviceIntent);
                return;
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Display name for a RingtoneManager type used in error toasts; any other type throws, and
     * this class passes only the three handled types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Null or empty messages are skipped; the shared Toast gets the new text and is shown again.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Reads the action from the group id and the list position from the item id, as set up when
     * the menu was built; groups not listed fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no position and is left to the superclass.
        if (id == 0xFFFFFFFF) {
            return super.onContextItemSelected(item);
        }
        switch (id = item.getGroupId()) {
            // Track info stores the item and shows progress dialog 3, whose onPrepareDialog starts
            // the lookup.
            case 6: {
                AudioItem audioItem;
                if (this.playlist == null) break;
                audioItem = this.playlist.getItem(item.getItemId());
                if (audioItem == null) break;
                audioItem.type.isLiveStream();
                this.pendingItem = audioItem;
                this.showDialog(3);
                break;
            }
            // Download then play: builds a PendingIntent for AudioService's PLAY action on this
            // track and playlist and gives it to the cache service to fire with the download; live
            // streams and non-downloadable items are skipped.
            case 11: {
                if (this.playlist == null) break;
                AudioItem track = this.playlist.getItem(item.getItemId());
                if (track == null || !track.isDownloadable() || track.type.isLiveStream()) break;
                // Separate request codes from IdGenerator keep this PendingIntent and the nested
                // load one from matching earlier PendingIntents of the same kind.
                int requestCode = IdGenerator.next();
                Playlist p = this.playlist;
                String title = track.title;

                Intent playIntent =
                    new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra
                    ("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", item.getItemId());
                playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                if (p != null) {
                    playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", p.id);
                }
                playIntent.putExtra
                    ("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191251_PlaylistManager.getPrefixString());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
                }
                // The play intent also carries a PendingIntent to the manager's load intent for
                // the saved playlist file.
                Intent loadIntent =
                    Radio191251_PlaylistManager.createLoadIntent
                    (this, "Radio191251_playlist.json");
                playIntent.putExtra
                    ("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                    playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // The bound service is called directly; otherwise a DOWNLOAD intent with the same
                // URI and PendingIntent starts it.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download
                        (track.uri, false, true, pendingIntent);
                }
                else {
                    Intent intent =
                        new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", track.uri);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                    intent.putExtra
                        ("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(intent);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Queues a download with no playback afterwards, again only for downloadable non-live
            // tracks.
            case 12: {
                if (this.playlist == null) break;
                AudioItem track = this.playlist.getItem(item.getItemId());
                if (track == null || !track.isDownloadable() || track.type.isLiveStream()) break;
                if (this.audioCacheService != null) {
                    this.audioCacheService.queueDownload(track.uri);
                } else {
                    Intent intent =  new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", track.uri);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                    this.startService(intent);

                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) break;
                AudioItem track = this.playlist.getItem(item.getItemId());
                if (track == null) break;
                this.audioCacheService.cancelDownload(track.uri);
                break;
            }
            // Both groups play the track at the chosen position.
            case 14:
            case 15: {
                this.playTrack(item.getItemId());
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when the chosen row is the current track of the list the service
            // plays.
            case 16: {
                boolean doPause;
                AudioService service;
                if (this.audioService == null ||
                    this.playlist == null) break;
                doPause = this.playlist.matches(this.audioService.getPlaylist());
                if ((!doPause || !this.playlist.isCurrentIndex(item.getItemId()))) break;
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                service = this.audioService;
                this.startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                break;
            }
            case 17: {
                boolean doStop;
                AudioService service;
                if (this.audioService == null ||
                    this.playlist == null) break;
                doStop = this.playlist.matches(this.audioService.getPlaylist());
                if ((!doStop || !this.playlist.isCurrentIndex(item.getItemId()))) break;
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                service = this.audioService;
                this.startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                break;
            }
            // Stop and reset: stops playback when the row is the service's current track, and
            // resets the row's stored progress to 0 when the cache service is bound; any change
            // redraws the rows.
            case 18: {
                boolean pauseCached = false;
                if (this.audioService != null && this.playlist != null) {
                    boolean pause = this.playlist.matches(this.audioService.getPlaylist());
                    if (pause && this.playlist.isCurrentIndex(item.getItemId())) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService
                                .setItemProgress(this.playlist.getItemUri(item.getItemId()),
                                0);
                        }
                        pauseCached = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService
                            .setItemProgress(this.playlist.getItemUri(item.getItemId()), 0);
                        pauseCached = true;
                    }
                    if (pauseCached) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly on the bound service or through a DELETE intent.
            case 19: {
                if (this.playlist == null) break;
                AudioItem track = this.playlist.getItem(item.getItemId());
                if (track == null) break;
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(track.uri);
                    break;
                } else {
                    Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", track.uri);
                    this.startService(intent);
                }
                break;
            }
            // Media actions check the write-settings grant first, then setMediaWithPermission
            // checks the storage permission; either step may defer the action until the user
            // answers.
            case 1:
            case 2:
            case 3:
            case 4: {
                Intent intent = null;
                switch (id) {
                    case 1: {
                        if (!this.ringtoneAllowed) break;
                        if (this.canWriteSettings()) {
                            this.setMediaWithPermission(1, item.getItemId());
                            break;
                        }
                        this.requestWriteSettingsPermission(1, item.getItemId());
                        break;
                    }
                    case 2: {
                        if (!this.notificationAllowed) break;
                        if (this.canWriteSettings()) {
                            this.setMediaWithPermission(2, item.getItemId());
                            break;
                        }
                        this.requestWriteSettingsPermission(2, item.getItemId());
                        break;
                    }
                    case 3: {
                        if (!this.alarmAllowed) break;
                        if (this.canWriteSettings()) {
                            this.setMediaWithPermission(3, item.getItemId());
                            break;
                        }
                        this.requestWriteSettingsPermission(3, item.getItemId());
                        break;
                    }
                    // Share builds the text from the chosen track, falling back to the app name,
                    // and shows a toast when the track or playlist is missing.
                    case 4: {
                        if (!this.shareAllowed) break;
                        int toastTextId = -1;
                        String trackLabel;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(item.getItemId());
                            if (track != null) {
                                trackLabel = this.buildTrackLabel(track);
                                if (trackLabel.length() == 0) {
                                    trackLabel = this.getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
                            }
                            else {
                                toastTextId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            toastTextId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        } else {
                            Toast.makeText(this, toastTextId, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Handled groups return true even when a guard stopped the action early.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates dialog 2, the track info view, and dialog 3, the indeterminate progress shown during
     * a lookup; removeDialog(3) elsewhere discards the progress dialog so the next show creates a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is no longer counted as
                // open after recreation.
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio191251.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio191251.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the lookup with interruption and discards the dialog; with no
                // task pending the listener does nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio191251.this.pendingTask != null) {
                            Radio191251.this.pendingTask.cancel(true);
                            Radio191251.this.pendingTask = null;
                            Radio191251.this.pendingItem = null;
                            Radio191251.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Handles the options menu; items not handled here, or answered with false, are offered to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;
        final int id = item.getItemId();
        boolean result = false;
        switch (id) {
            // This item always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // Refresh stores the list position first, then re-expands the playlist from the
            // resource arrays.
            case R.id.refresh: {
                this.savePlaybackPrefs();
                this.expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // The shuffle items return false, so the superclass still sees them after the mode is
            // set.
            case R.id.shuffle_mode_on: {
                mode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(mode, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(mode, null);
                result = false;
                break;
            }
            // The repeat items need a playlist; without one they fall to the superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeat, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeat, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeat, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            // Share text prefers the service's now-playing text unless it equals the no-track
            // text, adding the URI of a remote current item; otherwise the local current item's
            // label; and last the app name.
            case R.id.share: {
                AudioItem track;
                String trackLabel;
                Intent intent;
                trackLabel = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        trackLabel = this.getString(R.string.listening_to, nowPlaying);
                    }
                    track = this.audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += track.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    track = this.playlist.getCurrentItem();
                    trackLabel = this.buildTrackLabel(track);
                }
                if (trackLabel.length() == 0) {
                    trackLabel = this.getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
                this.startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        // Items left unhandled take the superclass's answer.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * For expandable lists only: calls AdHelper.resume and reloads by the manager's stored status,
     * re-expanding if it was left expanded, or loading the saved file with a one-day max age
     * (86400000 ms) if it was saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio191251_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and UI flags, reading the dialog's current scroll offset while it
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Builds the screen: inflates the playback bar into its stub, wires the buttons and list,
     * restores saved state, takes auto-play requests from the launching intent, then either asks
     * the manager for the playlist or builds it from resources.
     */
    @Override
    public void onCreate(Bundle savedState) {
        Intent intent;
        super.onCreate(savedState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio191251_activity_title);
        ViewStub musicControlsView;
        musicControlsView = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated bar keeps the id from its own layout.
            musicControlsView.setInflatedId(-1);
            if (musicControlsView.inflate() == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row content does not change the list's own size, so the list is laid out at a fixed
        // size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app name id is looked up once and reused for share fallbacks.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;
        if (savedState != null) {
            trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            // A saved pending item counts as a pending lookup even if the info dialog itself was
            // closed.
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressActive = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Taken only on a fresh creation, so rotating the screen does not replay the track.
            this.autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Launching from a notification turns auto-play off, as does recreation.
        this.autoPlayOnStart = savedState == null && !fromNotification;
        // With the manager idle, an expandable list is loaded from its saved file with a one-day
        // max age, or 0 while track info is showing or pending; otherwise the list is built
        // directly from the resource arrays and attached.
        if (!Radio191251_PlaylistManager.isLoading(this)) {
            this.playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio191251_track_types,
                    R.array.Radio191251_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ?
                    86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191251/radio_playlist_682680_666623_191251";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Radio191251_track_files,
                        R.array.Radio191251_track_titles,
                        R.array.Radio191251_track_descriptions,
                        R.array.Radio191251_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            if (savedState == null) {
                this.needRefreshAction =
                    Playlist.isExpandable(this, R.array
                        .Radio191251_track_types, R.array
                        .Radio191251_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Radio191251_PlaylistManager.isExpanding(this)) {
                this.updateRefreshIcon();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd
            (this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the colour from the toolbar theme.
        this.applyThemeColor(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps listIndex current for the next refreshPlaylistAdapter.
        this.savePlaybackPrefs();
        this.retainingInstance = false;
    }

    /**
     * For dialog 3 starts the lookup suited to the pending item; for dialog 2 fills the view from
     * the trackInfo fields, hiding each section whose text is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are looked up only if their URI did not fail before; a failed
                        // lookup (codes -3 and -1) records its text in lastBadHtml.
                        if (this.isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio191251TrackInfoLoader(this, item));
                            this.pendingTask = task;
                            task.execute(new String[] {item.uri});
                            return;
                        }
                        // A URI that failed before goes straight to an empty result, so only the
                        // title and description show.
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    this.pendingItem = item;
                    // Assets are read through a file descriptor from the app's assets; other items
                    // are fetched by URI with RemoteInfoTask.
                    TrackInfoCallback listener = new TrackInfoResultHandler(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.pendingTask = assetTask;
                        try {
                            String fn = item.uri;
                            String base = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String fullPath = base != null && !"".equals(base) ? base + "/" + fn : fn;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fullPath)});
                            return;
                        } catch (IOException e) {
                            // If opening the asset fails, the lookup is dropped before the
                            // fallback is posted.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                // Show whatever is known about the track without the file's tags
                                this.handler.post(new Radio191251TrackInfoFallback(this, item));
                            }
                            return;
                        }
                    }
                    RemoteInfoTask metadataTask = new RemoteInfoTask(listener);
                    this.pendingTask = metadataTask;
                    metadataTask.execute(new String[] {item.uri});
                    return;
                }
                // With no pending item an error toast is posted instead.
                if (this.handler != null) {
                    this.handler.post(new Radio191251TrackInfoErrorToast(this));
                }
            }
        } else if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows a placeholder.
                    String text = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                // Each of the artist, album, year, statistics and description sections has a
                // heading, a divider and a text view, all shown or hidden together.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out; it
                            // reapplies trackInfoScrollY, e.g. the offset saved before a rotation.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio191251.this.trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the action deferred by setMediaWithPermission, whose request code is the media
     * type; the pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult
        (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as after an interrupted request, counts as refused.
                if (grantResults.length <= 0 ||
                    grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtoneFromItem(this.pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 ||
                    grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtoneFromItem(this.pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 ||
                    grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtoneFromItem(this.pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTarget = -1;
    }

    /**
     * Inflates the options menu, showing share as an action icon (2 is SHOW_AS_ACTION_ALWAYS) or
     * removing it, and keeps refresh only when needRefreshAction holds, applying any spinner
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            // The item is cached here because updateRefreshIcon needs it to show the spinner.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.updateRefreshIcon();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A background of -1 leaves the bar colour alone; the foreground goes to applyThemeColor,
     * where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        android.widget.LinearLayout  playbackControls;
        if (background != -1) {
            this.toolbarColor = background;
            playbackControls = (android.widget.LinearLayout )this.findViewById(R.id.music_controls);
            if (playbackControls != null) {
                playbackControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(foreground);
    }

    /**
     * Chooses the control colour, either the given one or, for -1, one derived from the toolbar
     * theme's text colour, derives the toolbar tint, and applies the colour to the play, pause and
     * stop buttons and the two text views.
     */
    private void applyThemeColor(int color) {
        int themeAttr;
        ImageView playView;
        ImageView pauseView;
        TextView titleView;
        TextView timeView;
        ImageView stopView;

        if (color == -1) {
            themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // When the theme attribute is missing, themeColor keeps its previous value.
            if (themeAttr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, themeAttr));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }
        this.toolbarTint = this.themeColor;
        themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, themeAttr), this.themeColor);
        }

        if ((playView = (ImageView)this.findViewById(R.id.play)) != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((pauseView = (ImageView)this.findViewById(R.id.pause)) != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((titleView = (TextView)this.findViewById(R.id.track_title)) != null) {
            titleView.setTextColor(this.themeColor);
        }
        if ((timeView = (TextView)this.findViewById(R.id.time_current)) != null) {
            timeView.setTextColor(this.themeColor);
        }
        if ((stopView = (ImageView)this.findViewById(R.id.stop)) != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the player type, binds AudioService and AudioCacheService once, registers the three
     * local receivers if absent, and refreshes the playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType =
            PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service if needed.
            this.bindService(intent, this.audioConnection, 1);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver =
                new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            filter
                .addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver =
                new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter
                .addAction("com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter
                .addAction("com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter
                .addAction("com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter
                .addAction("com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver =
                new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache
     * reconciliation, unbinds both services, unregisters the receivers and drops cached views, so
     * onStart can set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable &&
            !Radio191251_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            // Cancelled before unbinding, so the task ends at its next loop check.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropped so the next refreshPlaybackUi rewrites the title and the seek bar is looked up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopProgressSpinner();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Cancels any running info lookup and drops the service reference before the superclass tears
     * down.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd
        (this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both are accepted without any
     * UI change.
     */
    public class SetRingtoneReceiver    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Reacts to the playlist manager: adopts a loaded or expanded list, re-expands when loading
     * failed, and stops the spinner after an expansion or its error.
     */
    public class PlaylistManagerReceiver    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying = false;
            if ("com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Here wasPlaying means the service has no list or one of the same identity as
                // ours, so the new list may replace it.
                if (Radio191251.this.audioService != null &&
                    (Radio191251.this.audioService.getPlaylist() == null ||
                        Radio191251.this.audioService.getPlaylist()
                        .matches(Radio191251.this.playlist))) {
                    wasPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio191251.this.getPlaylistMode();
                Playlist newPlaylist = Radio191251_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list always gets repeat OFF and the current shuffle choice.
                    Radio191251.this.playlist = newPlaylist;
                    Radio191251.this.playlist.repeatMode = repeatMode;
                    Radio191251.this.playlist.shuffleMode = shuffleMode;
                    Radio191251.this.syncServicePlaylist(Radio191251.this.playlist);
                    Radio191251.this.refreshPlaylistAdapter();

                    // The adopted list is written back to its file straight away.
                    Radio191251.this.savePlaylist();

                    if (wasPlaying) {
                        Radio191251.this.audioService.setPlaylist(Radio191251.this.playlist);
                        Radio191251.this.audioService.playerType = 3;
                    }
                    Radio191251.this.refreshPlaybackUi();
                    // A service paused on this list makes the time blink.
                    if (Radio191251.this.audioService != null && Radio191251.this.isPlayingThisPlaylist()) {
                        if (Radio191251.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (Radio191251.this.blinkController != null) {
                                Radio191251.this.blinkController.start();
                            }
                        }
                    }
                }
                return;
            }
            else if ("com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                Radio191251.this.expandPlaylist();
                return;
            }
            else if ("com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio191251.this.audioService != null &&
                    (Radio191251.this.audioService.getPlaylist() == null ||
                        Radio191251.this.audioService.getPlaylist()
                        .matches(Radio191251.this.playlist))) {
                    wasPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio191251.this.getPlaylistMode();
                Playlist newPlaylist = Radio191251_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio191251.this.playlist = newPlaylist;
                    Radio191251.this.playlist.repeatMode = repeatMode;
                    Radio191251.this.playlist.shuffleMode = shuffleMode;
                    Radio191251.this.syncServicePlaylist(Radio191251.this.playlist);
                    Radio191251.this.refreshPlaylistAdapter();

                    if (wasPlaying) {
                        Radio191251.this.audioService.setPlaylist(Radio191251.this.playlist);
                        Radio191251.this.audioService.playerType = 3;
                    }
                }
                Radio191251.this.stopProgressSpinner();
                return;
            }
            else if ("com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            else if ("com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (status == null) return;

                // valueOf needs the extra to be the exact name of a PlaylistStatus constant.
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Radio191251.this.stopProgressSpinner();
                        return;
                    default:
                        return;
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast it receives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to update.
        }

    }

    /**
     * Applies AudioService broadcasts to the playback bar, ignoring all of them while the service
     * plays another list.
     */
    public class AudioServiceReceiver    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int seekTime;
            String newTitle;
            String action = intent.getAction();
            if (!Radio191251.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                newTitle = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(newTitle)) {
                    // Preparing shows the service's now-playing text, the pause button, a steady
                    // time text and 0:00.
                    case Preparing: {
                        if (Radio191251.this.audioService != null) {
                            String status = Radio191251.this.audioService.getNowPlayingText();
                            Radio191251.this.setTrackTitle(status);
                        }
                        Radio191251.this.updatePlayPauseButtons(true);
                        if (Radio191251.this.blinkController != null) {
                            if (Radio191251.this.currentTimeView != null) {
                                Radio191251.this.blinkController.stop();
                                Radio191251.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (Radio191251.this.seekBar != null) {
                            seekTime = 0;
                            Radio191251.this.seekBar.setProgress(seekTime);
                        }
                        Radio191251.this.setTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        Radio191251.this.updatePlayPauseButtons(false);
                        if (Radio191251.this.blinkController != null) {
                            Radio191251.this.blinkController.start();
                        }
                        break;
                    }
                    // Playing refreshes from the service, which also restarts the one-second poll.
                    case Playing: {
                        Radio191251.this.refreshPlaybackUi();
                        Radio191251.this.updatePlayPauseButtons(true);
                        if (Radio191251.this.blinkController != null) {
                            if (Radio191251.this.currentTimeView != null) {
                                Radio191251.this.blinkController.stop();
                                Radio191251.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Stopped looks up the seek bar if needed and resets bar, time and buttons.
                    case Stopped: {
                        if (Radio191251.this.seekBar == null) {
                            Radio191251.this.seekBar = (SeekBar)Radio191251.this.findViewById(R.id.seekbar);
                        }
                        if (Radio191251.this.seekBar != null) {
                            Radio191251.this.seekBar.setProgress(0);
                        }
                        Radio191251.this.setTimeText("0:00");
                        Radio191251.this.updatePlayPauseButtons(false);
                        if (Radio191251.this.blinkController != null) {
                            if (Radio191251.this.currentTimeView != null) {
                                Radio191251.this.blinkController.stop();
                                Radio191251.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked unless it already reads as the no-track text.
                        if (Radio191251.this.statusText != null &&
                            !Radio191251.this.statusText.equals(Radio191251.this.getString(R.string.no_track))) {
                            Radio191251.this.setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are redrawn after any state change so per-row indicators follow the
                // service.
                RecyclerView.Adapter adapter = Radio191251.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else {
                // Positions are milliseconds formatted by TimeFormatter; a missing extra shows
                // 0:00.
                if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio191251.this.seekBar != null) {
                        seekTime = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                        Radio191251.this.seekBar.setProgress(seekTime);
                        Radio191251.this.setTimeText(Radio191251.formatTime(seekTime));
                        return;
                    }
                    seekTime = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    Radio191251.this.setTimeText(Radio191251.formatTime(seekTime));
                    return;
                }
                else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    newTitle = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                    // Example: text "Song" arriving while the service is stopped and the title is
                    // not the no-track text becomes "", keeping the stopped title blank; an empty
                    // or missing text shows the no-track text.
                    if (newTitle != null && newTitle.length() != 0) {
                        if (Radio191251.this.audioService != null && Radio191251.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                Radio191251.this.statusText != null &&
                                !Radio191251.this.statusText.equals(Radio191251.this.getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    }
                    else {
                        newTitle = Radio191251.this.getString(R.string.no_track);
                    }
                    Radio191251.this.setTrackTitle(newTitle);
                    return;
                }

                if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }

                // A service error message replaces the title; null messages are ignored.
                if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio191251.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread through the host activity's fields: for each playlist item it
     * brings the cache record in line with whether the file still exists and caching is on,
     * requeues queued downloads, and marks the service's current track as streaming, playing or
     * paused; it returns whether anything changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio191251 host;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            changed = false;
            // Nothing is reconciled without a playlist and a bound cache service.
            if (this.host.playlist != null && this.host.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.host.audioService != null) {
                    boolean samePlaylist = this.host.playlist.matches(this.host.audioService.getPlaylist());
                    AudioItem currentTrack =
                        samePlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();

                    int j;
                    int limit = this.host.playlist.size();
                    for (j = 0;j < limit;j++) {
                        // onStop cancels the task; this check lets the loop end early.
                        if (this.isCancelled()) break;

                        AudioItem item = this.host.playlist.getItem(j);
                        if (item == null) continue;

                        String url = item.uri;
                        boolean sameTrack = item.isSameAs(currentTrack);

                        if (this.host.audioCacheService.isDownloaded(url)) {
                            boolean clearCached;
                            CacheItem cachedItem =
                                this.host.audioCacheService.getItem(url);

                            // A record marked downloaded loses the mark when caching is off or its
                            // file is gone.
                            if (cachedItem.downloaded) {
                                clearCached = !(cachingEnabled && this.host.isCachedFileAvailable(cachedItem.fileName));

                                if (clearCached) {
                                    this.host.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                clearCached = !(cachingEnabled && this.host.isCachedFileAvailable(cachedItem.fileName));

                                if (clearCached) {
                                    this.host.audioCacheService.setItemStatus
                                        (url, CacheItem.CacheState.NONE);
                                }
                                else {
                                    this.host.audioCacheService.setItemDownloaded(url, true);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cachedItem.state;

                            // With auto download on, a queued, downloadable, non-live track is
                            // queued again.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() &&
                                    !item.type.isLiveStream()) {
                                    this.host.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!samePlaylist || !sameTrack)) {
                                this.host.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Only the current track of the service's list gets a live state below.
                        if (!samePlaylist || !sameTrack) continue;
                        if (this.host.audioService.isPlaying()) {
                            if (this.host.audioService.isStreaming()) {
                                this.host.audioCacheService.setItemStatus
                                    (url, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                this.host.audioCacheService.setItemStatus
                                    (url, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                            continue;
                        }
                        // A current track that is neither playing nor paused keeps its record.
                        if (!this.host.audioService.isPaused()) continue;

                        this.host.audioCacheService.setItemStatus
                            (url, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                }
                else {
                    // Without the playback service only the file reconciliation is done.
                    int i;
                    int limit = this.host.playlist.size();
                    for (i = 0; i < limit;i++) {
                        if (this.isCancelled()) break;

                        AudioItem item = this.host.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;
                        if (!this.host.audioCacheService.isDownloaded(url)) continue;
                        CacheItem cachedItem =
                            this.host.audioCacheService.getItem(url);

                        if (cachedItem.downloaded) {
                            boolean clearCached = !(cachingEnabled && this.host.isCachedFileAvailable(cachedItem.fileName));

                            if (clearCached) {
                                this.host.audioCacheService.setItemDownloaded(url, false);
                            } else {
                                // A valid downloaded file needs no change, so it is skipped before
                                // changed is set.
                                continue;
                            }
                        }
                        else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean clearCached = !(cachingEnabled && this.host.isCachedFileAvailable(cachedItem.fileName));

                            if (clearCached) {
                                this.host.audioCacheService.setItemStatus
                                    (url, CacheItem.CacheState.NONE);
                            }
                            else {
                                this.host.audioCacheService.setItemDownloaded(url, true);
                            }
                        }
                        else {
                            continue;
                        }
                        changed = true;
                    }
                }
            }
            else if (this.host.playlist != null) {
                AudioCacheService audioCacheService = this.host.audioCacheService;
            }
            // Returns a Boolean object, as this AsyncTask is declared without type parameters.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object changed) {
            Boolean bool = (Boolean)changed;
            if (!this.isCancelled() && bool.booleanValue() && this.host.recyclerView != null) {
                RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
            }
        }

    }

}
