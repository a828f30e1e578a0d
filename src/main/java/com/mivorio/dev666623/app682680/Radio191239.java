/*
 * Runs a radio station list screen. It shows a playlist built from resource arrays in a
 * RecyclerView, drives a bound AudioService for play, pause, stop, previous and next, and mirrors
 * the service's broadcasts in a control bar with a title and a blinking time display. Expandable
 * playlists are loaded, expanded and saved through Radio191239_PlaylistManager, whose local
 * broadcasts arrive in PlaylistManagerReceiver; other playlists are built directly in onCreate.
 * onStart binds AudioService and AudioCacheService and registers the receivers, and onStop undoes
 * this, so most methods check audioService, audioCacheService and playlist for null. Long-press
 * menus offer track info dialogs, sharing, download actions and setting a track as ringtone,
 * notification or alarm sound.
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
 * Serves as click listener for its own control buttons and as item click and context-menu listener
 * for the AudioListAdapter that refreshList creates, passing this activity for all three roles.
 */
public class Radio191239 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * -1 means the app name resource is not resolved yet; onCreate resolves it once, and the share
     * paths use it as the fallback text when no track can be described.
     */
    int appNameId = -1;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Sound type waiting for a permission answer (1 ringtone, 2 notification, 3 alarm), paired
     * with pendingRequestCode, which holds the long-pressed track index. -1 in both means nothing
     * is pending; dialog cancels, No answers and the permission callbacks reset both.
     */
    private int pendingPermissionType = -1;
    private int pendingRequestCode = -1;
    private SetRingtoneReceiver setRingtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Asks the playlist manager service to rebuild the track list from the four resource arrays
     * and save it, then shows the refresh progress until the EXPANDED or ERROR broadcast arrives
     * in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio191239_PlaylistManager.class);
        // The expander is filled with path, modes and id only and stored in the manager's static
        // slot before startService, so it is already in place when the EXPAND intent is delivered;
        // the track resources travel separately as intent extras.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio191239/radio_playlist_682680_666623_191239";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // getPlaybackOrder keeps the current shuffle choice (from the playlist or the service), so
        // a refresh does not reset shuffle; repeat is always OFF here.
        playlistExpander.shuffleMode = getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is used as the playlist id, the same id onCreate gives a playlist built
        // straight from resources.
        playlistExpander.id = getClass().getName();
        Radio191239_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio191239_track_files);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio191239_track_titles);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio191239_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio191239_track_types);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191239_playlist.json");
        // Asks the manager to save to the same file after expanding; the EXPANDED branch of the
        // receiver does not call savePlaylist itself, while the LOADED branch does.
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Despite its name, stopRefreshAnimation puts the refresh_progress view on the refresh
        // item, or defers it if the menu does not exist yet; startRefreshAnimation removes it
        // again.
        stopRefreshAnimation();
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored before anything touches the playlist.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Both checks must pass before getItem, because every entry added below carries trackIndex
        // as its item id and onContextItemSelected uses that id to find the track again.
        if (playlist == null) {
            return;
        } else if (!playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group ids select the action in onContextItemSelected: 6 track info, 1 ringtone, 2
            // notification sound, 3 alarm sound, 4 share. The info entry only appears when the
            // item exists.
            menu.add(6, trackIndex, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio; notification and alarm only need their
        // flags. With the field defaults (ringtone, notification and alarm off, share on), only
        // info and share appear.
        if (ringtoneAllowed) {
            if (hasTelephony()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(2, trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the playlist manager's replies. It is registered in onStart and unregistered in
     * onStop, so replies sent while the activity is stopped are not seen; onRestart checks the
     * manager's status instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, because matches() afterwards would
                // compare the service's list with the new object. It is also true when the service
                // holds no playlist yet.
                boolean wasPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The loaded list's stored modes are overridden: repeat always becomes OFF, and
                // shuffle comes from getPlaybackOrder, which still reads the previous playlist at
                // this point because the assignment happens below.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist loaded = Radio191239_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the new list to the service and carries over the
                    // service's current track index; the explicit setPlaylist below repeats that
                    // only when the service was already on this list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saving right after a load rewrites Radio191239_playlist.json with the modes
                    // just applied, through the same static slot used for expanding.
                    savePlaylist();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Restores the time display for whatever the service is currently doing on the
                    // new list object.
                    hasSeekBar();
                    hasTimeDisplay();
                    refreshPlaybackUi();
                    // A paused state starts the blinking time display, which refreshPlaybackUi
                    // does not do on its own.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        onPlaybackPaused();
                    }
                    isPodcast();
                }
            } else if ("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the tracks are rebuilt from the resource arrays
                // through an EXPAND request.
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist loaded = Radio191239_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcast();
                }
                // Removes the refresh progress that expandPlaylist put on the menu item, whether
                // or not a list arrived.
                startRefreshAnimation();
            } else if ("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name; valueOf throws IllegalArgumentException for
                // any other non-null string, and a null extra skips the switch.
                String status = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus savedStatus = PlaylistStatus.valueOf(status);
                    // Only ERROR_EXPANDING removes the refresh progress; save and load errors
                    // change nothing on screen.
                    switch (savedStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                        case ERROR_EXPANDING:
                            startRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Lower-cases the type name and appends the suffix, giving "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191239_activity_title);
    }

    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        // Asks the shared ParentChecker whether the parent screen can be reached, using the
        // "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The manager reads the list to save from its static slot, so the slot is set to the current
     * playlist before startService delivers the SAVE intent. onStop calls this only when the
     * manager is not busy.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.action.SAVE", null,
                Radio191239.this, Radio191239_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191239_playlist.json");
        Radio191239_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Preferences file shared under the AudioActivity name, holding REPEAT_MODE and PLAYLIST_MODE;
     * savePosition uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * Strings shown in the track info dialog (id 2). fillTrackInfo sets them, onSaveInstanceState
     * and onCreate carry them across recreation, and onPrepareDialog hides any row whose string is
     * empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable, so a recreated activity that shows dialog 3 again can restart the lookup.
     */
    AudioItem trackInfoItem;

    /**
     * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Stream URL whose info lookup is skipped; isNewHtml compares against it and it survives
     * recreation under "LastBad7Html". volatile makes writes from other threads visible to the
     * main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need the playlist manager. It decides whether onCreate loads
     * through the manager, whether onStop saves and whether onRestart reloads, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a fresh launch that did not come from a notification. Whichever of refreshList
     * or the service connection first has both a playlist and a service plays track 0 if the
     * service is idle, then clears it.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingCacheHelper;

    /**
     * The playlist's own shuffle mode wins, then the service's current mode, and SEQUENTIAL only
     * when neither a playlist nor a service exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the scroll position, player state and current track in the activity's private
     * preferences; refreshList scrolls back to listIndex. commit() writes synchronously, so the
     * values are on disk before onPause returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list or a row taller than the screen; it is stored as 0 so scrollToPosition later
            // gets a valid index.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True while the info dialog is open; both of its buttons clear it. onCreate reads the saved
     * value to load the playlist with max age 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Receives lookup results and swaps the progress dialog for the info dialog. The work is
     * posted to handler, which was created on the main thread, so the dialog calls run there after
     * the current message finishes.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing these first marks the lookup as finished, so onSaveInstanceState stops saving
        // the item and a late cancel of the progress dialog does nothing.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog entirely instead of only
                    // hiding it, and the info fields are filled before showDialog so
                    // onPrepareDialog finds them.
                    Radio191239.this.removeDialog(3);
                    Radio191239.this.fillTrackInfo(item, info);
                    Radio191239.this.trackInfoScrollY = 0;
                    Radio191239.this.showingTrackInfo = true;
                    Radio191239.this.showDialog(2);
                    Radio191239.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog strings from the item and an optional stream report. The title gains the
     * current song after a blank line, and the status block lists online state, listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are always cleared, so those rows
     * stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // Reference comparison with TrackInfo2.empty(), the value used when a lookup is skipped;
        // either case keeps only the item title, for example "Station", while a song "Tune" would
        // give "Station", a blank line, then "Tune".
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Inflated once by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState;
     * null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Yes and No share one listener, which tells them apart by its which argument; back or an
     * outside tap goes to the cancel listener instead, so both must reset any pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, onClickListener)
                .setNegativeButton(R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Managed dialogs: 2 holds the track info view and 3 an indeterminate progress while info is
     * fetched. Content is supplied in onPrepareDialog, which runs on every showDialog, while this
     * runs only when the dialog does not exist yet.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Radio191239.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio191239.this.showingTrackInfo = false;
                            }

                        })
                        .create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, forgets the item so it is not saved, and
                        // removes the dialog; when no task is set, the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The item id carries the track index and the group id the action; entries with id -1 belong
     * to other menus and go to super. Cases that break out still report the selection as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case 6:
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Showing dialog 3 makes onPrepareDialog start the lookup for trackInfoItem.
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    // Ringtone, notification and alarm share one chain: write-settings access
                    // first (request code 50, resumed in onActivityResult), then storage
                    // permission, then setAsSound with the track index.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        // Share text comes from describeTrack; when the item or playlist cannot be
                        // found, a toast explains and no share intent is started.
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null) {
                            String shareString = describeTrack(selected);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams are downloaded; others
                    // fall through to break and the selection still counts as handled.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // A fresh request code from IdGenerator gives each PendingIntent its own
                        // identity, so an earlier pending intent with the same action is not
                        // reused with stale extras.
                        int reqCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio191239_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
                        }
                        // A PendingIntent that loads Radio191239_playlist.json rides in the play
                        // intent, alongside the playlist id and manager prefix, so the play
                        // request can reach this playlist later.
                        Intent loadIntent = Radio191239_PlaylistManager.createLoadIntent(this,
                                "Radio191239_playlist.json");
                        intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, its download method gets the play
                            // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true and
                            // the same PendingIntent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI",
                                        selected.uri);
                                download.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY",
                                        true);
                                download.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(download);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // The bound service queues the download directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY false starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selected.uri);
                            return true;
                        }
                        Intent download = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI",
                                selected.uri);
                        download.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                        startService(download);
                        return true;
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the case falls to break and
                // still reports handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            case 14: // play
            case 15: // play in background
                playTrack(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the long-pressed row is the service's current track
                // on this playlist; any other row changes nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18: // reset
                // Reset rewinds the saved progress to 0; for the current track playback is stopped
                // first. Without a bound cache service on another track nothing changes, and the
                // list redraws only after a change.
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
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: // delete download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        // Deletion goes through the bound service when present, else through a
                        // DELETE intent that starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        Intent delete = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI",
                                selected.uri);
                        startService(delete);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * soundType doubles as the permission request code (1, 2 or 3), which
     * onRequestPermissionsResult maps back to a RingtoneManager type; requestCode here is the
     * track index and is kept in pendingRequestCode for that callback.
     */
    private void requestSoundPermission(final int soundType, int requestCode) {
        pendingPermissionType = soundType;
        pendingRequestCode = requestCode;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a Yes/No dialog comes first; Yes requests the
            // permission, and No or cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio191239.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingRequestCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingRequestCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Permission already granted: set the sound at once. For example soundType 2 with
            // track 5 calls setAsSound(5, TYPE_NOTIFICATION), then the pending fields are cleared.
            switch (soundType) {
                case 1:
                    setAsSound(requestCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(requestCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(requestCode, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so access counts as given.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a null manager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Yes opens the system write-settings screen for this package with request code 50; the answer
     * arrives in onActivityResult, which continues with requestSoundPermission using the stored
     * type and track.
     */
    private void requestWriteSettings(final int soundType, int requestCode) {
        pendingPermissionType = soundType;
        pendingRequestCode = requestCode;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRequestCode = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
     */
    private boolean shareMenuEnabled = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result (50) is handled here. If access was granted and a request
        // is pending, the storage step follows; if access was refused, the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingRequestCode != -1) {
                    requestSoundPermission(pendingPermissionType, pendingRequestCode);
                }
            } else {
                pendingPermissionType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException, and setAsSound only receives the three RingtoneManager types from
     * its callers.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reconciles AudioCacheService's records with the playlist, the files on disk and the
     * service's playback state, off the main thread, reading the activity's fields through radio.
     * cacheConnection creates and runs one per connection, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio191239 radio;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // deleteMissing holds the cache-enabled setting. When it is false no cached file
                // counts as present, so every downloaded flag below is cleared and DOWNLOADED
                // records drop to NONE.
                boolean deleteMissing = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // thisPlaylist tells whether the service plays this list; when it does not,
                    // rows are compared against AudioItem.empty() instead of the service's current
                    // item.
                    boolean thisPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem serviceItem = thisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    changed = false;
                    // isCancelled is checked on each row, so the cancel in onStop ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (radio.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                // A record flagged downloaded keeps the flag only when the cache
                                // is enabled and its file exists; a DOWNLOADED record without the
                                // flag gains it under the same test, or drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(deleteMissing && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (deleteMissing && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are queued again when auto download is on and the
                                // item is downloadable and not live; rows left PLAYING or
                                // STREAMING that are not the service's current item become
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylist || !isServiceItem)) {
                                    radio.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row takes the live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves the
                            // record as it is through continue.
                            if (thisPlaylist && isServiceItem) {
                                CacheItem.CacheState state;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the download flags are reconciled, by the same
                    // rules as the branch above.
                    int count = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (deleteMissing && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (deleteMissing && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // Boxed result for onPostExecute: true when any cache record changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // Runs on the main thread; the list redraws only when a record changed and the task
            // was not cancelled.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Pause shows and play hides only when playing is true and the service is on this playlist;
     * otherwise play shows. Both buttons are looked up once and cached.
     */
    private void updateControls(boolean playing) {
        boolean showStart = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStart) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showStart) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last text given to setTrackTitle. It is saved in the bundle, restored in onCreate, and
     * compared with the no_track string by the receiver to decide when to blank the title.
     */
    private String statusText;

    /**
     * Looks up and caches the title view on first use; the text is stored even when the layout has
     * no such view.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Refresh action item, set by onCreateOptionsMenu only when needRefreshAction is true and null
     * otherwise.
     */
    private MenuItem refreshMenuItem;

    /**
     * Puts the refresh_progress layout on the refresh item as its action view. If the menu is not
     * built yet, startProgressWhenReady records that onCreateOptionsMenu should do it once the
     * item exists.
     */
    private void stopRefreshAnimation() {
        boolean startProgress;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgress = false;
        } else {
            startProgress = true;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Removes that action view so the plain refresh item shows again, and cancels any deferred
     * request.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Deferred progress request; saved in the bundle so a recreated activity shows the progress
     * again once its menu exists.
     */
    private boolean startProgressWhenReady;

    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only then. Saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Display rotation at creation, or -1 when the display could not be obtained.
     */
    private int initialRotation = -1;

    /**
     * True for a non-null URL other than lastBadHtml; onPrepareDialog uses it to skip stream
     * lookups for that URL and open the dialog with empty stream info.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * s equal to -1 asks for the text color derived from the toolbar theme; any other value is
     * used as given. If the theme lookup returns 0, textColor keeps its previous value. The chosen
     * color tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyThemeColors(int s) {
        if (s == -1) {
            int themeId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                s = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, themeId));
                this.textColor = s;
            }
        } else {
            this.textColor = s;
        }
        // tintColor starts as textColor and is adjusted against the theme's text color whenever
        // the toolbar theme resolves.
        tintColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, themeId), textColor);
        }
        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the solid color.
            controlView.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        controlView = (ImageView) findViewById(R.id.stop);
        if (controlView != null) {
            controlView.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Default colors used until applyThemeColors or the toolbar swatch provides others.
     */
    private int textColor = -536870913;

    private int tintColor = -536870913;

    /**
     * Which sound and share entries the context menu offers; onContextItemSelected checks the same
     * flags again before acting.
     */
    private boolean shareAllowed = true;

    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    /**
     * Last toolbar swatch background, also painted on the control bar.
     */
    private int toolbarColor;

    /**
     * Looks up and caches the time view on first use; without that view in the layout the call
     * does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private TextView currentTimeView;

    /**
     * Moves the playlist's current index, then plays only when the service is bound and the
     * adapter has an item at trackIndex; otherwise only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter trackAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (trackAdapter != null) {
            audioItem = trackAdapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                start.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
                startService(start);
                // Dropping the cached title view makes refreshPlaybackUi set the title from the
                // service again, since it only does so when no view is cached.
                trackTitleView = null;
                // Not bound yet: bind with the same play intent and let the connection callback
                // refresh the UI; already bound: refresh now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Builds the "listening to" text for a track, with artist, album and year when present.
    private String describeTrack(AudioItem item) {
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
                // Details are added only when present. For title "Song": artist "Band" and year
                // "1999" give "Song (Band, 1999)", only album "LP" gives "Song (LP)", and no
                // details keep "Song".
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
                // Remote items append their URI after a space, so the shared text carries the
                // stream address; local items use the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the URI alone is used; with neither, the listening_to text is
                // formatted with an empty string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Looked up only by resetProgress and cleared in onStop; the position handlers fall back to
     * the time text when it is null.
     */
    private SeekBar seekBar;

    /**
     * Handles the control bar and the shuffle and repeat indicators; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play points the service at this playlist, then sends the play action for the
            // playlist's current index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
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
            // When the service is on this playlist, previous and next go through it; otherwise
            // only the local playlist moves and the list redraws so the rows reflect the new
            // index.
            if (isPlayingThisPlaylist()) {
                Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prev);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the current order from
            // getPlaybackOrder, and toasts the new state.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; without a
            // playlist it starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the screen, restores saved dialog and refresh state, reads autoplay requests from the
     * launch intent, then either asks the manager for the playlist or builds it from resources.
     * Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio191239_activity_title);
        // The control bar comes from radio_controls through the music_controls ViewStub; an
        // inflated id of -1 (View.NO_ID) leaves the inflated root's own id in place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout of the whole view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // A saved trackInfoItem means a lookup was running, which also counts as restoring info
        // and forces the playlist load below to use max age 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack from the launch intent applies only on a fresh start; it is -1 when
            // absent or when the activity is recreated.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Fresh launches that did not come from a notification play track 0 once the playlist and
        // service are both ready.
        autoPlayPending = bundle == null && !fromNotification;
        // When the manager is not already loading, the playlist comes from the manager for
        // expandable lists or straight from resources otherwise.
        if (!Radio191239_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191239_track_types,
                    R.array.Radio191239_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 86400000 ms, one day, on a normal start; 0 while track info is showing
                // or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built in place from the four resource arrays and shown
                // at once; no manager broadcast follows for them.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio191239/radio_playlist_682680_666623_191239";
                Playlist.PlaylistExpander fromResources = playlistExpander.withResources(this,
                        R.array.Radio191239_track_files,
                        R.array.Radio191239_track_titles,
                        R.array.Radio191239_track_descriptions,
                        R.array.Radio191239_track_types);
                fromResources.source = Playlist.PlaylistSource.AUTOMATIC;
                fromResources.shuffleMode = getPlaybackOrder();
                fromResources.repeatMode = Playlist.RepeatMode.OFF;
                fromResources.id = getClass().getName();
                playlist = fromResources.build();
                refreshList();
            }
        } else {
            // While the manager is loading, only a fresh start recomputes the expandable flags,
            // and a recreated activity keeps its saved ones; an expansion in progress shows the
            // refresh progress.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio191239_track_types, R.array.Radio191239_track_files);
            }
            if (Radio191239_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            initialRotation = defaultDisplay.getRotation();
        }
        // Applies colors from the toolbar theme before any swatch arrives; onToolbarSwatchReady
        // may apply them again later.
        applyThemeColors(-1);
    }

    /**
     * Binds the current playlist to the adapter, creating the adapter the first time, scrolls to
     * the saved position, then runs the one-time autoplay when the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio191239));
        } else {
            AudioListAdapter trackAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Autoplay happens only when the service is stopped, or paused on another
                // playlist, because && binds tighter than ||; paused on this list does not restart
                // it.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending autoplay it returns here, before the flag is touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll and player state on every pause, so refreshList can scroll back after
        // recreation or return.
        savePosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the views from the trackInfo fields; for dialog 3, starts the lookup
     * whose results showTrackInfo turns into dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each row of heading, rule and text shows only when its string is non-empty;
            // otherwise all three are GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a post so it runs after the dialog has laid
                        // out the new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio191239.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Lookup choice: live streams use StreamInfoTask unless the URL equals lastBadHtml,
            // assets read tags from the packaged file, and anything else goes through
            // RemoteInfoTask.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio191239$15(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Skipped streams go straight to the info dialog with TrackInfo2.empty(), so
                    // fillTrackInfo uses the title alone.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback tagListener = new Radio191239$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set: folder "radio"
                        // and URI "a.mp3" open "radio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio191239$17(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed and a toast says so; posted
            // so it is not removed during its own preparation.
            if (handler != null) {
                handler.post(new Radio191239$18(this));
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share action always visible or removes it, and keeps the refresh item only for
     * expandable playlists, applying any deferred progress view now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            if (startProgressWhenReady) {
                stopRefreshAnimation();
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
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops the item and service references before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle entries return not handled, so super also sees them after the mode is changed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then rebuilds the list from resources through
                // the manager.
                savePosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one, super decides.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareString = "";
                // Prefers the service's now-playing text, unless it equals the no_track string,
                // plus the URI of a remote current item; without a current track in the service it
                // describes the playlist's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = describeTrack(playlist.getCurrentItem());
                }
                // Falls back to the app name, for example when nothing plays and no playlist item
                // is current.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * For expandable lists, reacts to the manager's last status: EXPANDED runs expansion again and
     * SAVED reloads with a one-day max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio191239_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the dialog state, the scroll offset read from the live dialog view, and the refresh
     * and status flags; onCreate reads the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start, registers the three local receivers, then refreshes the
     * playback UI from any service that is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind while the first is still pending; the cache
        // service is bound under the same guard.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart: saves the playlist when the manager is idle, cancels the cache sync,
     * unbinds, unregisters the receivers, drops cached views and removes the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager reports itself busy.
        if (playlistExpandable && !Radio191239_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (autoCacheServiceBound) {
            unbindService(cacheConnection);
            autoCacheServiceBound = false;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        trackTitleView = null;
        seekBar = null;
        startRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch color; the foreground still goes to applyThemeColors,
     * where -1 means read the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mirrors AudioService broadcasts into the control bar and list; every broadcast is dropped
     * unless the service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                // STATE holds a PlaybackState name; valueOf throws for a null or unknown string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets the time to 0:00 and shows pause; Stopped resets progress
                    // and blanks any title other than no_track; Playing refreshes and restarts the
                    // time ticks; Paused shows play and starts the blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        onPlaybackActive();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        onPlaybackActive();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        refreshPlaybackUi();
                        updateControls(true);
                        onPlaybackActive();
                        break;
                    case Paused:
                        updateControls(false);
                        onPlaybackPaused();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list rows, whichever state arrived.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                // With no seek bar, only the time text follows the reported position.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                } else {
                    hasTimeDisplay();
                    int pos = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(pos));
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a shown title other than no_track is
                // blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Acts only when the service is on this playlist. A position of -1 shows 0:00, and while
     * playing it schedules progressRunnable one second out, which then re-posts itself.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Hands newPlaylist to the service and, when the service already holds an equivalent list,
     * carries over its current track and player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index recovery runs only when the service holds a different object than the
                // new list.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept only when its item there is the service's
                    // current item; otherwise the new list is searched by item, then by URI. For
                    // example, index 3 pointing elsewhere with the current item found at 5 gives
                    // newIndex 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copying the player state lets savePosition record it with the new list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound and the path names a file that exists on disk;
     * null or empty paths give false.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Looks up the seek bar once, zeroes it, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stops blinking and makes sure the time text ends visible, since the blinker may have left it
     * INVISIBLE.
     */
    private void onPlaybackActive() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void onPlaybackPaused() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    // Fixed feature switches of the radio player.
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Always false here, so setAutoStart receives false on every connect.
     */
    private static boolean isPodcast() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing; empty
     * or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to load Radio191239_playlist.json with maxAge in milliseconds; replies come
     * back through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.action.LOAD", null,
                this,
                Radio191239_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
                "Radio191239_playlist.json"
        );
        loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private static boolean enabled = true;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Updates the position each second while playing and stops re-posting once playback ends; it
     * posts to the seek bar when present, else to the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio191239.this.progressRunnable, 1000L);
                    }
                    return;
                }
                hasTimeDisplay();
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(formatTime(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio191239.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread, so everything posted to it runs there.
     */
    private final Handler handler = new Handler();

    private AudioService audioService;

    private boolean serviceBound = false;

    /**
     * True from the bind call until onStop; blocks a second bind in onStart and playTrack while
     * the connection is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * On connect, adopts the service's list when it matches this one, or pushes this playlist when
     * the service has none or an empty one, then runs the one-time autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                onPlaybackPaused();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Switching to the service's object means index and state changes made by
                        // the service appear in this list too.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isPodcast());
                        isPodcast();
                        AudioListAdapter trackAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isPodcast());
                }
                isPodcast();

                if (autoPlayTrack >= 0) {
                    // Same rule as in refreshList: play when stopped, or when paused on another
                    // playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag drops; audioService stays set until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for ringtones; each failure shows a toast. Success starts SetRingtoneService
     * with the item, folder and RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent svcIntent = new Intent(this,
                            SetRingtoneService.class);
                    svcIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", audioItem);
                    svcIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    svcIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(svcIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores it under REPEAT_MODE, and toasts
     * only a non-empty message; the menu paths pass null to stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Writes the shuffle mode into this playlist and into the service's list object, which may be
     * the same one after a connect, then stores PLAYLIST_MODE.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Replaced in onStart by the player type from PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; both are received
     * and take no action here.
     */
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
     * Toggles the time view each tick so the time blinks. Paused playback starts it, and
     * onPlaybackActive stops it and makes the view visible again.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Next visibility the blinker applies; flipped on each tick.
     */
    private boolean blinkVisible = false;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isPodcast();
        }
    }

    /**
     * Track index to play once from the launch intent, -1 when none; cleared after the first
     * attempt in refreshList or the service connection.
     */
    private int autoPlayTrack = -1;

    private AudioCacheService audioCacheService;

    /**
     * Tracks the cache connection so onStop unbinds only when it connected.
     */
    private boolean autoCacheServiceBound;

    /**
     * On connect, selects the shared cache file, preloads this screen's cache file, and starts a
     * CacheSyncTask pointed at this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            autoCacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio191239_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio191239.this;
            cacheSyncTask.execute();
            isPodcast();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Drops the bound flag, so onStop does not unbind a connection that is gone.
            autoCacheServiceBound = false;
            pendingCacheHelper = null;
            isPodcast();
        }
    };

    private CacheSyncTask cacheSyncTask;

}
