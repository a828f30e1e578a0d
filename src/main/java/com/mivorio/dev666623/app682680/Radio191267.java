/*
 * Shows a radio playlist in a RecyclerView and drives a separately bound AudioService to play it,
 * while AudioCacheService keeps per-track download records. The playlist is either built in place
 * from resource arrays or, when those arrays need expanding, loaded, expanded and saved by
 * Radio191267_PlaylistManager, which answers through local broadcasts caught by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * unbinds and unregisters them. The service connections either adopt the service's playlist or
 * hand theirs over, then run any pending auto-play. Player broadcasts drive the title, time, seek
 * bar, play/pause buttons and a blinking time display while paused, and the context and options
 * menus route play, download, share, track-info and permission-gated ringtone requests.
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
 * onClick handles the play, pause and stop buttons registered in onCreate and also the prev, next,
 * shuffle and repeat view IDs. onItemClick and onCreateItemContextMenu serve AudioListAdapter,
 * which receives this activity when refreshList creates it.
 */
public class Radio191267 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    // Context menu group IDs
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each group ID names the action of a context menu entry, while the entry's item ID carries
     * the track's list position, as added in onCreateItemContextMenu. The three sound groups,
     * values 1 to 3, double as runtime-permission request codes in setSoundFromMenu, and
     * onRequestPermissionsResult maps them back to ringtone, notification and alarm types.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    /**
     * The download, playback, reset and delete groups are dispatched in onContextItemSelected.
     * Like the info and sound groups, each expects the menu item ID to be a playlist index.
     */
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_STREAMING = 12;
    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_PAUSED = 14;
    private static final int MENU_GROUP_PLAY_STOPPED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog IDs for showDialog, onCreateDialog and onPrepareDialog. The getting-info
     * dialog is an indeterminate spinner whose preparation starts the background lookup, and the
     * track-info dialog then shows the collected fields.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission.
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int ACTIVITY_REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    // Preference Keys
    private static final String PREFERENCES_NAME = "com.mivorio.dev666623.app682680.AudioActivity";
    /**
     * These keys are written by savePlaybackState, and the list index is read back by refreshList.
     * Both go through getPreferences(0), the activity's own preference file, not the named file
     * that getPrefs opens for the shuffle and repeat modes.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_TRACK_INDEX = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";

    /**
     * Passed to the playlist manager for load, save and expand, so all three operate on the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio191267_playlist.json";
    /**
     * Preloaded by cacheServiceConnection through preloadCache, after selectFile has picked the
     * shared cache file.
     */
    private static final String CACHE_FILENAME = "Radio191267_cache.dat";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. loadPlaylist receives it as the maximum age of
     * the stored playlist, both from onRestart and from onCreate, except that onCreate passes 0
     * when track info is showing or being fetched.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    private static boolean defaultFlag = true;

    // Parent Checker (Smart Up)
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the static parentChecker, shared by every instance of this class, with a fixed
     * key string.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    // Cache task
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute(), as cacheServiceConnection does, because
         * doInBackground reads the playlist and both services through it. The worker thread reads
         * these activity fields without locking.
         */
        Radio191267 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread after doInBackground. The list is redrawn only when
            // reconciliation changed some cache record and the task was not cancelled; a cancelled
            // AsyncTask gets onCancelled instead of this call.
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Walks every playlist item and brings the cache service's per-item records in line with
         * the files on disk. A downloaded flag is dropped when caching is off or its file is gone,
         * and a DOWNLOADED state is either turned back into the flag or reset to NONE. With the
         * audio service bound it also queues auto-downloads and mirrors the service's playback
         * onto the current item. The Boolean result tells onPostExecute whether any record
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Needs both a playlist and a bound cache service. The audio service is optional and
            // selects which of the two loops below runs.
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                String uri;
                if(activity.audioService != null)
                {
                    // Playback marks only matter for the playlist the service is playing. For any
                    // other playlist, currentItem is AudioItem.empty(), and the branch that writes
                    // PLAYING, STREAMING or PAUSED is skipped because isCurrentPlaylist is false.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for(int i = 0, count = activity.playlist.size(); i < count; i++)
                    {
                        // Checked for each item so that cancel(true) from onStop ends the walk at
                        // the next item rather than after the whole list.
                        if(isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            uri = item.uri;
                            boolean isItemPlaying = item.isSameAs(currentItem);

                            // Only items for which isDownloaded(uri) is true have a record fetched
                            // with getItem and reconciled. Other items can still be marked as
                            // playing further down.
                            if(activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded)
                                {
                                    // The flag is kept only if caching is enabled and
                                    // isCachedFileAvailable finds a non-empty file name whose file
                                    // exists. Example: with caching disabled in CacheSettings, the
                                    // flag is cleared even though the file is still present.
                                    if(!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record in state DOWNLOADED without the flag is resolved
                                    // one way or the other, and changed is set in both outcomes.
                                    if(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Read from the same cacheItem object fetched above. It decides
                                // between queuing an auto-download and clearing a stale playing
                                // mark.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Auto-download re-queues only QUEUED items that are downloadable
                                // and not live streams. Live streams are never queued here.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on an item the service is not
                                    // playing now, for example after the service moved to another
                                    // track, is demoted to STOPPED.
                                    if(!isCurrentPlaylist || !isItemPlaying)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // depending on isStreaming, or PAUSED while paused. A stopped service
                            // leaves the record as it is.
                            if(isCurrentPlaylist && isItemPlaying)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setItemStatus(uri,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service nothing is known about playback, so only the
                    // file-presence rules are applied.
                    for(int i = 0, count = activity.playlist.size(); i < count; i++)
                    {
                        if(isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            uri = item.uri;
                            if(activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded)
                                {
                                    if(!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because AsyncTask is used as a raw type; onPostExecute casts it back to
            // Boolean.
            return new Boolean(changed);
        }
    }

    // Audio Item Click Listener
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored. Any other position
        // goes to playTrack, which makes it the playlist's current index.
        if(position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries are offered only for a valid index, and the position becomes each entry's item
        // ID so onContextItemSelected can recover the track. A null item still gets the sound and
        // share entries under a generic header, but no info entry.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a voice radio, see isPhoneAvailable. With the field
            // defaults only the info and share entries appear.
            if(ringtoneAllowed && isPhoneAvailable())
            {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed)
            {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed)
            {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs when a bindService call from onStart or playTrack completes. It stores the service,
     * refreshes the controls and reconciles playlists: a matching, non-empty service playlist
     * replaces the activity's own, and otherwise the activity's playlist is handed to the service.
     * Pending auto-play runs last and is then cleared, so it happens at most once per creation.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder only holds a reference to the service. If serviceRef.get() yields null,
            // audioService stays null and the playlist work below is skipped.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            isPositionShown();

            refreshPlayerControls();

            // Restarts the blinking time display when the activity returns to a paused session of
            // its own playlist.
            if(audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinker();
            }

            if(playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if(currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if(playlist.matches(currentPlaylist))
                    {
                        // Adopting the service's instance means index and state changes made by
                        // the service show up in this list without any copying.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isAutoPlayEnabled());
                        isAutoPlayEnabled();

                        AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(audioAdapter != null)
                        {
                            audioAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    // A service with no playlist, or an empty one, receives the activity's
                    // playlist. autoStart is false because isAutoPlayEnabled returns false.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();

                // An explicit AutoPlayTrack index wins over autoPlayOnStart. Playback starts only
                // if the service is stopped, or paused on some other playlist, so a session
                // already playing this playlist is not restarted. Both flags are cleared either
                // way, and the return skips the start-of-list case.
                if(autoPlayTrackIndex >= 0)
                {
                    if(audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Without an explicit index, first-time auto-play starts from track 0 under the
                // same rule: the service must be stopped, or paused on another playlist.
                if(autoPlayOnStart)
                {
                    if(audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Bound alongside the audio service in onStart. On connect it points the cache service at its
     * file and preloads this activity's cache file. Only then does it start a fresh CacheSyncTask,
     * which onStop cancels.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio191267.this;
            cacheSyncTask.execute();
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clearing cacheBound makes onStop skip its unbindService call for this connection.
            cacheBound = false;
            cacheTask = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * serviceBinding is raised when bindService is issued, and serviceBound when
     * onServiceConnected runs. onStart binds only when both are false, and onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * These flags decide both which context menu entries appear and whether a selected entry acts.
     * With these defaults only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the options menu pins the share action with an icon; when false, the share item
     * is removed.
     */
    private boolean shareMenuShown = true;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance during a configuration change, and
     * back to false in onPause.
     */
    private boolean retainingInstance;
    private CacheSession cacheTask;
    /**
     * True only on a first creation that was not launched from a notification. It is consumed and
     * cleared by onServiceConnected or by refreshList, whichever finds both the playlist and the
     * service.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the AutoPlayTrack extra, or -1 when there is none. It is read only on first
     * creation, so recreating the activity does not replay it.
     */
    private int autoPlayTrackIndex = -1;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Track info
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int appNameId = -1;   // Unknown
    /**
     * Vertical scroll of the description. It is saved while the dialog shows and applied after the
     * dialog's next layout.
     */
    int trackInfoScrollY;

    /**
     * Fields shown by the track-info dialog. showTrackInfo fills them, onSaveInstanceState saves
     * them and onCreate restores them, so the dialog content survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * isNewHtml compares this with a live stream's URI. When they are equal, the stream lookup is
     * skipped and the dialog opens with empty info. It is saved and restored with the instance
     * state.
     */
    volatile String lastBad7Html;  // variable visible to all threads
    /**
     * The item whose info is being looked up. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), saved as a parcelable across recreation, and cleared
     * when the lookup finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The background lookup in flight. It is cancelled with interruption in onDestroy and when the
     * progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;

    private CacheSyncTask cacheSyncTask;

    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner once the item is found.
     */
    private boolean progressWhenReady;

    /**
     * A sound request waiting for a permission: the type is a sound MENU_GROUP value, the target
     * is a track index, and -1 means none. Both are set before a permission dialog or settings
     * round trip, and reset on denial, cancel or completion.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTarget = -1;

    /**
     * Read from PodcastPreferences in onStart. The intents and the service in this class are given
     * player type 3 directly instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * True when the resource arrays need expanding. In that case the playlist is loaded, expanded
     * and saved by the playlist manager service instead of being built in onCreate, and onRestart
     * and onStop act only in this mode.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Flipped on every blinker tick. Each tick applies the current value first and then flips it,
     * so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler mainHandler = new Handler();

    /**
     * Started for a paused session and stopped by the Preparing, Stopped and Playing broadcasts.
     * Those handlers also force the time view visible, so it is not left hidden mid-blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
            {
                @Override
                public final void run()
                {
                    if(timeCurrentView != null)
                    {
                        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * A self-repeating position poll. Each run updates the display and reposts itself 1000 ms
     * later only while the service is playing, so the chain ends on its own after a pause or stop.
     * A position of -1 is shown as 0:00.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                int position;
                // seekBar is looked up only by the Stopped broadcast and is nulled in onStop. The
                // text-only branch reposts on timeCurrentView, which setCurrentTimeText has just
                // looked up.
                if(seekBar != null)
                {
                    position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
                else
                {
                    isPositionShown();
                    position = audioService.getPosition();
                    if(position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The last text given to setTrackTitle, kept even when no title view exists. It is saved in
     * instance state and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the previous
     * text.
     */
    private Toast toast = null;
    /**
     * The swatch color from onToolbarSwatchReady, used as the background of the controls. The two
     * fields below are recomputed by applyToolbarTheme.
     */
    private int toolbarColor;
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * The refresh item found in onCreateOptionsMenu. It is null before the menu exists and when
     * the refresh action is removed, and both refresh-animation methods check it.
     */
    private MenuItem refreshMenuItem;

    private static boolean isDebugEnabled()
    {
        return false;
    }

    private static boolean isPositionShown()
    {
        return true;
    }

    private static boolean isNowPlayingShown()
    {
        return true;
    }

    /**
     * Always false, so every setAutoStart call that takes this value passes false.
     */
    private static boolean isAutoPlayEnabled()
    {
        return false;
    }

    /**
     * Playlists delivered by the manager as loaded or expanded get this repeat mode, OFF,
     * replacing whatever mode they carried.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Yields radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Needs the time view to exist. The view is made visible as the blinker starts, and the
     * following ticks apply blinkVisible.
     */
    private void startBlinker()
    {
        if(blinker != null && timeCurrentView != null)
        {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinker()
    {
        if(blinker != null)
        {
            blinker.stop();
        }
    }

    /**
     * Called from the CacheSyncTask worker thread. It returns false when the cache service is
     * unbound or the name is null or empty; otherwise it reports whether a file exists at the path
     * the service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Handles the audio service's local broadcasts, but only while the service holds this
     * activity's playlist, so events for another playlist never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist())
            {
                return;
            }
            if("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action))
            {
                String strState = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown name, so the state extra must hold
                // an exact PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(strState))
                {
                    // A new track is loading: show its title and the pause button, stop the
                    // blinking, and reset the time and seek bar to zero.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if(timeCurrentView != null)
                        {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar is looked up lazily here and nulled again in onStop.
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        if(timeCurrentView != null)
                        {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Blanks the title after a stop, unless it already shows the no-track
                        // message, which is kept.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // refreshPlayerControls restarts the position poll, and reloads the title if
                    // the title view was reset.
                    case Playing:
                    {
                        isDebugEnabled();
                        isPositionShown();
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if(timeCurrentView != null)
                        {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Shows the play button and starts the blinking time display.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list, so the per-row state indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions pushed by the service update the display between runs of the position
                // poll.
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    isPositionShown();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingShown();
                String text = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track message. While the service is stopped, any
                // other text is blanked, unless the title already shows the no-track message.
                if(text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if(!"com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action))
            {
                // Service errors take over the title slot; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoPlayEnabled();
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist and push it to the service. NOT_LOADED falls back to expanding the resource arrays,
     * and an ERROR carrying ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.mivorio.dev666623.app682680.Radio191267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Must be computed before playlist is replaced. The service counts as playing this
                // playlist when it has none, or when its playlist matches the old one.
                boolean isCurrentPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Taken from the outgoing playlist, or from the service, before the swap, so the
                // user's shuffle choice carries over while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                Playlist loadedPlaylist = Radio191267_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track into the new
                    // instance before the list and the service see it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // After loading, the adopted playlist is written back through the manager.
                    savePlaylist();
                    if(isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isDebugEnabled();
                    isPositionShown();
                    refreshPlayerControls();

                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinker();
                    }
                    isAutoPlayEnabled();
                }
            }
            else if("com.mivorio.dev666623.app682680.Radio191267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist was delivered, so the playlist is expanded from the resource
                // arrays, which also starts the spinner.
                loadPlaylistFromResources();
            }
            else if("com.mivorio.dev666623.app682680.Radio191267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                Playlist loadedPlaylist = Radio191267_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if(isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoPlayEnabled();
                }
                // The spinner stops even when the manager delivered no playlist.
                stopRefreshAnimation();
            }
            else if(!"com.mivorio.dev666623.app682680.Radio191267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev666623.app682680.Radio191267.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PlaylistStatus.valueOf throws on a name it does not know.
                String strStatus = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if(strStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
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
            if(!"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the current track selection.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Carries the playback position from the service's playlist into a freshly loaded one,
        // then makes the loaded one the service's playlist. When the two are distinct but matching
        // instances, the service playlist's current index is reused if its item is the service's
        // current item. Otherwise the current item is searched for in the loaded list, first by
        // equality and then by URI. Example: index 4 holds a different item and the current item
        // is found at 2, so the loaded playlist's index becomes 2.
        if(audioService != null && loadedPlaylist != null)
        {
            Playlist ssPlaylist = audioService.getPlaylist();
            if(ssPlaylist != null)
            {
                Playlist.prepare();
                if(ssPlaylist != loadedPlaylist)
                {
                    if(!ssPlaylist.matches(loadedPlaylist))
                    {
                        // A non-matching service playlist keeps playing, and nothing is handed
                        // over.
                        return;
                    }
                    int curIndex = ssPlaylist.getCurrentIndex();
                    if(curIndex == -1 || !AudioItem.areSame(ssPlaylist.getItem(curIndex), audioService.getCurrentItem()))
                    {
                        AudioItem curItem = audioService.getCurrentItem();
                        if(curItem != null)
                        {
                            curIndex = loadedPlaylist.indexOf(curItem);
                            if(curIndex == -1)
                            {
                                // Check again by URI
                                curIndex = loadedPlaylist.indexOfUri(curItem.uri);
                            }
                        }
                        else
                        {
                            curIndex = -1;
                        }
                    }
                    // An index of -1, from a failed search or from having no current item, leaves
                    // the loaded playlist's own index unchanged.
                    if(loadedPlaylist.isValidIndex(curIndex))
                    {
                        loadedPlaylist.setCurrentIndex(curIndex);
                    }
                }
                // The playback state is copied even when both references are the same instance.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // A service without a playlist receives the loaded one directly, with no index work.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled item sets processed. Unhandled items are passed to the superclass, and so are
     * the shuffle items, which leave processed false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Shows the no-current-track message whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                processed = true;
                break;
            }
            case R.id.refresh:
            {
                // Saves the scroll position and current track first, then re-expands the playlist
                // from resources. The result arrives as PLAYLIST_EXPANDED.
                savePlaybackState();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.share:
            {
                // Share text prefers the service's track: the listening_to string formatted with
                // its now-playing title, then a space and the URI when the item is remote. Without
                // a service track it describes the playlist's current item, and an empty result
                // falls back to the app name.
                String shareText = "";
                if(audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if(item1 != null && item1.isRemote())
                    {
                        if(shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                processed = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
            {
                if(audioService != null)
                {
                    // Stops playback by sending a start command carrying the service's own stop
                    // action, rather than calling the service directly.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            }
            default:
                break;
        }

        // Returns true if the superclass handled an unprocessed item; otherwise returns whether
        // this method handled it.
        if(!processed && super.onOptionsItemSelected(item))
        {
            return true;
        }
        return processed;
    }

    /**
     * Treated as available when no TelephonyManager exists. PHONE_TYPE_NONE, a device without a
     * voice radio, hides the ringtone entry and makes startRingtoneService refuse ringtones.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs each time the menu is built. The share item is pinned or removed according to
     * shareMenuShown, the refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareMenuShown)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Build the "Listening to ..." text for sharing
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Formats the item as its title, then a parenthesised list of whichever of album, artist
        // and year are present, then the URI for remote items. Example: title Song, no album,
        // artist Band, year 1999, remote, gives Song (Band, 1999) followed by a space and the URI.
        // Without a title the URI alone is used, and with neither, an empty string is formatted
        // into listening_to.
        String itemTitle = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append album, artist and year if available
                if(hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if(hasAlbum)
                    {
                        title += album;
                        if(hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if(hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(hasArtist)
                    {
                        title += artist;
                        if(hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // If item also has a URI then append it
                if(item.isRemote())
                {
                    itemTitle = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    itemTitle = title;
                }
            }
            else if(item.uri != null && item.uri.length() > 0)
            {
                // If there is no track title then use URI
                itemTitle = item.uri;
            }
        }

        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Second stage of a sound request, after WRITE_SETTINGS. It ensures WRITE_EXTERNAL_STORAGE,
     * then starts SetRingtoneService with the RingtoneManager type that matches the menu group. If
     * the permission is missing it asks for it, with an explanation dialog when the platform
     * suggests one, and onRequestPermissionsResult finishes the request using the pending fields.
     */
    private void setSoundFromMenu(int targetType, int trackItemIndex)
    {
        // Remember the request in case the user grants or revokes permission in Preferences.
        pendingPermissionType = targetType;
        pendingPermissionTarget = trackItemIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // True after an earlier denial that did not choose never-ask-again. The dialog's yes
            // button repeats the request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user, then request the permission again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionTarget = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm requests apart.
                                        ActivityCompat.requestPermissions(
                                                Radio191267.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        return;
                                    }
                                    default:
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionTarget = -1;
                                        return;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, targetType);
            // The answer arrives asynchronously in onRequestPermissionsResult, with targetType as
            // the request code. The pending fields stay set until then.
            return;
        }

        // Permission has already been granted
        switch(targetType)
        {
            // The permission is already held, so the sound is set right away and the pending
            // fields are cleared below.
            case MENU_GROUP_RINGTONE:
            {
                startRingtoneService(trackItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND:
            {
                startRingtoneService(trackItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case MENU_GROUP_ALARM_SOUND:
            {
                startRingtoneService(trackItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * WRITE_SETTINGS is granted from a system settings screen rather than a runtime dialog. After
     * the explanation, the yes button opens ACTION_MANAGE_WRITE_SETTINGS for this app's own
     * package, and onActivityResult resumes the request.
     */
    private void requestSettingsPermission(int targetType, int trackItemIndex)
    {
        pendingPermissionType = targetType;
        pendingPermissionTarget = trackItemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                                startActivityForResult(intent, ACTIVITY_REQUEST_PERMISSION_WRITE_SETTINGS);
                                return;
                            }
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    }
                });
    }

    /**
     * Yes and no share one click listener, which switches on the button pressed. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, clickListener).setNegativeButton(R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Restores dialog and refresh state, inflates the controls, decides how the playlist is
     * obtained and applies the toolbar theme. Services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean firstTime;
        boolean gettingTrackInfo;
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio191267_activity_title);

        firstTime = savedInstanceState == null;

        // The radio controls replace the ViewStub before any button lookups, because the buttons
        // live in the inflated layout.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(-1); // don't give it an id that we can use
            View inflatedStub = controlStub.inflate();
            if(inflatedStub == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // refreshList, playTrack and the receivers all read the adapter through this view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId starts at -1, meaning unknown, and is looked up once.
        if(appNameId == -1) // Unknown
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restores the track-info state, the title and the refresh flags after recreation.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo also becomes true when a lookup was pending. It is used below to
            // choose a maximum age of 0 for the playlist load.
            gettingTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null)
        {
            // AutoPlayTrack is honoured on first creation only, so rotating the device does not
            // restart playback.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play if first time only
        autoPlayOnStart = firstTime && !fromNotification;

        // When the manager is idle, the playlist is either requested from it, if expandable, or
        // built here from the arrays. When the manager is busy the result will arrive as a
        // broadcast, and the spinner resumes if it is expanding.
        if(!Radio191267_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio191267_track_types,
                    R.array.Radio191267_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Don't bother reloading the cached playlist when showing track info
                boolean forceRefresh = showingTrackInfo || gettingTrackInfo;
                // Normally a stored playlist up to a day old (86,400,000 ms) is accepted; with
                // track info showing or pending, the maximum age is 0.
                loadPlaylist(forceRefresh ? 0L : MILLISECS_PER_DAY);
            }
            else
            {
                // Non-expandable arrays are built into a playlist synchronously. On a fresh
                // creation getDefaultShuffleMode yields SEQUENTIAL here, because neither a
                // playlist nor a service exists yet.
                Playlist.PlaylistExpander playlistExpander = new Playlist.
                        PlaylistExpander(this);
                playlistExpander.path = "Radio191267/radio_playlist_682680_666623_191267";
                playlistExpander = playlistExpander.withResources(
                        this,
                        R.array.Radio191267_track_files,
                        R.array.Radio191267_track_titles,
                        R.array.Radio191267_track_descriptions,
                        R.array.Radio191267_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getDefaultShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                // refreshList creates the adapter, and auto-play waits for the service connection.
                playlist = playlistExpander.build();

                refreshList();
            }
        }
        else
        {
            // On first creation while the manager is busy, expandability is still evaluated so
            // that the refresh action appears.
            if(firstTime)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio191267_track_types,
                        R.array.Radio191267_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio191267_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show Ads
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the color from the current theme.
        applyToolbarTheme(-1);
    }

    /**
     * The menu item ID carries the track index and the group ID carries the action. Handled groups
     * return true even when their preconditions fail; an item ID of -1, or an unknown group, goes
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        int trackItemIndex = item.getItemId();

        if(trackItemIndex != -1)
        {
            boolean logClick = false;

            int trackFileType = item.getGroupId();
            switch(trackFileType)
            {
                case MENU_GROUP_INFO:
                {
                    // Info request: the item is stored and the progress dialog shown, and
                    // onPrepareDialog then starts the lookup.
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(trackItemIndex);
                        if(audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Sound entries need WRITE_SETTINGS first. Without it, requestSettingsPermission
                // runs and resumes through onActivityResult; with it, setSoundFromMenu moves on to
                // the storage permission.
                case MENU_GROUP_RINGTONE:
                {
                    if(ringtoneAllowed)
                    {
                        if(canWriteSettings())
                        {
                            setSoundFromMenu(MENU_GROUP_RINGTONE, trackItemIndex);
                        }
                        else
                        {
                            requestSettingsPermission(MENU_GROUP_RINGTONE, trackItemIndex);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION_SOUND:
                {
                    if(notificationAllowed)
                    {
                        if(canWriteSettings())
                        {
                            setSoundFromMenu(MENU_GROUP_NOTIFICATION_SOUND, trackItemIndex);
                        }
                        else
                        {
                            requestSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, trackItemIndex);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM_SOUND:
                {
                    if(alarmAllowed)
                    {
                        if(canWriteSettings())
                        {
                            setSoundFromMenu(MENU_GROUP_ALARM_SOUND, trackItemIndex);
                        }
                        else
                        {
                            requestSettingsPermission(MENU_GROUP_ALARM_SOUND, trackItemIndex);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE:
                {
                    if(shareAllowed)
                    {
                        Intent shareIntent = null;
                        if(this.playlist != null)
                        {
                            audioItem = this.playlist.getItem(trackItemIndex);
                            if(audioItem != null)
                            {
                                // Shares the selected row's text, not the playing track's.
                                String shareText = buildNowPlayingText(audioItem);

                                if(shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                        if(shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Download then play: a PLAY intent for this track is wrapped in a PendingIntent
                // that the cache service is given with the download. The intent carries the
                // playlist id, the manager's action prefix, the title, and a nested PendingIntent
                // that loads the stored playlist file.
                case MENU_GROUP_DOWNLOAD:
                {
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(trackItemIndex);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Start the audio service so the audio item can be
                            // played after it is downloaded
                            int reqId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            Intent serviceIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackItemIndex);
                            serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null)
                            {
                                serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio191267_PlaylistManager.getActionPrefix());
                            if(itemTitle != null && !itemTitle.isEmpty())
                            {
                                serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", itemTitle);
                            }
                            // Pass the playlist load intent
                            Intent loadIntent = Radio191267_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // Each PendingIntent gets its own IdGenerator request code. Otherwise
                            // the system could match it to an existing PendingIntent with equal
                            // intent data.
                            serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Create the pending intent used for service callback
                            PendingIntent autoPlayPi = PendingIntent.getService(this, reqId, serviceIntent, 0);

                            // A null PendingIntent aborts with a message and returns before any
                            // download is requested.
                            if(autoPlayPi == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // When bound, the cache service is called directly; otherwise it is
                            // started with an equivalent DOWNLOAD intent carrying the URI, the
                            // auto-play flag and the PendingIntent.
                            if(audioCacheService != null)
                            {
                                // Use service binding
                                audioCacheService.download(audioItem.uri, false, true, autoPlayPi);
                            }
                            else
                            {
                                // Use service start
                                Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", autoPlayPi);
                                startService(cacheIntent);
                            }
                            logClick = true;
                        }
                    }
                    break;
                }
                // Background download without auto-play, using the same choice between a direct
                // call and a started service.
                case MENU_GROUP_DOWNLOAD_STREAMING:
                {
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(trackItemIndex);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Possible only while the cache service is bound.
                case MENU_GROUP_STOP_DOWNLOAD:
                {
                    if(playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(trackItemIndex);
                        if(audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY_PAUSED:
                case MENU_GROUP_PLAY_STOPPED:
                {
                    playTrack(trackItemIndex);
                    logClick = true;
                    break;
                }
                case MENU_GROUP_PAUSE:
                {
                    // Pause and stop act only when the row is the current index of the playlist
                    // the service holds, and autoStart is turned off first.
                    if(audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackItemIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case MENU_GROUP_STOP:
                {
                    if(audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackItemIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Reset clears the saved playback progress of the track to 0. It also stops the
                // service's playback when that track belongs to the playlist being played.
                case MENU_GROUP_RESET:
                {
                    boolean resetted = false;
                    if(audioService != null && playlist != null)
                    {
                        if(playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackItemIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            audioService.stopPlayback();
                            if(audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemUri(trackItemIndex), 0);
                            }
                            resetted = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackItemIndex), 0);
                            resetted = true;
                        }

                        // The list is redrawn only when some progress was actually reset.
                        if(resetted)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file directly when bound, otherwise through a DELETE start
                // intent.
                case MENU_GROUP_DELETE_DOWNLOAD:
                {
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(trackItemIndex);
                        if(audioItem != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            if(logClick)
            {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio191267_activity_title);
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Loads the ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup. The bindings and receivers are released in onStop, not
     * here.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only the expandable mode reacts here. EXPANDED re-runs the expansion from resources, SAVED
     * reloads the stored playlist with a one-day maximum age, and other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Radio191267_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                loadPlaylistFromResources();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * A named private file (mode 0) that holds the shuffle and repeat choices.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFERENCES_NAME, 0);
    }

    /**
     * The playlist's mode comes first, then the service's, and SEQUENTIAL is the fallback.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                return playlist.shuffleMode;
            }
            if(audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Creates the adapter on the first call, otherwise swaps in the current playlist, then scrolls
     * to the saved list index. With both a playlist and a service present it also performs a
     * pending auto-play the way onServiceConnected does, so the play happens whichever of the two
     * arrives last.
     */
    private void refreshList()
    {
        if(recyclerView == null)
        {
            return; // list has not been built yet
        }
        else if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio191267));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences, a different file from getPrefs. savePlaybackState writes
        // the index read here, which defaults to 0.
        SharedPreferences prefs = getPreferences(0);
        if(prefs != null)
        {
            int pos = prefs.getInt(KEY_LIST_INDEX, 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }

        if(playlist != null && audioService != null)
        {
            if(autoPlayTrackIndex >= 0)
            {
                boolean sameAsView = playlist.matches(audioService.getPlaylist());

                // Auto-play starts playback only if the service is stopped, or is paused on
                // a different playlist. Playback the user started elsewhere is left running.
                if(audioService.isStopped() || (audioService.isPaused() && !sameAsView))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                if(!autoPlayOnStart)
                {
                    return;
                }
                boolean sameAsView = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !sameAsView))
                {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so first-time auto-play runs at most once.
            autoPlayOnStart = false;
        }
    }

    /**
     * Binds both services once, registers the three local receivers, then refreshes the controls
     * from whatever service state is already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get preferred audio player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the player service
        if(!serviceBound && !serviceBinding)
        {
            // The cache service is bound under the same guard, so both connections are made
            // together in onStart and released together in onStop.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            // The binding intent carries the START action and player type 3. BIND_AUTO_CREATE
            // creates the service if it is not running.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the receivers
        if(audioServiceReceiver == null)
        {
            // Receivers are created on start and unregistered in onStop, which nulls them so the
            // next onStart creates them again.
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191267.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev666623.app682680.Radio191267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev666623.app682680.Radio191267.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev666623.app682680.Radio191267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev666623.app682680.Radio191267.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Shows the current state immediately when the service is already known from an earlier
        // connection.
        refreshPlayerControls();
    }

    /**
     * Does nothing unless the service holds this activity's playlist. The title is reloaded only
     * when trackTitleView was reset; then the time is shown, and while playing, the one-second
     * position poll is started.
     */
    private void refreshPlayerControls()
    {
        if(audioService != null && isPlayingCurrentPlaylist())
        {
            if(audioService.hasCurrentTrack())
            {
                // A null trackTitleView marks the title as stale. playTrack and onStop clear it,
                // and setTrackTitle looks the view up again.
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if(audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            // A paused service and a stopped one both show the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the pause button while the current playlist is playing, the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // A service that is playing another playlist still shows the play button here.
        playing = playing && isPlayingCurrentPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text)
    {
        statusText = text;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up on first use and does nothing when the layout has none.
     */
    private void setCurrentTimeText(String time)
    {
        if(timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Selects the track in the activity's playlist, hands that playlist to the service and sends a
     * PLAY command for the index. Nothing is sent without a service, or when the adapter has no
     * item at that index. If the service is not bound, binding with the same intent runs
     * onServiceConnected again.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if(audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Makes refreshPlayerControls reload the new track's title.
            trackTitleView = null;
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // The first fully visible row, or 0 when no row is fully visible.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == RecyclerView.NO_POSITION)
            {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt(KEY_LIST_INDEX, pos);

                    // Save the current track index and player state
                    if(playlist != null)
                    {
                        // The player state is stored by its enum name, and the track index is
                        // stored as the playlist reports it, which can be -1.
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before this call
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Releases everything onStart acquired. In expandable mode it also saves the playlist, unless
     * the manager is already saving or expanding.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Radio191267_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelled before unbinding, so the worker stops walking the playlist.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if(serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so later calls look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the
     * service starts, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev666623.app682680.Radio191267.PlaylistManager.action.SAVE", null, this, Radio191267_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio191267_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position and current track are saved each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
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

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // left out, and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            // A fresh view is inflated each time this dialog is created. OK and cancel both clear
            // showingTrackInfo, so the dialog is not marked as showing after recreation.
            case DIALOG_TRACK_INFO:
            {
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            // Cancelling stops the lookup and removes the dialog, so the next showDialog creates a
            // new one and a new lookup.
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Getting track info dialog
                ProgressDialog infoDialog = new ProgressDialog(this);
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return infoDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the info dialog each time it is shown, and starts a lookup each time the progress
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Each section, made of heading, divider and text, is shown only when its field is
                // non-empty. The title falls back to a no-title message.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if(titleText != null)
                    {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Track info has no artist
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                // Posted so the saved scroll is applied after the dialog has laid
                                // out its text.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Live streams use StreamInfoTask unless isNewHtml rejects the URI, in which case the
            // dialog opens at once with empty info. Assets are read from the app's assets through
            // an AssetFileDescriptor, and other items use RemoteInfoTask. Without a pending item,
            // an error runnable is posted.
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Start getting track info in background
                final AudioItem item = pendingTrackItem;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        if(isNewHtml(item.uri))
                        {
                            pendingTrackItem = item;

                            StreamInfoTask task = new StreamInfoTask(new Radio191267TrackInfoResultListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // No new information is expected from this stream,
                            // but the track info dialog is still shown.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;
                        TrackInfoCallback infoCallback = new TrackInfoDialogCallback(this, item);
                        if(item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(infoCallback);
                            trackInfoTask = task;
                            try
                            {
                                String trackFileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder radio and uri a.mp3 give radio/a.mp3, while a
                                // null or empty folder leaves a.mp3.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + trackFileName : trackFileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch(IOException ex)
                            {
                                // The lookup state is cleared, and
                                // Radio191267ShowTrackInfoRunnable is posted to the main thread
                                // instead.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if(mainHandler != null)
                                {
                                    mainHandler.post(new Radio191267ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(infoCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if(mainHandler != null)
                {
                    mainHandler.post(new Radio191267TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Result sink for the lookups, which may run on any thread. The task fields are cleared at
     * once, and the dialog swap is posted to mainHandler, which was created with the activity on
     * the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if(mainHandler != null)
        {
            mainHandler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String title, shoutcast;
                            // Compared by reference with TrackInfo2.empty(). A null or empty
                            // result shows just the item title and no stream-status block.
                            if(trackInfo == null || trackInfo == TrackInfo2.empty())
                            {
                                title = item.title;
                                shoutcast = "";
                            }
                            else
                            {
                                String newLine = System.getProperty("line.separator");
                                // With a song title, the item title is followed by two line
                                // separators and then the song, for example Station, a blank line,
                                // then Artist - Tune.
                                title = trackInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine + trackInfo.getSongTitle() : item.title;
                                // A status other than 0 counts as online.
                                shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                        + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                                        + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                                        + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                                        + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                            }

                            // Artist, album and year are always blank for this dialog, so
                            // onPrepareDialog hides those sections.
                            trackInfoTitle = title;
                            trackInfoShoutcast = shoutcast;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showingTrackInfo must be set before showDialog, because
                            // onPrepareDialog fills the view only when it is true.
                            showDialog(DIALOG_TRACK_INFO);

                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * Returns false for a null URI, and otherwise true unless the URI equals lastBad7Html. A null
     * lastBad7Html therefore allows every URI.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * -1 resolves the color from the theme's toolbar_theme attribute, and any other value is used
     * as given. The play, pause and stop icons and both texts are tinted with toolbarThemeColor,
     * and toolbarTextColor is derived from it.
     */
    private void applyToolbarTheme(int color)
    {
        if(color == -1) // Unknown
        {
            // Look up the toolbar theme from current style
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // Without the attribute, the previous toolbarThemeColor is kept.
            if(attrId != 0)
            {
                toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, attrId));
            }
        }
        else
        {
            toolbarThemeColor = color;
        }

        // Text color default to toolbar theme
        toolbarTextColor = toolbarThemeColor;
        int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(attrId != 0)
        {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, attrId), toolbarThemeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
        {
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
        {
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null)
        {
            titleText.setTextColor(toolbarThemeColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if(timeText != null)
        {
            timeText.setTextColor(toolbarThemeColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if(stopView != null)
        {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 leaves the controls' background as it was, and a textColor of -1 makes
        // applyToolbarTheme fall back to the theme.
        if(color != -1)
        {
            toolbarColor = color;

            LinearLayout contentLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(contentLayout != null)
            {
                contentLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Checks only that the service holds a matching playlist, so it is true whether playback is
     * running, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the stored file, passing maxAge. The answer is handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev666623.app682680.Radio191267.PlaylistManager.action.LOAD", null, this, Radio191267_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /*
     * Expands the playlist from the resource arrays.
     */
    private void loadPlaylistFromResources()
    {
        // Seeds the manager with a playlist that carries identity, source and modes, built without
        // withResources unlike onCreate. It also passes the four array resource IDs for the
        // manager to expand and then save.
        Intent expandIntent = new Intent("com.mivorio.dev666623.app682680.Radio191267.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191267_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.
                PlaylistExpander(this);
        playlistExpander.path = "Radio191267/radio_playlist_682680_666623_191267";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getDefaultShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio191267_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191267_track_files);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191267_track_titles);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191267_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191267_track_types);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshAnimation();
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live item,
     * and a voice radio when the type is ringtone, showing a message for each failure. Only then
     * are the item, folder and type handed to SetRingtoneService.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem selectedItem = null;
                if(playlist.isValidIndex(trackIndex))
                {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if(selectedItem != null)
                {
                    if(selectedItem.type.isLiveStream())
                    {
                        // A live stream can't be used as a ringtone
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if(!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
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
        }
        else
        {
            // External media not available
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringResId;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                stringResId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                stringResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringResId = R.string.notification_sound;
                break;
            }
            default:
            {
                // Only the three RingtoneManager types are passed in this class; anything else
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringResId);
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0, WRITE_SETTINGS is granted at install, so no runtime check is needed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen's result code is not used; canWriteSettings is asked again to see
        // whether access was granted.
        if(requestCode == ACTIVITY_REQUEST_PERMISSION_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                // Resumes the request at the storage-permission stage in setSoundFromMenu.
                if(pendingPermissionType != -1 && pendingPermissionTarget != -1)
                {
                    setSoundFromMenu(pendingPermissionType, pendingPermissionTarget);
                }
            }
            else
            {
                // Permission denied
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The request codes are the sound MENU_GROUP values from setSoundFromMenu. An empty
     * grantResults, as for an interrupted request, counts as denied. The pending fields are
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case MENU_GROUP_RINGTONE:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTarget = -1;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Transport and mode controls. Prev and next go to the service when it holds this playlist;
     * otherwise they only move the local selection and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int viewId = view.getId();

            if(viewId == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(viewId == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(viewId == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(viewId == R.id.prev)
            {
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the playlist's mode, or the
                // service's mode when there is no playlist.
                if(getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(viewId == R.id.indicator_repeat)
            {
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The switch starts from the playlist's current mode, or from OFF without a
                // playlist.
                switch(repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Updates both the activity's playlist and the service's, which may be the same object, and
     * stores the mode name under PLAYLIST_MODE in the getPrefs file. Non-empty messages are
     * toasted, and a null message, as passed from the options menu, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode rather than by editing its playlist; then the
     * local playlist and the REPEAT_MODE preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(String messageText)
    {
        if(messageText != null && messageText.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout when the item exists. Otherwise
     * it records the request in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            // Start once the menu item exists
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            // Clearing the action view brings back the normal icon. progressWhenReady is cleared
            // as well, so a deferred start does not fire later.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }
}
