package com.mivorio.dev666623.app682680;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's tracks, built from its four parallel string arrays (files, titles, descriptions,
 * types), with the current track and the repeat and shuffle modes.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL: the listener asked for the next track, so even ONE_TRACK moves on.
     */
    public enum AdvanceMode { MANUAL }

    /**
     * One generator for all playlists; only randomOtherIndex draws from it.
     */
    private static final Random random = new Random();

    /** The owner's class name; the same-playlist test compares it. */
    String id;
    String title;
    /** The storage key the station gives its playlist. */
    String path;
    /** The asset folder of bundled tracks; null for the assets' root. */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    int currentIndex = -1;
    /** The service's state for this playlist, as a station last saw it. */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // Metadata the playlist managers copy from one playlist to the next expander; nothing reads it.
    String album, artist, artwork, artworkUrl, attributes, author, autoPlay, baseUrl, category,
            copyright, creator, currentPosition, description, descriptionSource, descriptions,
            descriptionsSource, extension, extra, extras, fileName, fileSource, files, filesSource,
            format, genre, groupName, image, imageUrl, info, lastModified, link, linkUrl, location,
            logo, logoUrl, metadata, options, playlistGroupId, prefix, properties, saveAsTitles,
            sourcePath, sourceType, sourceUrl, specialTracksAtStart, streamUrl, tag, titleSource,
            titles, titlesSource, trackType, trackTypes, trackTypesSource, type, typeSource,
            url, urlPattern, useQuestionMark, version, infoUrl, cachePath;

    private final List<AudioItem> items = new ArrayList<AudioItem>();

    AudioItem getItem(int index) {
        return items.get(index);
    }

    AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        // Also checks the range, so a stale index past the end never counts as current.
        return index == currentIndex && isValidIndex(index);
    }

    String getItemUri(int index) {
        return items.get(index).uri;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals accepts null: a null uri finds the first item whose uri is null.
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: another Playlist with the same owner id.
     */
    boolean matches(Object other) {
        // A null id matches nothing, not even the same object.
        return other instanceof Playlist && id != null && id.equals(((Playlist) other).id);
    }

    /**
     * Moves to the next track: a random other one when shuffling, else the following one, back to
     * the first after the last only when repeating all tracks.
     */
    void advance(AdvanceMode mode) {
        // Shuffle needs at least two tracks; a single track falls to the sequential branches
        // below.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * Moves to the previous track: a random other one when shuffling, else the one before, to the
     * last from the first only when repeating all tracks.
     */
    void previous() {
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    private int randomOtherIndex() {
        // Draws from the size-1 other indexes and skips the current one: size 5, current 2, draws
        // 0..3 map to 0, 1, 3, 4.
        int index = random.nextInt(items.size() - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    /**
     * A station's playlist is expanded by its manager, in the background, when a track of it is
     * not bundled with the app.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        // Arrays of unequal length give false, so such a station is never expanded.
        if (types.length != res.getStringArray(filesRes).length) {
            return false;
        }
        for (String type : types) {
            // One non-ASSET track is enough; all bundled, or no types at all, gives false.
            if (AudioItem.TrackType.parse(type) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook called before a station compares its playlist with the service's; nothing to prepare.
     */
    static void prepare() {
    }

    /**
     * Builds a playlist from the four parallel arrays: from resource ids in a station, from the
     * arrays themselves in a manager. Cancellable while it runs.
     */
    static class PlaylistExpander {
        String id;
        String title;
        String path;
        String folder;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentIndex = -1;

        // Metadata copied in by the playlist managers; see Playlist.
        String album, artist, artwork, artworkUrl, attributes, author, autoPlay, baseUrl, category,
                copyright, creator, currentPosition, description, descriptionSource, descriptions,
                descriptionsSource, extension, extra, extras, fileName, fileSource, files, filesSource,
                format, genre, groupName, image, imageUrl, info, lastModified, link, linkUrl, location,
                logo, logoUrl, metadata, options, playlistGroupId, prefix, properties, saveAsTitles,
                sourcePath, sourceType, sourceUrl, specialTracksAtStart, streamUrl, tag, titleSource,
                titles, titlesSource, trackType, trackTypes, trackTypesSource, type, typeSource,
                url, urlPattern, useQuestionMark, version, infoUrl, cachePath;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // titles, descriptions and types need at least files.length entries; extra entries are
            // ignored. Cancelling stops adding.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            running = false;
            // Set even when cancelled part way through.
            done = true;
            return this;
        }

        /**
         * The playlist built so far, or null once cancelled.
         */
        Playlist build() {
            // Once cancelled no playlist comes back, even if expand had finished.
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.path = path;
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copied as given; nothing checks it against the built items.
            playlist.currentIndex = currentIndex;
            playlist.items.addAll(items);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            // True only before expand first runs and before any cancel.
            return !running && !done && !cancelled;
        }

        boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in ms since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, an unreadable one IOException.
         */
        void load(Context context, String file) throws IOException {
            // A cancelled loader neither reads nor throws.
            if (!start()) {
                return;
            }
            try (InputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops at end of stream or as soon as the loader is cancelled.
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A file without timestamp throws JSONException, reported below as IOException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                // Leaves CANCELLED in place when cancel came during the read.
                finish();
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // JSONException is wrapped so callers handle one exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The playlist read by load, or null when none was read.
         */
        Playlist getPlaylist(Context context) {
            return isCancelled() ? null : playlist;
        }

        void save(Context context, String file) throws IOException {
            if (!start()) {
                return;
            }
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                // MODE_PRIVATE replaces any earlier file of this name.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                finish();
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            // Any state but CANCELLED restarts, so DONE or FAILED loaders can run again.
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            // The save time, not anything in the playlist; load reads it back into timestamp.
            return new JSONObject().put("timestamp", System.currentTimeMillis())
                    .put("id", playlist.id).put("title", playlist.title).put("path", playlist.path)
                    .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // org.json drops keys put with null, so null fields come back through these null
            // defaults.
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.path = json.optString("path", null);
            playlist.folder = json.optString("folder", null);
            // A missing key throws JSONException; a name outside the enum throws
            // IllegalArgumentException from valueOf.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Restored as saved, without a range check against items.
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                // uri and type are required; title, description, artist, album and year may be
                // absent.
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
