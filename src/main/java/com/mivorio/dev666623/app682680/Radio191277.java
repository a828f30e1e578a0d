/*
 * Drives a single audio list screen. It shows a playlist in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for download state, and keeps the play, pause, stop, title
 * and time controls in step with the service's local broadcasts. The playlist comes from a
 * background playlist manager service, which loads, expands and saves it as JSON and answers with
 * broadcasts; when the track resources are not expandable, onCreate builds it directly from
 * resource arrays instead. onCreate builds the views and requests the list, onStart binds both
 * services and registers the receivers, and onStop saves, cancels the cache sync task, unbinds and
 * unregisters. Pending auto-play runs once both the playlist and the audio service are present,
 * whichever arrives second. The receivers, service connections, dialogs and permission callbacks
 * all read and update the same shared state: the playlist, the two service references, and the
 * pending request code and row position.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter, so refreshList passes `this` for those roles when it
 * creates the adapter.
 */
public class Radio191277 extends MivorioActivity
      implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener

      {

   /**
    * A single static checker is shared by every instance. isParentReachable queries it with the
    * key "material".
    */
   private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
   private static boolean defaultEnabled = true;
   /**
    * -1 means not yet known. onCreate replaces it with AppInfo.getAppNameId, and both share paths
    * use it for the fallback "listening to" text built from the app name.
    */
   int appNameId = -1;

   /**
    * Each receiver field is non-null only while that receiver is registered. onStart creates and
    * registers a receiver only when its field is null, and onStop unregisters it and nulls the
    * field again, so repeated start/stop cycles never register twice.
    */
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Created and executed each time the cache service connects, and cancelled and dropped in
    * onStop, so at most one task started by this activity is referenced at a time.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Background task that reconciles the cache service's per-track records with the files on disk
    * and, when the audio service is bound, with its playback state. It returns a Boolean saying
    * whether any record was rewritten, and onPostExecute uses that to decide whether to redraw the
    * list. The owner field must be assigned before execute, as cacheServiceConnection does,
    * because doInBackground dereferences it without a check.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Back-reference to the activity whose playlist, services and cacheFileExists the task uses;
       * set once right after construction.
       */
      Radio191277 owner;

      /**
       * Runs off the UI thread. It walks every playlist index once, and each rewrite of a cache
       * record through setItemDownloaded or setItemStatus sets changedAny. Nothing is checked when
       * either the playlist or the cache service is missing; the result is then false.
       */
      @Override
      protected final Object doInBackground(Object[] objects) {

         boolean changedAny = false;

         // Both are needed. The playlist supplies the items to walk and the cache service holds
         // the records being corrected.
         if (owner.playlist != null && owner.audioCacheService != null) {

            // Both settings are read once per run, so a change made while the task is running only
            // takes effect on the next sync.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

            if (owner.audioService != null) {
               // audio service is connected
               boolean isSamePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
               // Only when the service is playing this same playlist is there a real current item.
               // Otherwise the empty AudioItem serves as the value every item is compared against.
               AudioItem currItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
               // The count is fixed at the start of the run. The loop also tests isCancelled
               // before each item, so onStop's cancel(true) ends the walk between items instead of
               // finishing the whole list.
               int count = owner.playlist.size();

               // iterate through the playlist
               // checking against the cache
               for (int i = 0; i < count && !isCancelled(); i++) {

                  AudioItem item = owner.playlist.getItem(i);
                  if (item != null) {

                     String itemUrl = item.uri;
                     boolean currSame = item.isSameAs(currItem);

                     // Only tracks the cache already knows as downloaded get their file checked. A
                     // track that fails this test can still have its play state set by the block
                     // further down.
                     if (owner.audioCacheService.isDownloaded(itemUrl)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
                        // There are two cases. If the record's downloaded flag is set but the file
                        // is gone, or caching is off, the flag is cleared. If the flag is clear
                        // but the state still says DOWNLOADED, the flag is set again when the file
                        // exists, or the state drops to NONE when it does not. With caching
                        // disabled, cacheEnabled is false, so every downloaded flag is cleared on
                        // the next run.
                        if (cacheItem.downloaded) {
                           // check if actually cached
                           boolean isCached = cacheEnabled && owner.cacheFileExists(cacheItem.fileName);

                           if (!isCached) {
                              // it's on the list but has been deleted from the cache
                              owner.audioCacheService.setItemDownloaded(itemUrl, false);
                              changedAny = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // check if stored file actually still exists
                           boolean exists = cacheEnabled && owner.cacheFileExists(cacheItem.fileName);
                           if (exists) {
                              owner.audioCacheService.setItemDownloaded(itemUrl, true);
                           }
                           else {
                              // if file has been deleted from its stored location
                              owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                           }
                           // Counted as a change in both branches above, since each of them writes
                           // the record.
                           changedAny = true;
                        }

                        // if queuing is enabled, start the queued downloads
                        CacheItem.CacheState state = cacheItem.state;
                        if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                           // Queued downloads are only restarted when auto-download is enabled and
                           // the track is downloadable. Live streams are excluded.
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              owner.audioCacheService.queueDownload(item.uri);
                           }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                           // A record left in PLAYING or STREAMING is reset to STOPPED unless it
                           // is the service's current item in this same playlist. This keeps rows
                           // from showing a play state for tracks the service is not on.
                           if (!isSamePlaylist || !currSame) {
                              // not this song, make sure it doesn't show as playing
                              owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                              changedAny = true;
                           }
                        }
                     }

                     // The service's current item then takes its state from the service: STREAMING
                     // or PLAYING while playing, PAUSED while paused. A stopped service writes
                     // nothing here, so whatever earlier steps set for that item is kept.
                     if (isSamePlaylist && currSame) {
                        // match with Audio Service state
                        if (owner.audioService.isPlaying()) {
                           owner.audioCacheService.setItemStatus(itemUrl,
                                 owner.audioService.isStreaming()
                                       ? CacheItem.CacheState.STREAMING
                                       : CacheItem.CacheState.PLAYING);
                           changedAny = true;
                        }
                        else if (owner.audioService.isPaused()) {
                           owner.audioCacheService.setItemStatus(itemUrl,
                                 CacheItem.CacheState.PAUSED);
                           changedAny = true;
                        }
                     }
                  }
               }
            }
            else {
               // audio service is not connected

               int count = owner.playlist.size();

               // iterate through the playlist
               // checking against the cache
               for (int i = 0; i < count && !isCancelled(); i++) {

                  // Without a bound audio service, only the on-disk file checks run. Queued
                  // downloads are not started and no play state is corrected until a later sync
                  // with the service bound.
                  AudioItem item = owner.playlist.getItem(i);
                  if (item != null) {

                     String itemUrl = item.uri;

                     if (owner.audioCacheService.isDownloaded(itemUrl)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
                        if (cacheItem.downloaded) {
                           // check if actually cached
                           boolean isCached = cacheEnabled && owner.cacheFileExists(cacheItem.fileName);

                           if (!isCached) {
                              // it's on the list but has been deleted from the cache
                              owner.audioCacheService.setItemDownloaded(itemUrl, false);
                              changedAny = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // check if stored file actually still exists
                           boolean exists = cacheEnabled && owner.cacheFileExists(cacheItem.fileName);
                           if (exists) {
                              owner.audioCacheService.setItemDownloaded(itemUrl, true);
                           }
                           else {
                              // if file has been deleted from its stored location
                              owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                           }
                           changedAny = true;
                        }
                     }
                  }
               }
            }
         }
         else if (owner.playlist != null) {
            AudioCacheService service = owner.audioCacheService;
         }

         // The flag is boxed because the raw AsyncTask hands the result to onPostExecute as an
         // Object.
         return new Boolean(changedAny);
      }

      /**
       * Runs on the UI thread after doInBackground. The whole adapter is redrawn only if the task
       * was not cancelled, something changed and the list view still exists.
       */
      @Override
      protected final void onPostExecute(Object o) {
         Boolean changedAny = (Boolean)o;

         if (!isCancelled() && changedAny && owner.recyclerView != null) {
            // may need to update visuals
            RecyclerView.Adapter a = owner.recyclerView.getAdapter();
            if (a != null)
               a.notifyDataSetChanged();
         }
      }

      @Override
      protected final void onCancelled() {
      }
   }

   /**
    * Resolves a stored cache file name to a full path through the cache service and checks that
    * the file exists. It returns false when the service is unbound or the name is null or empty.
    * It is called from the sync task's background thread.
    */
   private boolean cacheFileExists(String filePath) {
      return audioCacheService != null && filePath != null && filePath.length() > 0
            && new File(audioCacheService.getFilePath(filePath)).exists();
   }

   /**
    * Asks the playlist manager service to read the stored JSON list. The answer arrives later as a
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. maxAgeMillis is
    * passed through unchanged: onCreate sends 0 when track info is being shown, otherwise
    * 24*60*60*1000 = 86,400,000, and onRestart uses the same one-day value.
    */
   private void loadPlaylist(long maxAgeMillis) {
      final Intent i = new Intent("com.mivorio.dev666623.app682680.Radio191277.PlaylistManager.action.LOAD",
            null, this, Radio191277_PlaylistManager.class);

      i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
            "Radio191277_playlist.json");

      i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

      startService(i);
   }

   /**
    * Maps the internal sound type to its display label for the error toasts: 1 gives
    * R.string.ringtone, 2 gives notification_sound and 4 gives alarm_sound. Any other value throws
    * IllegalArgumentException, so callers must pass only these three.
    */
   private String getSoundTypeName(final int soundType) {
      int nameId;
      switch (soundType) {
         case 1:
            nameId = R.string.ringtone;
            break;
         case 2:
            nameId = R.string.notification_sound;
            break;
         case 4:
            nameId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return getString(nameId);
   }

   /**
    * -1 in either field means nothing is pending. They carry the chosen menu code and row position
    * across the permission dialog and the system settings screen, and every outcome (grant, deny,
    * cancel or completion) resets both to -1.
    */
   private int pendingRequestCode = -1;
   private int pendingPosition = -1;

   /**
    * Second step of setting a sound, after write-settings access is known. Without storage
    * permission it records the request and either shows a rationale dialog or asks directly, then
    * returns; onRequestPermissionsResult finishes the job. With permission it maps the request
    * code to a sound type and hands off to setSoundForTrack.
    */
   private void setSoundWithPermission(final int requestCode, final int position) {

      this.pendingRequestCode = requestCode;
      this.pendingPosition = position;

      boolean hasPermission = (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

      if (!hasPermission) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(
               this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The positive button requests permission under pendingRequestCode, so the result
            // callback sees the same code that selected the sound type. No and cancel both clear
            // the pending pair.
            showConfirmDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, final int which) {
                        switch (which)
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Radio191277.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              pendingRequestCode = -1;
                              pendingPosition = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                     }
                  }
            );
         }
         else {
            // No rationale is needed, so the system prompt is shown at once with the caller's
            // request code.
            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  requestCode);
         }
         // finish when the user responds
         return;
      }

      // The request codes do not equal the sound types for alarms. CODE_SET_RINGTONE (1) gives
      // type 1, CODE_SET_NOTIFICATION (2) gives 2, but CODE_SET_ALARM (3) gives 4.
      final int type;
      switch (requestCode) {
         case CODE_SET_RINGTONE:
            type = 1;
            break;
         case CODE_SET_NOTIFICATION:
            type = 2;
            break;
         case CODE_SET_ALARM:
            type = 4;
            break;
         default:
            type = -1;
            break;
      }
      // For an unknown code nothing is set, but the pending pair below is still cleared.
      if (type != -1) {
         setSoundForTrack(position, type);
      }

      // clear pending flag
      pendingRequestCode = -1;
      pendingPosition = -1;
   }

   /**
    * Checks that external storage is mounted, that there is a playlist, that the row is valid,
    * that the track is not a live stream, and, for ringtones only, that the device has telephony.
    * The first failing check shows a toast and returns. On success the item, the playlist folder
    * and the type go to SetRingtoneService, which does the work in the background.
    */
   private void setSoundForTrack(final int pos, final int type) {

      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
               Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      // An out-of-range position gives a null item and the "could not get selected item" toast,
      // not an exception.
      AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
      if (item == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if (item.type.isLiveStream()) {
         // can't set ring tones on live streams
         Toast.makeText(this,
               getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
               Toast.LENGTH_LONG).show();
         return;
      }

      // Only type 1 (ringtone) is refused on devices without phone service. Notification and alarm
      // sounds pass this check.
      if (!hasTelephony() && type == 1) {
         // ringtones are played by the telephone system
         Toast.makeText(this,
               R.string.unable_to_set_ringtone_on_wifi,
               Toast.LENGTH_LONG).show();
         return;
      }

      // set the ringtone on a background thread
      final Intent i = new Intent(this, SetRingtoneService.class);
      // The item is passed as an extra together with the folder, so the service can locate the
      // track's file relative to the playlist.
      i.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
      i.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      i.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", type);
      Radio191277.this.startService(i);
   }

   /**
    * The same click listener serves both the Yes and No buttons, so each listener must branch on
    * `which`. Back or outside-touch dismissal goes to the separate cancel listener.
    */
   private void showConfirmDialog(final String message,
                                  final DialogInterface.OnClickListener p,
                                  final DialogInterface.OnCancelListener c
                                 ) {
      new AlertDialog
            .Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.yes, p)
            .setNegativeButton(R.string.no, p)
            .setOnCancelListener(c)
            .create()
            .show();
   }

   /**
    * Codes 1 to 3 serve as both the runtime-permission request codes and the pending request
    * codes. Code 50 is used only to recognise the write-settings screen's result in
    * onActivityResult.
    */
   private static final int CODE_SET_RINGTONE = 1;
   private static final int CODE_SET_NOTIFICATION = 2;
   private static final int CODE_SET_ALARM = 3;
   private static final int CODE_SET_WRITE_SETTINGS = 50;

   /**
    * Before Android M there is no separate write-settings grant, so access is assumed. From M on,
    * the current system grant is asked for each time.
    */
   private boolean canWriteSettings() {
      boolean hasAccess = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         hasAccess = Settings.System.canWrite(this);
      }
      return hasAccess;
   }

   /**
    * First step when the app may not write system settings. After confirmation it opens the system
    * screen for this package with startActivityForResult. The positive branch returns without
    * clearing the pending pair, so onActivityResult can resume with the same menu code and row.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int position) {

      this.pendingRequestCode = requestCode;
      this.pendingPosition = position;

      showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, final int which) {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        final Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                        Radio191277.this.startActivityForResult(i, CODE_SET_WRITE_SETTINGS);
                        return;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingPosition = -1;
               }
            }
      );
   }

   /**
    * Read again from PodcastPreferences on every onStart.
    */
   private PlayerType playerMode = PlayerType.STREAM;

   /**
    * Set as soon as bindService is called, before the connection arrives. onStart binds only when
    * neither this nor serviceBound is set, which keeps a second bind from starting while the first
    * is still pending.
    */
   private boolean serviceBindRequested = false;
   private boolean serviceBound = false;

   /**
    * When the audio service connects, this refreshes the controls, starts the paused blink if
    * needed, gives the service this playlist or adopts the service's matching one, and then runs
    * any pending auto-play once.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         // The binder carries a reference to the service instance, which is read directly and
         // cast.
         audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();

         serviceBound = true;

         // reset the play, pause and stop buttons
         refreshPlaybackUi();

         // check if is paused
         if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               if (blinkScheduler != null)
                  blinkScheduler.start();
            }
         }

         // applies when returning to the activity
         if (playlist != null && audioService != null) {

            // check if playing another list
            Playlist p = audioService.getPlaylist();
            // The service has no list, or an empty one, so it takes this activity's playlist, with
            // auto-start turned off.
            if (p == null || p.size() == 0) {
               // not set, set it
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoStart(false);
            }
            else if (playlist.matches(p)) {
               // it is this list, update it
               playlist = p;
               // From this point the activity's playlist field and the service share one Playlist
               // object, so index and state changes made by either side are visible to both.
               audioService.playerType = 3;
               audioService.setAutoStart(false);

               // update the list
               AudioListAdapter a = (AudioListAdapter)recyclerView.getAdapter();
               if (a != null) {
                  a.setPlaylist(p);
               }
            }

            // An explicit track from the launching intent takes precedence over plain auto-start.
            // Playback starts only when the service is stopped, or paused on a different list, so
            // an active session is never interrupted. Both flags are cleared either way so this
            // runs once. For example, AutoPlayTrack=2 with a stopped service calls playTrack(2).
            if (autoPlayTrackIndex >= 0) {
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                  playTrack(autoPlayTrackIndex);
               }
               autoPlayTrackIndex = -1;
               autoStartPending = false;
            }
            else if (autoStartPending) {
               // Plain auto-start always begins at row 0, under the same
               // stopped-or-paused-elsewhere rule.
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                  playTrack(0);
               }
               autoStartPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         // Only the flag changes. The audioService reference is kept until onDestroy clears it.
         serviceBound = false;
      }
   };

   private boolean cacheBound;

   /**
    * When the cache service connects, this selects its data file, preloads this activity's own
    * cache file and then starts a fresh sync task. The task is executed only after both calls have
    * been made.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();

         cacheBound = true;

         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.preloadCache("Radio191277_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.owner = Radio191277.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // The cache session status is dropped together with the binding.
         cacheStatus = null;
      }
   };

   /**
    * Set in onCreateOptionsMenu only when the refresh action is kept. While it is null, spinner
    * requests are remembered in progressWhenReady instead.
    */
   private MenuItem refreshMenuItem;
   /**
    * These three flags are written to the instance state and read back in onCreate, so the refresh
    * action and a spinner that is waiting for the menu both survive recreation.
    */
   private boolean progressWhenReady;
   private boolean needRefreshAction;
   private boolean playlistExpandable;

   /**
    * Replaces the refresh item's view with the progress layout. If the menu has not been built
    * yet, the request is deferred through progressWhenReady, and onCreateOptionsMenu repeats the
    * call.
    */
   private void startRefreshAnimation() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         progressWhenReady = false;
      }
      else
         progressWhenReady = true;

   }

   /**
    * Clearing the action view restores the refresh icon. The deferred flag is cleared too, so a
    * later menu build will not start a spinner.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      progressWhenReady = false;
   }

   /**
    * Builds a playlist descriptor, publishes it as the manager's current playlist and sends EXPAND
    * with the resource array ids and the save file name. Expansion and saving happen in the
    * manager; the reply is a PLAYLIST_EXPANDED or ERROR broadcast, and both stop the spinner
    * started here.
    */
   private void refreshPlaylist() {
      // refresh in the background
      final Intent i = new Intent("com.mivorio.dev666623.app682680.Radio191277.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio191277_PlaylistManager.class);

      // The descriptor takes the shuffle mode in effect now (see getPlaylistMode), always uses
      // repeat OFF, and uses the activity's class name as its id.
      Playlist.PlaylistExpander x = new Playlist.PlaylistExpander(this);

      x.path = "Radio191277/radio_playlist_682680_666623_191277";
      x.source = Playlist.PlaylistSource.AUTOMATIC;
      x.shuffleMode = getPlaylistMode();
      x.repeatMode = Playlist.RepeatMode.OFF;
      x.id = getClass().getName();

      // The descriptor is handed over through a static setter, not through the intent, so it must
      // be set before startService.
      Radio191277_PlaylistManager.setCurrentPlaylist(x.build());

      // some resources we need to pass on using Intent extras
      i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio191277_track_files);
      i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio191277_track_titles);
      i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio191277_track_descriptions);
      i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio191277_track_types);

      // tell it where to save
      i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
            "Radio191277_playlist.json");

      // and tell it to save after expanding
      i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      // The intent itself carries only resource ids and flags; the playlist travels through the
      // static setter above.
      startService(i);

      startRefreshAnimation();
   }

   /**
    * Publishes the current playlist to the manager and asks it to write the JSON file. The
    * PLAYLIST_SAVED reply needs no action.
    */
   private void savePlaylist() {
      // save in the background
      final Intent i = new Intent("com.mivorio.dev666623.app682680.Radio191277.PlaylistManager.action.SAVE",
            null, this, Radio191277_PlaylistManager.class);

      i.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
            "Radio191277_playlist.json");

      Radio191277_PlaylistManager.setCurrentPlaylist(playlist);

      startService(i);
   }

   /**
    * Updates the controls from the audio service's local broadcasts. Every broadcast is ignored
    * unless the service is bound and playing this activity's playlist, so another list's playback
    * never changes these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         if (!isPlayingThisPlaylist())
            return;

         if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
            final String stateVal = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
            intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);

            // The STATE extra must hold a PlaybackState name; valueOf throws on a missing or
            // unknown value.
            switch (AudioService.PlaybackState.valueOf(stateVal)) {
               // A track is starting, so the controls show its title, the pause button, a steady
               // time display and a 0:00 position.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinkScheduler != null && timeCurrentView != null) {
                     blinkScheduler.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               // The seek bar is looked up again because onStop cleared the reference. A title
               // other than the "no track" text is blanked, so a stopped player does not keep
               // showing the old track.
               case Stopped:
                  if (seekBar == null)
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (blinkScheduler != null && timeCurrentView != null) {
                     blinkScheduler.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               // refreshPlaybackUi also restarts the once-a-second progress updater. Blinking
               // stops with the time left visible, because the blink could have hidden it.
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  if (blinkScheduler != null && timeCurrentView != null) {
                     blinkScheduler.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;
               // Starts the blink timer, which toggles the time display until a later state stops
               // it.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkScheduler != null)
                     blinkScheduler.start();
                  break;
               default:
                  break;
            }

            // refresh the adapter to show the current state
            RecyclerView.Adapter a = recyclerView.getAdapter();
            // Each state change redraws every row so their play indicators follow the service.
            if (a != null) {
               a.notifyDataSetChanged();
            }

         }
         else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {

            // The SEEK_POSITION extra, 0 when missing, sets the seek bar's progress when the bar
            // exists and always sets the formatted time text.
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
         else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Empty or missing text is replaced by the "no track" label. Non-empty text that
            // arrives while the service is stopped is blanked when the title already shows
            // something other than that label, so a stopped player is not relabelled with a track
            // title.
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");

            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null
                  && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            }

            setTrackTitle(nowPlayingText);
         }
         else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
            // handled by the state change refresh
         }
         else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
            // The service's error message is shown in the title area; a missing message leaves the
            // title unchanged.
            String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
            if (errorMessage != null)
               setTrackTitle(errorMessage);
         }
      }
   }

   /**
    * Registered in onStart for the ringtone service's done and error actions. Neither branch
    * changes anything on screen.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context,
                            final Intent intent) {
         final String action = intent.getAction();
         if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Hands p to the audio service and, when the service already holds a separate but matching
    * list, carries the service's position and state over to p. If the service's list does not
    * match p, the method returns and the service is left alone. If the service has no list, p is
    * given to it without copying any state.
    */
   private void syncServicePlaylist(Playlist p) {
      if (audioService != null && p != null) {
         Playlist sp = audioService.getPlaylist();
         if (sp != null) {

            // Playlist.prepare() runs before the comparisons below; it is kept in this order.
            Playlist.prepare();

            // Nothing has to be copied when the service already holds this same object.
            if (sp != p) {

               if (!sp.matches(p)) {
                  return;
               }

               // the playlist on the service is same as new one
               int currentSpIndex = sp.getCurrentIndex();
               // The old list's index is trusted only if it still points at the service's current
               // item. Otherwise the item is looked up in p by object and then by URI. For
               // example, if the service's item has URI u and p holds u at index 3, p's current
               // index becomes 3.
               if (currentSpIndex == -1 || !AudioItem.areSame(sp.getItem(currentSpIndex), audioService.getCurrentItem())) {
                  // find the service's current item in the new playlist
                  AudioItem sItem = audioService.getCurrentItem();
                  if (sItem != null) {
                     currentSpIndex = p.indexOf(sItem);
                     if (currentSpIndex == -1) {
                        // not there by object, try by url
                        currentSpIndex = p.indexOfUri(sItem.uri);
                     }
                  }
                  else {
                     currentSpIndex = -1;
                  }
               }

               // When the lookup fails (-1), p keeps its own current index.
               if (p.isValidIndex(currentSpIndex)) {
                  p.setCurrentIndex(currentSpIndex);
               }
            }

            // The new list also records the service's playback state, which savePlaybackState
            // later writes out by name.
            p.playerState = audioService.getPlaybackState();
         }

         // update playlist on service
         audioService.setPlaylist(p);
         // The service's player type is set to the same value each time this activity hands it a
         // playlist.
         audioService.playerType = 3;
      }
   }

   /**
    * Handles the playlist manager's replies to load, expand and save requests, as well as its
    * error reports.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();

         // Load reply: the stored list replaces the activity's playlist, is synced with the
         // service, shown, saved back, and the playback controls are refreshed.
         if ("com.mivorio.dev666623.app682680.Radio191277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // note before repeat/shuffle mode changes
            // to tell later if it is the same playlist
            boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

            // The loaded list always gets repeat OFF. Shuffle comes from getPlaylistMode, which is
            // called before the playlist field is replaced, so it reflects the previous list, or
            // the service, or falls back to SEQUENTIAL.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // assign the loaded list
            final Playlist p = Radio191277_PlaylistManager.getCurrentPlaylist();

            // A null list from the manager leaves the current playlist and the screen unchanged.
            if (p != null) {

               playlist = p;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The sync runs before refreshList, so any auto-play triggered by the refresh uses
               // the list the service already holds.
               syncServicePlaylist(playlist);

               // update controls
               refreshList();

               // save updated list
               savePlaylist();

               // isSamePlaylist was computed against the old list, and is also true when the
               // service had no list at all.
               if (isSamePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               // update button states
               refreshPlaybackUi();

               // check if is paused
               if (audioService != null && isPlayingThisPlaylist()) {

                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     if (blinkScheduler != null)
                        blinkScheduler.start();
                  }
               }
            }

         }
         else if ("com.mivorio.dev666623.app682680.Radio191277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // had no stored playlist - so need to expand a new one
            refreshPlaylist();
         }
         else if ("com.mivorio.dev666623.app682680.Radio191277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // note before repeat/shuffle mode changes
            // to tell later if it is the same playlist
            boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

            // Expand reply: handled like a load, except there is no explicit save, because the
            // expand request already asked the manager to save, and no playback refresh. The
            // spinner stops even when no list is returned.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // assign the refreshed list
            final Playlist p = Radio191277_PlaylistManager.getCurrentPlaylist();

            if (p != null) {

               playlist = p;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               // update controls
               refreshList();

               // update on service
               if (isSamePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            stopRefreshAnimation();
         }
         else if ("com.mivorio.dev666623.app682680.Radio191277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // nothing to do after a save
         }
         else if ("com.mivorio.dev666623.app682680.Radio191277.PlaylistManager.broadcast.ERROR".equals(action)) {
            // STATUS carries a PlaylistStatus name; a missing extra is ignored.
            final String sStatus = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
            if (sStatus != null) {
               // Only an expand failure needs handling, to stop the spinner; load and save
               // failures change nothing.
               PlaylistStatus errStatus = PlaylistStatus.valueOf(sStatus);
               switch (errStatus) {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  default:
                     break;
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
    * Writes the first fully visible row to the activity's own preferences as listIndex, using 0
    * when no row is fully visible. When a playlist exists it also writes its playback state name
    * and current index. Nothing is written before the layout manager exists. Called from onPause
    * and before a manual refresh.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION)
            index = 0;

         SharedPreferences p = getPreferences(MODE_PRIVATE);
         if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
               e.putInt("listIndex", index);

               if (playlist != null) {
                  // remember the playlist state
                  e.putString("playerState", playlist.playerState.name());

                  // and current position
                  e.putInt("currentTrack", playlist.getCurrentIndex());
               }

               // commit writes synchronously, so the values are on disk before the activity goes
               // further into the background.
               e.commit();
            }
         }
      }
   }

   /**
    * True only when both the service and the playlist exist and the service's list matches this
    * one. Most UI updates are gated on this.
    */
   private boolean isPlayingThisPlaylist() {
      return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
   }

   /**
    * The list being shown. It is null until a load, expand or the static build in onCreate
    * supplies one, and it may be the very object the service holds (see onServiceConnected).
    */
   private Playlist playlist;

   private CacheSession cacheStatus;

   /**
    * Looked up from the inflated control layout on first use and then kept.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * These start false, so the ringtone, notification and alarm items are never added to the row
    * menu unless changed. Share starts enabled.
    */
   private boolean ringtoneMenuEnabled = false;
   private boolean notificationMenuEnabled = false;
   private boolean alarmMenuEnabled = false;

   private boolean shareMenuEnabled = true;
   private boolean shareMenuVisible = true;

   /**
    * Keeps the share item as an always-shown action with its icon, or removes it. The refresh item
    * is kept only for expandable playlists, and a spinner requested before the menu existed is
    * started here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareMenuVisible) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // This is where a spinner deferred through progressWhenReady is actually started, now that
      // the refresh item exists.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            startRefreshAnimation();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * The last title text set, kept even when the view is missing. It is saved in instance state
    * and compared with the "no track" label when deciding whether to blank the title.
    */
   private String statusText;

   //This hook is called whenever an item in your options menu is selected.
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Items that set handled return true. The rest, including the two shuffle items after their
      // mode is changed, fall through to the base class.
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(),
                     null, this, audioService.getClass()));
            }
            handled = true;
            break;
         // Shuffle changes never set handled, so the base class also sees these selections.
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         // The scroll position is saved first, so refreshList can restore it when the expanded
         // list arrives.
         case R.id.refresh:
            // save the current list state
            savePlaybackState();

            // and refresh in the background
            refreshPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         // Builds the share text from the service's current track when it has one: "listening to"
         // plus the title, with the URI appended for remote items. Otherwise it is built from the
         // playlist's current item, and if both give nothing, from the app name.
         case R.id.share:
            String shareMessage = "";

            // A title equal to the "no track" label is not shared, so the message can remain empty
            // here and fall back below.
            if (audioService != null && audioService.hasCurrentTrack()) {
               String currentTitle = audioService.getNowPlayingText();
               if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                  shareMessage = getString(R.string.listening_to, currentTitle);
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  // For example, with title "Song A" and remote URI u, the text is the "listening
                  // to" string containing "Song A", then a space, then u.
                  if (shareMessage.length() > 0)
                     shareMessage = shareMessage + " ";
                  shareMessage = shareMessage + currentItem.uri;
               }

            }
            else if (playlist != null) {
               // -1 means the playlist has no current item, so the message stays empty.
               int currentIndex = playlist.getCurrentIndex();
               if (currentIndex != -1) {
                  shareMessage = buildNowPlayingText(playlist.getCurrentItem());
               }
            }
            // An empty message at this point means neither source gave text.
            if (shareMessage.length() == 0)
               shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, shareMessage);

            startActivity(i);
            handled = true;
            break;
         default:
            break;
      }
      if (!handled) {
         handled = super.onOptionsItemSelected(item);
         return handled;
      }

      return true;
   }

   /**
    * Builds "listening to" text for an item: the title, then any of artist, album and year in
    * parentheses separated by commas, then the URI for remote items. An untitled item uses its URI
    * alone. For example, title "T", artist "A", no album, year "Y" gives "T (A, Y)".
    */
   private String buildNowPlayingText(AudioItem item) {

      String nowPlaying = "";

      if (item != null) {

         // default to title
         if (item.title != null && item.title.length() > 0) {
            nowPlaying = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // The parentheses are added only if at least one of artist, album and year is
            // non-empty, and the separators keep the order artist, album, year.
            if (hasArtist || hasAlbum || hasYear) {
               nowPlaying += " (";
               if (hasArtist) {
                  nowPlaying += artist;
                  if (hasAlbum) {
                     nowPlaying += ", " + album;
                  }
                  if (hasYear) {
                     nowPlaying += ", " + year;
                  }
               }
               else if (hasAlbum) {
                  nowPlaying += album;
                  if (hasYear) {
                     nowPlaying += ", " + year;
                  }
               }
               else if (hasYear) {
                  nowPlaying += year;
               }
               nowPlaying += ")";
            }

            if (item.isRemote()) {
               if (nowPlaying.length() > 0)
                  nowPlaying = nowPlaying + " ";
               nowPlaying = nowPlaying + item.uri;
            }

         }
         else {
            // Without a title the URI stands in, and with neither the inner text is empty.
            if (item.uri != null && item.uri.length() > 0)
               nowPlaying = item.uri;
         }
      }

      return getString(R.string.listening_to, nowPlaying);
   }

   /**
    * Applies the mode to the service and to the current playlist, stores its name as REPEAT_MODE
    * in the shared audio preferences, and shows a toast if confirmation text is given. The options
    * menu passes null, so no toast appears for it.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String confirmText) {

      // update the audio service
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      // update the current playlist
      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      // and save it
      SharedPreferences p = getAudioPreferences();
      if (p != null) {
         SharedPreferences.Editor e = p.edit();
         if (e != null) {
            e.putString("REPEAT_MODE", mode.name());
            e.commit();
         }
      }

      if (confirmText != null && confirmText.length() > 0)
         showToast(confirmText);
   }

   /**
    * Sets the mode on the activity's playlist and on the service's playlist object, which can be
    * the same one, and stores its name as PLAYLIST_MODE. The service itself gets no separate
    * shuffle call.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String confirmText) {

      // update the current playlist
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }

      // update the audio service (if it has the playlist)
      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      // The service's list is updated only when the service is bound and holds a list.
      if (servicePlaylist != null)
         servicePlaylist.shuffleMode = mode;

      // and save it
      SharedPreferences p = getAudioPreferences();
      if (p != null) {
         SharedPreferences.Editor e = p.edit();
         if (e != null) {
            e.putString("PLAYLIST_MODE", mode.name());
            e.commit();
         }
      }

      if (confirmText != null && confirmText.length() > 0)
         showToast(confirmText);
   }

   /**
    * A named preferences file kept apart from getPreferences, which holds the list position and
    * playback state.
    */
   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The mode comes from the playlist, else from the service, else SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;
      if (mode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Assigned only in the Stopped handler's lookup and cleared in onStop, so until a Stopped
    * broadcast arrives the progress code takes its no-seek-bar branches.
    */
   private SeekBar seekBar;

   /**
    * Looked up on first use by setCurrentTimeText and then kept for the blink timer and the
    * progress updater.
    */
   private TextView timeCurrentView;
   /**
    * Toggles on each blink tick; its value at the next tick decides whether the time is shown or
    * hidden.
    */
   private boolean blinkVisible = false;

   /**
    * Each tick flips the time display between visible and invisible. It is started on Paused and
    * stopped on Preparing, Stopped and Playing; those handlers force the view visible again so it
    * cannot stay hidden.
    */
   private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   /**
    * Null until the binder delivers it. The disconnect callback leaves it set and onDestroy clears
    * it, so a non-null value does not prove the service is still bound.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   /**
    * Created with the activity, so runnables posted through it run on the main thread where the
    * views live.
    */
   private final Handler handler = new Handler();
   /**
    * Shows the service position once and reposts itself every 1000 ms only while the service is
    * playing. When playback stops, the chain ends after its next run.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {

               int position = audioService.getPosition();
               // -1 means the service has no position. The time shows 0:00, while the bar still
               // receives -1.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               // Rescheduling through the view ties the callback to that view's message queue.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else {

               // Without a seek bar, only the time text is updated and the repost goes through the
               // time view.
               int position = audioService.getPosition();
               if (position != -1)
                  setCurrentTimeText(TimeFormatter.format(position));
               else
                  setCurrentTimeText("0:00");

               if (audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Both start at a fixed value and are overwritten by applyToolbarTheme, which onCreate calls
    * with -1.
    */
   private int toolbarColor = -536870913;
   private int toolbarTint = -536870913;
   private int toolbarSwatchColor;

   /**
    * One Toast is created and reused, so each new message updates the same toast.
    */
   private Toast toast = null;

   /**
    * Null or empty messages are ignored, so callers can pass optional confirmation text directly.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {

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
    * Picks the control color, then colors the play, pause and stop icons and the title and time
    * text. -1 asks for the color derived from the theme's toolbar_theme attribute. If that
    * attribute is missing, toolbarColor keeps its previous value.
    */
   private void applyToolbarTheme(int customColor) {

      // get the default color
      if (customColor == -1) {
         int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeAttr != 0) {
            customColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, themeAttr));
            toolbarColor = customColor;
         }
      }
      else {
         toolbarColor = customColor;
      }

      // The tint starts equal to the color and is replaced below only when the theme attribute
      // resolves.
      toolbarTint = toolbarColor;

      // get the tint for the toolbar color
      int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
         toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, themeAttr), toolbarColor);
      }

      // Each view is optional in the inflated controls, so missing ones are skipped.
      ImageView iv = (ImageView) findViewById(R.id.play);
      if (iv != null)
         iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

      iv = (ImageView) findViewById(R.id.pause);
      if (iv != null)
         iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

      TextView tv = (TextView) findViewById(R.id.track_title);
      if (tv != null)
         tv.setTextColor(toolbarColor);

      tv = (TextView) findViewById(R.id.time_current);
      if (tv != null)
         tv.setTextColor(toolbarColor);

      iv = (ImageView) findViewById(R.id.stop);
      if (iv != null)
         iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
   }

   /**
    * -1 for the main color means no swatch, so the control bar background is left alone. The
    * alternate color is always applied, and -1 there falls back to the theme default.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int alternateColor) {
      // now have a color
      if (color != -1) {

         // take a note of what the swatch is
         this.toolbarSwatchColor = color;

         LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (toolbarLayout != null) {
            toolbarLayout.setBackgroundColor(this.toolbarSwatchColor);
         }
      }

      applyToolbarTheme(alternateColor);
   }

   /**
    * Only the write-settings screen's result is handled here, and its result code is ignored;
    * access is checked again directly. When access was granted and a request is pending, the flow
    * continues with the storage-permission step. Otherwise the pending pair is cleared. All
    * results still reach the base class.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      if (requestCode == CODE_SET_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingPosition != -1) {
               // can set the ringtone
               setSoundWithPermission(pendingRequestCode, pendingPosition);
            }
         }
         else {
            pendingRequestCode = -1;
            pendingPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Completes the storage permission request with the same code-to-type mapping as
    * setSoundWithPermission, using the row saved in pendingPosition. An empty grant array or a
    * denial does nothing. Unknown codes go to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case CODE_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundForTrack(this.pendingPosition, 1);
            }
            break;
         case CODE_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundForTrack(this.pendingPosition, 2);
            }
            break;
         case CODE_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundForTrack(this.pendingPosition, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Cleared after every result, granted or not, so a stale row cannot be reused.
      pendingRequestCode = -1;
      this.pendingPosition = -1;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Set up in onCreate before anything else reads them; the adapter and playTrack assume the view
    * exists.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Row to play taken from the launching intent's AutoPlayTrack extra, only on a fresh create. -1
    * means none, and the value is consumed the first time both the playlist and the service are
    * available.
    */
   private int autoPlayTrackIndex = -1;
   /**
    * True only for a fresh launch that did not come from a notification. It is cleared once the
    * auto-start check has run.
    */
   private boolean autoStartPending;
   private boolean configChanging;
   /**
    * Display rotation recorded during onCreate.
    */
   private int lastRotation = -1;

   /**
    * Cancels any track-info lookup and drops the pending item and the service reference before the
    * base class tears down.
    */
   @Override
   protected void onDestroy() {

      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;

      super.onDestroy();
   }

   /**
    * Marks a configuration change in progress; onPause clears the flag again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {

      // set the config changing flag true
      configChanging = true;

      // call the base class
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Inflates the player controls and wires the buttons, sets up the list, restores saved fields,
    * reads auto-play hints from the intent, and then obtains a playlist. That means asking the
    * manager for the stored list, building a static list from resources, or waiting on a load that
    * is already running. It finishes with the volume stream, the ad, the display rotation and the
    * default toolbar colors.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      // set up for custom broadcasts
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

      // set the title
      setToolbarTitle(R.string.Radio191277_activity_title);

      // The control stub is given the radio controls layout before it is inflated; if inflation
      // gives nothing, the stub is hidden.
      ViewStub s = (ViewStub) findViewById(R.id.music_controls);
      if (s != null) {
         s.setLayoutResource(R.layout.radio_controls);
         s.setInflatedId(-1);

         View v = s.inflate();
         if (v == null) {
            s.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);

      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);

      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      if (stopButton == null)
         stopButton = (ImageButton) findViewById(R.id.stop);

      if (stopButton != null)
         stopButton.setOnClickListener(this);

      // setup recycler view
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The RecyclerView must exist in the content layout, because its methods are called without
      // a null check.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // default the app name id if not set already
      if (appNameId == -1) {
         // Resolved once per instance, so a value assigned before onCreate is kept.
         appNameId = AppInfo.getAppNameId(this);
      }

      // restore saved state
      boolean haveTrackInfo = false;

      // Track-info fields are restored so a dialog that was open or loading can be rebuilt.
      // haveTrackInfo becomes true if the dialog was showing or a lookup was pending, and that
      // forces a zero max age on the reload below.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         haveTrackInfo = showingTrackInfo;

         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // The item whose lookup was in progress comes back as a Parcelable.
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null) {
            haveTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         // The restored title goes back onto the screen at once.
         if (statusText != null)
            setTrackTitle(statusText);

         // These flags restore the refresh action and any spinner deferred until the menu exists.
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // check if intent holds a new track to play
      boolean fromNotification = false;

      final Intent intent = getIntent();
      if (intent != null) {
         // The intent's track is ignored on recreation, so a rotation does not restart playback.
         // Plain auto-start is likewise allowed only on a fresh launch that did not come from a
         // notification.
         autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // work out if we can start auto-play
      autoStartPending = !(savedInstanceState != null || fromNotification);

      // unless the playlist manager is already loading
      if (!Radio191277_PlaylistManager.isLoading(this)) {

         // When the manager is already loading, no second request is sent; the running load
         // reports back through its broadcasts.
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio191277_track_types,
               R.array.Radio191277_track_files);

         if (playlistExpandable) {
            // request the playlist from disk
            needRefreshAction = true;

            // A max age of 0 is used when track info is involved; otherwise a stored list up to
            // one day old (86,400,000 ms) is accepted.
            long maxAge;
            if (showingTrackInfo || haveTrackInfo) {
               maxAge = 0;
            }
            else {
               maxAge = 24 * 60 * 60 * 1000; // max age = 1 day in msecs
            }
            loadPlaylist(maxAge);
         }
         else {
            // no automatic playlist, so can build static list here
            Playlist.PlaylistExpander x = new Playlist.PlaylistExpander(this);
            // The static path builds the playlist synchronously from the four resource arrays,
            // with the same path, source, modes and id as an expanded list, and shows it
            // immediately.
            x.path = "Radio191277/radio_playlist_682680_666623_191277";
            Playlist.PlaylistExpander y = x.withResources(this,
                  R.array.Radio191277_track_files,
                  R.array.Radio191277_track_titles,
                  R.array.Radio191277_track_descriptions,
                  R.array.Radio191277_track_types);
            y.source = Playlist.PlaylistSource.AUTOMATIC;
            y.shuffleMode = getPlaylistMode();
            y.repeatMode = Playlist.RepeatMode.OFF;
            y.id = this.getClass().getName();

            this.playlist = y.build();

            refreshList();
         }
      }
      else {
         // A fresh start computes expandability here; a recreated instance already restored both
         // flags from the saved state.
         if (savedInstanceState == null) {
            needRefreshAction = Playlist.isExpandable(this,
                  R.array.Radio191277_track_types,
                  R.array.Radio191277_track_files);
            playlistExpandable = needRefreshAction;
         }

         // An expansion already in progress gets its spinner, which is deferred until the menu
         // exists if necessary.
         if (Radio191277_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // adjust for volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // The content ad is loaded into its layout during creation; onDelayedAdLoad repeats this
      // later.
      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // get the display
      final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         // A missing display leaves lastRotation at -1.
         lastRotation = display.getRotation();
      }

      // set up the theme controls
      applyToolbarTheme(-1);
   }

   /**
    * Shows pause and hides play only when the caller reports playing and the service is playing
    * this playlist; in every other case play shows and pause hides. For example, true while the
    * service plays another list still shows play.
    */
   private void updatePlayPauseButtons(boolean isPlayingThisPlaylist) {

      boolean isPlaying = isPlayingThisPlaylist && isPlayingThisPlaylist();

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);

      if (playButton != null) {
         playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);

      if (pauseButton != null) {
         pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Devices with a phone type other than NONE count as having telephony, and so does a missing
    * TelephonyManager. Used to gate ringtone setting and the ringtone menu item.
    */
   private boolean hasTelephony() {
      // TelephonyManager provides system details
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * The list position and playback state are saved on every pause, so they survive even if the
    * process is killed later.
    */
   @Override
   protected void onPause() {
      // call the base class
      super.onPause();

      savePlaybackState();

      // reset the config changing flag
      configChanging = false;
   }

   /**
    * Only expandable playlists are re-synced after the activity returns from being stopped. If the
    * manager reports EXPANDED, a fresh expand is started. If it reports SAVED, the stored list is
    * reloaded with the one-day limit. Any other status leaves the list as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdHelper.resume();
         PlaylistStatus status = Radio191277_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            refreshPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000);
         }
      }
   }

   @Override
   protected void onStart() {
      super.onStart();

      // update the player type
      playerMode = PodcastPreferences.getPlayerType(this);

      // Both services are bound together under one guard, so the cache service is rebound only
      // when the audio service is.
      final boolean needBind = !serviceBound && !serviceBindRequested;

      if (needBind) {

         // The flag is set before bindService, so a second onStart before the connection arrives
         // does not bind again.
         serviceBindRequested = true;
         final Intent i = new Intent("com.mivorio.dev666623.app682680.audio.action.START",
               null, this, AudioService.class);

         // The same player type value the activity assigns to audioService.playerType elsewhere.
         i.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);

         // Bind to AudioService
         bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
         // The cache binding needs no extras; its connection callback selects the cache files.
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      final IntentFilter filter;
      // Each receiver is registered only when its field is null, which onStop restores.
      // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this app
      // arrive.
      if (audioServiceReceiver == null) {
         // Listen for broadcasts
         filter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }

      if (playlistManagerReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191277.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.mivorio.dev666623.app682680.Radio191277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.mivorio.dev666623.app682680.Radio191277.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.mivorio.dev666623.app682680.Radio191277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.mivorio.dev666623.app682680.Radio191277.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }

      // After a fresh create the service reference is null, so this does nothing and
      // onServiceConnected repeats the refresh once the service is bound.
      refreshPlaybackUi();
   }

   /**
    * Brings the title, time, progress updater and play/pause buttons up to date with the service.
    * It does nothing unless the service is bound and playing this playlist.
    */
   private void refreshPlaybackUi() {

      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.hasCurrentTrack()) {

            // set title from the player if wasn't already showing a message
            if (trackTitleView == null) {
               // A null title view means it was reset by onStop or playTrack, so the service's
               // text is fetched again. A title view that is still held keeps any message already
               // shown.
               setTrackTitle(audioService.getNowPlayingText());
            }

            // update the current position
            int position = audioService.getPosition();
            // -1 from the service means no position and is shown as 0:00.
            setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            // and start the progress updater
            if (audioService.isPlaying() && timeCurrentView != null)
               timeCurrentView.postDelayed(progressUpdater, 1000L);
         }
         else {
            // audio service is not active
            setCurrentTimeText("0:00");
         }

         // update play pause buttons to match service playing state
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   @Override
   protected void onRestoreInstanceState(final Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Saves the lookup item, track-info texts, refresh flags and title under the keys onCreate
    * reads. The dialog's scroll offset is read from its scroll view only while the dialog is
    * showing; otherwise the last stored offset is written.
    */
   @Override
   public void onSaveInstanceState(final Bundle outState) {

      // pass it on to the system
      super.onSaveInstanceState(outState);

      if (pendingTrackItem != null)
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);

      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset goes into the bundle only when the dialog and its scroll view both
      // exist.
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               this.trackInfoScrollY = scrollView.getScrollY();
               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      // The title text is saved so onCreate can show it again before the service reconnects.
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
    * the cache service and then the audio service, unregisters all three receivers, drops cached
    * view references and stops the spinner.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // update the playlist file if it is expandable
      if (playlistExpandable) {
         if (!Radio191277_PlaylistManager.isSaving(this)) {
            savePlaylist();
         }
      }

      // The sync task is cancelled before its service is unbound, and its loop stops at the next
      // item.
      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if (cacheBound) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }

      // Resetting serviceBindRequested together with serviceBound lets the next onStart bind
      // again.
      if (serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBindRequested = false;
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

      // ensure the UI elements have lost their handles to these views
      this.trackTitleView = null;
      // With both references null, the next updates look the views up again; a null title view
      // also makes refreshPlaybackUi take the title from the service.
      this.seekBar = null;

      // The refresh action is reset on every stop.
      stopRefreshAnimation();
   }

   /**
    * Found lazily by setTrackTitle. It is set to null on purpose in onStop and playTrack, which
    * tells refreshPlaybackUi to reload the title from the service.
    */
   private TextView trackTitleView;

   /**
    * statusText is stored even when the view cannot be found, so the title survives into the saved
    * state.
    */
   private void setTrackTitle(String trackTitle) {
      statusText = trackTitle;

      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(trackTitle);
   }

   /**
    * The time view is looked up on first call and then reused by the blink timer and the progress
    * updater.
    */
   private void setCurrentTimeText(String time) {

      if (timeCurrentView == null)
         timeCurrentView = (TextView) findViewById(R.id.time_current);

      if (timeCurrentView != null)
         timeCurrentView.setText(time);
   }

   /**
    * Shows the current playlist, restores the saved scroll position and then runs any pending
    * auto-play. Both this method and onServiceConnected perform the auto-play check, so whichever
    * of the playlist and the service arrives second starts it.
    */
   private void refreshList() {
      if (recyclerView == null)
         return;

      // The first call creates the adapter with this activity as its listeners; later calls only
      // swap the playlist into the existing adapter.
      if (recyclerView.getAdapter() == null) {
         // setup new audio adapter
         AudioListAdapter model = new AudioListAdapter(this,
               this, this, this.playlist, R.layout.audio_list_row_radio191277);

         recyclerView.setAdapter(model);
      }
      else {
         AudioListAdapter a = (AudioListAdapter)recyclerView.getAdapter();
         if (a != null) {
            a.setPlaylist(playlist);
         }
      }

      // restore the list position
      SharedPreferences p = getPreferences(MODE_PRIVATE);

      if (p != null) {
         // The saved listIndex, 0 by default, is applied even when the new list is shorter,
         // through scrollToPosition.
         int index = p.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }

      // Auto-play needs both a list and a bound service; without either, the pending flags stay
      // set for the other path to use.
      if (playlist != null && audioService != null) {
         if (this.autoPlayTrackIndex >= 0) {

            // auto start on a specific track
            boolean differentPlaylist = !playlist.matches(audioService.getPlaylist());

            // For example, a stopped service with autoPlayTrackIndex 5 plays row 5, while a
            // service playing another list is left alone and the index is still cleared.
            if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
               playTrack(autoPlayTrackIndex);
            }

            // only do this once
            this.autoPlayTrackIndex = -1;
         }
         else {
            // Returning here skips clearing autoStartPending, which is already false.
            if (!autoStartPending)
               return;

            boolean differentPlaylist = !playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
               playTrack(0);
            }
         }

         // flag no longer waiting to auto-start
         autoStartPending = false;
      }
   }

   /**
    * Sets the playlist's current index, takes the item for that row from the adapter and stops if
    * there is none. It then gives the service the playlist and sends its play action with
    * TRACK_INDEX. The index on the playlist is changed even when the row has no item.
    */
   private void playTrack(int position) {

      // set the track index
      if (playlist != null)
         playlist.setCurrentIndex(position);

      // The item comes from the adapter rather than the playlist, so the row shown and the index
      // sent refer to the same list.
      AudioListAdapter a = (AudioListAdapter)recyclerView.getAdapter();
      AudioItem item = (a != null) ? a.getItem(position) : null;
      if (item == null)
         return;

      // start the play action
      if (audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);

         // Playback is started through startService with the service's own play action, not by
         // calling a method on the bound service.
         final Intent i = new Intent(audioService.getPlayAction(),
               null, this, audioService.getClass());

         i.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
         startService(i);

         // Clearing the title view makes the next refreshPlaybackUi take the new title from the
         // service.
         trackTitleView = null;

         // A missing binding is repaired using the play intent itself; the connection callback
         // then refreshes the controls.
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Routes the control buttons by view id. Play, pause and stop become service actions whose
    * results arrive as broadcasts. Previous and next go to the service when it plays this list,
    * and otherwise move the local current index. The shuffle and repeat indicators cycle their
    * modes with a toast.
    */
   @Override
   public void onClick(final View view) {
      if (view == null)
         return;

      if (view.getId() == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            final Intent i = new Intent(audioService.getPlayAction(),
                  null, this, audioService.getClass());

            // Play resumes at the playlist's current index, or at 0 with no playlist, and does not
            // call playTrack, so the title view is not reset.
            i.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            i.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);

            startService(i);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (view.getId() == R.id.pause) {
         if (audioService != null) {

            startService(new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass()));

            // updating of buttons is in the receiver
         }
      }
      else if (view.getId() == R.id.stop) {
         if (audioService != null) {

            startService(new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass()));

            // updating of buttons is in the receiver
         }
      }
      else if (view.getId() == R.id.prev) {

         // A true result also guarantees audioService is non-null for the call below.
         if (isPlayingThisPlaylist()) {
            // pass to the audio service
            startService(new Intent(audioService.getPreviousAction(),
                  null, this, audioService.getClass()));
         }
         else {
            // With the service idle or on another list, only the highlighted row moves, and the
            // list is redrawn to show it.
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter a = recyclerView.getAdapter();
               if (a != null) {
                  a.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }

      }
      else if (view.getId() == R.id.next) {

         if (isPlayingThisPlaylist()) {
            // pass to the audio service
            startService(new Intent(audioService.getNextAction(),
                  null, this, audioService.getClass()));
         }
         else {
            if (playlist != null) {
               playlist.advance(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter a = recyclerView.getAdapter();
               if (a != null) {
                  a.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (view.getId() == R.id.indicator_shuffle) {

         // Any mode other than SEQUENTIAL counts as shuffled and switches back to SEQUENTIAL.
         if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (view.getId() == R.id.indicator_repeat) {

         Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

         // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
         // playlist counts as OFF, so the first press selects ONE_TRACK.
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
    * Fills a row's context menu. The menu item id is the row position, so onContextItemSelected
    * knows the row, and the group id selects the action: 6 track info, 1 ringtone, 2 notification,
    * 3 alarm, 4 share.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for rows that have an item; other rows get the generic
            // header.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone item also needs telephony, matching the check in setSoundForTrack.
         if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Dispatches row menu choices by group id, using the item id as the row position. Every group
    * handled here returns true, even when its preconditions fail and nothing happens, so those
    * selections never reach the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      // -1 is not a row position, so such items go straight to the base class.
      if (itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }

      int groupId = menuItem.getGroupId();
      // Track info records the item and opens progress dialog 3; its onPrepareDialog starts the
      // lookup.
      if (groupId == 6) {
         // track info
         if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
               item.type.isLiveStream();
               pendingTrackItem = item;
               showDialog(3);
            }
         }
         return true;
      }

      switch (groupId) {
         case 1:
            if (ringtoneMenuEnabled) {
               // Sound setting checks write-settings access first, then moves to the
               // storage-permission step; each step stores the pending code and row.
               if (canWriteSettings())
                  setSoundWithPermission(CODE_SET_RINGTONE, itemId);
               else
                  requestWriteSettingsPermission(CODE_SET_RINGTONE, itemId);
               return true;
            }
            return true;
         case 2:
            if (notificationMenuEnabled) {
               if (canWriteSettings())
                  setSoundWithPermission(CODE_SET_NOTIFICATION, itemId);
               else
                  requestWriteSettingsPermission(CODE_SET_NOTIFICATION, itemId);
               return true;
            }
            return true;
         case 3:
            if (alarmMenuEnabled) {
               if (canWriteSettings())
                  setSoundWithPermission(CODE_SET_ALARM, itemId);
               else
                  requestWriteSettingsPermission(CODE_SET_ALARM, itemId);
               return true;
            }
            return true;
         case 4:
            if (shareMenuEnabled) {
               // The share intent is built only for a valid item; a missing playlist or item shows
               // a toast and nothing is started.
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem item = playlist.getItem(itemId);
                  if (item != null) {
                     String shareMessage = buildNowPlayingText(item);
                     if (shareMessage.length() == 0)
                        shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
                  return true;
               }
            }
            return true;
         // Download then play: the play intent is wrapped in a PendingIntent and handed to the
         // download, so playback is started by the download step rather than immediately here. It
         // is sent through the bound cache service, or otherwise as a DOWNLOAD intent to the
         // service. Non-downloadable items and live streams are skipped.
         case 11:
            // download and play
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  // Each PendingIntent gets its own IdGenerator request code, because
                  // PendingIntents that differ only in extras would otherwise be treated as the
                  // same one.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = item.title;
                  Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY",
                        null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio191277_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
                  }
                  // A PendingIntent to reload the saved playlist file travels with the play
                  // intent.
                  Intent loadIntent = Radio191277_PlaylistManager.createLoadIntent(this, "Radio191277_playlist.json");
                  playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  // A null PendingIntent means playback cannot be triggered later, so no download
                  // is started.
                  PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (service == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
                  // A bound cache service takes the call directly; otherwise the same request goes
                  // out as an intent with the autoplay flag and the play PendingIntent.
                  if (audioCacheService != null) {
                     audioCacheService.download(item.uri, false, true, service);
                  }
                  else {
                     Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
                     downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", service);
                     startService(downloadIntent);
                  }
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  return true;
               }
            }
            return true;
         case 12:
            // download only
            if (playlist != null) {
               // Download only: downloadable, non-stream items are queued on the bound cache
               // service, or requested through a DOWNLOAD intent with autoplay false.
               AudioItem item = playlist.getItem(itemId);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.queueDownload(item.uri);
                     return true;
                  }
                  Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                  return true;
               }
            }
            return true;
         case 13:
            // Cancelling a download needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null) {
                  audioCacheService.cancelDownload(item.uri);
                  return true;
               }
            }
            return true;
         // Both groups simply play the row, the same as a tap on it.
         case 14:
         case 15:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
         // Pause and stop act only when the chosen row is the current track of the list the
         // service is playing; other rows are ignored.
         case 16:
            if (audioService != null && playlist != null
                  && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               return true;
            }
            return true;
         case 17:
            if (audioService != null && playlist != null
                  && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               return true;
            }
            return true;
         // Resets a track's saved progress to 0. When the row is the one playing, playback is
         // stopped first. The list is redrawn only if something changed.
         case 18:
            if (audioService != null && playlist != null) {
               boolean changed = false;
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  audioService.stopPlayback();
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                  }
                  changed = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter a = recyclerView.getAdapter();
                  if (a != null) {
                     a.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            return true;
         // Removes a track's cached file through the bound cache service, or through a DELETE
         // intent when the service is not bound.
         case 19:
            // delete from the cache
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCachedFile(item.uri);
                     return true;
                  }
                  Intent deleteIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
                  startService(deleteIntent);
                  return true;
               }
            }
            return true;
         default:
            return super.onContextItemSelected(menuItem);
      }
   }

   /**
    * Inflated again each time dialog 2 is created; onPrepareDialog fills it, and
    * onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * True while the track info dialog is open; the OK button and cancel clear it. It is saved and
    * restored across recreation.
    */
   boolean showingTrackInfo;

   /**
    * Restored from saved state. A live stream whose URI equals this value is not queried again and
    * gets empty info (see isNewHtml).
    */
   volatile String lastBadHtml;
   /**
    * These texts back the sections of dialog 2 and are saved and restored so the dialog can be
    * rebuilt after recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoDescription;
   String trackInfoYear;
   String trackInfoShoutcast;

   /**
    * The running lookup, cancelled when the progress dialog is cancelled or the activity is
    * destroyed, and cleared by showTrackInfo.
    */
   TrackInfoTask trackInfoTask;
   /**
    * The item whose info is being fetched. It survives recreation through the saved state, and its
    * presence makes onCreate reload the playlist with a zero max age.
    */
   AudioItem pendingTrackItem;

   /**
    * Always returns "radio_event", since "Radio" is lowercased before the suffix is added.
    */
   private static String getAnalyticsEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Negative positions are ignored; any other row is played through playTrack.
    */
   @Override
   public final void onItemClick(final int position) {
      if (position < 0)
         return;

      playTrack(position);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * True for a non-null URI that differs from lastBadHtml. A null URI counts as not new, so it
    * skips the stream lookup.
    */
   private boolean isNewHtml(final String html) {
      return (html != null && !html.equals(lastBadHtml));
   }

   /**
    * Copies lookup results into the dialog fields. With real stream info, the title gains the
    * current song after a blank line, and the status text lists online or offline state, listener
    * counts, the listener peak and maximum, and the bitrate, one per line. Artist, album and year
    * are always blank, so the dialog hides those sections. The description always comes from the
    * item.
    */
   private void fillTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
      String html;

      // Comparing by reference against TrackInfo2.empty() treats the shared empty value as no
      // info.
      if (trackInfo != null && trackInfo != TrackInfo2.empty()) {

         String crlf = System.getProperty("line.separator");

         // For example, item title "Station" and song "Tune" give "Station", two line separators,
         // then "Tune"; an empty song title leaves just "Station".
         trackInfoTitle = trackInfo.getSongTitle().length() > 0
               ? item.title + crlf + crlf + trackInfo.getSongTitle()
               : item.title;

         // A non-zero status selects the online text, and zero selects offline.
         html = trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
         html = html + crlf + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
         html = html + crlf + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
         html = html + crlf + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
         html = html + crlf + getString(R.string.metadata_bitrate, trackInfo.bitrate);
      }
      else {
         trackInfoTitle = item.title;
         html = "";
      }

      trackInfoShoutcast = html;

      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Called with the lookup result. The task and item are cleared at once; the dialog work is
    * posted to the handler so it runs on the main thread. It closes progress dialog 3, fills the
    * fields, resets the scroll, marks the dialog as showing and opens info dialog 2.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
      // done, no need to track it now
      this.trackInfoTask = null;
      this.pendingTrackItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed rather than dismissed, so a later showDialog(3)
               // creates a new one and starts a new lookup.
               removeDialog(3);

               // store for when recreate dialog on orientation change
               fillTrackInfo(item, trackInfo);

               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(2);

               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Builds the track info dialog around a newly inflated view; the OK button and cancel both mark
    * it as no longer showing.
    */
   private Dialog onCreateTrackListDialog() {
      this.trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);

      return new AlertDialog
            .Builder(this)
            .setTitle(R.string.track_info_title)
            .setView(this.trackInfoView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, final int which) {
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            })
            .create();
   }

   /**
    * Creates the two managed dialogs: id 2 is the track info view and id 3 the indeterminate
    * progress shown during a lookup. Other ids go to the base class.
    */
   @Override
   protected Dialog onCreateDialog(int id) {

      switch (id) {
         case 2:
            return onCreateTrackListDialog();

         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops any running lookup, forgets the item and
            // removes the dialog, so the next request starts fresh.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;

                     pendingTrackItem = null;

                     removeDialog(3);
                  }
               }
            });
            return progressDialog;

         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Runs every time a managed dialog is shown. For dialog 2 it fills each section from the stored
    * texts; for dialog 3 it starts the lookup suited to the pending item.
    */
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case 2:
            // Each section is shown with its heading and divider when its text is non-empty, and
            // all three are hidden otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {

               // An empty title falls back to the "no title" label, so the title line is never
               // blank.
               TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
               if (tv != null) {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                     tv.setText(trackInfoTitle);
                  else
                     tv.setText(getString(R.string.track_has_no_title));

               }

               View hView;
               View line;

               hView = this.trackInfoView.findViewById(R.id.artist_heading);
               line = this.trackInfoView.findViewById(R.id.artist_line);
               tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (hView != null)
                     hView.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null) {
                     tv.setText(trackInfoArtist);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (hView != null)
                     hView.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }

               hView = this.trackInfoView.findViewById(R.id.album_heading);
               line = this.trackInfoView.findViewById(R.id.album_line);
               tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (hView != null)
                     hView.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null) {
                     tv.setText(trackInfoAlbum);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (hView != null)
                     hView.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }

               hView = this.trackInfoView.findViewById(R.id.year_heading);
               line = this.trackInfoView.findViewById(R.id.year_line);
               tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (hView != null)
                     hView.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null) {
                     tv.setText(trackInfoYear);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (hView != null)
                     hView.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }

               hView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
               line = this.trackInfoView.findViewById(R.id.shoutcast_line);
               tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (hView != null)
                     hView.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null) {
                     tv.setText(trackInfoShoutcast);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (hView != null)
                     hView.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }

               hView = this.trackInfoView.findViewById(R.id.description_heading);
               line = this.trackInfoView.findViewById(R.id.description_line);
               tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);

               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (hView != null)
                     hView.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null) {
                     tv.setText(trackInfoDescription);
                     tv.setVisibility(View.VISIBLE);

                     // try to set it to the saved value
                     final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                     // The scroll is applied in a posted runnable, after the view has been laid
                     // out, so the restored offset can take effect.
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public final void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }

                  }
               }
               else {
                  if (hView != null)
                     hView.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }
            }
            break;

         case 3:
            // Live streams use a stream query unless their URI matches lastBadHtml. Asset files
            // are read through an AssetFileDescriptor, and other files through a remote query.
            // Each task reports back through a callback that holds this activity and the item.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
               // A stream URI already known as lastBadHtml skips the network and shows empty info
               // at once.
               if (item.type.isLiveStream()) {
                  // stream

                  if (isNewHtml(item.uri)) {
                     this.pendingTrackItem = item;
                     StreamInfoTask streamTask = new StreamInfoTask(new TrackLoadListener15(this, item));
                     this.trackInfoTask = streamTask;
                     streamTask.execute(new String[] { item.uri });
                  }
                  else {
                     // treat as empty shoutcast
                     showTrackInfo(item, TrackInfo2.empty());
                  }
               }
               else {
                  // file
                  this.pendingTrackItem = item;
                  TrackInfoCallback listener = new TrackInfoCallback16(this, item);
                  // Assets are opened relative to the playlist folder. For example, folder "music"
                  // and URI "a.mp3" open "music/a.mp3"; an empty or missing folder uses the URI
                  // alone.
                  if (item.isAsset()) {
                     AssetInfoTask assetTask = new AssetInfoTask(listener);
                     this.trackInfoTask = assetTask;
                     try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                           fileName = folder + "/" + fileName;

                        AssetFileDescriptor file = this.getAssets().openFd(fileName);

                        assetTask.execute(new AssetFileDescriptor[] { file });
                     }
                     catch (IOException e) {
                        // When the asset cannot be opened, the task and item are cleared and a
                        // runnable is posted in place of the lookup result.
                        e.printStackTrace();
                        // could not read file
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                           handler.post(new RadioRunnable17(this, item));
                        }

                     }
                  }
                  else {
                     // Non-asset files are handed to a remote lookup by URI.
                     RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                     this.trackInfoTask = remoteTask;
                     remoteTask.execute(new String[] { item.uri });
                  }
               }
            }
            else {
               // With no pending item there is nothing to look up, so the progress dialog is
               // removed at once and a toast says so.
               if (handler != null) {
                  handler.post(new RadioRunnable18(this));
               }
            }
            break;

         default:
            break;
      }
   }

   /**
    * The analytics title is the same string resource used for the toolbar title.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio191277_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * The list of parent class names comes from a string array resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Delegates to the shared static checker.
    */
   @Override
   protected boolean isParentReachable() {
      return reachabilityChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Lets the base class run first, then loads the content ad again into the same layout used in
    * onCreate.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Supplies audio_main as the content layout.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
}
