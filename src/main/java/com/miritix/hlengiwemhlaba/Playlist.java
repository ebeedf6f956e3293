package com.miritix.hlengiwemhlaba;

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
import java.util.Collections;
import java.util.List;

/**
 * The ordered tracks a screen shows and AudioService plays. Its id (the screen's class name) and
 * name (its key, such as "Audio545788/playlist_1", which is also the asset folder of its files) make
 * it the same playlist whichever instance holds it: a playlist manager rebuilds it from these two.
 * PlaylistBuilder makes one from a screen's string arrays; PlaylistFile saves it to and reads it
 * from a JSON file in the app's files dir.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the current track finished playing. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public final String id;
    public final String name;
    public final String folder;
    public String directory;
    public String category;
    public String description;
    public String image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Copied from AudioService by the screens, which save its name; Stopped until then. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** -1 when there is no current track. */
    private int currentIndex = -1;
    /** The play order in SHUFFLE mode (indexes into items), made by shuffle(). */
    private List<Integer> order;

    /**
     * folder always equals name. The list is held as given; both callers pass a new list that
     * nothing else keeps, and nothing here changes it, so indexes stay valid.
     */
    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.items = items;
    }

    /** Whether any track is a local file: such a playlist is loaded, expanded and saved by its manager. */
    public static boolean hasLocalFiles(Context context, int trackTypesRes, int trackFilesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesRes);
        // Only positions present in both arrays count; extra entries in the longer one are
        // ignored.
        final int count = Math.min(types.length, resources.getStringArray(trackFilesRes).length);
        for (int i = 0; i < count; i++) {
            // Compares with the enum's exact name, so the type must be spelled "LOCAL".
            if (AudioItem.MediaType.LOCAL.name().equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare playlists. Nothing needs setting up: the
     * comparisons use only the playlists themselves.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem current() {
        return getItem(currentIndex);
    }

    public int currentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no current track. */
    public void setCurrentIndex(int index) {
        // Example: with 3 tracks, 5 or -2 both leave currentIndex -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** Whether the track at index is the current one, which the cache actions may pause, stop or rewind. */
    public boolean canControlCacheItem(int index) {
        // -1 never matches, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri finds the first item
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String uriAt(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same playlist (same id and name), whichever instance holds it; false for null. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null id and null name count as the same.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    /** This very instance. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** The same tracks in the same order; false for null. */
    public boolean sameContent(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared position by position with AudioItem.isSameAs.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order for SHUFFLE mode, starting at the current track. */
    public void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Example: 4 tracks, current 2, shuffled [3, 0, 2, 1] becomes [2, 3, 0, 1].
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf selects remove(Object); a bare int would remove by position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track and returns whether there is one to play. ONE_TRACK keeps a track that
     * completed; ALL_TRACKS goes from the last track to the first; otherwise the last track stays
     * current and the result is false.
     */
    public boolean advance(AdvanceReason reason) {
        // A manual skip always moves on, even in ONE_TRACK; with no current track there is nothing
        // to repeat.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1) {
            return true;
        }
        return move(1);
    }

    /** Moves to the previous track: ALL_TRACKS goes from the first to the last, otherwise the first stays. */
    public boolean previous() {
        return move(-1);
    }

    /** Steps through the list, or through the shuffled order in SHUFFLE mode; with no current track, goes to the first. */
    private boolean move(int step) {
        final int size = items.size();
        if (size == 0) {
            return false;
        }
        // Reshuffles when there is no order yet or the track count no longer matches it.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.size() != size)) {
            shuffle();
        }
        final List<Integer> playOrder = shuffleMode == ShuffleMode.SHUFFLE ? order : null;
        // Position is within the play order, not items. With no current track the step is not
        // applied: it starts at position 0, which in SHUFFLE is the first shuffled track.
        int position = currentIndex == -1 ? 0
                : (playOrder != null ? playOrder.indexOf(currentIndex) : currentIndex) + step;
        boolean playing = true;
        if (position < 0 || position >= size) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                // Example with 5 tracks: 5 wraps to 0 and -1 to 4.
                position = (position + size) % size;
            } else {
                // Stops at the nearer end. Going back from the first track keeps it and returns
                // true, so it plays again; going on from the last keeps it and returns false.
                position = position < 0 ? 0 : size - 1;
                playing = step < 0;
            }
        }
        // Maps the play position back to an index into items.
        currentIndex = playOrder != null ? playOrder.get(position) : position;
        return playing;
    }

    /**
     * Builds a playlist: a screen's from its Context with path (the key), playlistId and the four
     * string arrays; a manager's from the id and name of the playlist it expands, with addTracks.
     * A manager may cancel it from another thread while addTracks runs.
     */
    public static class PlaylistBuilder {
        /** The playlist's key: its name and the asset folder of its files. */
        public String path;
        public String playlistId;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String directory;
        public String category;
        public String description;
        public String image;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so the addTracks loop sees a cancel made on another thread.
         */
        private volatile PlaylistFile.PlaylistTaskState state = PlaylistFile.PlaylistTaskState.PENDING;

        /** A screen's builder; its tracks come from withResources. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            playlistId = id;
            path = name;
        }

        /** Adds the tracks of the four string arrays (files, titles, descriptions, track types). */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Once cancelled this adds nothing. Each call appends, so tracks from several calls
            // add up.
            if (setState(PlaylistFile.PlaylistTaskState.RUNNING)) {
                // The other arrays need at least files.length entries, and each type must be a
                // MediaType name, or this throws. A cancel stops the loop between tracks.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.MediaType.valueOf(trackTypes[i])));
                }
            }
            return this;
        }

        /** The playlist, with playlistId as its id and path as its name; null once cancelled. */
        public Playlist build() {
            // After a cancel this returns null, however far the tracks got.
            if (!setState(PlaylistFile.PlaylistTaskState.FINISHED)) {
                return null;
            }
            // The builder's list is copied, so tracks added later do not reach a built playlist.
            final Playlist playlist = new Playlist(playlistId, path, new ArrayList<AudioItem>(items));
            playlist.directory = directory;
            playlist.category = category;
            playlist.description = description;
            playlist.image = image;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Synchronized with setState, so once cancel returns no later state change succeeds.
         */
        public synchronized void cancel() {
            state = PlaylistFile.PlaylistTaskState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.PlaylistTaskState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.PlaylistTaskState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.PlaylistTaskState.CANCELLED;
        }

        /** Moves to newState unless cancelled; returns whether it did. */
        private synchronized boolean setState(PlaylistFile.PlaylistTaskState newState) {
            if (isCancelled()) {
                return false;
            }
            state = newState;
            return true;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files dir with its save time, and loads it back:
     * load reads the file and its timestamp, read gives the playlist. A manager cancels a load from
     * another thread by setting state to CANCELLED.
     */
    public static class PlaylistFile {
        public enum PlaylistTaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen here.
         */
        public volatile PlaylistTaskState state = PlaylistTaskState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException; a file that
         * is not a playlist leaves hasFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts reads nothing, and read then returns null.
            if (isCancelled()) {
                return;
            }
            state = PlaylistTaskState.RUNNING;
            PlaylistTaskState result = PlaylistTaskState.FAILED;
            try {
                // An IOException from opening or reading propagates, with the state left FAILED.
                final JSONObject loaded = new JSONObject(readText(context.openFileInput(filename)));
                timestamp = loaded.getLong("timestamp");
                // json is kept only once the timestamp parsed, so a file without one reads as
                // null.
                json = loaded;
                result = PlaylistTaskState.FINISHED;
            } catch (JSONException e) {
                // Not a playlist file: hasFailed() reports it.
            } finally {
                finish(result);
            }
        }

        /** The playlist that load read, or null if it read none. */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                // Shuffle mode, repeat mode and the current track are not in the file, so a loaded
                // playlist has their defaults.
                final JSONArray tracks = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.MediaType.valueOf(track.getString("type"))));
                }
                final Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                // save's put with a null value leaves the key out, so these null fallbacks give
                // back the nulls that were saved.
                loaded.directory = json.optString("directory", null);
                loaded.category = json.optString("category", null);
                loaded.description = json.optString("description", null);
                loaded.image = json.optString("image", null);
                return loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the current time as its save time. */
        public void save(Context context, String filename) throws IOException {
            state = PlaylistTaskState.RUNNING;
            PlaylistTaskState result = PlaylistTaskState.FAILED;
            try {
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.mediaType.name()));
                }
                // Set before writing, so the file's timestamp matches this field.
                timestamp = System.currentTimeMillis();
                final JSONObject saved = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("directory", playlist.directory).put("category", playlist.category)
                        .put("description", playlist.description).put("image", playlist.image)
                        .put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of this name.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(saved.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                result = PlaylistTaskState.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(result);
            }
        }

        public boolean isPending() {
            return state == PlaylistTaskState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistTaskState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistTaskState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistTaskState.FAILED;
        }

        /** A cancel that came in while the task ran stays. */
        private void finish(PlaylistTaskState result) {
            // A cancel that arrived during the task is not overwritten by its result.
            if (!isCancelled()) {
                state = result;
            }
        }

        /**
         * Reads to the end as UTF-8 and closes the stream even when a read fails.
         */
        private static String readText(InputStream in) throws IOException {
            try {
                final ByteArrayOutputStream text = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, count);
                }
                return text.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
