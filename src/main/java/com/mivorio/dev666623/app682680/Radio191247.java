/*
 * Runs a screen that shows one playlist of audio tracks and streams and controls playback through
 * a bound audio service. Play, pause, stop, previous and next go to that service as intents.
 * onStart binds the audio service and a cache service and registers local broadcast receivers, and
 * onStop undoes all of it. Loading, expanding and saving the playlist are sent as intents to
 * Radio191247_PlaylistManager, and its broadcasts hand the result back through
 * Radio191247_PlaylistManager.getCurrentPlaylist. Long-pressing a track opens a context menu to
 * set it as a ringtone, notification or alarm sound, share it, show its details in a dialog, or
 * manage its cached download.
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

public class Radio191247 extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Preparing
	 * DIALOG_PROGRESS starts a metadata fetch for pendingItem each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private static boolean enabled = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * "Radio".toLowerCase() gives "radio", so the result is always "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Read once in onCreate. It is passed to AppInfo.getAppName when share text falls back to the
	 * app name because no track text is available.
	 */
	int appNameId = -1;

	/**
	 * Each receiver is non-null exactly while it is registered with localBroadcast: onStart
	 * creates and registers any that is null, and onStop unregisters and clears it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Both are set in onCreate before any service binds or receiver registers. Several callbacks
	 * read playlistView's adapter without a null check, so they rely on that order.
	 * savePlaybackState saves the layout manager's top row and refreshTrackList restores it.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private CacheSession loadTask;
	/**
	 * A new task starts each time the cache service connects. onStop cancels it and clears this
	 * field.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Held only when needRefreshAction keeps the refresh item in the menu. It is null before the
	 * options menu exists, which is why showRefreshAction falls back to progressPending.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when progress was requested before the menu existed, so onCreateOptionsMenu can show it
	 * later. It is saved and restored across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the list comes from the playlist manager and is saved in onStop and reloaded in
	 * onRestart. When false, onCreate builds the list straight from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh start that did not come from a notification. The first of refreshTrackList
	 * and the service connection to find both a playlist and a service plays track 0 when the
	 * service is stopped, then clears the flag.
	 */
	private boolean autoPlayPending;

	// Request code and track index of a ringtone request waiting for a permission
	private int pendingSetType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The list shown on screen. Loaded or expanded results replace it, and so does the service's
	 * own instance when the two match in onServiceConnected.
	 */
	private Playlist playlist;
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * showToast reuses this one Toast object, so successive messages change its text instead of
	 * creating new toasts.
	 */
	private Toast toast = null;

	// Colors

	private int currentColor = 0xDfffffff;
	/**
	 * applyThemeColor sets secondaryColor to currentColor and then, when a toolbar theme exists,
	 * to a tint of it. currentColor is the color applied to the play, pause and stop buttons and
	 * to the title and time texts.
	 */
	private int secondaryColor = 0xDfffffff;
	private int toolbarColor;

	// Services

	private AudioService audioService;
	/**
	 * serviceBound is set only by the connection callback. serviceBinding marks a bind already
	 * requested, so onStart does not bind twice before the callback arrives. onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Lets onStop unbind the cache connection only when the bind succeeded.
	 */
	private boolean cacheBound;

	/**
	 * These switches gate the context menu: onCreateItemContextMenu adds an entry only when its
	 * switch is on, and onContextItemSelected ignores a ringtone, notification, alarm or share
	 * group whose switch is off. shareVisible decides whether the options menu keeps its share
	 * item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread. Track info results are shown and dialogs changed through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private boolean retainingConfig;
	/**
	 * Set in onCreate before onStart registers receivers with it and before onStop unregisters
	 * them.
	 */
	private LocalBroadcastManager localBroadcast;

	/**
	 * Null until cacheConnection connects. Several menu actions then fall back to sending intents
	 * to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Builds "title (artist, album, year)" and leaves out empty parts and the brackets when all
	 * three are empty. For example, title "Song", no artist, album "Best" and year "1999" give
	 * "Song (Best, 1999)". A remote item also gets its uri appended. A null item or a missing
	 * title with an empty uri leaves the description empty.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String description = "";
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
					description = title + " (";
					if (hasArtist)
					{
						description += artist;
						if (hasAlbum)
						{
							description += ", " + album;
						}
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						description += album;
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasYear)
					{
						description += year;
					}
					description += ")";
				}
				else
				{
					description = title;
				}
				// The uri follows a single space. For example, "Song (Best)" becomes "Song (Best)"
				// plus a space and the uri.
				if (item.isRemote())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += item.uri;
				}
			}
			else
			{
				// Without a title the uri is used alone, and remote status does not matter on this
				// path.
				String location = item.uri;
				if (location != null && location.length() > 0)
				{
					description = item.uri;
				}
			}
		}
		// The description always goes through the listening_to format, even when it is empty, so
		// callers get the formatted text and not an empty string.
		return getString(R.string.listening_to, description);
	}

	/**
	 * type 1, 2 and 3 stand for ringtone, notification and alarm, and the same number doubles as
	 * the permission request code. When the storage permission is already held, the sound is set
	 * at once. Otherwise the method either shows a rationale dialog or asks the system directly,
	 * and the pending pair survives until onRequestPermissionsResult.
	 */
	private void setSoundWithPermission(int type, int index)
	{
		// Stored before anything else, so the dialog listeners and onRequestPermissionsResult can
		// find the request after this method has returned.
		pendingSetType = type;
		pendingTrackIndex = index;
		int hasPermission = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermission != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShow)
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Both buttons share this listener. Only the positive button goes on to
						// the system request and keeps the pending pair for its result; any other
						// button clears it.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio191247.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSetType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSetType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingSetType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSetType = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, onClickListener, onCancelListener);
				return;
			}
			// The request code equals type, so cases 1 to 3 in onRequestPermissionsResult line up
			// with the types used here.
			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		// The permission is already held, so type is mapped to its RingtoneManager constant. Any
		// other type does nothing, and the pending pair is cleared either way.
		switch (type)
		{
			case 1:
				setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingSetType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to read the saved JSON file, and the manager interprets the age
	 * limit. The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand the playlist from resources.
	 */
	private void loadPlaylistWithMaxAge(long millis)
	{
		Intent loadIntent = new Intent("com.mivorio.dev666623.app682680.Radio191247.PlaylistManager.action.LOAD", null,
			this, Radio191247_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
			"Radio191247_playlist.json");
		loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
		startService(loadIntent);
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread removes the progress dialog,
	 * fills the info fields through setTrackInfo, resets the scroll offset to the top and shows
	 * the info dialog. item must be non-null, because setTrackInfo reads its title and
	 * description.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
	{
		fetchTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, metadata);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With metadata, the title is the item title, then two line separators, then the stream's song
	 * title when there is one. The stats block shows online or offline, then listeners, peak,
	 * maximum and bitrate, one per line. For example, status 0 shows the offline text first.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 metadata)
	{
		String info;
		// The check compares references with the shared TrackInfo2.empty() instance, so only that
		// exact object counts as no metadata.
		if (metadata != null && metadata != TrackInfo2.empty())
		{
			String newlineChar = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + newlineChar + newlineChar + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			info = getString(metadata.status != 0 ? R.string.metadata_status_online
				: R.string.metadata_status_offline)
				+ newlineChar
				+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
				+ newlineChar
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
				+ newlineChar
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
				+ newlineChar
				+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			info = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those rows and
		// shows only title, stats and the item's description.
		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Yes and No share one click listener, which tells them apart by its which argument. Back or a
	 * touch outside goes to the cancel listener, so every way out reaches one of the two
	 * listeners.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.yes, onClickListener)
			.setNegativeButton(R.string.no, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Shows exactly one of play and pause. Pause shows only when isPlaying is true and the service
	 * holds this playlist, so playback of another playlist leaves play visible here. Both buttons
	 * are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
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
			if (showPause)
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
	 * False while the cache service is unbound or for a null or empty name. Otherwise it checks
	 * for the file at the path the cache service builds for that name.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stores the pending pair and offers to open the system screen that grants write-settings to
	 * this package. The result returns to onActivityResult under request code 50, which retries
	 * through setSoundWithPermission when the permission is now held. No or cancel clears the
	 * pair.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingSetType = type;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingSetType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingSetType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingSetType = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	// Adopts the loaded playlist in the service, keeping the playing track selected
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.prepare();
				// When the service already holds the new playlist itself, the index search is
				// skipped and only the playback state is copied.
				if (audioPlaylist != newPlaylist)
				{
					// Lists that do not match stop here, so neither the index, the player state
					// nor the service's playlist changes.
					if (!audioPlaylist.matches(newPlaylist))
					{
						return;
					}
					// The service list's current index is kept when it points at the item being
					// played. Otherwise the playing item is looked up in the new list, first with
					// indexOf and then by uri. The result is -1 when nothing is playing or nothing
					// is found.
					int currentIndex = audioPlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
						!AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							currentIndex = newPlaylist.indexOf(playingItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// This also runs when the service holds this very object, so the saved player
				// state always follows the service.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist. The new list is then handed over
			// without any index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the mode to the shown list and to the service's list, then saves its enum name under
	 * PLAYLIST_MODE with a synchronous commit. The options menu passes null and changes the mode
	 * silently. The shuffle indicator passes a message to toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		Playlist audioPlaylist = null;
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
		}
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode and the shown list gets it directly, and
	 * REPEAT_MODE stores the name. PlaylistManagerReceiver sets OFF on every newly loaded list, so
	 * a load overrides this mode on the shown list.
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
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Gate for most playback UI and for AudioServiceReceiver. It is false while the service is
	 * unbound, while no playlist is shown, or when Playlist.matches rejects the service's list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String toastMessage)
	{
		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that the item is not a live stream, and that a ringtone has a phone radio.
	 * The first failed check shows a long toast and returns. Otherwise SetRingtoneService receives
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void setSoundFromTrack(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
			Toast.LENGTH_LONG).show();
	}

	/**
	 * Compares each track's cache record with its file on disk and with the service's playback
	 * state, off the UI thread. activity must be set before execute because every read goes
	 * through it. Cancelling stops the loop before the next track, and the Boolean result tells
	 * onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio191247 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean cacheChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Read once per run, so a settings change during the loop takes effect only on the
				// next sync.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// Only a service holding this playlist supplies a current item. Otherwise
					// every track is compared with AudioItem.empty(), and matches stays false, so
					// no track's play state is written.
					boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int trackNum = 0; trackNum < count && !isCancelled(); ++trackNum)
					{
						AudioItem trackItem = activity.playlist.getItem(trackNum);
						if (trackItem != null)
						{
							String trackLocation = trackItem.uri;
							boolean isCurrentItem = trackItem.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(trackLocation))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackLocation);
								// A record flagged downloaded loses the flag when caching is off
								// or its file is gone. For example, a record whose file was
								// deleted is reset.
								if (cacheItem.downloaded)
								{
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemDownloaded(trackLocation, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A record in DOWNLOADED state without the flag gets the flag
									// when caching is on and the file exists. Otherwise its state
									// falls back to NONE.
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemDownloaded(trackLocation, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(trackLocation,
											CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								// QUEUED records are queued again only with auto download on and
								// only for downloadable tracks that are not live streams.
								CacheItem.CacheState itemStatus = cacheItem.state;
								if (queueEnabled && itemStatus == CacheItem.CacheState.QUEUED)
								{
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(trackItem.uri);
									}
								}
								else if ((itemStatus == CacheItem.CacheState.PLAYING
									|| itemStatus == CacheItem.CacheState.STREAMING) &&
									(!matches || !isCurrentItem))
								{
									// A record still marked PLAYING or STREAMING for a track that
									// is not the service's current one is moved to STOPPED.
									activity.audioCacheService.setItemStatus(trackLocation, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// Runs whether or not the track has a download record. The current
							// track's state follows the service: STREAMING or PLAYING while
							// playing, PAUSED while paused, and no change in any other state, such
							// as stopped.
							if (matches && isCurrentItem)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(trackLocation, newState);
								cacheChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the downloaded flag is reconciled with
					// the files, and play states stay as they are.
					int count = activity.playlist.size();
					for (int trackNum = 0; trackNum < count && !isCancelled(); ++trackNum)
					{
						AudioItem trackItem = activity.playlist.getItem(trackNum);
						if (trackItem != null)
						{
							String trackLocation = trackItem.uri;
							if (activity.audioCacheService.isDownloaded(trackLocation))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackLocation);
								if (cacheItem.downloaded)
								{
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemDownloaded(trackLocation, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemDownloaded(trackLocation, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(trackLocation,
											CacheItem.CacheState.NONE);
									}
								}
								cacheChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// The Boolean is true if any record was changed, including the play-state writes for
			// the current track.
			return new Boolean(cacheChanged);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean doRedraw = (Boolean)result;
			// A cancelled task or one that changed nothing skips the list redraw.
			if (!isCancelled() && doRedraw && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * statusText keeps the title even when the view is missing. It is saved across recreation and
	 * compared with no_track by AudioServiceReceiver.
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
	 * Accepts only the three RingtoneManager types and throws for any other. setSoundFromTrack
	 * receives only those three from the callers here.
	 */
	private String getSoundTypeName(int type)
	{
		int resourceId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		String name = getString(resourceId);
		return name;
	}

	/**
	 * Builds a playlist description from the asset path, the current shuffle mode, repeat OFF and
	 * this class name as id, and hands it to the manager. It then sends EXPAND with the resource
	 * array ids and asks for the result to be saved to the JSON file. PLAYLIST_EXPANDED or an
	 * ERROR broadcast with ERROR_EXPANDING removes the progress shown at the end.
	 */
	private void expandPlaylist()
	{
		Intent loadIntent = new Intent("com.mivorio.dev666623.app682680.Radio191247.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio191247_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio191247/radio_playlist_682680_666623_191247";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// getPlaylistMode runs before any new list replaces the shown one, so the current shuffle
		// mode carries over into the expanded list.
		Radio191247_PlaylistManager.setCurrentPlaylist(expander.build());
		loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio191247_track_files);
		loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio191247_track_titles);
		loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio191247_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio191247_track_types);
		loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
			"Radio191247_playlist.json");
		loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter once, with this activity as its click and context listener, and later
	 * only swaps its playlist. It then scrolls to the row saved by savePlaybackState. Finally it
	 * starts any pending auto play: autoPlayIndex first, else track 0 when autoPlayPending is set.
	 */
	private void refreshTrackList()
	{
		if (playlistView == null)
		{
			return;
		}
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio191247));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int currentListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(currentListIndex);
			}
		}
		// Without both a playlist and a service nothing plays here. The auto play state is left
		// for onServiceConnected to act on.
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
				// A stopped service, or one paused on another playlist, is taken over. A service
				// that is playing, or paused on this playlist, is left alone, but autoPlayIndex is
				// still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
				{
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preference file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
	 * per-activity getPreferences file that stores the list position and player state.
	 */
	private SharedPreferences getAppPreferences()
	{
		SharedPreferences ret = getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", MODE_PRIVATE);
		return ret;
	}

	/**
	 * Returns the shown playlist's mode first, then the service's mode, and SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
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
	 * Runs from onPause and before a refresh. It saves the first fully visible row, or 0 when no
	 * row is fully visible, as with one row taller than the list. With a playlist it also saves
	 * the player state name and current index. Nothing is written while the layout manager is
	 * missing.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem == RecyclerView.NO_POSITION)
			{
				topItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", topItem);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Forces the time text visible after stopping, so a stop during the hidden phase of the blink
	 * does not leave it hidden.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below API level M the permission is granted at install time, so the method returns true
	 * without checking.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts as
	 * none, which hides the ringtone entry and rejects ringtone requests.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
		{
			return true;
		}
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item's icon for the refresh_progress layout.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else
		{
			// The menu is not created yet; show the progress once it is
			progressPending = true;
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Also clears progressPending, so a menu built later does not show the progress again.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is read from the service only
	 * while no title view is cached, which playTrack and onStop force by clearing that field. A
	 * position of -1 shows 0:00. While playing, progressUpdater is scheduled for one second later.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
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
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent goes
	 * out. The PLAYLIST_SAVED reply causes no change here.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev666623.app682680.Radio191247.PlaylistManager.action.SAVE", null,
			this, Radio191247_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
			"Radio191247_playlist.json");
		Radio191247_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Every broadcast is dropped while the service holds another playlist, so playback elsewhere
	 * never changes this screen's controls or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!Radio191247.this.isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
				intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name, because valueOf throws
				// for null or an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateStr))
				{
					// Pause shows at once and the progress returns to zero while the next track is
					// prepared.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						Radio191247.this.updatePlayPauseButtons(true);
						Radio191247.this.stopBlink();
						if (Radio191247.this.seekBar != null)
						{
							Radio191247.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The title is cleared unless it already reads no_track, so that text survives
					// a stop.
					case Stopped:
						Radio191247.this.resetProgress();
						Radio191247.this.updatePlayPauseButtons(false);
						Radio191247.this.stopBlink();
						if (Radio191247.this.statusText != null &&
							!Radio191247.this.statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						Radio191247.this.updatePlaybackUi();
						Radio191247.this.updatePlayPauseButtons(true);
						Radio191247.this.stopBlink();
						break;
					// The blinking time text marks the paused state until the next Preparing,
					// Playing or Stopped broadcast stops it.
					case Paused:
						Radio191247.this.updatePlayPauseButtons(false);
						Radio191247.this.startBlink();
						break;
					default:
						break;
				}
				// Every state change redraws the list so that the row indicators follow the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A text that arrives while stopped is blanked
				// unless the title already reads no_track. For example, when stopped with the
				// title "Song A", the text "Song B" leaves an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = Radio191247.this.getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (Radio191247.this.statusText != null &&
						!Radio191247.this.statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action))
			{
				// A service error replaces the title with its message, and a null message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
				if (errorMessage != null)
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
		}
	}

	/**
	 * Turns playlist manager broadcasts into the shown list. Load and expand results replace the
	 * playlist and sync it with the service, a missing saved list triggers an expand, and an
	 * expand error removes the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev666623.app682680.Radio191247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the shown list is replaced: the service takes the new list only
				// when it had none or held one matching the old shown list.
				boolean updateService = false;
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.matches(playlist))
					{
						updateService = true;
					}
				}
				// Each loaded list gets repeat OFF, while the shuffle mode is carried over from
				// the list being replaced.
				Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode prevShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio191247_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					// Syncs with the service first, so the current index and player state are
					// settled before the list is drawn and written back through the manager.
					syncWithServicePlaylist(playlist);
					refreshTrackList();
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev666623.app682680.Radio191247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No saved list could be loaded, so one is built from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev666623.app682680.Radio191247.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				boolean updateService = false;
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.matches(playlist))
					{
						updateService = true;
					}
				}
				Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode prevShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio191247_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshTrackList();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Expanding is over in every case, so the progress from expandPlaylist goes away
				// even when no list came back.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev666623.app682680.Radio191247.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.mivorio.dev666623.app682680.Radio191247.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorString = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
				if (errorString != null)
				{
					// valueOf throws for an unknown status name. Only an expand failure changes
					// the screen, and load and save failures are ignored here.
					PlaylistStatus status = PlaylistStatus.valueOf(errorString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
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
			if (!"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * True for a non-null url that differs from lastBadHtml. onPrepareDialog skips the stream
	 * fetch for the stored url and shows empty info at once.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Texts for the track info dialog. setTrackInfo fills them, onSaveInstanceState saves them and
	 * onCreate restores them, so an open dialog shows the same content after recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Inflated anew each time onCreateDialog builds the info dialog. It is read in onPrepareDialog
	 * and when the scroll offset is saved.
	 */
	private View infoView;
	/**
	 * Scroll offset of the info dialog. showTrackInfo resets it to 0 for new content, and
	 * onPrepareDialog applies it.
	 */
	int infoScrollY;
	/**
	 * True while the info dialog is open, cleared by OK or cancel. On recreation it also makes
	 * onCreate load the playlist with age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Reads the position from the service and shows it, with -1 shown as 0:00. It reschedules
	 * itself one second later only while the service reports playing, posting on the seek bar when
	 * there is one and on the time text otherwise. The next Playing broadcast or updatePlaybackUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * On connect, the screen adopts the service's list when it matches the shown one, so both use
	 * the same object. When the service has no list or an empty one, the shown list is handed
	 * over. Auto start is turned off in both cases. Then any pending auto play runs, as in
	 * refreshTrackList.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// A non-empty service list that does not match keeps playing. This screen keeps
				// its own list and the service is not changed.
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.matches(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// autoPlayIndex takes precedence over autoPlayPending. Both are cleared once
				// handled, so a later refreshTrackList does not start playback again.
				if (autoPlayIndex >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
					{
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clearing the flag lets playTrack and the next onStart bind again.
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared cache file and preloads this screen's own cache file, then starts a
	 * CacheSyncTask against the freshly bound service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadCache("Radio191247_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio191247.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			loadTask = null;
		}
	};

	/**
	 * A negative index, such as -1, is ignored. Any other index plays that track.
	 */
	@Override
	public void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}
		playTrack(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each tick flips the time text between visible and invisible, and blinkVisible holds the
	 * state for the next tick. It starts on Paused and stops on Preparing, Playing and Stopped.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (Radio191247.this.timeCurrentView != null)
			{
				Radio191247.this.timeCurrentView.setVisibility(Radio191247.this.blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				Radio191247.this.blinkVisible = !Radio191247.this.blinkVisible;
			}
		}
	});

	/**
	 * Moves the shown list's current index first, even when nothing can play. The adapter must
	 * yield an item and the service must be bound before the list is handed over and a play intent
	 * with the index is sent. playlistView must be set, as onCreate ensures.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
		AudioItem selectedItem;
		if (adapter != null)
		{
			selectedItem = adapter.getItem(trackIndex);
		}
		else
		{
			selectedItem = null;
		}
		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes updatePlaybackUi read the new now-playing text
			// from the service.
			trackTitleView = null;
			// When unbound, the play intent is reused to bind, and onServiceConnected refreshes
			// the UI instead of this method.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Index from the launching intent's AutoPlayTrack extra, read only on a fresh start, with -1
	 * for none. It is cleared once handled.
	 */
	private int autoPlayIndex = -1;
	private String statusText;
	/**
	 * Views looked up lazily by the helpers that use them. onStop clears trackTitleView and
	 * seekBar so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean blinkVisible = false;

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. Once the permission is granted
	 * and a pending pair exists, the request continues through the storage permission step.
	 * Otherwise the pair is cleared. super always runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingSetType != -1 && pendingTrackIndex != -1)
				{
					setSoundWithPermission(pendingSetType, pendingTrackIndex);
				}
			}
			else
			{
				pendingSetType = -1;
				pendingTrackIndex = -1;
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
	 * Dispatches the control buttons by view id, and a null view does nothing.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int itemId = view.getId();
			if (itemId == R.id.play)
			{
				// Hands the shown list to the service and plays its current index, or 0 without a
				// playlist. Without a bound service the click does nothing.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					int currentTrack = 0;
					if (playlist != null)
					{
						currentTrack = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (itemId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (itemId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (itemId == R.id.prev)
			{
				// When the service holds this list, the service moves to the previous track.
				// Otherwise only the shown list's current index moves and the rows are redrawn,
				// with no playback.
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(prevIntent);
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
						Toast.makeText(Radio191247.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (itemId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = Radio191247.this.playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Radio191247.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (itemId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state. getPlaylistMode
				// decides the current mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (itemId == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it reads
				// OFF, so the first click selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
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
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The group id picks the action and the item id carries the track index, as added in
		// onCreateItemContextMenu. An item id of -1 goes to the superclass. Cases that break out of
		// the switch still return true below, so the event counts as consumed even when nothing
		// was done.
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case 1:
					// Groups 1 to 3 check the write-settings permission first. When it is missing,
					// the settings screen is offered and the request continues in
					// onActivityResult.
					if (!ringtoneEnabled)
					{
						break;
					}
					if (canWriteSettings())
					{
						setSoundWithPermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
					return true;
				case 2:
					if (!notificationEnabled)
					{
						break;
					}
					if (canWriteSettings())
					{
						setSoundWithPermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
					return true;
				case 3:
					if (!alarmEnabled)
					{
						break;
					}
					if (canWriteSettings())
					{
						setSoundWithPermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
					return true;
				case 4:
					if (!shareEnabled)
					{
						break;
					}
					{
						// The text describes the long-pressed track, not the playing one, and the
						// app name is the fallback for empty text.
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem listItem = playlist.getItem(itemId);
							if (listItem != null)
							{
								String shareText = describeNowPlaying(listItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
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
						return true;
					}
				// Stores the item and shows the progress dialog, whose onPrepareDialog starts the
				// fetch for pendingItem.
				case 6:
					if (playlist != null)
					{
						AudioItem listItem = playlist.getItem(itemId);
						if (listItem != null)
						{
							listItem.type.isLiveStream();
							pendingItem = listItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					return true;
				case 11:
					if (playlist != null)
					{
						AudioItem listItem = playlist.getItem(itemId);
						if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream())
						{
							// Download and then play: builds a play intent for this track and
							// playlist, with a PendingIntent for loading the saved playlist, and
							// wraps it as a PendingIntent given along with the download. Each
							// PendingIntent gets its own IdGenerator id. With the cache service
							// unbound, the same request goes out as a DOWNLOAD intent with
							// AUTOPLAY set.
							int onFinishIntentId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = listItem.title;
							Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY",
								null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
								Radio191247_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
							}
							Intent loadIntent = Radio191247_PlaylistManager.createLoadIntent(this,
								"Radio191247_playlist.json");
							playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent onFinishIntent = PendingIntent.getService(this, onFinishIntentId,
								playIntent, 0);
							if (onFinishIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(listItem.uri, false, true, onFinishIntent);
								}
								else
								{
									Intent downloadIntent = new Intent(
										"com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI",
										listItem.uri);
									downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT",
										onFinishIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem listItem = playlist.getItem(itemId);
						if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream())
						{
							// Only downloadable tracks that are not live streams are queued.
							// Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false
							// is sent instead.
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(listItem.uri);
								return true;
							}
							Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", listItem.uri);
							downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
					break;
				case 13:
					// Cancelling works only through a bound cache service. Otherwise the item
					// falls through to the final return.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem listItem = playlist.getItem(itemId);
						if (listItem != null)
						{
							audioCacheService.cancelDownload(listItem.uri);
							return true;
						}
					}
					break;
				case 14:
				// Both groups play the long-pressed track.
				case 15:
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					// Pause and stop apply only when this list is the service's list and the track
					// is its current one.
					if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
					break;
				case 17:
					if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						// Stops the service when the track is its current one, and resets the
						// stored progress for the track's uri to 0 when the cache service is
						// bound. The list is redrawn after either reset.
						boolean stopped = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
							}
							stopped = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
							stopped = true;
						}
						if (stopped)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19:
					// Deletes the cached file through the bound cache service, or through a DELETE
					// intent when it is unbound.
					if (playlist != null)
					{
						AudioItem listItem = playlist.getItem(itemId);
						if (listItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(listItem.uri);
								return true;
							}
							Intent deleteIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", listItem.uri);
							startService(deleteIntent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Each entry uses its action as the group id and the track index as the item id, which
	 * onContextItemSelected reads back. A missing playlist or an invalid index leaves the menu
	 * empty. The ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int selectedTrackIndex)
	{
		if (playlist != null && playlist.isValidIndex(selectedTrackIndex))
		{
			AudioItem listItem = playlist.getItem(selectedTrackIndex);
			if (listItem != null)
			{
				menu.setHeaderTitle(listItem.title);
				menu.add(6, selectedTrackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, selectedTrackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, selectedTrackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, selectedTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, selectedTrackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio191247_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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
		// Class names read from a string array resource, as required by the superclass.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Decided by the shared parentChecker using the "material" key.
		return parentChecker.isReachable(this, "material");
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
	 * Builds the screen: inflates the radio controls, wires the buttons, sets up the list and
	 * restores saved dialog and title state. It then gets the playlist: loaded through the manager
	 * when it is expandable, otherwise built at once from the resource arrays. It also sets the
	 * volume stream, ad, rotation and colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio191247_activity_title);
		// Inflates the radio controls into the music_controls stub. An inflated id of -1
		// (View.NO_ID) lets the inflated root keep its id from the layout.
		ViewStub layoutStub = (ViewStub)findViewById(R.id.music_controls);
		if (layoutStub != null)
		{
			layoutStub.setLayoutResource(R.layout.radio_controls);
			layoutStub.setInflatedId(-1);
			View layoutInflated = layoutStub.inflate();
			if (layoutInflated == null)
			{
				layoutStub.setVisibility(View.GONE);
			}
		}
		// The buttons live in the inflated controls, so they are looked up only after the stub has
		// been inflated.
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
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		// -1 marks an app name id not yet read, so it is looked up once.
		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean restoreProgress = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running when the state was saved is restarted: the platform
			// restores the managed progress dialog, and its onPrepareDialog fetches again for
			// pendingItem. restoreProgress also makes the playlist load below use age 0.
			if (pendingItem != null)
			{
				restoreProgress = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		boolean fromNotification = false;
		if (intent != null)
		{
			// The AutoPlayTrack extra counts only on a fresh start, so recreating the screen does
			// not start the track again.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A notification launch or a recreation never plays track 0 on its own.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// With the manager idle, a new load is requested or the list is built here. While it is
		// busy loading or expanding, no request is sent and PlaylistManagerReceiver handles its
		// broadcasts.
		if (!Radio191247_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio191247_track_types,
				R.array.Radio191247_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, on a normal start, and
				// 0 while a track info dialog or fetch is being restored.
				long maxAge = 0;
				if (!showingTrackInfo && !restoreProgress)
				{
					maxAge = 24 * 60 * 60 * 1000;
				}
				loadPlaylistWithMaxAge(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio191247/radio_playlist_682680_666623_191247";
				Playlist.PlaylistExpander expander = builder.withResources(this,
					R.array.Radio191247_track_files,
					R.array.Radio191247_track_titles,
					R.array.Radio191247_track_descriptions,
					R.array.Radio191247_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else
		{
			// On recreation the restored flags stay, and on a fresh start they are computed again
			// from the resources.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio191247_track_types,
					R.array.Radio191247_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the progress again when an expand is still running, for example after a
			// rotation.
			if (Radio191247_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// The volume keys on this screen change the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		applyThemeColor(-1);
	}

	// A color of -1 takes the primary color of the toolbar theme
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, themeAttr));
				currentColor = color;
			}
		}
		else
		{
			currentColor = color;
		}
		// secondaryColor falls back to currentColor when no toolbar theme is found. With -1 and no
		// theme, the previous currentColor also stays.
		secondaryColor = currentColor;
		int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0)
		{
			secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, themeAttr), currentColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(currentColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(currentColor);
		}
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * volatile makes writes visible across threads. It is saved and restored under the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose details are being fetched. It is saved as a parcelable so a recreation can
	 * restart the fetch, and cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch. Cancelling the progress dialog and onDestroy cancel it.
	 */
	TrackInfoTask fetchTask;

	/**
	 * The info dialog's OK and cancel both clear showingTrackInfo, so a later recreation does not
	 * show it again. The progress dialog is indeterminate, and cancelling it also cancels the
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_title)
					.setView(infoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int button)
						{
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
			case DIALOG_PROGRESS:
				ProgressDialog bar = new ProgressDialog(this);
				bar.setMessage(getString(R.string.getting_track_info));
				bar.setIndeterminate(true);
				bar.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Only when a fetch is running is it cancelled and the dialog removed.
						// Otherwise the cancel just dismisses the dialog.
						if (fetchTask != null)
						{
							fetchTask.cancel(true);
							fetchTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return bar;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is shown as an action or removed, depending on shareVisible. The refresh item
	 * is kept only for an expandable playlist, and progress that was requested before this point
	 * is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// refreshItem is captured here, so showRefreshAction works only after this runs.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch and drops the references to the pending item and the service.
	 */
	@Override
	protected void onDestroy()
	{
		if (fetchTask != null)
		{
			fetchTask.cancel(true);
			fetchTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles each menu id. Items left unhandled go to the superclass, and the result says whether
	 * one was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean isHandled = false;
		switch (menuItem.getItemId())
		{
			// This item always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
			// Both shuffle items leave isHandled false, so the superclass also receives the item
			// after the mode changes.
			case R.id.shuffle_mode_on:
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					isHandled = false;
					break;
				}
			case R.id.shuffle_mode_off:
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					isHandled = false;
					break;
				}
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				isHandled = true;
				break;
			case R.id.share:
				{
					String shareText = "";
					// The service's track comes first, even from another playlist, with its uri
					// appended when it is remote. The shown list's current item is used only when
					// the service has no current track, and the app name is the last fallback.
					if (audioService != null && audioService.hasCurrentTrack())
					{
						String nowPlaying = audioService.getNowPlayingText();
						if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track)))
						{
							shareText = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem item = audioService.getCurrentItem();
						if (item != null && item.isRemote())
						{
							if (shareText.length() > 0)
							{
								shareText += " ";
							}
							shareText += item.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						shareText = describeNowPlaying(playlist.getCurrentItem());
					}
					if (shareText.length() == 0)
					{
						shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(sendIntent);
					isHandled = true;
					break;
				}
			default:
				break;
		}
		// The superclass's answer becomes the result for unhandled items.
		if (!isHandled)
		{
			if (super.onOptionsItemSelected(menuItem))
			{
				return true;
			}
			return false;
		}
		return isHandled;
	}

	/**
	 * Every pause saves the list position and player state, so refreshTrackList can scroll back on
	 * the next start.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Looks the time text up lazily and ignores the call when the layout has none.
	 */
	private void setCurrentTimeText(String position)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(position);
		}
	}

	/**
	 * Runs each time a managed dialog is shown, including after a restore. Each info section
	 * appears with its heading and line only when its text is non-empty. Preparing the progress
	 * dialog starts the matching fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && infoView != null)
			{
				TextView heading = (TextView)infoView.findViewById(R.id.title_text);
				if (heading != null)
				{
					heading.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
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
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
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
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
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
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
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
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted to run after the current layout pass, when the
						// restored offset can take effect.
						final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, infoScrollY);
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
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// A live stream gets a stream info fetch unless its uri equals lastBadHtml, in
				// which case empty info is shown at once.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Radio191247TrackLoadListener(this, item));
						fetchTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingItem = item;
				TrackInfoCallback listener = new Radio191247InfoCallback(this, item);
				// Asset paths join the playlist folder and the uri. For example, folder "music"
				// and uri "a.mp3" give "music/a.mp3", while a null or empty folder uses the uri
				// alone. When openFd fails, as it does for compressed assets, the fetch state is
				// cleared and Radio191247ShowInfoRunnable is posted instead.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					fetchTask = assetTask;
					try
					{
						String location = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + location : location;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						fetchTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Radio191247ShowInfoRunnable(this, item));
						}
						return;
					}
				}
				// Any item that is neither a live stream nor an asset gets a remote info fetch for
				// its uri.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				fetchTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			// With no item to fetch for, as after a restore without one, the progress dialog is
			// removed on a later pass of the message loop and a toast says so.
			if (handler != null)
			{
				handler.post(new Radio191247ToastRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the types from setSoundWithPermission. On a grant, the stored track index
	 * is set at once. A denial, or empty results from an interrupted request, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared for every code, including ones passed to the superclass.
		pendingSetType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only an expandable list refreshes here: an EXPANDED status expands again, and a SAVED status
	 * reloads with a one-day age. Any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus status = Radio191247_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The info dialog's scroll offset is read from the live view only while the dialog is open.
	 * Otherwise the restored value is 0.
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
		if (showingTrackInfo && infoView != null)
		{
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Marks a configuration-change recreation. onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the services and registers the three receivers with localBroadcast, skipping any
	 * already done. The final updatePlaybackUi call does nothing until the service is bound and
	 * holds this playlist.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// Both services are bound under the same guard, so the cache service is bound only when
		// the audio service bind is also due.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this,
				AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcast.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev666623.app682680.Radio191247.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191247.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcast.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the controls from the service, which matters when it is still bound from
		// earlier.
		updatePlaybackUi();
	}

	/**
	 * Saves the list, stops the cache sync, unbinds both services and unregisters the receivers.
	 * The order of these steps does not matter, because each one checks its own flag or field.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Radio191247_PlaylistManager.isSavingOrExpanding(this))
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
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so that the next title and progress updates look the views up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A primaryColor of -1 leaves the controls' background alone. secondaryColor is always
	 * applied, and -1 falls back to the toolbar theme color in applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
