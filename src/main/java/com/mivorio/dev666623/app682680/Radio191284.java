/*
 * Shows a radio playlist as a scrolling list with play, pause and stop controls, and drives a
 * bound playback service and a bound cache service through start intents and direct calls. The
 * playlist is either built at once from resource arrays or requested from a separate playlist
 * manager service, which loads a saved JSON copy or expands one; the result arrives as a local
 * broadcast that PlaylistManagerReceiver installs. onStart binds both services and registers three
 * local broadcast receivers, and onStop unbinds and unregisters them again, so service broadcasts
 * reach the UI only between those calls. Per-track context menu entries set a sound after a
 * two-step permission check, share a track, show track information through a progress dialog and a
 * background task, or control caching.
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

public class Radio191284
    extends MivorioActivity
    implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;

    // Binding for the audio playback service
    private AudioService audioService;
    /**
     * True once the playback connection has delivered the service. It is cleared in onStop after
     * unbinding and in onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so that a second onStart before the connection arrives does not
     * bind again. onStart binds only when both flags are false, and onStop resets this flag only
     * on the path where serviceBound was true.
     */
    private boolean serviceBinding = false;

    // Binding for the audio cache service
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection when the cache service connects. onStop unbinds cacheConnection only
     * when this is true, then clears it.
     */
    private boolean cacheBound;

    /**
     * Each receiver field is non-null only while its receiver is registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null, so repeated start and stop cycles never register a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts stay inside this app's process; every receiver in this class is registered
     * and unregistered through this one manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Resource id of the application name, used for the fallback share text when no track text is
     * available. It is looked up once in onCreate while it still holds -1.
     */
    int appNameId = -1;

    /**
     * Cached lookup of the track title view. onStop and playTrack set it back to null, and
     * refreshPlaybackUi writes the now-playing title only while it is null, so resetting it is
     * what lets a new title appear after a track change.
     */
    private TextView titleView = null;
    /**
     * Last text given to setTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText = null;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * The activity's own playlist. It stays null until onCreate builds it or the playlist manager
     * delivers one, and it can be swapped for the service's matching copy in onServiceConnected,
     * so code must not keep an older reference to it.
     */
    private Playlist playlist;

    /**
     * Background task that reconciles cache states with files on disk. It is started whenever the
     * cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    // The request code of a pending permission request
    private int permissionRequestCode = -1;

    // The track index belonging to the pending permission request
    private int pendingTrackIndex = -1;

    /**
     * Records the request and then either asks for storage permission or applies the sound at
     * once. Request codes 1, 2 and 3 mean ringtone, notification and alarm, the same codes used as
     * context menu groups. When permission must be asked, the answer comes back in
     * onRequestPermissionsResult, which reads pendingTrackIndex, so these two fields must be set
     * before the request. Every way out of a request resets both fields to -1.
     */
    private void handleSoundRequest(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // This is true when the user has already denied the permission once, so an explanation
            // dialog with yes and no buttons is shown before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The listener runs after handleSoundRequest has returned,
                                        // so it reads the stored request code rather than the
                                        // parameter.
                                        ActivityCompat.requestPermissions(Radio191284.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    // Any button other than yes ends the request the same way the
                                    // no button does.
                                    default:

                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
        }
        else
        {
            // The permission is already granted, so no callback will follow and the sound is
            // applied here. Example: requestCode 2 with trackIndex 4 sets track 4 as the
            // notification sound.
            switch (requestCode)
            {
                case 1:

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:

                    break;
            }
            // Clears the pending request because it is complete; a later onActivityResult or
            // permission result must not apply it again.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Together these flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. With the values set here, only the share entry is added, and
     * selections in groups 1 to 3 just return true without acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * When true, the toolbar share action is always shown as an icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;

    /**
     * True when the playlist comes from the playlist manager rather than being built directly in
     * onCreate. Only then does onStop save it and onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept; it is set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Records that a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu applies the spinner once the item has been found.
     */
    private boolean refreshInProgress;
    /**
     * True only for a fresh launch that did not come from a notification; it makes the first track
     * start once both the playlist and the service are ready.
     */
    private boolean autoPlayPending;
    private MenuItem refreshItem;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;


    /**
     * Encodes the action as the menu group id and the track position as the item id, and
     * onContextItemSelected decodes both. Example: long-pressing row 5 with sharing enabled adds
     * an item with group 4 and id 5. Invalid positions and a missing playlist produce an empty
     * menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
            return;

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // A ringtone entry is offered only on devices that hasPhoneService accepts, so tablets
            // without telephony do not see it.
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }


    /**
     * Writing system settings needs a separate user grant only from API 23 on; earlier versions
     * grant it with the manifest, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * A device counts as phone-capable unless its phone type is PHONE_TYPE_NONE; a missing
     * TelephonyManager is also treated as phone-capable.
     */
    private boolean hasPhoneService() {
        // Devices without telephony cannot use a ringtone
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Stores the pending request and asks the user to open the system screen that grants
     * write-settings access. That screen is started with request code 50, and onActivityResult
     * uses the stored code and index to continue into handleSoundRequest once access is granted,
     * which in turn checks the storage permission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen open directly on this
                                // app's entry instead of the full list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:

                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:

                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }


    /**
     * Builds the name from the activity type; for example "Radio" becomes "radio_event".
     */
    private static String analyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * The title and type below identify this screen to the base class's analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio191284_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }


    /**
     * Returning false leaves the window colour to the theme instead of having the base class
     * manage it.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    /**
     * The resource array lists the class names the base class may treat as parents of this
     * activity.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    /**
     * Delegates to the shared static checker for the "material" theme variant.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If access was granted, the stored sound request moves on to
     * the storage-permission step; otherwise it is dropped. Every result, including this one, is
     * still passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system's write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both values must still be set; a dialog cancelled in the meantime has already
                // reset them to -1, and then nothing is resumed.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    handleSoundRequest(permissionRequestCode, pendingTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Codes 1, 2 and 3 match the ones passed to requestPermissions in handleSoundRequest.
     * pendingTrackIndex is read before the reset at the end, which runs for every code, including
     * codes that are passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Dispatches taps on the playback control buttons and the shuffle and repeat indicators by
     * view id; every branch returns after handling its view.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                // Playing needs the bound service. The activity's playlist is handed over first so
                // that the service plays this list, and then the play action is sent with the
                // current index, or 0 when there is no playlist, and player type 3.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }

            // Pause and stop are sent as start intents carrying the service's own action strings
            // and are ignored while the service is not bound.
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            if (id == R.id.prev)
            {
                // If this playlist is playing, have the service handle this.
                // Otherwise, just reposition the playlist.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // With nothing playing from this list, only the list's current index moves,
                    // and the adapter is refreshed so that the highlighted row follows it.
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // MANUAL marks the step as user-driven, which Playlist.advance may treat
                        // differently from automatic advancing at the end of a track.
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL. setPlaylistMode also stores the choice and shows the toast.
            if (id == R.id.indicator_shuffle)
            {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }

            if (id == R.id.indicator_repeat)
            {
                // Each tap moves from the playlist's current mode to the next one in the cycle.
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
                return;
            }
        }
    }


    /**
     * The item id carries the track position set in onCreateItemContextMenu, and the group id
     * selects the action. An item id of -1 carries no position, so such items go to the base
     * class. Cases that break fall through to the final return true, so every handled group
     * consumes the selection even when its guards stopped it; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int id = item.getGroupId();

        AudioItem ai;

        switch(id)
        {
            case 1:

                // Set as ringtone
                if (ringtoneMenuEnabled)
                {
                    // Sound changes pass two gates in order: write-settings access, requested
                    // through the settings screen when missing, and then the storage permission
                    // inside handleSoundRequest.
                    if(canWriteSettings())
                    {
                        handleSoundRequest(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;

            case 2:

                // Set as notification
                if (notificationMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        handleSoundRequest(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;

            case 3:

                // Set as alarm
                if (alarmMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        handleSoundRequest(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;

            case 4:

                // Share
                if (shareMenuEnabled)
                {
                    // Shares the selected track's description as plain text through the system
                    // chooser. A missing playlist or item shows an error toast, and then no
                    // activity is started.
                    Intent i = null;
                    if (playlist != null)
                    {
                        AudioItem indexedItem = playlist.getItem(index);
                        if (indexedItem != null)
                        {
                            String text = buildNowPlayingText(indexedItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (i != null)
                    {
                        startActivity(i);
                        return true;
                    }
                }
                break;

            // Downloads the track and starts playing it once the file is cached. The play request
            // is wrapped in a PendingIntent that the cache service fires after the download. It
            // names this playlist and track, and it carries a nested PendingIntent that loads the
            // saved playlist file, so playback can be set up even if this activity is gone by
            // then.
            case 11:
            {
                // Download and play afterwards
                if (playlist == null)
                    break;

                ai = playlist.getItem(index);
                // Live streams and items that are not downloadable cannot be cached, so nothing is
                // requested for them.
                if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream())
                    break;

                // A fresh request code from IdGenerator keeps this PendingIntent from being
                // matched to, and replaced by, an earlier one built from an equal intent.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = ai.title;

                Intent serviceIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null,
                        this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null)
                    serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", currentPlaylist.id);
                serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio191284_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);

                Intent loadIntent = Radio191284_PlaylistManager.createLoadIntent(this, "Radio191284_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                if (pendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                            .show();
                    return true;
                }

                // A bound cache service is called directly; otherwise the same request goes out as
                // a DOWNLOAD intent with AUTOPLAY set and the PendingIntent attached, which also
                // starts the cache service.
                if (cacheService != null) {
                    cacheService.download(ai.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", ai.uri);
                    downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", pendingIntent);

                    startService(downloadIntent);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Queues a download without playing afterwards; the unbound fallback sends AUTOPLAY
            // false and no play intent.
            case 12:
            {
                if (playlist == null)
                    break;
                ai = playlist.getItem(index);
                if (ai == null)
                    break;
                if (!ai.isDownloadable() || ai.type.isLiveStream())
                    break;

                // Queue download
                if (cacheService != null)
                {
                    cacheService.queueDownload(ai.uri);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", ai.uri);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            // Cancelling a download needs the bound cache service; there is no intent fallback for
            // it.
            case 13:

                if (playlist == null || cacheService == null)
                    break;
                ai = playlist.getItem(index);
                if (ai == null)
                    break;
                cacheService.cancelDownload(ai.uri);
                break;

            case 14:
            case 15:

                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the selected row is
            // its current track. Auto-start is switched off so that the service does not resume by
            // itself.
            case 16:    // Pause
            {
                if (audioService == null || playlist == null)
                    break;

                if (!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(index))
                    break;

                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent16 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent16);
                break;
            }

            case 17:    // Stop
            {
                if (audioService == null || playlist == null)
                    break;

                if (!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(index))
                    break;

                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent17 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent17);
                break;
            }

            // Resets the saved play position of the selected track to 0. If the track is the
            // current one in the service's matching playlist, playback is also stopped so that the
            // next play starts from the beginning. Example: a track that is not current and no
            // bound cache service changes nothing, and no refresh happens.
            case 18:    // Reset
            {
                if (audioService == null || playlist == null)
                    break;

                boolean refresh = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Have the player restart at the beginning of the selected track
                    audioService.stopPlayback();
                    if (cacheService != null)
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
                    refresh = true;
                }
                else
                {
                    if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        refresh = true;
                    }
                }
                if (refresh)
                {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            }

            // Deletes the cached copy of the track, directly when the cache service is bound and
            // otherwise through a DELETE intent.
            case 19:
            {
                if (playlist == null)
                    break;
                ai = playlist.getItem(index);
                if (ai == null)
                    break;

                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(ai.uri);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", ai.uri);
                    startService(intent);
                }
                break;
            }

            // Only stores the item and opens progress dialog 3; the fetch itself starts in
            // onPrepareDialog, which reads pendingItem.
            case 6:
            {
                // Track information
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Builds the controls, restores saved dialog and refresh state, works out auto-play from the
     * launch intent, and then gets the playlist either directly or through the playlist manager.
     * The playlist step comes after state restoration because the expiry choice depends on whether
     * track information is being shown or fetched.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio191284_activity_title);

        // The radio controls layout is inflated into the music_controls stub. With the inflated id
        // set to -1 (View.NO_ID), the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Get the base playback button views
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so it can skip a full layout when the adapter changes.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The app name id is looked up only on first creation; -1 marks it as unset.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        boolean gettingTrackInfo = false;

        // A recreated activity gets its dialog text, scroll offset, status title and refresh flags
        // back here. gettingTrackInfo ends up true when the information dialog was open or a fetch
        // was still pending.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK);
            gettingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(POTENTIAL_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM);
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TITLE_STRING);
            trackInfoAlbum = savedInstanceState.getString(ALBUM_STRING);
            trackInfoArtist = savedInstanceState.getString(ARTIST_STRING);
            trackInfoYear = savedInstanceState.getString(YEAR_STRING);
            trackInfoShoutcast = savedInstanceState.getString(SHOUTCAST_STRING);
            trackInfoDescription = savedInstanceState.getString(DESCRIPTION_STRING);

            trackInfoScrollY = savedInstanceState.getInt(SHOWING_TRACK_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTitleText(statusText);

            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent checkIntent = getIntent();
        if (checkIntent != null)
        {
            // The auto-play track is read from the intent only on a fresh launch; after recreation
            // it stays -1, so rotating the screen does not restart playback.
            autoPlayTrack = savedInstanceState == null ? checkIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = checkIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Auto-play of the first track applies only to a fresh launch that did not come from the
        // playback notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the playlist manager is idle, the activity either asks it to load the saved list
        // for an expandable playlist or builds the list itself from the resource arrays and shows
        // it at once. When the manager is busy, its pending result arrives later through
        // PlaylistManagerReceiver, so only the flags and the spinner are set up here.
        if (!Radio191284_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191284_track_types, R.array.Radio191284_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Load the playlist off the main thread; while track information
                // is shown or fetched, any saved playlist is accepted
                long expiryTime = (showingTrackInfo || gettingTrackInfo) ? 0 : MILLIS_PLAYLIST_EXPIRES;
                loadPlaylist(expiryTime);
            } else {
                // The directly built list takes its files, titles, descriptions and track types
                // from resources. It starts with repeat OFF and the current shuffle mode, and its
                // id is this activity's class name.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.path = "Radio191284/radio_playlist_682680_666623_191284";
                pb = pb.withResources(this, R.array.Radio191284_track_files, R.array.Radio191284_track_titles, R.array.Radio191284_track_descriptions, R.array.Radio191284_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.shuffleMode = getPlaylistMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.id = this.getClass().getName();
                playlist = pb.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191284_track_types, R.array.Radio191284_track_files);
                if (playlistExpandable)
                    needRefresh = true;
            }

            if (Radio191284_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Records the screen rotation at creation time in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passing -1 makes applyTheme take the tint colour from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Dialog 2 shows track information and dialog 3 is the indeterminate progress shown while it
     * is fetched. onPrepareDialog fills dialog 2 and starts the fetch for dialog 3 each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog dialog;
        switch (id)
        {
            case 2:

                // Track information
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Clearing the flag on OK and on cancel stops onSaveInstanceState
                                // from recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:

                // Progress while the track information is fetched
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next showDialog(3) creates it again and runs
                        // onPrepareDialog with a new item.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;

            default:

                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share action is shown as a toolbar icon or removed, depending on shareActionEnabled. The
     * refresh item is kept only when a refresh is possible. A spinner requested before the menu
     * existed is applied here through updateRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;

        if (shareActionEnabled)
        {
            item = menu.findItem(R.id.share);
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
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                updateRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * The banner ad is loaded again into the same layout when the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }


    /**
     * Stops any track-information fetch and drops the service reference; the binding itself was
     * already released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }


    /**
     * Repeat choices need a playlist and count as handled. The shuffle choices update the mode but
     * do not set handled, so the base class's result decides what those two return. Items that are
     * not handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:

                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stores the list position first, then asks the playlist manager to expand the
            // playlist again; the spinner stays until PLAYLIST_EXPANDED or an expansion error
            // arrives.
            case R.id.refresh:

                savePreferences();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // Share text comes from the service's now-playing text when it has a current track,
            // ignoring empty text and the no_track placeholder, followed by the stream URI for
            // remote items. Without a current service track it comes from the playlist's current
            // item. If the text is still empty, the app name is used. Example: now-playing "Song"
            // from a remote item gives the listening_to text for "Song", then a space and the item
            // URI.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String temp = audioService.getNowPlayingText();
                    if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, temp);

                    AudioItem check = audioService.getCurrentItem();
                    if (check != null && check.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += check.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;
            }

            default:

                break;
        }

        if (handled)
            return true;

        if (super.onOptionsItemSelected(item))
            return true;

        return false;
    }


    /**
     * The list position, player state and current track are stored on every pause, so refreshList
     * can restore the scroll position later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }


    /**
     * Dialog 2 is filled from the stored trackInfo fields; each optional section hides its
     * heading, divider line and text when its value is empty. Dialog 3 starts the background fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:

                // Display the track information
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View subviewTitle;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title falls back to the track_has_no_title string instead of
                        // leaving the view blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    subviewTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View subviewLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (subviewTitle != null)
                            subviewTitle.setVisibility(View.VISIBLE);
                        if (subviewLine != null)
                            subviewLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (subviewTitle != null)
                            subviewTitle.setVisibility(View.GONE);
                        if (subviewLine != null)
                            subviewLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    subviewTitle = trackInfoView.findViewById(R.id.album_heading);
                    subviewLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (subviewTitle != null)
                            subviewTitle.setVisibility(View.VISIBLE);
                        if (subviewLine != null)
                            subviewLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (subviewTitle != null)
                            subviewTitle.setVisibility(View.GONE);
                        if (subviewLine != null)
                            subviewLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    subviewTitle = trackInfoView.findViewById(R.id.year_heading);
                    subviewLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (subviewTitle != null)
                            subviewTitle.setVisibility(View.VISIBLE);
                        if (subviewLine != null)
                            subviewLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (subviewTitle != null)
                            subviewTitle.setVisibility(View.GONE);
                        if (subviewLine != null)
                            subviewLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    subviewTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    subviewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (subviewTitle != null)
                            subviewTitle.setVisibility(View.VISIBLE);
                        if (subviewLine != null)
                            subviewLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (subviewTitle != null)
                            subviewTitle.setVisibility(View.GONE);
                        if (subviewLine != null)
                            subviewLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    subviewTitle = trackInfoView.findViewById(R.id.description_heading);
                    subviewLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (subviewTitle != null)
                            subviewTitle.setVisibility(View.VISIBLE);
                        if (subviewLine != null)
                            subviewLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted because scrolling before the restored text has
                            // been laid out has no effect; this brings back the offset saved in
                            // onSaveInstanceState.
                            if (scrollView != null)
                                scrollView.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                        }
                    }
                    else
                    {
                        if (subviewTitle != null)
                            subviewTitle.setVisibility(View.GONE);
                        if (subviewLine != null)
                            subviewLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Picks one of three fetches by item kind: live streams query the stream, assets are
            // read from an opened file descriptor, and other items are fetched remotely. The
            // listener objects created here are given this activity and the item, and the results
            // end in showTrackInfo.
            case 3:
            {
                // Get the media information
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A stream address equal to lastBadHtml skips the network request and
                        // shows the item's own information at once.
                        if (!hasNewHtml(item.uri))
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                            return;
                        }

                        // Spawn a task to get the stream information
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio191284TrackInfoResultListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoCallback completionListener = new Radio191284TrackInfoLoadedCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(completionListener);
                            infoTask = assetTask;
                            try
                            {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;

                                // Assets live under the playlist's folder when it has one.
                                // Example: folder "Radio" with uri "a.mp3" opens "Radio/a.mp3";
                                // with no folder or an empty folder, "a.mp3" is opened directly.
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // dialog shows the item's own title and description, posted to
                                // run outside this callback.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Radio191284ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(completionListener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, an error runnable is posted to the handler instead of
                    // running inside this callback.
                    if (handler != null)
                    {
                        handler.post(new Radio191284TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }

            default:

                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Only expandable playlists are refreshed when the activity returns from being stopped. A
     * manager status of EXPANDED triggers a new expansion, and SAVED reloads the file with the
     * one-day limit; any other status leaves the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Radio191284_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    loadPlaylist(MILLIS_PLAYLIST_EXPIRES);
                }
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that an instance is being handed over across recreation; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes the keys that onCreate reads back. The scroll offset is recorded only while the
     * information dialog is showing, so otherwise onCreate falls back to 0 for it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(PENDING_ITEM, pendingItem);
        outState.putString(POTENTIAL_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SHOWING_TRACK_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TITLE_STRING, trackInfoTitle);
        outState.putString(ALBUM_STRING, trackInfoAlbum);
        outState.putString(ARTIST_STRING, trackInfoArtist);
        outState.putString(YEAR_STRING, trackInfoYear);
        outState.putString(SHOUTCAST_STRING, trackInfoShoutcast);
        outState.putString(DESCRIPTION_STRING, trackInfoDescription);

        outState.putBoolean(START_PROGRESS, refreshInProgress);
        outState.putBoolean(NEED_REFRESH, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }


    /**
     * Binds both services once per start and registers the receivers for playback, ringtone and
     * playlist-manager broadcasts. audioService is not cleared in onStop, so refreshPlaybackUi
     * here can use the reference from the previous binding before the new connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 3 tells the service which player this binding
            // belongs to.
            Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, 1);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive broadcasts from the audio playback service
        if (audioReceiver == null)
        {
            IntentFilter track = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            track.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            track.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            track.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            track.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            track.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, track);
        }

        // Receive broadcasts from the ringtone service
        if (ringtoneReceiver == null)
        {
            IntentFilter track = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            track.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            track.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, track);
        }

        // Receive broadcasts from the playlist manager
        if (playlistReceiver == null)
        {
            IntentFilter track = new IntentFilter("com.mivorio.dev666623.app682680.Radio191284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            track.addAction("com.mivorio.dev666623.app682680.Radio191284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            track.addAction("com.mivorio.dev666623.app682680.Radio191284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            track.addAction("com.mivorio.dev666623.app682680.Radio191284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            track.addAction("com.mivorio.dev666623.app682680.Radio191284.PlaylistManager.broadcast.ERROR");
            track.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, track);
        }

        refreshPlaybackUi();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters every receiver, drops cached views and
     * hides the refresh spinner. Each step checks its own flag or field, so a partial start is
     * undone safely.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio191284_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop the cache sync task if running
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Cached views are dropped so that the next lookups find the current views again.
        titleView = null;
        progressBar = null;

        hideRefreshProgress();
    }


    /**
     * A background colour of -1 leaves the music controls unchanged. The text colour always goes
     * to applyTheme, where -1 means taking the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
        applyTheme(textColor);
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Builds "title (artist, album, year)", leaving out parts that are missing, adds the URI for
     * remote items, and wraps the result in the listening_to string. Example: title "Song", artist
     * "A", no album and year "1999" give "Song (A, 1999)". An item without a title uses its URI
     * instead, and a null item gives the listening_to string around an empty text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String audioText = item.title;
            if (audioText != null && audioText.length() > 0)
            {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;

                boolean present1 = false;
                boolean present2 = false;
                boolean present3 = false;

                if (artistText != null && artistText.length() > 0)
                    present1 = true;
                if (albumText != null && albumText.length() > 0)
                    present2 = true;
                if (yearText != null && yearText.length() > 0)
                    present3 = true;

                if (present1 || present2 || present3)
                {
                    audioText = audioText + " (";

                    if (present1)
                    {
                        audioText += artistText;
                        if (present2)
                            audioText += ", " + albumText;
                        if (present3)
                            audioText += ", " + yearText;
                    }
                    else if (present2)
                    {
                        audioText += albumText;
                        if (present3)
                            audioText += ", " + yearText;
                    }
                    else if (present3)
                        audioText += yearText;

                    audioText += ")";
                }
                if (item.isRemote())
                {
                    if (audioText.length() > 0)
                        audioText += " ";
                    audioText += item.uri;
                }

                text = audioText;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }


    /**
     * The time view is looked up only on first use and then cached.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }


    /**
     * Asks the playlist manager to read the saved JSON file. A file older than the given age is
     * not used, and the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter starts an expansion.
     */
    private void loadPlaylist(long expires)
    {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191284.PlaylistManager.action.LOAD", null, this, Radio191284_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191284_playlist.json");

        // A saved playlist older than this is not used
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", expires);

        startService(intent);
    }


    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * back to the stored position. An explicit auto-play track takes priority over the pending
     * first-track auto-play, and either one starts only when the service is stopped, or paused on
     * a different playlist. Without a playlist or service, the auto-play state is kept until
     * onServiceConnected handles it.
     */
    private void refreshList()
    {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191284);
            recycler.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int trackListIndex = prefs.getInt(TRACK_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(trackListIndex);
        }

        // If requested, play the track
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play the method returns here, leaving autoPlayPending
                // unchanged.
                if (!autoPlayPending)
                    return;
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }


    /**
     * Shuffle and repeat modes go to this shared file, while the list position and player state go
     * to the activity-private preferences used by savePreferences and refreshList.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
    }


    /**
     * The mode comes from the activity's playlist first, then from the bound service, and finally
     * defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }


    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, and stores its name under PLAYLIST_MODE with a synchronous commit. A null or
     * empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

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
            showToast(message);
    }


    /**
     * The service receives the mode through its own setter, while the local playlist has its field
     * set directly; the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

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
            showToast(message);
    }


    /**
     * A single toast is reused, so quick taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the playlist's player state name and current index.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            int firstVisibleItem = (firstCompletelyVisiblePosition == -1) ? 0 : firstCompletelyVisiblePosition;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(TRACK_LIST_INDEX, firstVisibleItem);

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
     * True when the service holds a playlist matching this one, whether or not audio is actually
     * playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }


    private void updateRefreshAction()
    {
        // Without a menu item yet, start the progress once it is created
        if (refreshItem == null)
            refreshInProgress = true;
        else
        {
            // The spinner is the refresh item's action view; hideRefreshProgress removes it again.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
    }


    /**
     * Clears refreshInProgress as well, so a menu created later does not show the spinner again.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshInProgress = false;
    }

    /**
     * Updates the title, elapsed time and buttons only while the service holds this playlist. The
     * title is written only when titleView has been reset. While playing, the one-second progress
     * updater is scheduled on the time view.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
            else
                setTimeText("0:00");

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through the static setter before the SAVE intent
     * starts the service, which is why that call must come first.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191284.PlaylistManager.action.SAVE", null, this, Radio191284_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191284_playlist.json");

        Radio191284_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Sets a fresh, empty builder result as the manager's current playlist, passes the resource
     * ids of files, titles, descriptions and types, and asks for the result to be saved after
     * expanding. PLAYLIST_EXPANDED later delivers the list, and the spinner starts here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191284.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191284_PlaylistManager.class);

        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.path = "Radio191284/radio_playlist_682680_666623_191284";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.id = this.getClass().getName();

        Radio191284_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191284_track_files);

        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191284_track_titles);

        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191284_track_descriptions);

        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191284_track_types);

        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191284_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }


    // Hands a newly loaded or expanded playlist to the playback service,
    // keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing changes. When the service has no playlist
        // yet, the new one is handed over directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // When the service holds a list other than the new one but describes the same
                // playlist, the service's current track is looked up in the new list by item and
                // then by URI.
                if (serviceList != newPlaylist)
                {
                    if (!serviceList.matches(newPlaylist))
                        return;

                    // Example: the service's list is at index 3. If its item 3 is the same as the
                    // service's current item, 3 is kept; otherwise the current item is searched
                    // for in the new list, first as an item and then by URI.
                    int oldIndex = serviceList.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(
                            serviceList.getItem(oldIndex), audioService.getCurrentItem()))
                    {
                        AudioItem checkItem = audioService.getCurrentItem();
                        if (checkItem != null)
                        {
                            oldIndex = newPlaylist.indexOf(checkItem);
                            if (oldIndex == -1)
                                oldIndex = newPlaylist.indexOfUri(checkItem.uri);
                        }
                        else
                            oldIndex = -1;
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(oldIndex))
                        newPlaylist.setCurrentIndex(oldIndex);
                }

                // The new list takes over the service's playback state, so the row states shown
                // stay correct after the swap.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * The cache service turns the cached file name into a full path; null or empty names count as
     * missing.
     */
    private boolean cachedFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }


    /**
     * Turns playback service broadcasts into UI updates. Every broadcast is ignored unless the
     * service holds this playlist, so a different player's activity does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
            String action = i.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = i.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                i.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state name, so the STATE extra must be
                // a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the title and the pause button, stops blinking and resets
                    // the progress to 0:00.
                    case Preparing:

                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:

                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    case Playing:

                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused starts the blink timer, which toggles the time view until another
                    // state stops it.
                    case Paused:

                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:

                        break;
                }

                // Every state change refreshes the rows, since their icons depend on the playback
                // state.
                RecyclerView.Adapter adapter2 = recycler.getAdapter();
                if (adapter2 != null)
                    adapter2.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is updated only when it has been found; the time text is updated in
                // both branches.
                if (progressBar != null)
                {
                    int seekPosition = i.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = i.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = i.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text is blanked when
                // the service is stopped and the title is not already the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTitleText(nowPlaying);
            }
            else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action))
            {
                String errorMessage = i.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
        }
    }

    /**
     * Installs playlists that the manager has loaded or expanded, starts an expansion when loading
     * failed, and hides the spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();

            if ("com.mivorio.dev666623.app682680.Radio191284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before the playlist field is replaced, so it compares
                // the service's list with the old list.
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still reads the old playlist here, so the previous shuffle mode
                // carries over to the new list, while repeat resets to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio191284_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore parameters
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // A loaded list is saved back at once; an expanded list is not saved here,
                    // because the expansion request asked the manager to save it.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A paused service on this playlist restarts the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.Radio191284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app682680.Radio191284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio191284_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore parameters
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev666623.app682680.Radio191284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev666623.app682680.Radio191284.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorMessage = i.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");

                if (errorMessage != null) {
                    // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING needs
                    // action, removing the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:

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


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
            String action = i.getAction();
            if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Intent extras read in onCreate
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    protected static final String AUDIO_ACTIVITY_PREFS = "com.mivorio.dev666623.app682680.AudioActivity";
    protected static final String TRACK_LIST_INDEX = "listIndex";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds, one day.
     */
    private static final long MILLIS_PLAYLIST_EXPIRES = 1000L * (60L * 60L * 24L);

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView currentTimeView;

    private View trackInfoView;
    private final static String SHOWING_TRACK = "ShowingTrackInfo";
    private final static String SHOWING_TRACK_SCROLL_Y = "TrackInfoScrollY";
    private final static String TITLE_STRING = "TrackInfoTitle";
    private final static String ALBUM_STRING = "TrackInfoAlbum";
    private final static String ARTIST_STRING = "TrackInfoArtist";
    private final static String YEAR_STRING = "TrackInfoYear";
    private final static String SHOUTCAST_STRING = "TrackInfoShoutcast";
    private final static String DESCRIPTION_STRING = "TrackInfoDescription";
    private final static String POTENTIAL_HTML = "LastBad7Html";
    private final static String PENDING_ITEM = "GettingTrackInfo";
    /**
     * Contents of the track-information dialog, kept in fields so that they survive recreation
     * through onSaveInstanceState.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched; non-null only between the menu choice and
     * showTrackInfo or a cancellation.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewHtml; volatile makes a write from another thread visible to the main
     * thread.
     */
    volatile String lastBadHtml;

    private final static String START_PROGRESS = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATUS_TEXT = "StatusText";

    /**
     * Overwritten from the stored player type in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast = null;

    private int toolbarColor;
    private int tintColor = -536870913;
    private int secondaryTintColor = -536870913;

    /**
     * Created with the activity, so its posts run on the main thread.
     */
    private final Handler handler = new Handler();

    private SeekBar progressBar;

    /**
     * On connection it keeps the service reference, refreshes the controls, restarts blinking if
     * paused, and then reconciles playlists. A non-empty matching service list replaces the
     * activity's list, so both use one object; an empty or missing service list receives the
     * activity's list; a non-empty list that does not match is left alone. Pending auto-play is
     * then handled as in refreshList.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {

                Playlist listCheck = audioService.getPlaylist();
                if (listCheck != null && listCheck.size() != 0) {
                    if (playlist.matches(listCheck)) {
                        // Take over the service's copy of this playlist
                        playlist = listCheck;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listCheck);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // Both auto-play flags are cleared here whether or not a track started, so
                // auto-play is attempted once per launch.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending){
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection it selects the shared cache file, preloads this playlist's cache file and
     * starts a new sync task. That task reads cacheService, so the reference must be set before
     * execute.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");

            cacheService.preloadCache("Radio191284_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio191284.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    private CacheSession serviceHolder;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = (!blinkVisible);
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Refreshes the seek bar and elapsed time, then schedules itself again one second later while
     * the service is playing, so the loop stops on its own when playback stops. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int seek = audioService.getPosition();
                    if (seek != -1)
                    {
                        progressBar.setProgress(seek);
                        setTimeText(TimeFormatter.format(seek));
                    }
                    else
                    {
                        progressBar.setProgress(seek);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    int seek = audioService.getPosition();
                    if (seek != -1)
                    {
                        setTimeText(TimeFormatter.format(seek));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private int lastRotation = -1;

    private int autoPlayTrack = -1;

    /**
     * Always records the text in statusText, even when the title view cannot be found.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setText(text);
        }
    }


    // Whether the stream address differs from the last one without usable information
    private boolean hasNewHtml(String html) {
        // A null address counts as not new.
        return html != null && !html.equals(lastBadHtml);
    }


    /**
     * Called when a track-information fetch finishes. It clears the fetch state at once, then on
     * the main thread removes the progress dialog, fills the dialog fields and shows dialog 2.
     * Example: item "Station" with song title "Tune" gives "Station", two line breaks and "Tune"
     * as the title. A null or empty info keeps only the item's title and description.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            String crlf = System.getProperty("line.separator");
                            if (info != null && info != TrackInfo2.empty())
                            {
                                trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                        item.title + crlf + crlf + info.getSongTitle() :
                                        item.title;

                                String infoText = "";

                                // A non-zero status counts as online. The listener counts, peak,
                                // maximum and bitrate follow on separate lines in the stream
                                // section.
                                if (info.status != 0)
                                    infoText += getString(R.string.metadata_status_online) + crlf;
                                else
                                    infoText += getString(R.string.metadata_status_offline) + crlf;
                                infoText += getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + crlf;
                                infoText += getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf;
                                infoText += getString(R.string.metadata_max_listeners, info.maxListeners) + crlf;
                                infoText += getString(R.string.metadata_bitrate, info.bitrate);

                                trackInfoShoutcast = infoText;
                            }
                            else
                            {
                                trackInfoTitle = item.title;

                                trackInfoShoutcast = "";
                            }
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    }
            );
        }
    }


    /**
     * The yes and no buttons share one listener, which tells them apart by the button code it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, clickListener)
                .setNegativeButton(R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }


    // Show either the play or the pause button
    private void updatePlayButtons(boolean playing)
    {
        // The pause button replaces the play button only when playing is true and the service
        // holds this playlist; otherwise play is shown.
        boolean isCurrent = (playing && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    // Set a track as ringtone, notification or alarm sound
    private void setAsSound(int index, int type)
    {
        // The checks run in order: storage mounted, playlist present, item found, not a live
        // stream, and for ringtones a phone-capable device. Each failure shows its own toast. The
        // item, the playlist folder and the sound type then go to SetRingtoneService.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager sound types to display strings and throws
     * IllegalArgumentException for any other type.
     */
    private String soundTypeName(int type)
    {
        int ref;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:

                ref = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                ref = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:

                ref = R.string.ringtone;
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(ref);
    }

    // Tint the playback controls; -1 takes the color from the toolbar theme
    private void applyTheme(int color)
    {
        TextView text;

        // With -1 and no toolbar theme attribute, tintColor keeps its previous value.
        if (color == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, theme));
            }
        }
        else
            tintColor = color;
        secondaryTintColor = tintColor;

        int theme2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme2 != 0)
        {
            secondaryTintColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, theme2), tintColor);
        }
        // The tint is applied to the play, pause and stop icons and to the title and time text.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(tintColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(tintColor);

        img = (ImageView) findViewById(R.id.stop);
        if (img != null)
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }


    /**
     * Moves the list's current index first, then plays only when the adapter has an item at that
     * position and the service is bound. If the binding has not completed, it binds with the play
     * intent and returns, leaving the UI refresh to onServiceConnected.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem ai = (adapter != null) ? adapter.getItem(position) : null;

        if (ai != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView lets refreshPlaybackUi write the new track's title.
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }


    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the task reads the activity's playlist and services through this
         * field.
         */
        Radio191284 activity;

        /**
         * For each track it reconciles the downloaded flag with the file on disk, re-queues QUEUED
         * items when auto-download is on, marks stale PLAYING or STREAMING states as STOPPED, and
         * gives the current track its live state. Without a playback service, only the file checks
         * run. The loop stops early on cancellation, and the result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used as the current item,
                    // so that no row here matches it.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.cacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                // Example: a track flagged as downloaded whose file is gone, or
                                // with caching disabled, loses the flag.
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    activity.cacheService.setItemDownloaded(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.queueDownload(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent))
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (playingThisPlaylist && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (!activity.cacheService.isDownloaded(uri))
                            continue;

                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.downloaded)
                        {
                            if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                continue;
                            activity.cacheService.setItemDownloaded(uri, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                activity.cacheService.setItemDownloaded(uri, true);
                            else
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are refreshed on the main thread only when something changed and the task was
            // not cancelled.
            if (!isCancelled() && changed && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
