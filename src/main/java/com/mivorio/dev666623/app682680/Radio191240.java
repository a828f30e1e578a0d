/*
 * Shows a list of radio tracks built from resource arrays and drives a bound AudioService through
 * start intents, keeping the list, the service's playlist and the on-screen controls in step.
 * onCreate either builds the playlist directly or asks Radio191240_PlaylistManager to load or
 * expand it, and PlaylistManagerReceiver later installs the result and hands it to the service.
 * onStart binds AudioService and AudioCacheService and registers three local receivers; onStop
 * saves, unbinds and unregisters them. Setting a track as ringtone, notification or alarm can
 * cross two permission round trips, carried between callbacks by pendingRequestCode and
 * pendingRingtoneType.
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
 * The activity is its own click listener for the play, pause and stop buttons. It also receives
 * row clicks and context menu requests from AudioListAdapter, where the int passed in is the row's
 * playlist index.
 */
public class Radio191240 extends MivorioActivity implements android.view.View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * One ParentChecker is shared by all instances; only isParentReachable uses it, with the
	 * "material" key.
	 */
	private static ParentChecker themeHelper = new ParentChecker();

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers, so it exists before the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last toolbar swatch from onToolbarSwatchReady; it is also painted onto the music controls
	 * bar.
	 */
	private int toolbarColor;
	int appNameId = -1;

	/**
	 * Ringtone request held across permission prompts: the action constant (1 to 3), and the value
	 * passed on as setAsRingtone's first argument, which is the playlist index of the chosen
	 * track. Both are -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Runs the pending action at once when storage writes are already granted, mapping the action
	 * constant to a RingtoneManager type. Otherwise it asks for the permission, first explaining
	 * why if the platform says a rationale is due. The permission request uses the action constant
	 * as its request code, so onRequestPermissionsResult can tell which type to apply. Example:
	 * ACTION_SET_AS_ALARM for track 5 with the permission held calls setAsRingtone(5, TYPE_ALARM).
	 */
	private void requestStoragePermissionAndSet(int requestCode, int ringtoneType) {
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = ringtoneType;
		int storagePermission = ContextCompat.checkSelfPermission(Radio191240.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (storagePermission == PackageManager.PERMISSION_GRANTED) {
			// An unknown request code matches no case and sets nothing, but the pending fields are
			// still cleared below.
			switch (requestCode) {
				case ACTION_SET_AS_RINGTONE:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case ACTION_SET_AS_NOTIFICATION:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ACTION_SET_AS_ALARM:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared because the action is done; left set, a later onActivityResult could run it
			// again.
			this.pendingRequestCode = -1;
			this.pendingRingtoneType = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio191240.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored field, which equals requestCode unless
										// another request started while the dialog was open.
										ActivityCompat.requestPermissions(Radio191240.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Radio191240.this.pendingRequestCode);
										break;
									// Declining, or any other button, abandons the request and
									// drops the pending action.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Radio191240.this.pendingRequestCode = -1;
										Radio191240.this.pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Dismissing the dialog without a button counts as declining.
								Radio191240.this.pendingRequestCode = -1;
								Radio191240.this.pendingRingtoneType = -1;
							}
						});
			} else {
				// No rationale is due, so the system prompt appears straight away; the answer
				// arrives in onRequestPermissionsResult under this request code.
				ActivityCompat.requestPermissions(Radio191240.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
	}

	/**
	 * Asks Radio191240_PlaylistManager to read the saved playlist file, passing maxAgeMillis as an
	 * extra. PlaylistManagerReceiver is registered for the LOADED and NOT_LOADED actions, and
	 * NOT_LOADED falls back to expanding from resources. onCreate and onRestart pass one day
	 * (86,400,000 ms); onCreate passes 0 when track info was open or being fetched.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.action.LOAD", null, this, Radio191240_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191240_playlist.json");
		loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Builds the share text for one track: the title, then any non-empty artist, album and year in
	 * parentheses separated by commas, then the URI for remote items. Without a title the URI
	 * alone is used. Example: title "Morning", empty artist, album "Live", year "1999" gives
	 * "Morning (Live, 1999)". The result always passes through R.string.listening_to, even when
	 * the item is null and the inner text is empty.
	 */
	private String describeTrack(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// Parentheses are added only when at least one of the three parts is present, so a
				// bare title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					title = audioItem.title + " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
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
				} else {
					title = audioItem.title;
				}
				// Remote items get their URI appended after a space, so the shared text carries
				// the stream address.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else {
				// Without a title the URI stands in; if the URI is also empty the inner text stays
				// "".
				String sURI = audioItem.uri;
				if ((sURI != null) && (sURI.length() > 0)) {
					title = audioItem.uri;
				}
			}
		}
		title = getString(R.string.listening_to, title);
		return title;
	}

	/**
	 * State of the track info dialog. These fields are written before the dialog is shown and read
	 * by onPrepareDialog. onSaveInstanceState and onCreate save and restore them under matching
	 * keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending. onCreate treats a
	 * restored value as a reason to load the playlist with max age 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URI compared by isNewHtml; a live stream whose URI equals it skips the lookup and
	 * shows empty info.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track resources need expanding through the playlist manager. It decides between
	 * loading through the manager and building the playlist directly, and whether onRestart and
	 * onStop talk to the manager at all.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification. refreshPlaylistAdapter or the
	 * service connection uses it to start track 0 when the service is idle, then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity retains state for a configuration change, and cleared again in
	 * onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text put in the title view, kept so it survives recreation and so the Stopped handling
	 * can tell whether the no_track placeholder is showing.
	 */
	private String statusText;
	/**
	 * The options menu's refresh item, or null before the menu exists or when the menu drops it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was requested before the menu item existed; onCreateOptionsMenu starts
	 * it once the item appears.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog should be visible. OK and cancel reset it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * This screen's playlist. After the service connects it may be replaced by the service's own
	 * instance when the two match, so both share one current index.
	 */
	private Playlist playlist;

	private CacheSession audioCacheBinder;

	/**
	 * Receives a fetched TrackInfo2 for an item and clears the fetch state at once. It then posts
	 * to the handler to close the progress dialog and open the info dialog. A non-empty result
	 * puts the song title under the item title and fills trackInfoShoutcast with online state,
	 * listener counts, peak, maximum and bitrate. A null or empty result shows only the title and
	 * description.
	 */
	void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			final AudioItem item = audioItem;
			final TrackInfo2 info = trackInfo;
			handler.post(new Runnable() {
				@Override
				public void run() {
					String text;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// This is a reference comparison, so only the very object TrackInfo2.empty()
					// returns counts as empty.
					if ((info != null) && (info != TrackInfo2.empty())) {
						String ls = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						String s = "";
						if (info.getSongTitle().length() > 0) {
							// Example: item title "Station" and song title "Tune" give "Station",
							// a blank line, then "Tune".
							s = trackInfoTitle + ls + ls + info.getSongTitle();
						} else {
							s = item.title;
						}
						trackInfoTitle = s;
						text =
								getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ls +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + ls +
										getString(R.string.metadata_max_listeners, info.maxListeners) + ls +
										getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						text = "";
					}
					trackInfoShoutcast = text;
					// Artist, album and year are blanked, so onPrepareDialog hides those rows for
					// this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll position is reset so new info opens at the top; onPrepareDialog
					// applies it.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Returns true when html is non-null and differs from lastBadHtml. While lastBadHtml is null,
	 * any non-null value counts as new.
	 */
	private boolean isNewHtml(String html) {
		boolean newHtml = ((html != null) && (! html.equals(lastBadHtml)));
		return newHtml;
	}

	/**
	 * Colour for the transport icons and texts: ARGB white at alpha 0xDF until applyToolbarColors
	 * replaces it.
	 */
	private int themeColor = 0xDFFFFFFF;
	/**
	 * Derived in applyToolbarColors as a tint of the toolbar theme's text colour against
	 * themeColor.
	 */
	private int themeAltColor = 0xDFFFFFFF;

	/**
	 * Picks the tint for the controls and applies it to the play, pause and stop icons, the track
	 * title and the current time. An argument of -1 means the toolbar theme's primary text colour;
	 * any other value is used as given. When the theme attribute resolves to 0 with -1, the
	 * previous themeColor stays.
	 */
	private void applyToolbarColors(int accentColor) {
		if (accentColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, themeId));
				themeColor = defaultColor;
			}
		} else {
			themeColor = accentColor;
		}

		// themeAltColor equals themeColor unless the toolbar theme resolves, in which case it
		// becomes a tint of the two.
		themeAltColor = themeColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			themeAltColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, themeId), themeColor);
		}

		ImageView ib;

		// Each view is null-checked, so a control layout without it is simply skipped.
		ib = (ImageView) findViewById(R.id.play);
		if (ib != null) {
			ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ib = (ImageView) findViewById(R.id.pause);
		if (ib != null) {
			ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv;

		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}

		ib = (ImageView) findViewById(R.id.stop);
		if (ib != null) {
			ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Preferences key for the first fully visible row. savePlaybackState writes it and
	 * refreshPlaylistAdapter reads it back.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";

	/**
	 * Request codes for the three target types. They double as runtime permission request codes,
	 * so they must stay distinct from ACTION_WRITE_SETTINGS_PERMISSION.
	 */
	private static final int ACTION_SET_AS_RINGTONE = 1;
	private static final int ACTION_SET_AS_NOTIFICATION = 2;
	private static final int ACTION_SET_AS_ALARM = 3;


	/**
	 * Replaced from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused, so quick repeated toggles replace the message instead of queueing
	 * several.
	 */
	private Toast toast = null;

	/**
	 * Context menu switches: each entry is added, and its handler in onContextItemSelected acts,
	 * only while its flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true, the share action stays in the options menu; when false, onCreateOptionsMenu
	 * removes it.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * In context menu items the group id picks the action and the item id carries the row's
	 * playlist index, as onContextItemSelected reads them.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_CACHE_AUDIO = 11;
	private static final int MENU_GROUP_QUEUE_CACHE_AUDIO = 12;
	private static final int MENU_GROUP_CANCEL_QUEUED_AUDIO = 13;
	private static final int MENU_GROUP_PLAY_AUDIO = 14;
	private static final int MENU_GROUP_PLAY_CACHED_AUDIO = 15;
	private static final int MENU_GROUP_PAUSE_AUDIO = 16;
	private static final int MENU_GROUP_STOP_AUDIO = 17;
	private static final int MENU_GROUP_RESTART_AUDIO = 18;
	private static final int MENU_GROUP_DELETE_CACHED_AUDIO = 19;

	/**
	 * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio191240_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		String[] result = getResources().getStringArray(R.array.activity_000_classes);
		return result;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean result = themeHelper.isReachable(this, "material");
		return result;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Applies Radio191240_PlaylistManager results. LOADED and EXPANDED install the manager's
	 * current playlist with repeat forced off and the present shuffle mode, sync it with the
	 * service and redraw the list. NOT_LOADED starts an expansion. Errors only stop the refresh
	 * spinner, and only when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isActiveplaylist;
			Playlist playlist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String action = intent.getAction();
			String status;
			PlaylistStatus playlistStatus;
			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// Worked out before this.playlist is replaced, so it tells whether the service had
				// no playlist or was on the previous one. With no service it is false.
				isActiveplaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(Radio191240.this.playlist)));
				repeatMode = Playlist.RepeatMode.OFF;
				// getPlaylistMode still reads the old playlist here, so the current shuffle choice
				// carries over to the new list.
				shuffleMode = getPlaylistMode();
				playlist = Radio191240_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio191240.this.playlist = playlist;
					Radio191240.this.playlist.repeatMode = repeatMode;
					Radio191240.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Radio191240.this.playlist);

					refreshPlaylistAdapter();
					// LOADED writes the list back through the manager. EXPANDED skips this because
					// the expand request already asks the manager to save.
					Radio191240.this.savePlaylist();

					if (isActiveplaylist) {
						audioService.setPlaylist(Radio191240.this.playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// A service paused on this playlist gets the blinking time display used for
					// pause.
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							AudioService.PlaybackState state = audioService.getPlaybackState();
							if (state == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved playlist came back, so it is rebuilt from the track resources.
				expandPlaylist();
			} else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				isActiveplaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(Radio191240.this.playlist)));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				playlist = Radio191240_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio191240.this.playlist = playlist;
					Radio191240.this.playlist.repeatMode = repeatMode;
					Radio191240.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Radio191240.this.playlist);

					refreshPlaylistAdapter();

					if (isActiveplaylist) {
						audioService.setPlaylist(Radio191240.this.playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if (ACTION_PLAYLIST_SAVED.equals(action)) {
			} else if (ACTION_PLAYLIST_ERROR.equals(action)) {
				// The status must name a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other string.
				status = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
				if (status != null) {
					playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						// Only an expansion failure ends the spinner; load and save failures leave
						// the UI as it is.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void syncServicePlaylist(Playlist playlist) {
		// Nothing happens without both a service and a playlist.
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this very instance there is nothing to merge, and
				// only the player state is copied.
				if (servicePlaylist != playlist) {
					// A playlist with different content stays out of the service entirely, because
					// the method returns before setPlaylist.
					if (! servicePlaylist.matches(playlist)) {
						return;
					}
					// Starts from the service playlist's index. When that index is -1 or no longer
					// points at the service's current item, it searches the new list by item
					// equality, then by URI. Example: the service sits at index 4 while its
					// current item is at index 2 in the new list, which gives 2.
					int trackToMerge = servicePlaylist.getCurrentIndex();
					if ((trackToMerge == -1) || (! AudioItem.areSame(servicePlaylist.getItem(trackToMerge), audioService.getCurrentItem()))) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							trackToMerge = playlist.indexOf(serviceTrack);
							if (trackToMerge == -1) {
								trackToMerge = playlist.indexOfUri(serviceTrack.uri);
							}
						} else {
							trackToMerge = -1;
						}
					}
					// An index that was not found leaves the new playlist's own current index
					// untouched.
					if (playlist.isValidIndex(trackToMerge)) {
						playlist.setCurrentIndex(trackToMerge);
					}
				}
				playlist.playerState = audioService.getPlaybackState();
			}
			// Player type 3 is the value this screen uses in each request it makes to the service.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Starts a fresh build from the resource arrays. A playlist shell with path, source, modes and
	 * the class name as id is handed to the manager as its current playlist. The EXPAND request
	 * then passes the resource array ids and the file name, and asks for a save when done.
	 * PlaylistManagerReceiver handles the EXPANDED and ERROR outcomes.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191240_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio191240/radio_playlist_682680_666623_191240";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		// Set before startService, so the shell is in place when the request runs.
		Radio191240_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191240_track_files);
		expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191240_track_titles);
		expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191240_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191240_track_types);
		expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191240_playlist.json");
		expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Shows the spinning action view on the refresh item. Before the menu exists it only records
	 * the request in refreshSpinning, which onCreateOptionsMenu and saved state pick up. Once the
	 * view is set, the flag goes back to false.
	 */
	private void showRefreshAction() {
		final boolean performAction = (refreshMenuItem != null);
		if (performAction) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		refreshSpinning = (! performAction);
	}

	/**
	 * Removes the spinner if the item exists and always clears the pending flag.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinning = false;
	}

	/**
	 * Preferences file for playback modes, written by setShuffleMode and setRepeatMode under
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPlaybackPrefs() {
		String prefsFile = "com.mivorio.dev666623.app682680.AudioActivity";
		SharedPreferences preferences = getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * Takes the shuffle mode from the first available source: this playlist, then the service,
	 * then SEQUENTIAL. It can still be null when the chosen source holds null.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, which may be a different
	 * object, then stores it with a synchronous commit. A null or empty msg shows no toast, which
	 * is how the options menu calls it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPlaybackPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Same pattern for repeat: the service is told through setRepeatMode, this playlist's field is
	 * set directly, and the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPlaybackPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Records the text in statusText before showing it, so the value is kept even while the title
	 * view is missing. The view is looked up lazily because onStop and playTrack drop the cached
	 * reference.
	 */
	private void setTrackTitle(String message) {
		statusText = message;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(message);
		}
	}

	/**
	 * Stores the scroll row and, when there is a playlist, its player state and current index in
	 * this activity's preferences. Without a layout manager nothing is written.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example while the list is empty; 0 is stored
			// instead.
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the playlist matches the
	 * service's. The receivers and buttons use it to ignore a service playing another list.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = ((audioService != null) && (playlist != null) &&
				(playlist.matches(audioService.getPlaylist())));
		return result;
	}

	/**
	 * Attaches or updates the adapter for the current playlist, scrolls back to the saved row,
	 * then handles pending auto-play once a service is bound. An explicit track from the launch
	 * intent wins over autoPlayPending's track 0. Either one starts playback only when the service
	 * is stopped, or paused on another playlist. Without a service, the auto-play flags stay set
	 * for onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			final int rowLayoutId = R.layout.audio_list_row_radio191240;
			AudioListAdapter adapter = new AudioListAdapter(this, Radio191240.this, Radio191240.this, playlist, rowLayoutId);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int firstVisiblePosition = preferences.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// Example: launched with AutoPlayTrack 3 and a stopped service, track 3 starts and
			// autoPlayTrack returns to -1.
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isActivePlaylist = playlist.matches(servicePlaylist);
				if (audioService.isStopped() ||
						((audioService.isPaused()) && (! isActivePlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (! autoPlayPending) {
				// Nothing is pending, so the method ends here without touching autoPlayPending.
				return;
			}
			else {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isActivePlaylist = playlist.matches(servicePlaylist);
				if (audioService.isStopped() ||
						((audioService.isPaused()) && (! isActivePlaylist))) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Hands the playlist to the manager as its current playlist before sending SAVE, because the
	 * request itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.action.SAVE", null, this, Radio191240_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191240_playlist.json");
		Radio191240_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYER_STATE = "playerState";

	private int initialRotation = -1;
	/**
	 * Track to start from the launch intent's AutoPlayTrack extra, or -1 for none; it is read only
	 * on a fresh creation.
	 */
	private int autoPlayTrack = -1;

	/**
	 * A row click plays that row; negative values are ignored.
	 */
	@Override
	public void onItemClick(int itemViewId) {
		if (itemViewId >= 0) {
			int track = itemViewId;
			playTrack(track);

			String eventName = getEventName();
			String label = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the row menu, and an invalid index gets no entries at all. The track info entry needs
	 * a real item, and the ringtone entry also needs a device with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemViewId) {
		if ((playlist == null) || (! playlist.isValidIndex(itemViewId))) {
			return;
		}

		AudioItem audioItem = (playlist != null) ? playlist.getItem(itemViewId) : null;
		if (audioItem == null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		else {
			menu.setHeaderTitle(audioItem.title);

			menu.add(MENU_GROUP_TRACK_INFO, itemViewId, Menu.NONE, R.string.audio_context_menu_track_info);
		}

		if (ringtoneAllowed) {
			if (hasTelephony()) {
				menu.add(MENU_GROUP_SET_RINGTONE, itemViewId, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed) {
			menu.add(MENU_GROUP_SET_NOTIFICATION, itemViewId, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(MENU_GROUP_SET_ALARM, itemViewId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(MENU_GROUP_SHARE, itemViewId, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * On return from the system write-settings screen, a still-pending ringtone action moves on to
	 * the storage permission step when writing is now allowed. Otherwise the request is dropped.
	 * Every result is then passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTION_WRITE_SETTINGS_PERMISSION: {
				if (canWriteSettings()) {
					if ((this.pendingRequestCode != -1) && (this.pendingRingtoneType != -1)) {
						requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingRingtoneType);
					}
				} else {
					this.pendingRequestCode = -1;
					this.pendingRingtoneType = -1;
				}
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
	 * Handles the transport buttons. Play gives the service this playlist and starts its current
	 * index, or 0 without a playlist. Pause and stop are sent to the service as they are.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();

		Intent intent = null;

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
				startService(intent);

				String eventName = getEventName();
				String label = getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				// The service is on another list, so only this playlist's cursor moves and the
				// rows redraw.
				if (playlist != null) {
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
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				// As for previous: without the service on this list, only the local cursor
				// advances.
				if (playlist != null) {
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
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles shuffle. Any mode other than SEQUENTIAL, including null, turns shuffle off.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// The current repeat mode is read from this screen's playlist, so the button cycles
			// through the modes.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// The order is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
				default:
					break;
			}
		}
	}

	/**
	 * Dispatches a context menu choice by group id, with the item id as the playlist index; an id
	 * of -1 goes straight to super. Unknown groups also go to super, while each handled group
	 * returns true even when it did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int viewId = item.getItemId();
		if (viewId == -1) {
			return super.onContextItemSelected(item);
		}

		boolean result = true;
		switch (item.getGroupId()) {
			// Only records the item and shows the progress dialog; the fetch itself starts in
			// onPrepareDialog.
			case MENU_GROUP_TRACK_INFO: {
				AudioItem audioItem = (playlist != null) ? playlist.getItem(viewId) : null;
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
				break;
			}

			case MENU_GROUP_SET_RINGTONE:
				if (ringtoneAllowed) {
					result = true;
					// The write-settings permission is settled first. Without it the user is sent
					// to the system screen, and onActivityResult resumes the request.
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(ACTION_SET_AS_RINGTONE, viewId);
					} else {
						requestWriteSettingsPermission(ACTION_SET_AS_RINGTONE, viewId);
					}
				}
				break;

			case MENU_GROUP_SET_NOTIFICATION:
				if (notificationAllowed) {
					result = true;
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(ACTION_SET_AS_NOTIFICATION, viewId);
					} else {
						requestWriteSettingsPermission(ACTION_SET_AS_NOTIFICATION, viewId);
					}
				}
				break;

			case MENU_GROUP_SET_ALARM:
				if (alarmAllowed) {
					result = true;
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(ACTION_SET_AS_ALARM, viewId);
					} else {
						requestWriteSettingsPermission(ACTION_SET_AS_ALARM, viewId);
					}
				}
				break;

			// Downloads a downloadable, non-live track and plays it when done. Two PendingIntents
			// are built: one plays this track in this playlist, one reloads the playlist file.
			// Each gets a new IdGenerator code, so intents that differ only in extras, such as
			// another track's index, are not merged with earlier ones. A bound cache service gets
			// the download directly; otherwise a DOWNLOAD start intent carries it.
			case MENU_GROUP_CACHE_AUDIO: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(viewId);
					if ((track != null) && track.isDownloadable() && (! track.type.isLiveStream())) {
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String title = track.title;
						Intent audioIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", viewId);
						audioIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							audioIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", pl.id);
						}
						audioIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191240_PlaylistManager.getActionPrefix());
						if ((title != null) && (! title.isEmpty())) {
							audioIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
						}
						Intent loadIntent = Radio191240_PlaylistManager.createLoadIntent(this, "Radio191240_playlist.json");
						audioIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent actionIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
						if (actionIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, actionIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", actionIntent);
								startService(cacheIntent);
							}

							String eventName = getEventName();
							String label = getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Same filters as the cache entry, but the download is only queued, with no playback
			// afterwards.
			case MENU_GROUP_QUEUE_CACHE_AUDIO: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(viewId);
					if ((track != null) && track.isDownloadable() && (! track.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(track.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without it nothing happens.
			case MENU_GROUP_CANCEL_QUEUED_AUDIO: {
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem track = playlist.getItem(viewId);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			}

			// Both play entries start the row the same way.
			case MENU_GROUP_PLAY_AUDIO:
			case MENU_GROUP_PLAY_CACHED_AUDIO: {
				playTrack(viewId);

				String eventName = getEventName();
				String label = getActivityTitleForAnalytics();

				break;
			}

			// Pause, and stop below, act only when the row is the current track of the playlist
			// the service plays; auto-start is turned off first.
			case MENU_GROUP_PAUSE_AUDIO: {
				if ((audioService != null) && (playlist != null)) {
					boolean activePlaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId));
					if (activePlaylist) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case MENU_GROUP_STOP_AUDIO: {
				if ((audioService != null) && (playlist != null)) {
					boolean activePlaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId));
					if (activePlaylist) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// Resets the row's stored progress to 0. If the row is the service's current track,
			// playback stops first; otherwise the reset needs a bound cache service. The rows
			// redraw when anything changed.
			case MENU_GROUP_RESTART_AUDIO: {
				boolean restartService = false;
				if ((audioService != null) && (playlist != null)) {
					boolean activePlaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId));
					if (activePlaylist) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(viewId), 0);
						}
						restartService = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(viewId), 0);
						restartService = true;
					}
					if (restartService) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case MENU_GROUP_DELETE_CACHED_AUDIO: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(viewId);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", track.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			// Shares describeTrack's text for the row as plain text. With no item or no playlist,
			// a toast explains and no activity starts.
			case MENU_GROUP_SHARE: {
				if (shareAllowed) {
					result = true;
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem sharedItem = playlist.getItem(viewId);
						if (sharedItem != null) {
							String message = describeTrack(sharedItem);

							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);

							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
						return result;
					}
				}
				break;
			}
			default:
				result = super.onContextItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * Sets up the screen in order: inflate the radio controls into the stub, wire the three
	 * buttons, create the list, restore saved state, read launch extras, then obtain the playlist.
	 * When the manager is already loading or expanding, the screen waits for
	 * PlaylistManagerReceiver. An expandable playlist is loaded through the manager; otherwise the
	 * playlist is built straight from the resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Display display;
		boolean trackInfoPending;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio191240_activity_title);

		// The stub is swapped for the radio_controls layout; an inflated id of -1 keeps whatever
		// id that layout gives its root.
		ViewStub vs = (ViewStub) this.findViewById(R.id.music_controls);
		if (vs != null) {
			final int layoutResId = R.layout.radio_controls;
			vs.setLayoutResource(layoutResId);
			int inflatedId = -1;
			vs.setInflatedId(inflatedId);
			View inflated = vs.inflate();
			if (inflated == null) {
				vs.setVisibility(View.GONE);
			}
		}

		final View.OnClickListener playPauseListener = this;

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playPauseListener);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(playPauseListener);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(playPauseListener);
		}

		// Used without a null check, so audio_main must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			// appNameId is filled from the app label id here and later used only when building
			// the share fallback text.
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean fromNotification = false;

		// On recreation, trackInfoPending records that the dialog was open or a fetch was in
		// progress, which later forces a fresh load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// These keys must match those written in onSaveInstanceState, including the spelling
			// LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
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
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Only a fresh creation reads AutoPlayTrack, so recreation after a rotation does not
			// start the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 applies only to a fresh launch that was not opened from a
		// notification.
		autoPlayPending = ((savedInstanceState == null) && (! fromNotification));

		// While the manager is busy, no second request is sent. A fresh creation works out the
		// expandable flag here, and the spinner shows only during expansion.
		if (Radio191240_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio191240_track_types, R.array.Radio191240_track_files);
			}

			if (Radio191240_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio191240_track_types, R.array.Radio191240_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. With track info open or pending, 0
				// is passed instead.
				long maxAge = 24 * 60 * 60 * 1000L;
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// Non-expandable resources become a playlist synchronously, with no manager round
				// trip, and the list is filled at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio191240/radio_playlist_682680_666623_191240";
				expander = expander.withResources(this, R.array.Radio191240_track_files, R.array.Radio191240_track_titles, R.array.Radio191240_track_descriptions, R.array.Radio191240_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				playlist = expander.build();

				refreshPlaylistAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		// -1 applies the theme's colours until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll. OK and cancel both
	 * clear showingTrackInfo, so the dialog is not reopened after recreation. The progress
	 * dialog's cancel listener stops a running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				Dialog ad = builder
						.setTitle(R.string.track_info_title)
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
				dialog = ad;
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog md = new ProgressDialog(this);
				md.setMessage(getString(R.string.getting_track_info));
				md.setIndeterminate(true);
				md.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Without a task only the dialog closes. With one, the task is cancelled,
						// the pending item dropped and the dialog removed, so it is rebuilt next
						// time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = md;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * When shareMenuVisible is set, the share item is forced into the action bar with an icon;
	 * otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and a
	 * spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running fetch and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu. Shuffle entries leave result false, so super also sees them, and
	 * repeat entries need a playlist. Refresh saves the scroll row before expanding, so
	 * refreshPlaylistAdapter can restore it afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String message = null;
		boolean result = false;

		Playlist.ShuffleMode mode;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				// This entry always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh: {
				savePlaybackState();

				expandPlaylist();

				String eventName = getEventName();
				String label = getActivityTitleForAnalytics();
				result = true;
				break;
			}
			// The share text comes from the first usable source. The service's now-playing text is
			// used when it has a current track and that text is not the no_track placeholder, plus
			// the URI of a remote current item. Next comes describeTrack of the playlist's current
			// item, and last the app name.
			case R.id.share: {
				message = null;
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					message = audioService.getNowPlayingText();
					if ((message != null) && (message.length() > 0) && (! message.equals(getString(R.string.no_track)))) {
						message = getString(R.string.listening_to, message);
					} else {
						message = "";
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote())) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = describeTrack(playlist.getCurrentItem());
				}

				if ((message == null) || (message.length() == 0)) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				result = true;
				break;
			}
			// Stop is sent only when a service exists, but the item counts as handled either way.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
		}

		if (! result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Saves the scroll row each time the screen leaves the foreground, and ends the
	 * configuration-change mark.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	/**
	 * Fills a managed dialog before each showing. For the info dialog, each of artist, album,
	 * year, trackInfoShoutcast and description shows its heading, line and text only when the
	 * value is non-empty, and an empty title shows track_has_no_title. For the progress dialog it
	 * starts the fetch that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Skips filling when the info dialog is not meant to be shown.
				if (! showingTrackInfo) {
					break;
				}
				if (trackInfoView != null) {
					TextView tv;

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String value = trackInfoTitle;
						if ((value == null) || (value.length() == 0)) {
							tv.setText(getString(R.string.track_has_no_title));
						} else {
							tv.setText(value);
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
								Runnable scroller = new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								};
								// Posted so the scroll runs after the dialog lays out; before
								// layout there is no content height to scroll within.
								scrollView.post(scroller);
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
				break;

			// A live stream uses StreamInfoTask unless its URI equals lastBadHtml, which shows
			// empty info at once. Packaged assets use AssetInfoTask on a file descriptor, and
			// other items use RemoteInfoTask on the URI. With no pending item, an error runnable
			// is posted.
			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							pendingTrackItem = audioItem;
							StreamInfoTask streamTask = new StreamInfoTask(new Radio191240TrackLoadListener(this, audioItem));
							trackInfoTask = streamTask;
							streamTask.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					} else {
						pendingTrackItem = audioItem;
						TrackInfoCallback fileCallbacks = new Radio191240InfoCallback(this, audioItem);
						if (audioItem.isAsset()) {
							AssetInfoTask aiTask = new AssetInfoTask(fileCallbacks);
							trackInfoTask = aiTask;
							try {
								String fileName = audioItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								String filePath;
								// Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a
								// null or empty folder opens "a.mp3".
								if ((folder != null) && (! "".equals(folder))) {
									filePath = folder + "/" + fileName;
								} else {
									filePath = fileName;
								}
								// openFd throws IOException when the asset cannot be opened. The
								// fetch state is then cleared and a runnable showing the item
								// without file details is posted.
								AssetFileDescriptor afd = getAssets().openFd(filePath);
								aiTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Radio191240ShowInfoRunnable(this, audioItem));
								}
							}
						} else {
							RemoteInfoTask httpTask = new RemoteInfoTask(fileCallbacks);
							trackInfoTask = httpTask;
							httpTask.execute(audioItem.uri);
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Radio191240ErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Maps the request code back to a RingtoneManager type and applies it to the track in
	 * pendingRingtoneType when the first result is a grant. An empty result array, which the
	 * platform delivers when the request is interrupted, counts as a denial. The pending fields
	 * are cleared afterwards in all cases.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ACTION_SET_AS_RINGTONE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ACTION_SET_AS_NOTIFICATION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ACTION_SET_AS_ALARM: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * For expandable playlists, coming back to the screen re-reads the manager status. EXPANDED
	 * leads to a new expansion and SAVED to a load with a one-day limit; any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus value = Radio191240_PlaylistManager.readStatus(this);
			if (value == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (value == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAge);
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

	/**
	 * Marks a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	/**
	 * Saves dialog and title state under the keys onCreate reads. The scroll position is captured
	 * only while the info dialog is open; otherwise the key is absent and onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services once per start, guarded by serviceBound and bindingInProgress, and
	 * registers the three local receivers unless they are already registered; onStop undoes both.
	 * The bind intent carries the START action and player type 3.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if ((! serviceBound) && (! bindingInProgress)) {
			bindingInProgress = true;
			Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			// The cache binding shares the same guard. Its connection starts CacheSyncTask once it
			// connects.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter1 = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
			filter1.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter1);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter2 = new IntentFilter(ACTION_PLAYLIST_LOADED);
			filter2.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter2.addAction(ACTION_PLAYLIST_SAVED);
			filter2.addAction(ACTION_PLAYLIST_EXPANDED);
			filter2.addAction(ACTION_PLAYLIST_ERROR);
			filter2.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter2);
			}
		}

		// Brings the controls up to date with whatever the service already holds, if it is bound
		// by now.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, and
	 * forgets cached views so they are looked up again. The spinner is removed as well.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (! Radio191240_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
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
			bindingInProgress = false;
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

		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the accent colour is passed on
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int accentColor) {
		if (swatch != -1) {
			toolbarColor = swatch;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk
	 * and, when the service plays this playlist, with the player state. It returns true when any
	 * record changed, and onPostExecute then redraws the list unless the task was cancelled. It is
	 * started when the cache service connects.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object[] objects) {
			Boolean result = false;

			if ((playlist != null) && (audioCacheService != null)) {
				// With caching disabled no file counts as present, so each record marked
				// downloaded is reset below.
				boolean allowCache = CacheSettings.isCacheEnabled();
				boolean allowQueue = CacheSettings.isAutoDownloadEnabled();
				boolean isActivePlaylist = false;
				AudioItem currentItem = null;

				if (audioService != null) {
					isActivePlaylist = playlist.matches(audioService.getPlaylist());
					if (isActivePlaylist) {
						currentItem = audioService.getCurrentItem();
					} else {
						// For another playlist, a placeholder item is compared instead of the
						// service's current item.
						currentItem = AudioItem.empty();
					}

					int count = playlist.size();
					for (int index = 0; index < count; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;

						boolean isCurrentTrack;
						isCurrentTrack = item.isSameAs(currentItem);

						// Example: a record flagged downloaded whose file is gone is set to not
						// downloaded. A DOWNLOADED state without the flag becomes downloaded when
						// the file exists, and NONE when it does not.
						if (audioCacheService.isDownloaded(fromUri)) {
							CacheItem cacheItem = audioCacheService.getItem(fromUri);
							if (cacheItem.downloaded) {
								boolean onDisk = false;
								if (allowCache) {
									if ((audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
										String filePath = audioCacheService.getFilePath(cacheItem.fileName);
										File f = new File(filePath);
										onDisk = f.exists();
									}
								}
								if (! onDisk) {
									audioCacheService.setItemDownloaded(fromUri, false);
									result = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean onDisk = false;
									if (allowCache) {
										if ((audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											String filePath = audioCacheService.getFilePath(cacheItem.fileName);
											File f = new File(filePath);
											onDisk = f.exists();
										}
									}
									if (onDisk) {
										audioCacheService.setItemDownloaded(fromUri, true);
									} else {
										audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued records are queued again when auto-download is enabled and
							// the item is downloadable and not live.
							if (allowQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && (! item.type.isLiveStream())) {
									audioCacheService.queueDownload(item.uri);
								}
							} else {
								// A PLAYING or STREAMING mark on any row other than the service's
								// current track is changed to STOPPED.
								if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if ((! isActivePlaylist) || (! isCurrentTrack)) {
										audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
						}

						// The current track's record follows the service: STREAMING or PLAYING
						// while it plays, PAUSED while paused.
						if (isActivePlaylist && isCurrentTrack) {
							AudioService service = audioService;
							if (service.isPlaying()) {
								boolean streaming = service.isStreaming();
								if (streaming) {
									audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								result = true;
							} else if (service.isPaused()) {
								audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else {
					// Without a service, only the file reconciliation runs.
					int count = playlist.size();
					for (int index = 0; index < count; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;
						if (audioCacheService.isDownloaded(fromUri)) {
							CacheItem cacheItem = audioCacheService.getItem(fromUri);
							if (cacheItem.downloaded) {
								boolean onDisk = false;
								if (allowCache) {
									if ((audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
										String filePath = audioCacheService.getFilePath(cacheItem.fileName);
										File f = new File(filePath);
										onDisk = f.exists();
									}
								}
								if (onDisk) {
									continue;
								}

								audioCacheService.setItemDownloaded(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								boolean onDisk = false;
								if (allowCache) {
									if ((audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
										String filePath = audioCacheService.getFilePath(cacheItem.fileName);
										File f = new File(filePath);
										onDisk = f.exists();
									}
								}
								if (onDisk) {
									audioCacheService.setItemDownloaded(fromUri, true);
								} else {
									audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}

			return result.booleanValue();
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object o) {
			// The Boolean from doInBackground drives the redraw; a cancelled task leaves the list
			// alone.
			Boolean result = (Boolean) o;
			if (! isCancelled()) {
				if (result) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts, and ignores all of them unless the
	 * service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int playerType;

			if (! isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
				playerType = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
				AudioService currentService = audioService;
				// The STATE extra must name a PlaybackState constant.
				AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusName);
				switch (status) {
					// Preparing resets the progress and shows the pause button before any sound
					// starts.
					case Preparing:
						if (currentService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}

						updatePlayPauseButtons(true);

						if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					case Playing: {
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
					// Paused starts the blinking time display.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}

						break;
					// Stopped resets the progress and shows play. It clears the title unless the
					// title already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						String lastTitle = statusText;
						if ((lastTitle != null) && (! lastTitle.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}

						break;
				}

				// Each state change redraws the rows, so per-row state follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
				// A position updates the seek bar when it exists, and the time text in either
				// case.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String positionName = TimeFormatter.format(position);
					setCurrentTimeText(positionName);
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
					String positionName = TimeFormatter.format(position);
					setCurrentTimeText(positionName);
				}
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. Non-empty text is shown as sent, except when the
				// service is stopped and the title is not no_track; then the title is cleared
				// instead.
				String title = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else if (! ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))) {
				} else {
					String lastTitle = statusText;
					if ((lastTitle != null) && (! lastTitle.equals(getString(R.string.no_track)))) {
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title.
				String message = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * On connection it takes the service from the binder, refreshes the controls, and starts the
	 * blink when the service is paused on this playlist. A matching non-empty service playlist
	 * replaces this screen's playlist, so both share one instance. An empty or missing one is
	 * given this playlist instead. Pending auto-play is then resolved as in
	 * refreshPlaylistAdapter, and both flags are cleared.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// A non-matching service playlist is left alone, so whatever it plays keeps
					// playing.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Example: AutoPlayTrack 2 with the service paused on another playlist starts
				// track 2 here.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							((audioService.isPaused()) && (! playlist.matches(audioService.getPlaylist())))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() ||
							((audioService.isPaused()) && (! playlist.matches(audioService.getPlaylist())))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connection it selects the shared cache file, preloads this screen's cache file, and
	 * starts a CacheSyncTask that onStop cancels.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile(DEFAULT_CACHE_FILE);
			audioCacheService.preloadCache("Radio191240_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheBinder = null;
		}
	};

	/**
	 * These actions must match those the manager broadcasts; onStart registers
	 * PlaylistManagerReceiver for all five.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.broadcast.ERROR";

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Together with bindingInProgress, this keeps onStart from binding the services a second time
	 * before onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Moves the playlist cursor first, then checks for an adapter item at that index and for a
	 * service; if either is missing the call ends with the cursor already moved. The service gets
	 * the playlist and a play intent for the index. titleView is cleared so refreshPlaybackUi
	 * reloads the now-playing text, and an unbound service is bound with the same intent.
	 */
	private void playTrack(int trackIndex) {
		Intent intent2;

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);

		intent2 = new Intent(audioService.getPlayAction(), null, Radio191240.this, audioService.getClass());

		intent2.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
		Intent intent = intent2;

		startService(intent);
		titleView = null;

		if (! serviceBound) {
			bindingInProgress = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Shared cache file name passed to selectFile on each cache connection.
	 */
	private static final String DEFAULT_CACHE_FILE = "audio_cache.dat";

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private View trackInfoView;
	private TextView titleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	/**
	 * The pause button shows only when isPlaying is true and the service plays this playlist;
	 * otherwise play shows. Example: a service playing another playlist still leaves play visible
	 * here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean visibleState = ((isPlaying) && (isPlayingThisPlaylist()));
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visibleState) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visibleState) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null or empty messages are ignored.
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
	 * Yes and No share one listener, which tells them apart by its which argument; dismissal goes
	 * to cancelHandler.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.
				setMessage(message).
				setPositiveButton(R.string.yes, handler).
				setNegativeButton(R.string.no, handler).
				setOnCancelListener(cancelHandler);
		builder.create().show();
	}

	/**
	 * Records the pending action, then offers the system write-settings screen for this app. The
	 * answer comes back to onActivityResult under ACTION_WRITE_SETTINGS_PERMISSION, and declining
	 * or dismissing drops the action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
								Radio191240.this.startActivityForResult(intent, ACTION_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio191240.this.pendingRequestCode = -1;
								Radio191240.this.pendingRingtoneType = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Radio191240.this.pendingRequestCode = -1;
						Radio191240.this.pendingRingtoneType = -1;
					}
				}
		);
	}

	/**
	 * Below API 23 there is no runtime check, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream. A ringtone also needs telephony. Each failure shows a toast
	 * naming the problem. On success it starts SetRingtoneService with the item, the playlist
	 * folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			final Playlist currentPlaylist = playlist;
			if (currentPlaylist != null) {
				final AudioItem item = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						int messageId = R.string.unable_to_set_live_stream;
						String ringtoneName = ringtoneTypeName(ringtoneType);
						String message = getString(messageId, ringtoneName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						boolean isPhone = hasTelephony();
						if ((! isPhone) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					final int messageId = R.string.error_could_not_get_selected_item;
					Toast.makeText(Radio191240.this, messageId, Toast.LENGTH_LONG).show();
				}
			} else {
				int messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
		} else {
			int messageId = R.string.unable_to_set_no_external_storage;
			String typeName = ringtoneTypeName(ringtoneType);
			String message = getString(messageId, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, so callers pass only those.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int messageId;
		String message;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		message = getString(messageId);
		return message;
	}

	/**
	 * Activity request code for the write-settings screen, kept apart from the permission codes 1
	 * to 3.
	 */
	private static final int ACTION_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Brings the controls up to date only when the service plays this playlist. The title is
	 * fetched only when titleView is null, that is after onStop or playTrack dropped it. A
	 * position of -1 shows 0:00, and while playing, progressUpdater is scheduled one second later.
	 * The play and pause buttons follow isPlaying.
	 */
	private void refreshPlaybackUi() {
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}

				int value = audioService.getPosition();
				if (value != -1) {
					String text = TimeFormatter.format(value);
					setCurrentTimeText(text);
				} else {
					setCurrentTimeText("0:00");
				}

				boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Created along with the activity on the main thread, so runnables posted from task callbacks
	 * run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick flips the time view between visible and invisible. State changes other than Paused
	 * stop it and make the view visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Polls the service position once a second while it plays. It moves the seek bar when present
	 * and always updates the time text, showing 0:00 for a position of -1. It re-posts itself only
	 * while isPlaying is true.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			int value;
			if (seekBar != null) {
				value = audioService.getPosition();
				if (value != -1) {
					seekBar.setProgress(value);
					String text = TimeFormatter.format(value);
					setCurrentTimeText(text);
				} else {
					seekBar.setProgress(value);
					setCurrentTimeText("0:00");
				}

				boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				value = audioService.getPosition();
				if (value != -1) {
					String text = TimeFormatter.format(value);
					setCurrentTimeText(text);
				} else {
					setCurrentTimeText("0:00");
				}

				boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Assumes telephony when the manager is unavailable. PHONE_TYPE_NONE means the device has no
	 * phone radio, so ringtone entries and ringtone setting are refused.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}
}
