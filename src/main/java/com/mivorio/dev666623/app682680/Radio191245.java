/*
 * Hosts a radio playlist screen: a RecyclerView of tracks plus play, pause and stop controls that
 * drive a bound AudioService through start-service intents. A bound AudioCacheService and a
 * background CacheSyncTask keep each track's download and playback flags in line with the files on
 * disk. The playlist either comes from a separate playlist manager service, which is asked with
 * LOAD and EXPAND intents and answers with local broadcasts that hand the list over through a
 * static shared slot, or is built in place from string-array resources. onStart binds the services
 * and registers the receivers, and onStop saves, cancels, unbinds and unregisters, so
 * service-driven UI updates happen only between the two. A context menu routes per-track actions
 * by group id, and instance state carries the track info dialog across recreation.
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
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * row taps and row context menus, so all user input arrives at methods of this class.
 */
public class Radio191245 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Assigned in onCreate; playTrack, the prev and next handlers and the receivers read it
     * without a null check, so it must be set before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheSession cacheTask;

    private static boolean initialized = true;
    /**
     * The list this screen shows. It can be replaced by the service's matching list on connect, by
     * a list loaded or expanded by the playlist manager, or by a list built from resources in
     * onCreate.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set true only when the audio service connection reports connected, and cleared on disconnect
     * or unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService is called and cleared only in onStop, so onStart does not issue
     * a second bind while the first one is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Guards unbindService for the cache connection in onStop; unbinding a connection that is not
     * bound would throw.
     */
    private boolean cacheBound = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means not yet looked up; onCreate fills it once, and the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int appNameId = -1;

    private int toolbarColor;

    /**
     * The last text given to setTrackTitle. It is kept even when the title view cannot be found
     * and is written to instance state, so the title survives recreation.
     */
    private String statusText;

    /**
     * True only on a fresh start that did not come from a notification. refreshList and the
     * service connection clear it after their first auto-play attempt, so auto-play happens at
     * most once per start.
     */
    private boolean autoPlayOnStart;

    /**
     * The track info fields are filled by showTrackInfo, read by onPrepareDialog when dialog 2 is
     * shown, and saved and restored under matching keys in onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. Group 6 of the context menu sets it, onPrepareDialog
     * for dialog 3 starts the fetch from it, and it is cleared when info arrives, the fetch is
     * cancelled, or the activity is destroyed.
     */
    AudioItem pendingTrackItem;

    /**
     * The running fetch for the progress dialog; cancelling dialog 3 or destroying the activity
     * cancels it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is read and written across threads; isNewTrackInfo compares a stream URL
     * against it to decide whether stream info has to be fetched again.
     */
    volatile String lastBad7Html;
    /**
     * Created when the cache service connects and cancelled in onStop, so a sync does not outlive
     * the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Once the cache service connects, it selects the cache file, preloads this screen's cache
     * file, and only then starts a CacheSyncTask, since the sync reads cache entries that have to
     * be loaded first.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service; the service object
            // is taken from it and cast.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadCache("Radio191245_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // owner has to be set before execute because doInBackground reads every field through
            // it.
            cacheSyncTask.owner = Radio191245.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };
    /**
     * Whether the playlist is built by the playlist manager rather than in place; it decides
     * whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set true when the activity is about to be recreated for a configuration change and reset in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Pending permission type and target are both -1 when nothing is pending. The type is 1, 2 or
     * 3 for ringtone, notification or alarm and doubles as the permission request code; the target
     * is the playlist position of the chosen track.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTarget = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * The refresh action, kept only when the options menu was built with needRefreshAction set;
     * updateRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu applies it once the item is there, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private int toolbarThemeColor = -536870913;
    /**
     * These flags decide which sound and share entries onCreateItemContextMenu adds, and the
     * matching context actions check them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private int toolbarTextColor = -536870913;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false it is removed
     * from the menu.
     */
    private boolean shareMenuShown = true;

    /**
     * Created when the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the dialog-3 error paths use it to run UI work there.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track position to auto-play, read from the AutoPlayTrack extra on a fresh start only; -1
     * means none, and it is reset to -1 after one attempt.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Toggled on each blink tick so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Blinks the elapsed time while paused: started on the Paused state and on connecting to a
     * paused service, stopped on Playing, Stopped and Preparing, where the view is also forced
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * while the service reports playing, so the ticking stops on its own when playback stops. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posts on the seek bar when it exists and on the time view otherwise;
                        // refreshPlaybackUi starts the first tick on the time view.
                        seekBar.postDelayed(this, 1000l);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000l);
                    }
                }
            }
        }
    };

    /**
     * Takes the shuffle mode from this screen's playlist first, then from the service, and falls
     * back to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * it is saved so the dialog content is rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * On connect the UI is refreshed, blinking resumes for a paused track of this playlist, the
     * playlists are reconciled, and any pending auto-play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // isPlayingCurrent means the service holds this screen's playlist, not that audio is
            // running, hence the separate Paused check.
            if ((audioService != null && isPlayingCurrent())
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is handed this screen's list without
                // auto-start.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(audioPlaylist);
                }
                if (autoPlayTrackIndex >= 0) {
                    // Plays only when the service is stopped, or paused on another playlist, so a
                    // track already playing or paused from this list is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent())) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Both auto-play triggers are cleared after one attempt whether or not
                    // playback started.
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent())) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * A color of -1 means take the color from the toolbar_theme attribute; any other value is used
     * as given. The resulting color tints the play, pause and stop images (SRC_IN keeps each
     * icon's shape) and colors the title and time text. toolbarTextColor is derived from the
     * theme's text color tinted toward that color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int toolbarTheme = ThemeUtils.getTextColor(this, toolbarThemeResId);
                toolbarThemeColor = ThemeUtils.getPrimaryColor(toolbarTheme);
            }
        } else {
            toolbarThemeColor = color;
        }
        toolbarTextColor = toolbarThemeColor;
        int toolbarTextThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTextThemeResId != 0) {
            int toolbarTextTheme = ThemeUtils.getTextColor(this, toolbarTextThemeResId);
            toolbarTextColor = ThemeUtils.getTintColor(toolbarTextTheme, toolbarThemeColor);
        }
        ImageView viewById = (ImageView) findViewById(R.id.play);
        if (viewById != null) {
            viewById.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        viewById = (ImageView) findViewById(R.id.pause);
        if (viewById != null) {
            viewById.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView viewById1 = (TextView) findViewById(R.id.track_title);
        if (viewById1 != null) {
            viewById1.setTextColor(toolbarThemeColor);
        }
        viewById1 = (TextView) findViewById(R.id.time_current);
        if (viewById1 != null) {
            viewById1.setTextColor(toolbarThemeColor);
        }
        viewById = (ImageView) findViewById(R.id.stop);
        if (viewById != null) {
            viewById.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
	}

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * Builds the share and "listening to" line. With a title, non-empty artist, album and year are
     * appended in parentheses and a remote item's URI follows; without a title the URI is used
     * alone with no details. Example: title "Song", artist "A", no album, year "1999", remote URI
     * "u" gives "Song (A, 1999) u", wrapped in the listening_to string. A null item yields the
     * string around "".
     */
    private String getNowPlayingText(AudioItem item) {
        // Get the item's current title
        String title = "";
        String album = null;
        String artist = null;
        String year = null;
        if (item != null) {
            title = item.title;
            if ((title == null) || (title.length() == 0)) {
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // Parentheses are added only when at least one detail is non-empty, so a bare
                // title stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        String nowPlayingText = getString(R.string.listening_to, title);
        return nowPlayingText;
    }

    /**
     * Remembers the request, then either sets the sound at once when storage permission is already
     * granted, or asks for it. With a rationale a yes/no dialog appears first; otherwise the
     * request goes out directly. Either way the answer arrives in onRequestPermissionsResult with
     * the type as request code, which reads the remembered target.
     */
    private void checkPermissionAndSet(int type, int id) {
        pendingPermissionType = type;
        pendingPermissionTarget = id;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is used as request code, so
                                        // onRequestPermissionsResult can map codes 1 to 3 back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(Radio191245.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing the rationale clears the pending
                                        // request so no later result acts on it.
                                        pendingPermissionType = -1;
                                        pendingPermissionTarget = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTarget = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
			// Permission has already been granted
			switch (type) {
				// Types 1, 2 and 3 match the group ids of the ringtone, notification and alarm
				// entries in the context menu.
				case 1:
					setAsSound(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(id, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is finished here, so the pending state is cleared.
			pendingPermissionType = -1;
			pendingPermissionTarget = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a max age in
	 * milliseconds; the manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter makes the receiver expand the list instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager.action.LOAD",
				null, this, Radio191245_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
				"Radio191245_playlist.json");
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called when a fetch finishes; it clears the fetch state right away and posts the UI work
	 * through mainHandler. The posted step removes the progress dialog 3, fills the track info
	 * fields, and shows dialog 2, whose contents onPrepareDialog reads from those fields.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String description = "";
					// TrackInfo2.empty() is compared by reference, so only that exact object is
					// treated as no info; then only the item title is shown and the stream section
					// is blank.
					if ((info != null) && (info != TrackInfo2.empty())) {
						String lineSep = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						// Example: item title "Station" and song title "Tune" give "Station", a
						// blank line, then "Tune", using the platform line separator.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle += lineSep + lineSep + info.getSongTitle();
						}
						// A non-zero status counts as online; the listener counts and bitrate
						// follow on separate lines.
						if (info.status != 0) {
							description = getString(R.string.metadata_status_online);
						} else {
							description = getString(R.string.metadata_status_offline);
						}
						description += lineSep + getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						description += lineSep + getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						description += lineSep + getString(R.string.metadata_max_listeners,
								info.maxListeners);
						description += lineSep + getString(R.string.metadata_bitrate,
								info.bitrate);
					} else {
						description = "";
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from lastBad7Html; onPrepareDialog uses it to decide
	 * whether a live stream needs a new StreamInfoTask.
	 */
	private boolean isNewTrackInfo(String url) {
		return (url != null) && (!url.equals(lastBad7Html));
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the
	 * service maps the name to a path and the file's existence on disk decides.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// Brings the service's playlist in line with a newly loaded or expanded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare() runs before any comparison or index lookup.
				Playlist.prepare();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service list's own index is trusted only when the item there is the item
					// the service is playing. Otherwise the playing item is searched in the new
					// list by equality, then by URI. Example: the service plays a track with URI
					// "x" that moved from position 2 to 5 in a re-expanded list, so indexOf or
					// indexOfUri returns 5.
					int newIndex = servicePlaylist.getCurrentIndex();
					if ((newIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Attempt to match by item
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								// Attempt to find a track with matching URL
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index of -1 or one outside the new list leaves its current index as it
					// was.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reconciles the cache service's per-track flags off the UI thread: download flags are matched
	 * against cached files on disk, queued items are requeued when auto-download is on, and play
	 * states follow the service. It returns whether anything changed, and onPostExecute then
	 * redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio191245 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			// Reads the owner's playlist and services from the background thread; they are the
			// activity's fields, not copies.
			Playlist currentPlaylist = owner.playlist;
			boolean updated = false;
			if ((currentPlaylist != null) && (owner.cacheService != null)) {
				boolean enabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean isMatch = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentItem;
					// Playing states are only meaningful when the service holds an equivalent
					// list; otherwise the comparison item is AudioItem.empty().
					if (isMatch) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int trackCount = owner.playlist.size();
					// The loop checks isCancelled on each step so onStop's cancel ends it early.
					for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (owner.cacheService.isDownloaded(url)) {
								CacheItem cacheItem = owner.cacheService.getItem(url);
								// An entry flagged downloaded whose file is gone, or any
								// downloaded entry while caching is disabled, loses its flag.
								if (cacheItem.downloaded) {
									if (!(enabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
										owner.cacheService.setItemDownloaded(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (enabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.cacheService.setItemDownloaded(url, true);
									} else {
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState currentState = cacheItem.state;
								// With auto-download on, QUEUED entries for downloadable non-live
								// items are queued with the service again.
								if (autoDownload && (currentState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.cacheService.queueDownload(item.uri);
									}
								} else if (((currentState == CacheItem.CacheState.PLAYING)
										|| (currentState == CacheItem.CacheState.STREAMING))
										&& (!isMatch || !isCurrentItem)) {
									owner.cacheService.setItemStatus(
											url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// For the service's current item the entry takes STREAMING or PLAYING
							// while playing and PAUSED while paused; this runs whether or not the
							// URL has a cache entry.
							if (isMatch && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the download flags are reconciled; play
					// states are left alone.
					int trackCount = owner.playlist.size();
					for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.cacheService.isDownloaded(url)) {
								// The item is marked downloaded, but does the file really exist?
								CacheItem cacheItem = owner.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (!(enabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
										owner.cacheService.setItemDownloaded(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (enabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.cacheService.setItemDownloaded(url, true);
									} else {
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.cacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground; the adapter is redrawn only when
			// something changed.
			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * From Android M on, writing system settings needs a separate user grant, which
	 * Settings.System.canWrite reports; older versions return true.
	 */
	private boolean canWriteSettings() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            // Before Marshmallow, permissions are granted at install
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, then stores its name
     * under PLAYLIST_MODE in the shared activity preferences. commit writes synchronously. The
     * toast appears only for a non-empty message, so menu calls that pass null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        // Set shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = mode;
            }
        }
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Like setShuffleMode, but the service gets the mode through its setter and the name is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // Set repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

	/**
	 * Pause shows only when the caller reports playing and the service holds this screen's
	 * playlist; in every other case play shows. Buttons are looked up lazily in case the controls
	 * were inflated late.
	 */
	private void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * The playlist goes into the manager's static shared slot before the SAVE intent is sent,
	 * because the manager reads the list from there and the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager.action.SAVE",
				null, this, Radio191245_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
				"Radio191245_playlist.json");
        Radio191245_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored; RecyclerView reports NO_POSITION as -1.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id selects the action and its item id carries the row position, which
	 * onContextItemSelected reads back. The track info entry is added only for a real item, and
	 * the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
			}
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		// Returns the activity title used for analytics
		return getString(R.string.Radio191245_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Returns the activity type used for analytics
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		// Returns true if this is a detail activity
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker with the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		// Returns true if the Toolbar is enabled on this activity
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
	 * the grant is now present, the pending sound request is retried through the storage
	 * permission step; otherwise it is dropped. Case 50 has no break, so the superclass receives
	 * this result too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
        case 50:
        {
            // Retry the pending request if the write settings permission was granted
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTarget != -1)) {
                    checkPermissionAndSet(pendingPermissionType, pendingPermissionTarget);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        }
		default: {
			super.onActivityResult(requestCode, resultCode, data);
		}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Called on a BACK key press
		super.onBackPressed();
	}
	
	/**
	 * Play hands this screen's playlist to the service and sends a play intent with the current
	 * index, or 0 without a playlist. Pause and stop only send intents. Previous and next go to
	 * the service when it holds this list and otherwise move the local cursor and redraw. The
	 * indicators toggle shuffle or cycle repeat.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
		} else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
		} else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
		} else if (id == R.id.prev) {
            if (isPlayingCurrent()) {
                // isPlayingCurrent has already checked that audioService is not null.
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
		} else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // A MANUAL advance moves the cursor without starting playback; the redraw
                    // shows the new current row.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
		} else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // counts as on and switches to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
		} else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist it
            // starts from OFF, and each step shows a toast.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
            }
		}
	}
	
	/**
	 * The item id is the playlist position set in onCreateItemContextMenu, and the group id selects
	 * the action. An id of -1 is left to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Check if the ItemId is valid
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		boolean result = true;
		int groupId = item.getGroupId();
        switch (groupId) {
        // Stores the item and shows dialog 3; onPrepareDialog for that dialog starts the fetch
        // from pendingTrackItem, and the result reaches showTrackInfo through a callback.
        case 6:
        {
            if (playlist != null) {
                AudioItem itemAtPosition = playlist.getItem(itemId);
                if (itemAtPosition != null) {
                    itemAtPosition.type.isLiveStream();
                    pendingTrackItem = itemAtPosition;
                    showDialog(3);
                }
            }
            break;
        }
        case 14:
        case 15:
        {
            playTrack(itemId);
            eventName();
            getActivityTitleForAnalytics();
            break;
        }
        // Pause and stop act only when the row is the current track of a list equivalent to the
        // service's, so another playlist's playback is not touched.
        case 16:
        {
            if ((audioService != null)
                    && (playlist != null)
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        case 17:
        {
            if ((audioService != null)
                    && (playlist != null)
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        // Resets the stored progress for the row's URL to 0. If the row is the service's current
        // track, playback stops first; the list is redrawn only when something was reset.
        case 18:
        {
            if ((audioService != null) && (playlist != null)) {
                boolean updated = false;
                if (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        String url = playlist.getItemUri(itemId);
                        cacheService.setItemProgress(url, 0);
                    }
                    updated = true;
                } else if (cacheService != null) {
                    String url = playlist.getItemUri(itemId);
                    cacheService.setItemProgress(url, 0);
                    updated = true;
                }
                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        // Setting a sound takes two grants: write-settings first, through a dialog and the system
        // screen, then storage permission in checkPermissionAndSet.
        case 1:
        {
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
					checkPermissionAndSet(1, itemId);
                } else {
                    requestWriteSettings(1, itemId);
                }
            }
            break;
        }
        case 2:
        {
            if (notificationAllowed) {
                if (canWriteSettings()) {
					checkPermissionAndSet(2, itemId);
                } else {
                    requestWriteSettings(2, itemId);
                }
            }
            break;
        }
        case 3:
        {
            if (alarmAllowed) {
                if (canWriteSettings()) {
					checkPermissionAndSet(3, itemId);
                } else {
                    requestWriteSettings(3, itemId);
                }
            }
            break;
        }
        // Shares the row's now-playing line as plain text through a chooser-less ACTION_SEND; a
        // missing item or playlist shows a toast and starts nothing.
        case 4:
        {
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem itemAtPosition = playlist.getItem(itemId);
                    if (itemAtPosition != null) {
                        String shareMessage = getNowPlayingText(itemAtPosition);
                        if (shareMessage.length() == 0) {
                            shareMessage = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        }
        // Downloads a non-live track and plays it afterwards. A PLAY intent for AudioService,
        // carrying index, playlist id, manager prefix, title and a pending intent to reload the
        // saved playlist, is wrapped in a service PendingIntent that the download fires when done.
        // IdGenerator gives each PendingIntent its own request code so they stay distinct and are
        // not merged.
        case 11:
        {
            if (playlist != null) {
                final AudioItem itemAtPosition = playlist.getItem(itemId);
                if ((itemAtPosition != null) && itemAtPosition.isDownloadable()) {
                    if (!itemAtPosition.type.isLiveStream()) {
                        int downloadId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = itemAtPosition.title;
                        Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio191245_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
                        }
                        Intent loadplaylistIntent = Radio191245_PlaylistManager.createLoadIntent(
                                this, "Radio191245_playlist.json");
                        int loadSvcRequestCode = IdGenerator.next();
                        PendingIntent loadSvcPendingIntent = PendingIntent.getService(
                                this, loadSvcRequestCode, loadplaylistIntent, 0);
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                                loadSvcPendingIntent);
                        PendingIntent playServicePendingIntent = PendingIntent.getService(
                                this, downloadId, playIntent, 0);
                        if (playServicePendingIntent != null) {
                            // A bound cache service takes the pending intent directly; otherwise a
                            // DOWNLOAD intent starts the service with the URI, autoplay set, and
                            // the same pending intent.
                            if (cacheService != null) {
                                cacheService.download(itemAtPosition.uri, false, true, playServicePendingIntent);
                            } else {
                                // Start the download service
                                Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", itemAtPosition.uri);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT",
                                        playServicePendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        }
        // Queues a download of a downloadable non-live track without playback, through the bound
        // service or a DOWNLOAD intent with autoplay off.
        case 12:
        {
            if (playlist != null) {
                AudioItem itemAtPosition = playlist.getItem(itemId);
                if ((itemAtPosition != null) && itemAtPosition.isDownloadable()) {
                    if (!itemAtPosition.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(itemAtPosition.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", itemAtPosition.uri);
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
        }
        // Cancelling needs the bound cache service; nothing happens without it.
        case 13:
        {
            if (playlist != null) {
                if (cacheService != null) {
                    AudioItem itemAtPosition = playlist.getItem(itemId);
                    if (itemAtPosition != null) {
                        cacheService.cancelDownload(itemAtPosition.uri);
                    }
                }
            }
            break;
        }
        // Deletes the track's cached file through the bound service, or through a DELETE intent
        // when it is not bound.
        case 19:
        {
            if (playlist != null) {
                AudioItem itemAtPosition = playlist.getItem(itemId);
                if (itemAtPosition != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(itemAtPosition.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", itemAtPosition.uri);
                        startService(intent);
                    }
                }
            }
            break;
        }
        default: {
			result = super.onContextItemSelected(item);
		}
		}
		
		return result;
	}
	
	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, works out
	 * auto-play, then either lets the playlist manager supply the playlist or builds it from
	 * resources, and finally loads the ad and applies theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called when activity is first created
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        int titleResId = R.string.Radio191245_activity_title;
        setToolbarTitle(titleResId);

        // Get the music controls
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            // The stub turns into the radio_controls layout; NO_ID keeps the inflated root's own
            // id, which onToolbarSwatchReady looks up as music_controls.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        // Get the recyclerView and set its layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The content layout must contain R.id.recycler, since other methods dereference
        // recyclerView without checking.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the app name id
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Read the saved instance state
        boolean wasGettingTextFile = false;
        // A dialog that was showing or a fetch that was pending marks wasGettingTextFile, which
        // later makes the playlist load with a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                wasGettingTextFile = true;
            }
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasGettingTextFile = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title goes through setTrackTitle so statusText and the view agree.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if a track should be auto-played
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play extras count only on a fresh start, so rotating the screen does not replay
            // a track.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        boolean createNonManagedPlaylist = false;
        // While the manager is already loading or expanding, no new request is sent; a PLAYLIST
        // broadcast will deliver the list, and an expansion in progress shows the refresh
        // progress.
        if (Radio191245_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio191245_track_types, R.array.Radio191245_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio191245_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio191245_track_types, R.array.Radio191245_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !wasGettingTextFile) {
                    // 86400000 ms is 24 hours, passed as the maximum age of the saved playlist.
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0);
                }
            } else {
                createNonManagedPlaylist = true;
            }
        }
        // A list that is not expandable is built from the resource arrays here, keeping the
        // current shuffle mode with repeat off, and shown at once.
        if (createNonManagedPlaylist) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio191245/radio_playlist_682680_666623_191245";
            Playlist.PlaylistExpander withResources = expander.withResources(this,
                    R.array.Radio191245_track_files, R.array.Radio191245_track_titles,
                    R.array.Radio191245_track_descriptions, R.array.Radio191245_track_types);
            withResources.source = Playlist.PlaylistSource.AUTOMATIC;
            withResources.shuffleMode = getShuffleMode();
            withResources.repeatMode = Playlist.RepeatMode.OFF;
            withResources.id = getClass().getName();
            playlist = withResources.build();

            refreshList();
        }

        // Have the music volume controls control music by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display the content ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's toolbar color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info is fetched; cancelling it
     * cancels the fetch. Dialog 2 shows the info; its view is kept in trackInfoView so
     * onPrepareDialog can fill it each time it is shown, and closing it clears showingTrackInfo.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		// Called when a dialog is requested
		Dialog dialog = null;
		switch(id) {
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // The cancel only acts while a fetch is running; otherwise the dialog just
                    // closes.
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
        }
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        default: {
			dialog = super.onCreateDialog(id);
        }
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, pins the share item to the toolbar or removes it, and keeps the
	 * refresh item only when needRefreshAction is set. Progress requested before the menu existed
	 * is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Called to create an options menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		boolean isReverseAd = false;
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
            // Remove the item
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) updateRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, isReverseAd);
    }

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
        // The fetch is cancelled and the service reference dropped so no callback or service call
        // works on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
		audioService = null;
		// Called on activity destruction
		super.onDestroy();
	}

    /**
     * Handles the options menu and falls back to the superclass whenever result is still false.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Called when a menu item is selected
		int itemId = item.getItemId();
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
		boolean result = false;
		switch(itemId) {
        case R.id.share:
        {
            String shareMessage = "";
            // The service's now-playing text is used unless it is empty or equals the no_track
            // string; a remote track's URI is appended. Without a service track the playlist's
            // current item is used. An empty message falls back to "listening to" plus the app
            // name.
            if ((audioService != null) && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }
                    shareMessage += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem currentItem = playlist.getCurrentItem();
                shareMessage = getNowPlayingText(currentItem);
            }
            if (shareMessage.length() == 0) {
                shareMessage = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent);
			result = true;
            break;
        }
		case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
		}
		// The shuffle items leave result false, so the superclass is asked as well after the mode
		// is set.
		case R.id.shuffle_mode_off: {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            break;
		}
		case R.id.shuffle_mode_on: {
            mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            break;
		}
		case R.id.repeat_mode_off: {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                result = true;
            } else {
                result = false;
            }
            break;
		}
		case R.id.repeat_mode_single: {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                result = true;
            } else {
                result = false;
            }
            break;
		}
		case R.id.repeat_mode_all: {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                result = true;
            } else {
                result = false;
            }
            break;
		}
		// The list position is saved first because re-expanding replaces the list and refreshList
		// scrolls back to the saved position.
		case R.id.refresh: {
            // Save the list position and re-expand the playlist
            saveListState();
            expandPlaylist();

            eventName();
            getActivityTitleForAnalytics();
            result = true; // Eat the event
            break;
		}
		case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
		}
		}
		if (!result) {
			// Allow the superclass to respond and return its result
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Saves the first fully visible row and playback state each time the activity pauses.
	 */
	@Override
	protected void onPause() {
		// Called before onStop()
        super.onPause();
        saveListState();
        retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the stored fields, and each section is shown only when its text is
	 * non-empty. Dialog 3 starts the right fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Called when a dialog is requested before being shown
		super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set the text
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // Need to give the ScrollView a chance to update its child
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
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // Start the task running
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;

                        // Attempt to get the stream info
                        StreamInfoTask aNewTask = new StreamInfoTask(new Radio191245RadioTrackLoadCallback(this, item));
                        trackInfoTask = aNewTask;
                        aNewTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback =
                            new Radio191245TrackInfoLoadedCallback(this, item);
                    // Assets are opened by file descriptor under the playlist's folder; other
                    // items are fetched by URI with RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String path = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give the asset path
                            // "music/a.mp3"; a null or empty folder leaves the URI alone.
                            if ((path != null) && !("".equals(path))) {
                                url = path + "/" + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio191245TrackInfoResetTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after recreation lost it, the progress dialog
                // is removed and a toast says so.
                if (mainHandler != null) {
                    mainHandler.post(new Radio191245TrackInfoErrorTask(this));
                }
            }
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called before an options menu is displayed
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound types used as request codes in checkPermissionAndSet; a granted
	 * result sets the remembered track. The pending state is cleared afterwards for every code,
	 * whether granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Handle Android 6+ permission request results
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// It is safe to do further file operations
					setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// It is safe to do further file operations
					setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// It is safe to do further file operations
					setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTarget = -1;
	}

	/**
	 * For a manager-built list, an EXPANDED status triggers a fresh expansion and a SAVED status a
	 * load with the one-day max age; other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		// Called when activity is returning from a stopped state
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio191245_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Called when returning to a previously paused activity
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated with a retained instance; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate. The pending item is saved only when a fetch is running,
	 * and the scroll position is read live from the dialog only while it is showing; otherwise the
	 * stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save the ScrollView scrollY position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services once per start, registers the three local receivers if
	 * not yet registered, and refreshes the controls. Both binds sit under the same guard, so the
	 * cache service is bound only along with the audio service.
	 */
	@Override
	protected void onStart() {
        // Called when the activity is first made visible
        super.onStart();
        // Player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the AudioService
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START",
					null, this, AudioService.class);
            // The player type extra 3 matches the playerType value this screen sets on the service
            // elsewhere.
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
	}

	/**
	 * Saves the manager-built playlist unless the manager is already saving or expanding, cancels
	 * the sync, unbinds both services, unregisters the receivers, and drops the cached title view
	 * and seek bar so they are looked up again next time.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Called before activity is no longer visible
        if (playlistExpandable &&
                !Radio191245_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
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
		// Clearing trackTitleView also makes refreshPlaybackUi set the title again after the next
		// start.
		trackTitleView = null;
		seekBar = null;
        hideRefreshAction();
	}

	/**
	 * A vibrant color of -1 leaves the controls background unchanged; the text color is passed on,
	 * and -1 there falls back to the theme.
	 */
	@Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout viewById = (LinearLayout) findViewById(R.id.music_controls);
            if (viewById != null) {
                viewById.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

	@Override
	protected void setContentView() {
		// Sets the content view for the Activity
		setContentView(R.layout.audio_main);
	}

	/**
	 * Looks up the time view lazily and skips silently when the layout has none.
	 */
	private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives until a view
     * exists or the state is saved.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Requires mounted external storage, a valid position, a non-live track and, for ringtones,
     * telephony. It then starts SetRingtoneService with the item, the playlist folder and the
     * sound type; every other case shows a toast that names the sound type where it applies.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			boolean isStream = false;
			if (playlist != null) {
				AudioItem itemAtPosition = null;
				if (playlist.isValidIndex(trackIndex)) {
					itemAtPosition = playlist.getItem(trackIndex);
				}
				if (itemAtPosition != null) {
					isStream = itemAtPosition.type.isLiveStream();
					if (!isStream) {
                        // Only the ringtone type checks telephony; notification and alarm sounds
                        // pass regardless.
                        boolean hasTelephony = (ringtoneType != RingtoneManager.TYPE_RINGTONE) || hasTelephony();
                        if (hasTelephony) {
                            // Start the sound setter service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM",
                                    itemAtPosition);
                            intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
					} else {
						String soundType = getSoundTypeName(ringtoneType);
						String msg = (getString(R.string.unable_to_set_live_stream, soundType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			String soundType = getSoundTypeName(ringtoneType);
			String msg = (getString(R.string.unable_to_set_no_external_storage, soundType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int nameId = 0;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String eventName() {
		String result = "Radio".toLowerCase() + "_event";
		return result;
	}

	/**
	 * Builds the default playlist from resources, puts it in the manager's shared slot, and sends
	 * EXPAND with the resource array ids, the file name and save-after-expanding set. The refresh
	 * item shows progress until a PLAYLIST_EXPANDED or expand error broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio191245_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio191245/radio_playlist_682680_666623_191245";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
        Radio191245_PlaylistManager.setSharedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio191245_track_files);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio191245_track_titles);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio191245_track_descriptions);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio191245_track_types);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
				"Radio191245_playlist.json");
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        updateRefreshAction();
	}

    /**
     * Creates the adapter on first use and otherwise swaps in the new list, scrolls to the saved
     * first visible row, then runs any pending auto-play. An explicit track index wins over
     * auto-play of track 0, and both fire only when the service is stopped or paused on another
     * list.
     */
    private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio191245));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
        // getPreferences is this activity's private file, separate from the shared file that
        // getActivityPreferences opens.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Go to saved scroll position
            int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayOnStart) {
                    // No pending auto-play: return early, leaving the flag as it is.
                    return;
                }
                boolean isMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }


	/**
	 * A named preferences file shared by any code that opens the same name, used for shuffle and
	 * repeat modes.
	 */
	private SharedPreferences getActivityPreferences() {
		final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev666623.app682680.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

    /**
     * True when the service's playlist matches this screen's, whatever the playback state.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
		TelephonyManager tm =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

    /**
     * Remembers the request and asks the user to allow writing system settings; yes opens the
     * system screen for this package with request code 50, which onActivityResult picks up, and no
     * or cancel drops the request.
     */
    private void requestWriteSettings(int type, int id) {
        pendingPermissionType = type;
        pendingPermissionTarget = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTarget = -1;
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTarget = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    }
                });

    }

    /**
     * Moves this playlist's cursor to the position, then asks the service to play that index. The
     * item comes from the adapter, so nothing is sent when the adapter has no item there or the
     * service is not connected.
     */
    private void playTrack(int position) {
        Intent intent;

        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
            startService(intent);

            // refreshPlaybackUi sets the title only while trackTitleView is null, so clearing it
            // here makes the new track's title appear.
            trackTitleView = null;

            // See if the audio service is bound
            if (!serviceBound) {
                // Bind to the service
                serviceBinding = true;
                // When the service is not bound yet, it is bound with the play intent, and the
                // connection callback refreshes the UI.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Updates title, elapsed time, the one-second progress tick and the play/pause buttons, but
     * only while the service holds this screen's playlist.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingCurrent()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Starts progressRunnable, which keeps reposting itself while playback lasts.
                    timeCurrentView.postDelayed(progressRunnable, 1000l);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

	private void showToast(String msg) {
		// Null or empty messages are ignored.
		if ((msg == null) || (msg.length() == 0)) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * With the menu item present its action view becomes the progress layout; without it
	 * progressWhenReady is set so onCreateOptionsMenu can show it later.
	 */
	private void updateRefreshAction() {
        boolean revealProgressWhenReady = (refreshMenuItem == null);
        if (!revealProgressWhenReady) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        progressWhenReady = revealProgressWhenReady;
	}

	/**
	 * Restores the normal refresh icon and forgets any deferred progress request.
	 */
	private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * without a button goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener buttonClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(R.string.yes, buttonClickListener)
				.setNegativeButton(R.string.no, buttonClickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}
	
	/**
	 * Follows AudioService broadcasts, ignoring all of them unless the service holds this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receive the intents sent by the AudioService and update UI where applicable
			String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws for a missing or unknown state name, so the service
                // must always send a valid one.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                case Playing:
                {
                    refreshPlaybackUi();
                    updatePlayButtons(true);
                    if ((blinker != null) && (timeCurrentView != null)) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // Stopped resets the seek bar and time, shows play, stops blinking, and blanks the
                // title unless it already shows the no_track text.
                case Stopped:
                {
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayButtons(false);
                    if ((blinker != null) && (timeCurrentView != null)) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if ((statusText != null) && !statusText.equals(getString(
                            R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                // Paused keeps the title and starts blinking the elapsed time.
                case Paused:
                    updatePlayButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    if ((blinker != null) && (timeCurrentView != null)) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                }
                // The list is redrawn after every state change so rows show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A non-empty text arriving while the
                // service is stopped blanks the title unless it already shows no_track, matching
                // the Stopped handling above.
                String title = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
		}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Follows playlist manager broadcasts. Loaded and expanded lists are adopted with repeat off
     * and the current shuffle mode, synced to the service and shown; a list that failed to load is
     * expanded instead; an expand error only hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingCurrent = false;
                // Computed before the playlist is replaced: true when the service has no playlist
                // or one matching the old list, so the new list may take its place in the service.
                isPlayingCurrent = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Radio191245_PlaylistManager.getSharedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved again at once through the shared slot.
                    savePlaylist();
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused track of this list resumes blinking after the reload.
                    if ((audioService != null) && isPlayingCurrent()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrent = false;
                isPlayingCurrent = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Radio191245_PlaylistManager.getSharedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion is over, so the refresh progress is hidden whether or not a list came
                // back.
                hideRefreshAction();
            } else if ("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager.broadcast.ERROR".equals(action)) {
                String code = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (code != null) {
                    // PlaylistStatus.valueOf throws for an unknown status name; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index, in this activity's private preferences;
     * refreshList reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItemIndex;
            firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION)
                firstVisibleItemIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Save the scroll position and player state
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

}
