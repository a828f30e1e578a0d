/*
 * Runs a radio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * sends play, pause, stop, skip and mode commands to a bound AudioService, and mirrors the
 * service's state in the controls. onStart binds AudioService and AudioCacheService and registers
 * three local receivers, and onStop saves, cancels, unbinds and unregisters in the reverse
 * direction. The playlist comes either straight from resource arrays or through
 * Radio191258_PlaylistManager broadcasts, and both paths end in updateList, which also consumes
 * the one-shot auto-play request. Row context menus lead to ringtone setting (a write-settings
 * step, then a storage permission step), cache downloads, sharing, and a track-info dialog filled
 * by background info tasks. CacheSyncTask reconciles cache records with files and playback
 * whenever the cache service connects.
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
 * Acts as click listener for its own control buttons, and as item-click and context-menu listener
 * for AudioListAdapter rows. The row position it receives is treated as a playlist index
 * throughout.
 */
public class Radio191258 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_TRACK_INFO shows the collected details, and DIALOG_GET_TRACK_INFO is the progress
     * dialog shown while they are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request codes for the storage permission step. retryWithPermission and
     * onRequestPermissionsResult map 1, 2 and 3 to the sound types 1, 2 and 4 that setAsSound and
     * getSoundTypeName expect.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;

    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for the same
     * value written as the literal 50.
     */
    private static final int RESULT_REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * Looked up lazily with findViewById wherever it is still null, so code that runs before
     * onCreate caches it still finds the button.
     */
    private ImageButton playButton; 

    private ImageButton pauseButton; 
    /**
     * Local broadcast manager for the three receivers below. They are registered in onStart and
     * removed in onStop, and each receiver field is null while it is unregistered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Only assigned when a Stopped broadcast arrives, and cleared in onStop. Every progress update
     * checks it for null and falls back to updating the time text alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setStatusText. It is kept so it survives a rebuild through the saved
     * state, and so Stopped handling can tell whether the no_track text is showing.
     */
    private String statusText;
    private ImageButton stopButton;
    /**
     * Connection to AudioService, built in the constructor. Binding happens in onStart, and in
     * playTrack when the service is not yet bound.
     */
    private ServiceConnection playerConnection;
    private Playlist playlist;
    /**
     * Set by playerConnection and cleared only in onDestroy. Every use checks it for null, because
     * commands can arrive before the connection does.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True while the track info dialog should be on screen. Its OK and cancel listeners clear it,
     * and it is saved across a rebuild.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Tells onStop whether the cache connection must be unbound.
     */
    private boolean cacheBound;
    private CacheSession infoLoader;
    /**
     * -1 means the app name resource id has not been looked up yet; onCreate fills it once.
     */
    int appNameId = -1;
    /**
     * Both fields at -1 mean no sound request is pending. pendingPermissionRequest holds a request
     * code from 1 to 3, and pendingPermissionMode holds the playlist index of the chosen item.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionMode = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colours, kept until applyThemeColors replaces them with a value from the theme or
     * from the toolbar swatch.
     */
    private int defaultColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * serviceBinding is set before bindService, and serviceBound once the connection arrives.
     * onStart binds only when both are false, so one start never binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries and for their handlers: an entry is added and acted on
     * only when its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    private ServiceConnection cacheConnection;
    /**
     * Phase of the paused-time blink. The blinker runnable shows or hides the time view according
     * to this flag and then flips it.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker;
    /**
     * Created together with the activity, so runnables posted to it run on the thread that built
     * the activity, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Text for the track info dialog. It is held in fields so onPrepareDialog can fill the view
     * and onSaveInstanceState can carry it across a rebuild.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before DIALOG_GET_TRACK_INFO is shown and read
     * by onPrepareDialog to start the task. It is cleared when the result is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can stop
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared in isNewBadHtml. When a live stream's uri equals it, the info dialog skips the
     * network query and shows empty info. It is carried across rebuilds under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * Self-rescheduling progress refresh, built in the constructor and first posted by
     * updatePlaybackUi.
     */
    private Runnable progressUpdater;
    /**
     * True when the resource arrays must be expanded through the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the playlist and the service are ready. It is
     * set only on a fresh launch that did not come from the notification.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * showProgress records a pending spinner while refreshItem is still null, so
     * onCreateOptionsMenu can start the spinner once the menu exists.
     */
    private MenuItem refreshItem;
    private boolean showProgress;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1 when there is none. It is
     * consumed once, by the service connection or by updateList, whichever first sees both a
     * playlist and the service.
     */
    private int autoPlayIndex = -1;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstLaunch = true;


    /**
     * Builds the callbacks here as fields, so they already exist when onStart binds the services
     * and when UI updates post progressUpdater.
     */
    public Radio191258() {
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // Takes the service instance from the binder's serviceRef; the binder is cast to
                // ServiceBinder without a check.
                audioCacheService = (AudioCacheService) ((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                // Points the cache service at its data files before CacheSyncTask reads item
                // records from it.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preloadCache("Radio191258_cache.dat");
                // Each connection starts a fresh sync, and onStop cancels it. owner must be set
                // before execute, because doInBackground reads the activity through that field.
                cacheTask = new CacheSyncTask();
                cacheTask.owner = Radio191258.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                // Clears the flag so onStop does not try to unbind a connection that is already
                // gone.
                cacheBound = false;
                infoLoader = null;
            }
        };
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Does nothing until the time view has been found. Each run shows the view when
                // blinkVisible is true and hides it otherwise, then flips the flag, so consecutive
                // runs alternate between visible and invisible.
                if (currentTimeView != null) {
                    TextView textview; 
                    int i; 
                    if (blinkVisible) {
                        textview = currentTimeView;
                        i = View.VISIBLE;
                    } else {
                        textview = currentTimeView;
                        i = View.INVISIBLE;
                    }
                    textview.setVisibility(i);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Refreshes the seek bar and the time text from the service position, with 0:00
                // for a position of -1. It re-posts itself 1000 ms later only while the service is
                // still playing, so the loop ends by itself on pause or stop.
                if (audioService != null) {
                    if (seekBar != null) {
                        int j = audioService.getPosition();
                        if (j != -1) {
                            seekBar.setProgress(j);
                            setTimeText(TimeFormatter.format(j));
                        } else {
                            seekBar.setProgress(j);
                            setTimeText("0:00");
                        }
                        // The repeat is posted on the seek bar when it exists, and on the time
                        // view otherwise.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    } else {
                        int i = audioService.getPosition();
                        if (i != -1) {
                            setTimeText(TimeFormatter.format(i));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                ServiceBinder servicebinder = (ServiceBinder)ibinder;
                audioService = (AudioService)servicebinder.serviceRef.get();
                // Marked bound before the UI refresh, so later playTrack calls update the UI
                // directly instead of binding again.
                serviceBound = true;
                updatePlaybackUi();
                // A service already paused on this playlist starts the blinking time display,
                // matching what a Paused broadcast would do.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null)
                    blinker.start();
                // Reconciles the playlists once both exist. A missing or empty service list
                // receives ours. A matching list replaces ours, so both sides share one instance
                // and its current index. A different non-empty list is left playing.
                if(playlist != null && audioService != null) {
                    Playlist playlist1 = audioService.getPlaylist();
                    if(playlist1 == null || playlist1.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if(playlist.matches(playlist1)) {
                        // After this, index changes made by playTrack act on the same object the
                        // service plays from.
                        playlist = playlist1;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(audiolistadapter != null)
                            audiolistadapter.setPlaylist(playlist1);
                    }
                    // An explicit auto-play index wins over autoPlayOnStart. It plays only when
                    // the service is stopped, or paused on another playlist. Both requests are
                    // cleared either way, so each fires at most once.
                    if(autoPlayIndex >= 0) {
                        if(audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist())
                            playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayOnStart = false;
                    } else if(autoPlayOnStart) {
                        if(audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist())
                            playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag is cleared. A later playTrack sees serviceBound false and binds
                // again.
                serviceBound = false;
            }
        };
    }

    /**
     * Builds share text for an item: the title, with any artist, album and year in parentheses,
     * then the uri for remote items, all passed through R.string.listening_to. For title Song,
     * artist A, no album and year 1999 the inner text is Song (A, 1999); with only a year it is
     * Song (1999). Without a title the bare uri is used, and a null item gives empty inner text.
     */
    private String describeNowPlaying(AudioItem audioitem)
    {
        String s = "";
        if(audioitem != null) {
            String s2 = audioitem.title;
            if(s2 != null && s2.length() > 0) {
                String s3 = audioitem.artist;
                String s4 = audioitem.album;
                String s5 = audioitem.year;
                boolean flag = s3 != null && s3.length() > 0;
                boolean flag1 = s4 != null && s4.length() > 0;
                boolean flag2;
                String s8;
                if(s5 != null && s5.length() > 0)
                    flag2 = true;
                else
                    flag2 = false;
                s8 = s2;
                // The parenthesis is opened only when at least one detail exists, so a title with
                // no details stays bare.
                if(flag || flag1 || flag2) {
                    String s9 = s2 + " (";
                    String s10;
                    if(flag) {
                        String s11 = s9 + s3;
                        if(flag1)
                            s11 = s11 + ", " + s4;
                        s10 = s11;
                        if(flag2)
                            s10 = s10 + ", " + s5;
                    } else
                    if(flag1) {
                        String s12 = s9 + s4;
                        s10 = s12;
                        if(flag2)
                            s10 = s12 + ", " + s5;
                    } else {
                        s10 = s9;
                        if(flag2)
                            s10 = s9 + s5;
                    }
                    s8 = s10 + ")";
                }
                // Remote items also get their uri, with a separating space only when there is text
                // before it.
                if(audioitem.isRemote()) {
                    String s6 = s8;
                    if(s8.length() > 0)
                        s6 = s8 + " ";
                    s = s6 + audioitem.uri;
                } else {
                    s = s8;
                }
            } else {
                String s7 = audioitem.uri;
                if(s7 != null && s7.length() > 0)
                    s = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Runs the storage permission step for setting a sound; i is a request code from 1 to 3 and j
     * is the playlist index. With permission already granted it calls setAsSound at once and
     * clears the pending pair. Otherwise it keeps the pair so onRequestPermissionsResult can
     * finish the job.
     */
    private void retryWithPermission(int i, int j)
    {
        // Stored first, because both the dialog callback and onRequestPermissionsResult read these
        // fields later.
        pendingPermissionRequest = i;
        pendingPermissionMode = j;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            // Request code 3 maps to sound type 4, the alarm value getSoundTypeName accepts; codes
            // 1 and 2 pass through unchanged.
            switch(i) {
            case 1:
                setAsSound(j, 1);
                break;

            case 2:
                setAsSound(j, 2);
                break;

            case 3:
                setAsSound(j, 4);
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionMode = -1;
        } else
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // When the system asks for an explanation first, a yes/no dialog is shown. Only yes
            // (-1, BUTTON_POSITIVE) goes on to the permission request. No (-2), any other button,
            // or a cancel drops the pending pair.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface w, int i)
                {
                    switch(i) {
                    case -1: 
                        // The request code is read from the field, so it equals the value stored
                        // on entry.
                        ActivityCompat.requestPermissions(Radio191258.this, new String[] {
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        }, pendingPermissionRequest);
                        return;

                    case -2: 
                        pendingPermissionRequest = -1;
                        pendingPermissionMode = -1;
                        return;
                    }
                    pendingPermissionRequest = -1;
                    pendingPermissionMode = -1;
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionMode = -1;
                }
            });
        } else
        {
            // No explanation is needed, so permission is requested directly with i as the request
            // code.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, i);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with l as the maximum age
     * in milliseconds. PlaylistManagerReceiver reacts to the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191258.PlaylistManager.action.LOAD", null, this, Radio191258_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191258_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Receives the fetched info for temp and shows it. The running task and the pending item are
     * cleared at once. The dialog work runs in a runnable posted to the handler, so it runs on the
     * handler's thread even when this is called from a task callback.
     */
    void showTrackInfo(final AudioItem temp, final TrackInfo2 info)
    {
        infoTask = null;
        pendingTrack = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog first, so it is not left open behind the result.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String s5;
                    // No info, or the shared empty value, leaves only the item title and an empty
                    // stream section, which onPrepareDialog then hides.
                    if(info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = temp.title;
                        s5 = "";
                    } else {
                        s5 = System.getProperty("line.separator");
                        String s12;
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song, e.g. Station, newline, newline, Song.
                        if(info.getSongTitle().length() > 0) {
                            StringBuilder stringbuilder = new StringBuilder();
                            stringbuilder.append(temp.title).append(s5).append(s5).append(info.getSongTitle());
                            s12 = stringbuilder.toString();
                        } else {
                            s12 = temp.title;
                        } trackInfoTitle = s12;
                        // Stream section, one entry per line joined by the system line separator
                        // with no trailing separator: online or offline status, current and unique
                        // listeners, peak, max, then bitrate.
                        StringBuilder stringbuilder1 = new StringBuilder();
                        StringBuilder stringbuilder2 = stringbuilder1.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s5);
                        Object aobj[] = new Object[2];
                        aobj[0] = Integer.valueOf(info.currentListeners);
                        aobj[1] = Integer.valueOf(info.uniqueListeners);
                        StringBuilder stringbuilder3 = stringbuilder2.append(getString(R.string.metadata_current_listeners, aobj)).append(s5);
                        Object aobj1[] = new Object[1];
                        aobj1[0] = Integer.valueOf(info.peakListeners);
                        StringBuilder stringbuilder4 = stringbuilder3.append(getString(R.string.metadata_peak_listeners, aobj1)).append(s5);
                        Object aobj2[] = new Object[1];
                        aobj2[0] = Integer.valueOf(info.maxListeners);
                        StringBuilder stringbuilder5 = stringbuilder4.append(getString(R.string.metadata_max_listeners, aobj2)).append(s5);
                        Object aobj3[] = new Object[1];
                        aobj3[0] = Integer.valueOf(info.bitrate);
                        s5 = stringbuilder5.append(getString(R.string.metadata_bitrate, aobj3)).toString();
                    }

                    trackInfoShoutcast = s5;
                    // Artist, album and year are blanked so values from an earlier item do not
                    // show. The description comes from the playlist item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = temp.description;
                    // Scroll is reset so a new dialog starts at the top; only a dialog restored
                    // after a rebuild uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(temp.uri);
                }
            });
        }
    }

    /**
     * Shows a yes/no dialog. Both buttons go to the same listener, which tells them apart by the
     * which value, and a separate listener handles back presses and outside taps.
     */
    private void showConfirmDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(R.string.yes, onclicklistener).setNegativeButton(R.string.no, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows pause and hides play only when flag is true and the service is playing this activity's
     * playlist. In every other case play is shown, so the buttons never offer pause for a
     * different list.
     */
    private void updatePlayPauseButtons(boolean flag)
    {
        if(flag && isPlayingThisPlaylist()) {
            flag = true;
        } else {
            flag = false;
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(flag) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(flag) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * True only when the cache service is connected, the name is non-empty, and the path the
     * service resolves for it exists on disk. CacheSyncTask uses it to verify records.
     */
    private boolean cachedFileExists(String s)
    {
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getFilePath(s)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml. With lastBadHtml null, every
     * non-null uri counts as new, and a null uri is never new.
     */
    private boolean isNewBadHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * First step for setting a sound when the app may not yet change system settings. It stores
     * the pending request and item. On yes it opens the system write-settings screen for this
     * package, and onActivityResult with code 50 continues the chain.
     */
    private void requestWriteSettings(int i, int j)
    {
        pendingPermissionRequest = i;
        pendingPermissionMode = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface w, int i)
            {
                switch(i) {
                case -1: 
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package: uri limits the settings screen to this app's entry.
                    intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                    startActivityForResult(intent, RESULT_REQUEST_SYSTEM_SETTINGS);
                    return;

                case -2: 
                    pendingPermissionRequest = -1;
                    pendingPermissionMode = -1;
                    return;
                }
                pendingPermissionRequest = -1;
                pendingPermissionMode = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionRequest = -1;
                pendingPermissionMode = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. When the
     * service's playlist is a different object from the new one but the same list, the service's
     * current item is found again in the new list, first by item and then by uri. That index is
     * copied only if it is valid in the new list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null) {
            Playlist playlist1 = audioService.getPlaylist();
            if(playlist1 != null) {
                Playlist.prepare();
                // When the service already holds this very object, no index remapping is needed;
                // only the state copy below runs.
                if(playlist1 != newPlaylist) {
                    if(!playlist1.matches(newPlaylist))
                        return;
                    int index = playlist1.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // being played. Otherwise the item is looked up, e.g. an item that moved from
                    // index 4 to index 2 is found at 2.
                    if(index == -1 || !AudioItem.areSame(playlist1.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if(audioitem != null) {
                            index = newPlaylist.indexOf(audioitem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(audioitem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state, so savePosition stores what the service is
                // actually doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, held this same object, or held a matching
            // list. A non-matching list returned earlier and stays in place.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, which may be a
     * different object. It then saves the mode under PLAYLIST_MODE and shows s when s is
     * non-empty. A null or empty s sets the mode silently, as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s)
    {
        if(playlist != null)
            playlist.shuffleMode = shufflemode;
        Object obj = null;
        if(audioService != null)
            obj = audioService.getPlaylist();
        if(obj != null)
            ((Playlist) (obj)).shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Sets repeat through the service's setter and on this playlist, saves it under REPEAT_MODE in
     * the same preferences file, and shows s when s is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Looks up the time view on first use, and does nothing if the layout has none.
     */
    private void setTimeText(String s)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the current one instead of queuing
     * behind it. Null or empty text shows nothing. Duration 0 is Toast.LENGTH_SHORT.
     */
    private void showToast(String s)
    {
        if(s != null && s.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", 0);
            if(toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Sets the control colour from an explicit swatch colour, or from the toolbar theme when
     * passed -1, then derives toolbarTintColor from it. The colour is applied as an SRC_IN filter
     * to play, pause and stop, so the icons keep their shapes but take the single colour. It is
     * also used as the text colour of the title and time.
     */
    private void applyThemeColors(int theme_attr) {
        if (theme_attr != -1) {
            defaultColor = theme_attr;
        } else {
            int icon_theme_attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set, and defaultColor keeps its earlier
            // value.
            if (icon_theme_attr != 0) {
                int base = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, icon_theme_attr));
                defaultColor = base;
            }
        }

        toolbarTintColor = defaultColor;
        int icon_theme_attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (icon_theme_attr != 0) {
            int tint = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, icon_theme_attr), defaultColor);
            toolbarTintColor = tint;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands item j to SetRingtoneService as sound type k (1 ringtone, 2 notification, 4 alarm). It
     * refuses when external storage is not mounted, when there is no playlist or no valid item,
     * and for live streams.
     */
    private void setAsSound(int j, int k)
    {
        // "mounted" is Environment.MEDIA_MOUNTED. The refusal message also needs the sound type
        // name, so an invalid k throws even on this path.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem audioitem;
                if(playlist.isValidIndex(j))
                    audioitem = playlist.getItem(j);
                else
                    audioitem = null;
                // Live streams are refused first. After that, a ringtone is refused when
                // isNotPhoneDevice returns false, which happens on devices reporting
                // PHONE_TYPE_NONE.
                if(audioitem != null)
                    if(audioitem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(k)
                        }), 1).show();
                    else
                    if(!isNotPhoneDevice() && k == 1)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    else {
                        // Sends the item, the playlist folder and the type to SetRingtoneService.
                        // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
                        // actions.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", k);
                        startService(intent);
                    }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(k)
            }), 1).show();
    }

    /**
     * Records the text before touching any view, so it is saved on a rebuild even when the title
     * view is missing.
     */
    private void setStatusText(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Starts track i in the service. It moves the playlist cursor and reads the row from the
     * adapter, and stops there when that row or the service is missing. Otherwise it hands the
     * playlist to the service and sends the play action with TRACK_INDEX i.
     */
    private void playTrack(int i)
    {
        AudioItem temp = null;
        if(playlist != null)
            playlist.setCurrentIndex(i);
        AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
        if(audiolistadapter != null)
            temp = audiolistadapter.getItem(i);
        if(temp != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached view makes updatePlaybackUi set the title again from the
            // service's now-playing text.
            trackTitleView = null;
            // When already bound, the controls are refreshed now. When not bound, the service is
            // bound with the same play intent and the connection callback updates the UI.
            if(serviceBound) {
                updatePlaybackUi();
            } else {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their string names. Any other value, including 3, throws
     * IllegalArgumentException, so callers must translate request codes first.
     */
    private String getSoundTypeName(int i)
    {
        switch(i) {
        case 1:
            i = R.string.ringtone;
            break;

        case 2:
            i = R.string.notification_sound;
            break;

        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

        case 4:
            i = R.string.alarm_sound;
            break;
        }
        return getString(i);
    }

    /**
     * Always yields radio_event: "Radio" lower-cased, followed by "_event".
     */
    private static String getEventPrefix()
    {
        StringBuilder prefix = new StringBuilder("Radio");
        return prefix.toString().toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it as
     * JSON afterwards. First it seeds the manager's current playlist with one carrying the path,
     * the shuffle mode, repeat OFF, and this class name as id. The result arrives as
     * PLAYLIST_EXPANDED, and the refresh spinner starts here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191258.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191258_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Radio191258/radio_playlist_682680_666623_191258";
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The shuffle mode is read from the current playlist or service, so the current mode
        // carries into the rebuilt list.
        playlistexpander.shuffleMode = getPlaylistMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.id = getClass().getName();
        Radio191258_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191258_track_files);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191258_track_titles);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191258_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191258_track_types);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME","Radio191258_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use, or rebinds it to the current playlist, and then restores
     * the saved scroll position. Auto-play here starts a track only when the service is stopped,
     * or when it is paused on a different playlist. A playlist already playing in the service is
     * never restarted.
     */
    private void updateList()
    {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191258));
            } else {
                AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
                if(audiolistadapter != null)
                    audiolistadapter.setPlaylist(playlist);
            }
            // Restores the first visible row that savePosition stored in this activity's own
            // preferences, or 0 when nothing was stored.
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if(sharedpreferences != null) {
                int i = sharedpreferences.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(i);
            }
            // Auto-play needs both a playlist and the service. If either is missing, the requests
            // stay set for the service connection to handle.
            if(playlist != null && audioService != null) {
                if(autoPlayIndex >= 0) {
                    boolean flag = playlist.matches(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !flag)
                        playTrack(autoPlayIndex);
                    // The explicit index is consumed even when playback was not started, and
                    // autoPlayOnStart is then cleared as well.
                    autoPlayIndex = -1;
                } else {
                    // With no pending request the method ends here, and autoPlayOnStart stays
                    // false.
                    if(!autoPlayOnStart)
                        return;
                    boolean flag1 = playlist.matches(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !flag1)
                        playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Preferences file for the playback modes, separate from the getPreferences file that holds
     * the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The playlist's mode comes first, then the service's, and SEQUENTIAL is the fallback.
        Playlist.ShuffleMode shufflemode = null;
        if(shufflemode == null) {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row under listIndex; -1 (no such row, e.g. an empty list) is
     * stored as 0. With a playlist it also stores the player state name and the current index.
     * Without a layout manager nothing is written.
     */
    private void savePosition()
    {
        int i;
        if(layoutManager != null) {
            i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(i == -1)
                i = 0;
        } else {
            return;
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putInt("listIndex", i);
                if(playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Compares with Playlist.matches rather than identity, so a separately loaded copy of the same
     * list counts as the one playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so this reports true;
     * from API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT < 23)
            return true;
        else
            return Settings.System.canWrite(this);
    }

    /**
     * Returns true when no TelephonyManager is available, or when the device reports any phone
     * type other than PHONE_TYPE_NONE. Only a phone type of NONE gives false.
     */
    private boolean isNotPhoneDevice()
    {
        boolean flag = false;
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        if(telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            flag = true;
        return flag;
    }

    /**
     * Turns the refresh action into a progress spinner. If the menu item does not exist yet,
     * showProgress is set instead, so onCreateOptionsMenu starts the spinner later.
     */
    private void updateRefreshItem()
    {
        boolean flag = true;
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            flag = false;
        }
        showProgress = flag;
    }

    /**
     * Restores the plain refresh icon and cancels any deferred spinner.
     */
    private void hideRefresh()
    {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        showProgress = false;
    }

    /**
     * Refreshes title, time and buttons from the service, but only while the service is playing
     * this playlist, so another list's state never shows here. The title is set only when its view
     * is not cached. The time shows 0:00 without a current track or for a position of -1. While
     * playing, progressUpdater is scheduled 1000 ms later.
     */
    private void updatePlaybackUi()
    {
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasCurrentTrack()) {
                if(trackTitleView == null)
                    setStatusText(audioService.getNowPlayingText());
                int i = audioService.getPosition();
                String s;
                if(i != -1)
                    s = TimeFormatter.format(i);
                else
                    s = "0:00";
                setTimeText(s);
                if(audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes through the manager's
     * static holder, set just before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191258.PlaylistManager.action.SAVE", null, this, Radio191258_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191258_playlist.json");
        Radio191258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int i)
    {
        if(i < 0) {
            return;
        } else {
            playTrack(i);
            getEventPrefix();
            getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * Builds the long-press menu for row i. Each entry uses i as its item id and a group number as
     * its action, and onContextItemSelected dispatches on that group: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. An invalid index gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        if(playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                // Track info is offered only for a real item. A null item gets a generic header
                // but still receives the sound and share entries.
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && isNotPhoneDevice())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio191258_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Continues a sound request after the write-settings screen. If permission is now granted and
     * a request is pending, the storage step runs next; if it is not granted, the pending request
     * is dropped. Only the current permission is checked, never the result code j.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        if(i == 50)
            if(canWriteSettings()) {
                if(pendingPermissionRequest != -1 && pendingPermissionMode != -1)
                    retryWithPermission(pendingPermissionRequest, pendingPermissionMode);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionMode = -1;
            }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * start-service intents. Prev and next drive the service only when it is playing this
     * playlist, and otherwise move this playlist's cursor.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null) {
            int i = view.getId();
            if(i == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int j;
                    // Plays from the playlist's current index, or from 0 when there is no
                    // playlist.
                    if(playlist != null)
                        j = playlist.getCurrentIndex();
                    else
                        j = 0;
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", j);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else
            if(i == R.id.pause) {
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else
            if(i == R.id.stop) {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else
            if(i == R.id.prev) {
                // When another list is playing, skipping only moves this playlist's cursor and
                // redraws the rows; nothing starts playing.
                if(isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else
                if(playlist != null) {
                    playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else
            if(i == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if(adapter1 != null)
                        adapter1.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else
            if(i == R.id.indicator_shuffle) {
                // Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if(i == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Dispatches row actions by group id; the item id carries the playlist index set in
     * onCreateItemContextMenu. An id of -1 and unknown groups go to the superclass. Every handled
     * group returns true, even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int j = menuitem.getItemId();
        if(j == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        // Track info is not fetched here. The item is stored and the progress dialog is shown, and
        // onPrepareDialog for that dialog starts the fetch.
        if(groupId == 6) {
            if(playlist != null) {
                AudioItem audioitem1 = playlist.getItem(j);
                if(audioitem1 != null) {
                    audioitem1.type.isLiveStream();
                    pendingTrack = audioitem1;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }
        switch(groupId) {
        case 1:
            // Sound types need two grants in order: write settings first, then storage. Without
            // write settings the chain starts on the system screen and resumes in
            // onActivityResult.
            if(ringtoneEnabled) {
                if(canWriteSettings())
                    retryWithPermission(PERMISSION_REQUEST_SET_RINGTONE, j);
                else
                    requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, j);
            }
            return true;

        case 2:
            if(notificationEnabled) {
                if(canWriteSettings())
                    retryWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, j);
                else
                    requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, j);
            }
            return true;

        case 3:
            if(alarmEnabled) {
                if(canWriteSettings())
                    retryWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, j);
                else
                    requestWriteSettings(PERMISSION_REQUEST_SET_ALARM_SOUND, j);
            }
            return true;

        // Share builds its text from the chosen row. The app-name fallback applies only when that
        // text comes back empty.
        case 4:
            if(shareEnabled) {
                Intent obj = null;
                if(playlist != null) {
                    AudioItem audioitem = playlist.getItem(j);
                    if(audioitem != null) {
                        String s2 = describeNowPlaying(audioitem);
                        String s = s2;
                        if(s2.length() == 0)
                            s = getString(R.string.listening_to, new Object[] {
                                AppInfo.getAppName(this, appNameId)
                            });
                        obj = new Intent("android.intent.action.SEND");
                        obj.setType("text/plain");
                        obj.putExtra("android.intent.extra.TEXT", s);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if(obj != null)
                    startActivity(obj);
            }
            return true;

        // Download then play: a play intent for AudioService is wrapped in a PendingIntent and
        // handed to the cache service together with the download. A nested PendingIntent in its
        // extras reloads the saved playlist.
        case 11:
            if(playlist != null) {
                AudioItem audioitem2 = playlist.getItem(j);
                if(audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.type.isLiveStream()) {
                    // Two request codes from IdGenerator.next() keep the two PendingIntents apart.
                    // PendingIntents that differ only in their extras but share a request code are
                    // matched as one.
                    int l = IdGenerator.next();
                    Playlist playlist2 = playlist;
                    String s1 = audioitem2.title;
                    Intent intent1 = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);
                    intent1.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", j);
                    intent1.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                    if(playlist2 != null)
                        intent1.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", playlist2.id);
                    intent1.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191258_PlaylistManager.getPackagePrefix());
                    if(s1 != null && !s1.isEmpty())
                        intent1.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", s1);
                    Intent loadIntent = Radio191258_PlaylistManager.createLoadIntent(this, "Radio191258_playlist.json");
                    intent1.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, l, intent1, 0);
                    // A null PendingIntent means the play intent could not be wrapped. The user is
                    // told and nothing is downloaded.
                    if(pendingintent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        return true;
                    }
                    // With the cache service bound the call goes to it directly. Otherwise a
                    // DOWNLOAD intent starts the service with the same uri, an autoplay flag and
                    // the play intent.
                    if(audioCacheService != null) {
                        audioCacheService.download(audioitem2.uri, false, true, pendingintent);
                    } else {
                        Intent intent2 = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioitem2.uri);
                        intent2.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                        intent2.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", pendingintent);
                        startService(intent2);
                    }
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            return true;

        // Queues a download without playing; live streams and items that are not downloadable are
        // skipped.
        case 12:
            if(playlist != null) {
                AudioItem audioitem3 = playlist.getItem(j);
                if(audioitem3 != null && audioitem3.isDownloadable() && !audioitem3.type.isLiveStream()) {
                    if(audioCacheService != null) {
                        audioCacheService.queueDownload(audioitem3.uri);
                    } else {
                        Intent intent3 = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent3.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioitem3.uri);
                        intent3.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                        startService(intent3);
                    }
                }
            }
            return true;

        // Cancelling works only while the cache service is bound; there is no intent fallback for
        // it.
        case 13:
            if(playlist != null && audioCacheService != null) {
                AudioItem audioitem4 = playlist.getItem(j);
                if(audioitem4 != null)
                    audioCacheService.cancelDownload(audioitem4.uri);
            }
            return true;

        // Groups 14 and 15 both simply play the row.
        case 14:
        case 15:
            playTrack(j);
            getEventPrefix();
            getActivityTitleForAnalytics();
            return true;

        // Pause and stop act only when row j is the current item of this playlist in the service.
        case 16:
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;

        case 17:
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;

        // Resets progress. If row j is playing in the service, it is stopped directly first. In
        // either case its cached progress goes to 0 when the cache service is bound. Rows redraw
        // only if something changed.
        case 18:
            if(audioService != null && playlist != null) {
                boolean changed = false;
                if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if(audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getItemUri(j), 0);
                    changed = true;
                } else if(audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemUri(j), 0);
                    changed = true;
                }
                if(changed) {
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            return true;

        // Deletes the cached file, either directly or through a DELETE intent when the cache
        // service is not bound.
        case 19:
            if(playlist != null) {
                AudioItem audioitem5 = playlist.getItem(j);
                if(audioitem5 != null) {
                    if(audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioitem5.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioitem5.uri);
                        startService(intent);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(menuitem);
        }
    }

    /**
     * Sets up the controls and the list and restores dialog and status state. It then gets a
     * playlist in one of three ways: wait for a load or expansion already in progress; load the
     * saved JSON through the manager when the resource list is expandable; or build the list
     * directly from the resource arrays and show it at once.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio191258_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated layout's own root id in place.
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // The list and its layout manager must exist before updateList, which may run near the end
        // of this method.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // trackinfo records that a track info fetch was still pending when the state was saved.
        boolean trackinfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key spelling LastBad7Html must match the one used in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackinfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restored status text is written to the title view at once.
            if(statusText != null) {
                setStatusText(statusText);
            }
            showProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play requests come from the launching intent only on a fresh start, so a
            // restored instance does not replay.
            autoPlayIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from the notification, or any restored instance, does not auto-start track 0.
        autoPlayOnStart = bundle == null && !fromNotification;
        // If the manager is already loading or expanding, no new request is sent, and its
        // broadcast delivers the playlist. Only a fresh start recomputes whether the list is
        // expandable.
        if(Radio191258_PlaylistManager.isLoadingOrExpanding(this)) {
            if(bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191258_track_types, R.array.Radio191258_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio191258_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191258_track_types, R.array.Radio191258_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long l;
                // A visible or pending track info dialog loads with a max age of 0. Otherwise
                // 0x5265c00 is used, which is 86,400,000 ms, or 24 hours.
                if(showingTrackInfo || trackinfo)
                    l = 0L;
                else
                    l = 0x5265c00L;
                loadPlaylist(l);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.path ="Radio191258/radio_playlist_682680_666623_191258";
                playlistexpander = playlistexpander.withResources(this, R.array.Radio191258_track_files, R.array.Radio191258_track_titles, R.array.Radio191258_track_descriptions, R.array.Radio191258_track_types);
                playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistexpander.shuffleMode = getPlaylistMode();
                playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistexpander.id = getClass().getName();
                playlist = playlistexpander.build();
                updateList();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService("window");
        Display defaultDisplay = wm.getDefaultDisplay();
        if(defaultDisplay != null)
            rotation = defaultDisplay.getRotation();
        // -1 makes applyThemeColors take the colour from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog; the content is filled in onPrepareDialog, which runs before
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch(i) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialoginterface, int i)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();

        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            // Cancelling the progress dialog interrupts the running fetch and discards the dialog,
            // so the next show creates a fresh one. If no task is running, the cancel leaves the
            // fields untouched.
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }

            });
            return progressdialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    /**
     * Share is pinned as an always-visible action when showShare is set, and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and a spinner deferred by
     * updateRefreshItem starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(showShare) {
            MenuItem jnameNonObfuscated = menu.findItem(R.id.share);
            if (jnameNonObfuscated != null) {
                jnameNonObfuscated.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (jnameNonObfuscated != null) {
                    jnameNonObfuscated.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    jnameNonObfuscated.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(showProgress)
                updateRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info fetch and drops the service reference; unbinding happens in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Any item that leaves flag false goes on to the superclass handler,
     * including the shuffle items after they have set the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                flag = true;
                break;

            // Refresh saves the scroll row first, then rebuilds the playlist from the resources.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                flag = true;
                break;

            // The repeat items need a playlist; without one they are passed to the superclass.
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    flag = true;
                } else {
                    flag = false;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    flag = true;
                } else {
                    flag = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    flag = true;
                } else {
                    flag = false;
                }
                break;

            // Share text comes first from the service's now-playing text when it has a current
            // track, unless that text is the no_track string, plus the uri of a remote item.
            // Failing that it uses this playlist's current item, and failing that a generic line
            // with the app name.
            case R.id.share:
                String obj = "";
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String s1 = audioService.getNowPlayingText();
                    if(s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
                        obj = getString(R.string.listening_to, new Object[] {
                            s1
                        });
                    AudioItem audioitem = audioService.getCurrentItem();
                    if(audioitem != null && audioitem.isRemote()) {
                        if(obj.length() > 0)
                            obj = obj + " ";
                        obj = obj + audioitem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    obj = describeNowPlaying(playlist.getCurrentItem());
                }

                if(obj.length() == 0)
                    obj = getString(R.string.listening_to, new Object[] {
                        AppInfo.getAppName(this, appNameId)
                    });

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", obj);
                startActivity(intent);
                flag = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                flag = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                flag = false;
                break;

            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                flag = true;
                break;

            default:
                flag = false;
                break;
        }
        if(!flag)
            return super.onOptionsItemSelected(menuitem);
        return true;
    }

    /**
     * Saves the list position on every pause, so it is kept even if the activity is later
     * destroyed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills a dialog before each show. For DIALOG_TRACK_INFO, each section (artist, album, year,
     * stream, description) shows its heading, divider and text only when its text is non-empty.
     * For DIALOG_GET_TRACK_INFO it starts the fetch for pendingTrack, so a managed dialog shown
     * again after a rebuild restarts the fetch from the restored item.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows the track_has_no_title string instead.
            if(textview != null)
                textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            View view = trackInfoView.findViewById(R.id.artist_heading);
            View view1 = trackInfoView.findViewById(R.id.artist_line);
            TextView textview1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(view != null)
                    view.setVisibility(View.VISIBLE);
                if(view1 != null)
                    view1.setVisibility(View.VISIBLE);
                if(textview1 != null) {
                    textview1.setText(trackInfoArtist);
                    textview1.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null)
                    view.setVisibility(View.GONE);
                if(view1 != null)
                    view1.setVisibility(View.GONE);
                if(textview1 != null)
                    textview1.setVisibility(View.GONE);
            }
            view = trackInfoView.findViewById(R.id.album_heading);
            view1 = trackInfoView.findViewById(R.id.album_line);
            textview1 = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(view != null)
                    view.setVisibility(View.VISIBLE);
                if(view1 != null)
                    view1.setVisibility(View.VISIBLE);
                if(textview1 != null) {
                    textview1.setText(trackInfoAlbum);
                    textview1.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null)
                    view.setVisibility(View.GONE);
                if(view1 != null)
                    view1.setVisibility(View.GONE);
                if(textview1 != null)
                    textview1.setVisibility(View.GONE);
            }
            view = trackInfoView.findViewById(R.id.year_heading);
            view1 = trackInfoView.findViewById(R.id.year_line);
            textview1 = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(view != null)
                    view.setVisibility(View.VISIBLE);
                if(view1 != null)
                    view1.setVisibility(View.VISIBLE);
                if(textview1 != null) {
                    textview1.setText(trackInfoYear);
                    textview1.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null)
                    view.setVisibility(View.GONE);
                if(view1 != null)
                    view1.setVisibility(View.GONE);
                if(textview1 != null)
                    textview1.setVisibility(View.GONE);
            }
            View view2 = trackInfoView.findViewById(R.id.shoutcast_heading);
            view = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView textview2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(view2 != null)
                    view2.setVisibility(View.VISIBLE);
                if(view != null)
                    view.setVisibility(View.VISIBLE);
                if(textview2 != null) {
                    textview2.setText(trackInfoShoutcast);
                    textview2.setVisibility(View.VISIBLE);
                }
            } else {
                if(view2 != null)
                    view2.setVisibility(View.GONE);
                if(view != null)
                    view.setVisibility(View.GONE);
                if(textview2 != null)
                    textview2.setVisibility(View.GONE);
            }
            view2 = trackInfoView.findViewById(R.id.description_heading);
            view = trackInfoView.findViewById(R.id.description_line);
            textview2 = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(view2 != null)
                    view2.setVisibility(View.VISIBLE);
                if(view != null)
                    view.setVisibility(View.VISIBLE);
                if(textview2 != null) {
                    textview2.setText(trackInfoDescription);
                    textview2.setVisibility(View.VISIBLE);
                    // Scroll is restored in a posted runnable because the ScrollView may not be
                    // laid out yet, and an earlier scrollTo may be clamped to 0.
                    final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollview != null)
                        scrollview.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else {
                if(view2 != null)
                    view2.setVisibility(View.GONE);
                if(view != null)
                    view.setVisibility(View.GONE);
                if(textview2 != null)
                    textview2.setVisibility(View.GONE);
            }
        } else if(i == DIALOG_GET_TRACK_INFO) {
            final AudioItem temp = pendingTrack;
            if(temp != null) {
                // Live streams are queried with StreamInfoTask unless their uri equals
                // lastBadHtml; in that case empty info is shown at once, without a request.
                if(temp.type.isLiveStream()) {
                    if(isNewBadHtml(temp.uri)) {
                        pendingTrack = temp;
                        StreamInfoTask streaminfotask = new StreamInfoTask((new Radio191258TrackLoadHandler(this, temp)));
                        infoTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            temp.uri
                        });
                    } else {
                        showTrackInfo(temp, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = temp;
                    TrackInfoCallback infolistener2 = new TrackInfoReceiver(this, temp);
                    // Asset items are read from the app's assets with the playlist folder as
                    // prefix; e.g. folder Radio191258 and uri a.mp3 open Radio191258/a.mp3.
                    if(temp.isAsset()) {
                        AssetInfoTask assetinfotask = new AssetInfoTask((infolistener2));
                        infoTask = assetinfotask;
                        try {
                            String s = temp.uri;
                            String s1 = playlist != null ? playlist.folder : null;
                            if (s1 != null && !"".equals(s1)) {
                                StringBuilder build = new StringBuilder(s1);
                                s = build.append("/").append(s).toString();
                            }
                            assetinfotask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(s)
                            });
                        }
                        catch(IOException e){
                            // openFd throws for a missing asset or one stored compressed. The
                            // fetch state is cleared and NoTrackInfoRunnable is posted instead.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new NoTrackInfoRunnable(this, temp));
                            }
                        }
                    } else {
                        // Other items are queried by their uri with RemoteInfoTask.
                        RemoteInfoTask remoteinfotask = new RemoteInfoTask(infolistener2);
                        infoTask = remoteinfotask;
                        remoteinfotask.execute(new String[] {
                            temp.uri
                        });
                    }
                }
            } else if(handler != null)
                handler.post(new Radio191258TrackInfoErrorRunnable(this));
        }
        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step. For request codes 1, 2 and 3, a grant (first result 0) calls
     * setAsSound with the stored item index and sound type 1, 2 or 4. Whatever the outcome,
     * including codes passed to the superclass, the pending pair is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        switch(i) {
        case 1:
            if(ai.length > 0 && ai[0] == 0)
                setAsSound(pendingPermissionMode, 1);
            break;

        case 2:
            if(ai.length > 0 && ai[0] == 0)
                setAsSound(pendingPermissionMode, 2);
            break;

        case 3:
            if(ai.length > 0 && ai[0] == 0)
                setAsSound(pendingPermissionMode, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionMode = -1;
    }

    /**
     * Only expandable lists act here. They resume ads, then redo the manager's last finished step:
     * expand again after EXPANDED, or load the saved list with the 24-hour max age after SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playliststatus = Radio191258_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the pending fetch item, the status text and the refresh
     * flags under the keys onCreate reads back. The dialog's scroll offset is saved only while the
     * dialog is showing; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingTrack != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", showProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services once per start, registers each of the three local
     * receivers that is not already registered, then refreshes the controls from whatever state
     * the service already holds.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first connection is still pending; the
        // cache service is bound in the same step.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            // Player broadcasts: state change, now-playing text, position, track change and error.
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver((BroadcastReceiver) audioReceiver, intentfilter);
        }
        // Results from SetRingtoneService.
        if(ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver((BroadcastReceiver) ringtoneReceiver, intentfilter1);
        }
        if(playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev666623.app682680.Radio191258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev666623.app682680.Radio191258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev666623.app682680.Radio191258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev666623.app682680.Radio191258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev666623.app682680.Radio191258.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver((BroadcastReceiver) playlistReceiver, intentfilter2);
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, stops the cache sync, unbinds the bound services, unregisters the receivers, and
     * forgets cached views so they are looked up again after the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Radio191258_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver((BroadcastReceiver) audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver((BroadcastReceiver) ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver((BroadcastReceiver) playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * Running cache reconciliation, started by the cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;


    /**
     * i is the background colour for the controls strip and is ignored when -1; j goes to
     * applyThemeColors, where -1 means derive the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if(i != -1) {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with what the service is playing. It returns whether any record changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio191258 owner;

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            Playlist currentPlaylist = owner.playlist;
            boolean flag = false;
            if(currentPlaylist != null && owner.audioCacheService != null) {
                // The settings are read once per pass, so a change made during the pass applies on
                // the next one.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if(owner.audioService != null) {
                    // flag2 is true when this playlist is the service's. Only then is the
                    // service's current item used; otherwise an empty item is compared.
                    boolean flag2 = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = flag2 ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int i = owner.playlist.size();
                    flag = false;
                    // isCancelled is checked on every iteration, so the cancel(true) in onStop
                    // ends the loop between items.
                    for(int j = 0; j < i && !isCancelled(); j++) {
                        AudioItem audioitem = owner.playlist.getItem(j);
                        if(audioitem == null)
                            continue;
                        String s = audioitem.uri;
                        boolean flag3 = audioitem.isSameAs(currentItem);
                        if(owner.audioCacheService.isDownloaded(s)) {
                            CacheItem cacheitem = owner.audioCacheService.getItem(s);
                            // A record marked downloaded loses that mark when caching is off or
                            // its file is gone.
                            if(cacheitem.downloaded) {
                                if(!(cacheEnabled && owner.cachedFileExists(cacheitem.fileName))) {
                                    owner.audioCacheService.setItemDownloaded(s, false);
                                    flag = true;
                                }
                            } else
                            if(cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the downloaded flag becomes
                                // downloaded when the file exists and caching is on, and NONE
                                // otherwise.
                                if(cacheEnabled && owner.cachedFileExists(cacheitem.fileName))
                                    owner.audioCacheService.setItemDownloaded(s, true);
                                else
                                    owner.audioCacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                                flag = true;
                            }
                            CacheItem.CacheState cachestate = cacheitem.state;
                            // With auto-download on, QUEUED items are queued again when they are
                            // downloadable and not live streams.
                            if(queueEnabled && cachestate == CacheItem.CacheState.QUEUED) {
                                if(audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                    owner.audioCacheService.queueDownload(audioitem.uri);
                            } else
                            if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!flag2 || !flag3)) {
                                // A PLAYING or STREAMING record is reset to STOPPED for any item
                                // other than the one this playlist is playing in the service.
                                owner.audioCacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
                                flag = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING while the service plays, and
                        // PAUSED while it is paused. In any other state its record is left
                        // unchanged and the loop moves on.
                        if(flag2 && flag3) {
                            CacheItem.CacheState newCacheState;
                            if(owner.audioService.isPlaying()) {
                                if(owner.audioService.isStreaming())
                                    newCacheState = CacheItem.CacheState.STREAMING;
                                else
                                    newCacheState = CacheItem.CacheState.PLAYING;
                            } else {
                                if(!owner.audioService.isPaused())
                                    continue;
                                newCacheState = CacheItem.CacheState.PAUSED;
                            }
                            owner.audioCacheService.setItemStatus(s, newCacheState);
                            flag = true;
                        }
                    }

                } else {
                    // Without the player service, only the file checks run.
                    int k = owner.playlist.size();
                    flag = false;
                    for(int l = 0; l < k && !isCancelled(); l++) {
                        AudioItem audioitem1 = owner.playlist.getItem(l);
                        if(audioitem1 == null)
                            continue;
                        String s1 = audioitem1.uri;
                        if(owner.audioCacheService.isDownloaded(s1)) {
                            CacheItem cacheitem1 = owner.audioCacheService.getItem(s1);
                            if(cacheitem1.downloaded) {
                                if(cacheEnabled && owner.cachedFileExists(cacheitem1.fileName))
                                    continue;
                                owner.audioCacheService.setItemDownloaded(s1, false);
                            } else {
                                if(cacheitem1.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if(cacheEnabled && owner.cachedFileExists(cacheitem1.fileName))
                                    owner.audioCacheService.setItemDownloaded(s1, true);
                                else
                                    owner.audioCacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
                            }
                            flag = true;
                        }
                    }

                }
            } else
            if(owner.playlist != null) {
                AudioCacheService audiocacheservice = owner.audioCacheService;
            }
            // Boxed so onPostExecute can read the result back from the Object it receives.
            return new Boolean(flag);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            // Skipped after cancellation and when nothing changed, so the list is redrawn only for
            // real changes.
            if(!isCancelled() && result.booleanValue() && owner.recyclerView != null) {
                android.support.v7.widget.RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask()
        {
        }
    }

    /**
     * Applies the results of the playlist manager's load, expand and error broadcasts to this
     * activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean flag = false;
            if("com.mivorio.dev666623.app682680.Radio191258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new list if it
                // has none, or if it holds one that matches the old list.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    flag = true;
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                // Read before the field changes, so the old playlist's shuffle mode carries into
                // the loaded one, while repeat is reset to OFF.
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist obj = Radio191258_PlaylistManager.getCurrentPlaylist();
                if(obj != null) {
                    playlist = obj;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();
                    if(flag) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service already paused on this list starts the blinking time display.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null)
                        blinker.start();
                }
                return;
            }
            if("com.mivorio.dev666623.app682680.Radio191258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list, one is built from the resources instead.
                expandPlaylist();
                return;
            }
            // Expansion mirrors loading but does not save here, because the expand request already
            // set SAVE_AFTER_EXPANDING. It always stops the spinner.
            if("com.mivorio.dev666623.app682680.Radio191258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    flag = true;
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist obj1 = Radio191258_PlaylistManager.getCurrentPlaylist();
                if(obj1 != null) {
                    playlist = obj1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    if(flag) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefresh();
                return;
            }
            // SAVED needs no action. For ERROR, only a failed expansion matters, and it stops the
            // spinner. An unknown status name makes PlaylistStatus.valueOf throw
            // IllegalArgumentException.
            if(!"com.mivorio.dev666623.app682680.Radio191258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev666623.app682680.Radio191258.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if(status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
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
     * Mirrors player broadcasts into the controls, and ignores all of them while the service is
     * playing a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingThisPlaylist()) {
                if("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                    // The state extra is the name of an AudioService.PlaybackState value and is
                    // converted with valueOf.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops the blinking,
                        // and resets progress to 0:00.
                        case Preparing:
                            if(audioService != null)
                                setStatusText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;
                        // Stopped looks up the seek bar, which is assigned only here. It resets
                        // progress, shows play, and clears the status text unless it is the
                        // no_track string.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setStatusText("");
                            break;
                        // Playing refreshes from the service, which also schedules progressUpdater
                        // again.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the time blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(blinker != null)
                                blinker.start();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows.
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                	
                    // Position updates take SEEK_POSITION, 0 when the extra is missing, for both
                    // the seek bar and the time text.
                    if("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                        if(seekBar != null) {
                            int i = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(i);
                            setTimeText(TimeFormatter.format(i));
                        } else {
                            int j = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                            setTimeText(TimeFormatter.format(j));
                        }
                    } else if("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String s1 = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                        String text = s1;
                        // Empty text shows no_track. While the service is stopped, new non-empty
                        // text is blanked if the status still shows something other than no_track.
                        if(s1 == null || s1.length() == 0) {
                            text = getString(R.string.no_track);
                        } else
                        if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                        setStatusText(text);
                    } else
                    if(!"com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                        // TRACK_CHANGED needs no action here; ERROR shows its message in the title
                        // line when a message is present.
                        String message = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                        if(message != null)
                            setStatusText(message);
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action);
        }
    }
}
