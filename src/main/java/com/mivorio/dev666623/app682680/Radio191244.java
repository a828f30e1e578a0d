/*
 * Shows a radio playlist in a list, with play, pause and stop controls, and drives playback
 * through a bound playback service while a bound cache service tracks downloaded files. Playback
 * commands are sent as start-service intents. Progress comes back through local broadcasts handled
 * by the inner receivers, plus a self-reposting position updater. The playlist is either built
 * straight from resource arrays or loaded and expanded by a playlist manager service whose results
 * arrive by broadcast and are pushed into both the list adapter and the playback service.
 * Context-menu actions cover track info dialogs, cache downloads, sharing and setting a track as a
 * ringtone, notification or alarm sound behind a two-step permission chain.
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
 * The activity is its own click, list-item and context-menu listener. The adapter built in
 * refreshList receives this instance for all three roles, so row taps and row context menus come
 * back to onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio191244 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean														trackingEnabled						= true;
	/**
	 * Shared by every instance of this activity and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker								parentChecker						= new MivorioActivity.ParentChecker();

	/**
	 * Set in playerConnection.onServiceConnected from the binder's service reference and cleared
	 * in onDestroy; most playback paths check it for null because commands can arrive before the
	 * bind completes.
	 */
	private AudioService														audioService;
	/**
	 * Set when the cache service connects. Context actions fall back to sending intents to that
	 * service while it is null.
	 */
	private AudioCacheService													cacheService;

	/**
	 * The three receivers are created and registered in onStart and unregistered and set back to
	 * null in onStop. A null value is the marker that the receiver is not registered, which keeps
	 * registrations and unregistrations paired.
	 */
	private AudioServiceReceiver												audioServiceReceiver;
	private SetRingtoneReceiver													ringtoneReceiver;
	private PlaylistManagerReceiver												playlistReceiver;
	private LocalBroadcastManager												broadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop. cancel(true) makes its
	 * loops exit at the next isCancelled check.
	 */
	private CacheSyncTask														cacheSyncTask;

	/**
	 * Holds the refresh menu item only while the menu keeps it, which is when needRefresh was true
	 * during onCreateOptionsMenu; otherwise it is null and spinner requests are deferred through
	 * refreshProgress.
	 */
	private MenuItem															refreshItem;
	private int 																toolbarColor;
	/**
	 * True while the track info dialog (id 2) should be visible. It is saved across recreation and
	 * cleared by that dialog's OK button or cancel.
	 */
	boolean																		showingTrackInfo;
	/**
	 * Holds the URI that differsFromLastHtml compares against. It is volatile so a value written
	 * on another thread is seen by the UI thread, and it is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String																lastBadHtml;
	/**
	 * The item whose info is being fetched for dialog 3. It is parcelled into the saved state, so
	 * a fetch that was in progress marks the restored activity as loading.
	 */
	AudioItem																	pendingItem;
	/**
	 * The running info task, kept so the progress dialog's cancel and onDestroy can abort it.
	 */
	TrackInfoTask																pendingTask;
	/**
	 * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * applies it once the item is found.
	 */
	private boolean																refreshProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
	 * playlists.
	 */
	private boolean																needRefresh;
	protected RecyclerView														recyclerView;
	protected LinearLayoutManager												layoutManager;

	private TextView															titleView;
	private SeekBar																seekBar;
	private TextView															timeView;
	private ImageButton															playButton;
	private ImageButton															pauseButton;
	private ImageButton															stopButton;
	private String																statusText;
	String																		trackInfoTitle;
	String																		trackInfoAlbum;
	String																		trackInfoArtist;
	String																		trackInfoYear;
	String																		trackInfoShoutcast;
	String																		trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view. It is saved while the dialog shows,
	 * restored by a posted scrollTo, and reset to 0 for each newly fetched info.
	 */
	int																			trackInfoScrollY;
	/**
	 * Inflated once in onCreateDialog(2) and reused by onPrepareDialog to fill fields and by
	 * onSaveInstanceState to read the scroll position.
	 */
	private View																trackInfoView;

	private boolean																cacheBound;

	/**
	 * -1 means the app name id has not been read yet; onCreate fills it from AppInfo and the share
	 * paths use it as the fallback text.
	 */
	int																			appNameId							= -1;
	/**
	 * Together with pendingTrack, remembers which sound option (1, 2 or 3, as set from the
	 * context-menu groups) and which track index wait for a permission answer; -1 in either means
	 * nothing is pending.
	 */
	private int																	pendingPermission					= -1;
	private int																	pendingTrack						= -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType														playbackSource						= PlayerType.STREAM;
	/**
	 * Play track 0 once the service and playlist are both ready. It is true only on a fresh launch
	 * that did not come from a notification, and it is cleared after the first attempt.
	 */
	private boolean																autoPlay;
	/**
	 * Whether the playlist comes from the playlist manager (load or expand) rather than being
	 * built in place; it decides the save, load and refresh paths in onStop, onRestart and
	 * onCreate.
	 */
	private boolean 															playlistExpandable;
	/**
	 * Set when the activity hands over a non-configuration instance and reset in the next onPause.
	 */
	private boolean																retainingInstance;
	/**
	 * Both colours are replaced by applyToolbarColors; currentTextColor tints the controls and
	 * alternateTextColor holds the theme's tint of it.
	 */
	private int																	currentTextColor					= -536870913;
	private int																	alternateTextColor					= -536870913;
	/**
	 * One Toast reused by showToast, so quick repeated messages replace the visible text instead
	 * of queuing several toasts.
	 */
	private Toast																toast 								= null;

	/**
	 * These flags gate the context-menu entries and the matching actions. With the starting
	 * values, only the share entry (besides track info) is added and only share is acted on.
	 */
	private boolean																ringtoneAllowed						= false;
	private boolean																notificationAllowed					= false;
	private boolean																alarmAllowed						= false;
	private boolean																shareAllowed						= true;
	private boolean																shareActionEnabled					= true;

	/**
	 * serviceBound becomes true on connection. bindRequested is set as soon as bindService is
	 * called, so a second onStart before the connection arrives does not bind again; both are
	 * reset together in onStop.
	 */
	private boolean																serviceBound						= false;
	private boolean																bindRequested						= false;
	/**
	 * On connection, takes the service, updates the controls, reconciles the activity playlist
	 * with the service's playlist and then honours any pending automatic play.
	 */
	private android.content.ServiceConnection									playerConnection					= new android.content.ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// Restores the blinking time display when the service is already paused on this
			// playlist, since no STATE_CHANGED broadcast will arrive for a state that already
			// holds.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Check for new playlist
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none. The service is given ours with auto
				// start off, so it only plays when a play action is sent.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// No playlist in service, set ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// When the service already holds an equivalent playlist, the activity adopts
					// the service's instance. Both then share one current index and state, and the
					// adapter is switched to it.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					AudioListAdapter adapter;
					if (null != (adapter = (AudioListAdapter)recyclerView.getAdapter()))
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// autoPlayTrack takes priority over autoPlay. Playback starts only if the service
				// is stopped, or paused on another playlist, so a running track is never
				// interrupted. Example: launched with AutoPlayTrack 2 while the service is stopped
				// gives playTrack(2); launched while another list is playing starts nothing.
				// Either way, the flags are cleared so the attempt is made once.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
				}
				else if (autoPlay)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
					{
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};



	private CacheSession														pendingLoader;
	/**
	 * On connection, points the cache service at its data files and then starts a sync pass. The
	 * pass runs only after both calls so its queries see the selected and preloaded cache.
	 */
	private android.content.ServiceConnection									cacheConnection						= new android.content.ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadCache("Radio191244_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// host must be set before execute because doInBackground reads the playlist and both
			// services through it.
			cacheSyncTask.host = Radio191244.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};



	private boolean																blinkState							= false;
	/**
	 * Each tick flips the time view between visible and invisible, so the display blinks while
	 * paused; stopBlinking stops the timer but leaves whatever visibility the last tick set.
	 */
	private BlinkTimer															blinker								= new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (timeView != null)
				{
					timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		});

	/**
	 * Created during construction, so it posts to the looper of the thread that builds the
	 * activity.
	 */
	private final Handler														handler								= new Handler();
	/**
	 * Shows the current position and reposts itself every 1000 ms for as long as the service
	 * reports playing, so the loop ends by itself once playback stops. A position of -1 is shown
	 * as 0:00.
	 */
	private Runnable															progressUpdater						= new Runnable()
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
							setTimeText(TimeFormatter.format(position));
						}
						else
						{
							seekBar.setProgress(position);
							setTimeText("0:00");
						}
						if (audioService.isPlaying())
						{
							// The repost goes through whichever view exists. seekBar is cleared in
							// onStop, after which the time view carries the loop.
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
					else
					{
						int position = audioService.getPosition();
						if (position != -1)
						{
							setTimeText(TimeFormatter.format(position));
						}
						else
						{
							setTimeText("0:00");
						}
						if (audioService.isPlaying())
						{
							timeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};
	private int																	lastRotation						= -1;
	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none. It is
	 * read only on a fresh launch.
	 */
	private int																	autoPlayTrack						= -1;
	/**
	 * The list shown and offered to the service. It can be replaced by the service's equivalent
	 * instance on connection, or by the manager's loaded or expanded playlist.
	 */
	private Playlist															playlist;



	@Override
	protected void onResume()
	{
		super.onResume();
	}



	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read each start so a preference change made while the activity was stopped takes
		// effect.
		playbackSource = PodcastPreferences.getPlayerType(this);

		// Start the playback service for this playlist
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The START action and the player type extra travel with the bind intent and are
			// delivered to the playback service together with the bind.
			Intent serviceIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. The matching onStop block
		// unregisters it and nulls it, so start/stop cycles never register twice.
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191244.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191244.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev666623.app682680.Radio191244.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Updates the controls from a service reference kept from a previous binding; it does
		// nothing while audioService is still null.
		refreshPlaybackUi();
	}



	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved when leaving the screen unless the manager is already
		// saving or expanding, which avoids starting a second write against its running job.
		if (playlistExpandable)
		{
			if (!Radio191244_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Cancelled before the cache service is unbound so the background loop stops querying a
		// service that is going away.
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
			unbindService(playerConnection);
			serviceBound = false;
			// bindRequested is reset only together with an actual unbind, so the next onStart
			// binds again.
			bindRequested = false;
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

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so setTitleText and resetProgress look the views up again; refreshPlaybackUi
		// also reads a null titleView as a cue to rewrite the title. hideRefreshAction drops any
		// spinner and its pending flag.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}



	@Override
	protected void onPause()
	{
		super.onPause();

		// Writes the list scroll position and current track whenever the activity leaves the
		// foreground, so refreshList can restore the position later.
		savePlaybackState();

		retainingInstance = false;
	}



	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-driven playlists are refreshed on return. EXPANDED requests a new
		// expansion, and SAVED reloads the stored file if it is younger than the limit. Example:
		// 24 × 60 × 60 × 1000 gives 86,400,000 ms. Any other status does nothing here.
		if (playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus status = Radio191244_PlaylistManager.readStatus(this);
			if (PlaylistStatus.EXPANDED == status)
			{
				requestPlaylistExpand();
			}
			else if (PlaylistStatus.SAVED == status)
			{
				long maxAge = (24L/*hrs*/ * 60L/*min*/ * 60L/*sec*/ * 1000L/*ms*/);
				loadPlaylist(maxAge);
			}
		}
	}



	@Override
	protected void onDestroy()
	{
		// The info fetch is aborted and its item dropped before teardown, so a late result does
		// not reach a destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		stopBlinking();
		// Removes a pending progress update posted on the time view before the service reference
		// is dropped.
		if (timeView != null)
		{
			timeView.removeCallbacks(progressUpdater);
		}

		audioService = null;
		super.onDestroy();
	}



	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}



	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the activity as being retained across a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}



	/**
	 * Empty body, so the superclass version is not run.
	 */
	@Override
	protected void onUserLeaveHint()
	{

	}



	/**
	 * No-argument hook of the base class that supplies this screen's layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}



	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Every key written here is read back in onCreate under the same name, so a rename must
		// change both places. The scroll position is read from the dialog view only while the
		// dialog is showing; otherwise the last stored value is written.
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

		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system screen for granting write settings
		if (requestCode == 50)
		{
			// Request code 50 is the one used when opening the system write-settings screen in
			// requestWriteSettings. If the grant was given, the chain continues with the
			// storage-permission step for the remembered option and track; otherwise the pending
			// pair is dropped.
			if (canWriteSettings())
			{
				if (pendingPermission != -1 && pendingTrack != -1)
				{
					requestSetAsSound(pendingPermission, pendingTrack);
				}
			}
			else
			{
				pendingPermission = -1;
				pendingTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}



	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}



	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}



	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound option passed to requestPermissions (1 ringtone, 2
		// notification, 3 alarm), and it is mapped to setAsSound's type values 1, 2 and 4.
		// setAsSound runs before the pending fields are cleared below, since it uses pendingTrack.
		// Every code, including unknown ones, clears the pending pair.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrack, 1);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrack, 2);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrack, 4);
				}
				break;
			}

			// Unknown result
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermission = -1;
		pendingTrack = -1;
	}



	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio191244_activity_title);
	}



	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}



	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}



	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the string "material".
		return parentChecker.isReachable(this, "material");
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



	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Unhandled items, and the shuffle items, which leave result false, are passed on to the
		// superclass handler afterwards.
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat items are applied only when a playlist exists; without one, result stays
				// false and the superclass sees the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is stored first so that refreshList, called when the
				// expanded playlist arrives, can scroll back to it.
				savePlaybackState();
				requestPlaylistExpand();
				result = true;
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.share:
			{
				// The share text comes from the service's now-playing text plus the item URI for a
				// remote current item. Without a current service track, it is built from the
				// activity playlist's current item, and the app name is the last fallback.
				// Example: now-playing text "X" on a remote item gives the listening_to text for
				// "X", then a space and the URI.
				result = true;
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					// The placeholder "no track" text is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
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
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					text = buildShareText(audioItem);
				}

				if (text.length() == 0)
				{
					// Nothing specific, use app name
					String appName = AppInfo.getAppName(this, appNameId);
					text = getString(R.string.listening_to, appName);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop is sent as the service's own stop action rather than a direct call, so
					// it follows the same path as the notification or control buttons.
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				result = true;
				break;
			}
		}

		if (!result)
		{
			if (super.onOptionsItemSelected(item))
			{
				result = true;
			}
		}

		return result;
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is pinned to the toolbar with its icon when sharing is enabled, and
		// removed otherwise. The refresh item is kept only when needRefresh is set, and a spinner
		// requested earlier is applied now that the item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgress)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Base-class overload that receives the inflater and menu; the false argument is passed
		// through as given.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}



	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio191244_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			// The stub is filled with the radio control layout. An inflated id of -1 (View.NO_ID)
			// leaves the inflated root with its own id.
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(-1);
			if (musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up after the stub is inflated so views from the inflated layout can
		// be found.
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name id as not yet read.
		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean loading = false;

		// Restores dialog and playlist state. loading becomes true when the info dialog was
		// showing or a fetch was pending, which leads to an immediate reload of the playlist
		// below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			loading = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				loading = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText =  savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}

			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// AutoPlayTrack is honoured only on a fresh launch. autoPlay is off after recreation
			// and when the launch came from a notification, so reopening a running player does not
			// restart playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlay = (savedInstanceState == null && !fromNotification);

		// When the manager is idle, an expandable playlist is loaded from its saved file: max age
		// 0 when restored dialog state needs the list now, otherwise 24 hours. A non-expandable
		// playlist is built directly from the resource arrays and shown at once.
		if (!Radio191244_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio191244_track_types, R.array.Radio191244_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				if (showingTrackInfo || loading)
				{
					// Reload immediately
					loadPlaylist(0);
				}
				else
				{
					long time = (24L * 60L * 60L * 1000L); // 24 hrs

					loadPlaylist(time);
				}
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio191244/radio_playlist_682680_666623_191244";
				// Built from the same resource arrays and asset path that requestPlaylistExpand
				// hands to the manager, with repeat forced off and the shuffle mode carried from
				// getShuffleMode.
				Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Radio191244_track_files, R.array.Radio191244_track_titles, R.array.Radio191244_track_descriptions, R.array.Radio191244_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getShuffleMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				// The class name becomes the playlist id.
				withResources.id = this.getClass().getName();
				playlist = withResources.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, the playlist arrives later through
			// PlaylistManagerReceiver. Only a fresh launch recomputes the expandable flag, because
			// a restored one came from the bundle, and a spinner is shown if an expansion is
			// running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio191244_track_types, R.array.Radio191244_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio191244_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}



	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * the playback service's state, then refreshes the list if anything changed. It reaches the
	 * activity only through host. Without a playlist or a bound cache service it checks nothing
	 * and reports no change.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio191244															host;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// Check for old cached files no longer existing, or for new files existing.
			if (host.playlist != null && host.cacheService != null)
			{
				// Both settings are read once per pass, so a change during the pass applies from
				// the next one.
				boolean cacheDownloadEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (host.audioService != null)
				{
					// The service's current item counts only when the service plays this playlist;
					// otherwise an empty placeholder item is compared instead.
					boolean playingThisPlaylist = host.playlist.matches(host.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
					int size = host.playlist.size();
					// isCancelled is checked on every item so the cancel from onStop ends the loop
					// early.
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = host.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean current = item.isSameAs(currentItem);
							if (host.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = host.cacheService.getItem(uri);
								// A record marked downloaded is cleared when caching is off or its
								// file is gone. A record not marked downloaded but in DOWNLOADED
								// state is re-marked when the file exists and reset to NONE when
								// it does not. Example: downloaded true with caching disabled is
								// cleared even if the file is still there.
								if (cacheItem.downloaded)
								{
									if (!(cacheDownloadEnabled && host.cachedFileExists(cacheItem.fileName)))
									{
										host.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheDownloadEnabled && host.cachedFileExists(cacheItem.fileName))
									{
										// Ensure size is correct
										host.cacheService.setItemDownloaded(uri, true);
									}
									else
									{
										// Reset size
										host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Queued items are handed back to the download queue when
								// automatic download is on, but only downloadable items that are
								// not live streams. Items still recorded as playing or streaming,
								// though no longer the active current track, are marked STOPPED.
								CacheItem.CacheState itemState = cacheItem.state;
								if (queueEnabled && itemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										host.cacheService.queueDownload(item.uri);
									}
								}
								else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !current))
								{
									host.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The active playlist's current item mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. When stopped, continue
							// leaves its status untouched and does not mark a change.
							if (playingThisPlaylist && current)
							{
								CacheItem.CacheState state;
								if (host.audioService.isPlaying())
								{
									state = (host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								}
								else
								{
									if (!host.audioService.isPaused())
									{
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								host.cacheService.setItemStatus(uri, state);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a playback service, only the disk checks run, with the same rules as
					// above. The continue statements skip the change flag when a record already
					// agrees with the disk.
					int size = host.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = host.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (host.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = host.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (cacheDownloadEnabled && host.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									host.cacheService.setItemDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheDownloadEnabled && host.cachedFileExists(cacheItem.fileName))
									{
										// Ensure size is correct
										host.cacheService.setItemDownloaded(uri, true);
									}
									else
									{
										// Reset size
										host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (host.playlist != null)
			{
				AudioCacheService service = host.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// The adapter is redrawn only when the pass changed something, was not cancelled, and
			// the list view exists.
			if (!isCancelled() && changed && host.recyclerView != null)
			{
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();
		switch (id)
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					// Play hands the activity playlist to the service and starts the playlist's
					// current index, or 0 without a playlist, so pressing play resumes the
					// highlighted track.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
			}

			case R.id.next:
			{
				// When the service plays this playlist, next and previous go through the service;
				// otherwise only the local current index moves and the list is redrawn, with no
				// playback started.
				if (isPlayingThisPlaylist())
				{
					Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playIntent);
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.prev:
			{
				if (isPlayingThisPlaylist())
				{
					Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(playIntent);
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.indicator_repeat:
			{
				// The mode starts from the playlist's, so each tap moves on to the next mode.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and
				// toasts the new mode.
				switch (mode)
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
				}
				break;
			}

			case R.id.indicator_shuffle:
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the current mode, with a
				// toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
		}
	}



	@Override
	public void onItemClick(int index)
	{
		// Negative positions, such as a row no longer bound to data, are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}



	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// The group id carries the action and the item id carries the track index;
		// onContextItemSelected decodes both. The ringtone entry also needs telephony, since a
		// device without a phone cannot ring.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}



	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no track index, so it goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int option = item.getGroupId();
		switch (option)
		{
			case 6:
			{
				// Track info only records the item and opens progress dialog 3; the fetch itself
				// starts in onPrepareDialog for that dialog.
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null)
					{
						item2.type.isLiveStream();
						pendingItem = item2;
						showDialog(3);
					}
				}
				break;
			}

			case 1:
			{
				// The three sound options share one chain: system write-settings grant first, then
				// the storage permission in requestSetAsSound, then setAsSound. Each step
				// remembers the option and track in the pending fields.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestSetAsSound(1, trackIndex);
					}
					else
					{
						requestWriteSettings(1, trackIndex);
					}
				}
				break;
			}

			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestSetAsSound(2, trackIndex);
					}
					else
					{
						requestWriteSettings(2, trackIndex);
					}
				}
				break;
			}

			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestSetAsSound(3, trackIndex);
					}
					else
					{
						requestWriteSettings(3, trackIndex);
					}
				}
				break;
			}

			case 4:
			{
				if (shareAllowed)
				{
					// Shares only the chosen track. buildShareText always wraps its result in the
					// listening_to string, and the app-name fallback covers a zero-length result.
					Intent sendIntent = null;

					// Share just the selected item
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String text = buildShareText(audioItem);

							if (text.length() == 0)
							{
								// Nothing specific, use app name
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
				break;
			}

			// Download and then play. A play intent for this track is wrapped in a PendingIntent
			// and handed to the cache service to fire after the download, together with a
			// PendingIntent that reloads the saved playlist. Separate request codes from
			// IdGenerator keep the two PendingIntents from being matched to each other.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String originalTitle = item2.title;
						Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);

						intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
						if (list != null)
						{
							intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", list.id);
						}
						intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191244_PlaylistManager.getActionPrefix());
						if (originalTitle != null && !originalTitle.isEmpty())
						{
							intent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", originalTitle);
						}
						Intent plLoadIntent = Radio191244_PlaylistManager.buildLoadIntent(this, "Radio191244_playlist.json");
						intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), plLoadIntent, 0));
						PendingIntent pi2 = PendingIntent.getService(this, requestCode, intent, 0);
						// Without a PendingIntent, nothing could start playback after the
						// download, so the action stops here with a toast.
						if (pi2 == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						if (cacheService != null)
						{
							cacheService.download(item2.uri, false, true, pi2);
						}
						else
						{
							// Without a bound cache service, the same request is sent as a
							// DOWNLOAD intent carrying the URI, the autoplay flag and the play
							// PendingIntent.
							Intent serviceIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item2.uri);
							serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", pi2);
							startService(serviceIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						// Queue only: same eligibility as above but no autoplay intent.
						if (cacheService != null)
						{
							cacheService.queueDownload(item2.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item2.uri);
							serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			}

			case 13:
			{
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && cacheService != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null)
					{
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}

			case 14:
			case 15:
			{
				playTrack(trackIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:
			{
				// Pause and stop act only when the chosen row is the service's current track of
				// this same playlist; for any other row they do nothing.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			case 18:
			{
				// Resets the stored position to 0. If the row is the track now playing, playback
				// is stopped first. The list is redrawn only when a reset actually happened.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						// Stop playback and clear the position
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter;
						if (null != (adapter = recyclerView.getAdapter()))
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null)
					{
						// Deletes the cached file directly when bound, else through a DELETE
						// intent.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item2.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item2.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Every recognised group reports the item as handled, even when its guards let nothing
		// happen.
		return true;
	}



	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				// Dialog 2 shows track details in a view kept in trackInfoView; OK or cancel
				// clears showingTrackInfo so it is not reopened after recreation.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			}

			case 3:
			{
				// Dialog 3 is the indeterminate wait shown while info is fetched. Cancelling
				// aborts the task, drops the item and removes the dialog, so the next
				// showDialog(3) creates it afresh and onPrepareDialog starts a new fetch.
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dlg;
			}
		}

		return super.onCreateDialog(id);
	}



	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Fills the dialog from the trackInfo fields. The title falls back to a "no title"
				// string, and each optional section hides its heading, divider and text when its
				// value is null or empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView text;

					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the newly set description
								// is laid out; an immediate scrollTo would run before the text has
								// height.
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
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3:
			{
				// Each time dialog 3 is prepared, a fetch starts for the pending item. Live
				// streams use StreamInfoTask unless their URI equals lastBadHtml, in which case
				// the info is shown at once with empty data. Other items read their asset file or
				// remote URI.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (differsFromLastHtml(item.uri))
						{
							pendingItem = item;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio191244TrackLoadListener(this, item));
							pendingTask = streamInfoTask;
							streamInfoTask.execute(new String[]{ item.uri });
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoCallback listener = new Radio191244TrackInfoCallback(this, item);

						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							pendingTask = assetInfoTask;
							try
							{
								String home = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path is the playlist folder joined to the item URI.
								// Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a
								// null or empty folder gives "a.mp3".
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + home : home;
								assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// When the asset cannot be opened, the pending state is cleared
								// and the info dialog is still shown, through a posted runnable.
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Radio191244ShowInfoRunnable(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							pendingTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{ item.uri });
						}
					}
				}
				else
				{
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// closed on the next loop turn and a toast says so.
					if (handler != null)
					{
						handler.post(new Radio191244ToastRunnable(this));
					}
				}
				break;
			}
		}
	}



	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor)
	{
		// -1 means no swatch colour; otherwise the control bar takes the toolbar colour. The text
		// colour is passed on as given, so -1 there falls back to the theme.
		if (swatchBackgroundColor != -1)
		{
			toolbarColor = swatchBackgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(swatchTextColor);
	}



	private SharedPreferences getPrefs()
	{
		// Preferences file that stores the chosen shuffle and repeat modes, apart from the
		// activity's own getPreferences file used for the list position.
		return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", Context.MODE_PRIVATE);
	}



	private Playlist.ShuffleMode getShuffleMode()
	{
		// Priority order: the activity playlist's mode, then the service's mode, then SEQUENTIAL.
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



	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			// The mode is set on both the activity and the service playlists, which may be one
			// object, and persisted with commit, which writes synchronously.
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}



	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			// Repeat mode reaches the service through its setter and the activity playlist through
			// the field, then is persisted under REPEAT_MODE.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}



	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				// Created once with empty text and then only retargeted, so the text is never
				// empty when shown.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}



	private String buildShareText(AudioItem audioItem)
	{
		// Formats "title (album, artist, year)" with only the parts present. Example: title
		// "Song", album "A", year "1999" gives "Song (A, 1999)"; artist "B" alone gives "Song
		// (B)". A remote item gets a space and its URI appended, and an item without a title uses
		// its URI alone.
		String text = "";
		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				// Check if other fields are set
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					StringBuilder builderRef = new StringBuilder();
					builderRef.append(trackTitle);
					builderRef.append(" (");
					if (hasAlbum)
					{
						builderRef.append(album);
						if (hasArtist)
						{
							builderRef.append(", ");
							builderRef.append(artist);
						}
						if (hasYear)
						{
							builderRef.append(", ");
							builderRef.append(year);
						}
					}
					else if (hasArtist)
					{
						builderRef.append(artist);
						if (hasYear)
						{
							builderRef.append(", ");
							builderRef.append(year);
						}
					}
					else if (hasYear)
					{
						builderRef.append(year);
					}
					builderRef.append(")");
					trackTitle = builderRef.toString();
				}

				if (audioItem.isRemote())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
				text = trackTitle;
			}
			else
			{
				String s = audioItem.uri;
				if (s != null && s.length() > 0)
				{
					text = audioItem.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to string, even when no text was found.
		return getString(R.string.listening_to, text);
	}



	private void savePlaybackState()
	{
		// Stores the first fully visible row (0 when none is) and, with a playlist, its player
		// state and current index; refreshList reads listIndex back.
		if (null != layoutManager)
		{
			// Save listIndex
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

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


	private void requestPlaylistExpand()
	{
		// Expansion asks the manager service to build the playlist from the resource arrays. The
		// base playlist is registered as the manager's current playlist before the service starts
		// so the job works on it, and the manager saves the result afterwards; the outcome arrives
		// as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent plmIntent = new Intent("com.mivorio.dev666623.app682680.Radio191244.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191244_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio191244/radio_playlist_682680_666623_191244";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio191244_PlaylistManager.setCurrentPlaylist(expander.build());

		plmIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191244_track_files);
		plmIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191244_track_titles);
		plmIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191244_track_descriptions);
		plmIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191244_track_types);
		plmIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191244_playlist.json");
		plmIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(plmIntent);

		// The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
		showRefreshAction();
	}



	private void setTimeText(String text)
	{
		// Looked up lazily because the view comes from the inflated control layout.
		if (timeView == null)
		{
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null)
		{
			timeView.setText(text);
		}
	}



	private void setTitleText(String text)
	{
		// statusText is updated even when the view is missing, so the saved state and the Stopped
		// and now-playing checks see the latest text.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}



	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once and later only given the new playlist, which keeps the list
		// view's adapter stable.
		if (recyclerView.getAdapter() == null)
		{
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191244);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter;
			if (null != (adapter = (AudioListAdapter)recyclerView.getAdapter()))
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll position saved by savePlaybackState, or row 0 when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (null != layoutManager)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Automatic play needs both the playlist and the service; if the service is not bound yet,
		// the same check runs in onServiceConnected. The early return keeps autoPlay from also
		// starting track 0 after a requested track.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlay = false;
				return;
			}
			if (autoPlay)
			{
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(0);
				}
				autoPlay = false;
			}
		}
	}



	private void hideRefreshAction()
	{
		// Removes the spinner if the item exists and always clears the deferred flag.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshProgress = false;
	}



	private void showRefreshAction()
	{
		// With a menu item, the spinner is shown now; without one, refreshProgress is set so
		// onCreateOptionsMenu shows it later.
		boolean progressVisible = true;
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressVisible = false;
		}
		refreshProgress = progressVisible;
	}



	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The playlist's current index is set before the item lookup, so the list highlight
			// moves even when nothing can be played.
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			// A null item, when there is no adapter or no item at that index, ends the call
			// without a play command.
			item = adapter.getItem(trackIndex);
		}
		if (item == null)
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// titleView is cleared so refreshPlaybackUi rewrites the title from the service, since
			// it only sets the title when that field is null.
			titleView = null;
			// When the service is not bound, the play intent itself is used for binding, so the
			// controls update once onServiceConnected runs.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}



	private void applyToolbarColors(int textColor)
	{
		// -1 means derive the colour from the toolbar theme. If the theme has none,
		// currentTextColor keeps its earlier value. The alternate colour is the theme's tint of
		// the current one.
		if (textColor == -1)
		{
			// Not set, determine from theme if possible
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				int styleRes = ThemeUtils.getTextColor(this, toolbarTheme);
				textColor = ThemeUtils.getPrimaryColor(styleRes);
				currentTextColor = textColor;
			}
		}
		else
		{
			currentTextColor = textColor;
		}

		alternateTextColor = currentTextColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			int styleRes = ThemeUtils.getTextColor(this, toolbarTheme);
			alternateTextColor = ThemeUtils.getTintColor(styleRes, currentTextColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(currentTextColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(currentTextColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
		}
	}



	private static String analyticsEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}



	private void requestWriteSettings(int option, int trackIndex)
	{
		// The option and track are stored before the dialog so the result of the system screen
		// (request 50) or a refusal can act on them.
		pendingPermission = option;
		pendingTrack = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE :
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings screen for this app's own package;
						// onActivityResult picks up the result.
						intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE :
					default :
					{
						pendingPermission = -1;
						pendingTrack = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermission = -1;
				pendingTrack = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, listener, cancelListener);
	}



	private void requestSetAsSound(int option, int trackIndex)
	{
		pendingPermission = option;
		pendingTrack = trackIndex;

		// Storage permission is checked each time. If it is missing, either an explaining dialog
		// or a direct request follows, with the option as the request code, and
		// onRequestPermissionsResult continues. When it is already granted, option 3 maps to sound
		// type 4 and the other two options map to themselves.
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE :
							{
								ActivityCompat.requestPermissions(Radio191244.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermission);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE :
							default :
							{
								pendingPermission = -1;
								pendingTrack = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermission = -1;
						pendingTrack = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, listener, cancelListener);
			}
			else
			{
				String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions, option);
			}
			return;
		}

		// Permission already granted
		switch (option)
		{
			case 1 :
			{
				setAsSound(trackIndex, 1);
				break;
			}

			case 2 :
			{
				setAsSound(trackIndex, 2);
				break;
			}

			case 3 :
			{
				setAsSound(trackIndex, 4);
				break;
			}
		}
		pendingPermission = -1;
		pendingTrack = -1;
	}



	private void setAsSound(int trackIndex, int ringtoneType)
	{
		// Setting a sound needs mounted external storage, a valid item that is not a live stream,
		// and, for a ringtone, telephony. Each failure shows a toast naming the sound type.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			String soundType = soundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
			return;
		}

		Playlist list = playlist;
		if (list != null)
		{
			AudioItem item = null;
			if (list.isValidIndex(trackIndex))
			{
				item = list.getItem(trackIndex);
			}

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					String soundType = soundTypeName(ringtoneType);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasPhoneService() && ringtoneType == 1)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The work is done by SetRingtoneService with the item, the playlist folder and
				// the sound type; its results come back to SetRingtoneReceiver.
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", list.folder);
				ringtoneIntent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(ringtoneIntent);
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



	private String soundTypeName(int soundType)
	{
		// Only types 1, 2 and 4 have names; anything else throws. The callers here pass only those
		// three.
		int res = 0;

		switch (soundType)
		{
			case 1 :
			{
				res = R.string.ringtone;
				break;
			}

			case 2 :
			{
				res = R.string.notification_sound;
				break;
			}

			case 4 :
			{
				res = R.string.alarm_sound;
				break;
			}

			default :
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		String s = getString(res);
		return s;
	}



	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}



	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
		// returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}



	private boolean cachedFileExists(String fileName)
	{
		// False for a null or empty name or when the cache service is not bound; otherwise the
		// service's path for the name is checked on disk.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}



	private void startBlinking()
	{
		// Needs the time view, and starts with it visible so the first tick hides it.
		if (blinker != null && timeView != null)
		{
			blinker.start();
			timeView.setVisibility(View.VISIBLE);
		}
	}



	private void stopBlinking()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}



	private void resetProgress()
	{
		// Resets both the seek bar, looked up if needed, and the time text to zero.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}



	/**
	 * Broadcasts from the playback service are ignored unless it is playing this playlist, so
	 * another screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
				intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
				// Preparing and Playing show the pause button and a steady time display. Stopped
				// resets progress and clears the title unless it already shows the "no track"
				// text. Paused shows play and starts blinking. Every state change then redraws the
				// list so row indicators follow.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (timeView != null)
						{
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}

					case Stopped:
					{
						// Reset UI
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (timeView != null)
						{
							timeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;
					}

					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						if (timeView != null)
						{
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default:
					{
						break;
					}
				}

				// Refresh list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra is treated as 0.
					int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" placeholder. Non-empty text is blanked while
				// the service is stopped and the title already shows something else.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTitleText(nowPlayingText);
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text.
				String msg = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTitleText(msg);
				}
			}
		}
	}



	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing this playlist; exactly one of play and pause
		// is visible after each call.
		boolean show = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show)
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
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}



	private void refreshPlaybackUi()
	{
		// Works only when the service plays this playlist. The title is written only when
		// titleView is null, the time shows the position or 0:00, and a playing service starts the
		// progress loop.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying())
				{
					if (timeView != null)
					{
						timeView.postDelayed(progressUpdater, 1000);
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



	private boolean isPlayingThisPlaylist()
	{
		// The service's playlist is compared with matches, not identity, so an equivalent loaded
		// copy still counts.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}



	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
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



	private boolean canWriteSettings()
	{
		boolean result;
		// Before API 23 there is no separate write-settings grant, so it is treated as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}

		return result;
	}



	private void syncServicePlaylist(Playlist loaded)
	{
		// Moves a newly loaded playlist into the service. If the service holds a playlist that
		// does not match, nothing changes. For a matching one, the current index is carried over:
		// kept when it still points at the service's current item, otherwise found again by item
		// and then by URI. The player state is copied before the service adopts the new list.
		if (audioService != null && loaded != null)
		{
			Playlist existing = audioService.getPlaylist();
			if (existing != null)
			{
				// Runs before the comparisons below, so anything it resets is cleared before
				// the matches call runs.
				Playlist.prepare();
				if (existing != loaded)
				{
					if (!existing.matches(loaded))
					{
						return;
					}
					int index = existing.getCurrentIndex();
					// Example: the old index 3 points at a different item than the service's
					// current one; the current item is found at 5 in the loaded list, so the
					// loaded list's index becomes 5. No match leaves -1 and the index unchanged.
					if (index == -1 || !AudioItem.areSame(existing.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							index = loaded.indexOf(currentTrack);
							if (index == -1)
							{
								// Try by URI
								index = loaded.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (loaded.isValidIndex(index))
					{
						loaded.setCurrentIndex(index);
					}
				}
				loaded.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}



	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev666623.app682680.Radio191244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// reattach and the shuffle mode are computed before playlist is replaced, so they
				// reflect the previous list. Repeat is forced OFF on the new list.
				boolean reattach = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Radio191244_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded playlist is saved back so the stored file holds the current
					// modes.
					savePlaylist();

					if (reattach)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev666623.app682680.Radio191244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, an expansion is requested instead.
				requestPlaylistExpand();
			}
			else if ("com.mivorio.dev666623.app682680.Radio191244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean reattach = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Radio191244_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (reattach)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ("com.mivorio.dev666623.app682680.Radio191244.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
				if (error == null)
				{
					return;
				}

				// Only an expansion error needs UI work: the spinner is removed.
				PlaylistStatus status = PlaylistStatus.valueOf(error);
				switch (status)
				{
					case ERROR_EXPANDING :
					{
						hideRefreshAction();
						break;
					}

					default :
					{
						break;
					}
				}
			}
		}
	}



	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager loads the saved file if it is younger than maxAgeMillis and answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent plmIntent = new Intent("com.mivorio.dev666623.app682680.Radio191244.PlaylistManager.action.LOAD", null, this, Radio191244_PlaylistManager.class);
		plmIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191244_playlist.json");
		plmIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(plmIntent);
	}



	private void savePlaylist()
	{
		Intent plmIntent = new Intent("com.mivorio.dev666623.app682680.Radio191244.PlaylistManager.action.SAVE", null, this, Radio191244_PlaylistManager.class);
		plmIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191244_playlist.json");
		// The playlist is registered with the manager before the service starts, so the SAVE job
		// writes this instance.
		Radio191244_PlaylistManager.setCurrentPlaylist(playlist);
		startService(plmIntent);
	}



	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Called when a fetch ends. The pending state is cleared at once, and the dialog work is
		// posted to the handler so it runs on the activity's thread after the current callback.
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog opens, and the scroll
					// position is reset for the new content.
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}



	private void applyTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String xtra;
		// With real info, the title gets a blank line and the song title appended, and the
		// extra-info text lists status, listeners, peak, maximum and bitrate on separate lines.
		// Example: "Station" and song "Tune" give "Station", an empty line, then "Tune". Artist,
		// album and year are cleared so their sections are hidden.
		if (info != null && info != TrackInfo2.empty())
		{
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			xtra = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
				.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
				.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
				.append(getString(R.string.metadata_bitrate, info.bitrate))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			xtra = "";
		}
		trackInfoShoutcast = xtra;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}



	private boolean differsFromLastHtml(String uri)
	{
		// False when uri is null; otherwise true unless it equals lastBadHtml.
		boolean result = (uri != null && !uri.equals(lastBadHtml));
		return result;
	}
}
