/*
 * An Android screen that lists a radio playlist and plays it through a bound audio service, with
 * play, pause, stop, previous and next controls and per-track context actions for sounds, sharing,
 * track info and caching. A playlist manager service loads, expands and saves the playlist, and
 * reports back through local broadcasts. The audio service also reports state, position and title
 * through local broadcasts, and these drive the buttons, the time text and a blinking pause
 * display. The screen and the service each hold a playlist, and whenever one side connects or a
 * new list arrives the code matches the two and carries over the current track. Services are bound
 * and receivers registered in onStart and released in onStop, and auto-play on first launch runs
 * only once both the playlist and the service connection exist.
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

public class Radio191278 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * EXTRA_AUTO_PLAY_TRACK and FROM_NOTIFICATION are read from the launch intent in onCreate. The
     * PREF_ keys name entries in this activity's own preferences, written by savePreferences. The
     * other keys index the bundle written in onSaveInstanceState and read back in onCreate, so a
     * key changed on one side must change on the other.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_SHOUTCAST_7 = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PREFS_FILE_NAME = "com.mivorio.dev666623.app682680.AudioActivity";
    private static final String PREF_CURRENT_PLAYING_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_VERTICAL_SCROLL_INDEX = "listIndex";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static boolean showDefault = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Track info dialog contents. showTrackInfo fills them after a fetch, onPrepareDialog copies
     * them into the dialog views, and onSaveInstanceState and onCreate carry them across
     * recreation, so a rotated dialog redisplays without a new fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up. It is saved in
     * the bundle, and if it is present on restore, onCreate treats the info dialog as showing.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * URI that isNewHtml compares against: a live stream with this URI skips the fetch and shows
     * empty info. It is restored from the bundle and read on the main thread here.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that has to be expanded through the
     * playlist manager rather than built directly; it decides whether onRestart and onStop talk to
     * the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. It asks refreshList or
     * onServiceConnected, whichever runs with both the playlist and the service present, to start
     * track 0 once.
     */
    private boolean startPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshInProgress records a spinner start requested before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it; needRefreshAction decides whether the refresh item stays
     * in the menu at all.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves it through AppInfo; it names the app in the fallback share text.
     */
    int appNameId = -1;
    /**
     * Request code (1, 2 or 3) and track index waiting on a permission dialog or on the system
     * write-settings screen; -1 in both means nothing is pending. Each accept, decline, cancel and
     * result path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType sourceMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private int toolbarThemeColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceStartRequested stops onStart from
     * binding again while a bind is in flight, and onStop clears it when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launch intent to start once, or -1. It is read only on a fresh launch
     * and used up by whichever of refreshList or onServiceConnected first has both the playlist
     * and the service.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the audio service binding completes. It takes the service from the binder,
        // refreshes the controls, restarts the pause blink if this playlist is paused, and matches
        // the two playlists. It then performs any pending auto-play that refreshList could not do
        // because the service was not yet there.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio191278.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio191278.this.serviceBound = true;
            Radio191278.this.updatePlaybackUi();
            // A paused service on this playlist shows as a blinking time display; BlinkTimer
            // drives the blink runnable defined below.
            if (Radio191278.this.audioService != null && Radio191278.this.isCurrentPlaylist() && Radio191278.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio191278.this.blinker != null) {
                    Radio191278.this.blinker.start();
                }
            }
            if (Radio191278.this.playlist != null && Radio191278.this.audioService != null) {
                Playlist playlist = Radio191278.this.audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches ours, the
                // service's instance replaces ours, so the list shows its current index and state.
                // A different non-empty playlist is left alone, and a missing or empty one is
                // replaced with ours.
                if (playlist != null && playlist.size() != 0) {
                    if (Radio191278.this.playlist.matches(playlist)) {
                        Radio191278.this.playlist = playlist;
                        Radio191278.this.audioService.playerType = 3;
                        Radio191278.this.audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio191278.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio191278.this.audioService.setPlaylist(Radio191278.this.playlist);
                    Radio191278.this.audioService.playerType = 3;
                    Radio191278.this.audioService.setAutoStart(false);
                }
                // Auto-play starts a track only when the service is stopped, or paused on another
                // playlist; if it is playing or paused on this list, the request is dropped. For
                // example, launched with track 2 while the service is stopped, track 2 plays and
                // autoPlayTrack goes back to -1. An explicit track wins over the start-from-zero
                // request, which is cleared either way.
                if (Radio191278.this.autoPlayTrack >= 0) {
                    if (Radio191278.this.audioService.isStopped() || Radio191278.this.audioService.isPaused() && !Radio191278.this.playlist.matches(Radio191278.this.audioService.getPlaylist())) {
                        Radio191278.this.playTrack(Radio191278.this.autoPlayTrack);
                    }
                    Radio191278.this.autoPlayTrack = -1;
                    Radio191278.this.startPlayPending = false;
                    return;
                }
                if (Radio191278.this.startPlayPending) {
                    if (Radio191278.this.audioService.isStopped() || Radio191278.this.audioService.isPaused() && !Radio191278.this.playlist.matches(Radio191278.this.audioService.getPlaylist())) {
                        Radio191278.this.playTrack(0);
                    }
                    Radio191278.this.startPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            // With serviceBound false, playTrack binds again.
            Radio191278.this.serviceBound = false;
        }
    };
    /**
     * On connecting to the cache service it selects and preloads cache files by name, then starts
     * a CacheSyncTask that brings cache records in line with disk and playback. onStop cancels
     * that task and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio191278.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio191278.this.cacheBound = true;
            Radio191278.this.audioCacheService.selectFile("audio_cache.dat");
            Radio191278.this.audioCacheService.preloadCache("Radio191278_cache.dat");
            Radio191278.this.cacheTask = new CacheSyncTask();
            Radio191278.this.cacheTask.activity = Radio191278.this;
            Radio191278.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio191278.this.cacheBound = false;
            Radio191278.this.cacheBinding = null;
        }
    };
    /**
     * Blink step for the paused state: each run flips currentTimeView between VISIBLE (0) and
     * INVISIBLE (4), so the time flashes. The state handlers that stop the blinker also force the
     * view back to visible, so it is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio191278.this.currentTimeView != null) {
                TextView view;
                int i;
                if (Radio191278.this.blinkVisible) {
                    view = Radio191278.this.currentTimeView;
                    i = 0;
                } else {
                    view = Radio191278.this.currentTimeView;
                    i = 4;
                }
                view.setVisibility(i);
                Radio191278.this.blinkVisible = !Radio191278.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and shows it, then reposts itself one second later only while the
     * service is playing, so it ends by itself after a pause or stop. A position of -1 shows 0:00.
     * With a seek bar it posts on the seek bar, otherwise on the time view; seekBar is looked up
     * only in the Stopped handler.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio191278.this.audioService != null) {
                if (Radio191278.this.seekBar != null) {
                    int position = Radio191278.this.audioService.getPosition();
                    if (position != -1) {
                        Radio191278.this.seekBar.setProgress(position);
                        Radio191278.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio191278.this.seekBar.setProgress(position);
                        Radio191278.this.setCurrentTimeText("0:00");
                    }
                    if (Radio191278.this.audioService.isPlaying()) {
                        Radio191278.this.seekBar.postDelayed(Radio191278.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = Radio191278.this.audioService.getPosition();
                if (position != -1) {
                    Radio191278.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio191278.this.setCurrentTimeText("0:00");
                }
                if (Radio191278.this.audioService.isPlaying()) {
                    Radio191278.this.currentTimeView.postDelayed(Radio191278.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for a track. A non-empty title gets a bracketed, comma-joined list
     * of whichever of album, artist and year are non-empty: title Song, album A, no artist and
     * year 1999 give Song (A, 1999). A remote item then adds a space and its URI. With no title
     * the URI alone is used, and a null item leaves the text empty. The text is then passed into
     * the listening_to string resource.
     */
    private String buildListeningText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String first = item.album;
                String second = item.artist;
                String third = item.year;
                int hasFirst;
                if (first != null && first.length() > 0) {
                    hasFirst = 1;
                } else {
                    hasFirst = 0;
                }
                int hasSecond;
                if (second != null && second.length() > 0) {
                    hasSecond = 1;
                } else {
                    hasSecond = 0;
                }
                int hasThird;
                if (third != null && third.length() > 0) {
                    hasThird = 1;
                } else {
                    hasThird = 0;
                }
                // With none of the three present the title stays bare, without empty brackets.
                if (hasFirst != 0 || hasSecond != 0 || hasThird != 0) {
                    String text = title + " (";
                    StringBuilder builder;
                    if (hasFirst != 0) {
                        String textWithFirst = text + first;
                        text = hasSecond != 0 ? textWithFirst + ", " + second : textWithFirst;
                        if (hasThird != 0) {
                            builder = new StringBuilder();
                            builder.append(text);
                            text = ", ";
                            text = builder.append(text).append(third).toString();
                        }
                    } else if (hasSecond == 0) {
                        if (hasThird != 0) {
                            builder = new StringBuilder();
                            text = builder.append(text).append(third).toString();
                        }
                    } else {
                        text = text + second;
                        if (hasThird != 0) {
                            builder = new StringBuilder();
                            builder.append(text);
                            text = ", ";
                            text = builder.append(text).append(third).toString();
                        }
                    }
                    title = text + ")";
                }
                // Remote items carry their link in the shared text; local ones share only the
                // title part.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    s = title + item.uri;
                } else {
                    s = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(com.mivorio.dev666623.app682680.R.string.listening_to, s);
    }

    /**
     * Second stage of setting a track as a sound, reached once write-settings access is settled.
     * Request codes 1, 2 and 3 become ringtone types 1, 2 and 4. Without storage permission it
     * first shows an explanation when the platform says one is due, or asks directly; the answer
     * comes back in onRequestPermissionsResult, and the pending fields carry the track index
     * there.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(com.mivorio.dev666623.app682680.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int i) {
                        switch (i) {
                            // -2 is the negative button and -1 the positive one; showChoiceDialog
                            // passes this same listener to both.
                            case -2:
                                Radio191278.this.pendingRequestCode = -1;
                                Radio191278.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio191278.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio191278.this.pendingRequestCode);
                                return;
                            default:
                                Radio191278.this.pendingRequestCode = -1;
                                Radio191278.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Radio191278.this.pendingRequestCode = -1;
                        Radio191278.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: start the service now and clear the pending state, since no
        // permission callback will follow.
        int i;
        switch (requestCode) {
            case 1:
                startSetRingtoneService(trackIndex, 1);
                break;
            case 2:
                i = 2;
                startSetRingtoneService(trackIndex, i);
                break;
            case 3:
                i = 4;
                startSetRingtoneService(trackIndex, i);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * it will accept; callers pass one day (86400000 ms) or 0. The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.action.LOAD", null, this, Radio191278_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191278_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a finished info fetch and posts the dialog work to the handler, which was created
     * with this activity and so runs on the main looper. The posted code drops the progress
     * dialog, fills the title and statistics fields, clears artist, album and year, and shows the
     * info dialog. A null info, or the shared empty instance, gives the bare title and no
     * statistics section.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio191278.this.removeDialog(3);
                    String text;
                    if (info != null && info != TrackInfo2.empty()) {
                        String property = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song title, joined by the platform line separator.
                        Radio191278.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + property + property + info.getSongTitle() : item.title;
                        // Statistics text, one per line: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        text = new StringBuilder()
                                .append(Radio191278.this.getString(info.status != 0 ? com.mivorio.dev666623.app682680.R.string.metadata_status_online
                                : com.mivorio.dev666623.app682680.R.string.metadata_status_offline)).append(property)
                                .append(Radio191278.this.getString(com.mivorio.dev666623.app682680.R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                                .append(Radio191278.this.getString(com.mivorio.dev666623.app682680.R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners))).append(property)
                                .append(Radio191278.this.getString(com.mivorio.dev666623.app682680.R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners))).append(property)
                                .append(Radio191278.this.getString(com.mivorio.dev666623.app682680.R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate))).toString();
                    } else {
                        Radio191278.this.trackInfoTitle = item.title;
                        text = "";
                    }
                    Radio191278.this.trackInfoShoutcast = text;
                    Radio191278.this.trackInfoArtist = "";
                    Radio191278.this.trackInfoAlbum = "";
                    Radio191278.this.trackInfoYear = "";
                    Radio191278.this.trackInfoDescription = item.description;
                    Radio191278.this.trackInfoScrollY = 0;
                    Radio191278.this.showingTrackInfo = true;
                    Radio191278.this.showDialog(2);
                    Radio191278.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's copy, which can be
     * different objects. It then stores the mode name under PLAYLIST_MODE in the shared
     * preferences file with a synchronous commit. A null or empty message skips the toast, which
     * the menu paths rely on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Repeat counterpart of setPlaylistMode: the service is told through setRepeatMode, and the
     * mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Yes/no dialog. The one click listener has to branch on the button code, and the cancel
     * listener handles a back press or a touch outside the dialog.
     */
    private void showChoiceDialog(String s, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener listener1) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(com.mivorio.dev666623.app682680.R.string.yes, listener).setNegativeButton(com.mivorio.dev666623.app682680.R.string.no, listener).setOnCancelListener(listener1).create().show();
    }

    /**
     * Shows pause when something is playing and the service is on this playlist, and play
     * otherwise; GONE (8) and VISIBLE (0) keep the two from showing together. Both buttons are
     * looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int i;
        if (playing && isCurrentPlaylist()) {
            i = 1;
        } else {
            i = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev666623.app682680.R.id.play);
        }
        if (this.playButton != null) {
            if (i != 0) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev666623.app682680.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (i != 0) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * First stage for sound requests when Settings.System.canWrite is false. After the user
     * agrees, the system write-settings screen for this package opens with request code 50, and
     * onActivityResult continues with the storage step if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(com.mivorio.dev666623.app682680.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio191278.this.pendingRequestCode = -1;
                        Radio191278.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                        Radio191278.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio191278.this.pendingRequestCode = -1;
                        Radio191278.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio191278.this.pendingRequestCode = -1;
                Radio191278.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * Colours the playback controls. A colour of -1 means none was given: one is derived from the
     * toolbar theme's text colour, and the previous value stays if the theme attribute resolves to
     * 0. toolbarTint is then copied from that colour or computed from the theme. The play, pause
     * and stop icons are tinted with SRC_IN, and the title and time texts are recoloured.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, com.mivorio.dev666623.app682680.R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, theme));
                this.toolbarThemeColor = color;
            }
        } else {
            this.toolbarThemeColor = color;
        }
        this.toolbarTint = this.toolbarThemeColor;
        int theme = ThemeUtils.getThemeResId(this, com.mivorio.dev666623.app682680.R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, theme), this.toolbarThemeColor);
        }
        ImageView view = (ImageView) findViewById(com.mivorio.dev666623.app682680.R.id.play);
        if (view != null) {
            view.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView view1 = (ImageView) findViewById(com.mivorio.dev666623.app682680.R.id.pause);
        if (view1 != null) {
            view1.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view2 = (TextView) findViewById(com.mivorio.dev666623.app682680.R.id.track_title);
        if (view2 != null) {
            view2.setTextColor(this.toolbarThemeColor);
        }
        TextView view3 = (TextView) findViewById(com.mivorio.dev666623.app682680.R.id.time_current);
        if (view3 != null) {
            view3.setTextColor(this.toolbarThemeColor);
        }
        ImageView view4 = (ImageView) findViewById(com.mivorio.dev666623.app682680.R.id.stop);
        if (view4 != null) {
            view4.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final stage, which hands a track to SetRingtoneService. It needs mounted external storage, a
     * playlist, a valid index and a track that is not a live stream, and it refuses type 1
     * (ringtone) on devices without telephony. Each refusal shows a long toast, most of them
     * naming the sound type. The service receives the item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.mivorio.dev666623.app682680.R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), 1).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == 1) {
                        Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(com.mivorio.dev666623.app682680.R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), 1).show();
    }

    private void setCurrentTimeText(String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.mivorio.dev666623.app682680.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    /**
     * Plays track i through the service. The playlist's current index moves even when nothing
     * plays. Playback starts only if the adapter has the item and the service object exists: the
     * playlist goes to the service, and a play intent with the index is sent through startService.
     * If the binding was lost it binds again with that intent; otherwise the controls refresh at
     * once.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(i) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi read the now-playing text
            // again, because it sets the title only when this view is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                bindService(intent, this.audioConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Also keeps the text in statusText, which is saved in the bundle and compared against the
     * no_track text by the state handlers.
     */
    private void setTrackTitle(String s) {
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.mivorio.dev666623.app682680.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    /**
     * Maps a ringtone type to its display name: 1 is ringtone, 2 notification sound and 4 alarm
     * sound. Any other value, including 3, throws IllegalArgumentException, so callers have to
     * turn request codes into types first.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = com.mivorio.dev666623.app682680.R.string.ringtone;
                    break;
                case 2:
                    resId = com.mivorio.dev666623.app682680.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = com.mivorio.dev666623.app682680.R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Always returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A seed
     * playlist with the path, automatic source, current shuffle mode, repeat off and this class
     * name as id goes into the manager's shared slot before the intent is sent. The manager is
     * told to save after expanding, so the PLAYLIST_EXPANDED handler does not save. The refresh
     * spinner stays on until that broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191278_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191278/radio_playlist_682680_666623_191278";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio191278_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev666623.app682680.R.array.Radio191278_track_files);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev666623.app682680.R.array.Radio191278_track_titles);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev666623.app682680.R.array.Radio191278_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev666623.app682680.R.array.Radio191278_track_types);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191278_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAction();
    }

    /**
     * Binds the playlist to the list and handles startup playback. The first call creates the
     * adapter; later calls swap in the current playlist. The scroll position saved by
     * savePreferences is restored. With both the playlist and the service present, a launch track
     * plays, or else a pending start plays track 0, under the same stopped-or-paused-elsewhere
     * rule as onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, com.mivorio.dev666623.app682680.R.layout.audio_list_row_radio191278));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences opens this activity's private file, not the one getPrefs opens;
        // savePreferences writes the scroll index to this same file.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int i = preferences.getInt(PREF_VERTICAL_SCROLL_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isPlaying = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaying) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // No pending start: return and leave startPlayPending as it is.
                if (!this.startPlayPending) {
                    return;
                }
                boolean isPlaying = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            }
            this.startPlayPending = false;
        }
    }

    /**
     * Named preferences file in private mode (0), holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILE_NAME, 0);
    }

    /**
     * Current shuffle mode: the screen's playlist comes first, then the service's, and SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Stores the first fully visible row, saving -1 (no row fully visible, as in an empty list) as
     * 0, plus the playlist's player state name and current index. Nothing is written without a
     * layout manager.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_VERTICAL_SCROLL_INDEX, findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_PLAYING_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True when the audio service is working on this screen's playlist.
    private boolean isCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, a device without telephony; a missing TelephonyManager
     * counts as a phone. The result controls the ringtone menu entry and the ringtone check in
     * startSetRingtoneService.
     */
    private boolean isPhoneDevice() {
        TelephonyManager systemService = (TelephonyManager) getSystemService("phone");
        return systemService == null || systemService.getPhoneType() != 0;
    }

    /**
     * When the refresh item exists, the spinner layout replaces its icon at once; otherwise the
     * request is only recorded in refreshInProgress for onCreateOptionsMenu to replay.
     */
    private void startRefreshAction() {
        boolean z;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, com.mivorio.dev666623.app682680.R.layout.refresh_progress);
            z = false;
        } else {
            z = true;
        }
        this.refreshInProgress = z;
    }

    /**
     * Restores the plain refresh icon and drops any recorded spinner request.
     */
    private void stopRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Brings the controls in line with the service, but only while it plays this playlist. With a
     * current track it sets the title if no title view is cached, shows the position or 0:00, and
     * starts the one-second progress polling when playing; without one it shows 0:00. The buttons
     * follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isCurrentPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Puts the screen's playlist into the manager's shared slot before sending SAVE; the manager
     * writes it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.action.SAVE", null, this, Radio191278_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191278_playlist.json");
        Radio191278_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as -1 for a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. The group id selects the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the track index, which
     * onContextItemSelected reads back. An invalid index gets no entries, and the ringtone entry
     * also needs a telephony device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, com.mivorio.dev666623.app682680.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev666623.app682680.R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, i, 0, com.mivorio.dev666623.app682680.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, i, 0, com.mivorio.dev666623.app682680.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, i, 0, com.mivorio.dev666623.app682680.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, i, 0, com.mivorio.dev666623.app682680.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev666623.app682680.R.string.Radio191278_activity_title);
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
        return getResources().getStringArray(com.mivorio.dev666623.app682680.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access was granted and a
     * request is still pending, the storage permission step runs; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int i, int i1, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, i1, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play resumes the playlist's current track (0 without a playlist) and passes the
            // player type explicitly; it needs the service object.
            if (id == com.mivorio.dev666623.app682680.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            }
            if (id == com.mivorio.dev666623.app682680.R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            }
            if (id == com.mivorio.dev666623.app682680.R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            }
            // Previous and next go to the service when it is on this playlist; otherwise only the
            // local selection moves and the list redraws to show it.
            if (id == com.mivorio.dev666623.app682680.R.id.prev) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.error_no_playlist, 1).show();
                return;
            }
            if (id == com.mivorio.dev666623.app682680.R.id.next) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.error_no_playlist, 1).show();
                return;
            }
            // Shuffle switches between SEQUENTIAL and SHUFFLE and shows a toast.
            if (id == com.mivorio.dev666623.app682680.R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev666623.app682680.R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev666623.app682680.R.string.audio_shuffle_is_off));
                return;
            }
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // mode counts as OFF, so the first tap picks ONE_TRACK.
            if (id == com.mivorio.dev666623.app682680.R.id.indicator_repeat) {
                Playlist.RepeatMode e1 = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (e1) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev666623.app682680.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev666623.app682680.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev666623.app682680.R.string.repeat_is_off));
                        return;
                }
                return;
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id as the track index. Group 6
     * opens track info, 1 to 3 start the sound-setting chain, 4 shares, and 11 to 19 handle
     * downloads, playback and cache entries for that track. Other groups, and an item id of -1, go
     * to the superclass. Handled groups return true even when a check fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int changed = 0;
                l1: switch (groupId) {
                    // Sound requests check write-settings access first: when it is granted the
                    // storage step runs directly, otherwise the system screen comes first. Both
                    // paths carry the request code and the track index.
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Share builds its text from the track, using the app-name text when the
                        // built text is empty. A missing playlist or item shows an error toast
                        // instead.
                        if (this.shareEnabled) {
                            int messageRes;
                            if (this.playlist != null) {
                                AudioItem item1 = this.playlist.getItem(itemId);
                                if (item1 != null) {
                                    String s = buildListeningText(item1);
                                    String listenText = s.length() == 0 ? getString(com.mivorio.dev666623.app682680.R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : s;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", listenText);
                                } else {
                                    messageRes = com.mivorio.dev666623.app682680.R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageRes, 1).show();
                                }
                            } else {
                                messageRes = com.mivorio.dev666623.app682680.R.string.error_no_playlist;
                                Toast.makeText(this, messageRes, 1).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        Intent intent1;
                        Intent intent2;
                        switch (groupId) {
                            // Download, then play. The play intent for this track carries the
                            // playlist id, the manager's action prefix, the title and a pending
                            // load intent so the playlist can be rebuilt. It is wrapped in a
                            // PendingIntent with a fresh request code, so an earlier pending
                            // intent is not reused. A bound cache service gets it through
                            // download; otherwise a DOWNLOAD intent to the cache service carries
                            // it. Live streams and items that cannot be downloaded are skipped.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem item1 = this.playlist.getItem(itemId);
                                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String trackTitle = item1.title;
                                        Intent intent3 = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);
                                        intent3.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", itemId);
                                        intent3.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            intent3.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        intent3.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191278_PlaylistManager.getActionPrefix());
                                        if (trackTitle != null && !trackTitle.isEmpty()) {
                                            intent3.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", trackTitle);
                                        }
                                        Intent intent7 = Radio191278_PlaylistManager.createLoadIntent(this, "Radio191278_playlist.json");
                                        intent3.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent7, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, intent3, 0);
                                        if (service != null) {
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(item1.uri, false, true, service);
                                                break;
                                            }
                                            Intent intent9 = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent9.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item1.uri);
                                            intent9.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                                            intent9.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", service);
                                            startService(intent9);
                                            break;
                                        } else {
                                            Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.error_unable_to_start_audio_service, 1).show();
                                            return true;
                                        }
                                    }
                                }
                                break l1;
                            // Download only: queue the URI with the bound cache service, or send a
                            // DOWNLOAD intent with autoplay off.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem item1 = this.playlist.getItem(itemId);
                                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.queueDownload(item1.uri);
                                            return true;
                                        }
                                        intent1 = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent1.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item1.uri);
                                        intent1.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                                        startService(intent1);
                                        return true;
                                    }
                                }
                                break l1;
                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem item1 = this.playlist.getItem(itemId);
                                    if (item1 != null) {
                                        this.audioCacheService.cancelDownload(item1.uri);
                                        return true;
                                    }
                                }
                                break l1;
                            // Groups 14 and 15 both play the track.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Pause and stop (16 and 17) act only when the service is on this
                            // playlist and this track is its current one, so they cannot interrupt
                            // another track.
                            case 16:
                                if (this.audioService != null && this.playlist != null && (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    intent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    startService(intent2);
                                    return true;
                                }
                                break l1;
                            case 17:
                                if (this.audioService != null && this.playlist != null && (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    startService(intent2);
                                    return true;
                                }
                                break l1;
                            // Resets the track's saved playback progress to 0. If the track is the
                            // one playing on this playlist, playback stops first. The list redraws
                            // whenever playback was stopped or the progress was reset.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if ((this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoStart(false);
                                        this.audioService.stopPlayback();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                        }
                                        changed = 1;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                        changed = 1;
                                    }
                                    if (changed != 0) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break l1;
                            // Deletes the cached file, either directly through the bound cache
                            // service or through a DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem item1 = this.playlist.getItem(itemId);
                                    if (item1 != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(item1.uri);
                                            return true;
                                        }
                                        intent1 = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent1.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item1.uri);
                                        startService(intent1);
                                        return true;
                                    }
                                }
                                break l1;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached after a started download-and-play (group 11) and after groups 14
                        // and 15.
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem item1 = this.playlist.getItem(itemId);
                if (item1 != null) {
                    item1.type.isLiveStream();
                    this.trackInfoItem = item1;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen and decides how the playlist arrives. The controls layout is inflated and
     * the three buttons are wired to onClick. Track info state, status text and refresh flags come
     * back from the bundle. If the playlist manager is idle, an expandable playlist is loaded from
     * its saved file, and any other playlist is built directly from the resource arrays. If the
     * manager is busy, its later broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean showingInfo;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev666623.app682680.R.string.Radio191278_activity_title);
        ViewStub stub = (ViewStub) findViewById(com.mivorio.dev666623.app682680.R.id.music_controls);
        if (stub != null) {
            // setInflatedId(-1), View.NO_ID, lets the inflated root keep the id from its own
            // layout.
            stub.setLayoutResource(com.mivorio.dev666623.app682680.R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev666623.app682680.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev666623.app682680.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(com.mivorio.dev666623.app682680.R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(com.mivorio.dev666623.app682680.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        // A pending info fetch counts as showing info, so the load below passes a maximum age of 0
        // instead of a day.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            showingInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString(LAST_BAD_HTML_SHOUTCAST_7);
            this.trackInfoItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
            if (this.trackInfoItem != null) {
                showingInfo = true;
            }
            this.trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = bundle.getString(STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshInProgress = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }
        Intent intent = getIntent();
        boolean booleanExtra;
        if (intent != null) {
            // Launch extras apply only to a fresh launch: on recreation autoPlayTrack stays -1 and
            // no start is pending, so a rotation never restarts playback. A launch from the
            // notification never starts playback by itself.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            booleanExtra = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        } else {
            booleanExtra = false;
        }
        this.startPlayPending = bundle == null && !booleanExtra;
        // Only an idle manager gets a new request from here.
        if (!Radio191278_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev666623.app682680.R.array.Radio191278_track_types, com.mivorio.dev666623.app682680.R.array.Radio191278_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age of one day (86400000 ms), or 0 while the info dialog is being
                // restored.
                loadPlaylist(!this.showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191278/radio_playlist_682680_666623_191278";
                Playlist.PlaylistExpander expander2 = expander.withResources(this, com.mivorio.dev666623.app682680.R.array.Radio191278_track_files, com.mivorio.dev666623.app682680.R.array.Radio191278_track_titles, com.mivorio.dev666623.app682680.R.array.Radio191278_track_descriptions, com.mivorio.dev666623.app682680.R.array.Radio191278_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getPlaylistMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.id = getClass().getName();
                this.playlist = expander2.build();
                refreshList();
            }
        } else {
            // Manager busy: only a fresh launch works out again whether the playlist is
            // expandable, and the playlist itself arrives later as a broadcast.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev666623.app682680.R.array.Radio191278_track_types, com.mivorio.dev666623.app682680.R.array.Radio191278_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio191278_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev666623.app682680.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the indeterminate progress shown during a
     * fetch. Dismissing either clears its flag. Cancelling 3 also cancels the running fetch and
     * removes the dialog, so the next showDialog(3) builds a new one and onPrepareDialog fetches
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev666623.app682680.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(com.mivorio.dev666623.app682680.R.string.track_info_title).setView(this.trackInfoView).setPositiveButton(com.mivorio.dev666623.app682680.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int i) {
                        Radio191278.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Radio191278.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(com.mivorio.dev666623.app682680.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Radio191278.this.infoTask != null) {
                            Radio191278.this.infoTask.cancel(true);
                            Radio191278.this.infoTask = null;
                            Radio191278.this.trackInfoItem = null;
                            Radio191278.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Share is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed when it is
     * turned off. The refresh item is kept only when needRefreshAction is set, and a spinner start
     * recorded before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev666623.app682680.R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(com.mivorio.dev666623.app682680.R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(com.mivorio.dev666623.app682680.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev666623.app682680.R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.mivorio.dev666623.app682680.R.id.refresh);
            if (this.refreshInProgress) {
                startRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev666623.app682680.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev666623.app682680.R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu commands and sends unhandled ones to the superclass. goto_current_track
     * only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode d1;
        Playlist.RepeatMode e1;
        int handled;
        switch (item.getItemId()) {
            case com.mivorio.dev666623.app682680.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.no_current_track, 1).show();
                handled = 1;
                break;
            case com.mivorio.dev666623.app682680.R.id.refresh:
                {
                    savePreferences();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case com.mivorio.dev666623.app682680.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    e1 = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(e1, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case com.mivorio.dev666623.app682680.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    e1 = Playlist.RepeatMode.OFF;
                    setRepeatMode(e1, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case com.mivorio.dev666623.app682680.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    e1 = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(e1, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            // Share text prefers the service's now-playing text, skipped when it is the no_track
            // text, and adds the URI of a remote current item. Without a current track it uses the
            // playlist's current item, and then the app name.
            case com.mivorio.dev666623.app682680.R.id.share:
                {
                    String s = "";
                    if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                        String s1 = this.audioService.getNowPlayingText();
                        if (s1 != null && s1.length() > 0 && !s1.equals(getString(com.mivorio.dev666623.app682680.R.string.no_track))) {
                            s = getString(com.mivorio.dev666623.app682680.R.string.listening_to, s1);
                        }
                        AudioItem item1 = this.audioService.getCurrentItem();
                        if (item1 != null && item1.isRemote()) {
                            if (s.length() > 0) {
                                s = s + " ";
                            }
                            s = s + item1.uri;
                        }
                    } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        s = buildListeningText(this.playlist.getCurrentItem());
                    }
                    String shareText = s.length() == 0 ? getString(com.mivorio.dev666623.app682680.R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : s;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            // The shuffle items are reported as unhandled, so the superclass also receives them
            // after the mode is set.
            case com.mivorio.dev666623.app682680.R.id.shuffle_mode_off:
                d1 = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(d1, null);
                handled = 0;
                break;
            case com.mivorio.dev666623.app682680.R.id.shuffle_mode_on:
                d1 = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(d1, null);
                handled = 0;
                break;
            case com.mivorio.dev666623.app682680.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it copies the stored track info
     * into the view; for dialog 3 it starts the fetch that fits the item type.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView view = (TextView) this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.title_text);
                if (view != null) {
                    view.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(com.mivorio.dev666623.app682680.R.string.track_has_no_title));
                }
                View view1 = this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.artist_heading);
                View view2 = this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.artist_line);
                TextView view3 = (TextView) this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.artist_text);
                // Each section hides its heading, divider and text (8 is GONE) when its value is
                // empty, so missing metadata leaves no blank block; showTrackInfo leaves artist,
                // album and year empty.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view1 != null) {
                        view1.setVisibility(0);
                    }
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (view3 != null) {
                        view3.setText(this.trackInfoArtist);
                        view3.setVisibility(0);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(8);
                    }
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (view3 != null) {
                        view3.setVisibility(8);
                    }
                }
                View view4 = this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.album_heading);
                View view5 = this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.album_line);
                TextView view6 = (TextView) this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view4 != null) {
                        view4.setVisibility(0);
                    }
                    if (view5 != null) {
                        view5.setVisibility(0);
                    }
                    if (view6 != null) {
                        view6.setText(this.trackInfoAlbum);
                        view6.setVisibility(0);
                    }
                } else {
                    if (view4 != null) {
                        view4.setVisibility(8);
                    }
                    if (view5 != null) {
                        view5.setVisibility(8);
                    }
                    if (view6 != null) {
                        view6.setVisibility(8);
                    }
                }
                View view7 = this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.year_heading);
                View view8 = this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.year_line);
                TextView view9 = (TextView) this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view7 != null) {
                        view7.setVisibility(0);
                    }
                    if (view8 != null) {
                        view8.setVisibility(0);
                    }
                    if (view9 != null) {
                        view9.setText(this.trackInfoYear);
                        view9.setVisibility(0);
                    }
                } else {
                    if (view7 != null) {
                        view7.setVisibility(8);
                    }
                    if (view8 != null) {
                        view8.setVisibility(8);
                    }
                    if (view9 != null) {
                        view9.setVisibility(8);
                    }
                }
                View view10 = this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.shoutcast_heading);
                View view11 = this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.shoutcast_line);
                TextView view12 = (TextView) this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view10 != null) {
                        view10.setVisibility(0);
                    }
                    if (view11 != null) {
                        view11.setVisibility(0);
                    }
                    if (view12 != null) {
                        view12.setText(this.trackInfoShoutcast);
                        view12.setVisibility(0);
                    }
                } else {
                    if (view10 != null) {
                        view10.setVisibility(8);
                    }
                    if (view11 != null) {
                        view11.setVisibility(8);
                    }
                    if (view12 != null) {
                        view12.setVisibility(8);
                    }
                }
                View view13 = this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.description_heading);
                View view14 = this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.description_line);
                TextView view15 = (TextView) this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view13 != null) {
                        view13.setVisibility(0);
                    }
                    if (view14 != null) {
                        view14.setVisibility(0);
                    }
                    if (view15 != null) {
                        view15.setText(this.trackInfoDescription);
                        view15.setVisibility(0);
                        // The scroll restore is posted so it runs after layout, once the text
                        // height is known.
                        ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Radio191278.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (view13 != null) {
                        view13.setVisibility(8);
                    }
                    if (view14 != null) {
                        view14.setVisibility(8);
                    }
                    if (view15 != null) {
                        view15.setVisibility(8);
                    }
                }
                return;
            }
        } else if (i == 3) {
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams fetch stream statistics unless this URI equals lastBadHtml, in
                // which case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio191278TrackLoadResultListener(this, item));
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback callback = new Radio191278TrackInfoLoadedCallback(this, item);
                // Asset tracks are opened from the app's assets as a file descriptor, with the
                // playlist folder in front: folder music and URI a.mp3 open music/a.mp3. If the
                // open fails, the fetch state is cleared and a runnable with the item is posted
                // instead.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.infoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio191278ShowTrackInfoRunnable(this, item));
                            return;
                        }
                        return;
                    }
                }
                // Any other item is fetched by its URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No item to fetch: post the error runnable.
            if (this.handler != null) {
                this.handler.post(new Radio191278TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant result of 0 is PERMISSION_GRANTED, and an empty result array, from an interrupted
     * request, counts as denied. Codes 1 to 3 become ringtone types 1, 2 and 4 with the stored
     * track index, and the pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        int ringtoneType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = 1;
                    startSetRingtoneService(trackIndex, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = 2;
                    startSetRingtoneService(trackIndex, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = 4;
                    startSetRingtoneService(trackIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable playlist: status EXPANDED starts another
     * expansion, SAVED reloads the file with a one-day limit, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio191278_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                    return;
                }
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the info dialog's scroll offset only while the dialog is shown; otherwise the last
     * stored offset stays unsaved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, this.trackInfoItem);
        }
        bundle.putString(LAST_BAD_HTML_SHOUTCAST_7, this.lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.refreshInProgress);
        bundle.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the audio service with a START intent, and the cache service, once per start,
     * registers the three local receivers if they are missing, then refreshes the controls.
     * Binding results arrive in the two ServiceConnections.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.sourceMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, 1);
            // BIND_AUTO_CREATE creates the cache service if needed; the audio bind above passes 1,
            // the same flag.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cache sync task is cancelled, the services are unbound and the receivers
     * unregistered. The cached title and seek bar views are cleared so they are looked up again,
     * and the spinner is dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio191278_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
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
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAction();
    }

    /**
     * The first value, unless it is -1, colours the controls bar background; the second goes to
     * applyToolbarColor, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i1) {
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev666623.app682680.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(i1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev666623.app682680.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED make the manager's current playlist
     * the screen's, keep the shuffle mode, reset repeat to OFF, hand the list to the service and
     * redraw it; LOADED also saves it and may restart the pause blink, while EXPANDED stops the
     * spinner. NOT_LOADED starts an expansion. ERROR reads a status name and stops the spinner
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean equals = "com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            int i = 0;
            if (equals) {
                // Worked out before the playlist is replaced: at the end the service gets the new
                // playlist again if it had none or its list matched the old screen playlist.
                if (Radio191278.this.audioService != null && (Radio191278.this.audioService.getPlaylist() == null || Radio191278.this.audioService.getPlaylist().matches(Radio191278.this.playlist))) {
                    i = 1;
                }
                Playlist.RepeatMode e1 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode d1 = Radio191278.this.getPlaylistMode();
                Playlist playlist = Radio191278_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio191278.this.playlist = playlist;
                    Radio191278.this.playlist.repeatMode = e1;
                    Radio191278.this.playlist.shuffleMode = d1;
                    // When the service holds a playlist that matches the new one but is a
                    // different object, its position carries over. The service list's current
                    // index is kept if it points at the service's current item; otherwise that
                    // item is looked up in the new list, first as an item and then by URI. For
                    // example, index 3 holding the playing item sets index 3 on the new list, and
                    // index -1 with the playing item at 5 in the new list sets 5. The playback
                    // state is copied, then the service gets the new list. A service list that
                    // does not match is left untouched.
                    syncPlaylist: {
                        Playlist target = Radio191278.this.playlist;
                        if (Radio191278.this.audioService != null && target != null) {
                            Playlist playlist1 = Radio191278.this.audioService.getPlaylist();
                            if (playlist1 != null) {
                                Playlist.prepare();
                                if (playlist1 != target) {
                                    if (!playlist1.matches(target)) {
                                        break syncPlaylist;
                                    }
                                    int c1 = playlist1.getCurrentIndex();
                                    if (c1 == -1 || !AudioItem.areSame(playlist1.getItem(c1), Radio191278.this.audioService.getCurrentItem())) {
                                        AudioItem item = Radio191278.this.audioService.getCurrentItem();
                                        if (item != null) {
                                            c1 = target.indexOf(item);
                                            if (c1 == -1) {
                                                c1 = target.indexOfUri(item.uri);
                                            }
                                        } else {
                                            c1 = -1;
                                        }
                                    }
                                    if (target.isValidIndex(c1)) {
                                        target.setCurrentIndex(c1);
                                    }
                                }
                                target.playerState = Radio191278.this.audioService.getPlaybackState();
                            }
                            Radio191278.this.audioService.setPlaylist(target);
                            Radio191278.this.audioService.playerType = 3;
                        }
                    }
                    Radio191278.this.refreshList();
                    // Loaded lists are written back so the saved file stays current.
                    Radio191278.this.savePlaylist();
                    if (i != 0) {
                        Radio191278.this.audioService.setPlaylist(Radio191278.this.playlist);
                        Radio191278.this.audioService.playerType = 3;
                    }
                    Radio191278.this.updatePlaybackUi();
                    if (Radio191278.this.audioService != null && Radio191278.this.isCurrentPlaylist() && Radio191278.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio191278.this.blinker != null) {
                            Radio191278.this.blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio191278.this.expandPlaylist();
                return;
            }
            // Same playlist matching as for LOADED, without the save, which the expand request
            // already asked for.
            if ("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio191278.this.audioService != null && (Radio191278.this.audioService.getPlaylist() == null || Radio191278.this.audioService.getPlaylist().matches(Radio191278.this.playlist))) {
                    i = 1;
                }
                Playlist.RepeatMode e1 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode d1 = Radio191278.this.getPlaylistMode();
                Playlist playlist = Radio191278_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio191278.this.playlist = playlist;
                    Radio191278.this.playlist.repeatMode = e1;
                    Radio191278.this.playlist.shuffleMode = d1;
                    syncPlaylist: {
                        Playlist target = Radio191278.this.playlist;
                        if (Radio191278.this.audioService != null && target != null) {
                            Playlist playlist1 = Radio191278.this.audioService.getPlaylist();
                            if (playlist1 != null) {
                                Playlist.prepare();
                                if (playlist1 != target) {
                                    if (!playlist1.matches(target)) {
                                        break syncPlaylist;
                                    }
                                    int c1 = playlist1.getCurrentIndex();
                                    if (c1 == -1 || !AudioItem.areSame(playlist1.getItem(c1), Radio191278.this.audioService.getCurrentItem())) {
                                        AudioItem item = Radio191278.this.audioService.getCurrentItem();
                                        if (item != null) {
                                            c1 = target.indexOf(item);
                                            if (c1 == -1) {
                                                c1 = target.indexOfUri(item.uri);
                                            }
                                        } else {
                                            c1 = -1;
                                        }
                                    }
                                    if (target.isValidIndex(c1)) {
                                        target.setCurrentIndex(c1);
                                    }
                                }
                                target.playerState = Radio191278.this.audioService.getPlaybackState();
                            }
                            Radio191278.this.audioService.setPlaylist(target);
                            Radio191278.this.audioService.playerType = 3;
                        }
                    }
                    Radio191278.this.refreshList();
                    if (i != 0) {
                        Radio191278.this.audioService.setPlaylist(Radio191278.this.playlist);
                        Radio191278.this.audioService.playerType = 3;
                    }
                }
                Radio191278.this.stopRefreshAction();
                return;
            }
            // Only ERROR is acted on; SAVED needs no reaction. PlaylistStatus.valueOf throws
            // IllegalArgumentException for an unknown status name.
            if (!"com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio191278.this.stopRefreshAction();
                            return;
                        default:
                            return;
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
     * Applies audio service broadcasts to the controls, and ignores all of them while the service
     * is playing another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio191278.this.isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the new title and the pause button at 0:00, and stops any
                    // blink with the time made visible again.
                    case Preparing:
                        if (Radio191278.this.audioService != null) {
                            Radio191278.this.setTrackTitle(Radio191278.this.audioService.getNowPlayingText());
                        }
                        Radio191278.this.updatePlayPauseButtons(true);
                        if (Radio191278.this.blinker != null && Radio191278.this.currentTimeView != null) {
                            Radio191278.this.blinker.stop();
                            Radio191278.this.currentTimeView.setVisibility(0);
                        }
                        if (Radio191278.this.seekBar != null) {
                            Radio191278.this.seekBar.setProgress(0);
                        }
                        Radio191278.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time, shows play, and blanks the title
                    // unless it already shows the no_track text.
                    case Stopped:
                        if (Radio191278.this.seekBar == null) {
                            Radio191278.this.seekBar = (SeekBar) Radio191278.this.findViewById(com.mivorio.dev666623.app682680.R.id.seekbar);
                        }
                        if (Radio191278.this.seekBar != null) {
                            Radio191278.this.seekBar.setProgress(0);
                        }
                        Radio191278.this.setCurrentTimeText("0:00");
                        Radio191278.this.updatePlayPauseButtons(false);
                        if (Radio191278.this.blinker != null && Radio191278.this.currentTimeView != null) {
                            Radio191278.this.blinker.stop();
                            Radio191278.this.currentTimeView.setVisibility(0);
                        }
                        if (Radio191278.this.statusText != null && !Radio191278.this.statusText.equals(Radio191278.this.getString(com.mivorio.dev666623.app682680.R.string.no_track))) {
                            Radio191278.this.setTrackTitle("");
                        }
                        break;
                    // Playing lets updatePlaybackUi restart the one-second progress polling.
                    case Playing:
                        Radio191278.this.updatePlaybackUi();
                        Radio191278.this.updatePlayPauseButtons(true);
                        if (Radio191278.this.blinker != null && Radio191278.this.currentTimeView != null) {
                            Radio191278.this.blinker.stop();
                            Radio191278.this.currentTimeView.setVisibility(0);
                        }
                        break;
                    // Paused starts the blink; the time stays as last shown.
                    case Paused:
                        Radio191278.this.updatePlayPauseButtons(false);
                        if (Radio191278.this.blinker != null) {
                            Radio191278.this.blinker.start();
                        }
                        break;
                }
                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = Radio191278.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio191278.this.seekBar != null) {
                    int intExtra = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    Radio191278.this.seekBar.setProgress(intExtra);
                    Radio191278.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                    return;
                }
                int intExtra = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                Radio191278.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                return;
            }
            // Empty text becomes no_track. While the service is stopped, a new text blanks the
            // title unless it already reads no_track, the same rule as the Stopped handler.
            if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Radio191278.this.audioService != null && Radio191278.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio191278.this.statusText != null && !Radio191278.this.statusText.equals(Radio191278.this.getString(com.mivorio.dev666623.app682680.R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Radio191278.this.getString(com.mivorio.dev666623.app682680.R.string.no_track);
                }
                Radio191278.this.setTrackTitle(stringExtra);
                return;
            }
            if (!"com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
                // An error replaces the title with its message.
                if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        Radio191278.this.setTrackTitle(stringExtra);
                    }
                }
            }
        }
    }

    /**
     * Background task that brings cache records in line with the files and with playback. It
     * starts when the cache service connects and is cancelled in onStop. For each track it
     * corrects downloaded flags, queues queued downloads again when auto-download is on, marks
     * PLAYING or STREAMING records STOPPED unless they belong to the current item, and sets the
     * current item's state. It returns whether anything changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; every read goes through this activity reference.
         */
        Radio191278 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean z;
            Playlist playlist = this.activity.playlist;
            // No playlist or no cache service: nothing to do, so false.
            if (playlist == null || this.activity.audioCacheService == null) {
                return new Boolean(false);
            }
            boolean a1 = CacheSettings.isCacheEnabled();
            boolean b1 = CacheSettings.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
                // a2 is true when the service is on this playlist; item is then its current track,
                // and otherwise the empty item, so no row counts as current.
                boolean a2 = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                AudioItem item = a2 ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int a3 = this.activity.playlist.size();
                z = false;
                // isCancelled is checked on each pass, so cancel(true) from onStop ends the loop
                // early.
                for (int i = 0; i < a3 && !isCancelled(); i++) {
                    AudioItem item1 = this.activity.playlist.getItem(i);
                    if (item1 != null) {
                        String uri = item1.uri;
                        boolean a4 = item1.isSameAs(item);
                        if (this.activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem item2 = this.activity.audioCacheService.getItem(uri);
                            if (item2.downloaded) {
                                // A file counts as present only when caching is enabled, the
                                // record has a non-empty file name and that path exists. A record
                                // flagged downloaded without such a file loses its flag.
                                if ((a1 && (this.activity.audioCacheService != null && item2.fileName != null && item2.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(item2.fileName)).exists()) ? 1 : 0) == 0) {
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                    z = true;
                                }
                            } else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
                                if ((a1 && (this.activity.audioCacheService != null && item2.fileName != null && item2.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(item2.fileName)).exists()) ? 1 : 0) != 0) {
                                    this.activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                z = true;
                            }
                            CacheItem.CacheState c1 = item2.state;
                            // Queued items are queued again only with auto-download on, and only
                            // if they can be downloaded and are not live streams. A PLAYING or
                            // STREAMING record that is not the service's current item on this
                            // playlist becomes STOPPED.
                            if (b1 && c1 == CacheItem.CacheState.QUEUED) {
                                if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                    this.activity.audioCacheService.queueDownload(item1.uri);
                                }
                            } else if ((c1 == CacheItem.CacheState.PLAYING || c1 == CacheItem.CacheState.STREAMING) && (!a2 || !a4)) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                z = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; when stopped, its record is left unchanged.
                        if (a2 && a4) {
                            AudioCacheService service;
                            CacheItem.CacheState b2;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    service = this.activity.audioCacheService;
                                    b2 = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = this.activity.audioCacheService;
                                    b2 = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                service = this.activity.audioCacheService;
                                b2 = CacheItem.CacheState.PAUSED;
                            }
                            service.setItemStatus(uri, b2);
                            z = true;
                        }
                    }
                }
            } else {
                // Without the service only the file check runs; each downloaded record that
                // reaches a flag or state update counts as a change.
                int a2 = this.activity.playlist.size();
                z = false;
                for (int i = 0; i < a2 && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (this.activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem item1 = this.activity.audioCacheService.getItem(uri);
                            if (item1.downloaded) {
                                if ((a1 && (this.activity.audioCacheService != null && item1.fileName != null && item1.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(item1.fileName)).exists()) ? 1 : 0) != 0) {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemDownloaded(uri, false);
                            } else {
                                if (item1.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if ((a1 && (this.activity.audioCacheService != null && item1.fileName != null && item1.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(item1.fileName)).exists()) ? 1 : 0) != 0) {
                                    this.activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            z = true;
                        }
                    }
                }
            }
            return new Boolean(z);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            Boolean b1 = (Boolean) result;
            if (!isCancelled() && b1 && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
