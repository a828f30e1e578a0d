/*
 * Shows a list of audio tracks in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService and a bound AudioCacheService. The playlist is built
 * directly from resource arrays, or, when Playlist.isExpandable says so, it is loaded, expanded
 * and saved by Radio191257_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves the playlist, unbinds and unregisters them; the service fields are filled in the
 * connection callbacks and may be null before then. Context menu actions set a track as a
 * ringtone, notification or alarm sound through a chain of permission prompts, share text, manage
 * downloads and fetch track details shown in numbered dialogs. A background task brings the cache
 * records in line with the files on disk and the current player state.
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
 * The activity is its own click listener for the control buttons and also serves as the adapter's
 * item-click and context-menu listener; updateTrackList passes it three times when it creates the
 * AudioListAdapter.
 */
public class Radio191257 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Holds the last text given to setTrackTitle, even when no title view was found.
     * onSaveInstanceState saves it under "StatusText" and onCreate shows it again. The receiver
     * compares it with R.string.no_track to decide whether a stopped player should blank the
     * title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * The value -1 means the app name resource has not been looked up yet. onCreate fills it once
     * through AppInfo.getAppNameId, and the share fallbacks pass it to AppInfo.getAppName.
     */
    int appNameId = -1;
    /**
     * Root of the track info layout, inflated when dialog 2 is first created. onPrepareDialog
     * fills its fields, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info ScrollView. It is captured on save only while the
     * dialog is showing, applied through a posted scrollTo in onPrepareDialog, and reset to 0 each
     * time showTrackInfo builds new content.
     */
    int trackInfoScrollY;

    /**
     * The six trackInfo strings are the contents of dialog 2. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog shows
     * each section only when its string is non-null and non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. A non-null value means the progress dialog 3 is or
     * should be active. It is saved as "GettingTrackInfo", so a recreated activity knows a fetch
     * was under way. showTrackInfo and the cancel paths clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption, and showTrackInfo sets it to null once a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * isNewBadHtml compares a stream uri with this value; when they are equal, onPrepareDialog
     * skips the network fetch and shows empty stream info. It is marked volatile so a write from
     * another thread is visible. In this class it is read back from the saved state under
     * "LastBad7Html" and written out again in onSaveInstanceState.
     */
    volatile String lastBadHtml;

    /**
     * Both service references come from the ServiceBinder in the connection callbacks.
     * audioService is cleared only in onDestroy, so after onStop it can still refer to the last
     * bound instance. Almost every use checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBinding is set before bindService in onStart and in playTrack, so a second bind is
     * not started while a connection is pending. serviceBound becomes true in onServiceConnected.
     * onStop clears both after unbinding, which lets the next onStart bind again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True between the cache connection callback and onStop or disconnection. onStop unbinds
     * cacheConnection only when this is set.
     */
    private boolean cacheBound;
    /**
     * Each receiver is created and registered with the LocalBroadcastManager in onStart only when
     * its field is null, and onStop unregisters it and nulls the field. This keeps one
     * registration per receiver for each start and stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the playlist must be expanded by the playlist manager service and not built in
     * place. While it is set, onStop saves through the manager, onRestart reloads or re-expands,
     * and the refresh menu action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. The first of onServiceConnected
     * or updateTrackList that finds both a playlist and a service consumes it and starts track 0,
     * unless the service is busy with another list.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is being recreated for a
     * configuration change, and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * The cache reconciliation task, started when the cache service connects. onStop cancels it so
     * it does not outlive the binding.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item. startRefreshAnimation needs it to
     * swap in the progress action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu starts the animation when it finds this set, and it is saved as
     * "StartProgressWhenActionReady" so the request survives recreation.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is set when the
     * playlist is expandable and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Static, so one checker is shared by every instance of the activity. isParentReachable uses
     * it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The four flags gate both the context menu entries that onCreateItemContextMenu adds and the
     * handling in onContextItemSelected. As declared, ringtone, notification and alarm start
     * disabled and sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When true, the share action is pinned to the toolbar with its icon; when false,
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean showShareAction = true;
    /**
     * True while dialog 2 is displayed or about to be displayed. It is cleared by the dialog's OK
     * and cancel handlers, and it is saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list on screen. It is replaced by the playlist manager broadcasts, and it is swapped for
     * the service's own instance when the two match on connection, so both sides share one current
     * index.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession trackInfoLoader;
    /**
     * Looked up lazily by resetProgress and dropped in onStop. progressRunnable and the position
     * broadcast fall back to text-only updates while it is null.
     */
    private SeekBar seekBar;

    /**
     * Together with pendingTrackIndex, this carries a set-sound request across the rationale
     * dialog, the runtime permission callback and the write-settings screen. The value -1 means
     * nothing is pending. The types 1, 2 and 3 map to ringtone, notification and alarm in
     * setSoundWithStoragePermission and onRequestPermissionsResult.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * Placeholder colours that applyToolbarTheme replaces during onCreate and again when the
     * toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Flipped by the blink runnable on each tick to alternate the time view between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created when the activity instance is constructed, which the framework does on the main
     * thread, so the runnables posted by showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none. When set, it takes precedence over autoPlayPending and is consumed by whichever
     * of onServiceConnected or updateTrackList runs first with both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    // SD Card storage permission management

    private void setSoundWithStoragePermission(final int requestType, final int index) {
        // The request is stored before any prompt, so whichever path completes (the dialog,
        // onRequestPermissionsResult or a direct grant) can find the track index. The request type
        // doubles as the permission request code, so the result callback dispatches on the same 1,
        // 2 or 3.
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale is shown first when the system asks for one. Yes requests the
                // permission with the stored type, while No or cancelling the dialog drops the
                // pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio191257.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // This returns without clearing the pending fields, because onRequestPermissionsResult
            // reads pendingTrackIndex and clears both afterwards.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // The permission is already granted here, so the sound is set at once. An unknown type
        // falls through to the default case and does nothing, and the pending fields are still
        // cleared.
        switch (requestType) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the text "listening to" followed by the title, then the available album, artist and
     * year in parentheses, separated by commas. For example, title "Song", no album, artist "Band"
     * and year "1999" give "Song (Band, 1999)"; with none of the three it is just "Song". A remote
     * item gets its uri appended after a space. With no title the uri alone is used. The detail
     * text, even when empty, is formatted into R.string.listening_to.
     */
    private String formatNowPlaying(final AudioItem audioItem) {

        String detailText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    detailText = trackTitle + " (";
                    if (hasAlbum) {
                        detailText += trackAlbum;
                        if (hasArtist) {
                            detailText += ", " + trackArtist;
                        }
                        if (hasYear) {
                            detailText += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        detailText += trackArtist;
                        if (hasYear) {
                            detailText += ", " + trackYear;
                        }
                    } else {
                        if (hasYear) {
                            detailText += trackYear;
                        }
                    }
                    detailText += ")";
                } else {
                    detailText = trackTitle;
                }

                if (audioItem.isRemote()) {
                    if (detailText.length() > 0) {
                        detailText += ' ';
                    }
                    detailText += audioItem.uri;
                }
            } else {
                // Without a title the uri is the only description; a null or empty uri leaves the
                // detail empty.
                String sourceName = audioItem.uri;
                if (sourceName != null && sourceName.length() > 0) {
                    detailText = audioItem.uri;
                }
            }
        }

        String listeningString = getString(R.string.listening_to, detailText);
        return listeningString;
    }

    // Attempt to set the file as either the ringtone, notification, or alarm sound.
    private void setAsSound(final int index, final int soundType) {

        // External storage must be mounted, a playlist must exist, the index must be valid, and
        // the item must not be a live stream; each failure shows a long toast and stops. The work
        // itself is handed to SetRingtoneService with the item, the playlist folder and the
        // RingtoneManager type, and that service reports back through the broadcasts
        // SetRingtoneReceiver listens for.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio191257.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The telephony check applies only to ringtones; notification and alarm sounds
                    // are allowed on devices without a phone radio.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio191257.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The extras carry the parcelable item, the playlist folder (used with the
                    // item's uri) and the RingtoneManager type constant.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(Radio191257.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio191257.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio191257.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 comes from setSoundWithSettingsPermission, which opens the system
        // write-settings screen. The result code is not used; canWriteSettings checks the real
        // permission again. If it was granted and a request is stored, the flow continues into the
        // storage permission step, and otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop are sent to the service as intents
     * through startService. Previous and next work on the service or only on the local list. The
     * shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(final View v) {

        if (v == null) {
            return;
        }

        final int id = v.getId();
        // Play hands the current playlist to the service and starts it at the playlist's current
        // index, or at 0 when there is no playlist. Nothing happens until the service is
        // connected.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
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
            // When the service is playing this playlist, previous and next are sent to it.
            // Otherwise only the local cursor moves and the list is redrawn, so the highlighted
            // row follows without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio191257.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio191257.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id selects the action. Groups 1 to 4
     * and 6 match the entries that onCreateItemContextMenu adds; groups 11 to 19 are handled here
     * too. Every handled group returns true, even when its guard skipped the work, so the menu
     * does not pass the item on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();
        // An id of -1 carries no track index, so the item goes straight to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the item is stored and progress dialog 3 is shown. onPrepareDialog then
        // starts the right fetch task, and showTrackInfo later replaces the progress dialog with
        // dialog 2.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Sound groups 1 to 3 share one flow. When system settings are writable, the
                // storage permission step runs next; otherwise the write-settings prompt runs
                // first and onActivityResult resumes it. Every route ends in setAsSound.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(1, id);
                    } else {
                        setSoundWithSettingsPermission(1, id);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(2, id);
                    } else {
                        setSoundWithSettingsPermission(2, id);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(3, id);
                    } else {
                        setSoundWithSettingsPermission(3, id);
                    }
                }
                return true;
            case 4:
                // Shares the track's formatted description as plain text through ACTION_SEND. A
                // missing playlist or item shows a toast and no chooser is started.
                if (shareAllowed) {
                    Intent share = null;
                    String shareMsg;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            shareMsg = formatNowPlaying(audioItem);
                            if (shareMsg.length() == 0) {
                                shareMsg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareMsg);
                        } else {
                            Toast.makeText(Radio191257.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio191257.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;
            // Download with autoplay. It builds a play intent for AudioService with the track
            // index, player type, playlist id, the manager's action prefix and the title, plus a
            // pending intent that loads the saved playlist file. The play intent is wrapped in a
            // PendingIntent that the cache service fires once the download completes. Each
            // PendingIntent gets a fresh IdGenerator request code, so an earlier one with an equal
            // intent is not reused in its place.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Set up pending play intent
                        int requestCode = IdGenerator.next();
                        Playlist priorPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                        if (priorPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", priorPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191257_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
                        }

                        // Playlist manager load intent
                        Intent loadIntent = Radio191257_PlaylistManager.createLoadIntent(this, "Radio191257_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent,
                                0);
                        // The download goes through the bound cache service when connected;
                        // otherwise it is started by intent with the AUTOPLAY flag and the same
                        // pending intent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio191257.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queues the download without playing; live streams and items that are not
            // downloadable are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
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
                return true;
            // Cancelling needs the bound cache service, because there is no intent-based fallback
            // here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both start playback of the chosen track.
            case 14:
            case 15:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause, like the stop in group 17, acts only when the service is playing this
            // playlist and the chosen row is its current track, so a menu on another row cannot
            // pause unrelated playback.
            case 16:
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Resets a track's saved progress to 0. If it is the track now playing, playback stops
            // first. The list is redrawn only when something changed; without a cache service a
            // non-current row is left alone.
            case 18:
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, through the bound service when available and by intent
            // otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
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
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The order matters: the control stub must be inflated before the buttons are looked up, and
     * the RecyclerView and its layout manager must exist before updateTrackList or a playlist
     * broadcast can fill them. Saved state is restored before the playlist source is chosen,
     * because it affects the load's maximum age and whether a new load starts.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio191257_activity_title);

        // The control layout is swapped in at run time. With View.NO_ID the inflated root keeps
        // the id given by its own layout and does not take the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already set, and the null checks let a control
        // layout without one of them still work.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio191257.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio191257.this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio191257.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Set when track info was shown or was being fetched before a restart
        boolean trackInfoPending = false;
        // trackInfoPending becomes true when dialog 2 was showing or a detail fetch was in
        // progress before recreation; the playlist load below then asks for fresh data.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;

        final Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read only on a fresh start, so rotating the screen does not
            // restart the track the launch asked for.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a cold launch from the launcher gives true, while a launch carrying
        // "fromNotification" or a recreated activity gives false.
        autoPlayPending = savedInstanceState == null && !launchedFromNotification;
        // When the playlist manager is not already loading, the source is chosen. An expandable
        // list is loaded through the manager, and a plain list is built from the resource arrays
        // and shown at once.
        if (!Radio191257_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191257_track_types, R.array.Radio191257_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum cache age is 86,400,000 ms (24 hours) in the normal case, and 0 when
                // track info was showing or pending.
                long expireMillis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(expireMillis);
            } else {
                // Builds the list from four parallel resource arrays (files, titles, descriptions
                // and types) with an automatic source, repeat OFF, the current shuffle mode and
                // the class name as its id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio191257/radio_playlist_682680_666623_191257";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio191257_track_files,
                        R.array.Radio191257_track_titles,
                        R.array.Radio191257_track_descriptions,
                        R.array.Radio191257_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                updateTrackList();
            }
        } else {
            // A load is already running, for example after a rotation, so no second one is
            // started. The expandable flag is recomputed only on a fresh start, and the refresh
            // animation is resumed if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191257_track_types, R.array.Radio191257_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio191257_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // The current display rotation is stored for later comparison.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme derive the control colours from the toolbar theme,
        // not from a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Two dialog ids are created here. Id 3 is an indeterminate progress dialog whose cancel stops
     * the fetch task and removes the dialog, so the next showDialog(3) builds a new one. Id 2 is
     * the track info AlertDialog; its view is kept in trackInfoView for onPrepareDialog, and both
     * OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                result = builder.create();
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Inflates the options menu, pins or removes the share action, and keeps the refresh item only
     * when a refresh action is needed. A refresh requested before the menu existed is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
        if (needRefreshAction) {
            // The refresh item is kept so startRefreshAnimation can replace its icon with the
            // progress layout.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the ad into the same container used in onCreate once the delayed load is triggered.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels any running fetch so its callback does not touch a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items need a playlist before they take effect. Shuffle items are applied without one,
     * but they leave result false, so the item is also passed to the superclass. Refresh saves the
     * list position and starts an expansion.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result = false;

        final int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                applyRepeatMode(repeatMode, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                applyRepeatMode(repeatMode, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                applyRepeatMode(repeatMode, null);
                result = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            applyShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            applyShuffleMode(shuffleMode, null);
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.share) {

            // For sharing, the service's now-playing text is preferred unless it equals
            // R.string.no_track, and a remote item's uri is appended. Without a service track, the
            // playlist's current item is formatted instead, and an empty result falls back to the
            // app name.
            String trackInfo = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    trackInfo = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += ' ';
                    }
                    trackInfo += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                trackInfo = formatNowPlaying(audioItem);
            }

            if (trackInfo.length() == 0) {
                trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
            startActivity(intent);
            result = true;

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        }

        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The scroll position and player state are written to the activity's preferences each time it
     * goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Refreshes a dialog before each display. For id 2 each of the five sections shows its
     * heading, divider and text only when the value is non-empty. For id 3 it starts the fetch
     * that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView infoView;
                    infoView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoView != null) {
                        String infoText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        infoView.setText(infoText);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once could be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // A live stream whose uri differs from lastBadHtml gets a StreamInfoTask; an equal
                // uri gets empty info with no network call. Other items get AssetInfoTask for
                // bundled assets and RemoteInfoTask otherwise. Every branch ends in a listener or
                // a posted runnable.
                if (pendingTrackItem != null) {
                    AudioItem audioItem = pendingTrackItem;
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            StreamInfoTask.TrackLoadListener streamInfoListener = new Radio191257$15(Radio191257.this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        TrackInfoCallback listener = new Radio191257$16(Radio191257.this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Asset paths are relative to the playlist folder when one is set;
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String filename = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                assetInfoTask.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio191257$17(Radio191257.this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // The dialog was shown with no pending item, for example after the fetch state
                    // was lost, so a runnable is posted to deal with it.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio191257$18(Radio191257.this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Request codes 1 to 3 are the sound types used in setSoundWithStoragePermission. A grant sets
     * the stored track, while a denial or an empty result array does nothing. The pending fields
     * are cleared on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state, the manager's saved status is checked: an EXPANDED list
     * is expanded again, and a SAVED list is reloaded with the 24-hour maximum age. Non-expandable
     * playlists skip all of this.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio191257_PlaylistManager.readStatus(Radio191257.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate reads back, under the same keys. The dialog scroll offset
     * is captured only while dialog 2 is showing, so a closed dialog keeps the last stored offset.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds both services once (serviceBinding blocks a repeat
     * while a bind is pending), registers the three local receivers and refreshes the controls.
     * Before the connection callback, the refresh uses whatever service reference is still held
     * from an earlier cycle.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and the player type extra travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver only acts while the service is playing this playlist; see
        // AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilters = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            audioServiceFilters.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilters.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            audioServiceFilters.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            audioServiceFilters.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            audioServiceFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilters);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilters = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            ringtoneFilters.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            ringtoneFilters.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilters);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilters = new IntentFilter("com.mivorio.dev666623.app682680.Radio191257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilters.addAction("com.mivorio.dev666623.app682680.Radio191257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilters.addAction("com.mivorio.dev666623.app682680.Radio191257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilters.addAction("com.mivorio.dev666623.app682680.Radio191257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilters.addAction("com.mivorio.dev666623.app682680.Radio191257.PlaylistManager.broadcast.ERROR");
            playlistManagerFilters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilters);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in reverse. An expandable list is saved unless the manager is already saving,
     * the sync task is cancelled, both services are unbound, the receivers are removed, and the
     * cached views are dropped. The service reference itself stays until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio191257_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            CacheSyncTask oldTask = cacheSyncTask;
            oldTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Nulling the title view makes the next refreshPlaybackUi set the title again, since it
        // sets it only while this is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A colour of -1 means no theme colour was extracted, so the control bar keeps its background;
     * the light colour is always passed on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(final int newThemeColor, final int newLightColor) {
        if (newThemeColor != -1) {
            toolbarColor = newThemeColor;
            LinearLayout packed = (LinearLayout) findViewById(R.id.music_controls);
            if (packed != null) {
                packed.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(newLightColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives "radio_event", the lower-cased activity type followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191257_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int req) {
        String result;
        switch (req) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + req);
        }
        return result;
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, then stores its enum name
     * under "REPEAT_MODE" with a synchronous commit. The menu passes null, so no toast is shown;
     * the indicator button passes a message.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle has no service setter; the mode is written onto the service's playlist object and
     * onto the local one, which after a successful connection can be the same instance. It is
     * stored under "PLAYLIST_MODE".
     */
    private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Writing system settings needs a separate user grant only from API 23 (M); earlier versions
     * report true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this) ? true : false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE marks a device
     * without a phone radio, such as a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            result = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * On connection the service is taken from the binder and the controls are refreshed. If the
     * service already holds a matching non-empty list, that instance replaces the local one so
     * both share state; if it holds none, the local list is handed over. An auto-play request then
     * starts only when the service is stopped, or paused on another list, so it never interrupts
     * this list's playback.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service on this list makes the elapsed time blink as a pause cue.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Make the time entry blink since we are paused
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit auto-play index wins over the default first-track play, and the
                // early return skips the autoPlayPending block, which has already been cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the service field keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };


    /**
     * Shows exactly one of play or pause. Pause is visible only when the caller says playback
     * continues and the service is playing this playlist, so another list's playback shows the
     * play button here.
     */
    private void updatePlayPauseButtons(final boolean continuing) {

        // Decide what state to use
        boolean playing = continuing && isPlayingCurrentPlaylist() ? true : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * With no refresh menu item yet, for example when expandPlaylist runs from onCreate before the
     * menu exists, the request is recorded in progressActive and onCreateOptionsMenu starts the
     * animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * On connection the cache service selects its shared data file, preloads this list's cache
     * file, and then starts CacheSyncTask with this activity as owner, so the task reads the
     * freshly preloaded records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio191257_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio191257.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The bound flag is cleared, so onStop does not unbind a connection that is already
            // gone.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * One Toast instance is reused, so repeated messages from quick taps replace its text rather
     * than queueing separate toasts; null or empty messages are ignored.
     */
    void showToast(final String message) {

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
     * With -1, the primary colour comes from the text colour of the toolbar_theme attribute, when
     * that attribute resolves; otherwise the given light colour is used. The secondary colour is a
     * tint derived from the same theme text colour. The primary colour is applied as an SRC_IN
     * filter to the play, pause and stop icons and as the text colour of the title and time views.
     */
    private void applyToolbarTheme(final int newLightColor) {
        if (newLightColor == -1) {
            int baseThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (baseThemeAttr != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, baseThemeAttr));
            }
        } else {
            primaryColor = newLightColor;
        }
        secondaryColor = primaryColor;
        int baseThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (baseThemeAttr != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, baseThemeAttr), primaryColor);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleViewValue = (TextView) findViewById(R.id.track_title);
        if (trackTitleViewValue != null) {
            trackTitleViewValue.setTextColor(primaryColor);
        }

        TextView timeCurrentViewValue = (TextView) findViewById(R.id.time_current);

        if (timeCurrentViewValue != null) {
            timeCurrentViewValue.setTextColor(primaryColor);
        }

        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The text is stored even when no view is found, so the status survives recreation through
     * onSaveInstanceState.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(final String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is set only when the
     * title view was dropped, so a playing title is not overwritten on each call. The time shows
     * the current position, or "0:00" for -1, and while playing the progress runnable is scheduled
     * one second later.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (the layout manager
     * returns -1), as "listIndex" in the activity's private preferences; updateTrackList scrolls
     * back to it. The player state and current track are stored only when a playlist exists.
     */
    private void savePlaybackState() {

        // Determine what we are currently showing so we can restore it at the next launch
        if (layoutManager != null) {
            int newItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newItemIndex == -1) {
                newItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", newItemIndex);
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
     * Asks the playlist manager to rebuild the list from the resource arrays and save it as
     * "Radio191257_playlist.json". Here the builder is given only the path, source, modes and id;
     * the four array ids travel as intent extras. The descriptor is published through the static
     * setCurrentPlaylist before the service starts, and the result arrives as PLAYLIST_EXPANDED,
     * or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191257.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191257_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio191257/radio_playlist_682680_666623_191257";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist tempPlaylist = builder.build();
        Radio191257_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191257_track_files);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191257_track_titles);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191257_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191257_track_types);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191257_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Playback counts as this activity's only when both objects exist and Playlist.matches reports
     * the service's list as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The local playlist's mode comes first, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * The adapter is created on first use with this activity as its three listeners; after that
     * only its playlist is swapped. The list scrolls to the saved "listIndex". With both a
     * playlist and a service, an auto-play index or a pending first-track play starts unless the
     * service is busy with this list.
     */
    private void updateTrackList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191257);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playListsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playListsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Nothing is pending, so nothing plays and the flag is left as it is.
                    return;
                }
                boolean playListsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playListsMatch)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative indexes, such as RecyclerView's -1 for a row with no position, are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id is the track index and the group id is the action that
     * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. An invalid index or a missing playlist adds nothing. The ringtone entry also needs
     * telephony, matching the check in setAsSound.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    String title = item.title;
                    menu.setHeaderTitle(title);
                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The cursor moves even when nothing can play. The item is resolved through the adapter, and
     * playback needs both the item and the service. The service receives this playlist and a PLAY
     * intent with the index, and the title view is dropped so the next refresh rewrites it. If the
     * service is not bound, the same intent is used to bind again and the refresh waits for the
     * connection.
     */
    private void playTrack(final int index) {

        // Point to the selected track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the selected track audio item
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {

            // Set/Reset playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", index);
            startService(intent);

            // Force refresh
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Services

    private void loadPlaylist(final long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED when a saved file younger than maxAgeMillis
        // exists, or with PLAYLIST_NOT_LOADED, in which case the receiver falls back to
        // expandPlaylist; a maximum age of 0 requests fresh data.
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191257.PlaylistManager.action.LOAD", null, this, Radio191257_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191257_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The current list is handed over through the static setCurrentPlaylist before the service is
     * started, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191257.PlaylistManager.action.SAVE", null, this, Radio191257_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191257_playlist.json");
        Radio191257_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. Yes launches it with request code 50, which onActivityResult uses to resume; No or
     * cancel drops the request.
     */
    private void setSoundWithSettingsPermission(final int requestType, final int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                                Radio191257.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons, so it must tell them apart by the which argument, as
     * both callers do with BUTTON_POSITIVE.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .setOnCancelListener(cancelListener);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called by the fetch listeners and runnables, possibly off the UI thread. The task state is
     * cleared at once and the dialog work is posted to the UI thread. The post removes the
     * progress dialog, fills the track info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                removeDialog(3);

                String customHeader = "";
                // TrackInfo2.empty() is compared by identity, so only that shared instance, or
                // null, counts as no stream data and skips the listener statistics.
                if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                    String LINE_SEP = System.getProperty("line.separator");
                    // With stream data, the title stacks the item title and the song title;
                    // "Station A" with song "Tune" gives "Station A", two line separators, then
                    // "Tune". An empty song title leaves only the item title.
                    trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + LINE_SEP + LINE_SEP + trackInfo.getSongTitle() : audioItem.title;
                    // Five lines of stream statistics: online or offline by a non-zero status,
                    // current and unique listeners, peak and maximum listeners, and bitrate. They
                    // are shown in the shoutcast section of the dialog.
                    customHeader = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + LINE_SEP + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + LINE_SEP + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                            + LINE_SEP + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                            + LINE_SEP + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                }
                trackInfoShoutcast = customHeader;
                // Artist, album and year are set empty, so onPrepareDialog hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(audioItem.uri);
            }
        });
    }

    // Replaces the playlist held by the audio service, keeping the playing position when both lists match
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no service or no new list nothing happens. A service without a list simply receives
        // the new one. If the service holds a different list that does not match, the method
        // returns without changing it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the new playlist object there is nothing
                // to remap; the service's state is still copied and the list is reset below.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when its item is the item the service is
                    // actually playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by uri. For example, if the playing uri sits
                    // at index 4 of the new list, index 4 becomes current; a failed search leaves
                    // the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem lastItem = audioService.getCurrentItem();
                        if (lastItem != null) {
                            index = newPlaylist.indexOf(lastItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(lastItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied onto the new list before it is handed to the
                // service, so rows keep their playing or paused marker.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path that the
     * service builds for it exists on disk.
     */
    private boolean cacheFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Starts the blink cycle that toggles the time view; see blinkTimer.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink and leaves the time visible; it needs the time view to have been looked up
     * already.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the seek bar, looked up on demand, and the time text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }


    /**
     * True when the uri is non-null and differs from lastBadHtml. For example, "a" against a
     * stored "b" gives true, "a" against "a" gives false, and a null uri gives false.
     */
    private boolean isNewBadHtml(final String html) {
        boolean result = false;

        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Updates the seek bar and the time text from the service position and schedules itself again
     * after 1000 ms while the service is playing, which gives a once-per-second tick. A position
     * of -1 shows "0:00". Without a seek bar it updates the time text and posts through the time
     * view instead.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int newPos = audioService.getPosition();
                if (newPos != -1) {
                    seekBar.setProgress(newPos);
                    String timeString = TimeFormatter.format(newPos);
                    setTimeText(timeString);
                } else {
                    seekBar.setProgress(newPos);
                    String timeString = "0:00";
                    setTimeText(timeString);
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                int newPos = audioService.getPosition();
                if (newPos != -1) {
                    String timeString = TimeFormatter.format(newPos);
                    setTimeText(timeString);
                } else {
                    String timeString = "0:00";
                    setTimeText(timeString);
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible while paused. stopBlinking stops
     * the timer and makes the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Handles the service's state, position, now-playing text and error broadcasts. Everything is
     * ignored unless the service is playing this playlist, so broadcasts about another list's
     * playback leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold one of the PlaybackState enum names, because valueOf
                // accepts nothing else.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    // Preparing a track shows its now-playing text, switches to the pause button,
                    // ends any blink and zeroes the progress.
                    case Preparing:
                        if (Radio191257.this.audioService != null) {
                            setTrackTitle(Radio191257.this.audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking the time view
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped zeroes the progress, shows the play button, ends the blink, and
                        // blanks the title unless it already shows the no-track text.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stop blinking the time view
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Make the time entry blink since we are paused
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is shown as formatted time, with the seek
                // bar moved too when present.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setTimeText(timeString);
                } else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(seekPosition);
                    setTimeText(timeString);
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no-track message. Text that arrives while the
                // service is stopped blanks the title, unless the title already shows the no-track
                // message.
                String text = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
                // Item changed
            } else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's list
     * with repeat OFF and the current shuffle mode, bring the service in line and redraw.
     * NOT_LOADED falls back to expandPlaylist. Among the error statuses, only ERROR_EXPANDING
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.Radio191257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // autoPlay is computed against the old list before it is replaced: the service has
                // no list or is already on this one, so the service may be given the new list.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // A constant repeat value and the current shuffle mode will be used
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through the static getCurrentPlaylist and not
                // through the broadcast; a null result leaves the current list in place.
                Playlist newPlaylist = Radio191257_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the displayed list
                    updateTrackList();

                    // Save for next launch
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Make the time entry blink since we are paused
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev666623.app682680.Radio191257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the list from embedded resources and start a save
                expandPlaylist();

            } else if ("com.mivorio.dev666623.app682680.Radio191257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as for a loaded list, but without a save here, because
                // expandPlaylist asked the manager to save after expanding. The refresh animation
                // stops even when no list was published.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // A constant repeat value and the current shuffle mode will be used
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio191257_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the displayed list
                    updateTrackList();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.mivorio.dev666623.app682680.Radio191257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev666623.app682680.Radio191257.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread and compares each playlist item's cache record with whether its file
     * still exists and whether caching is enabled. When the service is available, it also records
     * the playing state on the current item. It reads the owner's fields directly, so owner must
     * be set before execute, as cacheConnection does. The task returns whether any record changed,
     * which decides whether the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio191257 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {

            boolean changed = false;
            // Nothing happens without both a playlist and a cache service. The first branch also
            // handles statuses related to the player, and the second, with no player service, only
            // checks downloads. Both loops stop early when the task is cancelled.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean servicePlayingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service is on another list, the empty item is used, so no row of
                    // this list counts as current.
                    AudioItem currentItem = servicePlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A record flagged as downloaded whose file is gone, or whose
                                // cache is disabled, loses the flag. A record in the DOWNLOADED
                                // state without the flag gets the flag when the file exists, and
                                // falls back to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // With auto-download on, a QUEUED item is queued again with the
                                // cache service. A record still marked PLAYING or STREAMING that
                                // is not the service's current item is set to STOPPED.
                                if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING) || (itemStatus == CacheItem.CacheState.STREAMING)) {
                                    if (!servicePlayingPlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused, whether or not it was downloaded.
                            if (servicePlayingPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the downloaded flag and the DOWNLOADED
                    // state are checked against the files on disk, with the same rules as above;
                    // any change sets the flag.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (!owner.audioCacheService.isDownloaded(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            owner.audioCacheService.setItemDownloaded(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                owner.audioCacheService.setItemDownloaded(uri, true);
                            } else {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            // The change flag is boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread after the scan. The list is redrawn only when something changed
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
