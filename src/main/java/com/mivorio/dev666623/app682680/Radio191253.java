/*
 * Displays a list of audio tracks and live streams built from resource arrays, plays them through
 * a bound AudioService, and follows their download state through a bound AudioCacheService.
 * onCreate either builds the list directly or asks Radio191253_PlaylistManager to load or expand
 * it; PlaylistManagerReceiver then swaps the result in and aligns it with whatever the service is
 * playing. onStart binds both services and registers three local broadcast receivers, and onStop
 * releases them, so broadcasts drive the player UI only between those two calls. Row context menus
 * lead to track info dialogs, sharing, cache actions, and a permission chain that ends with
 * SetRingtoneService setting a track as a ringtone, notification or alarm sound.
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
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev666623.app682680.AudioListAdapter.ContextMenuListener;
import com.mivorio.dev666623.app682680.AudioListAdapter.ItemClickListener;
import com.mivorio.dev666623.app682680.AudioService.PlaybackState;
import com.mivorio.dev666623.app682680.Playlist.AdvanceMode;
import com.mivorio.dev666623.app682680.Playlist.RepeatMode;
import com.mivorio.dev666623.app682680.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons, the row tap listener and the row context
 * menu builder that AudioListAdapter calls back into, so all three kinds of input end up in
 * methods of this activity.
 */
