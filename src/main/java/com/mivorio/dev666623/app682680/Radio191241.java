/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService keeps per-track download and play records. The playlist is either
 * built at once from resource arrays or loaded and expanded by the playlist manager service, whose
 * answers come back as local broadcasts to PlaylistManagerReceiver; that receiver swaps in the new
 * Playlist and points the audio service at it. Player state, position, title and error broadcasts
 * reach AudioServiceReceiver, which updates the seek bar, time text, title and play/pause buttons.
 * onStart binds both services and registers the receivers, and onStop saves, cancels the cache
 * sync task, unbinds and unregisters, so the service fields are only usable between the two.
 * Context menu commands, the track info dialogs and the ringtone permission flow keep their
 * request in shared pending fields across dialogs, settings screens and permission callbacks.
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
 * Handles its own control button clicks and, through the adapter's two listener interfaces, row
 * taps and row context menus, so all user input on the list ends up in methods of this activity.
 */
public class Radio191241 extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Set in onCreate and used to register receivers in onStart and unregister them in onStop, so
	 * it must exist before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers only when the field is null, and onStop unregisters and clears it, so a
	 * repeated onStart never registers twice.
	 */
	private Radio191241.AudioServiceReceiver audioServiceReceiver;
	private Radio191241.SetRingtoneReceiver setRingtoneReceiver;
	private Radio191241.PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * A new task is made each time the cache service connects; onStop cancels and drops it.
	 */
	private Radio191241.CacheSyncTask cacheSyncTask;

	// References for the track info dialog
	private View trackInfoView;
	/**
	 * These fields hold what the track info dialog shows, so onPrepareDialog can refill the view
	 * and onSaveInstanceState can carry the text and scroll offset across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Members for getting track info
	AudioItem pendingItem;
	/**
	 * The lookup that is running for the progress dialog; it is set when dialog 3 is prepared and
	 * cleared when the result is shown, the dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	volatile String lastBadHtml;		// stream whose info could not be loaded last time

	/**
	 * When true, the playlist comes from the playlist manager, is saved in onStop and is reloaded
	 * or re-expanded in onRestart; when false it is built directly from the resource arrays in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification; whichever of the audio
	 * connection callback or refreshPlaylistView first has both a playlist and a service makes the
	 * play decision and clears it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when a configuration-change instance is retained and reset in onPause.
	 */
	private boolean retainingInstance;

	// Controls for playlist
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	private boolean startProgressWhenReady;		// Need to start refresh animation when menu item is created
	private boolean refreshNeeded;				// Whether the refresh action is shown

	/**
	 * True while the track info dialog is meant to be showing; its OK and cancel handlers clear
	 * it, and a saved true value makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	// Members for UI
	private Playlist playlist;

	// Members for cache
	private CacheSession cacheRequest;

	// Members for music controls
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily; trackTitleView and seekBar are cleared in onStop, and
	 * trackTitleView also in playTrackAt, so the next use looks them up again.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Background color from onToolbarSwatchReady, also applied to the music controls row.
	 */
	private int toolbarColor;
	/**
	 * This is -1 as an int, so onCreate always looks up the app name id.
	 */
	int appNameId = 0xFFFFFFFF;
	/**
	 * Holds the requested sound kind, 1 ringtone, 2 notification or 3 alarm, and doubles as the
	 * storage permission request code; -1 means no request is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Holds the track index of the pending sound request, not a RingtoneManager type; -1 means
	 * none.
	 */
	private int pendingSoundType = -1;
	/**
	 * The last text passed to setTrackTitle; it is saved in instance state and compared to the
	 * no_track string to decide whether the title may be blanked.
	 */
	private String statusText;

	// State info for sound player
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a new message replaces the text of the toast already on screen
	 * instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Defaults used until setThemeColors runs at the end of onCreate.
	 */
	private int currentColor = 0xDFFFFFFF;
	private int themedColor = 0xDFFFFFFF;

	// Service-related
	private AudioService audioService;			// Player service
	/**
	 * serviceBinding is set before bindService so a second onStart before the connection callback
	 * does not bind again; serviceBound is set only once the service has connected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// Options controlling how items behave in context menu
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInActionBar = true;

	// Toggles the visibility of the current time
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the time text between visible and invisible; it runs while playback is
	 * paused, and every other state stops it and forces the text visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created on the thread that builds the activity, so runnables posted from lookup callbacks
	 * run on the UI thread where dialogs may be changed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	// For updating current position
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	// For auto playing a particular track in the list
	private int autoPlayTrack = -1;

	/**
	 * Broadcast receiver for audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless this activity's playlist matches the service's, so a
		 * service playing some other playlist never changes this screen's controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateText = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
				intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or is not a PlaybackState
				// constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					case Stopped:
						// The seek bar is cleared in onStop, so it is looked up again before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked on stop only when it shows real text, so the
						// no_track placeholder stays in place.
						if (statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// updatePlaybackUi restarts the once-a-second position updates for the
						// track that started.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Paused keeps the last position on screen and starts the blinker so the
						// time text flashes.
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
				}

				// Rows show each item's playing state, so the whole list is redrawn after any
				// state change; recyclerView is set in onCreate and used here without a check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder; otherwise, if the
				// service is already stopped and a real title is showing, the late update is
				// turned into an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					// Don't show if have gotten an intermediate update while stopping either before
					// or as part of setting new track
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(intentAction)) {
				// Errors replace the title text; a broadcast without a message is ignored.
				String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");

				// Just set playing status to error info
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Broadcast receiver for playlist management service
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receives the playlist manager's results for load, expand, save and error requests
		 * started by loadPlaylist, expandPlaylist and savePlaylist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev666623.app682680.Radio191241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Remember whether the audio service was using the existing play list (or none), so
				// that it can be pointed at the new play list afterwards.
				boolean serviceUsingInitialPlaylist = false;
				// Decided before the playlist is replaced: true when the service has no playlist
				// or one matching the current one. It can only be true when audioService is
				// non-null, which the later setPlaylist call relies on.
				if (audioService != null) {
					if (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)) {
						serviceUsingInitialPlaylist = true;
					}
					else {
						serviceUsingInitialPlaylist = false;
					}
				}

				// Repeat is reset to OFF on every load, while shuffle is read from the playlist
				// that is still current, so the user's shuffle choice carries over to the loaded
				// playlist.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio191241_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// Set playlist and remember repeat/shuffle mode
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copies the service's current track position and player state into the new
					// playlist before the list is redrawn.
					synchronizeServicePlaylist(playlist);

					// Update list and saved version (in case it was previously missing or stale)
					refreshPlaylistView();
					savePlaylist();

					// If service was pointing at the old playlist, then make it point to
					// the new playlist.
					if (serviceUsingInitialPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// A service that is paused on this playlist gets the blinking time text back
					// after the reload.
					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() ==
						AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev666623.app682680.Radio191241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// Expand any automatic playlists (normal when doing first run)
				expandPlaylist();
			}
			else if ("com.mivorio.dev666623.app682680.Radio191241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			}
			else if ("com.mivorio.dev666623.app682680.Radio191241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Same steps as a load, without the save, since the expand request already asks
				// the manager to save afterwards; the refresh animation stops whether or not a
				// playlist came back.
				boolean serviceUsingInitialPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)) {
						serviceUsingInitialPlaylist = true;
					}
					else {
						serviceUsingInitialPlaylist = false;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio191241_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Set playlist and remember repeat/shuffle mode
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					synchronizeServicePlaylist(playlist);

					// Update list
					refreshPlaylistView();

					// Change service back to point to playlist only if it was pointing there
					if (serviceUsingInitialPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev666623.app682680.Radio191241.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// This local shadows the field, so the activity's statusText is left unchanged.
				String statusText = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING stops the
					// refresh animation, other errors leave it running.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					if (status == PlaylistStatus.ERROR_EXPANDING) {
						stopRefreshAnimation();
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			}
			else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Background task for synchronizing cache state with the playlist
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the owner's playlist and both services
		 * from the background thread.
		 */
		Radio191241 owner;

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean changes = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				// Get options for synchronization
				boolean purgeOldItems = CacheSettings.isCacheEnabled();
				boolean autoFillQueue = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// When this playlist is not the one playing, the current item is
					// AudioItem.empty(), and the playing-state steps below are skipped because
					// playlistIsBeingPlayed is false.
					boolean playlistIsBeingPlayed = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentItem = playlistIsBeingPlayed ? owner.audioService.getCurrentItem() :
						AudioItem.empty();

					int totalItems = owner.playlist.size();
					for (int trackIndex = 0; trackIndex < totalItems && !isCancelled(); trackIndex++) {
						AudioItem item = owner.playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							boolean itemIsCurrent = item.isSameAs(currentItem);

							// Example: a record marked downloaded whose file is gone is set to not
							// downloaded; a record in DOWNLOADED state but not marked downloaded
							// becomes downloaded if the file exists and caching is on, otherwise
							// NONE. Both count as a change.
							if (owner.audioCacheService.isDownloaded(uri)) {
								// PURGE OLD ITEMS
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(purgeOldItems && owner.hasCachedFile(cacheItem.fileName))) {
										owner.audioCacheService.setItemDownloaded(uri, false);
										changes = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (purgeOldItems && owner.hasCachedFile(cacheItem.fileName)) {
										owner.audioCacheService.setItemDownloaded(uri, true);
									}
									else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									changes = true;
								}

								// AUTO FILL QUEUE
								CacheItem.CacheState state = cacheItem.state;
								if (autoFillQueue && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.queueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
									if (!playlistIsBeingPlayed || !itemIsCurrent) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changes = true;
									}
								}
							}

							// SYNCHRONIZE CURRENT CACHE ITEM STATE
							if (playlistIsBeingPlayed && itemIsCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}

									changes = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changes = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service only the purge step runs, since there is no player
					// state to compare against.
					int totalItems = owner.playlist.size();
					for (int trackIndex = 0; trackIndex < totalItems && !isCancelled(); trackIndex++) {
						AudioItem item = owner.playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(purgeOldItems && owner.hasCachedFile(cacheItem.fileName))) {
										owner.audioCacheService.setItemDownloaded(uri, false);
										changes = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (purgeOldItems && owner.hasCachedFile(cacheItem.fileName)) {
										owner.audioCacheService.setItemDownloaded(uri, true);
									}
									else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									changes = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}

			return new Boolean(changes);
		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean updated = (Boolean) o;
			if (!isCancelled() && updated && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service object is taken from the binder's serviceRef; the steps below test
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update UI if service is paused with the same track
			updatePlaybackUi();
			// A service paused on this playlist gets the blinking time text as soon as the
			// activity binds.
			if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() ==
				AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				// Synchronize playlist information with music service
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no or an empty playlist is given this one with auto start off. If
				// the service's playlist has the same tracks, the activity adopts the service's
				// instance so both share one current index and state. A different playlist on the
				// service is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else {
					if (playlist.matches(servicePlaylist)) {
						// Use the playlist from the service, as long as it contains the same tracks
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A track requested by the launch intent wins over auto play on start. Playback
				// starts only when the service is stopped or is paused on another playlist, so a
				// playlist already playing is not restarted. Example: AutoPlayTrack 2 with a
				// stopped service calls playTrackAt(2); both flags are then cleared so this
				// happens once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
						((audioService.isPaused()) && !playlist.matches(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else {
					if (autoPlayOnStart) {
						if (audioService.isStopped() ||
							((audioService.isPaused()) && !playlist.matches(audioService.getPlaylist()))) {
							playTrackAt(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The sync task starts only after the cache file is selected and preloaded, since it
			// reads every record through this same service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Select the cache file for the player
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadCache("Radio191241_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Radio191241.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Also drops the cache session.
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Builds the text shared for one item. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)"; a remote item then gets a space and its URI. An item without
	 * a title falls back to its URI alone. The text is always wrapped in the listening_to string,
	 * even when it is empty.
	 */
	private String buildTrackDescription(AudioItem item) {
		// Add information about the song
		String trackInfo = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackInfo = item.title + " (";
					if (hasArtist) {
						trackInfo += item.artist;
						if (hasAlbum) {
							trackInfo += ", " + item.album;
						}
						if (hasYear) {
							trackInfo += ", " + item.year;
						}
					}
					else if (hasAlbum) {
						trackInfo += item.album;
						if (hasYear) {
							trackInfo += ", " + item.year;
						}
					}
					else if (hasYear) {
						trackInfo += item.year;
					}

					trackInfo += ")";
				}
				else {
					trackInfo = item.title;
				}
				if (item.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				trackInfo = item.uri;
			}
		}

		// Build share text
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Stores the request, then makes sure storage write permission is granted. Without it, the
	 * request goes out either after a rationale dialog or at once, using the sound kind as request
	 * code, and onRequestPermissionsResult finishes it. With it, kinds 1, 2 and 3 map to the
	 * ringtone, notification and alarm types, and any other value does nothing but clear the
	 * pending request.
	 */
	private void setAsSoundWithPermission(int ringtoneType, int trackIndex) {
		permissionRequestCode = ringtoneType;
		pendingSoundType = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								// -1 and -2 are the dialog's positive and negative button ids;
								// every choice but yes drops the pending request.
								case -1:
									ActivityCompat.requestPermissions(Radio191241.this, new String[]
										{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
									break;
								case -2:
									permissionRequestCode = -1;
									pendingSoundType = -1;
									break;
								default:
									permissionRequestCode = -1;
									pendingSoundType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							pendingSoundType = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}

			return;
		}

		switch (ringtoneType) {
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		permissionRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * True only for a non-null name that differs from lastBadHtml; a null name gives false.
	 * Example: with lastBadHtml null, "x" gives true.
	 */
	private boolean isNewBadHtml(String fileName) {
		boolean newInfo = false;
		if (fileName != null && !fileName.equals(lastBadHtml)) {
			newInfo = true;
		}

		return newInfo;
	}

	/**
	 * Called from the cache sync task's background thread; a null or empty name, or no bound cache
	 * service, gives false without touching the file system.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Receives a finished lookup result; the task fields are cleared at once, and the dialog work
	 * is posted so it runs on the UI thread. The progress dialog is removed before the info dialog
	 * is shown.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;

		// Show info in dialog (unless user has cancelled it)
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialog
					removeDialog(3);

					// Set remote information
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;		// flag that we're showing it
						showDialog(2);
					}
					else {
						// Construct shoutcast info line
						String crlf = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						// The stream's song title follows the item title after two line
						// separators.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle += crlf + crlf + info.getSongTitle();
						}
						// A non-zero status reads as online; the listener counts and bitrate
						// follow, one per line.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string
							.metadata_status_offline) + crlf + getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + crlf + getString(R.string
							.metadata_peak_listeners, info.peakListeners) + crlf + getString(R.string
							.metadata_max_listeners, info.maxListeners) + crlf + getString(R.string.metadata_bitrate,
							info.bitrate);
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;

						trackInfoScrollY = 0;
						showingTrackInfo = true;		// flag that we're showing it
						showDialog(2);
					}

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// -------------------------------------------------------------------------------------------
	// onClick() -- Handle button presses
	// -------------------------------------------------------------------------------------------
	@Override
	public void onClick(View view) {
		// Play hands the whole playlist to the service and starts it at the playlist's current
		// index, or 0 without a playlist. Prev and next move the service when it is playing this
		// playlist; otherwise they only move the local current index and redraw the list, without
		// sound.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Synchronize playlist information with music service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);

					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent prevIntent =
						new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent nextIntent =
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Each tap flips between sequential and shuffle and shows a toast naming the new
				// mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The mode starts from the playlist's current repeat mode, so each tap moves to the
				// next one.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each
				// time.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write settings screen. If the user granted
		// it and a request is still pending, the flow goes on to the storage permission step;
		// otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (permissionRequestCode != -1 && pendingSoundType != -1) {
					setAsSoundWithPermission(permissionRequestCode, pendingSoundType);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls, restores saved fields, decides whether to auto play, and gets the
		// playlist either at once from resources or later from the playlist manager's broadcasts.
		super.onCreate(savedInstanceState);

		// Get access to the LocalBroadcastManager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio191241_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// The stub is replaced by the radio controls layout; an inflated id of -1 leaves the
			// layout's own root id unchanged.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Make this activity handle play/pause button clicks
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

		// Later code uses recyclerView without null checks, so the layout must provide it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameId starts at 0xFFFFFFFF, which equals -1 as an int, so this lookup always runs
		// on create.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// Restore state (only when it's from a rotation, etc. so that we play by default if launching new
		// instance from notification)
		boolean playing = false;
		// The local playing flag is true when the info dialog was showing or a lookup was pending;
		// it makes the playlist load below ask for a max age of 0 instead of 86400000 ms, which is
		// 24 hours.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			playing = showingTrackInfo;
			// The key must stay the same as the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				playing = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Allow heading to auto-play if requested
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The auto play track is read only on a fresh launch; a recreated activity uses -1 so
			// a rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Play automatically if user just opened activity and it wasn't from notification tap
		autoPlayOnStart = !fromNotification && savedInstanceState == null;

		// Synchronize playlist and UI. If there is no other activity using the playlist
		// manager, then start loading or expanding as appropriate.
		if (!Radio191241_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio191241_track_types,
					R.array.Radio191241_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist((showingTrackInfo || playing) ? 0 : 86400000L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio191241/radio_playlist_682680_666623_191241";
				expander = expander.withResources(this,
						R.array.Radio191241_track_files,
						R.array.Radio191241_track_titles,
						R.array.Radio191241_track_descriptions,
						R.array.Radio191241_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// Playlist is being loaded/expanded by another activity
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio191241_track_types,
						R.array.Radio191241_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio191241_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Let audio files be controlled with volume control so that volume is ready for when playback starts
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads for activity
		loadBannerAds();
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Set the colors
		setThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 the lookup progress. Both ways out of dialog 2
		// clear showingTrackInfo so it is not brought back after a rotation.
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater inflater =  LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
				dialog = infoBuilder.setTitle(R.string.track_info_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
				// next showDialog(3) builds a new one and onPrepareDialog starts a new lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item is kept only when a refresh is needed, and a refresh that began before
		// the menu existed starts its animation here through startProgressWhenReady.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInActionBar) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Remove share from menu altogether
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Try loading the in-activity ad again
		loadBannerAds();
	}

	@Override
	protected void onDestroy() {
		// Ensure that any info task has stopped running
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh saves the list position and player state before asking the manager to expand
		// again. Share prefers the service's now-playing text and remote URI, then the playlist's
		// current item, then a text with the app name.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				handled = true;

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String shareTitle = "";
				String shareDescription = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					shareTitle = audioService.getNowPlayingText();
					if (shareTitle != null && shareTitle.length() > 0 &&
						!shareTitle.equals(getString(R.string.no_track))) {
						shareDescription = getString(R.string.listening_to, shareTitle);
					}

					// Also append the URI if it exists
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareDescription.length() > 0) {
							shareDescription += " ";
						}
						shareDescription += currentItem.uri;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem selectedItem = playlist.getCurrentItem();
						shareDescription = buildTrackDescription(selectedItem);
					}
				}

				// Default share description if none available from service or playlist
				if (shareDescription.length() == 0) {
					// Reached when the service had no usable text and no current playlist item
					// gave one.
					shareDescription = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameId));
				}

				// Hand description off to Android share mechanism
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareDescription);
				startActivity(shareIntent);
				handled = true;
				break;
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
			// The shuffle items leave handled false, so after the mode changes the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}
	
	@Override
	protected void onPause() {
		// Saves the list position and player state each time the activity leaves the foreground.
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	// ---------------------------------------------------------------------------------------------
	// onPrepareDialog()
	// ---------------------------------------------------------------------------------------------
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is refilled from the stored fields each time it is shown, and each optional
		// section is hidden when its text is empty. Preparing dialog 3 is what starts the lookup,
		// so every showDialog(3) begins one.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView =
					(TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or missing title shows the track_has_no_title text.
					titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Set artist or hide the artist section
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView =
					(TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Set album or hide the album section
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView =
					(TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				// Set year or hide the year section
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView =
					(TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				// Add shoutcast info to dialog or get rid of shoutcast info section
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				// Add description text to dialog
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView =
					(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore scroll position on next drawing pass
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// For a live stream whose URI is null or equals lastBadHtml, the dialog opens with
				// empty info; otherwise a stream lookup starts for it.
				if (item.type.isLiveStream()) {
					// Info for this stream failed last time, so show the dialog without it
					if (!isNewBadHtml(item.uri)) {
						TrackInfo2 info = TrackInfo2.empty();
						showTrackInfoDialog(item, info);
					}
					else {
						// Keep track of the stream the user was getting info for
						this.pendingItem = item;

						StreamInfoTask task = new StreamInfoTask(new Radio191241TrackResultListener(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
				else {
					// Keep track of the item the user was getting info for
					this.pendingItem = item;

					TrackInfoCallback listener = new TrackInfoReadyCallback(this, item);

					// Assets are opened under the playlist folder when it has one. Example: folder
					// "radio" and URI "a.mp3" give "radio/a.mp3". If the file cannot be opened,
					// the task fields are cleared and a runnable shows the dialog for the item
					// instead.
					if (item.isAsset()) {
						// Pull title, artist and album info from the asset file
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							// Build asset path from file name
							String fileName = item.uri;
							String assetPath;
							if (playlist == null || playlist.folder == null || "".equals(playlist.folder)) {
								assetPath = fileName;
							}
							else {
								assetPath = playlist.folder + "/" + fileName;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(afd);
						}
						catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Radio191241ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						// Any other item is looked up by its URI.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// No pending item
				if (handler != null) {
					handler.post(new Radio191241TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// onPrepareOptionsMenu()
	// ---------------------------------------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean rc = super.onPrepareOptionsMenu(menu);
		
		return rc;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED reloads
		// with a 24 hour max age, and any other status leaves the playlist as it is.
		if (playlistExpandable) {
			AdHelper.resume();

			// Reload or re-expand the playlist depending on its saved status
			PlaylistStatus status = Radio191241_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Recorded so the activity can tell a configuration change from a real exit; onPause
		// clears it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is written and onCreate reads 0.
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save track info
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewObj = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewObj != null) {
				trackInfoScrollY = scrollViewObj.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Both services are bound under one pair of flags; the audio bind intent also carries the
		// start action and player type 3.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service, starting it if it's not already running
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this,
				AudioService.class);
			playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the broadcast receiver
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

		// Register the broadcast receiver for ringtone settings
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Radio191241.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register the broadcast receiver for the playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191241.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191241.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191241.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Radio191241.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Does nothing until the audio service has connected; the connection callback calls it
		// again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		super.onStop();
		
		// Save playlist if we may have changed something
		if (playlistExpandable) {
			if (!Radio191241_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Stop sync task
		if (cacheSyncTask != null) {
			// The sync task is cancelled before the cache service is unbound, and its loop stops
			// at its next isCancelled check.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unbind from the music service
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister broadcast receivers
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

		// Cleared so the views are looked up again the next time the activity starts.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int color) {
		// A background color of -1 means none was found, so only the text colors change.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		setThemeColors(color);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	// -------------------------------------------------------------------------------------------
	// loadBannerAds() -- Load the in-content banner ad.
	// -------------------------------------------------------------------------------------------
	private void loadBannerAds() {
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}

		// Attempt to start playing the program
		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The group id carries the command and the item id the track index, which
		// onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
		// share.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasCellularPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track index, the group id the command
		int index = item.getItemId();
		// An id of -1 marks a menu item not built by this activity, which goes straight to the
		// superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		boolean dispatched = true;

		switch (item.getGroupId()) {
			// Sound commands need system settings write access first and then storage permission;
			// each step stores the request in the pending fields so it can resume after the
			// permission screens.
			case 1:
				// Save as ringtone
				if (ringtoneAllowed) {
					if (canWriteSystemSettings()) {
						setAsSoundWithPermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				// Save as notification sound
				if (notificationAllowed) {
					if (canWriteSystemSettings()) {
						setAsSoundWithPermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				// Save as alarm sound
				if (alarmAllowed) {
					if (canWriteSystemSettings()) {
						setAsSoundWithPermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				// Share information about track
				if (shareAllowed) {
					// Build share description
					String trackDescription = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							trackDescription = buildTrackDescription(selectedItem);
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameId));
							}

							// Hand description off to Android share mechanism
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				// Show track information dialog
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;

			case 11:
			{
				// Download the item and play it when done
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);

					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						int intentId = IdGenerator.next();

						/* Build callback intent for playing file after downloaded */
						Playlist playlist2 = playlist;
						String autoPlayItem = item2.title;

						// Create the auto play intent
						Intent autoPlayIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this,
							AudioService.class);
						autoPlayIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", index);
						autoPlayIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);

						// Associate playlist using its unique identifier
						if (playlist2 != null) {
							autoPlayIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID",
								playlist2.id);
						}

						// Tell service what action prefix to use
						autoPlayIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
							Radio191241_PlaylistManager.getActionPrefix());

						// Add item title as further identifier for audio service
						if (autoPlayItem != null && !autoPlayItem.isEmpty()) {
							autoPlayIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", autoPlayItem);
						}

						// Build intent for loading playlist
						Intent loadIntent = Radio191241_PlaylistManager.createLoadIntent(this,
							"Radio191241_playlist.json");
						PendingIntent loadPendingIntent =
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						autoPlayIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
							loadPendingIntent);

						// Create the pending intent
						PendingIntent pendingIntent =
							PendingIntent.getService(this, intentId, autoPlayIntent, 0);
						if (pendingIntent != null) {
							// Without a bound cache service, the same request goes out as a
							// DOWNLOAD intent to the cache service.
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true, pendingIntent);
							}
							else {
								// Start the cache service with the download request
								Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item2.uri);
								cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12:
			{
				// Queue the item for download
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						if (item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(item2.uri);
							}
							else {
								// Start the cache service with the download request
								Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item2.uri);
								cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			}

			case 13:
			{
				// Cancel the download
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
				}
				break;
			}

			case 14:		// play track
			case 15:		// play track
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:		// Pause current track
			{
				// Pauses only when this playlist is the service's and the index is its current
				// track, returning true at once; in any other case the command is still counted as
				// handled.
				boolean wasPlaying = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
						wasPlaying = true;
					}
				}

				if (wasPlaying) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					// Pause the service (same behavior as if user pressed main pause button)
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(pauseIntent);

					return true;
				}
				break;
			}

			case 17:		// Stop current track
			{
				// Same test as pause, but sends the stop action.
				boolean wasPlaying = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
						wasPlaying = true;
					}
				}

				if (wasPlaying) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					// Stop the service (same behavior as if user pressed main stop button)
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stopIntent);

					return true;
				}
				break;
			}

			case 18:		// Stop current track and show as unplayed in list
			{
				// Stops the service if it is on this track and resets the stored progress to 0
				// either way; the method returns true early only when the list could be redrawn.
				if (audioService != null && playlist != null) {
					boolean wasPlaying = false;
					boolean didUpdate = false;
					if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
						wasPlaying = true;
					}

					// Reset the player (if it's playing this track) and clear the cached progress
					if (wasPlaying) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						}

						didUpdate = true;
					}
					else {
						// Service isn't playing this track, so just clear the cached progress
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							didUpdate = true;
						}
					}

					if (didUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			case 19:		// Delete cached file
			{
				// Deletes through the bound cache service, or else sends it a DELETE intent with
				// the URI.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", selectedItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			default:
				dispatched = false;
		}

		if (!dispatched) {
			// Not handled by activity
			dispatched = super.onContextItemSelected(item);
		}

		return dispatched;
	}

	// ---------------------------------------------------------------------------------------------
	// Various per-activity methods.
	// ---------------------------------------------------------------------------------------------
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio191241_activity_title);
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
	public String[] getParentClassNamesArray()
	{
		// The parent screen class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private SharedPreferences getAudioPreferences() {
		// A private preferences file holding the shuffle and repeat choices written below.
		return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", MODE_PRIVATE);
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
		// Remember the mode as the default
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// Save this as user's preference
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Returns the playlist's mode, else the service's mode, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		// Repeat mode goes to the service through its setter and onto the local playlist, then is
		// saved by name.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Remember the mode as the default
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save this as user's preference
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
								  DialogInterface.OnCancelListener cancelListener) {
		// Yes and no share one listener, which tells them apart by the button id.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(R.string.yes, listener)
			.setNegativeButton(R.string.no, listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private String getSoundTypeName(int soundType) {
		int id;
		// Only the three RingtoneManager types are accepted; any other value throws.
		switch(soundType) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id =R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	private static String getAnalyticsEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Start playlist service to expand the playlist
		Intent expandIntent = new Intent("com.mivorio.dev666623.app682680.Radio191241.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio191241_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio191241/radio_playlist_682680_666623_191241";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio191241_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio191241_track_files);
		expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio191241_track_titles);
		expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio191241_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio191241_track_types);
		expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
			"Radio191241_playlist.json");
		expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Show progress on menu action while expanding playlist
		startRefreshAnimation();
	}

	private void loadPlaylist(long minAcceptableAgeMilliSecs) {
		// The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second leads to an
		// expand.
		Intent loadIntent = new Intent("com.mivorio.dev666623.app682680.Radio191241.PlaylistManager.action.LOAD", null,
			this, Radio191241_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
			"Radio191241_playlist.json");
		loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS",
			minAcceptableAgeMilliSecs);
		startService(loadIntent);
	}

	private void savePlaylist() {
		// The manager reads the playlist from its static current playlist, so it must be set
		// before the SAVE request starts.
		Intent saveIntent = new Intent("com.mivorio.dev666623.app682680.Radio191241.PlaylistManager.action.SAVE", null,
			this, Radio191241_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
			"Radio191241_playlist.json");
		Radio191241_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0; refreshPlaylistView reads
			// listIndex back to scroll the list.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);

					// Try to keep the player state too when rotating
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Points the audio service at a newly loaded playlist, carrying over the current track
	private void synchronizeServicePlaylist(Playlist newPlaylist) {
		// Example: the service plays index 4 of an older copy whose item 4 is its current item, so
		// the new playlist's current index becomes 4. If that index no longer points at the
		// service's current item, the item is found in the new playlist by indexOf and then by
		// URI. A service playing a different playlist is left untouched; one without a playlist is
		// just handed the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != newPlaylist) {
					// Leave the service alone if it's playing a different playlist
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Get current index in service playlist, and then find that
					// item in the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem
						.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Carries the service's playback state into the new playlist.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void playTrackAt(int index) {
		// The local current index moves first; the item is then taken from the adapter, and
		// without an item or a service nothing more happens.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				// Synchronize playlist information with music service
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", index);
				startService(playIntent);

				trackTitleView = null; //  temporarily clear track title to allow broadcast to fill it

				// The same play intent is used to bind when the service is not bound; otherwise
				// the controls are updated at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void refreshPlaylistView() {
		// Creates the adapter on first use and otherwise gives it the new playlist, then scrolls
		// to the saved list index. The auto play decision then follows the same rules as the audio
		// connection callback and runs only when both the playlist and the service exist.
		if (recyclerView == null) {
			return;
		}

		// Update the adapter (creating it if need be)
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio191241));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start or resume the current track
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					((audioService.isPaused()) && !playlistsMatch)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					((audioService.isPaused()) && !playlistsMatch) ) {
					playTrackAt(0);
				}
			}
			else {
				return;
			}

			autoPlayOnStart = false;
		}
	}

	private void startRefreshAnimation() {
		// With no refresh item yet, the flag makes onCreateOptionsMenu start the animation once
		// the menu exists.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			// Also clears the pending start flag, so a later menu build does not start the
			// animation again.
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
		// Yes opens the system write settings screen for this package with request code 50,
		// answered in onActivityResult; any other choice or a cancel drops the pending request.
		permissionRequestCode = soundType;
		pendingSoundType = trackIndex;

		showChoiceDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case -1:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
							startActivityForResult(intent, 50);
							break;

						case -2:
							permissionRequestCode = -1;
							pendingSoundType = -1;
							break;

						default:
							permissionRequestCode = -1;
							pendingSoundType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					pendingSoundType = -1;
				}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] strings, int[] results) {
		// Codes 1 to 3 come from setAsSoundWithPermission, and pendingSoundType holds the track
		// index. The pending request is cleared whatever the result.
		switch (requestCode) {
			case 1:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, strings, results);
				break;
		}

		permissionRequestCode = -1;
		pendingSoundType = -1;
	}

	private void setTrackAsSound(int index, int soundType) {
		// Checks in order that storage is mounted, a playlist exists, the index gives an item, the
		// item is not a live stream and, for ringtones, the device has a phone; each failure shows
		// a toast and stops. SetRingtoneService then gets the item, the playlist folder and the
		// sound type.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// Verify playlist
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Verify item
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) :
			null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
				.show();
			return;
		}

		// Verify it's not a live stream
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		else {
			// If this isn't a phone, then show message that user can't set ringtone
			if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
				return;
			}
		}

		// State is good, move forward with setting ringtone
		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER",
			playlist.folder);
		ringtoneIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", soundType);

		// Start ringtone creation
		startService(ringtoneIntent);
	}

	private boolean hasCellularPhone() {
		boolean hasCellular;
		// A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as
		// none.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		hasCellular = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return hasCellular;
	}

	private boolean canWriteSystemSettings() {
		// Before Android 6.0 there is no runtime check for writing system settings, so the answer
		// is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPlaylistPlaying() {
		// True only when the service is bound and its playlist matches this activity's.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so saved state still carries the
		// title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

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

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing this playlist; exactly one of the two buttons
		// is visible when both exist.
		boolean showPlaying = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setThemeColors(int textColor) {
		// -1 asks for the primary text color of the toolbar theme; when no theme is found, the
		// earlier color stays. The chosen color then tints the play, pause and stop icons and the
		// title and time text.
		if (textColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int color = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, themeId));
				currentColor = color;
			}
		}
		else {
			currentColor = textColor;
		}

		themedColor = currentColor;		// initially assume same as base color

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			themedColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, themeId), currentColor);
		}

		// Tint the buttons in the controls
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}

		// Tint the text in the controls
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(currentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(currentColor);
		}

		// Set color of the stop icon at end of control row
		ImageView trashIcon = (ImageView) findViewById(R.id.stop);
		if (trashIcon != null) {
			trashIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlaybackUi() {
		// Runs only when this playlist is the service's. The title is filled only when its view is
		// not yet cached, which playTrackAt arranges by clearing it, and a new round of position
		// updates starts while playing.
		if (audioService != null && isPlaylistPlaying()) {
			// Update current time text. This will start another update cycle if still playing.
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String currentTimeText = position != -1 ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(currentTimeText);

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			// Set play/pause button visibility
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
}
