/*
 * Shows one radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * sending it play, pause, stop, next and previous requests as start-service intents and reading
 * its state back through local broadcasts. The playlist is either built in place from resource
 * arrays or, when those arrays describe an expandable list, loaded, expanded and saved by
 * Radio191282_PlaylistManager, which replies through PlaylistManagerReceiver and hands the result
 * over in a static slot. onStart binds the audio and cache services and registers the receivers,
 * and onStop undoes that, so the code in between checks for null services. The activity keeps its
 * own playlist object and compares it with the service's through matches(); broadcasts update the
 * controls only when the two match. Rows offer track info, sharing, sound assignment behind a
 * two-step permission flow, and cache actions through a context menu.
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
 * Receives view clicks for the transport, shuffle and repeat controls through onClick, plus row
 * clicks and row context-menu creation from AudioListAdapter. refreshPlaylistView passes this
 * activity into the adapter's constructor so those callbacks land here.
 */
public class Radio191282 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * -1 means the id has not been looked up yet. onCreate resolves it once through
     * AppInfo.getAppNameId, and the share paths use it for the fallback text when no track text
     * can be built.
     */
    int appNameId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
     * recreation through the "StatusText" key. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType. The playerType sent to the
     * service comes from the literal 3 written before each service call, not from this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean initialized = true;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Color applied to the play, pause and stop icons and to the title and time text.
     * applyThemeColors replaces it with either the toolbar theme's text color or the swatch text
     * color passed in.
     */
    private int toolbarThemeColor = 0xdfffffff;
    /**
     * Recomputed by applyThemeColors as the tint of the toolbar theme's text color against
     * toolbarThemeColor; it falls back to toolbarThemeColor when the theme attribute resolves to
     * 0.
     */
    private int contrastColor = 0xdfffffff;
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * These three codes are also the context-menu group ids for ringtone, notification and alarm.
     * onContextItemSelected passes the group id straight through as the permission request code,
     * so a group id of 2 comes back to onRequestPermissionsResult as
     * REQUEST_PERM_SET_NOTIFICATION.
     */
    private final static int REQUEST_PERM_SET_RINGTONE = 1;
    private final static int REQUEST_PERM_SET_NOTIFICATION = 2;
    private final static int REQUEST_PERM_SET_ALARM = 3;
    /**
     * Request code for the system "Modify system settings" screen; onActivityResult matches on it
     * to resume a pending sound assignment.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Together with pendingRequestTarget this carries a sound request across dialogs, permission
     * prompts and the settings screen. -1 in either field means nothing is pending, and every
     * branch that ends the flow resets both to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Row index of the track waiting to be assigned as a sound, read when the permission result or
     * the settings screen returns because neither reply carries the row.
     */
    private int pendingRequestTarget = -1;

    /**
     * Becomes true only in onServiceConnected and false on disconnect or in onStop; playTrackAt
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so a second onStart does not issue another bind while the
     * first is still connecting; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Each of these flags gates both the matching entry in a row's context menu and the handler
     * for that entry. As initialized, only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * View references are looked up lazily with findViewById whenever they are null, so code that
     * runs before the controls stub is inflated, or after onStop nulls seekBar, finds them again
     * later.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Direction of the next blink tick: true makes the time visible again, false hides it. Each
     * tick flips it.
     */
    private boolean textBlinkOn = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from task callbacks reach the dialogs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Obtained from the binder in serviceConnection, still null until the first connection and set
     * to null in onDestroy. onStop unbinds without clearing it, so after a restart the old
     * reference is used until the new connection arrives.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. While it is null, the download, queue and delete
     * actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Registered in onStart and unregistered in onStop; the null check in onStart keeps a second
     * registration from happening.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Guards unbindService for the cache connection in onStop, since unbinding a connection that
     * never connected would throw.
     */
    private boolean cacheBound;
    private CacheSession serviceBridge;
    /**
     * Rotation of the default display when onCreate ran.
     */
    private int displayRotation = -1;
    /**
     * Track index requested through the launch intent's "AutoPlayTrack" extra, or -1 for none. It
     * is read only on a fresh start, and whichever of onServiceConnected or refreshPlaylistView
     * first has both the service and the playlist consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private TextView trackTitleView;

    /**
     * The activity's copy of the playlist. It is replaced by the manager's playlist after loading
     * or expanding, and by the service's object when the service already holds a matching list, so
     * both then share one index and mode.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must be expanded. The list then goes
     * through the playlist manager (load, expand, save in onStop); otherwise it is built directly
     * in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; it makes the first
     * track play once the service and playlist are both available.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null before the menu exists and whenever refreshNeeded is
     * false. The spinner is attached to it as an action view while an expansion runs.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * applies it, and it is saved across recreation under "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog (id 2) is on screen. OK or cancel clears it, and onCreate
     * reads it back so a recreated activity avoids starting a cached playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog, saved with the instance state and reapplied after
     * the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are filled by setStreamTrackInfo or restored from the instance state.
     * An empty or null field hides its heading, divider and text in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showing dialog 3,
     * onPrepareDialog(3) starts the lookup for it, and it is saved as a Parcelable so a recreated
     * activity can resume the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when showTrackInfo runs.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the stream whose lookup is remembered as failed; isDifferentHtml compares against it
     * to skip another lookup. Being volatile, a write made on any thread is seen by the UI thread
     * that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Receivers are registered on the LocalBroadcastManager in onStart and removed in onStop, so
     * broadcasts sent while the activity is stopped are not seen here.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache reconciliation task started on each cache-service connection and cancelled in onStop.
     */
    private TrackCacheTask cacheTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Handles the playlist manager's replies: loaded, not loaded, expanded, saved and error. It
     * swaps in the playlist that the manager left in its static slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service's list with
                // the old activity playlist. A service holding no playlist counts as the same, and
                // a null service leaves it false.
                boolean sameAsService = false;
                if (audioService != null)
                {
                    Playlist azPlaylist = audioService.getPlaylist();
                    sameAsService = azPlaylist == null || azPlaylist.matches(playlist);
                }

                // Repeat is reset to OFF on every load, while the shuffle mode is taken from
                // getShuffleMode, which still reads the old playlist at this point.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager passes the result through this static slot rather than through the
                // broadcast extras; null leaves the current playlist untouched.
                Playlist newPlaylist = Radio191282_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Aligns the new list's current index and player state with what the service
                    // is playing before the rows are drawn, so the highlighted row matches the
                    // playing track.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    // Saving also writes this playlist back into the manager's static slot.
                    savePlaylist();

                    // Can be true only when audioService was non-null above, so the service call
                    // below cannot hit a null reference.
                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();
                    // Blink the time display while playback is paused
                    if (audioService != null && isPlayingPlaylist())
                    {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so the list is rebuilt from resources; the manager
                // answers later with PLAYLIST_EXPANDED or an error.
                expandPlaylist();
            }
            else if ("com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED except that no save is started here, because the
                // expand request already asked the manager to save afterwards.
                boolean sameAsService = false;
                if (audioService != null)
                {
                    Playlist azPlaylist = audioService.getPlaylist();
                    sameAsService = azPlaylist == null || azPlaylist.matches(playlist);
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Radio191282_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the spinner started by expandPlaylist
                // always ends on this reply.
                hideProgress();
            }
            else if ("com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
                // constant, so the extra must hold an exact enum name.
                String statusName = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;

                        // Only expansion errors stop the spinner, because only expandPlaylist
                        // starts it.
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the transport controls, time display and title from AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is connected and holds a playlist matching
            // this activity's, so playback of another list never changes these controls.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action))
            {
                // Enum.valueOf throws NullPointerException if the STATE extra is missing, and
                // IllegalArgumentException if it names no PlaybackState.
                String stateName = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Stopped resets the seek bar and time, shows the play button and ends
                    // blinking. The time view is made visible explicitly because stopping the
                    // blinker may leave it hidden mid-blink.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track message, which
                        // is kept.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // refreshPlayerUi re-reads the position and, while playing, schedules the
                    // one-second time updates.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pausing starts the blinking time display; Playing, Preparing and Stopped all
                    // stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // A new track is being prepared, so its now-playing text is shown and the
                    // position display starts again at 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows so the row markers follow the new state.
                // playlistView is set in onCreate and assumed non-null here.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra is in the units TimeFormatter.format expects; without a seek
                // bar only the time text is updated.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no_track message. When the service is stopped,
                // any other text is replaced by an empty title unless the title currently shows
                // no_track, so a stopped player does not show a stale track name.
                String text = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action))
            {
                // A service error replaces the title text; broadcasts without a message change
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Builds the share text from the item's fields, appending to the title only the parts that are
     * present. For example, title "Song", artist "A", no album and year "1999" gives "Song (A,
     * 1999)"; a remote item then gets " " and its uri appended. With no title, only the uri is
     * used. The result is always wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item)
    {
        String extra = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                extra = title;
                if (item.isRemote())
                {
                    if (extra.length() > 0)
                    {
                        extra += " ";
                    }
                    extra += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    extra = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, extra);
    }

    /**
     * Returns "radio_event", made by lower-casing the activity type string.
     */
    private static String analyticsEventName()
    {
        String activityType = "Radio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Negative indices are ignored; any other index starts that row through playTrackAt.
     */
    @Override
    public final void onItemClick(int trackNum)
    {
        if (trackNum < 0)
        {
            return;
        }

        playTrackAt(trackNum);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the given row current in the activity playlist, gives the playlist to the service and
     * sends the play action with the index in TRACK_INDEX. The item is fetched from the adapter,
     * so an index outside the adapter's list does nothing beyond moving the playlist index.
     */
    private void playTrackAt(int trackNum)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackNum);
        }
        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackNum) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                // The intent is built from the service's own play action and class, so the same
                // intent can also be used to bind when no connection exists yet.
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio191282.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackNum);
                startService(intent);

                // Dropping the cached title view makes the next refreshPlayerUi call
                // setTrackTitle, because that method updates the title only when this reference is
                // null.
                trackTitleView = null;
                if (!serviceBound)
                {
                    // Binding with the play intent; the UI is refreshed from onServiceConnected
                    // once the connection arrives.
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Brings the title, time and play/pause buttons in line with the service, but only while the
     * service plays this activity's playlist. A position of -1 shows 0:00, and while playing it
     * schedules timeRunnable one second ahead to keep the time moving.
     */
    private void refreshPlayerUi()
    {
        boolean isPlayingPlaylist = isPlayingPlaylist();

        if (audioService != null && isPlayingPlaylist)
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is fetched only when its view reference was dropped (by playTrackAt or
                // onStop), so an existing title, such as an error message, is not overwritten on
                // each refresh.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set play time
                int streamTime = audioService.getPosition();
                if (streamTime != -1)
                {
                    setTimeText(TimeFormatter.format(streamTime));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Start the time updates since the track is playing
                    if (currentTimeView != null)
                    {
                        currentTimeView.postDelayed(timeRunnable, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when the service is connected, a playlist exists and Playlist.matches reports the
     * service's list as the same one; most UI updates depend on this check.
     */
    private boolean isPlayingPlaylist()
    {
        if (audioService != null && playlist != null)
        {
            Playlist azPlaylist = audioService.getPlaylist();
            return playlist.matches(azPlaylist);
        }
        return false;
    }

    /**
     * Play and pause are alternates in the same place: exactly one of them is visible. A playing
     * state counts only when the service is playing this playlist, so playback of another list
     * shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service position once a second while it plays, updating the seek bar when present
     * and the time text. It reschedules itself only while isPlaying() is true, so the loop ends on
     * its own after pause or stop.
     */
    private final Runnable timeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int playPosition = audioService.getPosition();
                    if (playPosition != (-1))
                    {
                        seekBar.setProgress(playPosition);
                        setTimeText(TimeFormatter.format(playPosition));
                    }
                    else
                    {
                        seekBar.setProgress(playPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(timeRunnable, 1000);
                    }
                }
                else
                {
                    int playPosition = audioService.getPosition();
                    if (playPosition != (-1))
                    {
                        setTimeText(TimeFormatter.format(playPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(timeRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the time view up lazily, because the controls come from a ViewStub that is inflated in
     * onCreate.
     */
    private void setTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Each tick flips the time view between visible and hidden. Callers that stop the blinker set
     * the view visible again, since a stop can land on a hidden tick.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (textBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Connection to AudioService. On connect it refreshes the controls, restarts blinking for a
     * paused track, reconciles which playlist object both sides use and performs any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service object; the code after this checks the
            // result for null before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isPlayingPlaylist())
            {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // If the service already holds a non-empty list that matches this one, the activity
            // adopts the service's object so index and modes are shared. If the service list is
            // null or empty, this playlist is handed to the service. A non-empty, non-matching
            // list is left alone so other playback continues.
            if (playlist != null && audioService != null)
            {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0)
                {
                    if (playlist.matches(playlist2))
                    {
                        playlist = playlist2;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play starts only if the service is stopped, or paused on a different list,
                // so an active session is not interrupted. Both flags are then cleared, so this
                // runs at most once per launch; refreshPlaylistView repeats the same check for the
                // case where the playlist arrives after the service.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                    {
                        // Play the specified track
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                    {
                        // Play the first track
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it loads the stored cache data and starts a
     * TrackCacheTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // onStart binds this connection next to the audio service. Until it connects,
            // cacheService is null and the cache code paths below fall back to intents.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // Load persistent cache
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadCache("Radio191282_cache.dat");
            // A new task is created on each connection; onStop cancels the current one.
            cacheTask = new TrackCacheTask();
            cacheTask.activity = Radio191282.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flags are reset here; cacheService keeps its last reference.
            cacheBound = false;
            serviceBridge = null;
        }
    };

    /**
     * Hands a newly loaded playlist to the service while keeping the playing position. For
     * example, if the service plays item X at index 4 and the new list holds X at index 2, the new
     * list's current index becomes 2. A new list that does not match the service's list is not
     * handed over at all; if the service holds no list, the new one is given to it directly.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist azPlaylist = audioService.getPlaylist();
            if (azPlaylist != null)
            {
                Playlist.prepare();
                // Nothing needs remapping when the service already holds the new playlist
                // object. Otherwise the service's current track is looked up in the new
                // playlist, so a reload does not move the playing position.
                if (azPlaylist != newPlaylist)
                {
                    if (!azPlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // Find the service's current item in the new playlist
                    int index = azPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item actually
                    // playing. Otherwise the playing item is searched in the new list, first by
                    // item then by uri; a null current item leaves -1.
                    if (index == -1 || !AudioItem.areSame(azPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem azCurrentItem = audioService.getCurrentItem();
                        if (azCurrentItem != null)
                        {
                            index = newPlaylist.indexOf(azCurrentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(azCurrentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state gives savePlaylistPosition the non-null playerState it
                // needs.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks SetRingtoneService to install the row's track as a ringtone, notification or alarm
     * sound. It refuses when external storage is not mounted, when the item is a live stream, or
     * for ringtones on a device without telephony, each with a toast. The service reports back
     * through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int index, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Radio191282.this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Radio191282.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent data = new Intent(Radio191282.this, SetRingtoneService.class);
                    data.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
                    data.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    data.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(data);
                }
                else
                {
                    Toast.makeText(Radio191282.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio191282.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Radio191282.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports telephony unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager
     * counts as telephony present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Second step of the sound flow, after canWriteSettings has passed: makes sure
     * WRITE_EXTERNAL_STORAGE is granted, then calls setAsSound. The type is stored first because
     * both the rationale dialog and the permission result read it back from pendingRequestType.
     */
    private void requestSetSoundPermission(int type, int index)
    {
        pendingRequestType = type;
        pendingRequestTarget = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested again if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // The request code is the stored sound type, so
                                    // onRequestPermissionsResult can tell which sound was asked
                                    // for.
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Show the permissions request
                                        ActivityCompat.requestPermissions(Radio191282.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Declining the rationale ends the flow, so the pending
                                        // values are cleared.
                                        pendingRequestType = -1;
                                        pendingRequestTarget = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingRequestTarget = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Permission has already been granted
            switch (pendingRequestType)
            {
                // pendingRequestType was set to type at the top, so this switch picks the
                // RingtoneManager type for the requested sound; an unknown type calls nothing.
                case REQUEST_PERM_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERM_SET_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERM_SET_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTarget = -1;
        }
    }

    /**
     * The result carries only the request code, so the row comes from pendingRequestTarget. An
     * empty result array (request cancelled) or a denial does nothing, and the pending values are
     * cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERM_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERM_SET_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERM_SET_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingRequestTarget = -1;
    }

    /**
     * First step of the sound flow on API 23+: explains the need and opens the system screen for
     * this package where writing settings can be allowed. The pending type and row survive until
     * onActivityResult returns with REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int type, int index)
    {
        pendingRequestType = type;
        pendingRequestTarget = index;

        // Notify the user and navigate to the "Modify system settings" screen
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Navigate to the "Modify system settings" screen
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingRequestTarget = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingRequestTarget = -1;
                }
            });
    }

    /**
     * Below API 23 the install-time permission is enough, so the result is always true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Writing system settings needs an explicit grant on API 23+
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * The settings screen's resultCode is not used; the grant is read directly through
     * canWriteSettings. If granted, the flow continues into the storage permission step with the
     * saved type and row; otherwise it ends.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestTarget != -1)
                {
                    requestSetSoundPermission(pendingRequestType, pendingRequestTarget);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType)
    {
        int id;
        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * The row index is used as the menu item id, so onContextItemSelected knows which row was
     * chosen, while the group id encodes the action. The track info entry is added only when the
     * row has an item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(android.view.ContextMenu menu, int itemId)
    {
        if (playlist != null && playlist.isValidIndex(itemId))
        {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_GROUP_ITEM_INFO, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group id of the track info entry. onContextItemSelected tests it before the action switch,
     * so it must not equal any action group handled there (1 to 4 and 11 to 19).
     */
    private static final int AUDIO_GROUP_ITEM_INFO = 6;

    /**
     * Dispatches a row menu choice by group id, using the item id as the row index. The labelled
     * outer switch lets inner cases leave with "break groups", which skips the analytics calls and
     * reaches the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no row, so it goes to the superclass.
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == AUDIO_GROUP_ITEM_INFO)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if (item != null)
                {
                    item.type.isLiveStream();
                    // The progress dialog's onPrepareDialog(3) starts the lookup for pendingItem,
                    // so the item must be stored before showDialog is called.
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        groups:
        switch (groupId)
        {
            case 1:
                // Sound actions first need permission to write system settings; if it is missing,
                // the settings screen is shown and the storage permission is requested only after
                // returning from it.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSetSoundPermission(1, itemId);
                        return true;
                    }
                    requestSettingsPermission(1, itemId);
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSetSoundPermission(2, itemId);
                        return true;
                    }
                    requestSettingsPermission(2, itemId);
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSetSoundPermission(3, itemId);
                        return true;
                    }
                    requestSettingsPermission(3, itemId);
                    return true;
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    // Shares the row's text through ACTION_SEND. A missing playlist or item shows
                    // a toast, and no share activity is started.
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            String text = buildShareText(item);
                            // Fallback text naming the app, used when the built text is empty.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            default:
            {
                switch (groupId)
                {
                    // Downloads the row's track and plays it when the download finishes. The
                    // PendingIntent carries the AudioService play action with the track index,
                    // playlist id, manager prefix and title, plus a nested PendingIntent that
                    // reloads the saved playlist file.
                    case 11:
                    {
                        // Download the track and play it when done
                        if (playlist == null)
                        {
                            break groups;
                        }
                        AudioItem item = playlist.getItem(itemId);
                        if (item == null || !item.isDownloadable() || item.type.isLiveStream())
                        {
                            break groups;
                        }
                        // Each PendingIntent gets its own request code from IdGenerator.next(), so
                        // it does not match and replace an earlier PendingIntent built from an
                        // equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191282_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio191282_PlaylistManager.createLoadIntent(this, "Radio191282_playlist.json");
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true, service);
                                // This plain break leaves only the inner switch, so the analytics
                                // calls below still run.
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                            break;
                        }
                        // Reached only when no PendingIntent could be created.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Queues the download without auto-play; downloadable items that are not live
                    // streams qualify.
                    case 12:
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.queueDownload(item.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break groups;

                    // Cancelling needs the bound cache service; without it the choice falls
                    // through to return true without action.
                    case 13:
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null)
                            {
                                cacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        break groups;

                    case 14:
                    case 15:
                        playTrackAt(itemId);
                        break;

                    // Pause and stop act only on the row that is current in the service's playing
                    // list, so choosing them on another row does nothing.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break groups;

                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break groups;

                    case 18:
                        if (audioService != null && playlist != null)
                        {
                            boolean changed = false;
                            // The current track's playback is stopped before its saved progress
                            // is cleared.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                // Stopping goes through the service object directly instead of an
                                // intent, so playback is stopped before the progress reset below.
                                audioService.stopPlayback();
                                if (cacheService != null)
                                {
                                    cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                changed = true;
                            }
                            // The rows are redrawn so the cleared progress shows; without an
                            // adapter the case still ends in return true through "break groups".
                            if (changed)
                            {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;

                    // Deletes the cached file for the row, calling the service directly when bound
                    // and otherwise sending the DELETE action.
                    case 19:
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.deleteCachedFile(item.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break groups;

                    // Group ids not handled here go to the superclass.
                    default:
                        return super.onContextItemSelected(menuItem);
                }
                // Reached only through a plain break in the inner switch: a started
                // download-and-play or a play choice (14 or 15).
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        }
        // Reached when a sound or share entry is chosen while its flag is off, when sharing
        // failed, and from every "break groups"; all of them report the item as handled.
        return true;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the age limit in
     * milliseconds. The answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent i = new Intent("com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.action.LOAD", null, Radio191282.this, Radio191282_PlaylistManager.class);
        i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191282_playlist.json");
        i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(i);
    }

    private void savePlaylist()
    {
        Intent i = new Intent("com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.action.SAVE", null, Radio191282.this, Radio191282_PlaylistManager.class);
        String filename = "Radio191282_playlist.json";
        i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
        // The intent carries only the file name, so the playlist to save is published in the
        // manager's static slot before the service starts.
        Radio191282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager and starts the
     * refresh spinner. A skeleton playlist carrying path, modes, source and id is placed in the
     * manager's slot, and the intent carries the resource ids of the file, title, description and
     * type arrays. SAVE_AFTER_EXPANDING makes the manager save the result, and
     * PlaylistManagerReceiver hides the spinner on PLAYLIST_EXPANDED or an expand error.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191282_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191282/radio_playlist_682680_666623_191282";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity's class name, the same as in the in-place build in onCreate.
        expander.id = getClass().getName();
        Radio191282_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191282_track_files);
        i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191282_track_titles);
        i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191282_track_descriptions);
        i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191282_track_types);
        i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191282_playlist.json");
        i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        updateRefreshAction();
    }

    /**
     * Shows the spinner on the refresh item when the menu exists. Otherwise it records the request
     * in progressPending, which onCreateOptionsMenu applies once the menu is built.
     */
    private void updateRefreshAction()
    {
        boolean pending;
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            // Menu not created yet; start when it is
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Clears both the spinner and the pending request, so a menu created later does not start it
     * again.
     */
    private void hideProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * statusText is stored before the view lookup, so the text is kept even when the controls are
     * not yet inflated.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reuses one Toast so quick shuffle or repeat toggles replace the shown text instead of
     * queueing a new toast for each tap.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on both the activity and the service playlist (they may be the same object)
     * and stores its name under PLAYLIST_MODE. commit() writes synchronously on the calling
     * thread.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode rather than by changing its playlist field; the
     * mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Fills the track info fields for a live stream. With real info, the title becomes the item
     * title, a blank line and the current song title, for example "Station", empty line, "Song".
     * The stats list online state, listeners, peak, maximum and bitrate on separate lines. Artist,
     * album and year are cleared so the dialog hides those sections.
     */
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String stats;
        // The empty info is recognised by reference against the shared TrackInfo2.empty()
        // instance.
        if (info != null && info != TrackInfo2.empty())
        {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
            stats = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            stats = "";
        }
        trackInfoShoutcast = stats;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes. The pending task and item are cleared at once, and the dialog
     * work is posted to the UI thread, where the progress dialog is removed before the info dialog
     * is shown with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener serves both buttons; it tells them apart through the "which" argument.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(title).setPositiveButton(R.string.yes, onOkClickListener)
                .setNegativeButton(R.string.no, onOkClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Returns false for a null uri, so such a stream skips the lookup and is shown with empty
     * info.
     */
    private boolean isDifferentHtml(String uri)
    {
        return (uri != null && !uri.equals(this.lastBadHtml));
    }

    /**
     * An argument of -1 derives the color from the toolbar theme; if that theme attribute resolves
     * to 0, the previous toolbarThemeColor is kept. SRC_IN keeps each icon's shape and replaces
     * its color.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, theme));
                toolbarThemeColor = themeColor;
            }
        }
        else
        {
            toolbarThemeColor = themeColor;
        }

        contrastColor = toolbarThemeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            contrastColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, theme), toolbarThemeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(toolbarThemeColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(toolbarThemeColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the row saved under "listIndex". If the service is already connected, it performs the
     * pending auto-play with the same stopped-or-paused-elsewhere check used in
     * onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new AudioListAdapter(Radio191282.this, Radio191282.this, Radio191282.this, playlist, R.layout.audio_list_row_radio191282));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sh = getPreferences(Context.MODE_PRIVATE);
        if (sh != null)
        {
            int listIndex = sh.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    Playlist azPlaylist = audioService.getPlaylist();
                    boolean isCurrent = playlist.matches(azPlaylist);
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent))
                    {
                        // Play the specified track
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    Playlist azPlaylist = audioService.getPlaylist();
                    boolean isCurrent = playlist.matches(azPlaylist);
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent))
                    {
                        // Play the first track
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * A private preferences file opened by name, holding the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Save/restore management
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences sh = getPreferences(Context.MODE_PRIVATE);
            if (sh != null)
            {
                SharedPreferences.Editor editor = sh.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        AudioService.PlaybackState state = playlist.playerState;
                        // state.name() would throw if playlist.playerState were null. Every
                        // playlist saved here must carry a state.
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The mode comes from the playlist, then the service, and finally defaults to
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio191282_activity_title);

        // Inflates the radio controls into the stub's place. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; later code reads playlistView without null
        // checks. Fixed size lets the list skip re-measuring itself when rows change.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Becomes true when the info dialog was showing or a lookup was in progress before
        // recreation. In that case the playlist load below uses a maximum age of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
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
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean openedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // Read only on a fresh start, so recreation after rotation does not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            openedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !openedFromNotification;

        // If the manager is already loading or expanding, nothing new is started here; its
        // broadcast delivers the playlist once onStart has registered the receiver.
        boolean serviceLoaded = Radio191282_PlaylistManager.isLoadingOrExpanding(this);
        if (!serviceLoaded)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191282_track_types, R.array.Radio191282_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                long maxAge = 0L;
                if (!showingTrackInfo && !trackInfoPending)
                {
                    // One day in milliseconds: 24 × 1000 × 60 × 60 = 86,400,000, the same value
                    // onRestart passes.
                    maxAge = 24 * 1000 * 60 * 60;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191282/radio_playlist_682680_666623_191282";
                expander = expander.withResources(Radio191282.this, R.array.Radio191282_track_files, R.array.Radio191282_track_titles,
                                            R.array.Radio191282_track_descriptions, R.array.Radio191282_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // With the manager busy, the flags are recomputed only on a fresh start, since
            // recreation restores them from the bundle; the spinner is restored if an expansion is
            // running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191282_track_types, R.array.Radio191282_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio191282_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(Radio191282.this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the initial colors from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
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

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String eventName = getString(R.string.Radio191282_activity_title);
        return eventName;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String activityType = "Radio";
        return activityType;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(Radio191282.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch color of -1 leaves the controls' background unchanged, but the text color is still
     * applied; a text color of -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControls != null)
            {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The share item is forced into the toolbar or removed according to shareMenuVisible. The
     * refresh item is kept only when refreshNeeded, and a spinner requested earlier is attached
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater combinedInflater = getMenuInflater();
        combinedInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(combinedInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // When the service has a current track, the share text comes from its now-playing text
            // plus the uri for remote items, even if that track belongs to another playlist.
            // Otherwise it comes from the activity playlist's current item, with the app name as
            // the last fallback.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = buildShareText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(Radio191282.this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before expanding because refreshPlaylistView
                // restores it from "listIndex" after the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                // handled stays false, so the shuffle items are also passed to the superclass
                // below.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            // The repeat items act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                // This item always answers with the no-current-track toast.
                Toast.makeText(Radio191282.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio191282.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        if (handled)
        {
            return true;
        }
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reconciles cache records with the files on disk and with the current playback state. Its
     * background step reads the activity's fields and calls the cache service, then returns
     * whether any record changed, so onPostExecute can redraw the rows.
     */
    final class TrackCacheTask extends AsyncTask
    {
        Radio191282 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist playlist = activity.playlist;
            boolean setChanged = false;
            if (playlist != null && activity.cacheService != null)
            {
                // With caching disabled, every fileExists check below is false, so each record
                // marked downloaded is reset.
                boolean downloadList = CacheSettings.isCacheEnabled();
                boolean streamQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    AudioItem currentItem;
                    // When this list is not the one playing, an empty item stands in for the
                    // current one, so isSameAs matches no row.
                    boolean isPlayingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isPlayingList)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // isCancelled() is checked for each row, so onStop's cancel(true) ends the
                    // loop between rows.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only items that the cache reports as downloaded get their records
                            // checked against the disk.
                            if (activity.cacheService.isDownloaded(uri))
                            {
                                // Check if the file is still in the cache
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged downloaded whose file is gone is unflagged. A
                                // record not flagged but in state DOWNLOADED is flagged when its
                                // file exists, and otherwise reset to NONE.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = downloadList && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists)
                                    {
                                        // Mark as not downloaded - user must reselect Download to redownload
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        setChanged = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = downloadList && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileExists)
                                        {
                                            activity.cacheService.setItemDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            // Mark as not downloaded - user must reselect Download to redownload
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        setChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, items left in state QUEUED are queued
                                // again, provided they are downloadable and not live streams.
                                if (streamQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // Only change state if the track is not current or its state is not correct for current player state
                                    if (!isPlayingList || !isCurrent)
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        setChanged = true;
                                    }
                                }
                            }

                            // If this item was current and still is, set the correct state as well
                            if (isPlayingList && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }
                                setChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Update the cache status only on downloaded file existence
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri))
                            {
                                // Check if the file is still in the cache
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = downloadList && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists)
                                    {
                                        // Mark as not downloaded - user must reselect Download to redownload
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        setChanged = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = downloadList && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileExists)
                                        {
                                            activity.cacheService.setItemDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            // Mark as not downloaded - user must reselect Download to redownload
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        setChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(setChanged);
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean setChanged = (Boolean)o;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && setChanged && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Binds the audio service with the START action and the cache service, both under the
     * serviceBinding guard, then registers the three receivers. Each receiver is registered only
     * while its field is null, mirroring onStop, which unregisters and nulls it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The stored player type is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, Radio191282.this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a fresh bind audioService is still null here and the refresh happens in
        // onServiceConnected; after a restart the reference kept from the previous connection is
        // used.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters the receivers. Cached views are dropped so
     * they are looked up again, and the spinner is cleared.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Only bother saving if playlist is not loaded from a resource that could change
        if (playlistExpandable && !Radio191282_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideProgress();
    }

    /**
     * For an expandable list, the manager's last status decides the reload: EXPANDED runs the
     * expansion again, and SAVED reloads the file with a one-day maximum age (86,400,000 ms).
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Radio191282_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here stores the scroll row, player state and current index each time the activity
        // leaves the foreground.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is stored only while the info
     * dialog shows and has a scroll view; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * onPrepareDialog runs on every showDialog call, while onCreateDialog builds each dialog once.
     * Dialog 2 is filled here from the track info fields, and showing dialog 3 starts a new lookup
     * each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    // An empty or null title shows the track_has_no_title text instead.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stats and description) shows its heading,
                // divider and text only when its field is non-empty, and hides all three
                // otherwise.
                boolean visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (visible)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (visible)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                visible = trackInfoYear != null && trackInfoYear.length() > 0;
                if (visible)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (visible)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (visible)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting defers the scroll until the description text has been laid
                            // out, so the saved offset can be reached. The offset is restored only
                            // in this branch, when a description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Starts the info lookup for the pending item. Streams use StreamInfoTask unless the
            // uri matches the last failed stream; assets and remote files use tag readers that
            // report to Radio191282TrackInfoHandler.
            final AudioItem currentItem = pendingItem;
            if (currentItem != null)
            {
                if (currentItem.type.isLiveStream())
                {
                    // Stream track info; skip the lookup if this stream failed last time
                    if (isDifferentHtml(currentItem.uri))
                    {
                        pendingItem = currentItem;
                        StreamInfoTask infoTask = new StreamInfoTask(new Radio191282TrackLoadHandler(this, currentItem));
                        pendingTask = infoTask;
                        infoTask.execute(new String[] { currentItem.uri });
                        return;
                    }

                    // Just use default shoutcast info
                    showTrackInfo(currentItem, TrackInfo2.empty());
                    return;
                }

                pendingItem = currentItem;
                final TrackInfoCallback tagListener = new Radio191282TrackInfoHandler(this, currentItem);
                if (currentItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    pendingTask = assetTask;
                    try
                    {
                        String path = currentItem.uri;
                        // Asset paths are relative to the playlist folder when one is set, for
                        // example folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                        String tracksPath = playlist != null ? playlist.folder : null;
                        if (tracksPath != null && !"".equals(tracksPath))
                        {
                            path = tracksPath + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Radio191282ShowTrackInfoRunnable(this, currentItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] { currentItem.uri });
                return;
            }

            // With no pending item, for example after a restore with nothing in progress, the
            // progress dialog is dismissed and a toast says the info is unavailable.
            if (uiHandler != null)
            {
                uiHandler.post(new Radio191282TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown during a
     * lookup. Because a created dialog is reused until removeDialog, showTrackInfo removes dialog
     * 3 so the next lookup gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                LayoutInflater combinedInflater = LayoutInflater.from(this);
                trackInfoView = combinedInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear showingTrackInfo, so a recreated activity
                            // does not show the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress cancels the running lookup and removes the
                        // dialog; if no task is pending, the dialog is only cancelled.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Radio191282.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu s)
    {
        return super.onPrepareOptionsMenu(s);
    }

    /**
     * The lookup is cancelled so its callback does not post dialog work after destruction.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is handed to the service before each play, and the current
                    // index is sent, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio191282.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio191282.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio191282.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list, previous and next are sent to the service.
                // Otherwise only the activity playlist's index moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio191282.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Radio191282.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                boolean isPlayingPlaylist = isPlayingPlaylist();
                if (isPlayingPlaylist)
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio191282.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Radio191282.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle switches between SEQUENTIAL and SHUFFLE based on the current mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The current repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
