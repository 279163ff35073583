package com.mibeno.inc.burung.puyuh.fighter;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a screen, in display order, with a current track and a play order that shuffle
 * permutes. The screens build it from four parallel resource arrays (files, titles,
 * descriptions, track types); an entry of type "playlist" (or an .m3u file) is a list of tracks
 * that the screen's playlist manager expands on its worker thread and keeps in a JSON file.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: a user's skip, or the end of the current track. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The storage key, e.g. "Audio221889/playlist_...", which identifies the playlist. */
    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String category;
    public String version;
    public String image;
    /** Assets sub-folder of the tracks; null or "" for the assets root. */
    public String folder;
    public String activityClassName;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** Item indices in shuffled play order (used when playbackOrder is SHUFFLE). */
    private int[] order;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * The list is kept as given. The first play order is the identity 0..n-1, and order keeps
     * exactly one slot per item.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True when an entry of the arrays is a list of tracks that must be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // Missing type entries are read as an empty string, so types may be shorter than
            // files.
            if (isList(at(types, i), files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isList(String type, String file) {
        // Locale.US keeps the lowercasing independent of the device locale; "Live.M3U" counts as a
        // list.
        return AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST
                || file.toLowerCase(Locale.US).endsWith(".m3u");
    }

    private static String at(String[] a, int i) {
        return i < a.length ? a[i] : "";
    }

    /**
     * Called before a screen copies state between its playlist and the service's. Both are only
     * changed on the main thread, so there is nothing to lock.
     */
    public static void beginSync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any other index is ignored and the current track stays.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, and the first of duplicate URIs wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist object, not a copy of it (a reloaded copy has its own current index). */
    public boolean isSameInstance(Object o) {
        return this == o;
    }

    /** The same shuffled play order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares the shuffle arrays even when playback is sequential.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        // With no current track (-1), every index goes into the shuffle.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        if (isValidIndex(currentIndex)) {
            // Example: 4 items with current 2. The rest [0, 1, 3] shuffles to [3, 0, 1], giving
            // the order [2, 3, 0, 1].
            rest.add(0, currentIndex);
        }
        for (int p = 0; p < order.length; p++) {
            order[p] = rest.get(p);
        }
    }

    private int indexAt(int position) {
        // In sequential order a position is the item index itself.
        return playbackOrder == PlaybackOrder.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        for (int p = 0; p < order.length; p++) {
            if (indexAt(p) == index) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order, or to the first when there is none. ONE_TRACK keeps
     * the track on an automatic advance; at the end ALL_TRACKS (and a skip under ONE_TRACK) wraps
     * and OFF stops. Returns false when the current track did not change for lack of a next one.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            // With no current track, the first track in play order is taken under any repeat mode,
            // and this counts as a change.
            currentIndex = indexAt(0);
        } else if (repeatMode != RepeatMode.ONE_TRACK || reason == AdvanceReason.MANUAL) {
            return step(positionOf(currentIndex) + 1);
        }
        return true;
    }

    /** Moves to the previous track in play order, with the same rules at the start as next. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        // At position 0 under OFF, step(-1) returns false and the track stays.
        return step(positionOf(currentIndex) - 1);
    }

    private boolean step(int position) {
        if (position < 0 || position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Wraps under ONE_TRACK as well as ALL_TRACKS. With 5 items, position 5 becomes 0 and
            // -1 becomes 4.
            position = (position + items.size()) % items.size();
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Builds a playlist from the four parallel arrays of a screen. As the playlist manager's
     * expander it runs on a worker thread and stops when another thread calls cancel().
     */
    public static class PlaylistBuilder {
        /** Opens the lists of tracks kept in the app's assets. */
        private static Context appContext;

        public String id;
        public String name;
        public String title;
        public String author;
        public String description;
        public String category;
        public String version;
        public String image;
        public String activityClassName;
        public PlaylistSource source;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending is true until addTracks starts and running is true while it runs; they are
         * volatile so other threads polling them see the change.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
            this.title = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds one track per entry, and the tracks of each entry that is a list. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            try {
                // cancel() stops between entries, and between lines inside a list. Tracks added so
                // far stay, and build() still returns them.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (isList(at(types, i), files[i])) {
                        addList(files[i], at(titles, i), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.parse(at(types, i))));
                    }
                }
            } catch (IOException e) {
                // An unreadable list makes build() return null; the entries after it are not
                // added.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Reads an M3U list (an asset, or a url) into tracks. "#EXTINF:-1,Title" names the next
         * entry and marks it as a live stream; relative entries are taken from the list's folder.
         */
        private void addList(String uri, String title, String description) throws IOException {
            boolean remote = uri.contains(":");
            InputStream in = remote ? new URL(uri).openStream() : appContext.getAssets().open(uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                String trackTitle = null;
                boolean stream = false;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:123,Song" names the entry "Song". Without a comma the title is
                        // null, and the entry takes the list's title.
                        trackTitle = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
                        stream = line.startsWith("#EXTINF:-1");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String trackUri = remote ? new URL(new URL(uri), line).toString()
                                : line.contains(":") ? line : uri.substring(0, uri.lastIndexOf('/') + 1) + line;
                        // Every track of a list shares the list's description.
                        items.add(new AudioItem(trackUri, trackTitle != null ? trackTitle : title, description,
                                stream ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
                        // The title and the stream flag apply to the one entry that follows them.
                        trackTitle = null;
                        stream = false;
                    }
                }
            } finally {
                reader.close();
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        /** The playlist, or null when a list could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // Copied, so tracks added afterwards do not change this playlist.
            Playlist p = new Playlist(new ArrayList<>(items));
            p.id = id;
            p.name = name;
            p.title = title;
            p.author = author;
            p.description = description;
            p.category = category;
            p.version = version;
            p.image = image;
            p.activityClassName = activityClassName;
            p.source = source;
            p.playbackOrder = playbackOrder;
            p.repeatMode = repeatMode;
            if (playbackOrder == PlaybackOrder.SHUFFLE) {
                // currentIndex is still -1 here, so every track takes part in the shuffle.
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time it was saved, and loads
     * it back. A load stops when another thread sets requestedAction to CANCEL.
     */
    public static class PlaylistStore {
        public enum StoreAction { NONE, CANCEL }

        public volatile StoreAction requestedAction = StoreAction.NONE;
        /** When the loaded playlist was saved (ms). */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isFailed() {
            return failed;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is not a playlist. */
        public void load(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                InputStream in = context.openFileInput(filename);
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try {
                    String line;
                    // A cancel is noticed between lines.
                    while (requestedAction != StoreAction.CANCEL && (line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                // A cancelled load throws nothing, leaves failed false and keeps any playlist held
                // before.
                if (requestedAction == StoreAction.CANCEL) {
                    cancelled = true;
                    return;
                }
                JSONObject o = new JSONObject(text.toString());
                // A file without "timestamp" fails as a JSONException and reaches the caller as an
                // IOException.
                timestamp = o.getLong("timestamp");
                playlist = fromJson(o);
            } catch (IOException | JSONException e) {
                failed = true;
                // JSON errors are wrapped so callers handle one exception type. failed is set for
                // both kinds, including a missing file.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                running = false;
            }
        }

        public Playlist read(Context context) throws IOException {
            if (playlist == null) {
                // Thrown when no load has succeeded and no playlist was given to the constructor.
                throw new IOException("no playlist loaded");
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                // Taken before writing; this is the time stored in the file.
                timestamp = System.currentTimeMillis();
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(toJson(playlist).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Only a JSON error sets failed; an IOException from the file passes out as it is.
                failed = true;
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        private JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            // put() with a null value leaves the key out, so null fields come back as null through
            // optString(..., null) and has("source"). Current index, player state and the shuffled
            // order are not saved.
            return new JSONObject().put("timestamp", timestamp).put("id", p.id).put("name", p.name)
                    .put("title", p.title).put("author", p.author).put("description", p.description)
                    .put("category", p.category).put("version", p.version).put("image", p.image)
                    .put("folder", p.folder).put("activityClassName", p.activityClassName)
                    .put("source", p.source == null ? null : p.source.name())
                    .put("repeatMode", p.repeatMode.name()).put("playbackOrder", p.playbackOrder.name())
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray tracks = o.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                        t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = o.optString("id", null);
            p.name = o.optString("name", null);
            p.title = o.optString("title", null);
            p.author = o.optString("author", null);
            p.description = o.optString("description", null);
            p.category = o.optString("category", null);
            p.version = o.optString("version", null);
            p.image = o.optString("image", null);
            p.folder = o.optString("folder", null);
            p.activityClassName = o.optString("activityClassName", null);
            p.source = o.has("source") ? PlaylistSource.valueOf(o.getString("source")) : null;
            // repeatMode and playbackOrder are required; a missing one fails the load.
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.playbackOrder = PlaybackOrder.valueOf(o.getString("playbackOrder"));
            if (p.playbackOrder == PlaybackOrder.SHUFFLE) {
                // The saved order is not kept, so a shuffled playlist gets a new order on every
                // load.
                p.shuffle();
            }
            return p;
        }
    }
}