public class Radio191253 extends MivorioActivity implements OnClickListener, ItemClickListener, ContextMenuListener {
   /**
    * Static, so one checker is shared by every instance; isParentReachable asks it with the
    * "material" key.
    */
   private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
   /**
    * Created while the activity is constructed on the main thread, so Runnables posted to it run
    * on the UI thread.
    */
   private final Handler mainHandler = new Handler();
   /**
    * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until binding
    * completes, so uses check it first.
    */
   private AudioService audioService;
   private CacheSession bindingSession;
   /**
    * The list this screen shows. onCreate replaces it, onServiceConnected replaces it when the
    * service already holds a matching list, and PlaylistManagerReceiver replaces it after a load
    * or expansion. The adapter and the service may hold this same object.
    */
   private Playlist playlist;
   private View trackInfoView;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private SeekBar seekBar;
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Background color from onToolbarSwatchReady, applied to the music controls.
    */
   private int toolbarColor;
   /**
    * Starting accent, used until applyToolbarColors assigns one from the theme or a swatch;
    * onCreate calls it at its end.
    */
   private int accentColor = -536870913;
   private int accentVariantColor = -536870913;
   /**
    * Holds a playlist row index, not a RingtoneManager type: both permission paths store the
    * context menu item index here, and setAsSound later reads it as the position. -1 means no
    * request is pending.
    */
   private int pendingSoundType = -1;
   /**
    * Display rotation captured in onCreate; stays -1 when no default display is returned.
    */
   private int displayRotation = -1;
   /**
    * Resolved through AppInfo and used as the app name in fallback share text.
    */
   int appNameId = -1;
   /**
    * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceBinding
    * marks a bind request already sent. onStart binds only when both are false, so it does not
    * repeat a bind that is still in progress.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Each flag gates one context menu entry and the matching branch in onContextItemSelected; the
    * ringtone entry also needs telephony hardware.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   /**
    * When false, onCreateOptionsMenu removes the share action from the options menu.
    */
   private boolean shareActionShown = true;
   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerMode = PlayerType.STREAM;
   /**
    * Flipped on every blinker tick; a tick shows the time when it is true and hides the time when
    * it is false.
    */
   private boolean blinkVisible = false;
   // Blinks the elapsed time while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run(){
         if (timeCurrentView != null) {
            if (blinkVisible)
               timeCurrentView.setVisibility(View.VISIBLE);
            else
               timeCurrentView.setVisibility(View.INVISIBLE);
            // Toggling after the visibility change makes consecutive ticks alternate. The blinker
            // can stop right after an invisible tick, so the Preparing, Stopped and Playing
            // handlers set the time view back to VISIBLE after stopping it.
            blinkVisible = !blinkVisible;
         }
      }
   });
   /**
    * Uri that isNewBadHtml compares against before a live stream's metadata is fetched; it
    * survives recreation under the "LastBad7Html" key.
    */
   volatile String lastBadHtml;
   private Toast toast = null; // Single toast reused so that new messages replace the previous one
   /**
    * Track info dialog state. Each of these fields is written to the saved instance state and read
    * back in onCreate, so after a rotation onPrepareDialog can refill dialog 2 with the same text
    * and scroll position.
    */
   boolean showingTrackInfo;
   int trackInfoScrollY;
   private String statusText;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched. The Info context action sets it. showTrackInfo, a
    * cancelled progress dialog, a failed asset open or onDestroy clears it. A non-null value
    * restored in onCreate sets démarrerPlaylist.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Built in onCreate. It reposts itself every 1000 ms only while the service reports playing, so
    * a pause or stop ends the ticking without removing the callback.
    */
   private Runnable progressUpdater;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Both connections are created in onCreate, which must run before onStart binds with them.
    */
   private ServiceConnection playerConnection;
   private ServiceConnection cacheConnection;
   /**
    * Non-null only when the menu was built with needRefresh; updateRefreshAction and
    * hideRefreshAction swap its action view.
    */
   private MenuItem refreshMenuItem;

   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Started on each cache service connection and cancelled in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   /**
    * needRefresh keeps the refresh menu item. progressWhenReady records a spinner request made
    * before the menu existed. playlistExpandable says the list comes from the playlist manager
    * rather than being built directly. All three survive recreation.
    */
   private boolean needRefresh;
   private boolean progressWhenReady;
   private boolean playlistExpandable;

   /**
    * Autoplay requests from the launch intent. Whichever of onServiceConnected or
    * setupPlaylistList first sees both a playlist and a bound service consumes and clears them, so
    * autoplay is attempted at most once per activity instance.
    */
   private boolean autoPlayPending;
   private int autoPlayTrackIndex = -1;
   private int pendingRequestCode = -1;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainingInstance;

   /**
    * Makes audio_main the content view; the view lookups in onCreate expect its ids.
    */
   @Override
   protected void setContentView(){
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor(){
      return false;
   }

   @Override
   public String[] getParentClassNamesArray(){
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable(){
      // Delegates to the shared static checker with the "material" key.
      return themeChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled(){
      return true;
   }

   @Override
   protected boolean isDetailActivity(){
      return false;
   }

   /**
    * -1 in either argument means no color. A -1 background leaves the music controls as they are,
    * and a -1 title color is passed on so that applyToolbarColors derives one from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int titleColor){
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
      }
      applyToolbarColors(titleColor);
   }

   /**
    * Picks the accent color and paints the player controls with it. A titleColor of -1 is resolved
    * through the toolbar_theme attribute. If that attribute resolves to 0, accentColor keeps its
    * previous value, which on the first call from onCreate is the field's starting value.
    * accentVariantColor starts equal to the accent and becomes a tint when the theme resolves.
    */
   private void applyToolbarColors(int titleColor){
      if (titleColor == -1) {
         // Derive the color from the toolbar theme
         int foregroundRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (foregroundRes != 0) {
            int primaryTextColor = ThemeUtils.getTextColor(this, foregroundRes);
            titleColor = ThemeUtils.getPrimaryColor(primaryTextColor);
            accentColor = titleColor;
         }
      } else
         accentColor = titleColor;
      // Copied first so the variant has a value even when the theme lookup below fails.
      accentVariantColor = accentColor;
      int foregroundRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (foregroundRes != 0) {
         int primaryTextColor = ThemeUtils.getTextColor(this, foregroundRes);
         accentVariantColor = ThemeUtils.getTintColor(primaryTextColor, accentColor);
      }

      ImageView playView = (ImageView) findViewById(R.id.play);
      // SRC_IN keeps each icon's shape and replaces the color of its pixels with the accent.
      if (playView != null) playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null) pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      TextView nowText = (TextView) findViewById(R.id.track_title);
      if (nowText != null) nowText.setTextColor(accentColor);

      TextView timeCurrent = (TextView) findViewById(R.id.time_current);
      if (timeCurrent != null) timeCurrent.setTextColor(accentColor);

      ImageView stopView = (ImageView) findViewById(R.id.stop);
      if (stopView != null) stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
   }

   @Override
   public void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);
      // Obtained here because onStart registers all three receivers with it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio191253_activity_title);

      // The music_controls stub is replaced by radio_controls. With the inflated id set to NO_ID,
      // the inflated root keeps the id from its own layout. If inflation yields no view, the stub
      // is hidden.
      ViewStub secondaryStub = (ViewStub) findViewById(R.id.music_controls);
      if (secondaryStub != null) {
         secondaryStub.setLayoutResource(R.layout.radio_controls);
         secondaryStub.setInflatedId(View.NO_ID);
         View musicControls = secondaryStub.inflate();
         if (musicControls == null) secondaryStub.setVisibility(View.GONE);
      }

      // The null checks let onCreate share these fields with updateControlButtons, which does the
      // same lazy lookup.
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) playButton.setOnClickListener(this);

      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) pauseButton.setOnClickListener(this);

      if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
      if (stopButton != null) stopButton.setOnClickListener(this);

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, which
      // spares a full relayout on each notifyDataSetChanged.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // On connect, the service is read, the UI is updated, and blinking resumes for a paused
      // track of this list. The method then settles which playlist the service holds and runs any
      // pending autoplay.
      playerConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName className, IBinder service){
            // serviceRef can yield null; the later steps here and refreshPlayerUi check
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == PlaybackState.Paused) {
               if (blinker != null) blinker.start();
            }
            // Three cases. A service with no list (null or empty) receives ours. A service holding
            // a matching list keeps it, and this activity adopts that object so selection and
            // state are shared and the adapter is rebound. A service playing some other list is
            // left alone.
            if (playlist != null && audioService != null) {
               Playlist audioPlaylist = audioService.getPlaylist();
               if (audioPlaylist == null || audioPlaylist.size() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
               } else if (playlist.matches(audioPlaylist)) {
                  playlist = audioPlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null) adapter.setPlaylist(playlist);
               }
               // An explicit track index takes precedence over autoPlayPending. Playback starts
               // only when the service is stopped or paused on another list, so a running track is
               // not interrupted; both flags are cleared either way. Example: launch extra
               // AutoPlayTrack=2 with a stopped service plays row 2.
               if (autoPlayTrackIndex >= 0) {
                  if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying()))
                     playTrackAt(autoPlayTrackIndex);
                  autoPlayTrackIndex = -1;
                  autoPlayPending = false;
               } else if (autoPlayPending) {
                  if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying()))
                     playTrackAt(0);
                  autoPlayPending = false;
               }
            }
         }

         @Override
         public void onServiceDisconnected(ComponentName componentName){
            serviceBound = false;
         }
      };

      // On each connect, the cache service is pointed at audio_cache.dat, Radio191253_cache.dat is
      // preloaded, and a new CacheSyncTask starts to reconcile cache records with this list in the
      // background. The task's radio field must be set before execute because doInBackground reads
      // everything through it.
      cacheConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName className, IBinder service){
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio191253" + "_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio191253.this;
            cacheSyncTask.execute();
         }

         @Override
         public void onServiceDisconnected(ComponentName componentName){
            // With cacheBound false, onStop does not unbind a connection that was already lost.
            cacheBound = false;
            bindingSession = null;
         }
      };

      // Resolved only while the field still holds its -1 default.
      if (appNameId == -1)
         appNameId = AppInfo.getAppNameId(this);
      // True when the saved state holds an unfinished track info request. Together with
      // showingTrackInfo, it selects a max age of 0 for the playlist load below.
      boolean démarrerPlaylist = false;
      // The keys read here must stay identical to the ones written in onSaveInstanceState.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null) démarrerPlaylist = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Goes through setTrackTitle so that statusText is set and the restored text appears in
         // the title view.
         if (statusText != null) setTrackTitle(statusText);
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      boolean fromNotification = false;
      if (intent != null) {
         // The AutoPlayTrack extra is honored only on a fresh launch. On recreation the index is
         // -1, so rotating the screen does not restart a track.
         autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // Example: a fresh launch with no AutoPlayTrack extra, not from the notification, gives
      // index -1 and autoPlayPending true. That later plays row 0 if nothing else is playing.
      autoPlayPending = savedInstanceState == null && !fromNotification;

      // With the manager idle, the list is either requested from it asynchronously or built here
      // synchronously from the resource arrays. Expandable lists take the first path, and
      // PlaylistManagerReceiver handles the answer; the second path shows the list at once.
      if (!Radio191253_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio191253_track_types,
            R.array.Radio191253_track_files);

         if (playlistExpandable) {
            needRefresh = true;
            long maxAgeMilliSecs;
            // The age limit is 0 when track info was showing or pending, otherwise 86,400,000 ms
            // (24 hours); the manager decides what it does with the value.
            if (showingTrackInfo || démarrerPlaylist) {
               maxAgeMilliSecs = 0L;
            } else {
               maxAgeMilliSecs = 86400000L;
            }
            loadPlaylist(maxAgeMilliSecs);
         } else {
            // In a fresh instance, playlist and audioService are both still null here because
            // binding starts in onStart, so getPlaylistMode returns SEQUENTIAL for the new list.
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.path = "Radio191253/radio_playlist_682680_666623_191253";
            playlistExpander = playlistExpander.withResources(
                    this,
                    R.array.Radio191253_track_files,
                    R.array.Radio191253_track_titles,
                    R.array.Radio191253_track_descriptions,
                    R.array.Radio191253_track_types);
            playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            playlistExpander.shuffleMode = getPlaylistMode();
            playlistExpander.repeatMode = RepeatMode.OFF;
            // Uses the class name as the list id; expandPlaylist sets the same path, source, modes
            // and id.
            playlistExpander.id = this.getClass().getName();
            playlist = playlistExpander.build();
            setupPlaylistList();
         }
      } else {
         // The manager is already working. On a fresh launch the expandable flag is computed
         // again, while a recreated instance keeps its restored values. An expansion in progress
         // requests the spinner, which appears once the menu exists.
         if (savedInstanceState == null) {
            needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio191253_track_types,
               R.array.Radio191253_track_files);
         }
         if (Radio191253_PlaylistManager.isExpanding(this)) updateRefreshAction();
      }

      // Makes the hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // A position of -1 means the service has none: the seek bar, when present, receives -1 and
      // the text shows "0:00". The runnable reposts itself on whichever view is available, the
      // seek bar or the time text.
      progressUpdater = new Runnable() {
         @Override
         public void run(){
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
                  if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
               } else {
                  int position = audioService.getPosition();
                  if (position != -1) {
                     setTimeText(TimeFormatter.format(position));
                  } else {
                     setTimeText("0:00");
                  }
                  if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      };

      // After the layout setup, the ad is loaded, the rotation recorded and the accent colors
      // applied; -1 makes applyToolbarColors resolve them from the theme.
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null) displayRotation = display.getRotation();
      applyToolbarColors(-1);
   }

   @Override
   public void onBackPressed(){
      super.onBackPressed();
   }

   /**
    * Request code 50 is the system write-settings screen opened by requestWriteSettingsPermission.
    * If the app may now write settings, the stored request and row go on to the storage permission
    * step. Otherwise both are reset so no sound is set. The superclass sees every result.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data){
      if (requestCode == 50) {
         if (canWriteSettings()) {
            // Both values must still be set; a cancelled dialog in between would have reset them.
            if (pendingRequestCode != -1 && pendingSoundType != -1)
               setSoundWithPermission(pendingRequestCode, pendingSoundType);
         } else {
            pendingRequestCode = -1;
            pendingSoundType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Codes 1, 2 and 3 come from setSoundWithPermission and stand for ringtone, notification and
    * alarm. Only the first grant result is checked because one permission is requested. The
    * pending pair is reset afterwards for any code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
            break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      pendingRequestCode = -1;
      pendingSoundType = -1;
   }

   /**
    * The request and row are stored first so the asynchronous dialog and permission callbacks can
    * finish the job. Without storage write permission, the user either sees an explanation whose
    * Yes button requests it or is asked directly, and the outcome arrives in
    * onRequestPermissionsResult. With the permission already granted, the sound is set at once.
    * Example: Alarm on row 4 with permission granted calls setAsSound(4, TYPE_ALARM).
    */
   private void setSoundWithPermission(int requestCode, int soundType){
      pendingRequestCode = requestCode;
      pendingSoundType = soundType;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation first; the permission is requested from the dialog's positive button.
            showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i){
                     // No, and any other button, clear the pending pair so a later grant cannot
                     // act on a stale row.
                     switch (i) {
                        case Dialog.BUTTON_POSITIVE:
                           String[] permissions = new String[] {
                              Manifest.permission.WRITE_EXTERNAL_STORAGE };
                           ActivityCompat.requestPermissions(Radio191253.this,
                              permissions, pendingRequestCode);
                           break;
                        case Dialog.BUTTON_NEGATIVE:
                           pendingRequestCode = -1;
                           pendingSoundType = -1;
                           break;
                        default:
                           pendingRequestCode = -1;
                           pendingSoundType = -1;
                           break;
                     }
                  }
               }, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface){
                     pendingRequestCode = -1;
                     pendingSoundType = -1;
                  }
               });
         } else {
            // No explanation needed, we can request the permission.
            String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            // The request code doubles as the sound kind in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, requestCode);
         }
      } else { // Permission has already been granted
         // Request codes other than 1 to 3 set nothing, but the pair is still cleared.
         switch (requestCode) {
            case 1:
               setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingRequestCode = -1;
         pendingSoundType = -1;
      }
   }

   /**
    * One listener serves both buttons and tells them apart by its which argument. Dismissing with
    * back or an outside touch goes to the cancel listener instead.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
                                     DialogInterface.OnCancelListener cancelListener){
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(R.string.yes, buttonListener)
         .setNegativeButton(R.string.no, buttonListener)
         .setOnCancelListener(cancelListener)
         .create().show();
   }

   @Override
   public void onDelayedAdLoad(){
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu){
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Builds the options menu from flags set in onCreate or restored from state. Share is either
    * pinned to the action bar with its icon or removed. The refresh item is kept only with
    * needRefresh, and a spinner requested before the menu existed is applied now through
    * updateRefreshAction.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu){
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (shareActionShown) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else
         menu.removeItem(R.id.share);
      // Without needRefresh the stored item is dropped, so later spinner calls have nothing to
      // change.
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) updateRefreshAction();
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * handled decides whether the superclass also processes the item.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item){
      int menuItemId = item.getItemId();
      boolean handled = false;

      switch (menuItemId) {
         // Always answers with the no-current-track toast.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         // The repeat items need a playlist; with none, handled stays false and the item goes to
         // the superclass.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         // The shuffle items change the mode but leave handled false, so the superclass receives
         // them as well.
         case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         // Sends the stop action to the service. When unbound, nothing is sent, but the item still
         // counts as handled.
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         // Saves scroll position and player state, then asks the manager to expand the list again.
         // The refresh spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         // The share text comes from the first source that has one: the service's now-playing
         // text, then the selected row of this list, then the app name. Example: the service
         // playing "Song" from a remote item gives the listening_to text for "Song", then a space
         // and the item's uri.
         case R.id.share:
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack()) {  // Share the status line
               String trackTitle = audioService.getNowPlayingText();
               // The placeholder no_track text is never shared as a title.
               if (trackTitle != null && trackTitle.length() > 0
                     && trackTitle.equals(getString(R.string.no_track)) == false)
                  text = getString(R.string.listening_to, trackTitle);
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (text.length() > 0) text += " ";
                  text += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) { // Share the current track
               AudioItem audioItem = playlist.getCurrentItem();
               text = buildNowPlayingText(audioItem);
            }
            // Fallback when neither source produced any text.
            if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;
      }

      // Unhandled items go to the superclass, and its result is returned unchanged.
      if (!handled) {
         boolean result = super.onOptionsItemSelected(item);
         return result ? true : false;
      }

      return true;
   }

   /**
    * Formats an item for sharing. Example: title "T", album "A", artist "B" and no year give "T
    * (A, B)"; a remote item then gets a space and its uri appended. Without a title only the uri
    * is used. The result is always wrapped in the listening_to string, even for a null item.
    */
   private String buildNowPlayingText(AudioItem audioItem){
      String nowPlaying = "";
      if (audioItem != null) {
         if (audioItem.title != null && audioItem.title.length() > 0) {
            nowPlaying = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses appear only when at least one of album, artist or year is present, and
            // the parts are joined with commas in that order.
            if (hasAlbum || hasArtist || hasYear) {
               nowPlaying = nowPlaying + " (";
               if (hasAlbum) {
                  nowPlaying = nowPlaying + album;
                  if (hasArtist) nowPlaying = nowPlaying + ", " + artist;
                  if (hasYear) nowPlaying = nowPlaying + ", " + year;
               } else if (hasArtist) {
                  nowPlaying = nowPlaying + artist;
                  if (hasYear) nowPlaying = nowPlaying + ", " + year;
               } else if (hasYear) {
                  nowPlaying = nowPlaying + year;
               }
               nowPlaying = nowPlaying + ")";
            }
            if (audioItem.isRemote()) { // Append the address
               if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
               nowPlaying = nowPlaying + audioItem.uri;
            }
         } else {
            String path = audioItem.uri;
            if (path != null && path.length() > 0)
               nowPlaying = audioItem.uri;
         }
      }
      nowPlaying = getString(R.string.listening_to, nowPlaying);
      return nowPlaying;

   }

   /**
    * Attaches the playlist to the list view. The adapter is created once with this screen's row
    * layout, and later calls only swap the playlist in. The scroll position that savePlaybackState
    * stored as "listIndex" is restored, then any pending autoplay runs if the service is bound.
    */
   private void setupPlaylistList(){
      if (recyclerView == null) return;
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191253));
      } else {
         AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
         if (audioListAdapter != null) audioListAdapter.setPlaylist(playlist);
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE); // Use private preferences for activity
      if (prefs != null) {
         int indexOfTopItem = prefs.getInt("listIndex", 0);
         if (layoutManager != null) layoutManager.scrollToPosition(indexOfTopItem);
      }
      // While the service is not yet bound, the flags are kept and onServiceConnected handles
      // them.
      if (playlist != null && audioService != null) {
         if (autoPlayTrackIndex >= 0) {
            boolean isOurSound = playlist.matches(audioService.getPlaylist());

            // && binds tighter than ||: the track plays when the service is stopped, or when it is
            // paused on a different list.
            if (audioService.isStopped() || audioService.isPaused() && !isOurSound) // Nothing playing, or another list is paused
               playTrackAt(autoPlayTrackIndex);
            autoPlayTrackIndex = -1;
         } else if (autoPlayPending) {
            boolean isOurSound = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !isOurSound) // Nothing playing, or another list is paused
               playTrackAt(0);
         }
         // Cleared whenever the service was available, even if nothing played because another
         // track is running.
         autoPlayPending = false;
      }
   }

   /**
    * Marks the row as current, then hands the playlist to the service and starts the play action
    * with the index as an extra; startService keeps playback running independently of the binding.
    * Only the selection changes when the adapter has no item at that index or audioService is
    * null.
    */
   private void playTrackAt(int trackIndex){
      if (playlist != null) playlist.setCurrentIndex(trackIndex);
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
      if (audioItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);

         Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         playerIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
         startService(playerIntent);
         // Invalidate the view so it is refreshed after started service finishes up
         trackTitleView = null; // Force refreshing it later

         // Binds if needed so onServiceConnected refreshes the UI; when already bound, the refresh
         // happens now.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlayerUi();
         }
      }
   }

   /**
    * Receives the results of the info fetches. The task and pending item are cleared at once, and
    * all view work is posted to mainHandler. The progress dialog (3) is removed and the info
    * dialog (2) shown, which makes onPrepareDialog fill the views from the fields set here.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2){
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (mainHandler != null) { // Post the UI updates to the main thread
         mainHandler.post(new Runnable() {
            @Override
            public void run(){
               removeDialog(3);
               String separator = System.getProperty("line.separator");
               // A result that is null or the same object as TrackInfo2.empty() yields only the
               // item title and no stream section.
               if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
                  // Example: item title "Station" and song title "Tune" give "Station", a blank
                  // line, then "Tune", using the platform line separator.
                  trackInfoTitle = trackInfo2.getSongTitle().length() > 0 ? item.title + separator
                     + separator
                     + trackInfo2.getSongTitle() : item.title;
                  // The stream section lists online or offline status, current and unique
                  // listeners, peak, maximum and bitrate, one per line.
                  trackInfoShoutcast = getString(trackInfo2.status != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline) + separator
                     + getString(R.string.metadata_current_listeners, trackInfo2.currentListeners,
                        trackInfo2.uniqueListeners)
                     + separator
                     + getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + separator
                     + getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + separator
                     + getString(R.string.metadata_bitrate, trackInfo2.bitrate);
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Stream metadata has no artist, album or year, so those sections are emptied and
               // onPrepareDialog hides them.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // Fresh info starts at the top; only a restored dialog uses a saved scroll offset.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * These are managed dialogs: this method runs once per id and the dialog is reused, while
    * onPrepareDialog runs on each showDialog. Id 2 is the info dialog; id 3 is the indeterminate
    * progress dialog shown during a fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id){
      Dialog dialog = null;

      switch (id) {
         case 2: // Track info
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field because onPrepareDialog and onSaveInstanceState read views from it.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title)
               .setView(trackInfoView)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which){
                     // Clearing the flag keeps the dialog from being shown again with stale text
                     // after recreation.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog){
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         case 3: // Getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog(3) creates it again. With no task running, cancelling only dismisses it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog){
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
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

   /**
    * For id 2, fills each section and hides the heading, divider and text of any section with no
    * value. For id 3, starts the fetch that fits the item type: StreamInfoTask for live streams,
    * AssetInfoTask on an opened file descriptor for assets, and RemoteInfoTask for everything
    * else.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog){
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case 2: // Track info
            if (showingTrackInfo && trackInfoView != null) {
               TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
               // An empty or missing title shows the track_has_no_title text.
               if (titleTextView != null)
                  titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                     : getString(R.string.track_has_no_title));

               View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
               View artistLineView = trackInfoView.findViewById(R.id.artist_line);
               TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                  if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                  if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                  if (artistTextView != null) artistTextView.setVisibility(View.GONE);
               } else {
                  if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                  if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                  if (artistTextView != null) {
                     artistTextView.setText(trackInfoArtist);
                     artistTextView.setVisibility(View.VISIBLE);
                  }
               }

               View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
               View albumLineView = trackInfoView.findViewById(R.id.album_line);
               TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                  if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                  if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                  if (albumTextView != null) albumTextView.setVisibility(View.GONE);
               } else {
                  if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                  if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                  if (albumTextView != null) {
                     albumTextView.setText(trackInfoAlbum);
                     albumTextView.setVisibility(View.VISIBLE);
                  }
               }

               View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
               View yearLineView = trackInfoView.findViewById(R.id.year_line);
               TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                  if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                  if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                  if (yearTextView != null) yearTextView.setVisibility(View.GONE);
               } else {
                  if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                  if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                  if (yearTextView != null) {
                     yearTextView.setText(trackInfoYear);
                     yearTextView.setVisibility(View.VISIBLE);
                  }
               }

               View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                  if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                  if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                  if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
               } else {
                  if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                  if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                  if (shoutcastTextView != null) {
                     shoutcastTextView.setText(trackInfoShoutcast);
                     shoutcastTextView.setVisibility(View.VISIBLE);
                  }
               }

               View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
               final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                  if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                  if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                  if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
               } else {
                  if (descriptionHeadingView != null)
                     descriptionHeadingView.setVisibility(View.VISIBLE);
                  if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                  if (descriptionTextView != null) {
                     descriptionTextView.setText(trackInfoDescription);
                     descriptionTextView.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     // Posted so the scroll happens after the restored text is laid out; a scroll
                     // before layout could not reach the saved offset.
                     if (scrollView != null)
                        scrollView.post(new Runnable() {
                           @Override
                           public void run(){
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                  }
               }
            }
            break;
         case 3: // Getting track info
            // The item set by the Info context action or restored from saved state; without one,
            // an error toast is posted instead.
            AudioItem trackInfoItem = pendingTrackInfoItem;
            if (trackInfoItem != null) {
               if (trackInfoItem.type.isLiveStream()) { // Stream = plain text
                  // A stream is fetched only if its uri differs from lastBadHtml, the last stream
                  // already handled; repeating it shows the info dialog with no metadata.
                  boolean newBadHtml = isNewBadHtml(trackInfoItem.uri);
                  if (newBadHtml) {
                     pendingTrackInfoItem = trackInfoItem;
                     trackInfoTask = new StreamInfoTask(new Radio191253TrackLoadAdapter(this, trackInfoItem));
                     ((StreamInfoTask) trackInfoTask).execute(new String[] { trackInfoItem.uri });
                  } else
                     showTrackInfo(trackInfoItem, TrackInfo2.empty());
               } else if (trackInfoItem.isAsset()) { // Local file
                  pendingTrackInfoItem = trackInfoItem;
                  TrackInfoCallback trackInfoListener = new TrackInfoCallbackAdapter(this, trackInfoItem);
                  trackInfoTask = new AssetInfoTask(trackInfoListener);
                  try {
                     String rawFile = trackInfoItem.uri;
                     String playlistAssetFolder = playlist != null ? playlist.folder : null;
                     String trackPath;
                     // Example: playlist folder "music" and uri "a.mp3" give the asset path
                     // "music/a.mp3"; an empty or null folder leaves the uri as it is.
                     if (playlistAssetFolder != null && !"".equals(playlistAssetFolder)) { // Add folder path
                        trackPath = playlistAssetFolder + "/" + rawFile;
                     } else
                        trackPath = rawFile;
                     // If the asset cannot be opened, the task and pending item are cleared and
                     // ShowInfoRunnable is posted in place of the fetch.
                     AssetFileDescriptor afd = getAssets().openFd(trackPath);
                     ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[] { afd });
                  } catch (IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     if (mainHandler != null) mainHandler.post(new ShowInfoRunnable(this, trackInfoItem));
                  }
               } else { // Remote file
                  // Remote files are fetched by uri in the background.
                  pendingTrackInfoItem = trackInfoItem;
                  TrackInfoCallback trackInfoListener = new TrackInfoCallbackAdapter(this, trackInfoItem);
                  trackInfoTask = new RemoteInfoTask(trackInfoListener);
                  ((RemoteInfoTask) trackInfoTask).execute(new String[] { trackInfoItem.uri });
               }
            } else {
               // No file for track info
               if (mainHandler != null) mainHandler.post(new ErrorToastRunnable(this));
            }
            break;
      default:
         break;
      }
   }

   /**
    * Returns true only for a non-null path that differs from lastBadHtml. Example: lastBadHtml
    * null and path "x" give true; a null path gives false.
    */
   private boolean isNewBadHtml(String path){
      if (path != null) {
         if (!path.equals(lastBadHtml))
            return true;
      }
      return false;
   }

   /**
    * Handles the player buttons. Play hands the list to the service and starts the current row (0
    * without a playlist). Pause and stop send service actions and do nothing while unbound.
    * Previous and next go to the service when it holds this list; otherwise they only move the
    * selection and redraw the rows. The indicators toggle shuffle and cycle repeat, each with a
    * toast.
    */
   @Override
   public void onClick(View v){
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
               startService(playIntent);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }

         } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               // Without playback only the selection changes, and the list is redrawn to show it.
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            } else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) { // Not playing; select the track next to the one current selected
               playlist.advance(AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            } else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else if (id == R.id.indicator_shuffle) { // Shuffle
            ShuffleMode mode = getPlaylistMode();
            if (mode == ShuffleMode.SEQUENTIAL)
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         } else if (id == R.id.indicator_repeat) { // Repeat
            // The mode starts from the playlist's current one, so each tap moves to the next.
            RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (mode) {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break; // Unknown mode
            }
         }
      }
   }

   /**
    * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
    */
   @Override
   public void onItemClick(int trackIndex){
      if (trackIndex < 0) return; // Invalid index
      playTrackAt(trackIndex);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * A named preference file for the repeat and shuffle settings. getPreferences, which holds
    * scroll and player state, is a separate per-activity file.
    */
   private SharedPreferences getPrefs(){
      return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", Context.MODE_PRIVATE);
   }

   private ShuffleMode getPlaylistMode(){
      // The playlist's mode is used first, then the service's, and SEQUENTIAL without either.
      ShuffleMode mode = null;
      if (mode == null) {
         if (playlist != null)
            return playlist.shuffleMode;
         if (audioService != null)
            return audioService.getShuffleMode();
         mode = ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Applies the mode to this activity's list and to the service's list, which may be the same
    * object, then commits the mode's name under PLAYLIST_MODE; commit writes synchronously. A
    * toast appears only for a non-empty prompt, so menu calls with null stay silent.
    */
   private void setShuffleMode(ShuffleMode newMode, String prompt){
      if (playlist != null) playlist.shuffleMode = newMode;
      Playlist audioPlaylist;
      if (audioService != null)
         audioPlaylist = audioService.getPlaylist();
      else
         audioPlaylist = null;
      if (audioPlaylist != null) audioPlaylist.shuffleMode = newMode;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", newMode.name());
            editor.commit();
         }
      }
      if (prompt != null && prompt.length() > 0) showToast(prompt);
   }

   /**
    * The service is updated first through setRepeatMode, then the local list field is set and the
    * name committed under REPEAT_MODE.
    */
   private void setRepeatMode(RepeatMode newMode, String prompt){
      if (audioService != null) {
         audioService.setRepeatMode(newMode);
      }
      if (playlist != null) playlist.repeatMode = newMode;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
         }
      }
      if (prompt != null && prompt.length() > 0) showToast(prompt);
   }

   /**
    * One Toast is created and reused. Setting new text and showing it again replaces the visible
    * message instead of queueing another. Null or empty messages are ignored.
    */
   private void showToast(String message){
      if (message != null && message.length() > 0) {
         if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Binds the player and cache services when no player bind is done or pending, registers each
    * receiver that is absent, then refreshes the player UI. onStop unregisters and nulls each
    * receiver, so each start registers them again.
    */
   @Override
   protected void onStart(){
      super.onStart();
      playerMode = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         // The START action carries player type 3 in its extras.
         Intent playerIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this,
            AudioService.class);
         playerIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
         bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
         // The cache service is bound inside the same guarded block, so it is bound only along
         // with a new player bind.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         // The five player broadcasts that AudioServiceReceiver handles.
         IntentFilter playerFilter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
         playerFilter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
         playerFilter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
         playerFilter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
         playerFilter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
         playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
      }

      if (setRingtoneReceiver == null) {
         IntentFilter ringtoneFilter =
            new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }

      if (playlistManagerReceiver == null) {
         // Load, not-loaded, saved, expanded and error results from the playlist manager, handled
         // by PlaylistManagerReceiver.
         IntentFilter playlistFilter = new IntentFilter(
            "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction(
            "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction(
            "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction(
            "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }

      // Covers a restart with the service already connected, where no onServiceConnected call
      // follows.
      refreshPlayerUi();
   }

   /**
    * Saves scroll and player state at each pause so that a later start can restore them.
    */
   @Override
   protected void onPause(){
      super.onPause();
      savePlaybackState();
      retainingInstance = false;
   }

   /**
    * For expandable lists, reads the manager's last status. EXPANDED triggers a new expansion and
    * SAVED a load with the 24-hour age limit; any other status does nothing.
    */
   @Override
   protected void onRestart(){
      super.onRestart();
      if (playlistExpandable) {
         AdHelper.resume();
         PlaylistStatus playlistStatus = Radio191253_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (playlistStatus == PlaylistStatus.SAVED)
            loadPlaylist(86400000L);
      }
   }

   /**
    * True when the service's list matches this activity's list, whether or not audio is actually
    * playing. Many methods use it to choose between controlling the service and changing the local
    * selection.
    */
   private boolean isPlaylistPlaying(){
      return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
   }

   /**
    * Acts only when the service holds this list. The title is taken from the service only while
    * trackTitleView is null, which is true on first use and after playTrackAt or onStop resets it.
    * While playing, the progress updater is scheduled, and the buttons follow isPlaying.
    */
   private void refreshPlayerUi(){
      if (audioService != null && isPlaylistPlaying()) {
         if (audioService.hasCurrentTrack()) { // Activity started in middle of playing
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            // A position of -1 means none and shows "0:00".
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null)
               timeCurrentView.postDelayed(progressUpdater, 1000);
         } else
            setTimeText("0:00");
         updateControlButtons(audioService.isPlaying());
      }
   }

   /**
    * Looks up the time view on first use.
    */
   private void setTimeText(String timeText){
      if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
      if (timeCurrentView != null) timeCurrentView.setText(timeText);
   }

   /**
    * Maps a RingtoneManager type to its label for messages. Any other value throws
    * IllegalArgumentException; setAsSound passes only the three constants.
    */
   private String soundTypeName(int soundType){
      int resId;
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return getString(resId);
   }

   /**
    * statusText is stored even when the view is missing, so the text is still saved and restored.
    */
   private void setTrackTitle(String title){
      statusText = title;
      if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null) trackTitleView.setText(title);
   }

   /**
    * position is a playlist row. The checks run in order: external storage mounted, playlist
    * present, row valid, not a live stream, and telephony present for ringtones. Each failure
    * shows a toast naming the problem. Success starts SetRingtoneService with the item, the
    * playlist folder and the type.
    */
   private void setAsSound(int position, int ringtoneType){
      String storageState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(storageState)) {
         if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  // Live streams can't be set as a sound
                  String message = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               } else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  // Can't set ringtone on a device without telephony
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  // Ask service to handle it
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER",
                     playlist.folder);
                  intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            } else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         } else {
            // Playlist is null
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
    * the item id carries the row index; this is how onContextItemSelected recovers both. An
    * invalid row gives an empty menu, and a null item gets a generic header and no info entry.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int contextItemIndex){
      boolean validIndex = playlist != null && playlist.isValidIndex(contextItemIndex);
      if (validIndex) {
         AudioItem audioItem = playlist.getItem(contextItemIndex);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            int resId = R.string.audio_context_menu_track_info;
            menu.add(6, contextItemIndex, 0, resId);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneAllowed && hasPhoneHardware())
            menu.add(1, contextItemIndex, 0, R.string.audio_context_menu_ringtone);
         if (notificationAllowed) {
            int resId = R.string.audio_context_menu_notification_sound;
            menu.add(2, contextItemIndex, 0, resId);
         }
         if (alarmAllowed)
            menu.add(3, contextItemIndex, 0, R.string.audio_context_menu_alarm_sound);
         if (shareAllowed)
            menu.add(4, contextItemIndex, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * The item id is the row index and the group id the action; id -1 goes to the superclass. Each
    * group returns true even when its flag or preconditions fail, so the selection is consumed.
    * Groups 11 to 19 cover downloads, playing, pausing or stopping a row, and handling cached
    * files.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item){
      int itemIndex = item.getItemId();
      if (itemIndex != -1) {
         int group = item.getGroupId();
         Intent intent;
         switch (group) {
            case 1: // Ringtone
               if (ringtoneAllowed) {
                  // The write-settings check comes first, and once it passes,
                  // setSoundWithPermission asks for storage permission if needed. Otherwise the
                  // user is sent to the settings screen, and the chain continues in
                  // onActivityResult.
                  if (canWriteSettings())
                     setSoundWithPermission(1, itemIndex); // Ask if permission isn't granted
                  else
                     requestWriteSettingsPermission(1, itemIndex);
                  return true;
               }
               return true;
            case 2: // Notification
               if (notificationAllowed) {
                  if (canWriteSettings())
                     setSoundWithPermission(2, itemIndex); // Ask if permission isn't granted
                  else
                     requestWriteSettingsPermission(2, itemIndex);
                  return true;
               }
               return true;
            case 3: // Alarm
               if (alarmAllowed) {
                  if (canWriteSettings())
                     setSoundWithPermission(3, itemIndex); // Ask if permission isn't granted
                  else
                     requestWriteSettingsPermission(3, itemIndex);
                  return true;
               }
               return true;
            case 4: // Share
               if (shareAllowed) {
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(itemIndex);
                     if (audioItem != null) {
                        String shareText = buildNowPlayingText(audioItem);
                        if (shareText.length() == 0)
                           shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     intent = null;
                  }
                  if (intent != null) {
                     startActivity(intent);
                     return true;
                  }
               }
               return true;
            case 6: // Info
               // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then
               // starts the fetch.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     audioItem.type.isLiveStream();
                     pendingTrackInfoItem = audioItem;
                     showDialog(3);
                  }
               }
               return true;
            // Downloads the row and plays it afterwards. The play intent carries the index, player
            // type, playlist id, manager prefix, title, and a PendingIntent for a playlist load.
            // Each PendingIntent gets its own IdGenerator.next() request code, since
            // PendingIntents with equal intents and equal request codes resolve to the same one. A
            // bound cache service gets the call directly; otherwise a DOWNLOAD intent with the
            // same data starts it.
            case 11:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     int requestId = IdGenerator.next();
                     Playlist cachePlaylist = this.playlist;
                     String title = audioItem.title;
                     Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY",
                        null, this, AudioService.class);
                     playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", itemIndex);
                     playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                     if (cachePlaylist != null)
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", cachePlaylist.id);
                     playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio191253_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
                     }
                     Intent loadIntent = Radio191253_PlaylistManager.createLoadIntent(this,
                        "Radio191253" + "_playlist.json");
                     playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                     PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                     if (autoPlayIntent != null) {
                        if (audioCacheService != null) {
                           audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                           intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                           intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", autoPlayIntent);
                           startService(intent);
                        }
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                           .show();
                        return true; // We've done all we can; outcome has been communicated to user
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                     return true;
                  }
               }
               return true;
            // Queues the download without autoplay, either directly or through a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                        return true;
                     } else {
                        intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                     return true;
                  }
               }
               return true;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                     return true;
                  }
               }
               return true;
            // Both groups play the row.
            case 14:
            case 15:
               playTrackAt(itemIndex);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               return true;
            // Pause and stop act only when the row is the current track of this list in the
            // service; otherwise the selection is consumed with no effect.
            case 16:
               if (audioService != null && playlist != null) {
                  boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                     && playlist.isCurrentIndex(itemIndex);
                  if (isCurrentTrack) {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent1);
                     return true;
                  }
               }
               return true;
            case 17: // Stop
               if (audioService != null && playlist != null) {
                  boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                     && playlist.isCurrentIndex(itemIndex);
                  if (isCurrentTrack) {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent1);
                     return true;
                  }
               }
               return true;
            // For the current track, playback is stopped directly on the service. For any row, the
            // cache progress is reset to 0 when the cache service is bound. The whole list is then
            // redrawn.
            case 18:
               if (audioService != null && playlist != null) {
                  boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                     && playlist.isCurrentIndex(itemIndex);
                  boolean update = false;
                  if (isCurrentTrack) {   // Current track
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     audioService.stopPlayback();
                     // Reset the cache progress
                     if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                     }
                     update = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                     update = true;
                  }
                  if (update) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged(); // update whole list
                        return true;
                     }
                  }
               }
               return true;
            // Deletes the cached file, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                        return true;
                     } else {
                        intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                     }
                  }
               }
               return true;
         }
      }
      return super.onContextItemSelected(item);
   }

   /**
    * From Android 6 on, writing system settings needs a grant from the user; earlier versions
    * report true.
    */
   private boolean canWriteSettings(){
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true; // No runtime check before Android 6
   }

   /**
    * Stores the pending pair, then explains why the permission is needed. Yes opens the system
    * screen for this package with request code 50. No, any other button, or cancelling clears the
    * pair.
    */
   private void requestWriteSettingsPermission(int requestCode, int soundType){
      pendingRequestCode = requestCode;
      pendingSoundType = soundType;
      DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which){
            switch (which) {
               case Dialog.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package: URI selects which app's settings page opens, so it must match the
                  // installed package name.
                  intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                  startActivityForResult(intent, 50);
                  break;
               case Dialog.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingSoundType = -1;
                  break;
               default:
                  pendingRequestCode = -1;
                  pendingSoundType = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog){
            pendingRequestCode = -1;
            pendingSoundType = -1;
         }
      };
      showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
   }

   /**
    * Returns true when no TelephonyManager is available; only PHONE_TYPE_NONE gives false.
    * Example: a device reporting PHONE_TYPE_NONE loses the ringtone menu entry, and setAsSound
    * refuses ringtones on it.
    */
   private boolean hasPhoneHardware(){
      boolean result = true;
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
         if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
      }
      return result;
   }

   /**
    * Resolves the name through the cache service; returns false with no service or an empty name.
    */
   private boolean cachedFileExists(String filePath){
      return audioCacheService != null && filePath != null && filePath.length() > 0
         && new File(audioCacheService.getFilePath(filePath)).exists();
   }

   // Matches the new playlist's current track and state to what the service is playing
   private void syncPlaylistWithService(Playlist newPlaylist){
      // Acts only with a bound service and a new list; a service with no list simply receives the
      // new one.
      if (audioService != null && newPlaylist != null) {
         Playlist audioPlaylist = audioService.getPlaylist();
         if (audioPlaylist != null) {
            Playlist.prepare();
            // Re-indexing is needed only when the service holds a list other than the new one
            // itself; a different list that is not the same set of tracks is left alone and
            // the method returns without handing over the new list.
            if (audioPlaylist != newPlaylist) {
               if (!audioPlaylist.matches(newPlaylist)) return;
               // The service list's index is kept when it still points at the item being played.
               // Otherwise the playing item is looked up in the new list, first as an item and
               // then by uri. The result is -1 when nothing is playing or nothing is found.
               int trackIndex = audioPlaylist.getCurrentIndex();
               if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex),
                  audioService.getCurrentItem())) {
                  AudioItem currentTrack = audioService.getCurrentItem();
                  if (currentTrack != null) {
                     trackIndex = newPlaylist.indexOf(currentTrack);
                     if (trackIndex == -1)
                        trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                  } else
                     trackIndex = -1;
               }
               // An index of -1 or out of range leaves the new list's own selection.
               if (newPlaylist.isValidIndex(trackIndex))
                  newPlaylist.setCurrentIndex(trackIndex);
            }
            // Copies the service's playback state so that savePlaybackState and later UI checks
            // see the real state.
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * The flag asks for the playing look. Pause is shown and play hidden only when the flag is true
    * and the service holds this list. Example: while the service plays another list, play stays
    * visible.
    */
   private void updateControlButtons(boolean isStreaming){
      boolean showingStream = isStreaming && isPlaylistPlaying();

      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         if (showingStream)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         if (showingStream)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Saves the list file for expandable lists when the manager is idle, then cancels the cache
    * sync and unbinds whichever services are bound. It also unregisters the receivers and drops
    * cached view references, so the next start looks them up and binds again. The spinner is
    * hidden last.
    */
   @Override
   protected void onStop(){
      super.onStop();

      if (playlistExpandable && !Radio191253_PlaylistManager.isBusy(this))
         savePlaylistFile();

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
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

      trackTitleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   /**
    * Shows the spinner in place of the refresh item. If the menu does not exist yet,
    * progressWhenReady is set so onCreateOptionsMenu applies it later.
    */
   private void updateRefreshAction(){
      boolean startLater = false;
      if (refreshMenuItem != null)
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      else
         startLater = true;
      progressWhenReady = startLater;
   }

   /**
    * Restores the plain refresh item and cancels any deferred spinner request.
    */
   private void hideRefreshAction(){
      if (refreshMenuItem != null)
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      progressWhenReady = false;
   }

   /**
    * Writes the keys that onCreate reads back. The info scroll offset is read from the live dialog
    * only while it is showing; otherwise no offset is saved and onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState){
      super.onSaveInstanceState(savedInstanceState);
      if (pendingTrackInfoItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
         if (trackInfoScrollView != null) {
            trackInfoScrollY = trackInfoScrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState){
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Marks the instance as retained across a configuration change; onPause clears the mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance(){
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onResume(){
      super.onResume();
   }

   @Override
   protected void onUserLeaveHint(){
   }

   /**
    * Cancels a running info fetch and drops the service reference before the superclass tears
    * down.
    */
   @Override
   protected void onDestroy(){
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Returns "radio_event".
    */
   private static String getAnalyticsEventName(){
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTitleForAnalytics(){
      return getString(R.string.Radio191253_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics(){
      return "Radio";
   }

   /**
    * Records the first fully visible row as "listIndex", or 0 when no row is fully visible (-1),
    * plus the list's player state name and current index. setupPlaylistList reads listIndex back.
    */
   private void savePlaybackState(){
      if (layoutManager != null) {
         // Save the index of completely visible item so it will be showing
         // when scrolling is restarted.
         int indexOfTopItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (indexOfTopItem == -1) indexOfTopItem = 0;
         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE); // Use private preferences for activity
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", indexOfTopItem);

               // Save the state of the player
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Builds a list descriptor with the same path, source, modes and id as the direct build in
    * onCreate and hands it to the manager through setCurrentPlaylist before the EXPAND intent is
    * sent. The extras name the four resource arrays and the file, and ask for a save after
    * expansion. The refresh spinner then runs until PLAYLIST_EXPANDED or an expansion error.
    */
   private void expandPlaylist(){
      Intent summaryIntent = new Intent("com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Radio191253_PlaylistManager.class);
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.path = "Radio191253/radio_playlist_682680_666623_191253";
      playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
      playlistExpander.shuffleMode = getPlaylistMode();
      playlistExpander.repeatMode = RepeatMode.OFF;
      playlistExpander.id = this.getClass().getName();
      Radio191253_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      summaryIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",
         R.array.Radio191253_track_files);
      summaryIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Radio191253_track_titles);
      summaryIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Radio191253_track_descriptions);
      summaryIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Radio191253_track_types);
      summaryIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
         "Radio191253" + "_playlist.json");
      summaryIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(summaryIntent);
      updateRefreshAction();
   }

   /**
    * Asks the manager to load the saved list file with the given age limit. The answer is
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMilliSecs){
      Intent loadIntent = new Intent("com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.action.LOAD",
         null, this, Radio191253_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
         "Radio191253" + "_playlist.json");
      loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMilliSecs);
      startService(loadIntent);
   }

   /**
    * The list is handed over through setCurrentPlaylist before the SAVE intent starts.
    */
   private void savePlaylistFile(){
      Intent saveIntent = new Intent("com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.action.SAVE",
         null, this, Radio191253_PlaylistManager.class);
      saveIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
         "Radio191253" + "_playlist.json");
      Radio191253_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Reconciles the cache service's records with this list off the main thread and reports whether
    * anything changed. radio must be set before execute because every field is read through it.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      Radio191253 radio;

      @Override
      protected final Boolean doInBackground(Void[] args){
         boolean anyUpdated = false;
         final Playlist playlist = radio.playlist;
         if (playlist != null && radio.audioCacheService != null) {
            // With autoClean false, each fileExists below is false, so downloaded records are
            // marked as not downloaded and DOWNLOADED states are reset to NONE.
            boolean autoClean = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            // With the service bound, row states are aligned with the player as well as checked
            // against files. When the service holds a different list, the comparison item is
            // AudioItem.empty() and isOurSound is false, so every row marked PLAYING or STREAMING
            // is set to STOPPED.
            if (radio.audioService != null) {
               boolean isOurSound = radio.playlist.matches(radio.audioService.getPlaylist());
               AudioItem currentItem = isOurSound ? radio.audioService.getCurrentItem() : AudioItem.empty();
               for (int i = 0, size = radio.playlist.size(); i < size && !isCancelled(); i++) {
                  AudioItem audioItem = radio.playlist.getItem(i);
                  if (audioItem == null) continue;
                  String path = audioItem.uri;
                  boolean current = audioItem.isSameAs(currentItem);

                  if (radio.audioCacheService.isDownloaded(path)) {
                     CacheItem cacheItem = radio.audioCacheService.getItem(path);
                     // A record marked downloaded whose file is gone loses the flag. A record in
                     // DOWNLOADED state without the flag gets the flag back if its file exists,
                     // and is reset to NONE otherwise.
                     if (cacheItem.downloaded) { // Downloaded
                        boolean fileExists = autoClean && radio.cachedFileExists(cacheItem.fileName);
                        if (!fileExists) {
                           radio.audioCacheService.setItemDownloaded(path, false);
                           anyUpdated = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean fileExists = autoClean && radio.cachedFileExists(cacheItem.fileName);
                        if (fileExists) { // "Download" again
                           radio.audioCacheService.setItemDownloaded(path, true);
                        } else {
                           radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                        }
                        anyUpdated = true;
                     }
                     CacheItem.CacheState cacheState = cacheItem.state;
                     // A queued row is queued again when auto-download is on and the row is
                     // downloadable and not live. A row still marked PLAYING or STREAMING that is
                     // not the current track of this list is set to STOPPED.
                     if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                           radio.audioCacheService.queueDownload(audioItem.uri);
                     } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                        (!isOurSound || !current)) {
                        radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                        anyUpdated = true;
                     }
                  }
                  // The current row takes its state from the player: STREAMING or PLAYING while
                  // playing, PAUSED while paused. A stopped player leaves the row unchanged.
                  if (isOurSound && current) {
                     AudioCacheService cacheService;
                     CacheItem.CacheState state;
                     if (radio.audioService.isPlaying()) {
                        cacheService = radio.audioCacheService;
                        state = radio.audioService.isStreaming()
                           ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                     } else if (radio.audioService.isPaused()) {
                        cacheService = radio.audioCacheService;
                        state = CacheItem.CacheState.PAUSED;
                     } else
                        continue;
                     cacheService.setItemStatus(path, state);
                     anyUpdated = true;
                  }
               }
            } else {
               // Without a player only file reconciliation runs; rows that need no change continue
               // before anyUpdated is set.
               for (int i = 0, size = radio.playlist.size(); i < size && !isCancelled(); i++) {
                  AudioItem audioItem = radio.playlist.getItem(i);
                  if (audioItem == null) continue;
                  String path = audioItem.uri;

                  if (radio.audioCacheService.isDownloaded(path)) {
                     CacheItem cacheItem = radio.audioCacheService.getItem(path);
                     if (cacheItem.downloaded) { // Downloaded
                        boolean fileExists = autoClean && radio.cachedFileExists(cacheItem.fileName);
                        if (!fileExists) {
                           radio.audioCacheService.setItemDownloaded(path, false);
                        } else {
                           continue;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean fileExists = autoClean && radio.cachedFileExists(cacheItem.fileName);
                        if (fileExists) { // "Download" again
                           radio.audioCacheService.setItemDownloaded(path, true);
                        } else {
                           radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                        }
                     } else {
                        continue;
                     }
                     anyUpdated = true;
                  }
               }
            }
         } else if (radio.playlist != null) {
            AudioCacheService cacheService = radio.audioCacheService;
         }
         return anyUpdated;
      }

      @Override
      protected final void onPostExecute(final Boolean updated){
         // Runs on the main thread; the list is redrawn only when the task was not cancelled and
         // reported a change.
         if (!isCancelled() && updated && radio.recyclerView != null) {
            RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected final void onCancelled(){
      }
   }

   /**
    * Ignores every broadcast while the service holds a different list, so playback of another list
    * does not change this UI.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context c, Intent intent){
         String action = intent.getAction();
         if (isPlaylistPlaying() == false) {
            return; // No longer playing this list
         }
         if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
            intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
            // valueOf throws IllegalArgumentException for an unknown state name and
            // NullPointerException for a missing one.
            PlaybackState state = PlaybackState.valueOf(stateName);
            switch (state) {
               // Preparing shows the new title, the pause button, a steady time display and zero
               // progress.
               case Preparing:
                  if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                  updateControlButtons(true);
                  if (blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) seekBar.setProgress(0);
                  setTimeText("0:00");
                  break;
               // Stopped resets progress and time, shows play, steadies the time, and blanks the
               // title unless it already shows the no_track text.
               case Stopped:
                  if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                  if (seekBar != null) seekBar.setProgress(0);
                  setTimeText("0:00");
                  updateControlButtons(false);
                  if (blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
               // Playing resyncs from the service, shows pause and steadies the time. Paused shows
               // play and starts the blinker.
               case Playing:
                  refreshPlayerUi();
                  updateControlButtons(true);
                  if (blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Paused:
                  updateControlButtons(false);
                  if (blinker != null) blinker.start();
                  break;
               default:
                  break;
            }

            // Every row is redrawn after any state change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged(); // update whole list

         } else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
            // The SEEK_POSITION extra defaults to 0 when absent.
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setTimeText(TimeFormatter.format(seekPosition));
            } else {
               int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(seekPosition));
            }
         } else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. A non-empty text that arrives while the service is
            // stopped and the title is not no_track is blanked instead. Example: service stopped,
            // title "Song", broadcast "Song" gives "".
            if (nowPlaying == null || nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.no_track);
            } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
               && statusText != null && !statusText.equals(getString(R.string.no_track))) {
               nowPlaying = "";
            }
            setTrackTitle(nowPlaying);
         } else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
            // Errors take over the title line; a null message leaves the title unchanged.
            String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
            if (errorMessage != null) setTrackTitle(errorMessage);
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context c, Intent intent){
      }
   }

   /**
    * Registered in onStart for the ringtone-set and error results of SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context c, Intent intent){
         String action = intent.getAction();
         if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Handles playlist manager results. A loaded or expanded list replaces the current one, gets
    * repeat OFF and the current shuffle mode, is aligned with the service and shown. A not-loaded
    * result starts an expansion. Expansion completions and expansion errors hide the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context c, Intent intent){
         String action = intent.getAction();
         boolean loadPlaylist = "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.PLAYLIST_LOADED"
            .equals(action);
         boolean notLoaded = "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action);
         boolean expanded = "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action);
         boolean saved = "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.PLAYLIST_SAVED"
            .equals(action);
         if (loadPlaylist) {
            // Evaluated before the list is replaced, so the service is compared with the old list;
            // a service without a list counts as playing this one.
            boolean currentPlaylistIsPlaying = audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            // Read before the replacement, so the old list's shuffle mode carries over.
            ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio191253_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) { // Items available; load to playlist
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               setupPlaylistList();
               // Loaded lists are saved back at once. Expanded lists are not saved here, since
               // expandPlaylist asked the manager to save after expanding.
               savePlaylistFile();
               if (currentPlaylistIsPlaying) {
                  audioService.setPlaylist(playlist); // Switch to new list since it is new or was modified
                  audioService.playerType = 3;
               }

               // Blinking then resumes if this list is paused in the service.
               refreshPlayerUi(); // To update track number, next and previous buttons, etc.
               if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == PlaybackState.Paused) {
                  if (blinker != null) blinker.start();
               }
            }
         } else if (notLoaded) {
            expandPlaylist();
         } else if (expanded) {
            boolean currentPlaylistIsPlaying = audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio191253_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) { // Items available; load to playlist
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               setupPlaylistList();
               if (currentPlaylistIsPlaying) {
                  audioService.setPlaylist(playlist); // Switch to new list since it is new or was modified
                  audioService.playerType = 3;
               }
            }

            // Runs even when the manager had no list to return, so the spinner stops in every
            // expanded case.
            hideRefreshAction();
         } else if (saved) {
         } else if ("com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws IllegalArgumentException for an unknown status name.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

}
