/*
 * Drives one radio playlist screen: it shows the tracks in a list, binds to AudioService for
 * playback and to AudioCacheService for downloads, and keeps both in step with the activity's own
 * Playlist. The playlist comes either straight from resource arrays or from the
 * Radio191287_PlaylistManager service, which loads, expands or saves it and reports back by local
 * broadcast to PlaylistManagerReceiver. Whichever of the service connection or the playlist
 * broadcast arrives second sees both parts, so each of them can hand the playlist to the service
 * and consume the one-shot auto-play request. Playback state flows back through
 * AudioServiceReceiver and a one-second progress poll, while context menu groups start track info
 * fetches, sound-setting with permission prompts, sharing and cache downloads. onStart binds and
 * registers, and onStop saves, cancels, unbinds and unregisters in the mirror order.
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
import android.graphics.Color;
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
 * Serves as the click listener for the inflated control buttons and as both the row click and row
 * context-menu listener of the AudioListAdapter it creates in refreshPlaylistView.
 */
public class Radio191287 extends MivorioActivity implements View.OnClickListener,
	AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabledFlag = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; it is only consulted in
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker sActivityHelper = new MivorioActivity.ParentChecker();

	/**
	 * These three values do double duty: they are the context menu group ids, the request codes
	 * passed to requestPermissions, and the pendingPermissionType values mapped to RingtoneManager
	 * types in startSetSoundWithPermission and onRequestPermissionsResult.
	 */
	protected static final int SELECT_RINGTONE = 1;
	protected static final int SELECT_NOTIFICATION = 2;
	protected static final int SELECT_ALARM = 3;

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it can be null at any
	 * time before the first connection, so every use below is guarded by a null check or by
	 * isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new sync task is created on every cache service connection and cancelled in onStop, so at
	 * most the latest one is referenced here.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text shown by dialog 2; they are written by setTrackInfo,
	 * saved in onSaveInstanceState and read back in onCreate so the dialog can be refilled after
	 * the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info fetch for this item is under way; it is saved as
	 * "GettingTrackInfo", and on restore its presence makes onCreate reload the playlist with a
	 * zero maximum age.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose uri equals this value gets an empty info result in onPrepareDialog
	 * without starting a StreamInfoTask.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only for a fresh creation that did not come from the notification; it asks for track 0
	 * to be played once the playlist and the service are both ready, and is cleared after that
	 * single attempt.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Means the refresh spinner should be running but the menu item did not exist yet when it was
	 * requested; onCreateOptionsMenu starts it later and it is saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	private boolean refreshAvailable;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession tempConnection;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means the name resource has not been looked up yet; onCreate fills it once and share text
	 * uses it as a fallback.
	 */
	int appNameId = -1;
	/**
	 * Together with pendingPermissionTarget, remembers which sound type and which playlist index a
	 * permission flow was started for, since the result arrives in a later callback; -1 in both
	 * means no flow is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTarget = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private int textColor = 0xdfffffff;
	private int controlColor = 0xdfffffff;
	/**
	 * serviceBound and serviceStarting together keep onStart from binding again while a bind is
	 * already in progress or complete; onStop clears both when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean blinkState = false;
	/**
	 * Created on the thread that constructs the activity and used to post track info results,
	 * which may be delivered from task callbacks, back onto that thread.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" extra on a fresh start; it takes priority over
	 * autoPlayPending and is reset to -1 after one use.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder carries a reference whose get() may return null, which is why
			// audioService is checked again before the playlist work below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Refreshes the controls before the playlists are compared, so the buttons and time
			// reflect whatever the service is already doing.
			refreshPlaybackUi();

			// If the service was already paused on this playlist when the activity came up, the
			// time display resumes blinking straight away.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// When the service holds a non-empty playlist that matches ours, the service's
				// instance replaces the activity's one and the adapter is pointed at it, so both
				// sides share one object afterwards.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// Preserve changes made while the service held the playlist
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist or an empty one is given the activity's playlist
					// instead.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// One-shot auto-play: it starts only when the service is stopped, or paused on
				// another playlist, so it never takes over a service already playing this list.
				// Both flags are cleared whether or not it played, so refreshPlaylistView will not
				// try again.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache file is selected and preloaded before the sync task starts, so the task's
			// isDownloaded and getItem lookups run against the loaded entries.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadCache("Radio191287_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The activity reference must be set before execute, since doInBackground reads the
			// playlist and both services through it.
			cacheSyncTask.activity = Radio191287.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			// A disconnect drops the temporary cache session along with the bound flag.
			tempConnection = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips visibility: starting from blinkState false the first tick hides the
			// time, the next shows it, and so on until stopTimeBlink forces it visible.
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Polls the service position and reschedules itself every 1000 ms only while the service
	 * reports playing, so the loop ends by itself after a pause or stop. A position of -1 is shown
	 * as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar only the time text is updated and the repost goes through the
				// time view instead.
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text for an item. For title "Song", artist "A", no album and year "1999" the
	 * middle part is "Song (A, 1999)", and a remote item adds a space and its uri. With no title
	 * the uri alone is used, and the result is always passed through the listening_to format
	 * string.
	 */
	private String buildTrackDescription(final AudioItem item) {
		String info = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String display = item.title;
				final String itemArtist = item.artist;
				final String itemAlbum = item.album;
				final String itemYear = item.year;
				final boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				final boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				final boolean hasYear = itemYear != null && itemYear.length() > 0;
				// The bracket is added only when at least one of artist, album or year is
				// non-empty, and the parts are joined with ", " in that fixed order.
				if (hasArtist || hasAlbum || hasYear) {
					display += " (";
					if (hasArtist) {
						display += itemArtist;
						if (hasAlbum) {
							display += ", " + itemAlbum;
						}
						if (hasYear) {
							display += ", " + itemYear;
						}
					} else if (hasAlbum) {
						display += itemAlbum;
						if (hasYear) {
							display += ", " + itemYear;
						}
					} else if (hasYear) {
						display += itemYear;
					}
					display += ")";
				}

				info = display;
				if (item.isRemote()) {
					if (info.length() > 0) {
						info += " ";
					}
					info += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				info = item.uri;
			}
		}
		return getString(R.string.listening_to, info);
	}

	private void startSetSoundWithPermission(final int type, final int index) {
		// The type and index are stored first because the permission result and the rationale
		// dialog both read them back later.
		pendingPermissionType = type;
		pendingPermissionTarget = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, the request waits for the user's Yes in the
			// dialog; No or cancel clears the pending fields so no stale flow is left behind.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio191287.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionTarget = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTarget = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				type);
			return;
		}
		// With storage permission already granted, the sound is set at once and the pending fields
		// are cleared below.
		switch (type) {
		case SELECT_RINGTONE:
			setAsSound(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case SELECT_NOTIFICATION:
			setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case SELECT_ALARM:
			setAsSound(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTarget = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * it will accept; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191287.PlaylistManager.action.LOAD", null,
			this, Radio191287_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191287_playlist.json");
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	void onTrackInfoReady(final AudioItem item, final TrackInfo2 info) {
		// The task and pending item are cleared before the UI work is posted, so a state save in
		// between no longer records a fetch in progress.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the progress dialog 3, fills the fields and shows dialog 2 scrolled
					// to the top; onPrepareDialog of dialog 2 then copies the fields into its
					// views.
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
	 * may be separate objects, and persists its enum name under "PLAYLIST_MODE"; a null or empty
	 * message, as the options menu passes, makes no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences preferences = getPlaybackPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat mode, except the service receives it through
	 * setRepeatMode and the preference key is "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences preferences = getPlaybackPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setTrackInfo(final AudioItem item, final TrackInfo2 info) {
		String shoutcast;
		// The comparison with empty() is by reference, so only that exact instance counts as no
		// info. With real info, item title "Station" and song "X", the title becomes "Station",
		// two line separators, then "X", and the shoutcast block lists status, current and unique
		// listeners, peak, maximum and bitrate on separate lines.
		if (info != null && info != TrackInfo2.empty()) {
			final String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always reset to empty, so onPrepareDialog hides those three
		// sections for every fetched result.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing by back or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String requestMessage, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(requestMessage)
			.setPositiveButton(R.string.yes, clickListener)
			.setNegativeButton(R.string.no, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(final boolean expectedPlayingState) {
		// The pause button shows only when playing is expected and the service holds a playlist
		// matching ours; in every other case the play button shows. Both buttons are looked up
		// lazily and cached.
		final boolean playing = expectedPlayingState && isPlayingThisPlaylist();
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

	private boolean cacheFileExists(final String filePath) {
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// name is resolved to a full path by the cache service and checked on disk.
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	private boolean isDifferentFromLastBadHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private void startWriteSettingsPermission(final int type, final int index) {
		// Unlike the storage permission, write-settings access is granted on a system settings
		// screen; Yes opens it for this package with request code 50, and onActivityResult resumes
		// the flow from the stored type and index.
		pendingPermissionType = type;
		pendingPermissionTarget = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingPermissionType = -1;
					pendingPermissionTarget = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTarget = -1;
			}
		});
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track if it plays the same playlist
	private void mergeServicePlaylist(final Playlist newPlaylist) {
		// Nothing happens without a bound service and a new playlist; when the service has no
		// playlist at all the new one is simply handed over below.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds a list other than the new one, the new playlist must
				// still be the same list to adopt the service's current track. Otherwise the
				// service keeps what it has.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if it still points at the item the
					// service is playing. Otherwise the current item is searched in the new list,
					// first by item and then by uri; for example a current item found only by uri
					// at position 4 makes 4 the new current index.
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceTrackIndex = newPlaylist.indexOf(item);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							serviceTrackIndex = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new playlist's current
					// index as it was.
					if (newPlaylist.isValidIndex(serviceTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				// The new playlist takes over the service's playback state so the list rows can
				// show it, then replaces the service's playlist.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is created once and reused, so a new message replaces the text of the
			// one on screen instead of queueing another toast behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarTheme(int paletteColor) {
		// Without a palette color, the text color comes from the toolbar theme
		if (paletteColor == Color.WHITE) {
			final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				paletteColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, themeId));
				textColor = paletteColor;
			}
		} else {
			textColor = paletteColor;
		}

		controlColor = textColor;
		// The control tint is derived from the theme's text color and the chosen textColor, and
		// falls back to textColor when no toolbar theme is set.
		final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			controlColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, themeId), textColor);
		}

		{
			// The play, pause, title, time and stop views all get textColor; each lookup may
			// return null when the controls stub did not inflate.
			final ImageView button = (ImageView) findViewById(R.id.play);
			if (button != null) {
				button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			final ImageView button = (ImageView) findViewById(R.id.pause);
			if (button != null) {
				button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			final TextView view = (TextView) findViewById(R.id.track_title);
			if (view != null) {
				view.setTextColor(textColor);
			}
		}
		{
			final TextView view = (TextView) findViewById(R.id.time_current);
			if (view != null) {
				view.setTextColor(textColor);
			}
		}
		{
			final ImageView button = (ImageView) findViewById(R.id.stop);
			if (button != null) {
				button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void setAsSound(final int index, final int type) {
		// The checks run in order (external storage mounted, playlist present, valid index, not a
		// live stream, telephony for ringtones) and each failure shows its own long toast; only
		// when all pass does SetRingtoneService receive the item, its folder and the
		// RingtoneManager type.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							// Ringtones cannot be set on devices without telephony
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(final String time) {
		// The time view is looked up on first use and cached; onStop does not clear this cache.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			// The current index is set before the item is fetched, and the item comes from the
			// adapter rather than the playlist; without an adapter or a service nothing is sent.
			playlist.setCurrentIndex(trackIndex);
		}

		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			// The play intent carries the index, and the service is started as well as bound so
			// playback can outlive the binding.
			intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null;	// Force it to refresh position
			// When not bound, the same intent is used to bind, and the UI is refreshed later from
			// onServiceConnected rather than here.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// refreshPlaybackUi reads the title from the service only when trackTitleView is null,
			// which the reset above guarantees.
			refreshPlaybackUi();
		}
	}

	private void setTrackTitle(final String trackTitle) {
		// statusText is kept even when the view is missing, because onSaveInstanceState saves it
		// and the Stopped and now-playing handlers compare it with the no_track placeholder.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private String getSoundTypeName(final int soundType) {
		// Accepts only the three RingtoneManager types and throws IllegalArgumentException for
		// anything else; every caller passes one of those three.
		int resId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	private static String buildEventName() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Publishes a playlist built from the expander settings (path, source, shuffle mode from
		// getPlaylistMode, repeat off, class name as id) as the manager's current playlist, then
		// asks the manager to expand it from the four resource arrays and save it;
		// PLAYLIST_EXPANDED later delivers the result.
		final Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191287.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio191287_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio191287/radio_playlist_682680_666623_191287";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio191287_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191287_track_files);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191287_track_titles);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191287_track_descriptions);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191287_track_types);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191287_playlist.json");

		// Want to save the playlist after expanding
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		// Creates the adapter on first call and afterwards only swaps its playlist, then scrolls
		// to the row index saved by savePlaylistState.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio191287));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play is handled here as well as in onServiceConnected because the playlist may
		// arrive before or after the service connects; whichever runs with both present consumes
		// it.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or paused on a different
				// playlist. It never takes over a service already playing this list.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// Without a pending request the method returns early and leaves autoPlayPending
				// untouched.
				if (!autoPlayPending) {
					return;
				}
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file shared by all callers of this name, unlike getPreferences, which is
	 * private to this activity class and holds the list position.
	 */
	private SharedPreferences getPlaybackPrefs() {
		return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the playlist's mode, else the service's mode, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaylistState() {
		// Stores the first fully visible row, or 0 when no row is fully visible, plus the
		// playlist's player state name and current index.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds a playlist matching ours, whether it is playing, paused
		// or stopped; the playback state itself is not checked here.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void stopTimeBlink() {
		// The view is forced visible after stopping because the blink may have been stopped on a
		// hidden tick.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// From Android 6.0 (API 23) writing system settings needs the user's grant, checked with
		// Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		// Write settings always possible on older devices.
		return true;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts
		// as a device without it.
		final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		// If the menu item does not exist yet, the start is deferred by setting refreshInProgress,
		// which onCreateOptionsMenu acts on; once the spinner is attached the flag is cleared.
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;	// Started once the menu item exists
		}
		refreshInProgress = pending;
	}

	private void resetProgress() {
		// Zeroes the seek bar, looked up and cached on first use, and shows "0:00".
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void stopRefreshAnimation() {
		// Removes the spinner action view and clears the deferred-start flag in one step.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	private void refreshPlaybackUi() {
		// Does nothing unless the service holds this playlist. With a current track it shows the
		// position and, while playing, starts the once-a-second progress poll; without one it just
		// shows "0:00". The buttons are updated in both cases.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// The playlist is handed to the manager through its static setter before the SAVE intent
		// is sent, because the intent carries only the file name.
		final Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191287.PlaylistManager.action.SAVE", null,
			this, Radio191287_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191287_playlist.json");

		Radio191287_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	@Override
	public final void onItemClick(final int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(SELECT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);	// Not allowed on Wifi-only devices.
			}
			if (notificationAllowed) {
				menu.add(SELECT_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(SELECT_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio191287_activity_title);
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
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Result from the screen that grants the write settings permission
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTarget != -1) {
					startSetSoundWithPermission(pendingPermissionType, pendingPermissionTarget);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTarget = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other
				// mode becomes SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves on to the next repeat mode.
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; with no
				// playlist the cycle starts from OFF.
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
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		final int group = item.getGroupId();

		// Group 6 is track info, 4 is share, and the SELECT constants are the sound types. These
		// match the groups added in onCreateItemContextMenu.
		if (group == 6) {
			// Track info
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Only the pending item is set and dialog 3 shown; the actual fetch starts in
					// onPrepareDialog for dialog 3.
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
		} else if (group == SELECT_RINGTONE) {
			// Each sound type first needs write-settings access, then storage access; a type whose
			// allowed flag is false does nothing at all.
			if (ringtoneAllowed) {
				if (!canWriteSettings()) {
					startWriteSettingsPermission(SELECT_RINGTONE, index);
				} else {
					startSetSoundWithPermission(SELECT_RINGTONE, index);
				}
			}
		} else if (group == SELECT_NOTIFICATION) {
			if (notificationAllowed) {
				if (!canWriteSettings()) {
					startWriteSettingsPermission(SELECT_NOTIFICATION, index);
				} else {
					startSetSoundWithPermission(SELECT_NOTIFICATION, index);
				}
			}
		} else if (group == SELECT_ALARM) {
			if (alarmAllowed) {
				if (!canWriteSettings()) {
					startWriteSettingsPermission(SELECT_ALARM, index);
				} else {
					startSetSoundWithPermission(SELECT_ALARM, index);
				}
			}
		} else if (group == 4) {
			// Share
			if (shareAllowed) {
				Intent share = null;
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// An empty description falls back to "listening to" with the app name.
						String info = buildTrackDescription(audioItem);
						if (info.length() == 0) {
							info = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, info);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (share != null) {
					startActivity(share);
				}
			}
		} else if (group == 11) {
			// Download the track and play it once it is cached
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator, so separate
					// downloads do not replace each other's pending play or load intents.
					final int requestId = IdGenerator.next();
					final Playlist currentPlaylist = playlist;
					final String title = audioItem.title;
					final Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
							Radio191287_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
					}
					// The play intent also carries a pending load intent for the saved playlist
					// file, plus the playlist id and manager action prefix.
					final Intent loadIntent = Radio191287_PlaylistManager.createLoadIntent(this, "Radio191287_playlist.json");
					playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					final PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
					if (pendingIntent != null) {
						// With the cache service bound the download is requested directly;
						// otherwise the cache service is started with a DOWNLOAD intent that
						// carries the same autoplay PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							// Start the cache service with this download request
							final Intent intentx = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intentx.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
							intentx.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
							intentx.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intentx);
						}
						buildEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					// Reached only when no PendingIntent could be created.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
		} else if (group == 12) {
			// Download the track without playing it
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Queues a download without playback, either on the bound cache service or by
					// starting it with AUTOPLAY false.
					if (audioCacheService != null) {
						audioCacheService.queueDownload(audioItem.uri);
						return true;
					}
					final Intent intentx = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intentx.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
					intentx.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
					startService(intentx);
					return true;
				}
			}
		} else if (group == 13) {
			// Cancelling needs the cache service bound; without it the event is still consumed by
			// the final return.
			if (playlist != null && audioCacheService != null) {
				final AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
		} else if (group == 14 || group == 15) {
			playTrack(index);
			buildEventName();
			getActivityTitleForAnalytics();
			return true;
		} else if (group == 16) {
			// Pause and stop (groups 16 and 17) act only when the row is the current track of the
			// playlist the service holds.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				// If playing this playlist, pause the service
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
		} else if (group == 17) {
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				// If playing this playlist, stop the service
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
		} else if (group == 18) {
			// Reset the saved playback position of the track
			if (audioService != null && playlist != null) {
				boolean dirty = false;
				// For the row playing in the service, playback is stopped before its saved
				// progress is set to 0; other rows only need the cache service bound.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
					}
					dirty = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
					dirty = true;
				}
				if (dirty) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
		} else if (group == 19) {
			// Delete the cached file
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					final Intent deleteService = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteService.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
					startService(deleteService);
					return true;
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Any handled group that did not return earlier still consumes the event.
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio191287_activity_title);
		// The controls layout is inflated into the stub; if inflation yields nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id it has in its own XML.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		final RecyclerView view = (RecyclerView) findViewById(R.id.recycler);
		recyclerView = view;
		view.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		// The app name id is resolved once; recreations of this instance reuse it.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean showTrackInfo = false;
		// Restores the track info and refresh state saved in onSaveInstanceState; a saved status
		// text is shown again at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showTrackInfo = true;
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();

		boolean fromNotification = false;
		if (intent != null) {
			// The auto-play index is read only on a fresh start, so rotating the screen does not
			// restart a track.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded through the service (age 0 if
		// track info was showing or being fetched), while a fixed one is built from resources
		// right here and shown at once.
		if (!Radio191287_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio191287_track_types, R.array.Radio191287_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : 86400000L);	// one day
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio191287/radio_playlist_682680_666623_191287";
				final Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Radio191287_track_files,
						R.array.Radio191287_track_titles, R.array.Radio191287_track_descriptions,
						R.array.Radio191287_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.id = getClass().getName();
				playlist = resources.build();

				refreshPlaylistView();
			}
		} else {
			// While the manager is busy the result comes by broadcast; only a busy expansion
			// restarts the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio191287_track_types, R.array.Radio191287_track_files);
				refreshAvailable = playlistExpandable;	// We can only enable this if the playlist is expandable
			}
			if (Radio191287_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// White means no palette yet, so theme colors apply until onToolbarSwatchReady supplies
		// the real ones.
		applyToolbarTheme(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and keeps its inflated view in trackInfoView for
		// onPrepareDialog; both OK and cancel clear showingTrackInfo so it is not shown again
		// after recreation.
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		case 3:
			{
				// Dialog 3 is the indeterminate progress shown while info is fetched; cancelling
				// it stops the running task and removes the dialog so it is rebuilt next time.
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// With share visible the item is pinned to the action bar with the share icon; otherwise
		// it is removed.
		if (shareVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		// The refresh item is kept only for expandable playlists, and a deferred spinner start is
		// carried out now that the item exists.
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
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
		// Cancels a running info task and drops the service reference before the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Shuffle items leave handled false, so after changing the mode they are also passed to
		// the superclass.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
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
		case R.id.share:
			{
				String info = "";
				// Share text prefers the service's now-playing text, skipping the no_track
				// placeholder, plus the uri of a remote item; without a current service track it
				// uses the playlist's current item.
				if (audioService != null && audioService.hasCurrentTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						info = getString(R.string.listening_to, title);
					}
					// For online players, also include the URL of the file that is currently playing.
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (info.length() > 0) {
							info += " ";
						}
						info += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					info = buildTrackDescription(playlist.getCurrentItem());
				}
				String subject = info;
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved every time the activity pauses.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, shoutcast, description) has a heading, a line and a
		// text view that are shown together when the field is non-empty and hidden together
		// otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch. Live streams use StreamInfoTask unless their uri equals
			// lastBadHtml, assets are opened from the playlist folder, and everything else goes to
			// RemoteInfoTask.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				final TrackInfoCallback callback = new Radio191287TrackInfoLoadedCallback(this, item);
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						final StreamInfoTask task = new StreamInfoTask(new Radio191287TrackInfoResultListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					onTrackInfoReady(item, TrackInfo2.empty());
					return;
				}
				pendingTrackInfoItem = item;
				if (item.isAsset()) {
					final AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						final String uri = item.uri;
						final String folder = playlist != null ? playlist.folder : null;
						// With folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; a
						// null or empty folder uses the uri alone.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the task and pending item are dropped and
						// a runnable for this item is posted to the UI handler.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Radio191287ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				final RemoteInfoTask task = new RemoteInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, for example after the task was cancelled, the progress dialog
			// is removed again and a toast says no track info could be fetched.
			if (uiHandler != null) {
				uiHandler.post(new Radio191287TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the SELECT type stored earlier, and a grant applies the matching
		// sound to the stored row; the pending fields are cleared in every case, including denial.
		switch (requestCode) {
		case SELECT_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SELECT_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SELECT_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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

	@Override
	protected void onRestart() {
		// For an expandable playlist, an EXPANDED status triggers a new expansion, while SAVED
		// only reloads when the saved copy is older than one day.
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			final PlaylistStatus playlistStatus = Radio191287_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				// Reload only if the cached data is too old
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
		// Marks that a configuration change is retaining the instance; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The scroll offset is read from the live dialog view only while track info is showing;
		// otherwise the last stored value is not saved.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player and cache services are bound together under one guard, so the cache service
		// is not bound again while a player bind is pending or done.
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			final Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
			bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once; a null field means not registered, and onStop sets the
		// field back to null after unregistering.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191287.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191287.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191287.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the current playback state right away in case the service was already bound.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio191287_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task is cancelled before the cache service is unbound, since its loop uses that
		// service.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (serviceBound) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceStarting = false;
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
		// Cached views are dropped so they are looked up again, and the title re-read, after the
		// next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int paletteColor, int bodyTextColor) {
		// Only a non-white palette recolors the controls background; the text colors follow
		// bodyTextColor in every case.
		if (paletteColor != Color.WHITE) {
			toolbarColor = paletteColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Every screen of this kind uses the shared audio_main layout, and onCreate inflates the
		// radio controls into its stub.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles playlist manager results. A loaded or expanded playlist replaces ours with repeat
	 * set to OFF and the current shuffle mode kept; NOT_LOADED starts an expansion; ERROR statuses
	 * are read to stop the spinner on ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev666623.app682680.Radio191287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the swap, so it compares the service with the old playlist; a
				// service with no playlist also counts.
				final boolean audioServicePlayingSavedPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so the new playlist inherits the shuffle mode of the one
				// it replaces.
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist tmpPlaylist = Radio191287_PlaylistManager.getCurrentPlaylist();
				if (tmpPlaylist != null) {
					playlist = tmpPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);

					// Refresh after playlist swap
					refreshPlaylistView();

					// Only a loaded playlist is saved here; the expand request already asks the
					// manager to save after expanding.
					savePlaylist();
					if (audioServicePlayingSavedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
				return;
			}
			if ("com.mivorio.dev666623.app682680.Radio191287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev666623.app682680.Radio191287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean audioServicePlayingSavedPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist tmpPlaylist = Radio191287_PlaylistManager.getCurrentPlaylist();
				if (tmpPlaylist != null) {
					playlist = tmpPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);

					// Refresh after playlist swap
					refreshPlaylistView();
					if (audioServicePlayingSavedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager has no playlist to give.
				stopRefreshAnimation();
				return;
			}
			if (!"com.mivorio.dev666623.app682680.Radio191287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev666623.app682680.Radio191287.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
				if (stateString != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
					// not a constant.
					final PlaylistStatus state = PlaylistStatus.valueOf(stateString);
					switch (state) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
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
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Every playback broadcast is ignored unless the service holds a playlist matching ours.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
				intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);

				// Preparing shows the new title, the pause button and zero progress; Stopped
				// resets progress and clears the title unless it is the no_track placeholder;
				// Playing restarts the progress poll; Paused starts the blink.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// The list is redrawn after any state change so the row markers follow playback.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 and updates the seek bar, when present, and the
				// time text.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				final int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder; a non-empty one is blanked while
				// the service is stopped and a real title was showing.
				if (text != null && text.length() != 0) {
					// A stopped service keeps the previous text unless nothing was playing
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Only ERROR is acted on; its message, when present, replaces the title.
			if (!"com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache records of every playlist row with the files on disk and with the
	 * service's playback state, off the UI thread; the returned Boolean tells onPostExecute
	 * whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio191287 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist currentPlaylist = activity.playlist;
			boolean notifyAdapter = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				final boolean enabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For a different playlist a placeholder item is used, and the samePlaylist
					// checks below keep the status update from running.
					final AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int numTracks = activity.playlist.size();
					// The loop checks isCancelled on each row so onStop's cancel ends it early.
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isSameAsItem = item.isSameAs(audioItem);
							if (activity.audioCacheService.isDownloaded(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked downloaded whose file is gone, or whose cache is
								// disabled, loses the downloaded flag.
								if (cacheItem.downloaded) {
									if (!(enabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										notifyAdapter = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									notifyAdapter = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isSameAsItem)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									notifyAdapter = true;
								}
							}
							// The service's current row gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves its record
							// unchanged.
							if (samePlaylist && isSameAsItem) {
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									} else {
										status = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									status = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, status);
								notifyAdapter = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flag and state are reconciled, using
					// the same rules as above.
					final int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								notifyAdapter = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(notifyAdapter);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean notifyAdapter = (Boolean) result;
			// A cancelled task makes no UI change; otherwise the adapter redraws only when some
			// record changed.
			if (!isCancelled() && notifyAdapter && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					// Forces the view holders to be rebound
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
