/*
 * Runs a screen that lists radio stations and drives playback through a bound AudioService, with
 * per-item cache state kept by a bound AudioCacheService. The playlist is either built at once
 * from resource arrays or requested from Radio191281_PlaylistManager, whose LOAD, EXPAND and SAVE
 * results come back as local broadcasts to PlaylistManagerReceiver. Once linked, the playlist
 * field and the service share one Playlist, and AudioServiceReceiver mirrors the service's
 * playback state, position and now-playing text into the controls. onStart binds both services and
 * registers the receivers, and onStop saves, cancels the cache sync, unbinds and unregisters, so
 * the service fields can be null outside that window. Context-menu actions for sounds pass through
 * a write-settings and storage-permission flow before SetRingtoneService is started.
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

public class Radio191281 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Gets the outcome broadcasts of SetRingtoneService, which setAsSound starts. It is registered
	 * with the local broadcast manager in onStart and removed in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Neither result needs any handling here.
			if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED install the manager's playlist
	 * and link it to the service. NOT_LOADED falls back to rebuilding from resources. ERROR only
	 * needs to end the refresh spinner for a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because matches compares against
				// the old list. It is true when the service has no playlist or plays the same one,
				// so the new list goes to the service only when this screen already owned
				// playback.
				boolean linked = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Both modes are captured before the swap, since getPlaylistShuffleMode reads the
				// current playlist field first. getDefaultRepeatMode returns OFF, so a loaded list
				// starts with repeat off.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				// The manager hands its result over through a static slot rather than the intent.
				// A null result leaves the current playlist in place.
				Playlist newPlaylist = Radio191281_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Moves the service's current track index onto the new list before the adapter
					// is refreshed, so the highlighted row stays on the playing track.
					syncWithServicePlaylist(playlist);
					updatePlaylistView();

					// Save the linked playlist in case it was modified when
					// verifying cache.
					savePlaylist();

					if (linked)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCacheSyncEnabled();
					hasTimeDisplay();
					updatePlayerUi();

					// A service that is paused on this playlist restarts the blinking time
					// display, which otherwise only starts on a Paused broadcast.
					if (audioService != null && hasActivePlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}

					isAutoStartEnabled();
				}
			}
			else if ("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file exists, so the list is rebuilt from the resource arrays.
				// expandPlaylist shows the refresh spinner, and the reply arrives as
				// PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Follows the same linking steps as PLAYLIST_LOADED but without savePlaylist,
				// because expandPlaylist already asks the manager to save after expanding.
				boolean linked = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				Playlist newPlaylist = Radio191281_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					updatePlaylistView();
					if (linked)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isAutoStartEnabled();
				}

				// Runs even when no playlist came back, so the spinner does not stay up after an
				// empty expansion.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra holds a PlaylistStatus constant name. An unknown name makes
				// valueOf throw IllegalArgumentException. Only ERROR_EXPANDING has UI to undo,
				// which is the spinner started by expandPlaylist.
				String status = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors the audio service's broadcasts into the player controls and the list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Drops every broadcast while the service plays some other playlist, or none, so
			// another screen's playback never changes these controls.
			if (!hasActivePlaylist())
			{
				return;
			}

			if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
				intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name. A missing or unknown name makes
				// valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// A new track is starting: the title is shown, the pause button appears, and
					// the seek bar and time restart at zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					// The title is cleared unless it already shows the "no track" text, which
					// keeps an existing message from being wiped.
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					// Playing calls updatePlayerUi, which refreshes the time and starts the
					// once-per-second progress updater.
					case Playing:
					{
						isCacheSyncEnabled();
						hasTimeDisplay();
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// Paused shows the play button and makes the time text blink until playback
					// resumes or stops.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default:
						break;
				}
				// The rows are redrawn so each one reflects the new playback state of its item.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar is set to null in onStop and only looked up again by resetProgress. When
				// it is null, only the time text is updated.
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(formatTime(pos));
				}
				else
				{
					hasTimeDisplay();
					int pos = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(pos));
				}
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text becomes the "no track" string. While the service is
				// stopped, a non-empty text is replaced by "" whenever the screen already shows a
				// real status.
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						// Don't set the UI status text if the service was just stopped
						// but we have a current status text (because otherwise, it
						// blinks to "No track").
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
				// Service errors are shown in the title slot. A broadcast without a message
				// changes nothing.
				String msg = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-item records with files on disk and with live playback,
	 * off the UI thread. The activity field must be set before execute, as the cache connection
	 * does. The Boolean result tells onPostExecute whether the list must be redrawn. onStop
	 * cancels the task, and the loops check isCancelled between items.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio191281 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist list = activity.playlist;
			boolean changed = false;

			if (list != null && activity.audioCacheService != null)
			{
				// Both cache settings are read once per pass, so a change made mid-pass takes
				// effect on the next sync.
				boolean keepDownloaded = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// The playing item is only relevant when the service plays this playlist.
					// Otherwise AudioItem.empty() stands in for the current item.
					boolean linked = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current = (linked) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String p = item.uri;
						boolean currentItem = item.isSameAs(current);
						// A record marked downloaded keeps the flag only if caching is enabled and
						// its file exists. A record in DOWNLOADED state without the flag gets the
						// flag back when the file exists, otherwise it returns to NONE. For
						// example, with caching on and the file deleted, the flag is cleared and
						// changed becomes true.
						if (activity.audioCacheService.isDownloaded(p))
						{
							CacheItem ci = activity.audioCacheService.getItem(p);
							if (ci.downloaded)
							{
								if (!(keepDownloaded && activity.cacheFileExists(ci.fileName)))
								{
									activity.audioCacheService.setItemDownloaded(p, false);
									changed = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (keepDownloaded && activity.cacheFileExists(ci.fileName))
								{
									activity.audioCacheService.setItemDownloaded(p, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(p, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// Uses the state on the CacheItem fetched before the updates above.
							// QUEUED items are handed to the download queue only under
							// auto-download, and only when they are downloadable and not live
							// streams.
							CacheItem.CacheState itemState = ci.state;
							if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.queueDownload(item.uri);
								}
							}
							else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
									&& (!linked || !currentItem))
							{
								// A PLAYING or STREAMING mark left on a row that is not the linked
								// playlist's current track is reset to STOPPED.
								activity.audioCacheService.setItemStatus(p, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track of the linked playlist takes its mark from the
						// service: STREAMING or PLAYING while playing, PAUSED while paused. A
						// stopped service leaves the mark as it is.
						if (linked && currentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(p, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemStatus(p, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(p, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the downloaded flag and file existence
					// are reconciled. Nothing is queued, and no playback marks are set.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String p = item.uri;
						if (activity.audioCacheService.isDownloaded(p))
						{
							CacheItem ci = activity.audioCacheService.getItem(p);
							if (ci.downloaded)
							{
								if (keepDownloaded && activity.cacheFileExists(ci.fileName))
								{
									continue;
								}
								activity.audioCacheService.setItemDownloaded(p, false);
							}
							else
							{
								if (ci.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (keepDownloaded && activity.cacheFileExists(ci.fileName))
								{
									activity.audioCacheService.setItemDownloaded(p, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(p, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// True when at least one record was changed during this pass.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean modified = (Boolean) result;
			// The redraw is skipped for a cancelled task or once the list view is gone.
			if (!isCancelled() && modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isAutoStartEnabled();
		}
	}

	/**
	 * The analytics labels are a fixed type string and the localized activity title.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio191281_activity_title);
	}

	private static boolean isRadio = true;
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	/**
	 * -1 means the app name resource has not been resolved yet. onCreate resolves it, and the
	 * share actions use it for their fallback text.
	 */
	int appNameId = -1;

	private int toolbarColor;
	private int toolbarThemeColor = -536870913;
	private int accentTint = -536870913;

	/**
	 * Null until cacheConnection connects. Several menu actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	private AudioService audioService;

	/**
	 * onStart binds only when both flags are false, and playTrack binds only when not yet bound,
	 * so a pending bind is not repeated.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Links this screen to the audio service once bound. A service with a non-empty matching
	 * playlist is adopted, so both sides share the service's instance. An empty service is given
	 * this screen's playlist. A service holding another non-empty list is left alone. Any pending
	 * auto-play is then tried once.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service that get() may return as null, which
			// is why audioService is null-checked below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			hasTimeDisplay();
			updatePlayerUi();
			if (audioService != null && hasActivePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						// Link the existing audio service to the UI.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isAutoStartEnabled());
						isAutoStartEnabled();

						AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioListAdapter != null)
						{
							audioListAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Link the empty audio service to the UI.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isAutoStartEnabled());
				}
				isAutoStartEnabled();

				// A track requested by the launch intent wins over auto-play of the first track.
				// Because && binds tighter than ||, play starts when the service is stopped, or
				// when it is paused on a different playlist. If it is paused on this playlist
				// nothing starts, but both flags are still cleared so the attempt is not repeated.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart)
				{
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * On connect, selects the shared cache data file, preloads this screen's own cache file and
	 * starts a fresh CacheSyncTask. That task is cancelled in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadCache("Radio191281_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio191281.this;
			cacheSyncTask.execute();
			isAutoStartEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// A lost connection also drops the pending cache session.
			cacheRequest = null;
			isAutoStartEnabled();
		}
	};

	/**
	 * Local broadcasts stay inside this app's process. The three receivers are registered and
	 * unregistered through this manager.
	 */
	private LocalBroadcastManager broadcastManager;

	protected LinearLayoutManager layoutManager;

	/**
	 * The list shown by the adapter. After linking it can be the same object the service plays, so
	 * changes to it reach the service.
	 */
	private Playlist playlist;
	/**
	 * True only on a fresh launch that did not come from a notification. It is cleared after the
	 * first auto-play attempt.
	 */
	private boolean autoPlayOnStart;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created with the activity, so posted runnables run on the UI thread. Track info results are
	 * posted through it.
	 */
	private final Handler uiHandler = new Handler();
	private boolean timeBlinkVisible = false;
	private TextView timeText;
	private SeekBar seekBar;
	private TextView titleText;
	/**
	 * The last text passed to setTrackTitle. It is saved and restored with the instance state and
	 * compared with the "no track" string by the receivers.
	 */
	private String statusText;
	private CacheSession cacheRequest;
	/**
	 * Compared with a stream URL in hasNewHtml, and saved across recreation under the LastBad7Html
	 * key.
	 */
	volatile String lastHtml;
	protected RecyclerView recyclerView;

	private View trackInfoView;
	/**
	 * Track info dialog state: the section texts, scroll offset, item being looked up and running
	 * lookup task. All of it except the task is kept across recreation through the instance
	 * bundle.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Decides whether the options menu keeps its refresh item. It is set when the playlist comes
	 * from the expandable path.
	 */
	private boolean needRefreshAction;

	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Set when a refresh spinner is requested before the menu exists. onCreateOptionsMenu applies
	 * it once the refresh item is available.
	 */
	private boolean progressWhenReady;

	/**
	 * The sound type and row position waiting on a permission step. -1 means nothing is pending.
	 * They survive the dialog, the system permission request and the settings screen.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTarget = -1;

	/**
	 * These flags gate the context-menu entries. With the values shown, ringtone, notification and
	 * alarm entries are not offered, while track info and share are.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private int displayRotation = -1;

	/**
	 * Fixed feature switches. isAutoStartEnabled's false is what the service connection passes to
	 * setAutoStart.
	 */
	private static boolean isCacheSyncEnabled()
	{
		return false;
	}

	private static boolean hasTimeDisplay()
	{
		return true;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isAutoStartEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * A single Toast is reused, so a new message replaces the one on screen rather than queueing
	 * behind it. Null or empty messages are ignored.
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

	private Toast toast = null;

	/**
	 * Called when a track info lookup finishes. It clears the task references at once, then on the
	 * UI thread closes the progress dialog, fills the fields, resets the scroll and opens the
	 * track info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With real station data, the title becomes the item title, a blank line and the song title.
	 * For example, "Jazz FM" and "Song A" give "Jazz FM\n\nSong A". The listener and bitrate
	 * figures are joined line by line into the shoutcast section. The empty marker from
	 * TrackInfo2.empty() is compared by reference.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		String shoutcast;
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			String newline = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// A non-zero status counts as online.
			String status = getString((trackInfo.status != 0) ?
				R.string.metadata_status_online : R.string.metadata_status_offline);

			shoutcast = status + newline +
				getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + newline +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + newline +
				getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + newline +
				getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared, so onPrepareDialog hides those three sections. The
		// description comes from the item itself.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False for a null URL or one equal to lastHtml. onPrepareDialog starts a fresh stream lookup
	 * only when this returns true.
	 */
	private boolean hasNewHtml(String html)
	{
		if (html == null || html.equals(lastHtml))
		{
			return false;
		}
		return true;
	}

	/**
	 * False while the cache service is unbound or the name is empty. Otherwise the name is
	 * resolved to a path by the cache service and checked on disk.
	 */
	private boolean cacheFileExists(String filePath)
	{
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * The pause button is shown only while playing a playlist this screen owns, and the play
	 * button in every other case. Missing views are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && hasActivePlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Builds share text. A title gets a bracket of whichever of album, artist and year are
	 * non-empty: "Song", album "A" and year "1999" give "Song (A, 1999)". Remote items also get
	 * their URI appended. Without a title, the URI alone is used. The result is wrapped in the
	 * listening_to string.
	 */
	private String formatTrackText(AudioItem item)
	{
		String trackText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				trackText = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					trackText += " (";
					if (hasAlbum)
					{
						trackText += album;
						if (hasArtist)
						{
							trackText += ", " + artist;
						}
						if (hasYear)
						{
							trackText += ", " + year;
						}
					}
					else if (hasArtist)
					{
						trackText += artist;
						if (hasYear)
						{
							trackText += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackText += year;
					}
					trackText += ")";
				}

				if (item.isRemote())
				{
					if (trackText.length() > 0)
					{
						trackText += " ";
					}
					trackText += item.uri;
				}
			}
			else
			{
				String filePath = item.uri;
				if (filePath != null && filePath.length() > 0)
				{
					trackText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Stores the pending pair first so the permission callbacks can finish the job. Without
	 * storage write permission, it shows a rationale dialog or requests at once, using the menu
	 * type as the request code, and returns. With permission, menu types 1, 2 and 3 map to sound
	 * types 1, 2 and 4, which getSoundTypeName names ringtone, notification and alarm.
	 */
	private void setSoundWithPermission(int type, int targetPosition)
	{
		pendingPermissionType = type;
		pendingPermissionTarget = targetPosition;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio191281.this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
								pendingPermissionType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining clears the pending pair, so a later permission result or
							// settings return does nothing.
							pendingPermissionType = -1;
							pendingPermissionTarget = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTarget = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					type);
			}
			return;
		}

		switch (type)
		{
		case 1:
			setAsSound(pendingPermissionTarget, 1);
			break;

		case 2:
			setAsSound(pendingPermissionTarget, 2);
			break;

		case 3:
			setAsSound(pendingPermissionTarget, 4);
			break;

		default:
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionTarget = -1;
	}

	/**
	 * Asks before opening the system write-settings screen for this package. Request code 50 is
	 * matched in onActivityResult, which resumes with setSoundWithPermission.
	 */
	private void requestWriteSettingsThenSet(int type, int targetPosition)
	{
		pendingPermissionType = type;
		pendingPermissionTarget = targetPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
					startActivityForResult(intent, 50);
					break;
				}

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTarget = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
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
	 * The same listener serves both buttons, and it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * If the service holds a different but matching Playlist object, the service's current track
	 * is carried over. The service's index is kept when it still points at the service's current
	 * item. Otherwise the item is looked up in the new list, first as an item and then by URI. For
	 * example, if it is found at 5, the new list's index becomes 5. A non-matching service
	 * playlist makes the method return without handing over.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (servicePlaylist != newPlaylist)
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// Carry the service's current track over to the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list also takes the service's playback state, which savePlaybackState
				// later stores.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for a ringtone, that telephony is present. Only then does
	 * it start SetRingtoneService with the item, folder and type. Each failure shows a long toast
	 * instead.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only sound types 1, 2 and 4. Any other value throws, so callers must map menu types
	 * first.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
		case 1:
			resId = R.string.ringtone;
			break;

		case 2:
			resId = R.string.notification_sound;
			break;

		case 4:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Row index from the AutoPlayTrack extra on a fresh launch, or -1 when none. Auto-play clears
	 * it after one attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Inflates the radio controls into the stub, wires the buttons and the list, and restores the
	 * saved state. It then either asks the playlist manager for the list or builds it at once from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio191281_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 leaves the inflated layout root with its own id instead of the stub's.
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean restoringTrackInfo;
		if (bundle != null)
		{
			// A lookup that was still running when the activity was recreated also counts as
			// restoring track info.
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastHtml = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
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
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// Only a fresh launch honours AutoPlayTrack, so recreation after rotation does not
			// start the track again.
			autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		autoPlayOnStart = bundle == null && !fromNotification;

		// While the manager is already loading or expanding, no new request is sent, because its
		// broadcast will deliver the list. Flags are recomputed only on a fresh launch, and the
		// spinner resumes if an expansion is running.
		if (!Radio191281_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio191281_track_types, R.array.Radio191281_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours. That is the maximum age passed normally, and 0 is
				// passed while the track info dialog is shown or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable lists are built synchronously from four parallel resource arrays,
				// with the current shuffle mode, repeat off and the class name as the playlist id.
				Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
				e.path = "Radio191281/radio_playlist_682680_666623_191281";
				Playlist.PlaylistExpander tracks = e.withResources(this, R.array.Radio191281_track_files,
					R.array.Radio191281_track_titles,
					R.array.Radio191281_track_descriptions,
					R.array.Radio191281_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				updatePlaylistView();
			}
		}
		else
		{
			if (bundle == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio191281_track_types, R.array.Radio191281_track_files);
			}
			if (Radio191281_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// The hardware volume keys adjust the stream given here while this activity is in front.
		setVolumeControlStream(3);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 tells applyToolbarTheme to derive the tint from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * The share item becomes an action when enabled and is removed otherwise. The refresh item is
	 * kept only when needRefreshAction is set, and it is remembered so the show and hide progress
	 * methods can swap its action view. A spinner requested earlier is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem i = menu.findItem(R.id.share);
			if (i != null)
			{
				i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (i != null)
				{
					i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					i.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each entry's group id encodes the action and its item id carries the row position.
	 * onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the row position. A -1 id, and any group not handled below, goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId)
		{
		default:
			return super.onContextItemSelected(item);

		// Opening progress dialog 3 is what starts the lookup, because onPrepareDialog reads
		// pendingTrackItem.
		case 6:
		{
			if (playlist != null)
			{
				AudioItem ai = playlist.getItem(itemId);
				if (ai != null)
				{
					boolean isLive = ai.type.isLiveStream();
					pendingTrackItem = ai;
					showDialog(3);
				}
			}
			return true;
		}

		// Write-settings access is obtained first and storage permission second. Each step resumes
		// the chain when it is granted.
		case 1:
		{
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(1, itemId);
				}
				else
				{
					requestWriteSettingsThenSet(1, itemId);
				}
			}
			return true;
		}

		case 2:
		{
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(2, itemId);
				}
				else
				{
					requestWriteSettingsThenSet(2, itemId);
				}
			}
			return true;
		}

		case 3:
		{
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(3, itemId);
				}
				else
				{
					requestWriteSettingsThenSet(3, itemId);
				}
			}
			return true;
		}

		// Share text comes from formatTrackText, with the app name as a fallback. Missing playlist
		// or item cases show a toast instead.
		case 4:
		{
			if (shareAllowed)
			{
				Intent sendIntent = null;
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(itemId);
					if (ai != null)
					{
						String text = formatTrackText(ai);
						if (text.length() == 0)
						{
							String appName = AppInfo.getAppName(this, appNameId);
							text = getString(R.string.listening_to, appName);
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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
				if (sendIntent != null)
				{
					startActivity(sendIntent);
				}
			}
			return true;
		}

		// Downloads the item and then plays it. A PLAY intent for the audio service carries the
		// index, playlist id, manager prefix, title and a pending reload of the saved playlist. It
		// is wrapped in a PendingIntent that the cache service fires after the download. Each
		// PendingIntent gets a fresh IdGenerator request code, so they are not merged with each
		// other.
		case 11:
		{
			if (playlist != null)
			{
				AudioItem ai = playlist.getItem(itemId);
				if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
				{
					int actionRequestCode = IdGenerator.next();
					Playlist p = playlist;
					String title = ai.title;

					Intent play = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);
					play.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", itemId);
					play.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
					if (p != null)
					{
						play.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", p.id);
					}

					play.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191281_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						play.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
					}

					Intent playlistLoadIntent = Radio191281_PlaylistManager.createLoadIntent(this, "Radio191281_playlist.json");
					play.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

					PendingIntent playAudioPendingIntent = PendingIntent.getService(this, actionRequestCode, play, 0);
					if (playAudioPendingIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// When bound, the cache service is called directly. Otherwise the same request
					// is sent as a DOWNLOAD intent carrying the autoplay PendingIntent.
					if (audioCacheService != null)
					{
						audioCacheService.download(ai.uri, false, true, playAudioPendingIntent);
					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", ai.uri);
						intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", playAudioPendingIntent);
						startService(intent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		}

		// Queues the download without playing. Live streams and non-downloadable items are
		// skipped.
		case 12:
		{
			AudioItem ai;
			if (playlist != null && (ai = playlist.getItem(itemId)) != null && ai.isDownloadable() && !ai.type.isLiveStream())
			{
				if (audioCacheService != null)
				{
					audioCacheService.queueDownload(ai.uri);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", ai.uri);
					intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;
		}

		// Cancelling requires a bound cache service, and there is no intent fallback here.
		case 13:
		{
			AudioItem ai;
			if (playlist != null && audioCacheService != null && (ai = playlist.getItem(itemId)) != null)
			{
				audioCacheService.cancelDownload(ai.uri);
			}
			return true;
		}

		case 14:
		case 15:
		{
			playTrack(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}

		// Pause and stop act only on the row that is the current track of the playlist the service
		// is playing. Auto start is turned off first.
		case 16:
		{
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(itemId))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
				return true;
			}
			return true;
		}

		case 17:
		{
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(itemId))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
				return true;
			}
			return true;
		}

		// Resets the saved progress of the row to 0. For the current track of the linked playlist,
		// playback is stopped first, and the list is redrawn when something changed.
		case 18:
		{
			if (audioService != null && playlist != null)
			{
				boolean isCurrent = (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(itemId);
				boolean playlistUpdated = false;
				if (isCurrent)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
					}
					playlistUpdated = true;
				}
				else
				{
					if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						playlistUpdated = true;
					}
				}
				if (playlistUpdated)
				{
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
					{
						a.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		}

		// Deletes the cached file directly when bound, otherwise through a DELETE intent.
		case 19:
		{
			AudioItem ai;
			if (playlist != null && (ai = playlist.getItem(itemId)) != null)
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(ai.uri);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", ai.uri);
					startService(intent);
				}
			}
			return true;
		}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A running lookup is cancelled so its callback does not show a dialog for a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items that leave result false also reach the superclass. That includes both shuffle items
	 * and repeat items picked while no playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
		case R.id.share:
		{
			// The share text is the service's now-playing text plus the URI of a remote current
			// item. Without a current track in the service, it falls back to the playlist's
			// current item, then to "listening to" the app name.
			String nowPlaying = "";
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track)))
				{
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}
				AudioItem ai = audioService.getCurrentItem();
				if (ai != null && ai.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += ai.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlaying = formatTrackText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0)
			{
				String appName = AppInfo.getAppName(this, appNameId);
				nowPlaying = getString(R.string.listening_to, appName);
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(sendIntent);

			result = true;
			break;
		}

		case R.id.stop:
			if (audioService != null)
			{
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		// The list position is saved before the rebuild, because updatePlaylistView scrolls back
		// to the saved index when the new list arrives.
		case R.id.refresh:
		{
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		}

		default:
			break;
		}

		if (!result)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the list position and playback state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist is handed to the manager through
	 * its static slot before the service starts.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.action.SAVE", null, this, Radio191281_PlaylistManager.class);
		i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191281_playlist.json");
		Radio191281_PlaylistManager.setLoadedPlaylist(playlist);
		startService(i);
	}

	/**
	 * Needs both an adapter item at the position and a bound service. It hands the playlist to the
	 * service and starts PLAY at that index. titleText is reset so updatePlayerUi fetches the
	 * title again. If not bound yet, the service is bound with the same intent, and the connection
	 * refreshes the UI.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem trackItem = (audioListAdapter != null) ? audioListAdapter.getItem(position) : null;
		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
			startService(i);

			titleText = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	/**
	 * True when the service is bound and plays a playlist matching this screen's list. Most
	 * service-driven UI updates depend on it.
	 */
	private boolean hasActivePlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Updates the position once and reschedules itself every 1000 ms through a view while the
	 * service is playing. It stops by not rescheduling. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(formatTime(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					hasTimeDisplay();
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setCurrentTimeText(formatTime(pos));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeText.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * A negative position, such as a row with no adapter position, is ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Does nothing unless this screen's playlist is the active one. The title is fetched only when
	 * the title view has not been looked up yet.
	 */
	private void updatePlayerUi()
	{
		if (audioService != null && hasActivePlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (titleText == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				setCurrentTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying() && timeText != null)
				{
					timeText.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The time view is looked up on first use and again after onStop clears the reference.
	 */
	private void setCurrentTimeText(String timeString)
	{
		if (timeText == null)
		{
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null)
		{
			timeText.setText(timeString);
		}
	}

	/**
	 * The text is kept in statusText even when the view is missing, so it can be saved and shown
	 * later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleText == null)
		{
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null)
		{
			titleText.setText(title);
		}
	}

	/**
	 * The time text is made visible again, because a stopped blink could leave it hidden.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && timeText != null)
		{
			blinkTimer.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Binds the audio and cache services together when neither bound nor binding, and registers
	 * the three receivers. The UI is then refreshed from whatever service is already bound.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter iF = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
			iF.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iF.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
			iF.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
			iF.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, iF);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter rF = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
			rF.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
			rF.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, rF);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter pF = new IntentFilter("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pF.addAction("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pF.addAction("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pF.addAction("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pF.addAction("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.ERROR");
			pF.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, pF);
			}
		}

		updatePlayerUi();
	}

	/**
	 * An expandable playlist is saved unless the manager is busy saving or expanding. Then the
	 * sync task is cancelled, both services are unbound, and the receivers are removed. View
	 * references are dropped so they are looked up again on return.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio191281_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleText = null;
		seekBar = null;
		hideRefreshProgress();
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The request code is the menu type passed by setSoundWithPermission, and it maps to sound
	 * types 1, 2 and 4. The pending pair is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionTarget, 1);
			}
			break;
		}

		case 2:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionTarget, 2);
			}
			break;
		}

		case 3:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionTarget, 4);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionTarget = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system "modify system settings" screen.
		if (requestCode == 50)
		{
			// Re-entering setSoundWithPermission now checks storage permission. Without write
			// access, the pending request is dropped.
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionTarget != -1)
				{
					setSoundWithPermission(pendingPermissionType, pendingPermissionTarget);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTarget = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dialog 2 shows track info, and its OK or cancel clears showingTrackInfo. Dialog 3 is the
	 * indeterminate progress shown during a lookup. Cancelling it stops the task and removes the
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialog)
	{
		switch (dialog)
		{
		case 2:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface d, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface d)
				{
					showingTrackInfo = false;
				}
			}).create();
		}

		case 3:
		{
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface d)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			return pd;
		}

		default:
			return super.onCreateDialog(dialog);
		}
	}

	/**
	 * Dialog 2 is refilled each time it is shown. Each empty section has its heading, divider and
	 * text hidden. The saved scroll offset is applied in a posted runnable, after the description
	 * has been laid out.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2:
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					String title = (trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
						getString(R.string.track_has_no_title) : trackInfoTitle;
					titleTextView.setText(title);
				}

				View v = trackInfoView.findViewById(R.id.artist_heading);
				View l = trackInfoView.findViewById(R.id.artist_line);
				TextView t = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (l != null)
					{
						l.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (l != null)
					{
						l.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				l = trackInfoView.findViewById(R.id.album_line);
				t = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (l != null)
					{
						l.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (l != null)
					{
						l.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				l = trackInfoView.findViewById(R.id.year_line);
				t = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (l != null)
					{
						l.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (l != null)
					{
						l.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				l = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (l != null)
					{
						l.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (l != null)
					{
						l.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				l = trackInfoView.findViewById(R.id.description_line);
				t = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (l != null)
					{
						l.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (l != null)
					{
						l.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
			}
			return;
		}

		// Starts the lookup for the pending item. A live stream is queried with StreamInfoTask
		// only when its URL differs from lastHtml, otherwise empty info is shown. An asset is read
		// through its file descriptor. Anything else goes to RemoteInfoTask by URI.
		case 3:
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					String url = item.uri;
					if (hasNewHtml(url))
					{
						pendingTrackItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new RadioLoadListener(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { url });
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingTrackItem = item;
				TrackInfoCallback callback = new RadioInfoCallback(this, item);
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try
					{
						String trackFile = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Assets sit under the playlist folder when one is set. For example,
						// folder "radio" and uri "a.mp3" open "radio/a.mp3".
						String trackPath = (folder != null && !"".equals(folder)) ? folder + "/" + trackFile : trackFile;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackPath) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new RadioShowTrackRunnable(this, item));
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}

			// With no item to look up, close the progress dialog after it has been shown and say
			// so in a toast.
			if (uiHandler != null)
			{
				uiHandler.post(new RadioTrackInfoErrorRunnable(this));
			}
			return;
		}

		default:
			break;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the playlist, then stores it under REPEAT_MODE. commit
	 * writes synchronously. A non-empty message is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null)
		{
			SharedPreferences.Editor editor = audioPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on this screen's list and on the service's list, which can be the same object
	 * once linked, and stores it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null)
		{
			SharedPreferences.Editor editor = audioPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private Playlist.ShuffleMode getPlaylistShuffleMode()
	{
		// The mode comes from the playlist, else from the service, else SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when it has no usable
	 * saved file. The max age bounds how old that file may be.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent i = new Intent("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.action.LOAD", null, this, Radio191281_PlaylistManager.class);
		i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191281_playlist.json");
		i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * Seeds the manager's static slot with a playlist built from the path, modes and id, and
	 * passes the four resource array ids. The manager saves after expanding. The spinner stays
	 * until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191281_PlaylistManager.class);
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
		e.path = "Radio191281/radio_playlist_682680_666623_191281";
		e.source = Playlist.PlaylistSource.AUTOMATIC;
		e.shuffleMode = getPlaylistShuffleMode();
		e.repeatMode = Playlist.RepeatMode.OFF;
		e.id = getClass().getName();
		Radio191281_PlaylistManager.setLoadedPlaylist(e.build());
		i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191281_track_files);
		i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191281_track_titles);
		i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191281_track_descriptions);
		i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191281_track_types);
		i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191281_playlist.json");
		i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, then scrolls to the saved listIndex.
	 * With both a playlist and a bound service, it runs the same one-time auto-play as the service
	 * connection. Whichever of the two sees both first starts play.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191281));
		}
		else
		{
			AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (audioListAdapter != null)
			{
				audioListAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(0);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean linked = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !linked)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayOnStart)
				{
					// This return skips clearing autoPlayOnStart, which is already false on this
					// path.
					return;
				}
				boolean linked = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !linked)
				{
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * The first completely visible row, or 0 when none is, is stored with the playlist's player
	 * state and current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Below API 23 there is no runtime check, so write access is assumed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. A phone type of NONE means no
	 * telephony, so ringtones are refused.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * On return to an expandable list, an EXPANDED status triggers a fresh expansion. A SAVED
	 * status reloads the file with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus status = Radio191281_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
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
	 * Marks that the activity is being recreated for a configuration change. onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the view only while the dialog is showing. Otherwise
	 * the last stored value is not written to the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private MenuItem refreshMenuItem;

	/**
	 * Removes the spinner action view and cancels any spinner still waiting for the menu.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Puts the spinner layout on the refresh item when the menu exists.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else
		{
			// The menu isn't ready yet; start the progress once it is.
			progressWhenReady = true;
		}
	}

	/**
	 * Each tick flips the time text between visible and invisible. stopBlinking stops the timer
	 * and leaves it visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeText != null)
			{
				if (timeBlinkVisible)
				{
					timeText.setVisibility(View.VISIBLE);
				}
				else
				{
					timeText.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * A colour of -1 leaves the controls background unchanged. The tint is always passed on to
	 * applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int c, int tint)
	{
		if (c != -1)
		{
			toolbarColor = c;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(tint);
	}

	/**
	 * A tint of -1 is derived from the toolbar theme's text colour when a theme is set. Otherwise
	 * the previous toolbarThemeColor is kept. That colour then tints the play, pause and stop
	 * icons and the title and time texts.
	 */
	private void applyToolbarTheme(int tint)
	{
		if (tint == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				tint = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, theme));
				toolbarThemeColor = tint;
			}
		}
		else
		{
			toolbarThemeColor = tint;
		}

		accentTint = toolbarThemeColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			accentTint = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, theme), toolbarThemeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(toolbarThemeColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(toolbarThemeColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Play hands the playlist to the service and starts at its current index, or 0. Prev and next
	 * go through the service when this playlist is active, otherwise they only move the local
	 * index and redraw. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (hasActivePlaylist())
				{
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, Radio191281.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Radio191281.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (hasActivePlaylist())
				{
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, Radio191281.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Radio191281.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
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

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
}
