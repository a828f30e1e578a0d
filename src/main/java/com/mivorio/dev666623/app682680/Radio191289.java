/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * caching through a bound AudioCacheService, and playlist loading, expanding and saving through
 * the Radio191289_PlaylistManager service. onCreate either builds the playlist straight from
 * resource arrays or asks the manager to load the saved file. The manager answers with local
 * broadcasts, and PlaylistManagerReceiver turns them into the shared playlist field, the list
 * adapter and the service's playlist. onStart binds both services and registers three receivers,
 * and onStop saves, unbinds and unregisters them. Track context menus offer track info, sharing,
 * cache actions and setting a track as ringtone, notification or alarm sound; that last path
 * crosses a write-settings screen and a storage permission prompt, with the choice held in
 * pendingRequestCode and pendingRingtoneType.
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

public class Radio191289 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the string "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Request codes for the storage permission prompt. Each also names the sound the user picked
     * (1 ringtone, 2 notification, 3 alarm), and setRingtoneWithPermission and
     * onRequestPermissionsResult turn them into the sound types 1, 2 and 4.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone request held in the pending fields.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing
     * DIALOG_GETTING_TRACK_INFO starts the fetch, and DIALOG_SHOWING_TRACK_INFO shows its result.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The single file name the playlist manager uses for this screen's playlist. It is passed when
     * saving, loading and expanding, and in the reload intent attached to cache-and-play requests.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio191289_playlist.json";

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191289_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lowercases "Radio" and appends "_event", so it returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Background color of the playback controls
    private int toolbarColor;

    /**
     * -1 means not resolved yet. onCreate fills it from the app's label.
     */
    int appNameId = -1;

    // Colors of the playback controls
    private int textColor = 0xdfffffff;
    /**
     * applyThemeColors replaces both. tintColor starts as textColor and becomes a tint derived
     * from the toolbar theme when that theme resolves.
     */
    private int tintColor = 0xdfffffff;

    // Bound audio playback service
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService so onStart does not bind a second time while a
     * connection is pending; serviceBound turns true only in onServiceConnected. onStop clears
     * both after unbinding, and playTrack binds again when serviceBound is false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Service tracking audio cache status
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the cache service connects. onStop unbinds only while it is true, so a stop before
     * the connection arrives does not call unbindService for the cache connection.
     */
    private boolean cacheBound;

    // Broadcast receivers to get messages from the audio service, the ringtone service, & the playlist manager
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Toast message
    private Toast toast = null;

    // Playlist of items to play
    private Playlist playlist;

    private CacheSession loadTask;
    /**
     * Background pass that reconciles cache records with files on disk and with the current
     * playback. It starts when the cache service connects and is cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    // Handler for posting events
    private final Handler handler = new Handler();

    // Screen rotation
    private int lastRotation = -1;

    // Refresh menu item (shows progress while the playlist is expanding)
    private MenuItem refreshItem;
    /**
     * Set when refresh progress was asked for before the options menu created refreshItem.
     * onCreateOptionsMenu applies it, and it is kept across recreation in the saved state.
     */
    private boolean progressWhenReady;

    // Ringtone request to handle when permission is granted
    private int pendingRequestCode = -1;
    /**
     * pendingRingtoneType holds the track position, not a sound type, and pendingRequestCode holds
     * the request code 1, 2 or 3. Both are -1 when nothing waits, and every path that finishes or
     * abandons the request resets them.
     */
    private int pendingRingtoneType = -1;

    /**
     * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
     * while it is set.
     */
    private boolean refreshNeeded;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh launch, or -1 for
     * none. It is consumed once, by either onServiceConnected or setupRecyclerAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only on a fresh launch that did not come from the notification. Whichever of the service
     * connection and the playlist arrives last plays track 0 and then clears it.
     */
    private boolean autoPlayPending;

    // Which context menu entries are offered
    private boolean ringtoneAllowed = false;
    /**
     * These flags decide which entries onCreateItemContextMenu offers and onContextItemSelected
     * honours. With these starting values only share is offered besides track info.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is forced into the action bar with an icon; when false, it is
     * removed from the options menu.
     */
    private boolean shareInActionBar = true;

    // UI objects
    private TextView trackTitleView;

    /**
     * Handles the playback buttons and the shuffle and repeat indicators. Play, pause and stop do
     * nothing while audioService is null; previous and next go to the service only when it holds
     * this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Tell audio service to play
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // The play intent goes through startService even though the service is bound, so the
            // service also receives it as a start command. With no playlist, the track index extra
            // falls back to 0.
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            startService(playIntent);

            getEventName();
            getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }

            // Tell audio service to pause
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }

            // Tell audio service to stop
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, the service moves the track itself. Otherwise
            // only the local index moves, and the list redraws so the new current row shows.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // Service is not playing this playlist so just move the index
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // Service is not playing this playlist so just advance the index
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
            // between the two.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                String toastText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
            } else {
                String toastText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the cycle starts
            // at OFF, so a press always asks for ONE_TRACK; the service and the preferences
            // change, but no local playlist does.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                {
                    String toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                    break;
                }

                case ONE_TRACK:
                {
                    String toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                    break;
                }

                case ALL_TRACKS:
                {
                    String toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, then stores its name under
     * "REPEAT_MODE" with commit, which writes synchronously. The toast appears only for non-empty
     * text, so menu callers passing null change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, then stores its name under "PLAYLIST_MODE". Unlike setRepeatMode, it calls no setter
     * on the service itself.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as -1 are ignored before playTrack can move the playlist index.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu shown for a track
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the track position as its item id and a group id that
        // onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // Without a playlist, or with an invalid position, no entries are added.
        if (this.playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        // Track info is offered only when the playlist returns an item; otherwise the header falls
        // back to a generic title.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            final int infoGroupId = 6;
            menu.add(infoGroupId, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a telephony radio as well as the flag, matching
        // setRingtoneFromTrack, which refuses type 1 without one.
        if (ringtoneAllowed && isGsmPhone()) {
            final int ringtoneGroupId = 1;
            menu.add(ringtoneGroupId, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            final int notificationsGroupId = 2;
            menu.add(notificationsGroupId, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            final int alarmsGroupId = 3;
            menu.add(alarmsGroupId, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            final int shareGroupId = 4;
            menu.add(shareGroupId, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when one of the context menu options is chosen
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id carries the track position, as set in onCreateItemContextMenu; an id of
        // -1 goes straight to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item;
        int groupId = menuItem.getGroupId();
        // Each handled group consumes the event by returning true, even when its flag is off or
        // its item is missing. Unhandled groups fall through to the superclass.
        switch (groupId) {
            case 1:
            {
                // From Android 6.0 the system write-settings grant is needed first. Without it the
                // user is sent to the settings screen, and onActivityResult resumes the same
                // request from the pending fields.
                if (ringtoneAllowed) {
                    // Set ringtone
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                    }
                }
                return true;
            }

            case 2:
            {
                if (notificationAllowed) {
                    // Set notification
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                }
                return true;
            }

            case 3:
            {
                if (alarmAllowed) {
                    // Set alarm
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                    }
                }
                return true;
            }

            case 4:
            {
                // Shares the chosen track as plain text through ACTION_SEND. A missing playlist or
                // item shows a toast, and nothing is started.
                if (shareAllowed) {
                    // Share
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(position);
                        if (shareItem != null) {
                            String text = buildNowPlayingText(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            }

            case 6:
            {
                // Track info
                if (this.playlist != null) {
                    // Only records the track and shows the progress dialog. onPrepareDialog for
                    // that dialog picks the fetch task, and showTrackInfo later removes the
                    // progress dialog and shows the info dialog.
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingTrack = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            case 11:
            {
                // Cache & Play
                if (this.playlist != null) {
                    // Cache & Play applies only to downloadable items that are not live streams.
                    // It builds a PLAY intent for the audio service with the track index, player
                    // type 3, the playlist id, the manager's action prefix, the title and a
                    // PendingIntent that reloads the playlist file. It then wraps that intent in a
                    // PendingIntent and passes it along with the download request.
                    item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps it from matching an earlier
                        // one for the same intent. With flags 0, a match would return the existing
                        // PendingIntent with its old extras.
                        final int requestCode = IdGenerator.next();
                        Playlist audioPlaylist = this.playlist;
                        String trackTitle = item.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID",
                                    audioPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio191289_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", trackTitle);
                        }
                        // The reload intent gets its own request code, separate from the auto-play
                        // one, for the same reason.
                        Intent loadIntent =
                                Radio191289_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        autoPlayIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent =
                                PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                        if (autoPlayPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Uses the bound cache service directly when it is connected. Otherwise
                        // the same request travels as a DOWNLOAD intent whose extras carry the
                        // URI, the auto-play flag and the PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, autoPlayPendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT",
                                    autoPlayPendingIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case 12:
            {
                // Queue for cache
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    // Queue for cache skips live streams and items that cannot be downloaded. With
                    // no bound cache service, the request goes out as a DOWNLOAD intent with
                    // auto-play false.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            }

            case 13:
            {
                // Cancel Download
                if (this.playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed with no effect.
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }

            case 14:
            case 15:
            {
                // Play
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            case 16:
            {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track. Auto-start is turned off before the intent is
                    // sent.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Tell audio service to pause
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            case 17:
            {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Tell audio service to stop
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            case 18:
            {
                // Clear Progress
                if (audioService != null && playlist != null) {
                    // For the row the service is on, playback stops before that row's saved
                    // position is set to 0. Any other row only has its position reset, which needs
                    // the cache service. The list redraws only when a reset happened.
                    boolean progressCleared = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        progressCleared = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        progressCleared = true;
                    }
                    if (progressCleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            case 19:
            {
                // Delete Cache
                if (this.playlist != null) {
                    // Delete Cache asks the bound service directly, or sends a DELETE intent with
                    // the URI when the service is not connected.
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), WRITE_SETTINGS is granted at install time, so there is
        // nothing to check and the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request, then asks the user. Yes opens the system write-settings screen for this
     * package and waits for MANAGE_WRITE_SETTINGS_REQUEST; No or a cancel clears the pending
     * fields.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app so the settings screen opens
                                // this app's own toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Needs the storage permission before handing the track to the ringtone service. Without it, a
     * rationale dialog or a direct request follows and the method returns, and
     * onRequestPermissionsResult finishes the job using the pending fields stored here. With the
     * permission, the sound is set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int requestCode,
                                           int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not already granted, so request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the reason why we need the permission first
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // This request passes pendingRequestCode, read only when
                                        // Yes is pressed, so it still carries the code stored at
                                        // the top of the method.
                                        ActivityCompat.requestPermissions(Radio191289.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // Request permission
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Maps the request code to the sound type: ringtone 1 to 1, notification 2 to 2, and alarm
        // 3 to 4. These are the same values getRingtoneTypeName accepts.
        switch (requestCode) {
            case 1:
                setRingtoneFromTrack(position, 1);
                break;

            case 2:
                setRingtoneFromTrack(position, 2);
                break;

            case 3:
                setRingtoneFromTrack(position, 4);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Ask the ringtone service to use the track at the given position as a ringtone, notification or alarm sound
     */
    private void setRingtoneFromTrack(int position, int ringtoneType) {
        // Refuses unless external storage is mounted, a playlist exists, the position is valid and
        // the item is not a live stream; each refusal shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 (ringtone) is refused on devices without a telephony radio, as
                    // reported by isGsmPhone.
                    if (!isGsmPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type go to SetRingtoneService.
                    // Its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        String API = "material";
        return activityHelper.isReachable(this, API);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value. Back or an
     * outside touch triggers the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.yes, clickListener)
                .setNegativeButton(R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Uses the position saved in pendingRingtoneType before the prompt. An empty grant array, as
     * after a cancelled prompt, or a denial sets nothing. The pending fields are cleared for every
     * request code, including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, 1);
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, 2);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // The settings screen returns no useful result code, so the grant is checked again. On
        // success setRingtoneWithPermission runs again and may still prompt for the storage
        // permission.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Continue with the ringtone the user selected
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and the list, restores saved dialog and playlist state, decides
     * auto-play, and starts or skips the playlist load. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used for all three receivers registered in onStart; LocalBroadcastManager delivers only
        // broadcasts sent within this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio191289_activity_title);

        // Inflate the radio playback controls
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id its radio_controls layout root
            // already has. The stub is hidden if inflation yields nothing.
            controlStub.setInflatedId(-1);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Set main buttons click handlers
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

        // The layout must contain R.id.recycler. The fixed-size flag lets RecyclerView skip
        // relayout of itself when the adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once from the app label; AppInfo.getAppName later uses it for the fallback
        // share text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Whether track info was showing or being fetched when the state was saved
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // The string keys match those written in onSaveInstanceState, although the constant
            // names are numbered differently. A key changed on one side only reads back its
            // default.
            final String KEY1 = "ShowingTrackInfo";
            trackInfoPending = savedInstanceState.getBoolean(KEY1);
            showingTrackInfo = trackInfoPending;

            final String KEY2 = "LastBad7Html";
            lastBadHtml = savedInstanceState.getString(KEY2);

            final String KEY4 = "GettingTrackInfo";
            // A saved pendingTrack means a fetch was running when the state was saved. Track info
            // therefore counts as pending, and the playlist below is loaded with a maximum age of
            // 0.
            pendingTrack = savedInstanceState.getParcelable(KEY4);
            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            final String KEY5 = "TrackInfoTitle";
            trackInfoTitle = savedInstanceState.getString(KEY5);
            final String KEY6 = "TrackInfoAlbum";
            trackInfoAlbum = savedInstanceState.getString(KEY6);
            final String KEY7 = "TrackInfoArtist";
            trackInfoArtist = savedInstanceState.getString(KEY7);
            final String KEY8 = "TrackInfoYear";
            trackInfoYear = savedInstanceState.getString(KEY8);
            final String KEY9 = "TrackInfoShoutcast";
            trackInfoShoutcast = savedInstanceState.getString(KEY9);
            final String KEY10 = "TrackInfoDescription";
            trackInfoDescription = savedInstanceState.getString(KEY10);
            final String KEY11 = "TrackInfoScrollY";
            trackInfoScrollY = savedInstanceState.getInt(KEY11, 0);

            final String KEY12 = "StatusText";
            statusText = savedInstanceState.getString(KEY12);
            // The restored title goes back into the control bar at once, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            final String KEY13 = "StartProgressWhenActionReady";
            progressWhenReady = savedInstanceState.getBoolean(KEY13);
            final String KEY14 = "NeedRefreshAction";
            refreshNeeded = savedInstanceState.getBoolean(KEY14);
            final String KEY15 = "PlaylistIsExpandable";
            playlistExpandable = savedInstanceState.getBoolean(KEY15);
        } else {
            trackInfoPending = false;
        }

        // Check if we've been requested to play an audio track
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            final String KEY1 = "AutoPlayTrack";
            // Read only on a fresh launch, so a recreated activity does not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(KEY1, -1) : -1;

            final String KEY2 = "fromNotification";
            fromNotification = intent.getBooleanExtra(KEY2, false);
        }

        // Only a fresh launch that didn't come from the notification starts playback automatically
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // 86,400,000 ms is 24 × 60 × 60 × 1000, which is one day.
        final long maxAgeMillis = 86400000L;

        // If no load is running, an expandable playlist is loaded from its saved file with the
        // one-day age, or with 0 while track info is showing or pending. A playlist that cannot be
        // expanded is built at once from the resource arrays, and the adapter is attached. If a
        // load is running, its result arrives through PlaylistManagerReceiver.
        if (!Radio191289_PlaylistManager.isLoading(this)) {
            // Nothing is loading, so either the playlist is saved and on disk, or we need to create it
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191289_track_types, R.array.Radio191289_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? maxAgeMillis : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191289/radio_playlist_682680_666623_191289";
                expander = expander.withResources(
                        this,
                        R.array.Radio191289_track_files,
                        R.array.Radio191289_track_titles,
                        R.array.Radio191289_track_descriptions,
                        R.array.Radio191289_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                // Built synchronously, so the adapter can be attached right away without a round
                // trip through the manager.
                this.playlist = expander.build();
                setupRecyclerAdapter();
            }
        } else {
            // A recreated activity keeps the flags restored from saved state; only a fresh launch
            // recomputes them. Refresh progress is shown while the manager is still expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191289_track_types, R.array.Radio191289_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio191289_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Map the hardware volume keys to control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get screen rotation state
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // lastRotation stays -1 when no display is returned.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme rather than from
        // a given swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {

            // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it each
            // time the dialog is shown and onSaveInstanceState can read its scroll offset.
            case DIALOG_SHOWING_TRACK_INFO:
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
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
            }

            // Cancelling stops the fetch, clears pendingTrack and removes the dialog, so it is
            // dropped from the managed dialogs rather than restored after recreation.
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog result = new ProgressDialog(this);
                result.setMessage(getString(R.string.getting_track_info));
                result.setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running fetch is cancelled here; when infoTask is null the dialog
                        // just closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return result;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Keeps the share item as an always-shown action with its icon, or removes it. The refresh
     * item stays only while refreshNeeded is set and is stored in refreshItem so
     * updateRefreshAction can put a progress view on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        final int menuResId = R.menu.radio_list_options_menu;
        menuInflater.inflate(menuResId, menu);

        if (shareInActionBar) {
            final int menuId = R.id.share;
            MenuItem shareItem = menu.findItem(menuId);
            if (shareItem != null) {
                final int iconAlwaysMode = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(iconAlwaysMode);

                if (shareItem != null) {
                    shareItem.setShowAsAction(iconAlwaysMode);
                    final int iconResId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(iconResId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Progress that was asked for before the menu existed is applied now that refreshItem is
        // set.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            final int menuId = R.id.refresh;
            menu.removeItem(menuId);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch and drops the service reference; unbinding already happened in
        // onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        // Release service so that it can be destroyed if necessary
        audioService = null;

        super.onDestroy();
    }

    /**
     * Each handled item sets result, and false sends the item on to the superclass. The shuffle
     * items set the mode but return false, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        String toastText;
        switch (menuItem.getItemId()) {
            // This item only shows the no-current-track toast.
            case R.id.goto_current_track:
            {
                result = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            // With the service on a track, the text is the listening-to phrase wrapped around the
            // now-playing text, skipped when that text equals the no-track text. A remote item
            // then adds a space and its URI, giving "<listening to Song> <uri>". Otherwise the
            // text is built from the playlist's current item.
            case R.id.share:
            {
                // Share the current track with whatever handles ACTION_SEND with type text/plain
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!nowPlaying.equals(noTrack)) {
                            nowPlaying = getString(R.string.listening_to, nowPlaying);
                            text = nowPlaying;
                        }
                    }

                    // Add the media URL
                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean isMedia = audioItem != null && audioItem.isRemote();
                    if (isMedia) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            text = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }

                // Falls back to the listening-to phrase with the app name, for example when the
                // service has only the no-track text and a local item.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            }

            case R.id.stop:
            {
                // Tell audio service to stop
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }

            case R.id.refresh:
            {
                // Stores the list position first, so the list can scroll back after the expanded
                // playlist replaces the adapter's data.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                toastText = null;
                setShuffleMode(mode, toastText);
                result = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = null;
                setShuffleMode(mode, toastText);
                result = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    toastText = null;
                    setRepeatMode(mode, toastText);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = null;
                    setRepeatMode(mode, toastText);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = null;
                    setRepeatMode(mode, toastText);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }

            default:
            {
                result = false;
                break;
            }
        }

        if (!result) {
            boolean childResult = super.onOptionsItemSelected(menuItem);
            if (childResult) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position, the playlist's player state and its current index each time the
        // activity leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Tell the playlist manager to save the playlist
     */
    private void savePlaylist() {
        Intent savePlaylistIntent =
                new Intent("com.mivorio.dev666623.app682680.Radio191289.PlaylistManager.action.SAVE", null, this, Radio191289_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The playlist travels through a static holder in the manager rather than in the intent,
        // so it must be set before startService.
        Radio191289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Writes to this activity's own preferences (getPreferences), a different file from getPrefs,
     * where the shuffle and repeat modes live. The top fully visible row is stored as "listIndex",
     * with -1 (no such row) saved as 0; setupRecyclerAdapter scrolls back to it.
     */
    private void savePlaybackState() {
        // Remember where we are in the list
        if (layoutManager == null) {
            return;
        }
        int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topItem == -1) {
            topItem = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String AUDIO_LIST_INDEX = "listIndex";
                editor.putInt(AUDIO_LIST_INDEX, topItem);

                if (playlist != null) {
                    final String AUDIO_STATE = "playerState";
                    // Only with a playlist are its player state name and current index stored.
                    editor.putString(AUDIO_STATE, playlist.playerState.name());

                    final String CURRENT_TRACK = "currentTrack";
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields; for the progress dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId,
                                   Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_SHOWING_TRACK_INFO:
                // Skips filling when the flag was cleared or the view was never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, rule and text when the value is null or
                // empty, and shows all three otherwise. Album, year, shoutcast info and
                // description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastInfoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastInfoHeading != null) {
                        shoutcastInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastInfoLine != null) {
                        shoutcastInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastInfoView != null) {
                        shoutcastInfoView.setText(trackInfoShoutcast);
                        shoutcastInfoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastInfoHeading != null) {
                        shoutcastInfoHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastInfoLine != null) {
                        shoutcastInfoLine.setVisibility(View.GONE);
                    }
                    if (shoutcastInfoView != null) {
                        shoutcastInfoView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView parent = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (parent != null) {
                            // Posted so the saved scroll offset is applied after the dialog has
                            // laid out its content.
                            parent.post(new Runnable() {
                                @Override
                                public void run() {
                                    parent.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

                return;

            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem trackInfoItem = pendingTrack;
                // There is no track to fetch, for example after the fetch was cancelled. The
                // dialog is removed and a toast says so in a later message, since it is still
                // being prepared.
                if (trackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Radio191289$18(this));
                    }
                    return;
                }

                // Live streams get a StreamInfoTask. A stream whose URI equals lastBadHtml is not
                // fetched again and shows an empty info dialog at once.
                boolean isStream = trackInfoItem.type.isLiveStream();
                if (isStream) {
                    if (!isNewBadHtml(trackInfoItem.uri)) {
                        showTrackInfo(trackInfoItem, TrackInfo2.empty());
                        return;
                    }

                    pendingTrack = trackInfoItem;

                    // The task is held in infoTask, so a cancel of the progress dialog or
                    // onDestroy can stop it.
                    StreamInfoTask streamTask = new StreamInfoTask(new Radio191289$15(this, trackInfoItem));
                    infoTask = streamTask;
                    streamTask.execute(new String[] {trackInfoItem.uri});
                    return;
                }

                pendingTrack = trackInfoItem;
                TrackInfoCallback fileListener = new Radio191289$16(this, trackInfoItem);

                // Asset tracks are read through an AssetFileDescriptor; other tracks go to
                // RemoteInfoTask with their URI.
                if (trackInfoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    infoTask = assetTask;
                    try {
                        String fileName = trackInfoItem.uri;
                        String assetPath = playlist != null ? playlist.folder : null;
                        // Joins the playlist folder and the file name: folder "radio" and file
                        // "a.mp3" give "radio/a.mp3". A null or empty folder uses the file name
                        // alone.
                        String fullPath = (assetPath != null && !"".equals(assetPath))
                                ? assetPath + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;

                        // Show what is known about the track without the file's metadata
                        if (handler != null) {
                            handler.post(new Radio191289$17(this, trackInfoItem));
                        }

                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[] {trackInfoItem.uri});
                return;
            }

            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        PlaylistStatus status;
        // Only an expandable playlist is refreshed on restart. Status EXPANDED triggers another
        // expansion, SAVED reloads the file with the one-day age, and any other status leaves the
        // playlist alone.
        if (playlistExpandable) {
            AdHelper.resume();

            status = Radio191289_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy
        super.onSaveInstanceState(outState);

        // Save model state
        if (pendingTrack != null) {
            final String KEY4 = "GettingTrackInfo";
            outState.putParcelable(KEY4, pendingTrack);
        }
        final String KEY2 = "LastBad7Html";
        outState.putString(KEY2, lastBadHtml);
        final String KEY3 = "ShowingTrackInfo";
        outState.putBoolean(KEY3, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows. Otherwise
        // no offset is written, and trackInfoScrollY keeps its previous value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                final String KEY5 = "TrackInfoScrollY";
                outState.putInt(KEY5, trackInfoScrollY);
            }
        }

        final String KEY6 = "TrackInfoTitle";
        outState.putString(KEY6, trackInfoTitle);
        final String KEY7 = "TrackInfoAlbum";
        outState.putString(KEY7, trackInfoAlbum);
        final String KEY8 = "TrackInfoArtist";
        outState.putString(KEY8, trackInfoArtist);
        final String KEY9 = "TrackInfoYear";
        outState.putString(KEY9, trackInfoYear);
        final String KEY10 = "TrackInfoShoutcast";
        outState.putString(KEY10, trackInfoShoutcast);
        final String KEY11 = "TrackInfoDescription";
        outState.putString(KEY11, trackInfoDescription);

        final String KEY12 = "StartProgressWhenActionReady";
        outState.putBoolean(KEY12, progressWhenReady);
        final String KEY13 = "NeedRefreshAction";
        outState.putBoolean(KEY13, refreshNeeded);
        final String KEY14 = "PlaylistIsExpandable";
        outState.putBoolean(KEY14, playlistExpandable);
        final String KEY15 = "StatusText";
        outState.putString(KEY15, statusText);
    }

    // Playback buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Whether the track info dialog is showing, and the track whose info is being fetched
    boolean showingTrackInfo;
    /**
     * Non-null while a track-info fetch is requested or running. It is saved and restored, so the
     * fetch can resume after recreation.
     */
    AudioItem pendingTrack;

    // Last stream whose status page could not be read
    volatile String lastBadHtml;

    // Track info dialog
    TrackInfoTask infoTask;
    /**
     * Contents of the info dialog, filled by showTrackInfo and kept in saved state so the dialog
     * can be shown again after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Read from preferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private boolean playlistExpandable;
    private String statusText;

    /**
     * Binds the audio service and the cache service, then registers receivers for the audio
     * service, the ringtone service and the playlist manager. The UI refresh at the end returns
     * early until the audio service is connected and holds this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Both bindings start only when the audio service is neither bound nor binding, so
        // repeated starts do not stack connections.
        if (!serviceBound && !serviceBinding) {
            // Start & bind the audio service so we can control playback
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and the
            // player type ride along on the bind intent.
            Intent audioIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create broadcast receiver to track state changes within the audio service
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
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

        // Create broadcast receiver to track state changes within the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create broadcast receiver to track state changes within the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191289.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves the playlist if needed, cancels the cache sync, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving it.
        if (playlistExpandable && !Radio191289_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind from the audio service
        if (serviceBound) {
            unbindService(playbackConnection);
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

        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Clears any refresh progress, since a running expansion cannot report back until the
        // playlist receiver is registered again.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor,
                                        int titleTextColor) {
        // -1 means no swatch color, so the background stays as it is; the title text color is
        // still passed on.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout parentLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (parentLayout != null) {
                parentLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Show the refresh menu item's progress. If the menu isn't ready yet, remember to do it later.
     */
    private void updateRefreshAction() {
        // MenuItemCompat.setActionView replaces the item's icon with the progress layout.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            // Menu isn't prepared, so remember we want to start the progress later
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    private boolean timeBlinkVisible = false;
    /**
     * Each tick flips the time view. The first tick hides it because timeBlinkVisible starts
     * false, the next tick shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Blink the current time while paused
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Restores VISIBLE, so a pause that ends mid-blink does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar, looking it up first if it is not cached, and resets the time text to "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the bound service holds a playlist that matches this one, whether or not audio is
     * sounding.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when there is no TelephonyManager, or when the phone type is anything other than
        // PHONE_TYPE_NONE, so GSM, CDMA and SIP devices all count.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Mode 0 is MODE_PRIVATE; this file holds the REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", 0);
    }

    /**
     * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Works only when the bound service holds this playlist. It sets the title from the service
     * unless a title view is already cached, shows the position, and starts the one-second updater
     * while playing; then it switches the play and pause buttons.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int trackPosition = audioService.getPosition();
            // A position of -1 means none is known and shows as "0:00".
            setCurrentTime(trackPosition != -1 ? TimeFormatter.format(trackPosition) : "0:00");
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(positionUpdater, 1000L);
            }
        } else {
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * With -1, the text color is taken from the toolbar theme's text color, and the previous value
     * is kept when that theme does not resolve. Any other value is used as given.
     */
    private void applyThemeColors(int imageColor) {
        int theme;
        if (imageColor == -1) {
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                imageColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, theme));
                textColor = imageColor;
            }
        } else {
            textColor = imageColor;
        }

        tintColor = textColor;
        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, theme), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Accepts only 1, 2 and 4, the types produced in setRingtoneWithPermission and
     * onRequestPermissionsResult; anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int res;
        switch (type) {
            case 4: res = R.string.alarm_sound; break;
            case 2: res = R.string.notification_sound; break;
            case 1: res = R.string.ringtone; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * One Toast is reused, so a quick run of mode changes replaces the text instead of queueing
     * several toasts.
     */
    private void showToast(String toastText) {
        if (toastText != null) {
            if (toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the service's current track selected
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound and a playlist is given.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds a playlist other than the new one, it is replaced only when
                // it shares an identity with the new one. A playlist from some other source is
                // left alone, and so is its player state.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by URI. An index of -1, or one out of range, leaves the new
                    // playlist's index untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, even when it is the
                // very same object.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service held no playlist; a non-matching service playlist
            // returned earlier and is not replaced.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies playlist manager results to this activity. LOADED and EXPANDED both adopt the
     * manager's current playlist with repeat OFF and the current shuffle mode, sync it into the
     * service and rebind the adapter. NOT_LOADED starts an expansion, and an expansion error only
     * hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev666623.app682680.Radio191289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service holds no
                // playlist, or one matching the old local playlist, so the new one can take its
                // place.
                boolean isPlaying =
                        audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist audioPlaylist = Radio191289_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    // The freshly loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // Resumes the time blink when the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.Radio191289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app682680.Radio191289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded playlist is not saved here, because expandPlaylist asked the
                // manager to save after expanding.
                boolean isPlaying =
                        audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist audioPlaylist = Radio191289_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev666623.app682680.Radio191289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev666623.app682680.Radio191289.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String STATUS_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";
                String statusName = intent.getStringExtra(STATUS_EXTRA);
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds a playlist from an expander set only with this screen's path, the AUTOMATIC source,
     * the current shuffle mode, repeat OFF and the class name as id, and hands it to the manager
     * through its static holder before startService. The resource array ids tell the manager what
     * to expand it with, and SAVE_AFTER_EXPANDING has it write PLAYLIST_FILE_NAME afterwards.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev666623.app682680.Radio191289.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio191289_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191289/radio_playlist_682680_666623_191289";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio191289_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio191289_track_files);
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio191289_track_titles);
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio191289_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio191289_track_types);
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // Progress shows at once, or later through progressWhenReady if the menu has not been
        // created yet.
        updateRefreshAction();
    }

    private void loadPlaylist(long maxAgePeriodMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev666623.app682680.Radio191289.PlaylistManager.action.LOAD",
                null, this, Radio191289_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The age limit is passed to the manager unchanged; onCreate passes one day or 0, and
        // onRestart passes one day.
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePeriodMillis);
        startService(playlistIntent);
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only while the service is playing
     * and holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // While this playlist is playing, show pause instead of play
        boolean showPause = isPlaying && isPlaylistPlaying();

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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private SeekBar seekBar;

    private TextView currentTimeView;

    private void setCurrentTime(String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops once it is not. It
     * posts through the seek bar when that is cached, and through the time view otherwise; a
     * position of -1 shows "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int posMillisecs = audioService.getPosition();
                    if (posMillisecs != -1) {
                        seekBar.setProgress(posMillisecs);
                        setCurrentTime(TimeFormatter.format(posMillisecs));
                    } else {
                        // ProgressBar clamps -1 to its minimum, so the bar shows the start.
                        seekBar.setProgress(posMillisecs);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                    return;
                }
                int posMillisecs = audioService.getPosition();
                if (posMillisecs != -1) {
                    setCurrentTime(TimeFormatter.format(posMillisecs));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Update the time again in a second
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    private void setTrackTitle(String titleText) {
        // The text is kept in statusText so onSaveInstanceState can save it and the Stopped and
        // now-playing handlers can compare it with the no-track text.
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Service connection when binding to the playback service
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName compoName,
                                       IBinder binder) {
            // Keeps the service object taken from the binder. audioService stays non-null after a
            // disconnect until onDestroy clears it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Tell the service about the playlist if it doesn't already know
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with a non-empty playlist that matches wins, and the activity adopts
                // that object so both share the index and modes. A service with no playlist, or an
                // empty one, is given this one, and a non-matching non-empty service playlist is
                // left in place.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Make sure the UI has synced with the playlist
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Service didn't have a playlist, so tell it the one we loaded
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // If we are to start a specific track, do so when the service is stopped, or
                // paused on another playlist
                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so this reads as stopped, or paused while not on
                    // this playlist; a service that is playing is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying()) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not playback started, so auto-play is tried only once.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // The autoPlayPending path runs only when no explicit track was requested.
                if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying()) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Service connection when binding to the cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Points the cache service at its data file and preloads this screen's cache file
            // before the sync task reads item states.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadCache("Radio191289_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio191289.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Build the "listening to" text for a track from its title, album, artist and year
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // For example, title "Song", album "Best", no artist and year "1999" give "Song (Best,
        // 1999)", and a remote item appends a space and its URI. Without a title the URI alone is
        // used. The result is always wrapped in the listening_to string, even when it is empty.
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    nowPlaying = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Connect the list adapter to the playlist & run any pending playback request
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, so one adapter
        // keeps the listeners passed to it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191289));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to saved position in list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final String AUDIO_LIST_INDEX = "listIndex";
            // Scrolls to the row stored by savePlaybackState, or to 0 when none was saved.
            int listIndex = prefs.getInt(AUDIO_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play runs here only when the service is already bound. If the playlist arrives
        // first, onServiceConnected runs it instead, so whichever comes last starts playback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Same rule as in onServiceConnected: start only when stopped, or when paused on
                // another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    // If service isn't playing, or is paused on a different playlist, start playback
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    // If service isn't playing, or is paused on a different playlist, start playback
                    playTrack(0);
                }
            }
            // Cleared after either branch so auto-play is not tried again.
            autoPlayPending = false;
        }
    }

    /**
     * Tell the service to play the selected item
     */
    private void playTrack(int trackIndex) {
        // The index moves even when the service is not bound, so the list and a later play use it.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter, not the playlist, so a position for which the
        // adapter returns null starts nothing.
        AudioListAdapter recyclerAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedTrack = recyclerAdapter != null ? recyclerAdapter.getItem(trackIndex) : null;
        if (selectedTrack != null && audioService != null) {
            // Tell audio service to start tracking this playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Tell audio service to play
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes refreshPlaybackUi set the title from the
            // service again.
            trackTitleView = null;

            // Start playback & ui updates
            if (!serviceBound) {
                // With no binding, the play intent doubles as the bind intent, and the UI refresh
                // waits for onServiceConnected.
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so playback of another
     * playlist leaves these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                final String STATE_EXTRA = "com.mivorio.dev666623.app682680.extra.STATE";
                String stateName = intent.getStringExtra(STATE_EXTRA);
                final String PLAYER_TYPE_STATE_EXTRA = "com.mivorio.dev666623.app682680.extra.PLAYER_TYPE";
                intent.getIntExtra(PLAYER_TYPE_STATE_EXTRA, 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and zeroes the bar and the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and clears the title, unless the title already holds
                    // the no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Playing re-reads the position and starts the one-second updater through
                    // refreshPlaybackUi.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The list redraws after every state change, so the rows reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                // Defaults to 0 when the extra is missing; both the bar and the time text follow
                // it.
                final String SEEK_POSITION_EXTRA = "com.mivorio.dev666623.app682680.extra.SEEK_POSITION";
                int trackSeek = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                if (seekBar != null) {
                    seekBar.setProgress(trackSeek);
                    setCurrentTime(TimeFormatter.format(trackSeek));
                } else {
                    setCurrentTime(TimeFormatter.format(trackSeek));
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String TRACK_EXTRA = "com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT";
                String text = intent.getStringExtra(TRACK_EXTRA);
                // An empty text becomes the no-track text. While the service is stopped, a
                // non-empty text is blanked unless the title already shows the no-track text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null) {
                        String noTrack = getString(R.string.no_track);
                        if (!statusText.equals(noTrack)) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves the title as it was.
                final String MESSAGE_EXTRA = "com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE";
                String msg = intent.getStringExtra(MESSAGE_EXTRA);
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Clears the fetch state, then posts the dialog swap to the handler. The progress dialog is
     * removed and the info fields are filled before showDialog, whose onPrepareDialog reads them.
     */
    void showTrackInfo(final AudioItem trackInfoItem,
                               final TrackInfo2 trackInfo) {
        // Clear task
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // Stream info counts only when it is not the shared TrackInfo2.empty()
                            // instance, compared by reference.
                            if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                                String line = System.getProperty("line.separator");
                                // The song title, when present, follows the station title after a
                                // blank line made of two line separators.
                                if (trackInfo.getSongTitle().length() > 0) {
                                    trackInfoTitle = trackInfoItem.title + line + line + trackInfo.getSongTitle();
                                } else {
                                    trackInfoTitle = trackInfoItem.title;
                                }
                                // A non-zero status reads as online. The lines that follow give
                                // current and unique listeners, peak, maximum and bitrate, one per
                                // line.
                                String info = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                info += line +
                                        getString(
                                                R.string
                                                        .metadata_current_listeners,
                                                new Object[] {trackInfo.currentListeners, trackInfo.uniqueListeners});
                                info += line +
                                        getString(
                                                R.string
                                                        .metadata_peak_listeners,
                                                new Object[] {trackInfo.peakListeners});
                                info += line +
                                        getString(R.string.metadata_max_listeners,
                                                new Object[] {trackInfo.maxListeners});
                                info += line +
                                        getString(R.string.metadata_bitrate, new Object[] {trackInfo.bitrate});
                                trackInfoShoutcast = info;
                            } else {
                                trackInfoTitle = trackInfoItem.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are always empty here, so onPrepareDialog
                            // hides those sections; the description comes from the item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = trackInfoItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOWING_TRACK_INFO);
                            isNewBadHtml(trackInfoItem.uri);
                        }
                    });
        }
    }

    /**
     * True when the URI is non-null and differs from the last stream whose status page could not
     * be read; a null URI gives false.
     */
    private boolean isNewBadHtml(String contentUrl) {
        return contentUrl != null && !contentUrl.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service and a non-empty name. The path comes from the cache service
     * and is checked on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs off the UI thread through AsyncTask and reads the activity's playlist and services
     * directly. It returns whether any cache record changed, and onPostExecute redraws the list
     * only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio191289 activity;

        @Override
        protected Object doInBackground(Object... args) {
            Playlist activityPlaylist = activity.playlist;
            boolean dataSetChanged = false;
            if (activityPlaylist != null && activity.cacheService != null) {
                boolean caching = CacheSettings.isCacheEnabled();
                boolean queuing = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, each item is compared with an
                    // empty item instead of the service's current one.
                    AudioItem currentAudioItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < playlistCount && !isCancelled(); playlistIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(playlistIndex);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

                        // A record flagged as downloaded loses the flag when its file is gone or
                        // caching is off. A record in state DOWNLOADED without the flag gets the
                        // flag back when the file exists, or drops to NONE otherwise.
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(caching && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    dataSetChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (caching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    // File is still downloaded
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    // No file
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dataSetChanged = true;
                            }

                            CacheItem.CacheState oldCacheState = cacheItem.state;
                            // With auto-download on, QUEUED records are queued again, except live
                            // streams and non-downloadable items. PLAYING or STREAMING records
                            // that are not the current item of this playlist become STOPPED.
                            if (queuing && oldCacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((oldCacheState == CacheItem.CacheState.PLAYING
                                    || oldCacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsPlaying || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                dataSetChanged = true;
                            }
                        }

                        // The current item's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state the record is
                        // left alone.
                        if (playlistIsPlaying && isCurrentItem) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(uri, playState);
                            dataSetChanged = true;
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and playback states are
                    // not touched.
                    int playlistCount = activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < playlistCount && !isCancelled(); playlistIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(playlistIndex);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (caching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (caching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    // File is still downloaded
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    // No file
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            dataSetChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(dataSetChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dataSetChanged = (Boolean) result;
            // Nothing is redrawn after a cancel, which onStop requests.
            if (!isCancelled() && dataSetChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
