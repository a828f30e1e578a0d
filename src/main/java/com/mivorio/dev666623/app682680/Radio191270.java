/*
 * Shows a radio playlist in a RecyclerView, with play, pause and stop controls, a seek bar and a
 * now-playing title. The playlist is either built at once from resource arrays or loaded and
 * expanded by Radio191270_PlaylistManager, and that manager's local broadcasts hand the result
 * back through a static slot. onStart binds AudioService and AudioCacheService and registers three
 * LocalBroadcastManager receivers; onStop undoes all of it. Playback broadcasts update the
 * buttons, the time text and the title. Context menu actions carry a row position and an action
 * code through permission prompts in pendingRequestCode and pendingRequestArg. Track info is
 * fetched by background tasks started from onPrepareDialog and shown in a dialog.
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
 * The activity is its own click listener for the transport buttons and its own listener for the
 * list adapter. A row tap plays that row, and a long press builds a per-row context menu whose
 * item id is the row position.
 */
public class Radio191270 extends MivorioActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop. Its
     * onReceive only reads the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Receives the results of load, expand and save requests sent to Radio191270_PlaylistManager.
     * A loaded or expanded playlist replaces the field, is pushed to the player, is shown in the
     * list and, when loaded, is saved again. A failed load starts an expansion. An expansion error
     * only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // playingThisPlaylist is taken before the playlist field is replaced, so it compares
            // the service with the old playlist. A service holding no playlist counts as a match,
            // so a fresh player adopts the loaded list.
            if ("com.mivorio.dev666623.app682680.Radio191270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the connected service playing nothing or this playlist?
                boolean playingThisPlaylist = (null != audioService)
                        && ((null == audioService.getPlaylist()) || (audioService.getPlaylist().matches(playlist)));
                
                // Pull some values out of the current playlist.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Both modes are read before the field is reassigned, because getPlaybackMode
                // reads the current playlist first. The old list's shuffle mode therefore carries
                // over to the new one. Repeat is reset to OFF on every load.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // Get our new playlist.
                Playlist newPlaylist = Radio191270_PlaylistManager.getLoadedPlaylist();

                // Did we manage to retrieve anything?
                if (null != newPlaylist) {
                    // Yes. Save a reference to it.
                    playlist = newPlaylist;
                    
                    // Set up the repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    // The order matters. syncWithService gives the player the new list and copies
                    // the player's state into it. refreshPlaylistView rebinds the adapter and may
                    // start auto-play. savePlaylist then writes this exact object through the
                    // manager's static slot.
                    playlist.shuffleMode = shuffleMode;

                    // Let the player know about the new playlist.
                    syncWithService(playlist);

                    // Refresh the list.
                    refreshPlaylistView();

                    // We have a playlist now. Save it.
                    savePlaylist();
                    
                    // Are we playing this playlist?
                    if (playingThisPlaylist) {
                        // Set the audio service to this playlist.
                        audioService.setPlaylist(playlist);
                        // Each place in this class that sets a playlist on the service also sets
                        // playerType to 3, the same value sent as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                    }
                    
                    // Update the play and pause buttons and the now-playing text to match
                    // the playlist's playback state.
                    canCacheStreams();
                    showsTimeDisplay();
                    // refreshPlaybackUi does nothing unless the bound service is playing this
                    // playlist, so calling it here is harmless when another list is active.
                    refreshPlaybackUi();
                    
                    // If we're paused, start the blinker.
                    if ((null != audioService) && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Start the time display blinking.
                        if (null != progressBlinker) {
                            // A paused player restarts the blinking time display, as the
                            // STATE_CHANGED Paused case does.
                            progressBlinker.start();
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev666623.app682680.Radio191270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We couldn't load a saved playlist. Try to build a new one.
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app682680.Radio191270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the connected service playing nothing or this playlist?
                boolean playingThisPlaylist = (null != audioService)
                        && ((null == audioService.getPlaylist()) || (audioService.getPlaylist().matches(playlist)));
                
                // Pull some values out of the current playlist.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // Get our new playlist.
                Playlist newPlaylist = Radio191270_PlaylistManager.getLoadedPlaylist();
                
                // Did we manage to retrieve anything?
                if (null != newPlaylist) {
                    // Yes. Save a reference to it.
                    playlist = newPlaylist;
                    
                    // Set up the repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    // Unlike the loaded branch there is no savePlaylist call here, because
                    // expandPlaylist sends SAVE_AFTER_EXPANDING true and the manager saves after
                    // expanding.
                    playlist.shuffleMode = shuffleMode;

                    // Let the player know about the new playlist.
                    syncWithService(playlist);

                    // Refresh the list.
                    refreshPlaylistView();
                    
                    // Are we playing this playlist?
                    if (playingThisPlaylist) {
                        // Set the audio service to this playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The refresh spinner is stopped whether or not a playlist came back, so a
                    // null result still clears the busy indicator.
                    isCachingEnabled();
                }
                
                // Stop the progress indicator.
                stopRefreshIndicator();
            } else if ("com.mivorio.dev666623.app682680.Radio191270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do for this broadcast.
            } else if ("com.mivorio.dev666623.app682680.Radio191270.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds an enum constant name. PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that is not a constant, so a null check
                // alone does not guard that case.
                String errorString = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (null != errorString) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorString);
                    switch (errorStatus) {
                        // Only an expansion failure has visible effect: the spinner started by
                        // expandPlaylist or onCreate is cleared.
                        case ERROR_EXPANDING:
                            // We couldn't expand the playlist.
                            // Stop the progress indicator.
                            stopRefreshIndicator();
                            break;
                        // ERROR_LOADING has no break and falls through to the ERROR_SAVING break.
                        // A failed load is handled by the separate PLAYLIST_NOT_LOADED broadcast
                        // instead.
                        case ERROR_LOADING:
                            // We couldn't load a saved playlist.
                            // But service PLAYLIST_NOT_LOADED broadcasts that.
                        case ERROR_SAVING:
                            // We couldn't save the playlist.
                            // Ignore for now.
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Receives player broadcasts. Every one is dropped unless the service is bound and playing a
     * playlist that matches this one, so another activity's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't do anything unless we're playing.
            if (!isPlayingThisPlaylist())
                return;

            // Is it a state change broadcast?
            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action)) {
                // Yes. What state is the player in now?
                String stateString = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra. A missing extra makes Enum.valueOf throw
                // NullPointerException, and an unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Playing: the title and time are refreshed, the pause button replaces play,
                    // and blinking stops with the time text left visible, because the blinker may
                    // have stopped in its invisible phase.
                    case Playing:
                        // Make sure the track title text is set
                        // correctly.
                        canCacheStreams();
                        showsTimeDisplay();
                        refreshPlaybackUi();

                        // Show the pause button instead of the play
                        // button.
                        updatePlayPauseButtons(true);

                        // Stop blinking and show the time display.
                        if ((null != progressBlinker) && (null != currentTimeView)) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused keeps the current time and makes it blink through progressBlinker
                    // until a Playing, Stopped or Preparing broadcast stops it.
                    case Paused:
                        // Show the play button instead of the pause button.
                        updatePlayPauseButtons(false);

                        // Start the time display blinking.
                        if (null != progressBlinker) {
                            progressBlinker.start();
                        }

                        break;
                    // onStop clears seekBar, so it is looked up again here before being zeroed.
                    // Stopped resets the time to "0:00", shows play, stops blinking and clears the
                    // title.
                    case Stopped:
                        // Zero out the progress bar and set the time.
                        if (null == seekBar)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        // Show the play button instead of the pause button.
                        updatePlayPauseButtons(false);

                        // Stop blinking and show the time display.
                        if ((null != progressBlinker) && (null != currentTimeView)) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title.
                        if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked only when it does not already read the no_track
                            // string. A title showing no_track stays as it is.
                            setTrackTitle("");
                        }

                        break;
                    // Preparing shows the service's now-playing text at once and resets the
                    // progress bar and time, so the previous track's position is not left on
                    // screen.
                    case Preparing:
                        // Try to set the displayed track name.
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the pause button instead of the play
                        // button.
                        updatePlayPauseButtons(true);

                        // Stop blinking and show the time display.
                        if ((null != progressBlinker) && (null != currentTimeView)) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the time display and progress bar.
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    default:
                        break;
                }

                // After any state change the whole list is redrawn so per-row play indicators
                // follow the new state. recyclerView is set in onCreate before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position in SEEK_POSITION, defaulting to 0. With a
                // seek bar both the bar and the time text are updated. Without one only the time
                // text changes.
                if (null != seekBar) {
                    // Update the progress bar and time display.
                    int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // Update the time display.
                    showsTimeDisplay();
                    int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. A real text is blanked
                // when the player is stopped and the title does not already read no_track. For
                // example, a late "Song" broadcast after stop leaves the title empty.
                showsNowPlayingText();
                // Update the displayed title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                if ((null == nowPlayingText) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((null != audioService) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for this broadcast.
            } else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)) {
                // Update the displayed title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                // Player errors replace the title with the message. A missing message leaves the
                // title unchanged.
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }

    }

    /**
     * Builds the share text. The title comes first, then whichever of artist, album and year are
     * non-empty inside parentheses, then the URI for remote tracks. With no title, the URI alone
     * is used. The result always passes through the listening_to format string.
     */
    private String buildListeningText(AudioItem track) {
        String text = "";
        
        if (null != track) {
            if ((null != track.title) && (track.title.length() > 0)) {
                text = track.title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = ((null != artist) && (artist.length() > 0));
                boolean haveAlbum = ((null != album) && (album.length() > 0));
                boolean haveYear = ((null != year) && (year.length() > 0));
                
                // Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)". Album "B" alone gives "Song (B)". With none of the three there are no
                // parentheses.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                // A remote track appends a space and its URI after the title part. For example,
                // "Song (A)" becomes "Song (A) " followed by the URI.
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else if ((null != track.uri) && (track.uri.length() > 0)) {
                text = track.uri;
            }
        }
        
        return getString(R.string.listening_to, text);
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player's
     * state, off the UI thread. owner must be set before execute, which cacheConnection does. The
     * result is a Boolean saying whether any record changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio191270 owner;

        @Override
        protected final void onCancelled() {
            // We don't care about this.
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by every branch that writes a cache record, except the requeue call, so the list
            // is redrawn only when displayed states may differ.
            boolean cacheChanged = false;
            
            // Are we caching?
            Playlist playlist = owner.playlist;
            // Nothing is checked until both the playlist and the cache service exist. The cache
            // service arrives through cacheConnection, which is also what starts this task.
            if ((null != playlist) && (null != owner.cacheService)) {
                // Yes. Use cached track if available?
                boolean useCachedTracks = CacheSettings.isCacheEnabled();
                
                // Cache queued tracks?
                boolean precache = CacheSettings.isAutoDownloadEnabled();
    
                // Do two things here:
                // * Clear the caching state for any tracks that aren't downloading.
                // * Set the caching state for any tracks that are downloading.
                // Find the track that's playing (if any).
                boolean playingThisPlaylist = false;
                AudioItem playingTrack;
                // Two loops follow. With a bound player, the first also marks the playing track
                // and requeues or stops other tracks. Without one, the second only checks files on
                // disk.
                if (null != owner.audioService) {
                    playingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the player holds another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    playingTrack = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    // Loop through all the tracks.
                    int playlistLength = owner.playlist.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; (i < playlistLength) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (null != item) {
                            String path = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingTrack);
                            // Only items the cache service reports as downloaded have their
                            // records inspected. Others skip straight to the playing-track check
                            // below.
                            if (owner.cacheService.isDownloaded(path)) {
                                // Is this already marked as downloaded?
                                CacheItem cacheItem = owner.cacheService.getItem(path);
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Two cases. A record with the downloaded flag set is demoted when
                                // its file is missing. A record in DOWNLOADED state without the
                                // flag is promoted when the file exists, or reset to NONE when it
                                // does not.
                                if (cacheItem.downloaded) {
                                    // Yes. Does the file exist?
                                    boolean exists = useCachedTracks && (null != owner.cacheService)
                                        && (null != cacheItem.fileName) && (cacheItem.fileName.length() > 0)
                                        && (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    // The file path is rebuilt from the stored file name through
                                    // getFilePath. An empty or null file name counts as missing.
                                    if (!exists) {
                                        // No. Move it back to the queued state.
                                        owner.cacheService.setItemDownloaded(path, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Yes. Does the file exist?
                                    boolean exists = useCachedTracks && (null != owner.cacheService)
                                    && (null != cacheItem.fileName) && (cacheItem.fileName.length() > 0)
                                    && (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        // Yes. Move it to the cached state.
                                        owner.cacheService.setItemDownloaded(path, true);
                                    } else {
                                        // No. Move it back to the no-state state.
                                        owner.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    // Either outcome rewrites the record, so the DOWNLOADED-state
                                    // case always reports a change.
                                    cacheChanged = true;
                                }

                                // If we're precaching, requeue any tracks whose
                                // downloads were canceled.
                                cacheState = cacheItem.state;
                                // cacheState is re-read from cacheItem after the checks above.
                                // QUEUED items are queued again only when auto-download is on, the
                                // track can be downloaded and it is not a live stream.
                                if (precache && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Queue downloadable tracks that aren't live streams again.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // This is playing or streaming. If it isn't supposed to be,
                                    // stop it.
                                    if (!playingThisPlaylist || !isPlayingTrack) {
                                        // A record still marked PLAYING or STREAMING is set to
                                        // STOPPED when this playlist is not the one playing or the
                                        // item is not the current track.
                                        owner.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // This check sits outside the downloaded block, so the current track
                            // of the playing playlist gets the player's state whether or not it is
                            // cached.
                            if (playingThisPlaylist && isPlayingTrack) {
                                // This is the track that's playing. Mark it with the
                                // player's state.
                                if (owner.audioService.isPlaying()) {
                                    // Playing is split into STREAMING or PLAYING by the service's
                                    // isStreaming. Paused becomes PAUSED. Other player states
                                    // leave the record alone.
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Loop through all the tracks.
                    int playlistLength = owner.playlist.size();
                    // Without a player, only the file-existence checks run. Playing states and
                    // queued downloads are left as they are.
                    for (int i = 0; (i < playlistLength) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (null != item) {
                            String path = item.uri;
                            if (owner.cacheService.isDownloaded(path)) {
                                // Is this already marked as downloaded?
                                CacheItem cacheItem = owner.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    // Yes. Does the file exist?
                                    boolean exists = useCachedTracks && (null != owner.cacheService)
                                        && (null != cacheItem.fileName) && (cacheItem.fileName.length() > 0)
                                        && (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        // No. Move it back to the queued state.
                                        owner.cacheService.setItemDownloaded(path, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Yes. Does the file exist?
                                    boolean exists = useCachedTracks && (null != owner.cacheService)
                                        && (null != cacheItem.fileName) && (cacheItem.fileName.length() > 0)
                                        && (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        // Yes. Move it to the cached state.
                                        owner.cacheService.setItemDownloaded(path, true);
                                    } else {
                                        // No. Move it back to the no-state state.
                                        owner.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (null != owner.playlist) {
                AudioCacheService cacheService = owner.cacheService;
            }

            // The flag is boxed because AsyncTask's raw Object result type carries it to
            // onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread. A task cancelled in onStop skips the redraw,
            // and so does one whose owner has no RecyclerView.
            Boolean cacheChanged = (Boolean) result;

            // If not cancelled and the cache changed, refresh the list.
            if (!isCancelled()) {
                if (cacheChanged && (owner.recyclerView != null)) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Group ids encode the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound,
     * 4 share. The item id is the row position. An invalid position or missing playlist adds
     * nothing. The info item is added only for a non-null track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((null == playlist) || (!playlist.isValidIndex(position))) {
            return;
        }
        
        AudioItem track = playlist.getItem(position);
        if (null != track) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        // Ringtone needs both the flag and a phone radio. With the field initialisers as shown
        // (ringtone, notification and alarm false, share true) only info and share are offered.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity's own title string resource.
        return getString(R.string.Radio191270_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // Always returns "radio_event", the lower-cased type name plus a suffix.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False leaves window colouring to the base class default instead of a custom colour.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the shared activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the single static ParentChecker shared by all instances, with the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Positions below zero, such as RecyclerView's NO_POSITION of -1, are ignored. Otherwise the
     * tapped row is played.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_WRITE_SETTINGS comes back from the system write-settings screen. The result code
        // is ignored and the permission is checked again. If granted, the pending ringtone request
        // resumes; if not, it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play pushes this playlist to the service and starts it at the current
     * index. Pause and stop only send intents. Prev and next go to the service when it plays this
     * list, or else move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null)
            switch (v.getId()) {
                case R.id.play: {
                        if (null != audioService) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            // Play starts at the playlist's current index, or 0 when there is no
                            // playlist. Action names come from the service so the intent matches
                            // what it expects.
                            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX",
                                    (null != playlist) ? playlist.getCurrentIndex() : 0);
                            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                            startService(intent);

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case R.id.pause: {
                        if (null != audioService) {
                                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case R.id.stop: {
                        if (null != audioService) {
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Previous: with the service on this playlist, the service moves and broadcasts.
                // Otherwise only the local cursor moves and the list is redrawn. With no playlist,
                // an error toast is shown.
                case R.id.prev: {
                        // Is the service playing our playlist?
                        if (isPlayingThisPlaylist()) {
                            // Yes. Send it the previous action and let it
                            // do the work.
                            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent);
                        } else if (null != playlist){
                            // No. Move to the previous track.
                            playlist.previous();
                            
                            // Tell the list to refresh.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Next works like previous, using advance with MANUAL mode for the local cursor
                // instead of previous.
                case R.id.next: {
                        // Is the service playing our playlist?
                        if (isPlayingThisPlaylist()) {
                            // Yes. Send it the next action and let it
                            // do the work.
                            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                            startService(intent);
                        } else if (null != playlist){
                            // No. Move to the next track.
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            
                            // Tell the list to refresh.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                        // The toggle flips SEQUENTIAL to SHUFFLE, and any other mode goes to
                        // SEQUENTIAL. setShuffleMode also updates the player's playlist and stores
                        // the choice.
                        if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        } else {
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                    }
                    break;
                case R.id.indicator_repeat: {
                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no
                        // playlist the current mode counts as OFF, so the next mode is ONE_TRACK.
                        switch ((null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    break;
                default:
                    break;
            }
    }

    /**
     * The item id is the row position, and -1 goes straight to the superclass. The group id picks
     * the action. Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 run download,
     * play, pause, stop, reset and delete actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Ringtone: with WRITE_SETTINGS available the request proceeds. Otherwise it is
                // parked in the pending fields while the user visits settings. Either way the
                // selection counts as handled.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                // Share builds a text/plain ACTION_SEND from buildListeningText. A missing item or
                // playlist produces an error toast, and the case falls to the final return true.
                case 4: {
                        if (shareAllowed) {
                            Intent intent = null;
                            int error = 0;
                            if (null != playlist) {
                                AudioItem track = playlist.getItem(position);
                                if (null != track) {
                                    String listeningText = buildListeningText(track);
                                    // Falls back to the app name when the built text is empty,
                                    // giving "listening to" plus the app's name.
                                    if (listeningText.length() == 0) {
                                        listeningText = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appNameId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                                } else {
                                    error = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                error = R.string.error_no_playlist;
                            }
                            
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            } else if (error != 0) {
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 6:
                    if (null != playlist) {
                        AudioItem track = playlist.getItem(position);
                        if (null != track) {
                            track.type.isLiveStream();
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the info task.
                            pendingTrack = track;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    
                    return true;
                // Download then play: a PendingIntent wraps a PLAY intent for AudioService with
                // the index, player type, playlist id, manager prefix, optional title and a nested
                // PendingIntent that reloads the saved playlist file. The cache service fires it
                // once the download is done.
                case 11: {
                    if (null != playlist) {
                        AudioItem track = playlist.getItem(position);
                        if ((null != track) && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Download and play the named item.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            
                            // Create an intent to send back to the service.
                            Intent resultIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null,
                                    this, AudioService.class);
                            resultIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
                            resultIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                            if (null != currentPlaylist) {
                                resultIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            resultIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio191270_PlaylistManager.getActionPrefix());
                            if ((null != title) && !title.isEmpty()) {
                                resultIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio191270_PlaylistManager.createLoadIntent(this,
                                    "Radio191270_playlist.json");
                            resultIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Make the intent a pending intent.
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, resultIntent, 0);
                            
                            // Did we manage to create the PendingIntent?
                            if (pendingIntent != null) {
                                // Start the download now.
                                if (null != cacheService) {
                                    // Use the cache service.
                                    cacheService.download(track.uri, false, true, pendingIntent);
                                } else {
                                    // Send an intent directly to the cache service.
                                    Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                // Queue download without playing. Live streams and non-downloadable items are
                // skipped. The unbound fallback sends DOWNLOAD with AUTOPLAY false.
                case 12: {
                    if (null != playlist) {
                        AudioItem track = playlist.getItem(position);
                        if ((null != track) && track.isDownloadable() && !track.type.isLiveStream())  {
                            if (null != cacheService) {
                                cacheService.queueDownload(track.uri);
                            } else {
                                // No cache service, so send an intent to the service to cache the item.
                                Intent cacheIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            
                            return true;
                        }
                    }
                    return true;
                }
                // Cancel needs a bound cache service. There is no intent fallback here, so the
                // selection is simply consumed.
                case 13: {
                    if ((null != playlist) && (null != cacheService))  {
                        AudioItem track = playlist.getItem(position);
                        if (null != track) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;
                }
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause only when this row is the current track of the playlist the service holds.
                // Otherwise it breaks out and still returns true.
                case 16: {
                        // Pause if this is the current track of the playing playlist.
                        if ((null != audioService) && (null != playlist)
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Stop uses the same current-track test as pause. Both clear auto-start before
                // sending the intent.
                case 17: {
                        // Stop if this is the current track of the playing playlist.
                        if ((null != audioService) && (null != playlist)
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Reset: for the current track, playback is stopped and the cached progress is set
                // to 0. For any other row only the progress resets, and only with a cache service.
                // The list is redrawn when something changed.
                case 18: {
                        if ((null != audioService) && (null != playlist)) {
                            boolean refreshList = false;
                            // Is this the current track?
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                // Stop play at the end of this track.
                                audioService.stopPlayback();

                                if (null != cacheService) {
                                    cacheService.setItemProgress(playlist.getItemUri(position), 0);
                                }
                                refreshList = true;
                            } else if (null != cacheService) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                                refreshList = true;
                            }
                            
                            if (refreshList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Delete the cached file, directly or through a DELETE intent when the cache
                // service is unbound. A null track is ignored.
                case 19:
                    if (null != playlist) {
                        AudioItem track = playlist.getItem(position);
                        if (null != track) {
                            if (null != cacheService) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Groups that break out of the switch, such as pause on a non-current row, still
            // report the item as handled.
            return true;
        }
        
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcaster is obtained first because onStart registers every receiver through it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        // Explicitly set the Toolbar title.
        setToolbarTitle(R.string.Radio191270_activity_title);

        // Inflate the play controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated with radio_controls. With NO_ID the inflated root keeps
        // the id from its layout. If inflation returns null, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (null == musicControls) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the play, pause, and stop controls.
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

        // Set up the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list uses a vertical LinearLayoutManager. The manager is kept in a field so
        // savePlaybackState and refreshPlaylistView can read and restore the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name id is looked up once and reused for share text fallbacks.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        
        // Try to restore any track-info-related settings.
        boolean restoringTrackInfo;

        // After a config change, the track info fields, title, refresh flags and expandability
        // come back from the bundle, and the saved title is shown again.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // An info fetch that was in progress also counts as restoring track info. That later
            // sets the playlist load's age limit to 0.
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            
            // Get the status string and set the track title.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            
            // If we were refreshing the playlist, get that progress indicator going again.
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_ID);
            refreshNeeded = savedInstanceState
                    .getBoolean(KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        
        // Check the intent for a track to play.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An auto-play index is taken from the launching intent only on a fresh start. A
            // recreated activity uses -1, meaning none, so it does not replay.
            autoPlayTrack = (null == savedInstanceState) ? intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }

        // On a fresh start that did not come from a notification, track 0 is played once the
        // service and playlist are both ready, if the player is idle.
        autoPlayPending = (null == savedInstanceState) && (!fromNotification);
         
            // If the manager is not already busy, an expandable playlist is loaded from its saved
            // file and other playlists are built here from resources.
            if (!Radio191270_PlaylistManager.isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191270_track_types,
                        R.array.Radio191270_track_files);
                // Does the playlist need to be loaded or expanded?
                if (playlistExpandable) {
                    // Yes. Set playlist loading in motion.
                    refreshNeeded = true;
                    // The age limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one day. It is 0
                    // when the track info dialog is showing or being restored. The manager
                    // receives it as MAX_AGE_MILLISECS.
                    loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                        // One day.
                        86400000L : 0L);
                } else {
                    // No. Build the playlist now.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    // For a fresh instance both playlist and audioService are still null here, so
                    // getPlaybackMode gives SEQUENTIAL and the built list starts unshuffled with
                    // repeat off.
                    expander.path = "Radio191270/radio_playlist_682680_666623_191270";
                    Playlist.PlaylistExpander filledExpander = expander.withResources(this,
                            R.array.Radio191270_track_files, R.array.Radio191270_track_titles,
                            R.array.Radio191270_track_descriptions, R.array.Radio191270_track_types);
                    filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                    filledExpander.shuffleMode = getPlaybackMode();
                    filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                    // The class name is the playlist id, which the download-and-play intent sends
                    // as PLAYLIST_ID.
                    filledExpander.id = getClass().getName();
                    playlist = filledExpander.build();
    
                    // Refresh the list.
                    refreshPlaylistView();
    
                }
            } else {
                // If this isn't a config change, check whether the playlist is expandable.
                if (null == savedInstanceState) {
                    // While the manager is busy, expandability is recomputed only on a fresh
                    // start. A recreated activity keeps the value it saved.
                    refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio191270_track_types,
                            R.array.Radio191270_track_files);
                }

                // Is the playlist being expanded?
                if (Radio191270_PlaylistManager.isExpanding(this)) {
                    // Start the progress indicator.
                    startRefreshIndicator();
                }
            }
         
         // Set the volume buttons to set the music volume.
         setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add content ads.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            // The display rotation is recorded once at creation. It is -1 when no display is
            // returned.
            rotation = display.getRotation();
        }
    
        // -1 asks applyToolbarColors to derive the control colours from the toolbar theme.
        // onToolbarSwatchReady later passes a real colour.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time.
            // Both OK and cancel clear showingTrackInfo, so a later save does not restore the
            // dialog.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this).setTitle(R.string.track_info_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
                break;
            // Cancelling the progress dialog stops the running info task and clears pendingTrack.
            // It then removes the dialog so the next showDialog creates it again.
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != infoTask) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dlg = progressDialog;
                break;
            default:
                return super.onCreateDialog(id);
        }
        
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;

        // Share is forced into the toolbar with a material icon when shareVisible, and removed
        // otherwise.
        if (shareVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Replace the icon to match material design desires.
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for an expandable playlist. Its reference is kept so
        // startRefreshIndicator can attach a spinner, and a spinner requested before the menu
        // existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Are we refreshing the playlist?
            if (progressPending) {
                // Yes.
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            // Remove the refresh item.
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant is given the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Content ads are loaded again into the same layout when the base class signals a delayed
        // load.
        super.onDelayedAdLoad();
        
        // Add content ads.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // If we're doing a track info query, stop it.
        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        
        if (null != audioService) {
            audioService = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Cases that set handled to false go on to the superclass. That includes both shuffle
        // items, which still change the mode first.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat choices from the menu need a playlist and show no toast, because a null
                // toast text is skipped.
                if (null != playlist) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;
        case R.id.repeat_mode_single: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (null != playlist) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;
        case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (null != playlist) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;
        case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;
        case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;
        case R.id.stop:
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // Refresh first saves the list position and playback state, then starts a new
            // expansion, which also starts the spinner.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        case R.id.share: {
                String listeningText = "";
                // Share prefers the service's now-playing text unless it is empty or the no_track
                // string, then adds the URI of a remote current item. Otherwise the playlist's
                // current item is used, and the app name is the final fallback.
                if ((null != audioService) && audioService.hasCurrentTrack()) {
                    // Get the title.
                    String trackTitle = audioService.getNowPlayingText();
                    if ((null != trackTitle) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        // Not empty and not no_track.
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }

                    // Does the track share its URI?
                    AudioItem item = audioService.getCurrentItem();
                    if (null != item) {
                        if (item.isRemote()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }

                            listeningText += item.uri;
                        }
                    }
                } else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                    // Pick up current track.
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            // Always shows the no_current_track toast. Nothing is scrolled.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            return true;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // Persist the list position and playback state.
        savePlaybackState();

        // Playback state is saved on every pause, and configChanging is reset. It is set again
        // only in onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    /**
     * The progress dialog starts the info fetch for pendingTrack. Live streams use StreamInfoTask
     * unless their URI equals lastBadHtml. Local assets use AssetInfoTask and others use
     * RemoteInfoTask, each with a callback object. With no pending track, a Radio191270$18
     * runnable is posted to the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PROGRESS: {
                final AudioItem track = pendingTrack;
                if (null != track) {
                    if (track.type.isLiveStream()) {
                        // Get the stream info, if the HTML is new.
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio191270$15(this, track));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    } else {
                        // Retrieve the ID3 info from the track file.
                        pendingTrack = track;
                        TrackInfoCallback showInfo = new Radio191270$16(this, track);

                        // Is it a local file or an HTTP track?
                        if (track.isAsset()) {
                            // Use a local asset file processor.
                            AssetInfoTask assetTask = new AssetInfoTask(showInfo);
                            infoTask = assetTask;
                            try {
                                String trackAssetPath = track.uri;
                                String folder = (null != playlist) ? playlist.folder : null;
                                // The playlist folder prefixes the asset path. For example, folder
                                // "radio" and URI "a.mp3" give "radio/a.mp3". A null or empty
                                // folder leaves the URI as it is.
                                if ((folder != null) && (!"".equals(folder))) {
                                    trackAssetPath = folder + "/" + trackAssetPath;
                                }
                                // openFd throws IOException when the asset cannot be opened. The
                                // catch clears the task and pending track and posts a
                                // Radio191270$17 runnable.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackAssetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                // The fallback is posted rather than run directly, because
                                // removeDialog must not run while this dialog is still being
                                // prepared.
                                if (handler != null) {
                                    handler.post(new Radio191270$17(this, track));
                                }
                            }
                        } else {
                            // Use a remote file processor.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(showInfo);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{track.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio191270$18(this));
                }
                break;
            }
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo, from the saved track fields. The title falls
                // back to track_has_no_title.
                if (showingTrackInfo && (null != trackInfoView)) {
                    // Initialize title.
                    TextView vw = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != vw) {
                        vw.setText((null != trackTitle) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    
                    // Initialize artist.
                    View divider = trackInfoView.findViewById(R.id.artist_heading);
                    // Each optional field has a heading, a rule line and a text view. All three
                    // are shown for a non-empty value and all three hidden otherwise. The same
                    // pattern repeats for album, year, status and description.
                    View divider2 = trackInfoView.findViewById(R.id.artist_line);
                    vw = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((null != trackArtist) && (trackArtist.length() > 0)) {
                        if (null != divider) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (null != divider2) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (null != vw) {
                            vw.setText(trackArtist);
                            vw.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != divider) {
                            divider.setVisibility(View.GONE);
                        }
                        if (null != divider2) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (null != vw) {
                            vw.setVisibility(View.GONE);
                        }
                    }
    
                    // Initialize album.
                    divider = trackInfoView.findViewById(R.id.album_heading);
                    divider2 = trackInfoView.findViewById(R.id.album_line);
                    vw = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((null != trackAlbum) && (trackAlbum.length() > 0)) {
                        if (null != divider) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (null != divider2) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (null != vw) {
                            vw.setText(trackAlbum);
                            vw.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != divider) {
                            divider.setVisibility(View.GONE);
                        }
                        if (null != divider2) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (null != vw) {
                            vw.setVisibility(View.GONE);
                        }
                    }

                    // Initialize year.
                    divider = trackInfoView.findViewById(R.id.year_heading);
                    divider2 = trackInfoView.findViewById(R.id.year_line);
                    vw = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((null != trackYear) && (trackYear.length() > 0)) {
                        if (null != divider) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (null != divider2) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (null != vw) {
                            vw.setText(trackYear);
                            vw.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != divider) {
                            divider.setVisibility(View.GONE);
                        }
                        if (null != divider2) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (null != vw) {
                            vw.setVisibility(View.GONE);
                        }
                    }

                    // Initialize Shoutcast Status.
                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    vw = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((null != trackShoutcast) && (trackShoutcast.length() > 0)) {
                        if (null != divider) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (null != divider2) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (null != vw) {
                            vw.setText(trackShoutcast);
                            vw.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != divider) {
                            divider.setVisibility(View.GONE);
                        }
                        if (null != divider2) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (null != vw) {
                            vw.setVisibility(View.GONE);
                        }
                    }

                    // Initialize description.
                    divider = trackInfoView.findViewById(R.id.description_heading);
                    divider2 = trackInfoView.findViewById(R.id.description_line);
                    vw = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((null != trackDescription) && (trackDescription.length() > 0)) {
                        if (null != divider) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (null != divider2) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (null != vw) {
                            vw.setText(trackDescription);
                            vw.setVisibility(View.VISIBLE);

                            // Try to scroll to the previous position.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out. trackInfoScrollY is 0 for a new dialog and the saved value
                                // after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    } });
                            }
                        }
                    } else {
                        if (null != divider) {
                            divider.setVisibility(View.GONE);
                        }
                        if (null != divider2) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (null != vw) {
                            vw.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context menu group ids passed through
     * setRingtoneWithPermission. The grant sets the matching sound type for pendingRequestArg.
     * Pending values are cleared on every path, including denial and the superclass case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending values so they aren't used again.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist matches this one. Each broadcast
        // handler checks this before changing the UI.
        return (null != audioService) && (null != playlist)
                && (playlist.matches(audioService.getPlaylist()));
    }

    private boolean isNewHtml(String html) {
        // A null URI is never new. Any other value is new unless it equals lastBadHtml.
        return (null != html) && (!html.equals(lastBadHtml));
    }

    /**
     * Request code for the system write-settings screen. It stays apart from codes 1 to 3, which
     * are used for runtime permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    private boolean canWriteSettings() {
        // Before API 23 (M) WRITE_SETTINGS was granted at install time, so only newer systems are
        // asked.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * -1 means nothing pending. Otherwise these hold the menu group (1 to 3) and the row position
     * until a permission answer arrives.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    
    /**
     * Parks the request, then asks the user. Yes opens the system write-settings screen for this
     * package and onActivityResult resumes the request. No or cancel clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * Bundle keys used by onSaveInstanceState and onCreate. Each value must stay the same in both
     * places.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_ID = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    int appNameId = -1;
    
    private int swatchColor;
    
    /**
     * Set when playerConnection connects and nulled in onDestroy. Every use is null-checked
     * because broadcasts and clicks can arrive before binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcaster;
    private CacheSyncTask cacheTask;
    private Playlist playlist;
    /**
     * serviceBound is true while connected. serviceBinding marks a bind in flight so onStart does
     * not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the context menu sound actions. Share is enabled by default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean playlistExpandable;
    boolean showingTrackInfo;
    private boolean autoPlayPending;
    private String statusText;
    private boolean configChanging;
    
    // Action bar items.
    private MenuItem refreshItem;
    
    /**
     * Set when the spinner is requested before the menu item exists. onCreateOptionsMenu then
     * starts it, and the value is saved across config changes.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    private CacheSession playlistLoader;
    
    // Player controls.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    private boolean blinkState = false;
    /**
     * Compared by isNewHtml and saved in the bundle under the last-bad key.
     */
    volatile String lastBadHtml;
    TrackInfoTask infoTask;
    AudioItem pendingTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created while the activity is constructed, so posts run on that thread's looper.
     * showTrackInfo relies on this to leave background callbacks.
     */
    private final Handler handler = new Handler();
    
    private PlayerType playerType = PlayerType.STREAM;
    
    private int rotation = -1;

    /**
     * -1 means no explicit track to auto-play. It is consumed, and reset to -1, by whichever of
     * playerConnection or refreshPlaylistView acts first.
     */
    private int autoPlayTrack = -1;

    /**
     * One Toast is reused by showToast so quick changes replace the text instead of queueing
     * messages.
     */
    private Toast toast = null;
    
    private static boolean enabled = true;

    private boolean cacheBound;

    // Toggles the time display's visibility while paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick sets visibility from blinkState, then flips it. Starting from false, the
            // ticks give invisible, visible, invisible and so on.
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Updates the progress bar and time display once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself one second later only while the service reports playing, so pause
            // or stop ends the chain. A position of -1 shows "0:00".
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next run is posted
                    // on currentTimeView.
                    showsTimeDisplay();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service. The cache file is selected and the
            // playlist's cache data preloaded before the sync task reads records.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");

            // Pick up the playlist session.
            cacheService.preloadCache("Radio191270_cache.dat");
            // A new sync task is started on each connection with owner set first. onStop cancels
            // it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio191270.this;
            cacheTask.execute();
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // On disconnect the bound flag and playlistLoader are cleared, but the cacheService
            // field is kept.
            playlistLoader = null;
            isCachingEnabled();
        }
    };
    
    /**
     * On connect: refresh the controls, blink when paused, then share one playlist object. A
     * non-empty matching player list replaces ours and the adapter; otherwise ours goes to the
     * player. Last comes auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            
            // Update play buttons, seekbar, etc.
            showsTimeDisplay();
            refreshPlaybackUi();

            // If we're paused, start the indicator blinking.
            if ((null != audioService) && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Start the time display blinking.
                if (null != progressBlinker) {
                    progressBlinker.start();
                }
            }

            if ((null != playlist) && (null != audioService)) {
                // Get the player's playlist.
                Playlist playerPlaylist = audioService.getPlaylist();
                if ((null != playerPlaylist) && (playerPlaylist.size() != 0)) {
                    // Make the current playlist be the same as the player's playlist.
                    if (playlist.matches(playerPlaylist)) {
                        // Adopting the player's object means later index changes by either side
                        // are seen by both.
                        playlist = playerPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();

                        // Replace the list adapter's playlist reference.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    // Make the player's playlist the same playlist we're using.
                    audioService.setPlaylist(playlist);
                    // An empty or missing player playlist is replaced by this activity's list.
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCachingEnabled());
                }
                isCachingEnabled();

                // Is it time to start playing?
                if (autoPlayTrack >= 0) {
                    // Yes. Start playing.
                    if (audioService.isStopped() || (audioService.isPaused() && (!isPlayingThisPlaylist()))) {
                        // The explicit track wins over autoPlayPending. It plays only if the
                        // player is stopped, or paused on another playlist. Both flags are cleared
                        // and the method returns so track 0 is not also played.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Yes. Start playing track 0.
                    if (audioService.isStopped() || (audioService.isPaused() && (!isPlayingThisPlaylist()))) {
                        // Plays track 0 under the same idle test. The flag is cleared even when
                        // the player was busy.
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService stays set until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * Works only when the service plays this playlist. The title is rewritten only while titleView
     * is null. playTrack nulls it, so the title is set again after a track change.
     */
    private void refreshPlaybackUi() {
        // Update play and pause buttons and the track text if we're playing this
        // playlist.
        if ((null != audioService) && isPlayingThisPlaylist()) {
            // Are we playing at all?
            if (audioService.hasCurrentTrack()) {
                // Yes. Set the track title and start the progress updates.
                if (null == titleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // Position -1 shows "0:00". Any other position is formatted by TimeFormatter.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The one-second progress updater starts only when the player is actually playing.
                if (audioService.isPlaying() && (null != currentTimeView)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // No. Reset the time.
                setTimeText("0:00");
            }
            
            // Update the play and pause buttons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when playing and the service holds this playlist. Otherwise play
     * shows. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show the play button, or pause button if we're playing.
        boolean showingPause = playing && isPlayingThisPlaylist();
        
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setVisibility(showingPause ? View.GONE : View.VISIBLE);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setVisibility(showingPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or a direct request is made
     * with requestCode (1 to 3), which onRequestPermissionsResult maps back. With it, the group
     * becomes a RingtoneManager type and pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        if (PackageManager.PERMISSION_GRANTED
                != android.support.v4.content.ContextCompat.checkSelfPermission(
                Radio191270.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio191270.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees it, request the permission.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio191270.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(Radio191270.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Group 1 becomes TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3 TYPE_ALARM. Other codes do
        // nothing.
        switch (requestCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Clear the pending values so they aren't used again.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private void showToast(String toastText) {
        // Null or empty text shows nothing. Otherwise the shared toast gets the new text and is
        // shown.
        if ((null != toastText) && (toastText.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (null != toast) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the text colour from the toolbar theme's text colour. Any other value is used
     * as is. The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape,
     * and the title and time texts are recoloured.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        
        tintColor = textColor;
        int tintTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tintTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, tintTheme), textColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (null != playIcon) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (null != pauseIcon) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (null != titleTextView) {
            titleTextView.setTextColor(textColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (null != timeTextView) {
            timeTextView.setTextColor(textColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (null != stopIcon) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone for ringtones. Each failure shows its own toast. SetRingtoneService then receives
     * the item, folder and type.
     */
    private void setRingtone(int position, int type) {
        // Is external storage available?
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Yes. Do we have a playlist?
            if (null != playlist) {
            } else {
                // No playlist.
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
            
            // Get the track.
            AudioItem track = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
            if (null != track) {
                // If the track is a live stream, tell the user we can't do that.
                if (track.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                
                // Don't try to set a ringtone if we aren't a phone.
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                
                // Have the service download then set the track.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", type);
                
                startService(intent);
            } else {
                // Could not get the selected item.
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // No. Tell the user.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as
        // no phone.
        return (null == telephony) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setTrackTitle(String titleText) {
        // statusText mirrors the displayed title, is saved in the bundle, and is compared with
        // no_track by the receivers.
        statusText = titleText;
        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(titleText);
        }
    }

    private void savePlaybackState() {
        // Save the position in the list if the layoutManager isn't null.
        if (null != layoutManager) {
            // The first fully visible row is stored. -1, meaning no row is fully visible, becomes
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save the list index and playlist state.
            SharedPreferences prefs = getPreferences(0);
            if (null != prefs) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (null != prefsEditor) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private String getSoundTypeName(int type) {
        String soundType = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are named. Any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return soundType;
    }

    /**
     * The playlist cursor moves first, then the adapter's item decides whether anything plays.
     * Without a service nothing is sent.
     */
    private void playTrack(int position) {
        // Set the playlist's current track.
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }
        
        // Get the selected track.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(position) : null;
        if (track != null) {
            // Start playing as the specified track.
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
    
                // Play the selected track.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Radio191270.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
                startService(intent);
    
                // Clearing titleView makes the next refreshPlaybackUi rewrite the title for the
                // new track.
                titleView = null;
                    
                // Make sure the audio service is running and bound.
                if (!serviceBound) {
                    // The same play intent is reused to bind when not yet bound, and
                    // playerConnection then refreshes the UI.
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setTimeText(String timeText) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(timeText);
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON playlist. Its answer comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the playlist receiver.
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191270.PlaylistManager.action.LOAD",
                null, this, Radio191270_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191270_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * May be called from a task callback. Task state is cleared at once, and the dialog work is
     * posted to the handler. The progress dialog is removed first, then the info dialog is shown.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        infoTask = null;
        pendingTrack = null;
        if (null != handler) {
            // Must call this on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    
                    String trackTitle;
                    String trackShoutcast;
                    // Compared by reference with the shared empty instance. Stream metadata fills
                    // the title and a status summary, and anything else falls back to the track
                    // title alone.
                    if ((null != info) && (info != TrackInfo2.empty())) {
                        // Got some stream metadata.
                        String newline = System.getProperty("line.separator");
                        // With song title "Tune", a track titled "Station" becomes "Station", a
                        // blank line, then "Tune". An empty song title leaves just "Station".
                        String trackDesc = (info.getSongTitle().length() > 0)
                                ?  track.title + newline + newline + info.getSongTitle() : track.title;
                        // Any non-zero status reads as online and zero as offline. Listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        String status = getString((info.status != 0) 
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline;
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners)) + newline;
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners)) + newline;
                        String bitRate = getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                        trackTitle = trackDesc;
                        trackShoutcast = status + currentListeners + peakListeners + maxListeners + bitRate;
                    } else {
                        trackTitle = track.title;
                        trackShoutcast = "";
                    }
                    
                    Radio191270.this.trackTitle = trackTitle;
                    Radio191270.this.trackShoutcast = trackShoutcast;
                    // Stream info has no artist, album or year, so those are emptied and their
                    // rows are hidden in onPrepareDialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = track.description;
        
                    trackInfoScrollY = 0;
        
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
        
                    isNewHtml(track.uri);
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (null != audioService) {
            // Repeat mode goes to the service, the playlist and the shared audio preferences under
            // REPEAT_MODE. A toast is shown only for non-empty text.
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        
        if ((null != toastText) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (null != playlist) {
            // Shuffle goes to our playlist and to the player's playlist, which may be the same
            // object, and is stored under PLAYLIST_MODE.
            playlist.shuffleMode = shuffleMode;
        }

        Playlist playerPlaylist = (null != audioService) ? audioService.getPlaylist() : null;
        if (null != playerPlaylist) {
            playerPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        
        if ((null != toastText) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Mode 0 is MODE_PRIVATE. This named file holds the repeat and shuffle choices.
        return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", 0);
    }

    /**
     * Shuffle mode precedence: this playlist, then the bound service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }

    private void expandPlaylist() {
        // Seeds the manager's static slot with a playlist built without resources. The intent then
        // passes the four resource array ids and the JSON file name, and asks for a save after
        // expanding.
        Intent playlistIntent = new Intent("com.mivorio.dev666623.app682680.Radio191270.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio191270_PlaylistManager.class);
    
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191270/radio_playlist_682680_666623_191270";
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getPlaybackMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
    
        // setLoadedPlaylist runs before startService, so the manager already has the settings
        // object when the EXPAND intent arrives.
        Radio191270_PlaylistManager.setLoadedPlaylist(expander.build());
    
        // Tell the playlist manager what resources to read the track list from.
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio191270_track_files);
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio191270_track_titles);
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio191270_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio191270_track_types);
    
        // Tell the playlist manager where to save it.
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191270_playlist.json");
    
        // This is a refresh, so it needs to save the playlist.
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
        // Start expanding the track list.
        startService(playlistIntent);
    
        // Start the progress indicator.
        startRefreshIndicator();
    }

    /**
     * Creates the adapter on first use and swaps its playlist afterwards. It then scrolls to the
     * saved listIndex (0 by default) and handles auto-play as playerConnection does.
     */
    private void refreshPlaylistView() {
        if (null == recyclerView)
            return;

        // Add the items to the list.
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio191270));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
    
        SharedPreferences prefs = getPreferences(0);
        if (null != prefs) {
            // Try to initialize with the last-viewed item in the list.
            int listIndex = prefs.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    
        // Start up playing if we are already set to do it.
        if ((null != playlist) && (null != audioService)) {
            // Do we need to play anything?
            if (autoPlayTrack >= 0) {
                // Yes. Play it if the player is idle on another playlist.
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // The explicit track plays only when the player is stopped, or paused on another
                // playlist. autoPlayTrack is reset either way.
                if (audioService.isStopped() || (audioService.isPaused() && (!playingThisPlaylist))) {
                    playTrack(autoPlayTrack);
                }

                // Do not try to auto-play any subsequent playlists.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!playingThisPlaylist))) {
                    // Start playing from the beginning of the list.
                    playTrack(0);
                }
            } else {
                // Returning here keeps autoPlayPending, so a later call can still start track 0.
                return;
            }
            
            autoPlayPending = false;
        }
    }

    private static boolean canCacheStreams() {
        return false;
    }

    private static boolean showsTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        // Fixed to false, so every setAutoStart(isCachingEnabled()) call passes false.
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        // Every load or expansion resets repeat to OFF through this value.
        return Playlist.RepeatMode.OFF;
    }

    // Hands a newly loaded playlist to the player, keeping its current track and state.
    private void syncWithService(Playlist newPlaylist) {
        // With no player playlist, the new one is simply set. The same object only gets the
        // player's state. A non-matching list returns without touching the service. A matching
        // list keeps the player's current track by index, item or URI.
        if ((null != audioService) && (null != newPlaylist)) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (null != playerPlaylist) {
                Playlist.prepare();
                if (playerPlaylist != newPlaylist) {
                    if (!playerPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Is it playing the same track in the new playlist?
                    int currentTrack = playerPlaylist.getCurrentIndex();
                    // The player's index is kept when it still points at the current item.
                    // Otherwise the current item is searched for in the new list, first by item
                    // and then by URI. For example, if index 4 is not the current item and the URI
                    // is found at 2, index 2 becomes current.
                    if ((currentTrack == -1)
                            || (!AudioItem.areSame(playerPlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
                        AudioItem track = audioService.getCurrentItem();
                        if (null != track) {
                            // Find the same track in the new playlist.
                            currentTrack = newPlaylist.indexOf(track);

                            // If that didn't find it, try again matching by URI.
                            if (-1 == currentTrack) {
                                currentTrack = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // Try to make the track we found the current one.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Set the playlist's playback state to match the player's state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The player always ends with the new list, except for a non-matching one, which
            // returned earlier.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev666623.app682680.Radio191270.PlaylistManager.action.SAVE",
                null, this, Radio191270_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191270_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent so the
        // manager saves this object.
        Radio191270_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only an expandable playlist is refreshed here. An EXPANDED status expands again, and
        // SAVED reloads with a one-day age limit.
        if (playlistExpandable) {
            AdHelper.resume();
    
            // Does the playlist need to be expanded or loaded?
            PlaylistStatus status = Radio191270_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand playlist now.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load playlist now.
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
        // Marks a config change in progress. onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track whose info is being retrieved.
        if (null != pendingTrack) {
            // An info fetch in progress is saved so onCreate can restore it as pendingTrack.
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }
        
        //  Save the info stuff regardless.
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing and its view exists.
        // Otherwise the key is not written and onCreate reads 0.
        if (showingTrackInfo) {
            if ((null != trackInfoView)) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

         outState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
         outState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
         outState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
         outState.putString(KEY_TRACK_INFO_YEAR, trackYear);
         outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
         outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);

        // If we're refreshing the playlist, restart the progress
        // indicator next time.
        outState.putBoolean(KEY_START_PROGRESS_ID, progressPending);

        // Save whether or not we need to do the refresh action.
        outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);

        // Save whether or not the playlist is expandable.
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save our track title.
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to the player if it isn't already bound.
        if (!serviceBound && !serviceBinding) {
            // Both services are bound under one guard, so the cache service is bound only when the
            // player is not already bound or binding.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the audio service notification receiver.
        if (audioReceiver == null) {
            // Build an IntentFilter for the broadcast receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            // All receivers use the local broadcaster, so only broadcasts sent inside this app
            // reach them. Each is created only when its field is null, and onStop nulls them after
            // unregistering.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Register the broadcast receiver.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, filter);
            }
        }

        // Set up the ringtone setter service notification receiver.
        if (ringtoneReceiver == null) {
            // Build an IntentFilter for the broadcast receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Register the broadcast receiver.
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up the playlist receiver.
        if (playlistReceiver == null) {
            // Build an IntentFilter for the broadcast receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app682680.Radio191270.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Register the broadcast receiver.
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }

        // Right after binding starts, audioService is usually still null and this call does
        // nothing. playerConnection repeats it once connected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist is expandable, save it.
        if (playlistExpandable && !Radio191270_PlaylistManager.isSavingOrExpanding(Radio191270.this)) {
            savePlaylist();
        }

        // Get rid of the cache task.
        if (cacheTask != null) {
            // The sync task is cancelled before the cache service is unbound so its loop ends
            // between items.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind from the player service if it's connected.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the receivers.
        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Get rid of the references we were holding.
        titleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }
    
    private void startRefreshIndicator() {
        // If the menu item isn't ready yet, do it later.
        progressPending = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    private void stopRefreshIndicator() {
        if (null != refreshItem) {
            // Removes the spinner action view if the item exists and always clears the pending
            // request.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch. Otherwise the controls area gets the background colour, and the text
        // colour is applied in either case.
        if (color != -1) {
            // Save the background color -- this only affects our lower area.
            swatchColor = color;
            
            LinearLayout colorSection = (LinearLayout) findViewById(R.id.music_controls);
            if (null != colorSection) {
                colorSection.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void showPermissionDialog(String displayText,
                                        DialogInterface.OnClickListener buttonListener,
                                        DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and switches on which. Cancelling, such as with
        // back or a touch outside, goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(displayText)
                .setPositiveButton(R.string.yes, buttonListener)
                .setNegativeButton(R.string.no, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void setContentView() {
        // The activity layout is audio_main, which holds the controls stub, the list and the ad
        // area.
        setContentView(R.layout.audio_main);
    }

}
