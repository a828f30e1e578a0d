/*
 * Shows a playlist of radio streams or audio files in a RecyclerView and drives playback through a
 * bound AudioService, mostly by sending it intents built from the service's own action strings.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers.
 * onStop saves an expandable playlist, cancels the cache sync task, unbinds both services and
 * unregisters the receivers, so the two methods must stay paired. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved by Radio191276_PlaylistManager, whose
 * broadcasts replace the playlist field, rebuild the adapter and hand the new list to the service.
 * Context and options menus add track info dialogs, sharing, cache downloads and setting a track
 * as a system sound behind permission checks.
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
 * The same instance serves as click listener for the transport buttons and as the adapter's
 * item-click and context-menu callback, which is why setupPlaylistAdapter passes this three times
 * to AudioListAdapter.
 */
public class Radio191276 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/*-------------------------------------------------------
	 * Service connection
	 *-----------------------------------------------------*/
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs when a bind from onStart or playTrackAt completes. It stores the service, restarts
		// the blink if the service is paused on this playlist, then reconciles playlists: a
		// non-empty matching service playlist replaces ours, and an empty or missing one is given
		// ours. Last it runs any pending auto-play, with the same rule as setupPlaylistAdapter;
		// whichever of the two first finds both the service and the playlist present consumes the
		// request.
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder carries a reference that get() unwraps; the result can be null, which the
			// checks below allow for.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// refreshPlaybackUi does nothing while audioService is null, so it has to come after
			// the assignment above.
			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Adopt the service's playlist when it holds the same tracks
					if (playlist.matches(servicePlaylist)) {
						// Taking the service's instance means later setCurrentIndex calls in
						// playTrackAt move the very object the service plays from, so list and
						// player stay on the same track.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet, so hand it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// Playback starts only when the service is stopped, or paused on a different
				// playlist; a paused matching playlist is left for the user to resume. The request
				// is cleared either way so it runs at most once.
				if (autoPlayIndex >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrackAt(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else {
					// With no explicit index, a fresh launch that did not come from a notification
					// starts at track 0 under the same condition.
					if (autoPlayPending) {
						if (audioService.isStopped()
								|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
							playTrackAt(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		// Only the bound flag is cleared here; audioService keeps its last value.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				// Once the cache service is bound it selects and preloads cache files by fixed
				// names, then starts a CacheSyncTask that checks each playlist item's cache state
				// against the files on disk. onStop cancels the task and unbinds, so each onStart
				// leads to a new task.
				@Override
				public final void onServiceConnected(ComponentName className,
						IBinder service) {
					ServiceBinder binder = (ServiceBinder) service;
					cacheService = (AudioCacheService) binder.serviceRef.get();
					cacheBound = true;

					cacheService.selectFile("audio_cache.dat");
					cacheService.preloadCache("Radio191276_cache.dat");
					cacheTask = new CacheSyncTask();
					// The task reads all activity state through host, so host must be set before
					// execute.
					cacheTask.host = Radio191276.this;
					cacheTask.execute();
				}

				@Override
				public final void onServiceDisconnected(ComponentName className) {
					cacheBound = false;
					pendingCacheConnection = null;
				}
			};
	/*-------------------------------------------------------
	 * Blinking timer
	 *-----------------------------------------------------*/
	private BlinkTimer blinkTimer =
			new BlinkTimer(new Runnable() {
				// Each tick applies blinkVisible to the time label and flips it, so the label
				// blinks while paused; the timer is started on the Paused state and stopped, with
				// the label forced visible, on the others.
				@Override
				public final void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});
	/**
	 * Starts false, so the first tick hides the label and the second shows it again.
	 */
	private boolean blinkVisible = false;
	/*-------------------------------------------------------
	 * Progress updater
	 *-----------------------------------------------------*/
	private Runnable progressUpdater =
			new Runnable() {
				// Shows the service position and re-posts itself one second later only while the
				// service reports playing, so the loop ends by itself after a pause or stop. A
				// position of -1 still goes to the seek bar, but the label reads 0:00. Without a
				// seek bar the delay is posted on the time label, which setTimeText has just
				// looked up.
				@Override
				public final void run() {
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
								seekBar.postDelayed(progressUpdater, 1000);
							}
						} else {
							int position = audioService.getPosition();
							if (position != -1) {
								setTimeText(TimeFormatter.format(position));
							} else {
								setTimeText("0:00");
							}

							if (audioService.isPlaying()) {
								currentTimeView.postDelayed(progressUpdater, 1000);
							}
						}
					}
				}
			};
	/**
	 * Built while the activity is constructed on the main thread, so posted runnables run there;
	 * used to remove and show dialogs after track info lookups.
	 */
	private final Handler handler = new Handler();
	// UI
	private TextView currentTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/*-------------------------------------------------------
	 * Secondary activity state support
	 *-----------------------------------------------------*/
	int trackInfoScrollY;
	/**
	 * These track info fields are filled by showTrackInfo, saved and restored through the bundle,
	 * and read by onPrepareDialog for dialog 2, where a null or empty field hides its heading,
	 * line and text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The running lookup behind dialog 3; cancelled when that dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched; it goes into the bundle, so after recreation onCreate sees
	 * a lookup was under way even though the task itself is lost.
	 */
	AudioItem trackInfoItem;
	/**
	 * URL compared by isNewHtml: a live stream whose URL equals it skips the stream query and gets
	 * empty info. Being volatile, a write made on another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays hold items that need expanding; it decides whether onStop
	 * saves and onRestart reloads the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch not from a notification, and cleared by the first
	 * auto-play check that finds both service and playlist.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is retained across a configuration change and reset in onPause.
	 */
	private boolean retainingInstance;
	// Colors
	private int accentColor = -536870913;
	/**
	 * Last tint computed by applyToolbarColor from the toolbar theme text color and the accent.
	 */
	private int toolbarTint = -536870913;
	private int toolbarColor;
	// Translatable strings
	private String statusText;
	// UI elements (used so we don't need to keep looking them up)
	private SeekBar seekBar;
	/**
	 * Cached lookup that onStop and playTrackAt set to null; refreshPlaybackUi only copies the
	 * title from the service while this is null, so nulling it forces one title refresh.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog and
	 * onSaveInstanceState to find its views and scroll view.
	 */
	private View trackInfoView;
	// Services and related
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	/**
	 * The list the adapter shows; it may be swapped for the service's instance or the playlist
	 * manager's, so no code should hold an older reference to it.
	 */
	private Playlist playlist;
	private CacheSession pendingCacheConnection;
	private boolean serviceBound = false;
	/**
	 * Keeps onStart from binding twice while a bind is in flight; onStop resets it only when the
	 * bind had completed.
	 */
	private boolean serviceStarting = false;
	/**
	 * True while dialog 2 is meant to be up; cleared by its OK button or by cancel, and carried
	 * across recreation in the bundle.
	 */
	boolean showingTrackInfo;
	/**
	 * Track index from the AutoPlayTrack extra of a fresh launch; -1 means none.
	 */
	private int autoPlayIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcasts stay inside this app's process, so the three receivers only hear intents
	 * sent from it.
	 */
	private LocalBroadcastManager broadcastManager;
	// Animation support
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * honours it, and it is carried in the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set only when the playlist is expandable.
	 */
	private boolean needRefresh;
	// Permission support
	private int permissionRequestCode = -1;
	/**
	 * With permissionRequestCode, remembers a pending set-as-sound request across the settings
	 * screen or the permission prompt. This field holds the track position, not a RingtoneManager
	 * type, as every assignment shows; both return to -1 when the request completes or is refused.
	 */
	private int permissionRingtoneType = -1;
	// Menu options
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;

	private int lastRotation = -1;

	// Set these to be compatible with AppInfo.getAppName
	int appNameId = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One toast reused by showToast, so a new status replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;

	/**
	 * Negative positions are ignored; any other tapped row is played through playTrackAt.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu: each entry's group id names the action and its item id carries
	 * the track position, which onContextItemSelected reads back. Group 6 opens track info, 1 to 3
	 * set the track as ringtone, notification or alarm sound, and 4 shares it. An invalid position
	 * leaves the menu empty, and a null item gets the generic header and no info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						6,
						position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio; hasTelephony treats a missing
			// TelephonyManager as present.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(
						1,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(
						2,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(
						3,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(
						4,
						position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Used as the screen title and as the analytics title passed along after playback actions.
		return getString(R.string.Radio191276_activity_title);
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
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	 * result code is ignored and canWriteSettings is asked again; on success the saved mode and
	 * position are replayed, otherwise both are discarded.
	 */
	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data) {
		switch (requestCode) {
		case 50: {
			// Request to write system settings
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1)
						&& (permissionRingtoneType != -1)) {
					// setTrackAsSound may still ask for storage permission before the sound is
					// set.
					setTrackAsSound(permissionRequestCode, permissionRingtoneType);
				}
			} else {
				permissionRequestCode = -1;
				permissionRingtoneType = -1;
			}
			break;
		}
		default: {
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each button acts only when the service is bound, sending an intent built from the service's
	 * action string and class. Prev and next go to the service only when it is playing this
	 * playlist; otherwise they move this playlist's own cursor and redraw the rows, or toast when
	 * there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands our playlist to the service first, then sends the play action with
				// the playlist's current index, or 0 without a playlist.
				if (audioService != null) {
					// Set our playlist in the audioService.
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;

					Intent intent =
							new Intent(
									audioService.getPlayAction(),
									null,
									this,
									audioService.getClass());
					if (playlist != null) {
						intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", playlist.getCurrentIndex());
					} else {
						intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent =
							new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent =
							new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent =
							new Intent(
									audioService.getPreviousAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent =
							new Intent(
									audioService.getNextAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, reading the current one from the
				// playlist, else the service, else taking sequential.
				Playlist.ShuffleMode currentMode = getPlaylistMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
				// cycle starts from OFF, so the first press selects ONE_TRACK.
				Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode) {
				case OFF: {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}

	/**
	 * The item id is the track position set when the menu was built, and -1 goes straight to the
	 * superclass. Groups 1 to 3 share one pattern: with write-settings permission the sound is set
	 * at once, otherwise the request is saved and the settings screen offered. Groups 11 to 19
	 * download, cancel, delete, play, pause, stop or reset progress for that position, and unknown
	 * groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(
			MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			// Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts
			// the lookup that reads trackInfoItem.
			case 6: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			}
			case 1: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setTrackAsSound(1, index);
					} else {
						requestWriteSettingsPermission(
								1,
								index);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setTrackAsSound(2, index);
					} else {
						requestWriteSettingsPermission(
								2,
								index);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setTrackAsSound(3, index);
					} else {
						requestWriteSettingsPermission(
								3,
								index);
					}
					return true;
				}
				break;
			}
			// Shares describeItem's text as plain text; a null item or missing playlist shows a
			// toast and shares nothing, but the event still counts as handled.
			case 4: {
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String text = describeItem(track);
							if (text.length() == 0) {
								text = getString(
										R.string.listening_to,
										AppInfo.getAppName(
												this,
												appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
					return true;
				}
				break;
			}
			// Queues a download without autoplay, through the bound cache service if there is one,
			// else by starting the service with a DOWNLOAD intent. Live streams and
			// non-downloadable items are skipped.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable()) {
						if (audioItem.type.isLiveStream()) {
							return true;
						}

						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev666623.app682680.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.mivorio.dev666623.app682680.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				return true;
			}
			// Cancelling works only through a bound cache service; without one the event is
			// consumed with no effect.
			case 13: {
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}
			// Deletes the cached file, falling back to a DELETE intent when the cache service is
			// not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev666623.app682680.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev666623.app682680.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			// Downloads with autoplay: a PendingIntent that starts AudioService's PLAY action at
			// this index is handed to the cache service to fire when the download finishes. The
			// play intent also carries a second PendingIntent that asks the playlist manager to
			// load the saved playlist file, plus the playlist id and the manager's prefs name. The
			// two PendingIntents take separate ids from IdGenerator.next(), so with flags 0
			// neither replaces the other.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable()) {
						if (audioItem.type.isLiveStream()) {
							return true;
						}

						int requestId = IdGenerator.next();
						Playlist _playlist = playlist;
						Context _context = this;
						String _itemTitle = audioItem.title;

						// Create intent to start up playing in player mode.
						// This intent is fired when the download finishes
						// and the user requests autoplay.
						Intent playIntent = new Intent(
								"com.mivorio.dev666623.app682680.audio.action.PLAY",
								null,
								_context,
								AudioService.class);
						playIntent.putExtra(
								"com.mivorio.dev666623.app682680.extra.TRACK_INDEX",
								index);
						playIntent.putExtra(
								"com.mivorio.dev666623.app682680.extra.PLAYER_TYPE",
								3);
						if (_playlist != null) {
							playIntent.putExtra(
									"com.mivorio.dev666623.app682680.extra.PLAYLIST_ID",
									_playlist.id);
						}
						playIntent.putExtra(
								"com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
								Radio191276_PlaylistManager.getPrefsName());
						if ((_itemTitle != null) && !_itemTitle.isEmpty()) {
							playIntent.putExtra(
									"com.mivorio.dev666623.app682680.extra.TITLE",
									_itemTitle);
						}
						Intent loadIntent =
								Radio191276_PlaylistManager.createLoadIntent(
										_context,
										"Radio191276_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(
								_context,
								IdGenerator.next(),
								loadIntent,
								0);
						playIntent.putExtra(
								"com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
								loadPendingIntent);

						PendingIntent pendingIntent =
								PendingIntent.getService(
										_context,
										requestId,
										playIntent,
										0);
						if (pendingIntent == null) {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						if (cacheService != null) {
							cacheService.download(
									audioItem.uri,
									false,
									true,
									pendingIntent);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev666623.app682680.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.mivorio.dev666623.app682680.extra.AUTOPLAY",
									true);
							intent.putExtra(
									"com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			// Both groups play the track at the position.
			case 14:
			case 15: {
				playTrackAt(index);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Resets saved progress to 0. If the position is the service's current track on this
			// playlist, playback is stopped first and the row always redraws; otherwise only a
			// bound cache service can record the reset. Nothing happens while the audio service is
			// unbound.
			case 18: {
				boolean refresh = false;
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							audioService.stopPlayback();

							if (cacheService != null) {
								cacheService.setItemProgress(
										playlist.getItemUri(index),
										0);
							}
							refresh = true;
						} else {
							if (cacheService != null) {
								cacheService.setItemProgress(
										playlist.getItemUri(index),
										0);
								refresh = true;
							}
						}
						if (refresh) {
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				return true;
			}
			// Pauses only when the service is on this playlist and the position is its current
			// track; any other case is consumed with no action.
			case 16: {
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(index)) {
								audioService.playerType = 3;
								audioService.setAutoStart(false);

								Intent intent =
										new Intent(
												audioService.getPauseAction(),
												null,
												this,
												audioService.getClass());
								startService(intent);
								return true;
							}
						}
					}
				}
				return true;
			}
			// Same guard as pause, sending the stop action instead.
			case 17: {
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(index)) {
								audioService.playerType = 3;
								audioService.setAutoStart(false);

								Intent intent =
										new Intent(
												audioService.getStopAction(),
												null,
												this,
												audioService.getClass());
								startService(intent);
								return true;
							}
						}
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
			}
			// Reached when a group's feature flag is off; the event still counts as handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, the
	 * RecyclerView and layout manager exist before any playlist is built, and saved state is
	 * restored before the playlist branch reads showingTrackInfo. The playlist is either built
	 * synchronously from resource arrays or requested from the playlist manager service, in which
	 * case it arrives later through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set toolbar title
		setToolbarTitle(R.string.Radio191276_activity_title);
		// Swaps in the radio control layout; an inflated id of -1 lets the inflated view keep the
		// layout's own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(
					R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The null checks let updatePlayPauseButtons repeat the same lookups later without
		// replacing views already found.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		/*
		 * Restore state from bundle
		 */
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			// Restore track info. After an orientation change, this is
			// all we'll have.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// Bundle keys, including the spelling LastBad7Html, must match the ones written in
			// onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means a lookup was under way; it makes the playlist load below
			// accept no saved copy by age.
			showTrackInfo = (trackInfoItem != null);
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title label at once, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Auto-play only for a fresh start that did not come from a notification.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Only a fresh launch honours AutoPlayTrack; after recreation the index is forced to
			// -1 so auto-play does not repeat.
			autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		/*
		 * Setup playlist
		 */
		if (!Radio191276_PlaylistManager.isLoadingOrExpanding(this)) {
			// When isExpandable reports items needing expansion, the list is loaded from the saved
			// JSON file and reaches the adapter later through the PLAYLIST_LOADED broadcast.
			boolean hasUnresolvedItems =
					Playlist.isExpandable(
							this,
							R.array.Radio191276_track_types,
							R.array.Radio191276_track_files);
			playlistExpandable = hasUnresolvedItems;
			if (hasUnresolvedItems) {
				needRefresh = true;
				// Load the saved playlist; reload immediately when track info is
				// being restored, otherwise accept a saved copy up to a day old.
				long reload = (showTrackInfo || showingTrackInfo)
						? 0
						: 86400000L;
				loadPlaylist(reload);
			} else {
				// Otherwise the playlist is built at once from the four resource arrays with
				// repeat off, the current shuffle mode and the class name as id, and goes straight
				// into the adapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio191276/radio_playlist_682680_666623_191276";
				expander = expander.withResources(
								this,
								R.array.Radio191276_track_files,
								R.array.Radio191276_track_titles,
								R.array.Radio191276_track_descriptions,
								R.array.Radio191276_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				setupPlaylistAdapter();
			}
		} else {
			// The manager is already busy; the flags are recomputed only on a fresh launch, since
			// after recreation they came from the bundle.
			if (savedInstanceState == null) {
				boolean hasUnresolvedItems =
						Playlist.isExpandable(
								this,
								R.array.Radio191276_track_types,
								R.array.Radio191276_track_files);
				playlistExpandable = hasUnresolvedItems;
				needRefresh = playlistExpandable;
			}
			// Shows the spinner for an expansion still running; PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status stops it.
			if (Radio191276_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		/*
		 * Misc housekeeping
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// AdHelper fills the content ad container; onDelayedAdLoad does the same again later.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(
				Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 means no header color is known yet, so applyToolbarColor derives one from the toolbar
		// theme.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 displays track info and dialog 3 is an indeterminate progress dialog while the
	 * lookup runs. Each dialog is created once here; its contents are filled in onPrepareDialog,
	 * which runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView =
					inflater.inflate(
							R.layout.audio_track_info,
							null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialog,
										int buttonId) {
									// Clearing the flag stops onPrepareDialog from refilling a
									// closed dialog and onSaveInstanceState from saving its scroll
									// offset.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
					.create();
		}
		case 3: {
			ProgressDialog progressDialog =
					new ProgressDialog(this);
			progressDialog.setMessage(
					getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancelling stops the task and removes the dialog so the next
							// showDialog(3) builds a fresh one; with no task running, the dialog
							// is only dismissed.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});
			return progressDialog;
		}
		default: {
			return super.onCreateDialog(id);
		}
		}
	}

	/**
	 * The refresh item stays only when needRefresh is set; its reference is stored so
	 * startRefreshAnimation can put a spinner in it, and a spinner requested earlier starts here.
	 * The share item is pinned to the action bar or removed according to shareMenuVisible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				MenuItem share = itemShare;
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(
				inflater,
				menu,
				false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels any track info lookup and drops the item and service references before the
		// superclass runs.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * handled decides whether the superclass also sees the item. The shuffle entries change the
	 * mode but leave handled false, so the superclass is called for them too, as for any unknown
	 * id.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG)
					.show();
			break;
		}
		case R.id.refresh: {
			// Save the list position so it survives the playlist being rebuilt.
			savePlaybackState();

			// Expansion replaces the playlist asynchronously; setupPlaylistAdapter later scrolls
			// back to the listIndex just saved.
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		}
		// Prefers what the service is playing: "listening to" plus the now-playing text unless it
		// is empty or the no_track string, followed by the URI for remote items. Without a current
		// service track it describes this playlist's current item, and an empty result falls back
		// to the app name.
		case R.id.share: {
			String text = "";
			if ((audioService != null) && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null) {
					if (title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
			} else if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = describeItem(currentItem);
				}

			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);

			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		// Uses the same id as the stop button and sends the same stop action.
		case R.id.stop:
		{
			if (audioService != null) {
				Intent intent =
						new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
				startService(intent);
			}
			break;
		}
		default: {
			handled = false;
			break;
		}
		}
		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		// Saves the list scroll position and playlist state on every pause so setupPlaylistAdapter
		// can restore them.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, artist, album, year, stream stats and description each appear with heading and
	 * divider only when non-empty. For dialog 3 it starts the lookup that fits the item: a stream
	 * query for a live stream with a new URL, an asset reader for packaged files, or a remote
	 * reader otherwise, each reporting through a callback built from this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if ((trackTitle != null) && (trackTitle.length() > 0)) {
							titleText.setText(trackTitle);
						} else {
							// An empty title falls back to a resource string instead of hiding the
							// row.
							titleText.setText(getResources().getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackArtist != null) && (trackArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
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

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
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

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackYear != null) && (trackYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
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

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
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

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription != null) && (trackDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text is laid out,
							// restoring the offset saved before recreation.
							final ScrollView scrollView = (ScrollView) trackInfoView.
									findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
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
				}
			}
			break;
		}
		case 3: {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					String html = item.uri;
					// A URL equal to lastBadHtml is not queried again; empty info is shown at once
					// instead.
					if (isNewHtml(html)) {
						trackInfoItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Radio191276$15(this, item));
						infoTask = streamTask;
						streamTask.execute(html);
					} else {
						// TrackInfo2.empty() is the marker that showTrackInfo compares by identity
						// to leave out the stream stats.
						showTrackInfo(
								item,
								TrackInfo2.empty());
					}
				} else {
					trackInfoItem = item;
					final AudioItem trackItem = item;
					TrackInfoCallback listener = new Radio191276$16(this, trackItem);

					boolean assetFile = item.isAsset();
					if (assetFile) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String assetPath = item.uri;
							// Asset paths are made relative to the playlist folder when it has
							// one; for example folder music and file a.mp3 give music/a.mp3.
							String subfolderName = (playlist != null) ? playlist.folder : null;
							if ((subfolderName != null) && !"".equals(subfolderName)) {
								// Concatenate the file name with the optional
								// folder name under which the asset file was
								// placed.
								assetPath = subfolderName + "/" + assetPath;
							}
							// openFd throws for missing or compressed assets; the catch clears the
							// lookup state and posts a callback to the main thread.
							AssetFileDescriptor assetDescriptor =
									getAssets().openFd(assetPath);
							assetTask.execute(assetDescriptor);
						} catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							trackInfoItem =	null;

							if (handler != null) {
								handler.post(new Radio191276$17(this, trackItem));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						infoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed on the next loop pass and a
				// toast says so.
				if (handler != null) {
					handler.post(new Radio191276$18(this));
				}
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone modes that setTrackAsSound passes to
	 * requestPermissions; on grant, the saved track position is sent with the matching
	 * RingtoneManager type. Whatever the outcome, the pending request is cleared afterwards,
	 * including for codes the superclass handles.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				sendSetRingtoneIntent(
						permissionRingtoneType,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				sendSetRingtoneIntent(
						permissionRingtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				sendSetRingtoneIntent(
						permissionRingtoneType,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(
					requestCode,
					permissions,
					grantResults);
			break;
		}
		}
		permissionRequestCode = -1;
		permissionRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		// For expandable playlists, coming back re-reads the manager's status: EXPANDED starts a
		// new expansion and SAVED reloads the file if it is at most a day old; other states leave
		// the playlist alone.
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus playlistStatus =
					Radio191276_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
		// Marks a configuration-change restart; onPause resets the flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Keys match those read in onCreate. The scroll offset is taken from the live dialog only
		// while it shows, so otherwise the key is absent and onCreate reads 0.
		super.onSaveInstanceState(bundle);

		// Track info task is not saved, but the item that's queued (if any) is.
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Binding starts only when not bound and no bind is in flight; the START intent serves
		// only as the bind intent, so the service sees its action and player type when bound.
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceStarting) {
				serviceStarting = true;

				Intent intent = new Intent(
						"com.mivorio.dev666623.app682680.audio.action.START",
						null,
						this,
						AudioService.class);
				intent.putExtra(
						"com.mivorio.dev666623.app682680.extra.PLAYER_TYPE",
						3);
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				// The cache service is bound under the same guards; its connection starts the
				// cache sync task.
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is registered once and unregistered in onStop; a null field means not
		// registered.
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter(
							"com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter(
							"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter(
							"com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
			}
		}

		// Shows the current state at once if the service is still bound; otherwise
		// onServiceConnected does it.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Undoes onStart: saves an expandable playlist unless the manager is already saving or
		// expanding, cancels the sync task, unbinds both services, unregisters the receivers and
		// drops cached views so they are looked up again. serviceStarting is reset only with a
		// completed bind, so a bind still pending keeps onStart from binding again.
		super.onStop();

		if (playlistExpandable && !Radio191276_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int headerTextColor) {
		// A swatch of -1 leaves the controls background unchanged; the header text color is
		// applied either way.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbarLayout != null) {
				toolbarLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(headerTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Null URLs count as not new, so they skip the stream query.
	 */
	private boolean isNewHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, appends the URI for remote
	 * items, and uses the bare URI when there is no title; the result is always wrapped in the
	 * listening_to string. Example: title Song, artist A, no album, year 1999 gives "Song (A,
	 * 1999)". A null item wraps an empty string.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				if ((artist != null) && (artist.length() > 0)) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				if ((album != null) && (album.length() > 0)) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				if ((year != null) && (year.length() > 0)) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += ", " + year;
							}
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				text = title;

				if (item.isRemote()) {
					String url = item.uri;
					if (text.length() > 0) {
						text += " ";
					}
					text += url;
				}
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The playlist reaches the manager through a static setter rather than the intent, so it is
	 * set before startService; the service writes it to the fixed JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.action.SAVE",
				null,
				this,
				Radio191276_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
				"Radio191276_playlist.json");
		Radio191276_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved JSON file, accepting it only if younger than
	 * maxAgeMilliSecs. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver answers with expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent(
				"com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.action.LOAD",
				null,
				this,
				Radio191276_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
				"Radio191276_playlist.json");
		intent.putExtra(
				"com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Seeds the manager with a bare playlist holding path, shuffle and repeat modes and id but no
	 * resource items, and passes the four resource array ids in the intent to expand from, asking
	 * for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio191276_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio191276/radio_playlist_682680_666623_191276";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio191276_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio191276_track_files);
		intent.putExtra(
				"com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio191276_track_titles);
		intent.putExtra(
				"com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio191276_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio191276_track_types);
		intent.putExtra(
				"com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
				"Radio191276_playlist.json");
		intent.putExtra(
				"com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the new playlist. It then
	 * scrolls to the listIndex saved by savePlaybackState and, when the service is already bound,
	 * runs the same auto-play check as onServiceConnected.
	 */
	private void setupPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter =
					new AudioListAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio191276);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is the file private to this activity class, separate from the named audio
		// preferences.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayIndex >= 0) {

				/*
				 * Autoplay incoming track index
				 *----------------------------*/
				boolean comparePlaylists = playlist.matches(audioService.getPlaylist());

				// There's no track playing, or player is paused, but tracks are different
				boolean playPending = audioService.isStopped()
						|| (audioService.isPaused() && !comparePlaylists);
				if (playPending) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayPending = false;
			} else {
				if (autoPlayPending) {

					/*
					 * Autoplay first track
					 *----------------------*/
					boolean comparePlaylists = playlist.matches(audioService.getPlaylist());

					// There's no track playing, or player is paused, but tracks
					// are different
					boolean playPending = audioService.isStopped()
							|| (audioService.isPaused() && !comparePlaylists);
					if (playPending) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	// Brings the service's playlist in line with a newly loaded or expanded one.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With a different instance of the same tracks, the new list takes the service's current
		// track: the service playlist's index if that slot still holds the item being played,
		// otherwise the item's position in the new list by equality, then by URI. The new list
		// then copies the playback state and is installed in the service, also when the service
		// had no playlist.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						// Different tracks; leave the service alone.
						return;
					}
					// Same tracks: carry over the service's current track.
					int sourceTrack = servicePlaylist.getCurrentIndex();
					if ((sourceTrack == -1)
							|| !AudioItem.areSame(
									servicePlaylist.getItem(sourceTrack),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							sourceTrack = newPlaylist.indexOf(currentItem);
							if (sourceTrack == -1) {
								// Try by url instead
								sourceTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							sourceTrack = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(sourceTrack)) {
						newPlaylist.setCurrentIndex(sourceTrack);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Saves the request, then asks the user; Yes opens the system write-settings page for this
	 * package with request code 50, and No or cancel clear the saved request. The answer arrives
	 * in onActivityResult.
	 */
	private void requestWriteSettingsPermission(
			int requestCode,
			int ringtoneType) {
		permissionRequestCode = requestCode;
		permissionRingtoneType = ringtoneType;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent =
									new Intent(
											Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							// fall through
						}
						default: {
							permissionRequestCode = -1;
							permissionRingtoneType = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRingtoneType = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		boolean hasPermission = false;
		// Below VERSION_CODES.M the permission comes with the manifest, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		} else {
			hasPermission = true;
		}
		return hasPermission;
	}

	/**
	 * Also needs external storage write permission. Without it, a rationale dialog or the system
	 * prompt is shown, using the ringtone mode as request code so onRequestPermissionsResult can
	 * pick the sound type, and the saved position waits until then. With it, the matching sound
	 * type is sent at once and the saved request cleared; modes outside 1 to 3 do nothing.
	 */
	private void setTrackAsSound(
			int ringtoneMode,
			int trackPosition) {
		permissionRequestCode = ringtoneMode;
		permissionRingtoneType = trackPosition;

		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(
											Radio191276.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									// fall through
								}
								default: {
									permissionRequestCode = -1;
									permissionRingtoneType = -1;
									break;
								}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneMode);
			}
		} else {
			switch (ringtoneMode) {
			case 1: {
				sendSetRingtoneIntent(
						trackPosition,
						RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				sendSetRingtoneIntent(
						trackPosition,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				sendSetRingtoneIntent(
						trackPosition,
						RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
			}
			permissionRequestCode = -1;
			permissionRingtoneType = -1;
		}
	}

	/**
	 * Null or empty messages are dropped; one toast is created lazily and its text replaced on
	 * each call.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
	 * audio preferences with a synchronous commit, and toasts the status if one is given; menu
	 * callers pass null to stay silent.
	 */
	private void setRepeatMode(
			Playlist.RepeatMode mode,
			String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}
		if ((status != null) && (status.length() > 0)) {
			showToast(status);
		}
	}

	/**
	 * Writes the mode into both our playlist and the service's, which may be the same object, and
	 * stores it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(
			Playlist.ShuffleMode mode,
			String status) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}
		if ((status != null) && (status.length() > 0)) {
			showToast(status);
		}
	}

	private void startRefreshAnimation() {
		// With the menu present, the refresh item shows the progress layout as its action view and
		// any deferred request is cleared.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

			startProgressWhenReady = false;
		} else {
			// The menu isn't there yet; start once it is created.
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Removing the action view brings the refresh icon back; any deferred start is cancelled
		// too.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Yes and No share one listener, which tells them apart by the button constant.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid position with an item,
	 * not a live stream, and a phone radio for ringtones; each failure ends with a toast. On
	 * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type,
	 * and answers through SetRingtoneReceiver broadcasts.
	 */
	private void sendSetRingtoneIntent(
			int position,
			final int ringtoneType) {
		final String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony()) {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
					}

					Intent intent = new Intent(
							this,
							SetRingtoneService.class);
					intent.putExtra(
							"com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra(
							"com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra(
							"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		// The label is looked up once and cached; the blink timer and progressUpdater use the
		// cached view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Clears the lookup state at once and posts the dialog work to the main thread. There the
	 * progress dialog is removed, the info fields filled and dialog 2 shown, which makes
	 * onPrepareDialog copy the fields into its views.
	 */
	void showTrackInfo(
			final AudioItem trackItem,
			final TrackInfo2 tags) {
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);

							String stats;
							// TrackInfo2.empty() is compared by identity. Only real results get the
							// stream status and listener lines.
							if ((tags != null) && (tags != TrackInfo2.empty())) {
								String newline = System.getProperty("line.separator");

								// A stream song title is appended to the track title after a blank
								// line.
								if (tags.getSongTitle().length() > 0) {
									trackTitle = trackItem.title + newline + newline + tags.getSongTitle();
								} else {
									trackTitle = trackItem.title;
								}

								// A non-zero status reads as online; listener counts, peak,
								// maximum and bitrate follow on their own lines.
								stats = tags.status != 0
										? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline);
								stats = stats + newline +
										getString(R.string.metadata_current_listeners,
												tags.currentListeners,
												tags.uniqueListeners) +
										newline;
								stats = stats + getString(R.string.metadata_peak_listeners, tags.peakListeners) + newline;
								stats = stats + getString(R.string.metadata_max_listeners, tags.maxListeners) + newline;
								stats = stats + getString(R.string.metadata_bitrate, tags.bitrate);
							} else {
								trackTitle = trackItem.title;
								stats = "";
							}

							trackShoutcast = stats;
							trackArtist = "";
							trackAlbum = "";
							trackYear = "";
							// The description comes from the playlist item, and artist, album and
							// year are emptied so onPrepareDialog hides those rows.
							trackDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;

							showDialog(2);

							isNewHtml(trackItem.uri);
						}
					});
		}
	}

	/**
	 * Moves our current index first so list and service agree; the index moves even when nothing
	 * gets played. Only when the adapter has an item there and the service is bound does it
	 * install our playlist in the service and send the play action. If the bind was lost it
	 * rebinds with the same play intent, otherwise the UI refreshes now.
	 */
	private void playTrackAt(int index) {
		// Set the new position.
		if (playlist != null) {
			// Update here so that both the audioService and the main app
			// use the same track position.
			playlist.setCurrentIndex(index);
		}
		// Start playing.
		AudioListAdapter adapter =
				(AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				// Set our playlist in the audioService.
				audioService.setPlaylist(playlist);

				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent =
						new Intent(
								audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
				intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", index);
				startService(intent);

				// Look the track title view up again on the next update.
				trackTitleView = null;

				if (!serviceBound) {
					serviceStarting = true;
					bindService(
							intent,
							audioConnection,
							BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when the label is missing, so it is still saved in the bundle
		// and restored in onCreate.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() !=
					TelephonyManager.PHONE_TYPE_NONE;
		}

		return true;
	}

	/**
	 * Any type other than the three RingtoneManager types throws, so callers must pass one of
	 * them.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: {
			id = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			id = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			id = R.string.alarm_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		}
		return getString(id);
	}

	private static String getEventName() {
		return "radio_event";
	}

	/**
	 * Named preferences file, separate from getPreferences, holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev666623.app682680.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Preference order: our playlist, then the service, then sequential.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index; nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString(
								"playerState",
								playlist.playerState.name());
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares tracks through Playlist.matches rather than identity; false without a service or
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean thisPlaylist = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.matches(servicePlaylist)) {
					thisPlaylist = true;
				}
			}
		}
		return thisPlaylist;
	}

	/**
	 * Acts only while the service plays this playlist. With a current track it shows the time and
	 * starts the one-second progress loop when playing; the title is copied from the service only
	 * while trackTitleView is null, that is right after playTrackAt or onStop.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null) {
			boolean thisPlaylist = isPlayingThisPlaylist();
			if (thisPlaylist) {
				String title;
				int position;
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						title = audioService.getNowPlayingText();

						setTrackTitle(title);
					}
					position = audioService.getPosition();

					String timeString;
					if (position != -1) {
						timeString = TimeFormatter.format(position);
					} else {
						timeString = "0:00";
					}
					setTimeText(timeString);

					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.postDelayed(
									progressUpdater,
									1000);
						}
					}
				} else {
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Show the pause button only while this playlist is playing
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 means take the accent from the toolbar theme's text color, and without that theme
	 * attribute the previous accent stays. toolbarTint is stored, while the icons and labels get
	 * the accent itself, with SRC_IN so only the icon shapes take the color.
	 */
	private void applyToolbarColor(int headerTextColor) {
		if (headerTextColor != -1) {
			accentColor = headerTextColor;
		} else {
			int toolbarTheme = ThemeUtils.getThemeResId(
					this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				headerTextColor =
						ThemeUtils.getPrimaryColor(
								ThemeUtils.getTextColor(this, toolbarTheme));
				accentColor = headerTextColor;
			}
		}

		int tintColor = accentColor;
		int toolbarTheme =
				ThemeUtils.getThemeResId(
						this,
						R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor =
					ThemeUtils.getTintColor(
							ThemeUtils.getTextColor(this, toolbarTheme),
							accentColor);
		}
		toolbarTint = tintColor;

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(
					accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(
					accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(accentColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(
					accentColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/*-------------------------------------------------------
	 * Caching support
	 *-----------------------------------------------------*/
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; every read of activity state goes through it.
		 */
		Radio191276 host;

		/**
		 * Runs off the main thread and walks each playlist item against the cache service,
		 * stopping early once cancelled. An item marked downloaded whose file is gone, or any such
		 * item when caching is disabled, is marked not downloaded; a DOWNLOADED state is confirmed
		 * or reset to NONE by the same file test. With the audio service bound it also requeues
		 * QUEUED items when auto download is on, turns PLAYING or STREAMING items other than the
		 * current track into STOPPED, and records the current track's live state.
		 */
		@Override
		protected final Object doInBackground(Object[] param) {
			boolean cacheChanged = false;
			if ((host.playlist != null) && (host.cacheService != null)) {
				boolean downloadEnabled = CacheSettings.isCacheEnabled();
				boolean downloadOffWifiEnabled = CacheSettings.isAutoDownloadEnabled();

				boolean playingThisPlaylist = false;
				if (host.audioService != null) {
					playingThisPlaylist = host.playlist.matches(host.audioService.getPlaylist());

					AudioItem currentTrack = null;
					if (playingThisPlaylist) {
						currentTrack = host.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}

					int count = host.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							boolean thisIsCurrentTrack = item.isSameAs(currentTrack);
							if (host.cacheService.isDownloaded(url)) {
								CacheItem cacheItem = host.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (downloadEnabled) {
										if (host.cacheService != null) {
											String cachePath = cacheItem.fileName;
											if ((cachePath != null) && (cachePath.length() > 0)) {
												File file = new File(host.cacheService.getFilePath(cachePath));
												if (file.exists()) {
													fileExists = true;
												}
											}
										}
									}
									if (!fileExists) {
										host.cacheService.setItemDownloaded(url, false);

										cacheChanged = true;
									}
								} else {
									CacheItem.CacheState status = cacheItem.state;
									if (status == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (downloadEnabled) {
											if (host.cacheService != null) {
												String cachePath = cacheItem.fileName;
												if ((cachePath != null) && (cachePath.length() > 0)) {
													File file = new File(host.cacheService.getFilePath(cachePath));
													if (file.exists()) {
														fileExists = true;
													}
												}
											}
										}

										if (fileExists) {
											host.cacheService.setItemDownloaded(url, true);
										} else {
											host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}

										cacheChanged = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;
								if (downloadOffWifiEnabled && (status == CacheItem.CacheState.QUEUED)) {
									boolean canPlay = false;

									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											canPlay = true;
										}
									}
									if (canPlay) {
										host.cacheService.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING) ||
										(status == CacheItem.CacheState.STREAMING)) {
									if (!playingThisPlaylist || !thisIsCurrentTrack) {
										host.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

										cacheChanged = true;
									}
								}
							}
							if (playingThisPlaylist) {
								if (thisIsCurrentTrack) {
									// Example: a playing local file gives PLAYING, a playing
									// stream STREAMING, a paused track PAUSED; when stopped
									// nothing is written.
									CacheItem.CacheState status = CacheItem.CacheState.NONE;
									if (host.audioService.isPlaying()) {
										if (host.audioService.isStreaming()) {
											status = CacheItem.CacheState.STREAMING;
										} else {
											status = CacheItem.CacheState.PLAYING;
										}
									} else if (host.audioService.isPaused()) {
										status = CacheItem.CacheState.PAUSED;
									}
									if (status != CacheItem.CacheState.NONE) {
										host.cacheService.setItemStatus(url, status);

										cacheChanged = true;
									}
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run.
					int count = host.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							if (host.cacheService.isDownloaded(url)) {
								CacheItem cacheItem = host.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (downloadEnabled) {
										if (host.cacheService != null) {
											String cachePath = cacheItem.fileName;
											if ((cachePath != null) && (cachePath.length() > 0)) {
												File file = new File(host.cacheService.getFilePath(cachePath));
												if (file.exists()) {
													fileExists = true;
												}
											}
										}
									}
									if (!fileExists) {
										host.cacheService.setItemDownloaded(url, false);

										cacheChanged = true;
									}
								} else {
									CacheItem.CacheState status = cacheItem.state;
									if (status == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (downloadEnabled) {
											if (host.cacheService != null) {
												String cachePath = cacheItem.fileName;
												if ((cachePath != null) && (cachePath.length() > 0)) {
													File file = new File(host.cacheService.getFilePath(cachePath));
													if (file.exists()) {
														fileExists = true;
													}
												}
											}
										}

										if (fileExists) {
											host.cacheService.setItemDownloaded(url, true);
										} else {
											host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}

										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			} else if (host.playlist != null) {
				AudioCacheService service = host.cacheService;
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean cacheChanged = (Boolean) result;
			if (!isCancelled()) {
				if (cacheChanged) {
					if (host.recyclerView != null) {
						RecyclerView.Adapter adapter =
								host.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/*-------------------------------------------------------
	 * Custom receiver classes
	 *-----------------------------------------------------*/
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
				String stateString =
						intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev666623.app682680.extra.PLAYER_TYPE",
						0);
				// Enum valueOf throws on a null or unknown state string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					// After a stop the title is cleared unless it already reads no_track.
					if (statusText != null) {
						if (!statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				}
				case Preparing: {
					if (audioService != null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					updatePlayPauseButtons(true);

					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					break;
				}
				case Playing: {
					refreshPlaybackUi();

					updatePlayPauseButtons(true);

					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					break;
				}
				case Paused: {
					updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}

					break;
				}
				default: {
					break;
				}
				}

				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
				String timeString = "0:00";
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev666623.app682680.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPosition);
					timeString = TimeFormatter.format(seekPosition);
					setTimeText(timeString);
				} else {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev666623.app682680.extra.SEEK_POSITION",
							0);
					timeString = TimeFormatter.format(seekPosition);
					setTimeText(timeString);
				}
			} else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text =
						intent.getStringExtra(
								"com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
				if (text == null) {
					text = getString(R.string.no_track);
				} else if (text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// A real text arriving while stopped is blanked unless the title currently
					// reads no_track.
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(
										getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
				String error =
						intent.getStringExtra(
								"com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
				Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Compare with service
				boolean samePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Compared against the old playlist before it is replaced; a service with no
					// playlist counts as the same.
					samePlaylist = (servicePlaylist == null) || servicePlaylist.matches(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the field changes, so the old playlist's shuffle mode carries over
				// to the new one.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist _playlist = Radio191276_PlaylistManager.getCurrentPlaylist();
				if (_playlist != null) {
					playlist = _playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupPlaylistAdapter();

					savePlaylist();

					// samePlaylist is only true when audioService was non-null, so the dereference
					// here has a service.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Compare with service
				boolean samePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					samePlaylist = (servicePlaylist == null) || servicePlaylist.matches(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist _playlist = Radio191276_PlaylistManager.getCurrentPlaylist();
				if (_playlist != null) {
					playlist = _playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupPlaylistAdapter();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs action, stopping the spinner; load and save errors
				// change nothing, and valueOf throws on an unknown status.
				String status = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
					case ERROR_LOADING: {
						// fall through
					}
					case ERROR_SAVING: {
						// fall through
					}
					default: {
						break;
					}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
}
