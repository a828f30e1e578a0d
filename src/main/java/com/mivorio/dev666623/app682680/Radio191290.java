/*
 * Runs a screen that lists the tracks of one radio playlist and controls playback through a bound
 * AudioService, a bound AudioCacheService and a Radio191290_PlaylistManager service. onCreate
 * either builds the playlist straight from the track resources or asks the manager to load or
 * expand it; the manager replies through local broadcasts, and the reply becomes `playlist`, is
 * synchronized with the player's playlist and is shown by refreshList. onStart binds the two
 * services and registers three receivers, and onStop saves the playlist, unbinds both and
 * unregisters the receivers. Taps, buttons and context-menu entries become intents to
 * AudioService, whose broadcasts update the title, time view, seek bar and play/pause buttons.
 * Setting a track as a ringtone, notification or alarm sound is a chain of permission steps that
 * keeps its state in pendingPermissionType and pendingPermissionTarget between screens.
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
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is also the adapter's click and context-menu listener, so list rows report their
 * position straight back to onItemClick and onCreateItemContextMenu. Every context-menu entry
 * stores the row position as its item id.
 */
public class Radio191290 extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio191290_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Builds the event name at run time: "Radio" is lower-cased to "radio" and "_event" is
	 * appended, giving "radio_event".
	 */
	private static String getEventName()
	{
		String name = "Radio".toLowerCase();
		name += "_event";
		return name;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Created when the activity object is constructed, so it posts to the looper of that thread.
	 * showTrackInfo and onPrepareDialog use it to move track-info results and error handling onto
	 * it.
	 */
	private final Handler handler = new Handler();

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker. isParentReachable passes it
	 * this activity and the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The playlist the list shows. It is replaced by manager broadcasts, and by the player's own
	 * playlist object in onServiceConnected when the two match, so both then share one current
	 * index and player state.
	 */
	private Playlist playlist;
	/**
	 * Each of the three receivers is created and registered in onStart only when its field is
	 * null, and onStop unregisters it and sets the field back to null, so onStart can register it
	 * again.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Taken from the binder in playerConnection. onServiceDisconnected and onStop leave it set;
	 * only onDestroy clears it.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true when the connection callback runs. serviceBinding is set before
	 * each bindService call so that onStart does not bind again while a connection is still
	 * pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The cache service and its bound flag are set together in cacheConnection. cacheTask is the
	 * sync started on each connection and cancelled in onStop.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Obtained in onCreate. onStart and onStop register and unregister every receiver through it,
	 * so it must exist before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;

	private TextView trackTitleView;
	/**
	 * Holds the last text given to setTrackTitle, even when the title view could not be found. It
	 * is saved in the instance state and shown again in onCreate.
	 */
	private String statusText;

	private TextView currentTimeView;
	/**
	 * XOR with 0x20000000 flips one alpha bit of opaque white: 0xFFFFFFFF ^ 0x20000000 =
	 * 0xDFFFFFFF, a slightly translucent white. It stays in effect until applyThemeColor sets a
	 * color.
	 */
	private int currentColor = Color.WHITE ^ 0x20000000;
	private int secondaryColor = Color.WHITE ^ 0x20000000;
	private int toolbarColor;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * autoPlayTrackIndex comes from the launching intent and -1 means none. shouldAutoPlay asks
	 * for the top track. Whichever of onServiceConnected or refreshList first has both a playlist
	 * and a service uses them and then clears both.
	 */
	private boolean shouldAutoPlay;
	private int autoPlayTrackIndex = -1;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
	 */
	private boolean configChanging;

	private int rotation = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * The track-info dialog's inflated view. onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position from it.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up while progress dialog 3 is showing. onPrepareDialog
	 * reads it to start the lookup, and it is saved as a parcelable so that a lookup in progress
	 * starts again after re-creation.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info lookup. Cancelling progress dialog 3 and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so that a write from another thread is seen by the UI thread. isNewHtml compares a
	 * uri against it, and it is saved in and restored from the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable is true when the playlist comes from the manager rather than straight
	 * from resources. It decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
	 * refreshMenuItem holds that item so its action view can be swapped for a progress spinner.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was requested before the menu item existed.
	 * onCreateOptionsMenu starts the animation once the item is created, and the flag is kept
	 * across re-creation.
	 */
	private boolean showRefreshProgress;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * One Toast is kept and reused, so a new message replaces the one still on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * These flags decide which context-menu entries are added and which selections
	 * onContextItemSelected acts on. As initialized, only sharing is enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * When true the share item is pinned to the toolbar with an icon; when false it is removed
	 * from the menu.
	 */
	private boolean shareShowAsAction = true;

	// These values are used to show a dialog explaining how to get a
	// required permission and then requesting that permission. The values
	// are stored here while the activity is away waiting to see what the
	// user says and then used to resume what we were doing when the
	// activity is made active again.
	private int pendingPermissionType = -1;
	/**
	 * -1 in either field means nothing is pending. Every path that ends the request, whether
	 * granted, refused, cancelled or done, puts both back to -1.
	 */
	private int pendingPermissionTarget = -1;

	/**
	 * One listener receives both Yes and No and tells them apart by the `which` argument.
	 * Dismissing the dialog any other way goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(R.string.yes, yesNoListener)
				.setNegativeButton(R.string.no, yesNoListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * First permission stage, used when the app may not yet change system settings. Yes opens the
	 * system screen that grants that right and waits for request 50 in onActivityResult. No or
	 * cancel drops the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		// These values are used to resume what we were doing when the
		// activity is made active again.
		pendingPermissionType = ringtoneType;
		pendingPermissionTarget = index;

		String prompt = getString(R.string.write_settings_permission_request);
		showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" uri opens the settings screen on this application's own
						// entry.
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
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTarget = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		switch (request) {
			case 50:
				// The result code from the settings screen is not consulted. The permission is
				// checked again, and only if it is now granted and a request is still pending does
				// the save go on to the storage-permission stage.
				if (canWriteSettings()) {
					// This should continue the pending process.
					if (pendingPermissionType != -1 &&
							pendingPermissionTarget != -1) {
						requestAudioSave(pendingPermissionType, pendingPermissionTarget);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTarget = -1;
				}
				break;
		}
		// Called for every request code, so results this activity does not handle still reach the
		// base class.
		super.onActivityResult(request, result, data);
	}

	/**
	 * Second permission stage: external-storage write access. If not granted, it either explains
	 * the request first in a dialog or asks at once, using the ringtone type (1 to 3) as the
	 * request code. If already granted, it maps the type to a sound type and sets the sound
	 * straight away. Example: context-menu group 3 arrives as ringtoneType 3 and ends in
	 * setTrackAsSound(index, 4).
	 */
	private void requestAudioSave(int ringtoneType, int index) {
		// These values are used to resume what we were doing when the
		// activity is made active again.
		pendingPermissionType = ringtoneType;
		pendingPermissionTarget = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				String prompt = getString(R.string.file_save_permission_request);
				showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The pending ringtone type doubles as the request code, so
								// onRequestPermissionsResult can tell which kind of sound was
								// being set.
								ActivityCompat.requestPermissions(Radio191290.this,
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
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTarget = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Menu types 1, 2 and 3 map to sound types 1, 2 and 4, which are the only values
			// getSoundTypeName accepts. Any other pending type does nothing but still clears the
			// pending state.
			switch (pendingPermissionType) {
				case 1:
					setTrackAsSound(pendingPermissionTarget, 1);
					break;
				case 2:
					setTrackAsSound(pendingPermissionTarget, 2);
					break;
				case 3:
					setTrackAsSound(pendingPermissionTarget, 4);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTarget = -1;
		}
	}

	/**
	 * Request codes 1 to 3 are the ringtone types sent by requestAudioSave, mapped to the same
	 * sound types as in requestAudioSave. An empty result array, as when the request is
	 * interrupted, counts as not granted. The pending fields are cleared after every result,
	 * including results for codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// See what our result was. If it is granted, call the function to
				// try again.
				// When we get to this point, pendingPermissionType holds the
				// ringtone type and pendingPermissionTarget holds the index in the
				// track list we need to turn into a ringtone.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTarget, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTarget, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTarget, 4);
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
	 * Checks each precondition in turn and stops with a toast at the first that fails: storage
	 * mounted, playlist present, index valid with a non-null item, not a live stream, and a phone
	 * radio when the type is 1. SetRingtoneService then does the work, given the item, the
	 * playlist folder and the type. Its RINGTONE_SET or ERROR reply reaches SetRingtoneReceiver
	 * while the activity is started.
	 */
	private void setTrackAsSound(int index, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// isValidIndex is checked before getItem, so a stale position from a menu shown on an
		// older list gives the error toast rather than a lookup.
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs telephony. Notification and alarm sounds can still be set
		// on devices with no phone radio.
		if (!hasPhoneService() && type == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Only 1 (ringtone), 2 (notification sound) and 4 (alarm sound) are accepted, and any other
	 * type throws. Every caller in this class passes values from the 1/2/4 mapping.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case 4:
				resId = R.string.alarm_sound;
				break;
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Builds the text for sharing: the title, followed by whichever of artist, album and year are
	 * non-empty, in that order, joined with ", " inside parentheses. Example: title "Song", artist
	 * "A", no album, year "1999" gives "Song (A, 1999)". A remote item then gets a space and its
	 * uri appended. With no title, the uri alone is used. The result is always passed through the
	 * listening_to format, even when the text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only if at least one detail exists, so a bare title
				// stays as it is.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		// A null item, or one with neither title nor uri, formats listening_to with an empty
		// string.
		return getString(R.string.listening_to, text);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The group id of each entry selects the action and the item id carries the row position.
	 * onContextItemSelected decodes both. A null item still gets a generic header but no
	 * track-info entry.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem task = playlist.getItem(position);
		if (task != null) {
				menu.setHeaderTitle(task.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony, matching the check in setTrackAsSound.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the row position and the group id is the action: 1 to 3 set a sound, 4
	 * shares, 6 shows track info, and 11 to 19 play now, cache, cancel a download, play, pause,
	 * stop, reset progress or delete the cached file. A recognized group whose conditions fail
	 * still reaches the final `return true`, so the selection is consumed. Unrecognized groups go
	 * to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// If the app can already change system settings, the flow skips straight
						// to the storage-permission stage; otherwise the settings permission is
						// requested first and resumed from onActivityResult.
						if (canWriteSettings()) {
							requestAudioSave(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestAudioSave(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestAudioSave(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
						return true;
					}
					break;
				case 4:
					if (shareEnabled) {
						// The share intent stays null when the playlist or item is missing. In
						// that case a toast is shown and the case falls through to the common
						// `return true`.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// pendingTrack must be set before showDialog(3), because preparing
							// dialog 3 reads it to start the lookup.
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Play now
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only downloadable, non-live items can be played through the cache. Each
						// one first gets a PLAY intent for AudioService, wrapped in a
						// PendingIntent the cache service fires once the download is ready.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// This is not a live stream, cache or play them
							int uniqueId = IdGenerator.next();
							Playlist itemPlaylist = playlist;
							String itemTitle = audioItem.title;
							// Player type 3 and the playlist manager prefix travel with the
							// intent. The play intent carries a pending load intent for the
							// manager, so the service can have the playlist reloaded.
							Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
							if (itemPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", itemPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191290_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", itemTitle);
							}
							// Also add a pending intent to load the playlist
							// if it is reloaded. This will be of the service
							// that manages the playlist.
							Intent loadIntent = Radio191290_PlaylistManager.createLoadIntent(this, "Radio191290_playlist.json");
							// Each PendingIntent gets its own request code from
							// IdGenerator.next(). PendingIntents that differ only in extras are
							// matched by request code, and with flags 0 a repeated code would
							// return an earlier one carrying its old extras.
							PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
							if (pendingIntent != null) {
								// When the cache service is bound it is called directly. Otherwise
								// a DOWNLOAD intent started on the application context carries the
								// same uri, autoplay flag and pending play intent.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getEventName();
								String activityTitle = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
							return true;
						}
					}
					break;
				case 12:
					// Cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// This is not a live stream, cache or play them
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							return true;
						}
					}
					break;
				case 13:
					// Cancel the download
					if (playlist != null) {
						// Cancelling needs the bound cache service; without it the case only
						// breaks.
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
					}
					break;
				// Groups 14 and 15 both start the track at this position through playTrack.
				case 14:
				case 15:
					// Start playback
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					// Pause playback
					if (audioService != null) {
						if (playlist != null) {
							boolean isPlaylist = playlist.matches(audioService.getPlaylist());
							if (isPlaylist && playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
								return true;
							}
						}
					}
					break;
				case 17:
					// Stop playback
					if (audioService != null) {
						if (playlist != null) {
							boolean isPlaylist = playlist.matches(audioService.getPlaylist());
							if (isPlaylist && playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
								return true;
							}
						}
					}
					break;
				case 18:
					// Reset the track's progress
					if (audioService != null) {
						if (playlist != null) {
							boolean isPlaylist = playlist.matches(audioService.getPlaylist());
							boolean showList;
							if (isPlaylist && playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								audioService.stopPlayback();
								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
								}
								showList = true;
							} else {
								showList = false;
								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
									showList = true;
								}
							}
							if (showList) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
					}
					break;
				case 19:
					// Remove cached file
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
								return true;
							}
						} else {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Matched groups that did not return earlier end here and still count as handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The view is found again whenever the cached reference is null, because playTrack and onStop
	 * clear it on purpose.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Null or empty text is ignored. Otherwise the single reused toast is given the new text and
	 * shown again.
	 */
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

	/**
	 * TelephonyManager reports phone type 0 (PHONE_TYPE_NONE) when there is no phone radio. If the
	 * service is unavailable, telephony is assumed.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == 0) {
				return false;				
			}
		}
		return true;
	}

	/**
	 * A named preferences file shared by activities using the same name holds PLAYLIST_MODE and
	 * REPEAT_MODE. This is separate from getPreferences(), which is private to this activity and
	 * holds the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the shuffle mode from the local playlist first, then from the player service, and
	 * falls back to SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode =  playlist.shuffleMode;
			} else if (audioService != null) {
				mode =  audioService.getShuffleMode();
			} else {
				mode =  Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Writes the mode into the local playlist and into the player's playlist, which after
	 * synchronizing may be the same object, then stores the mode's enum name. A null or empty
	 * message skips the toast, which the options-menu path relies on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		// Store the shuffle mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
		}
		Playlist current = audioService != null ? audioService.getPlaylist() : null;
		if (current != null) {
			current.shuffleMode = shuffle;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				// commit() writes synchronously, so the stored mode is on disk before the method
				// returns.
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
					showToast(message);
			}
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		// Store the repeat mode.
		if (audioService != null) {
			// The service gets the mode through its setter, while the local playlist has its field
			// set directly. The name is stored under REPEAT_MODE.
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
					showToast(message);
			}
		}
	}
	
	/**
	 * Hands the playlist to the manager through a static shared slot rather than the intent. The
	 * slot must be filled before startService so the SAVE action finds it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.action.SAVE", null, this, Radio191290_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191290_playlist.json");
		Radio191290_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
	 * missing or older than maxAgeMillis, and the latter triggers expandPlaylist. Example:
	 * 24*60*60*1000 = 86,400,000 ms, so a saved list older than one day counts as stale, and 0
	 * asks for a fresh expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.action.LOAD", null, this, Radio191290_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191290_playlist.json");
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		// Hand the playlist manager a placeholder playlist and the track
		// resources so it can expand the list and save it afterwards.
		Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191290_PlaylistManager.class);
		// The placeholder carries the same path, source, id and shuffle mode as the playlist
		// onCreate builds, with repeat OFF. The resource arrays are sent as ids for the manager to
		// read.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio191290/radio_playlist_682680_666623_191290";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio191290_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191290_track_files);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191290_track_titles);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191290_track_descriptions);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191290_track_types);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191290_playlist.json");
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it. If
		// the menu item does not exist yet, it is deferred through showRefreshProgress.
		startRefreshAnimation();
	}

	/**
	 * Marks the index in the local playlist, takes the track from the adapter, hands the playlist
	 * to the service and sends PLAY with the index. Nothing is sent while audioService is null.
	 * When the service is not bound, it binds with the same intent and returns, leaving the UI
	 * update to onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", index);
				startService(intent);
				
				// Unset the text view so that the next broadcast
				// containing the track title is used. The service will
				// start track prep, set the view, broadcast state changed,
				// then broadcast now playing text changed. If the old view
				// is still referenced, the state changed broadcast will set
				// the name of the previously playing track.
				trackTitleView = null;
				
				if (!serviceBound) {
					// This will bind the service to this activity. The
					// service will not be destroyed while it is bound,
					// even if no play request is pending.
					serviceBinding = true;
					// BIND_AUTO_CREATE creates the service if needed, and serviceBinding stops
					// onStart from issuing a second bind before the connection arrives.
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
					return;
				}
				// Runs only when already bound, so the controls reflect the new request
				// immediately.
				updatePlayerState();
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Runs on the instance that is being replaced for a configuration change. The flag is set back
	 * to false in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The share item is either pinned to the toolbar with an icon or removed. The refresh item is
	 * kept only for a manager-driven playlist, and its reference is stored for the refresh
	 * animation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareShowAsAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				// Starts the animation that was requested before the menu existed, which also
				// clears showRefreshProgress.
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class's three-argument overload finishes the menu setup and supplies the return
		// value.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Options that are fully handled here return true. Shuffle options, repeat options without a
	 * playlist and unknown ids set handled=false and return whatever the base class returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.share: {
				// Share what the user is listening to.
				String text = "";
				// Prefers the player's now-playing text, unless it is the no-track placeholder,
				// and appends the uri of a remote item. Without a current track it falls back to
				// the selected playlist item, and finally to the app name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					// This should be the same as "statusText", but may
					// differ if something unexpected happened.
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Something is selected even if not playing.
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// The shuffle mode is stored here, but the item is still passed to the base class,
				// which then decides the return value.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat options are applied only when a playlist exists; otherwise the base class
				// gets the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.refresh:
				// The list position is saved before expansion so refreshList can scroll back to it
				// once the new list arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			default:
				handled = false;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onItemClick(int position) {
		// A negative position, such as RecyclerView's -1 for a row no longer in the adapter, is
		// ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Stop and pause go straight to the service. Play sends the playlist's current index, which
	 * can be -1 when nothing is selected, or 0 with no playlist. Prev and next go to the service
	 * only when it is on this playlist; otherwise they just move the local selection and redraw.
	 */
	@Override
	public void onClick(View view){
		if(view == null){
			return;
		}
		int id = view.getId();
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int i = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", i);
				intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Move back one track
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Move forward one track
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and toasts the result.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
			// mode counts as OFF, so the first tap chooses ONE_TRACK.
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
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * True when this playlist matches the player's playlist, as judged by Playlist.matches. It
	 * does not look at whether anything is playing, so a stopped player on this list still counts.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService == null) {
			return false;
		}
		if (playlist == null) {
			return false;
		}
		if (!playlist.matches(audioService.getPlaylist())) {
			return false;
		}
		return true;
	}

	/**
	 * Exactly one of the two buttons is visible: pause while playing this playlist, play in every
	 * other case, including playback of a different playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * On connection it stores the service, selects the shared cache file, preloads this screen's
	 * cache file and starts a CacheSyncTask. The task's activity field must be set before execute,
	 * because doInBackground reads it immediately.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadCache("Radio191290_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio191290.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStatusTask = null;
		}
	};

	private CacheSession cacheStatusTask;

	// Called when the connection with the service is established
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Stores the service, refreshes the controls and restarts the blinking time view if this
		// playlist is paused. It then reconciles playlists and finally uses any pending auto-play
		// request.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get the service instance.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound  = true;
			updatePlayerState();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A missing or empty service playlist is replaced by the local one. A non-empty
				// one is adopted only when it matches, and a non-matching one is left alone.
				if (serviceList != null && serviceList.size() != 0) {
					// The service has a playlist. Do we have a playlist to
					// synchronize it with?
					if (playlist.matches(serviceList)) {
						// Adopting the service's own object means index and state changes made by
						// the player show up in this list without copying.
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service doesn't have a playlist. Pass the
					// local one to it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit track index wins over shouldAutoPlay, and both are cleared either
				// way. Playback starts only if the player is stopped, or paused on a different
				// playlist. Example: a launch with AutoPlayTrack=2 and a stopped player calls
				// playTrack(2).
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					shouldAutoPlay = false;
				} else if (shouldAutoPlay) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference is kept.
			serviceBound = false;
		}
	};

	/**
	 * The first call creates the adapter with the radio row layout and later calls swap in the
	 * current playlist. It then scrolls to the position stored by saveListState (0 if none) and
	 * uses any pending auto-play request when the service is already connected.
	 */
	protected void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			// Create a new adapter
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio191290));
		} else {
			// Update the adapter's source
			AudioListAdapter aListAdapter = (AudioListAdapter) adapter;
			if (aListAdapter != null) {
				aListAdapter.setPlaylist(playlist);
			}
		}

		// Go back to the list position saved earlier.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Reads the activity-private preferences, not the shared file used for shuffle and
			// repeat modes.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Follows the same rule as onServiceConnected: play only when the player is stopped, or
		// paused on another playlist. Clearing the flags here stops onServiceConnected from
		// playing the same request again.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				if (audioService.isStopped()) {
					// The audio service isn't doing anything. Play the track.
					playTrack(autoPlayTrackIndex);
				} else if (audioService.isPaused()) {
					// Play the track unless the service is on this playlist.
					boolean isPlaylist = playlist.matches(audioService.getPlaylist());
					if (!isPlaylist) {
						playTrack(autoPlayTrackIndex);
					}
				}
				autoPlayTrackIndex = -1;
				shouldAutoPlay = false;
			} else if (shouldAutoPlay) {
				// Automatically start the playback of top track.
				if (audioService.isStopped()) {
					// The audio service isn't doing anything. Play the track.
					playTrack(0);
				} else if (audioService.isPaused()) {
					// Play the track unless the service is on this playlist.
					boolean isPlaylist = playlist.matches(audioService.getPlaylist());
					if (!isPlaylist) {
						playTrack(0);
					}
				}
				shouldAutoPlay = false;
			}
		}
	}

	/**
	 * Acts only while the player is on this playlist. The title is taken from the service only
	 * when the title view reference is null, as after playTrack or onStop, so broadcast titles are
	 * not overwritten. A position of -1 shows "0:00".
	 */
	private void updatePlayerState() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView ==  null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int millis = audioService.getPosition();
					if (millis != -1) {
						setCurrentTimeText(TimeFormatter.format(millis));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							// Starts the once-a-second progress loop. currentTimeView is non-null
							// here only if setCurrentTimeText found the view just above.
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}
				boolean playing =  audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
		}
	}

	// Brings in the updates from the player, the playlist sync and
	// the dialogs for the info of a track.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Three cases: if the service has no playlist, it simply receives the new one. If it holds
		// a different object that does not match, nothing changes. If the object matches, its
		// current track is located in the new list and made current there. In every case except
		// the non-matching one, the new playlist then takes the player's playback state and is
		// handed to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				if (serviceList != newPlaylist) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					// The service's index is reused only if the item at that index is still the
					// player's current item; otherwise the current item is searched for by
					// identity and then by uri. Example: service index -1 with current item X at
					// position 6 of the new list gives index 6.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						// Find the player's current track in the new playlist.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 from a failed search is skipped, leaving the new playlist's
					// own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Updates the controls from the player's local broadcasts. Every broadcast is ignored while
	 * the player is on some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				// The playlist isn't the player's playlist. Don't alter the progress view.
				return;
			}
			if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
				// State of the player changed. Set the play or pause button,
				// the status text and the blinking of the time view.
				String stateText = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
				int collectionId = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, because
				// valueOf throws for any other string or for null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing shows the new title, shows pause, stops blinking and resets the
					// seek bar and time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
							seekBar.setProgress(0);
						}
                        setCurrentTimeText("0:00");
						break;
					// Stopped resets the seek bar and time, shows play and stops blinking. It
					// blanks the title unless it is already the no-track text. This is the only
					// place the seek bar is looked up.
					case Stopped:
                        if(seekBar == null) {
                    	 	seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
			            if(seekBar != null) {
							seekBar.setProgress(0);
						}
                        setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        	setTrackTitle("");
                        }
						break;
					// Paused starts the blinker, so the time view flashes until another state
					// arrives.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
                        }
						break;
					// Playing runs updatePlayerState, which restarts the once-a-second progress
					// loop.
					case Playing:
						updatePlayerState();
						updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						break;
					default:
						break;
				}
				// Every state change redraws the rows so each row's play state is current.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
				// Position within the current track changed. Need to show
				// the position.
				int position = 0;
				// The seek bar is only looked up when a Stopped state arrives, so before that,
				// position broadcasts update only the time text. The position is in the same units
				// TimeFormatter.format receives elsewhere.
				if(seekBar != null) {
					position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Name of the current track changed. Need to show the
				// new name.
				String nowPlaying = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
				// An empty name becomes the no-track text. While the player is stopped and a title
				// other than the no-track text is showing, a new name blanks the title instead of
				// replacing it.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
				return;
			}
			if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			// An error message, when present, replaces the title text.
			if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
				// An error occurred. Need to show some error text.
				String error = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent){
		}
	}
	
	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, as with an empty
	 * list. It also saves the playlist's player state name and current index. Called from onPause
	 * and before a refresh.
	 */
	private void saveListState() {
		if (layoutManager == null) {
			return;
		}
		// Find the first completely visible item and save its
		// position. This will be used to set the list back where
		// it was if the activity is resumed after being away.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // A lookup in progress is saved so onCreate can tell that the track-info flow was active.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view only while the dialog is up;
        // otherwise no value is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Grab the view's scroll position so we can put it back in
            // the same spot.
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

		// The refresh-animation request and menu state survive re-creation, so a running expansion
		// keeps its spinner.
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onStop() {
		super.onStop();

		// A manager-driven playlist is saved when the activity stops, unless the manager is
		// already saving or expanding.
		if (playlistExpandable) {
			if (!Radio191290_PlaylistManager.isSavingOrExpanding(this)) {
				// Save our playlist.
				savePlaylist();
			}
		}

		// The cache sync is cancelled before the cache service is unbound, since the task reads
		// that service through the activity.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// After this, broadcasts from the services no longer reach the activity until onStart
		// registers the receivers again.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so they are looked up again once the activity is visible
		// again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Both services are bound together, and only when no player binding exists or is pending.
		// The player binding uses a START intent with player type 3.
		streamType = PodcastPreferences.getPlayerType(this);
		// Bind the activity to the audio service so it receives updates
		// from it.
		if (!serviceBound && !serviceBinding) {
			// This will bind the service to this activity. The
			// service will not be destroyed while it is bound,
			// even if no play request is pending.
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
			// Each filter also carries the default category. The three receivers cover player
			// state, ringtone results and playlist-manager results.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls at once when a service reference already exists.
		updatePlayerState();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position is written on every pause so a later refreshList can scroll back to
		// it.
		saveListState();

		configChanging = false;
	}

    /**
     * True for any non-null string that differs from lastBadHtml. Example: with lastBadHtml null,
     * any uri returns true.
     */
    private boolean isNewHtml(String html) {
		return  html != null && !html.equals(lastBadHtml);
	}


    @Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Toggled on every blink tick, so each tick shows what the previous one hid.
	 */
	private boolean blinkVisible = false;

    /**
     * Each run shows the player's current position, with -1 shown as "0:00", and reschedules
     * itself one second later while the player is playing. Once playback stops, the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
            if(audioService != null) {
				if(seekBar != null) {
                	int position = audioService.getPosition();
	                if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
	                if(position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

    // Toggles the time view on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick hides the time view and the next shows
            // it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * -1 means no color was supplied: the color is then derived from the toolbar theme's text
	 * color, or the previous currentColor stays if the theme has none. The color then tints the
	 * play, pause and stop icons through SRC_IN, which keeps each icon's shape and replaces its
	 * color, and it colors the title and time text.
	 */
	private void applyThemeColor(int themeColor) {
		int color = themeColor;
		if (color == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getTextColor(this, resId);
				color = ThemeUtils.getPrimaryColor(color);
				currentColor = color;
			}
		} else {
			currentColor = color;
		}
		// secondaryColor starts as the main color and becomes a tint of it mixed with the toolbar
		// text color when the theme exists.
		secondaryColor = currentColor;

		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, resId), currentColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(currentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if  (currentTimeView != null) {
			currentTimeView.setTextColor(currentColor);
		}
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {
		// A dominant color of -1 leaves the controls' background alone. The vibrant color is
		// passed on as is, so -1 there falls back to the theme color.
		if (dominantColor != -1) {
			toolbarColor = dominantColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(vibrantColor);
	}

    /**
     * Clears the lookup state at once, then posts the UI work to the handler. That work closes
     * progress dialog 3, stores the texts the info dialog shows and opens dialog 2. Artist, album
     * and year are always blanked here, so only title, stream statistics and description can
     * appear.
     */
    void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo2) {
        trackInfoTask = null;
        pendingTrack = null;
    	if (handler == null) {
    		return;
    	}
        final String uri = audioItem.uri;
        final AudioItem item = audioItem;
        final TrackInfo2 info = trackInfo2;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Radio191290.this.removeDialog(3);
                String shoutcast = "";
                String lineSep = System.getProperty("line.separator");
                // Info that is null, or the same object as TrackInfo2.empty(), leaves the title as
                // the item's title and the statistics empty.
                if(info == null || info == TrackInfo2.empty()) {
                    trackInfoTitle = item.title;
                } else {
                    String track = info.getSongTitle();
                    // A non-empty song title is added below the item title after a blank line.
                    if (track.length() > 0) {
                        trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A non-zero status shows the stream as online. The listener, peak, maximum
                    // and bitrate figures follow on separate lines.
                    shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSep
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lineSep
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lineSep
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lineSep
                            + getString(R.string.metadata_bitrate, info.bitrate)
                            ;
                }
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
				trackInfoScrollY = 0;
                // The flag must be set before showDialog(2), because onPrepareDialog fills the
                // view only when it is true.
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(uri);
            }
        });
    }

	/**
	 * Before Android 6.0 (API 23) the permission to change system settings is granted at install,
	 * so only newer versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * With the menu item present, its action view becomes a progress spinner and the deferral flag
	 * is cleared. Without it, showRefreshProgress is set so onCreateOptionsMenu can start the
	 * spinner later.
	 */
	private void startRefreshAnimation() {
		boolean set = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		} else {
			set = true;
		}
		showRefreshProgress = set;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		showRefreshProgress = false;
	}

	/**
	 * Runs off the main thread and brings the cache service's records in line with the files on
	 * disk and, when the player is bound, with the current playback state. It reads the activity's
	 * fields directly and returns whether any record changed. onPostExecute redraws the list only
	 * for a change in a task that was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio191290 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Both cache settings are read once per run and apply to every track.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				// This makes sure the cache service's cache reflects the
				// actual files in the cache folder.
				if (activity.audioService != null) {
					// When the player is on another playlist, the current item is an empty item,
					// so no track here counts as current.
					boolean isPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled on each track, so cancelling in onStop ends it
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							// Only tracks for which the cache service's isDownloaded returns true
							// have their record checked.
							if (activity.audioCacheService.isDownloaded(itemUrl)) {
								// The service knows the state of this track.
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

								// A record marked downloaded is reset to not downloaded when its
								// file is missing. With caching disabled, or with no file name,
								// the file counts as missing too.
								if (cacheItem.downloaded) {
									// The track is a cached file.
									// Make sure the actual file exists.
									// If not, set its cache status to not cached.
									boolean missing = true;
									if (cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(path);
										if (file.exists()) {
											missing = false;
										}
									}
									if (missing) {
										// The file is missing. Set its cache status to not cached.
										activity.audioCacheService.setItemDownloaded(itemUrl, false);
										changed = true;
									}
								} else {
									// A record in the DOWNLOADED state but not flagged as
									// downloaded is flagged when its file exists, and reset to
									// NONE otherwise.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = false;
										if (cacheEnabled &&
												activity.audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
											String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
											File file = new File(path);
											if (file.exists()) {
												exists = true;
											}
										}
										if (exists) {
											// The file exists. Set its cache status to cached.
											activity.audioCacheService.setItemDownloaded(itemUrl, true);
										} else {
											// The file doesn't exist. Set it to not cached.
											activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued tracks that are downloadable and
								// not live streams are handed to the download queue.
								if (autoDownloadEnabled &&
										state == CacheItem.CacheState.QUEUED) {
									// Tell the cache service to download the item.
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.queueDownload(item.uri);
										}
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged otherwise.
							if (isPlaylist) {
								if (isCurrent) {
									// This is the current track.
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (activity.audioService.isPaused()) {
										// The track is paused. Set its cache status to paused.
										activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a player connection only the file checks run, and no play states are
					// touched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							if (activity.audioCacheService.isDownloaded(itemUrl)) {
								// The service knows the state of this track.
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

								if (cacheItem.downloaded) {
									// The track is a cached file.
									// Make sure the actual file exists.
									// If not, set its cache status to not cached.
									boolean exists = false;
									if (cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(path);
										if (file.exists()) {
											exists = true;
										}
									}
									if (!exists) {
										// The file doesn't exist. Set its cache status to not cached.
										activity.audioCacheService.setItemDownloaded(itemUrl, false);
										changed = true;
									}
								} else {
									// A downloaded track is marked cached if its file is
									// still there and not cached otherwise.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = false;
										if (cacheEnabled &&
												activity.audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
											String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
											File file = new File(path);
											if (file.exists()) {
												exists = true;
											}
										}
										if (exists) {
											// The file exists. Set its cache status to cached.
											activity.audioCacheService.setItemDownloaded(itemUrl, true);
										} else {
											// The file doesn't exist. Set it to not cached.
											activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object results) {
			Boolean changed = (Boolean)results;
			// A cancelled task returns here without redrawing, even when records were changed.
			if (isCancelled()) {
				return;
			}
			// Update the list.
			if (changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Handles the manager's replies. A loaded or expanded playlist replaces the local one and is
	 * synchronized with the player. A missing one starts an expansion. Expansion errors stop the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced, so it compares the player's playlist
				// with the old local list; it is true when the player has none or the two match.
				boolean playOnReset = audioService != null ?
						audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches(playlist) : false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the replacement, so the shuffle mode carries over from the old list
				// or the player. The repeat mode, by contrast, is set to OFF on every load.
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist sourcePlaylist=Radio191290_PlaylistManager.getSharedPlaylist();
				if (sourcePlaylist != null) {
					playlist = sourcePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncWithServicePlaylist(playlist);
					// Refresh the list to make sure it shows this.
					refreshList();
					// Saving right away refreshes the saved file and its age, which loadPlaylist
					// checks on later starts.
					savePlaylist();

					// The player is given the new list only when it had no playlist or was on this
					// one, so playback of another list is left alone.
					if (playOnReset) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerState();

					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start the expansion.
				expandPlaylist();
				return;
			}
			// Handled like a load, except that the manager already saves after expanding, and the
			// spinner is stopped even when no playlist arrived.
			if ("com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playOnReset = audioService != null ?
						audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches(playlist) : false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist sourcePlaylist=Radio191290_PlaylistManager.getSharedPlaylist();
				if (sourcePlaylist != null) {
					playlist = sourcePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncWithServicePlaylist(playlist);
					// Refresh the list to make sure it shows this.
					refreshList();
					if (playOnReset) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
				return;
			}
			if ("com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An error occurred. The STATUS extra tells what the
				// error was; a failed expansion stops the animation.
				String status = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only an expansion
					// error needs action here, which is stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if (!"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

    /**
     * -1 means not yet looked up. onCreate fills it, and the share fallback text uses it for the
     * app name.
     */
    int appNameId = -1;

	/**
	 * Order matters: the broadcast manager must exist before onStart registers receivers, and the
	 * controls must be inflated before the buttons are looked up. The restored state decides
	 * whether the playlist is reloaded fresh. The playlist is either built now or left for a
	 * manager broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio191290_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null){
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null){
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // A fixed-size RecyclerView with a linear layout; saveListState and refreshList use this
        // layout manager for the list position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

        // showTrackInfo becomes true when the info dialog was open or a lookup was pending, and
        // then forces a fresh playlist load below.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title text is shown again before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
				setTrackTitle(statusText);
			}

            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		// If we started or resumed because a notification was tapped, don't
		// start playback if not already playing.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The AutoPlayTrack extra counts only on a fresh start; a re-created activity ignores
			// it so it does not restart playback.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// The top track plays automatically only on a fresh start that did not come from a
		// notification.
		shouldAutoPlay = savedInstanceState == null && !fromNotification;

		// When the manager is idle, the resources decide where the playlist comes from. When it is
		// busy, its pending broadcast will deliver the list, and only the flags and the spinner
		// are set up here.
		if (!Radio191290_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is loaded by the playlist manager;
			// otherwise it is built from the track resources right away.
			playlistExpandable =  Playlist.isExpandable(this,
					R.array.Radio191290_track_types,
					R.array.Radio191290_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: with track info active, 0 forces a fresh expansion; otherwise a saved
				// list up to 86,400,000 ms (one day) old is reused.
				loadPlaylist(showingTrackInfo || showTrackInfo ? 0 :  24 * 60 * 60 * 1000);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays with
				// the same path and id that expandPlaylist uses, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio191290/radio_playlist_682680_666623_191290";
				Playlist.PlaylistExpander builder = expander.withResources(this,
						R.array.Radio191290_track_files,
						R.array.Radio191290_track_titles,
						R.array.Radio191290_track_descriptions,
						R.array.Radio191290_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// On re-creation, playlistExpandable and needRefreshAction were already restored from
			// the saved state, so they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable =  Playlist.isExpandable(this,
						R.array.Radio191290_track_types,
						R.array.Radio191290_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio191290_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Make the volume control adjust the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

		// The rotation is read once at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

        // -1 asks for the theme-derived color until a toolbar swatch supplies one.
        applyThemeColor(-1);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * Dialog 2 is the track-info dialog, and its view is kept in trackInfoView so onPrepareDialog
	 * can fill it. Dialog 3 is the indeterminate progress shown during a lookup. Other ids go to
	 * the base class.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the info dialog clears the flag, so onSaveInstanceState
								// stops saving its scroll position and it is not shown again after
								// re-creation.
								Radio191290.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Radio191290.this.showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progress  = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog, so the
				// next showDialog(3) builds a new one and prepares it again. It does nothing if no
				// lookup task is recorded.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							Radio191290.this.removeDialog(3);
						}
					}
				});
				return progress;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before every showing of a managed dialog. For dialog 2 it fills the view from the
	 * stored fields. For dialog 3 it starts the lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case 2:
				// Each of the five sections is shown with its heading and divider only when its
				// text is non-empty, and hidden completely otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					String title = "";
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty title shows the no-title text instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						titleView.setText(title);
					}

					final View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistTextLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeaderView != null) {
							artistHeaderView.setVisibility(View.VISIBLE);
						}
						if (artistTextLineView != null) {
							artistTextLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeaderView != null) {
							artistHeaderView.setVisibility(View.GONE);
						}
						if (artistTextLineView != null) {
							artistTextLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					final View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
					final View albumTextLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeaderView != null) {
							albumHeaderView.setVisibility(View.VISIBLE);
						}
						if (albumTextLineView != null) {
							albumTextLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeaderView != null) {
							albumHeaderView.setVisibility(View.GONE);
						}
						if (albumTextLineView != null) {
							albumTextLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					final View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
					final View yearTextLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeaderView != null) {
							yearHeaderView.setVisibility(View.VISIBLE);
						}
						if (yearTextLineView != null) {
							yearTextLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeaderView != null) {
							yearHeaderView.setVisibility(View.GONE);
						}
						if (yearTextLineView != null) {
							yearTextLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastTextLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextLineView != null) {
							shoutcastTextLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.GONE);
						}
						if (shoutcastTextLineView != null) {
							shoutcastTextLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionTextLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextLineView != null) {
							descriptionTextLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// Put the scroll position back once the view is laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after layout, when the text height
							// is known. It is restored only when a description is shown.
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
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.GONE);
						}
						if (descriptionTextLineView != null) {
							descriptionTextLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Preparing the progress dialog starts the lookup for the pending track. Streams
				// use the stream info task, bundled files use the asset task, and other files use
				// the remote task. A missing item closes the dialog with a toast.
				final AudioItem item = pendingTrack;
				// Any info that arrives goes through showTrackInfo, which closes this dialog and
				// opens dialog 2.
				if (item != null) {
	                if (item.type.isLiveStream()) {
	                    // A live stream is looked up only when isNewHtml accepts its uri;
	                    // otherwise empty info is shown at once.
	                    if (isNewHtml(item.uri)) {
	                        pendingTrack = item;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new AudioItemCallback(this, item));
							this.trackInfoTask = streamInfoTask;
	                        streamInfoTask.execute(new String[]{item.uri});
	                        return;
	                    } else {
	                        showTrackInfo(item, TrackInfo2.empty());
	                    }
	                } else {
						pendingTrack = item;
						TrackInfoCallback callback = new Radio191290TrackInfoCallback(this, item);
						// Bundled assets are opened as file descriptors. Other non-stream items
						// are looked up by uri.
						if (item.isAsset()) {
							AssetInfoTask anyAssetTrackInfoTask = new AssetInfoTask(callback);
							this.trackInfoTask = anyAssetTrackInfoTask;
							String track = item.uri;
							String subdirectory = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder becomes a prefix: folder "f" and uri
							// "a.mp3" open "f/a.mp3".
							if (subdirectory != null && !"".equals(subdirectory)) {
								track = subdirectory + "/" + track;
							}
							// openFd throws when the asset is missing or cannot be opened as a
							// descriptor. The lookup state is then cleared and
							// PlaybackStartRunnable is posted for the item.
							try {
								anyAssetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(track)});
							} catch (IOException e) {
								e.printStackTrace();
								this.trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new PlaybackStartRunnable(this, item));
								}
							}
						} else {
							RemoteInfoTask timedTrackInfoTask = new RemoteInfoTask(callback);
							this.trackInfoTask = timedTrackInfoTask;
							timedTrackInfoTask.execute(new String[]{item.uri});
						}
	                }
	            } else {
					// With no pending item, the error runnable is posted instead.
					if (handler != null) {
						handler.post(new Radio191290TrackInfoErrorRunnable(this));
					}
				}
				break;
        }
	}

	/**
	 * Cancels any running lookup and drops the player reference before the base class tears down
	 * the activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Only a manager-driven playlist is refreshed on restart. An EXPANDED status expands again,
	 * and a SAVED status reloads the list when it is at least one day old. Any other status
	 * changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Radio191290_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the playlist again if it is 1 day or more old.
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
}
