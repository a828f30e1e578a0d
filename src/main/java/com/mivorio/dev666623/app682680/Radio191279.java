/*
 * Shows a list of audio tracks in a RecyclerView, plays them through a bound AudioService and
 * keeps the play, pause, title and elapsed-time views in step with that service's local
 * broadcasts. onStart binds AudioService and AudioCacheService and registers three local
 * receivers; onStop saves, unbinds and unregisters them. The playlist is built directly from
 * resource arrays or, when expandable, loaded, expanded and saved by Radio191279_PlaylistManager,
 * which hands results back through its static getLastPlaylist slot. Row context menus encode the
 * action in the group id and the row position in the item id. Most playback updates first check
 * that the service is playing this activity's playlist.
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

public class Radio191279 extends MivorioActivity
           implements View.OnClickListener, AudioListAdapter.ItemClickListener,
           AudioListAdapter.ContextMenuListener {

    private static boolean restoreEnabled = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether this
     * activity can reach a parent under the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds the share text for one track: the title, then album, artist and year in parentheses,
     * joined by ", ", skipping empty ones. With title "Song", album "A", no artist and year "1999"
     * this gives "Song (A, 1999)". A remote item also gets its uri after a space. Without a title
     * only the uri is used. A null item leaves the inner text empty. The result is always passed
     * through the listening_to format string.
     */
    private String buildListeningText(AudioItem trackItem) {
        String listeningTo = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String detail = trackItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDetail = (detail != null && detail.length() > 0);
                // Parentheses are added only when at least one of the three details is present, so
                // a bare title never ends in "()".
                if (hasAlbum || hasArtist || hasDetail) {
                    listeningTo = title + " (";
                    // Album comes first when present; artist and year follow it, each after a
                    // comma.
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (hasDetail) {
                            listeningTo += ", " + detail;
                        }
                    } else if (hasArtist) {
                        listeningTo += artist;
                        if (hasDetail) {
                            listeningTo += ", " + detail;
                        }
                    } else {
                        // Only the year is left here, so it goes into the parentheses alone with
                        // no leading comma.
                        if (hasDetail) {
                            listeningTo += detail;
                        }
                    }
                    listeningTo += ")";
                } else {
                    listeningTo = title;
                }
                // Remote tracks append their uri so the shared text names where the stream lives;
                // the space is skipped when nothing came before it.
                if (trackItem.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += trackItem.uri;
                }
            } else {
                // With no title the uri stands alone, and the remote branch above is not reached,
                // so it is never added twice.
                String url = trackItem.uri;
                if (url != null && url.length() > 0) listeningTo = trackItem.uri;
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Second step of setting a track as a ringtone, notification or alarm sound, after
     * write-settings access is known. The type and position are stored first because the
     * permission result arrives later in onRequestPermissionsResult, which reads them back. The
     * request code passed to requestPermissions is the group number itself, so codes 1, 2 and 3
     * map straight back to the three sound types.
     */
    private void checkStoragePermission(final int ringtoneType, final int ringtonePosition) {
        // Argument type is the context menu group:
        //                1: Ringtone
        //                2: Notification
        //                3: Alarm
        pendingPermissionType = ringtoneType;
        pendingPermissionTarget = ringtonePosition;
        // If storage access is already granted, the code skips to the else branch and starts the
        // sound setting at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for an explanation, a yes/no dialog is shown first; only the yes
            // button goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it again.
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg) {
                            switch(arg) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored group number, which
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(Radio191279.this,
                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                       pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                // Any button other than yes counts as a refusal and drops the
                                // pending request, so a later permission result cannot act on a
                                // stale position.
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTarget = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog by back or outside touch is treated like "no".
                            pendingPermissionType = -1;
                            pendingPermissionTarget = -1;
                        }
                    };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the menu group to the RingtoneManager type startSetRingtone expects; an unknown
            // group does nothing.
            switch(ringtoneType) {
                case 1:
                    startSetRingtone(ringtonePosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(ringtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(ringtonePosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request has been carried out here, so the pending pair is reset to -1 straight
            // away.
            pendingPermissionType = -1;
            pendingPermissionTarget = -1;
        }
    }

    /**
     * First step when the app may not change system settings: asks the user, then opens the system
     * write-settings screen for this app's package. Its result returns to onActivityResult with
     * request code 50, which goes on to checkStoragePermission using the stored type and position.
     * Declining or cancelling clears both, ending the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int ringtonePosition) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTarget = ringtonePosition;
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg) {
                    switch(arg) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                            // Request code 50 must match the check in onActivityResult, or the
                            // flow would stop after the settings screen closes.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTarget = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTarget = -1;
                }
            };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * -1 means the app name resource id has not been looked up; onCreate fills it once and the
     * share paths pass it to AppInfo.getAppName.
     */
    int appNameId = -1;
    /**
     * Sound type of a request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm,
     * or -1 when nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track a pending sound request applies to, or -1 when none.
     */
    private int pendingPermissionTarget = -1;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService; it tells
     * the two actions apart without changing the screen.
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
     * Mirrors AudioService broadcasts on this screen: state changes drive buttons, time text, seek
     * bar and blinking, position updates drive the time text, and text and error broadcasts drive
     * the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service is playing some other playlist, so this
            // screen never shows another list's progress.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must hold the name of a PlaybackState constant; valueOf throws for
                // null or an unknown name.
                String stateChange = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateChange)) {
                    // Stopped resets progress to zero, shows the play button, stops the pause
                    // blinker and forces the time visible, since the blinker may have left it
                    // hidden.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it shows something other than the
                        // no_track text, so that placeholder is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and zero time, and takes the title
                    // from the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi refreshes the time and starts the one-second
                        // progressUpdater loop while playing.
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the elapsed time.
                        updateControlButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change every row is rebound so the list reflects the new state;
                // recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the same position into the time text; the seek bar is moved
                // only when it has been looked up, since onStop clears it.
                if (seekBar != null) {
                    int toPosition  = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(toPosition);
                    String timeText = TimeFormatter.format(toPosition);
                    setTimeText(timeText);
                } else {
                    int toPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(toPosition);
                    setTimeText(timeText);
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // While stopped, incoming text blanks the title unless it already shows
                        // the placeholder, matching the Stopped branch above.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                String errMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                // An error message takes the title slot; a broadcast without a message leaves the
                // title unchanged.
                if (errMessage != null) {
                    setTrackTitle(errMessage);
                }
            }
        }
    }

    /**
     * Last text given to setTrackTitle; saved as "StatusText" and shown again by onCreate, and
     * compared with no_track to decide whether to clear it.
     */
    private String statusText;

    /**
     * Stores the text first so it survives recreation even when the view is missing; the view is
     * looked up lazily because onStop and playTrack drop the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives Radio191279_PlaylistManager results. The new list itself is not in the intent: it
     * is read from the manager's static getLastPlaylist slot. LOADED and EXPANDED both install
     * that list, reset repeat to OFF, keep the current shuffle mode and share it with the service;
     * LOADED also saves and refreshes playback UI, while EXPANDED and an expanding error stop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.Radio191279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: true when the service
                // has no list or is playing one that matches this screen's list.
                boolean autoPlay = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist field changes, so the old list's shuffle mode carries
                // over to the new one.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newList = Radio191279_PlaylistManager.getLastPlaylist();
                // A null slot means nothing usable came back, and the current list stays.
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Shares the new list with the service first, carrying over its current track,
                    // then rebinds the rows.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // The loaded list is written back through the manager, which also puts it in
                    // the static slot.
                    savePlaylistToFile();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // After reloading, a paused service must blink the time again, since
                    // updatePlaybackUi does not start the blinker.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.Radio191279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved list cannot be loaded, the list is rebuilt by expansion instead,
                // which also shows the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app682680.Radio191279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // Same install steps as for a loaded list; no save here, because expandPlaylist
                // asks the manager to save after expanding.
                Playlist newList = Radio191279_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no list came back, so it never keeps turning after
                // the work ends.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev666623.app682680.Radio191279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev666623.app682680.Radio191279.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only an expanding error needs
                // the spinner stopped, other errors change nothing.
                String errorStatus = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }

    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if it is the same list.
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens when the service or the list is missing. When the service holds a list
        // that does not match, it is left alone and keeps playing. A matching list inherits the
        // service's current index and playback state; then it becomes the service's list.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // For the same object there is no index to carry over, but the playback state is
                // still copied.
                if (serviceList != newList) {
                    if (!serviceList.matches(newList)) {
                        // Early return: a list with other content never replaces what the service
                        // is playing.
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service list's index is trusted only if it still points at the item the
                    // service is playing; otherwise the playing item is searched in the new list,
                    // first as an item, then by uri.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 (item not found, or nothing playing) is skipped, so the new
                    // list keeps its own current index.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copying the state keeps savePlaylistPosition, which stores playerState, in step
                // with the service.
                newList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            // playerType 3 is the same value this class sends as the PLAYER_TYPE extra on its play
            // and bind intents.
            audioService.playerType = 3;
        }
    }

    /**
     * Exactly one of play and pause is made visible. Pause shows only when the caller reports
     * playing and the service is on this playlist; every other case shows play. Buttons are looked
     * up lazily because the fields can still be null here.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id; the cancel
     * listener covers back presses and outside touches, which fire no button.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.yes, listener)
            .setNegativeButton(R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * One Toast is created on first use and reused, so each new message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;

    private void showToast(String text) {
        // Null or empty messages are dropped, so callers may pass null to stay silent.
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * True while the track info dialog is meant to be visible; OK and cancel clear it, and it is
     * saved across recreation so onPrepareDialog can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Running track info lookup; the progress dialog's cancel and onDestroy cancel it, and the
     * showTrackInfo methods clear it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold what dialog 2 shows; a null or empty field hides its heading,
     * divider and value. All are saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by the TrackInfo2 overload of showTrackInfo; the
     * file-tag overload sets it empty.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; group 6 of the context menu sets it before showDialog(3).
     * It is saved as "GettingTrackInfo", and onCreate then asks for a playlist load with a zero
     * maximum age.
     */
    AudioItem pendingTrackItem;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Volatile; compared by isNewHtml and saved and restored under "LastBad7Html".
     */
    volatile String lastBad7Html;

    /**
     * Background colour from the toolbar swatch, applied to the music controls panel.
     */
    private int toolbarColor;
    /**
     * Colour applied to the play, pause and stop icons and the title and time text;
     * applyToolbarColor replaces this start value.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * True when the resource arrays describe a list that the playlist manager must expand; it
     * decides whether onCreate, onRestart and onStop go through load, expand and save.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed; the
     * spinner methods act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before the menu existed; onCreateOptionsMenu starts it
     * then. Saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * True when the value is non-null and differs from lastBad7Html, or none is stored. With
     * nothing stored "a" gives true; with "a" stored, "a" gives false and "b" true; null always
     * gives false.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null) && (lastBad7Html == null || !newHtml.equals(lastBad7Html));
    }

    /**
     * The view fields below are found lazily with findViewById and may stay null; onStop drops
     * seekBar and trackTitleView so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each receiver field is null while unregistered; onStart registers only when null and onStop
     * unregisters and nulls it, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * False when the service or the list is missing; otherwise the service's list must match this
     * one by Playlist.matches, not just be the same object.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                   playlist.matches(audioService.getPlaylist()));
    }

    /**
     * serviceBound is set once the connection arrives; serviceBinding is set before bindService so
     * onStart and playTrack do not bind again while a bind is pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for context menu entries and their actions: ringtone, notification and alarm start
     * false, share starts true. Ringtone also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareMenuShown = true;
    /**
     * Service taken from the binder in onServiceConnected; null before the first connection and
     * after onDestroy, so every use is null-checked or guarded.
     */
    private AudioService audioService;

    /**
     * Visibility the next blinker tick applies to the time view; each tick flips it, so the text
     * shows and hides on alternate ticks.
     */
    private boolean blinkVisible = false;

    private CacheSession cacheTask;

    /**
     * Whether the refresh menu item is kept; saved across recreation and set when the list is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * The mode comes from the playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            // Only the first present source counts: a playlist whose own shuffleMode is null still
            // wins, and the method then returns null.
            if (playlist != null) result = playlist.shuffleMode;
            else if (audioService != null) result = audioService.getShuffleMode();
            else result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Returns "radio_event": "Radio" lowercased, then "_event" appended.
     */
    private static String getActivityEvent() {
        StringBuilder sb = new StringBuilder();
        sb.append("Radio");
        String event = sb.toString().toLowerCase();
        StringBuilder sb2 = new StringBuilder();
        sb2.append(event);
        sb2.append("_event");
        String result = sb2.toString();
        return result;
    }

    /**
     * Background task that reconciles the cache service's records with the cache files on disk and
     * with the player's current track. It returns whether any record changed, and onPostExecute
     * then rebinds the list rows. The activity field must be set before execute, as
     * cacheServiceConnection does; onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio191279 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Each loop checks isCancelled, so cancel(true) in onStop stops the scan between
            // items.
            boolean cacheUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean canCache = CacheSettings.isCacheEnabled();
                boolean canDownloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Only when the service plays this list is its current item compared;
                    // otherwise each track is compared with AudioItem.empty().
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) continue;
                        String url = trackItem.uri;
                        boolean same = trackItem.isSameAs(currentItem);
                        // Only tracks the cache reports as downloaded are examined.
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                // With caching disabled, fileExists is false whatever is on disk,
                                // so such a record is marked not downloaded.
                                boolean fileExists = (canCache && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(
                                        activity.audioCacheService.getFilePath(cacheItem.fileName)
                                    ).exists());
                                // Flag says downloaded but no file: the flag is cleared. For
                                // example, a record with fileName "x.mp3" whose file was deleted
                                // is unmarked.
                                if (!fileExists) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (canCache && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(
                                        activity.audioCacheService.getFilePath(cacheItem.fileName)
                                    ).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url,
                                        CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are restarted only when auto-download is on and the
                            // track is downloadable and not a live stream.
                            if (canDownloadQueued && state == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(trackItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    !(isThisPlaylist && same)) {
                                activity.audioCacheService.setItemStatus(url,
                                    CacheItem.CacheState.STOPPED);
                                cacheUpdated = true;
                            }
                        }
                        // The playing track gets its live state: STREAMING or PLAYING while
                        // playing, PAUSED while paused. When the service is neither, continue
                        // leaves the record as it is.
                        if (isThisPlaylist && same) {
                            CacheItem.CacheState currentState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    currentState = CacheItem.CacheState.STREAMING;
                                } else {
                                    currentState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                currentState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(url, currentState);
                            cacheUpdated = true;
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no playing state is
                    // written.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) continue;
                        String url = trackItem.uri;
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean fileExists = (canCache && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(
                                        activity.audioCacheService.getFilePath(cacheItem.fileName)
                                    ).exists());
                                if (fileExists) {
                                    // A downloaded record with its file present needs no change,
                                    // so it does not count as an update.
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(url,
                                    false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    // Records neither flagged nor in DOWNLOADED state are skipped.
                                    continue;
                                }
                                boolean fileExists = (canCache && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(
                                        activity.audioCacheService.getFilePath(cacheItem.fileName)
                                    ).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setItemDownloaded(url,
                                        true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url,
                                        CacheItem.CacheState.NONE);
                                }
                            }
                            // Every path reaching here wrote to the cache, so the list must be
                            // refreshed.
                            cacheUpdated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            Boolean result = new Boolean(cacheUpdated);
            return result;
        }

        @Override
        protected final void onPostExecute(Object arg)
        {
            Boolean resultObj = (Boolean) arg;
            // Rows are rebound only when the task was not cancelled, something changed and the
            // list view exists.
            if (!isCancelled() && resultObj.booleanValue() &&
                   activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Task started by each cache service connection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection the service is taken from the binder's reference, the playback UI is refreshed
     * and a paused service restarts the blinker. The lists are then reconciled and any pending
     * autoplay is run once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist oldList = audioService.getPlaylist();
                // An empty service list counts as none: this screen's list is handed over with
                // auto-start off.
                if (oldList == null || oldList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    boolean play = false;
                    audioService.setAutoStart(play);
                } else {
                    // When the service already plays a matching list, this activity adopts the
                    // service's object, so index and state changes made by the service show
                    // directly in the rows.
                    if (playlist.matches(oldList)) {
                        playlist = oldList;
                        audioService.playerType = 3;
                        boolean play = false;
                        audioService.setAutoStart(play);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldList);
                        }
                    }
                }
                // An explicit track index from the launch intent wins over autoPlayOnStart.
                // Playback starts only when the service is stopped, or paused on another list.
                // Both flags are cleared either way, so autoplay happens at most once;
                // refreshTrackList runs the same check, and whichever first has both list and
                // service consumes it.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService field keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service gets its data file and preload file, then CacheSyncTask
     * starts; the sync is started after those calls, so it reads records they set up.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio191279_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio191279.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheBound is cleared so onStop does not unbind a connection that is already gone.
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Hands one track to SetRingtoneService after checks that each end with a long toast on
     * failure. External storage must be mounted, a playlist must exist, the position must be valid
     * and the track must not be a live stream. The ringtone type also needs a phone. The service
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem trackItem = null;
        if (playlist != null) {
            // An invalid position leaves trackItem null, which leads to the could-not-get-item
            // toast below.
            if (playlist.isValidIndex(position)) {
                trackItem = playlist.getItem(position);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (trackItem != null) {
            if (trackItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            } else {
                // Only the phone ringtone needs telephony; notification and alarm sounds are
                // allowed on devices without it.
                if (!isTelephonyAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", trackItem);
                intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Shows stream status for a live track. It posts to mainHandler, so it may be called from any
     * thread. It closes progress dialog 3, builds the title and status lines, clears the tag
     * fields and opens dialog 2. Info compared by identity with TrackInfo2.empty() yields only the
     * title.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A current song title is placed under the track title after two line
                        // separators.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle  = trackItem.title;
                        }
                        // Status 0 picks the offline string and any other value the online one;
                        // listener counts and bitrate follow on separate lines.
                        shoutcast = getString(info.status == 0 ? R.string.metadata_status_offline
                            : R.string.metadata_status_online) +
                            lineSep +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            lineSep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            lineSep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            lineSep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle  = trackItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist  = "";
                    trackInfoAlbum  = "";
                    trackInfoYear   = "";
                    trackInfoDescription = trackItem.description;
                    // Each new result starts the dialog at the top; only a recreated activity
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * File-tag counterpart of the stream overload: album, artist and year come from the tag info,
     * or are empty when info is null, and the status block is always empty.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle  = trackItem.title;
                    trackInfoShoutcast = "";
                    if (info != null) {
                        trackInfoAlbum  = info.getAlbum();
                        trackInfoArtist = info.getArtist();
                        trackInfoYear   = info.getYear();
                    } else {
                        trackInfoAlbum  = "";
                        trackInfoArtist = "";
                        trackInfoYear   = "";
                    }
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) return;
        playTrack(position);
        getActivityEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Row context menu: the group id encodes the action and the item id is the row position, which
     * onContextItemSelected reads back. Group 6 (track info) is added only for a real item, and
     * the sound and share groups only when their gates allow. Nothing is added for an invalid
     * position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in startSetRingtone.
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only for a fresh launch that did not come from the notification; cleared once autoplay
     * has been tried.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Created during field initialisation, so it posts to the thread that builds the activity; the
     * showTrackInfo methods rely on it to reach the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first; setContentView is overridden below, so the audio_main views
        // exist for the lookups that follow.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio191279_activity_title);

        // The controls are inflated from the stub before the buttons are looked up, so views from
        // radio_controls exist by then.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout rather than taking a
            // new one.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The list view is expected to exist; several later methods call recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean restoredTrackInfo = false;
        // A saved state restores the track info fields, the title and the spinner and refresh
        // flags. A saved pendingTrackItem means a lookup was running, which changes the load age
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) restoredTrackInfo = true;
            trackInfoTitle  = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum  = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear   = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText  = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The autoplay index is read only on a fresh start, so recreation such as a rotation
            // does not start the track again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // delivers the list, and only expansion shows the spinner.
        if (Radio191279_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                      R.array.Radio191279_track_types,
                      R.array.Radio191279_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The playlist manager loads the playlist when it finishes.
            if (Radio191279_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                  R.array.Radio191279_track_types,
                  R.array.Radio191279_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is 0 when track info was showing or being fetched, otherwise 24 * 60
                // * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylistFromFile(showingTrackInfo || restoredTrackInfo ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                // A list that needs no expansion is built synchronously from the resource arrays,
                // so rows appear without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191279/radio_playlist_682680_666623_191279";
                expander = expander.withResources(this,
                      R.array.Radio191279_track_files,
                      R.array.Radio191279_track_titles,
                      R.array.Radio191279_track_descriptions,
                      R.array.Radio191279_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is used as the playlist id.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }


        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Asks the manager service to load the saved JSON playlist with the given maximum age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191279.PlaylistManager.action.LOAD", null,
                this, Radio191279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191279_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private Playlist playlist;

    /**
     * The list travels through the manager's static slot, set before the service starts, since the
     * intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191279.PlaylistManager.action.SAVE", null,
                this, Radio191279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191279_playlist.json");
        Radio191279_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts only the three RingtoneManager types; anything else throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel;
        if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            typeLabel = getString(R.string.alarm_sound);
        } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            typeLabel = getString(R.string.ringtone);
        } else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            typeLabel = getString(R.string.notification_sound);
        } else {
            throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }
        return typeLabel;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the result is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    private int displayRotation = -1;

    /**
     * Stores, in this activity's private preferences, the first fully visible row (0 when none is
     * fully visible), the list's player state name and its current index. refreshTrackList scrolls
     * back to "listIndex". commit writes synchronously.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", currentIndex);
                    }
                    ed.commit();
                }
            }
        }
    }

    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Updates the time text, and the seek bar when it is known, then schedules itself again 1000
     * ms later only while the service is playing, so the loop ends on its own at pause or stop.
     * updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int newTime = audioService.getPosition();
                    // -1 means the service has no position yet, shown as "0:00".
                    if (newTime != -1) {
                        String timeText = TimeFormatter.format(newTime);
                        setTimeText(timeText);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                int newTime = audioService.getPosition();
                if (newTime != -1) {
                    seekBar.setProgress(newTime);
                    String timeText = TimeFormatter.format(newTime);
                    setTimeText(timeText);
                } else {
                    seekBar.setProgress(newTime);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Buttons act through service intents: play gives the service this playlist and starts at
        // its current index. Prev and next go to the service only when it is playing this list;
        // otherwise they just move this list's cursor and redraw the rows.
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                                    this, audioService.getClass());
                // Without a playlist the track index defaults to 0.
                playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX",
                                  (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getActivityEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                                    this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                    this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                                    this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                                    this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast with the new state.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it
            // starts from OFF.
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

    /**
     * Applies the mode to this list and to the service's list (which may be the same object),
     * stores its name as "PLAYLIST_MODE" in the app preferences and shows the message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String sMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (sMessage != null && sMessage.length() > 0) {
            showToast(sMessage);
        }
    }

    /**
     * The service gets the mode through its setter, the local list directly; the name is stored as
     * "REPEAT_MODE". A later PLAYLIST_LOADED or EXPANDED broadcast resets the list's repeat mode
     * to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String sMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (sMessage != null && sMessage.length() > 0) {
            showToast(sMessage);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onCreateItemContextMenu; -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Every group except 6 goes through the switch below; group 6 opens the track info
            // progress dialog.
            if (groupId != 6) {
                Intent shareIntent = null;
                switch(groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            // Sound groups first need write-settings access, then storage access;
                            // either step may leave the work to a later callback.
                            if (this.canWriteSettings()) {
                                this.checkStoragePermission(1, position);
                                return true;
                            }

                            this.requestWriteSettingsPermission(1, position);
                            return true;
                        }
                        // A disallowed group falls through to return true, so the click is
                        // consumed without action.
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.checkStoragePermission(2, position);
                                return true;
                            }

                            this.requestWriteSettingsPermission(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.checkStoragePermission(3, position);
                                return true;
                            }

                            this.requestWriteSettingsPermission(3, position);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem trackItem = this.playlist.getItem(position);
                                if (trackItem != null) {
                                    String shareText = this.buildListeningText(trackItem);
                                    // An empty share text falls back to the listening_to line with
                                    // the app's name.
                                    if (shareText.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch(groupId) {
                            // Download-then-play: the play intent carries the track index,
                            // playlist id, manager prefix, title and a PendingIntent that reloads
                            // the saved playlist. It is wrapped in a PendingIntent the cache
                            // service fires when the download finishes. Fresh IdGenerator request
                            // codes keep these PendingIntents distinct, since Android treats
                            // intents differing only in extras as the same PendingIntent.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem trackItem = this.playlist.getItem(position);
                                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist targetList = this.playlist;
                                        String targetTitle = trackItem.title;
                                        Intent playBackIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);
                                        playBackIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
                                        playBackIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                                        if (targetList != null) {
                                            playBackIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", targetList.id);
                                        }

                                        playBackIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191279_PlaylistManager.getActionPrefix());
                                        if (targetTitle != null && !targetTitle.isEmpty()) {
                                            playBackIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", targetTitle);
                                        }

                                        Intent loadIntent = Radio191279_PlaylistManager.buildLoadIntent(this, "Radio191279_playlist.json");
                                        playBackIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingPlayBackIntent = PendingIntent.getService(this, requestCode, playBackIntent, 0);
                                        if (pendingPlayBackIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // a DOWNLOAD intent starts it with the same uri and
                                            // play intent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(trackItem.uri, false, true, pendingPlayBackIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", trackItem.uri);
                                                downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", pendingPlayBackIntent);
                                                this.startService(downloadIntent);
                                            }
                                            // break leads to the analytics calls and return true
                                            // below.
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            // Queues a download with no autoplay, through the bound service or a
                            // DOWNLOAD intent.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem trackItem = this.playlist.getItem(position);
                                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.queueDownload(trackItem.uri);
                                            return true;
                                        }

                                        Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                return true;
                            case 13:
                                // Cancelling needs the bound cache service; without it the click
                                // is consumed with no action.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem trackItem = this.playlist.getItem(position);
                                    if (trackItem != null) {
                                        this.audioCacheService.cancelDownload(trackItem.uri);
                                        return true;
                                    }
                                }
                                return true;
                            case 14:
                            case 15:
                                this.playTrack(position);
                                break;
                            case 16:
                                // Pause and stop act only when the row is the current track of the
                                // list the service is playing; auto-start is turned off first.
                                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                return true;
                            case 17:
                                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                return true;
                            case 18:
                                // For the playing track, playback stops and the saved progress
                                // resets to 0; for any other track only the progress resets. Rows
                                // are rebound when anything changed.
                                if (this.audioService != null && this.playlist != null) {
                                    boolean needsUpdate = false;
                                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoStart(false);
                                        this.audioService.stopPlayback();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                                        }
                                        needsUpdate = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                                        needsUpdate = true;
                                    }

                                    if (needsUpdate) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            case 19:
                                // Deletes the cached file through the bound service, or a DELETE
                                // intent when it is not bound.
                                if (this.playlist != null) {
                                    AudioItem trackItem = this.playlist.getItem(position);
                                    if (trackItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(trackItem.uri);
                                            return true;
                                        }

                                        Intent deleteIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", trackItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                return true;
                            default:
                                // Groups not handled here are passed to the superclass.
                                return super.onContextItemSelected(item);
                        }

                        getActivityEvent();
                        this.getActivityTitleForAnalytics();
                        break;
                }

                return true;
            } else {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // it to start the lookup.
                        this.pendingTrackItem = trackItem;
                        this.showDialog(3);
                    }
                }

            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets the current index, checks the row exists in the adapter, then hands the list to the
     * service and starts the play action at that position. Without a row or a service only the
     * index changes. If the service is not bound yet, the play intent is also used to bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(position);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX",
                              position);
            startService(playIntent);
            // Dropping the cached view makes updatePlaybackUi set the title again, since it only
            // sets the title when this field is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on first call and afterwards just swaps its playlist, so scroll state
     * and the layout manager stay in place. It then scrolls to the saved "listIndex" and runs the
     * pending autoplay check, the same rule as in onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio191279);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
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
            if (autoPlayTrackIndex >= 0) {
                boolean sameAudio = playlist.matches(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                boolean restorePlayback = stopped || (audioService.isPaused() && !sameAudio);
                if (restorePlayback) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean sameAudio = playlist.matches(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                boolean restorePlayback = stopped || (audioService.isPaused() && !sameAudio);
                if (restorePlayback) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * A fixed named preferences file for shuffle and repeat modes, separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences result = getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", MODE_PRIVATE);
        return result;
    }

    /**
     * -1 takes the primary colour of the toolbar theme's text colour; any other value is used as
     * given. The same colour tints the play, pause and stop icons and colours the title and time
     * text; the tinted text colour is kept in toolbarTextColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, toolbarTheme));
            }
        } else {
            toolbarThemeColor = color;
        }
        // Without a toolbar theme the text colour simply equals the icon colour.
        toolbarTextColor = toolbarThemeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, toolbarTheme), toolbarThemeColor);
        }

        ImageView image;
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarThemeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;


    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array shared by these activities.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191279_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability depends on the shared static checker and the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler, the music_controls stub, the ad layout and the title
        // and time views looked up elsewhere.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
        // is now granted and a request is pending, it moves on to the storage step; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTarget != -1) {
                    checkStoragePermission(pendingPermissionType, pendingPermissionTarget);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound groups used by checkStoragePermission; a grant starts
        // the stored position's sound setting, a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every code and result, so a stale position is never
        // reused.
        pendingPermissionType = -1;
        pendingPermissionTarget = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu, which runs after onCreate; if it is
     * missing the request is remembered in progressWhenReady.
     */
    private void startRefreshAnimation() {
        progressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else progressWhenReady = true;
    }

    /**
     * Clears the deferred flag as well, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon, or removed when disabled.
        if (shareMenuShown) {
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
        // The refresh item is kept only for expandable lists; a spinner asked for earlier starts
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Repeat entries count as handled only with a playlist; shuffle entries take effect but
        // leave handled false, so the superclass sees them too.
        switch (item.getItemId()) {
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
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text (unless it is the no_track
                // placeholder) plus the uri of a remote item. Without a current service track it
                // is built from this list's current item, and last of all from the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                              !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = AppInfo.getAppName(this, appNameId);
                    shareText = getString(R.string.listening_to, shareText);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshTrackList can restore it
                // when the new list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getActivityEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                        this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    /**
     * Seeds the manager's static slot with a base list built from the playlist path, shuffle and
     * repeat modes and id, then sends EXPAND. The intent passes the resource array ids, the file
     * name and SAVE_AFTER_EXPANDING, and the spinner starts right away. The result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191279.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio191279_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191279/radio_playlist_682680_666623_191279";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio191279_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191279_track_files);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191279_track_titles);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191279_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191279_track_types);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191279_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved each time the screen leaves the foreground.
        savePlaylistPosition();
        retainingInstance = false;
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
        // Marks that the activity is being kept for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is taken from its scroll
     * view only while track info is showing; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",  trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",  trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",   trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs: onCreateDialog builds each id once until removeDialog, and onPrepareDialog
     * refills it on every show. Id 2 is the track info alert whose content view is kept in
     * trackInfoView; id 3 is an indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg) {
                            // Both OK and cancel clear the flag, so the dialog is not restored
                            // after recreation.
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
                break;
            } case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops and forgets the lookup and removes the dialog, so
                            // the next showDialog(3) builds a fresh one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }

                    });
                dialog = progressDialog;
                break;
            } default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to show and its view has been inflated.
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or missing title shows the track_has_no_title string.
                titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }
            // Each field block shows heading, divider and value together when the value is
            // non-empty and hides all three otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (valueView != null) {
                    valueView.setText(trackInfoArtist);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (valueView != null) valueView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (valueView != null) {
                    valueView.setText(trackInfoAlbum);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (valueView != null) valueView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (valueView != null) {
                    valueView.setText(trackInfoYear);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (valueView != null) valueView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (valueView != null) {
                    valueView.setText(trackInfoShoutcast);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (valueView != null) valueView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (valueView != null) {
                    valueView.setText(trackInfoDescription);
                    valueView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved offset is applied in a posted runnable, after the dialog has
                        // laid out its text.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (valueView != null) valueView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Starts the lookup for the stored track. A live stream with a new uri runs
            // StreamInfoTask, and a repeated uri shows the stream result path with empty info.
            // Other tracks use AssetInfoTask for bundled assets or RemoteInfoTask otherwise. The
            // running task is kept in trackInfoTask so cancel can stop it.
            if (pendingTrackItem != null) {
                AudioItem trackItem = pendingTrackItem;
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamInfoTask.TrackLoadListener callback = new Radio191279$15(this, trackItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        // Display the previous results.
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoCallback callback = new Radio191279$16(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path;
                            String file = trackItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty folder is joined with a slash: folder "music" and file
                            // "a.mp3" open "music/a.mp3"; otherwise the file name is used as is.
                            if (folder != null && !("".equals(folder))) {
                                path = folder + "/" + file;
                            } else {
                                path = file;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                Runnable action = new Radio191279$17(this, trackItem);
                                mainHandler.post(action);
                            }
                            return;
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no stored track a Radio191279$18 runnable is posted instead of starting a
                // lookup.
                if (mainHandler != null) {
                    Runnable action = new Radio191279$18(this);
                    mainHandler.post(action);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Both services are bound together, only when neither a binding nor a connection exists;
        // the audio bind intent carries the START action and player type 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent binderIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null,
                                    this, AudioService.class);
            binderIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(binderIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered on the local broadcast manager only when its field is null,
        // matching onStop, which unregisters and nulls it.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191279.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date right away, before any broadcast arrives.
        updatePlaybackUi();
    }

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(
      new Runnable() {
         @Override
         public void run() {
            // Each tick flips the time view between visible and invisible; AudioServiceReceiver
            // starts the blinker on pause and stops it, forcing the text visible, on other states.
            if (timeCurrentView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
    }});

    /**
     * Acts only when the service is playing this list. With a current track it sets the title
     * (only when the title view is not cached), shows the position and starts the progress loop
     * while playing; without one it shows "0:00". The buttons always follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int newTime = audioService.getPosition();
                if (newTime != -1) {
                    String timeText = TimeFormatter.format(newTime);
                    setTimeText(timeText);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // progressUpdater reschedules itself, so one post here keeps the time
                        // moving while playback continues.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the status the manager last reached decides the next step: EXPANDED
        // expands again, SAVED reloads from the file with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio191279_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved on stop only when the manager is not already saving or expanding.
        if (playlistExpandable &&
              !Radio191279_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The sync task is cancelled before the cache service is unbound.
        if (cacheSyncTask != null) {
           cacheSyncTask.cancel(true);
           cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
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

        // Cached views are dropped so the next start looks them up again, and the spinner is
        // stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same content layout used in onCreate.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour, leaving the panel background as it is; the text colour is
        // always forwarded, and -1 there makes applyToolbarColor use the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

}
