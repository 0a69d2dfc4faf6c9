/*
 * Holds an ordered list of tracks, a current index and repeat and shuffle modes, and steps through
 * the tracks; while shuffling, a lazily rebuilt order list maps play positions to track indexes.
 * Builder makes a playlist from string-array resources, one track per file. PlaylistExpander
 * replaces each m3u or pls source, read from the assets or over HTTP, with the tracks it lists, on
 * the thread that calls expand, while another thread may cancel it. PlaylistLoader saves a
 * playlist as JSON among the app's files and reads it back in two calls, open then read. Reading
 * asset playlist files relies on the application context that a Builder's constructor stores.
 */
package com.galmerio.alviadut;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Playlist {

    /**
     * ONE_TRACK repeats only when a track completes, as a manual next still moves on; ALL_TRACKS
     * wraps around at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ContentType { AUTOMATIC }

    /**
     * Only COMPLETED lets ONE_TRACK repeat keep the same track.
     */
    public enum ChangeReason { MANUAL, COMPLETED }

    // The application context, for reading playlist files among the assets.
    private static Context appContext;

    public String id;
    public String title;
    public String folder;
    public ContentType contentType = ContentType.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Written by AudioService on each state change; PlaylistLoader neither saves nor reads it.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * The sources as given to Builder or the expander; after expansion they can differ from the
     * tracks, and PlaylistLoader saves and restores them.
     */
    public String[] sourceFiles;
    public String[] sourceTitles;
    public String[] sourceDescriptions;
    public String[] sourceTypes;

    public String description;
    public String artwork;
    public String category;
    public String extras;
    public String artist;
    public String genre;
    public String album;
    public String year;

    private final List<AudioItem> items = new ArrayList<>();
    // The play order while shuffling: item indexes, the current one first.
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; any other value is a valid index into items.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Always false.
     */
    public static boolean isDebug() {
        return false;
    }

    // A playlist is expandable when one of its sources is a playlist file.
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);

        // The loop runs over the types; a file name is tested only where files has an entry, so a
        // shorter files array is allowed, but files beyond the types' count are never tested.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.PLAYLIST
                    || (i < files.length && isPlaylistFile(files[i]))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String file) {
        // Case is ignored, so Mix.M3U counts as a playlist file.
        String name = file.toLowerCase();
        return name.endsWith(".m3u") || name.endsWith(".pls");
    }

    public int size() {
        return items.size();
    }

    /**
     * An out-of-range index gives null rather than an exception, as in getItemUri.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // Any other invalid index is ignored; a changed index empties the shuffle order so that it
        // is rebuilt with the new track first.
        if (isValidIndex(index) || index == -1) {
            if (index != currentIndex) {
                // While shuffling, a chosen track starts a new play order.
                order.clear();
            }
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first track whose URI equals the given string exactly wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    // The same playlist, maybe in another state or version.
    public boolean matches(Playlist other) {
        // Compares ids only, so two playlists without an id never match.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSame(Object other) {
        return other == this || (other instanceof Playlist
                && matches((Playlist) other) && hasSameTracks((Playlist) other));
    }

    public boolean hasSameTracks(Playlist other) {
        // Compares position by position, so the same tracks in another order differ.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    // A new play order: the current track, then the others at random.
    public void shuffle() {
        // E.g. 4 tracks with current 2: 0, 1 and 3 are shuffled, say to 3, 0, 1, then 2 goes
        // first, giving 2, 3, 0, 1; with no current track every index is shuffled and none is put
        // first.
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, new Random());
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    private int playPosition(int index) {
        // Maps a track index to its play position; when shuffling, an order whose size differs
        // from the track count, such as one just emptied, is rebuilt first.
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            return index;
        }
        if (order.size() != items.size()) {
            shuffle();
        }
        return order.indexOf(index);
    }

    private int indexAt(int position) {
        // When shuffling this expects the order built by playPosition.
        return shuffleMode == ShuffleMode.SEQUENTIAL ? position : order.get(position);
    }

    // Moves to the next track in play order; false when there is none.
    public boolean next(ChangeReason reason) {
        // An empty playlist has no next track.
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            // The result is dropped; the call only builds the shuffle order, so with order 3, 0,
            // 1, 2 the first track played is 3.
            playPosition(0);
            currentIndex = indexAt(0);
            return true;
        }
        // A completion under ONE_TRACK keeps the index and answers true so the same track plays
        // again.
        if (reason != ChangeReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }

        // E.g. sequential with 5 tracks and current 4: position 5 is past the end, so the answer
        // is false unless ALL_TRACKS wraps it to 0; shuffled with order 2, 3, 0, 1 and current 2,
        // position 1 gives track 3.
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    // Moves to the previous track in play order; false when there is none.
    public boolean previous() {
        // With no current track, previous starts from the beginning as next does.
        if (!isValidIndex(currentIndex)) {
            return next(ChangeReason.MANUAL);
        }

        // Below position 0 it answers false, or under ALL_TRACKS wraps to the last play position,
        // e.g. track 4 of 5 when sequential.
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private void addSources(String[] files, String[] titles, String[] descriptions, String[] types) {
        sourceFiles = files;
        sourceTitles = titles;
        sourceDescriptions = descriptions;
        sourceTypes = types;
    }

    /**
     * A missing array or entry gives an empty string, so titles, descriptions or types may be
     * shorter than files.
     */
    private static String at(String[] values, int i) {
        return values != null && i < values.length ? values[i] : "";
    }

    public static class Builder {
        public String cacheFolderName;
        public ContentType contentType = ContentType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String idStringSource;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * Keeps the application context in a static field shared by every playlist, not this
         * builder's context.
         */
        public Builder(Context context) {
            appContext = context.getApplicationContext();
        }

        /**
         * All four resource ids must name string arrays.
         */
        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            files = res.getStringArray(filesRes);
            titles = res.getStringArray(titlesRes);
            descriptions = res.getStringArray(descriptionsRes);
            types = res.getStringArray(typesRes);
            return this;
        }

        /**
         * One track per file; without addTracks the playlist has no tracks. The title is not set.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = idStringSource;
            playlist.folder = cacheFolderName;
            playlist.contentType = contentType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.addSources(files, titles, descriptions, types);

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                            AudioItem.Type.of(at(types, i))));
                }
            }
            return playlist;
        }
    }

    // Expands the sources: each playlist file among them becomes its tracks.
    public static class PlaylistExpander {
        /**
         * IDLE turns ACTIVE in expand, then PENDING when all sources are read, DONE after build,
         * FAILED on a read error; cancel sets CANCELLED from any state.
         */
        private enum State { IDLE, ACTIVE, PENDING, DONE, FAILED, CANCELLED }

        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] types;
        public String folder;
        public String description;
        public String artwork;
        public String category;
        public String extras;
        public String artist;
        public String genre;
        public String album;
        public String year;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so the expand loop sees a cancel made on another thread.
         */
        private volatile State state = State.IDLE;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isActive() {
            return state == State.ACTIVE;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Transitions elsewhere check for CANCELLED under the same lock, so once cancelled the
         * expander stays cancelled.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;

            // An expander cancelled before expand stays cancelled, and the loop below then does
            // not run.
            synchronized (this) {
                if (state != State.CANCELLED) {
                    state = State.ACTIVE;
                }
            }
            try {
                // The state is checked before each source, so a cancel stops the work between
                // sources, not inside a file being read.
                for (int i = 0; i < files.length && state == State.ACTIVE; i++) {
                    AudioItem.Type type = AudioItem.Type.of(at(types, i));
                    // A source counts as a playlist file by its declared type or by its m3u or pls
                    // ending.
                    if (type == AudioItem.Type.PLAYLIST || isPlaylistFile(files[i])) {
                        readPlaylistFile(files[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                synchronized (this) {
                    // Only an uncancelled run that read every source becomes PENDING.
                    if (state == State.ACTIVE) {
                        state = State.PENDING;
                    }
                }
            } catch (IOException e) {
                // One unreadable playlist file fails the whole expansion; build then answers null,
                // so the tracks gathered so far are not used.
                e.printStackTrace();
                synchronized (this) {
                    if (state != State.CANCELLED) {
                        state = State.FAILED;
                    }
                }
            }
            return this;
        }

        /**
         * Builds only from PENDING and then moves to DONE, so a second call answers null; content
         * type, repeat and shuffle keep their defaults.
         */
        public synchronized Playlist build() {
            if (state != State.PENDING) {
                return null;
            }

            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.addSources(files, titles, descriptions, types);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.extras = extras;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.year = year;
            playlist.items.addAll(tracks);
            state = State.DONE;
            return playlist;
        }

        private void readPlaylistFile(String file) throws IOException {
            // Only http and https addresses are fetched; anything else is opened among the assets
            // under the folder, if one is set.
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            InputStream in;
            HttpURLConnection connection = null;

            if (remote) {
                connection = (HttpURLConnection) new URL(file).openConnection();
                // Any status other than 200 fails, even another 2xx.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + ": " + file);
                }
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(folder != null && folder.length() > 0 ?
                        folder + "/" + file : file);
            }

            try {
                List<AudioItem> entries = file.toLowerCase().endsWith(".pls") ?
                        parsePls(in) : parseM3u(in);
                for (AudioItem entry : entries) {
                    if (remote && !entry.uri.contains("://")) {
                        entry.uri = new URL(new URL(file), entry.uri).toString();
                    }
                    tracks.add(entry);
                }
            } finally {
                // Runs when parsing throws too, so the stream and connection are released either
                // way.
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private static List<AudioItem> parseM3u(InputStream in) throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String title = null;

            // An EXTINF title belongs to the next non-comment line, e.g. a line "#EXTINF:123,Song"
            // then "song.mp3" gives a track titled Song; an EXTINF with no comma leaves none,
            // other lines starting with # are skipped, and an untitled track is titled with its
            // URI.
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new AudioItem(line, title != null ? title : line, "", AudioItem.Type.AUDIO));
                    title = null;
                }
            }
            return entries;
        }

        private static List<AudioItem> parsePls(InputStream in) throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                // Lines without an equals sign, such as the section header, are skipped.
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).toLowerCase();
                String value = line.substring(eq + 1).trim();
                // Keys are matched by prefix after lowercasing, so File1 and Title1 qualify; the
                // numbers are ignored, so a title goes to the most recent file line and a title
                // before any file is dropped.
                if (key.startsWith("file")) {
                    entries.add(new AudioItem(value, value, "", AudioItem.Type.AUDIO));
                } else if (key.startsWith("title") && !entries.isEmpty()) {
                    entries.get(entries.size() - 1).title = value;
                }
            }
            return entries;
        }
    }

    // Writes a playlist to a JSON file among the app's files and reads it back.
    public static class PlaylistLoader {
        /**
         * ACTIVE while a file is opened or saved, PENDING between open and read, MISSING when the
         * file does not exist, FAILED on a read or parse error; DONE after a read or a save.
         */
        public enum State { IDLE, ACTIVE, PENDING, DONE, MISSING, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /**
         * The file's last-modified time, taken by open.
         */
        public long timestamp;

        /**
         * Used only by save; null for a loader made to read.
         */
        private final Playlist playlist;
        private String json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isActive() {
            return state == State.ACTIVE;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isMissing() {
            return state == State.MISSING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // Reads the file and its time; the playlist is made from it by read().
        public void open(Context context, String filename) throws IOException {
            // Any earlier state, including a finished one, is overwritten here.
            state = State.ACTIVE;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                state = State.MISSING;
                throw new FileNotFoundException(file.getPath());
            }
            // Taken before the content is read.
            timestamp = file.lastModified();

            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            json = text.toString();
            // The state is public and volatile, so it can change while the file is read; only a
            // loader still ACTIVE becomes PENDING.
            if (state == State.ACTIVE) {
                state = State.PENDING;
            }
        }

        public Playlist read(Context context) throws IOException {
            // Answers null unless open succeeded, and only once, since a successful read moves the
            // state to DONE.
            if (state != State.PENDING) {
                return null;
            }
            try {
                JSONObject o = new JSONObject(json);
                Playlist p = new Playlist();
                // A missing key reads as null through optString with a null default.
                p.id = o.optString("id", null);
                p.title = o.optString("title", null);
                p.folder = o.optString("folder", null);
                // Both modes are required; a missing key or an unknown name fails the read as an
                // IOException and sets FAILED.
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.addSources(strings(o, "sourceFiles"), strings(o, "sourceTitles"),
                        strings(o, "sourceDescriptions"), strings(o, "sourceTypes"));
                p.description = o.optString("description", null);
                p.artwork = o.optString("artwork", null);
                p.category = o.optString("category", null);
                p.extras = o.optString("extras", null);
                p.artist = o.optString("artist", null);
                p.genre = o.optString("genre", null);
                p.album = o.optString("album", null);
                p.year = o.optString("year", null);

                JSONArray tracks = o.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // uri and type are required; a missing title or description reads as an empty
                    // string, while a missing artist, album or year reads as null.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                            t.optString("description"), AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                // An out-of-range saved index is ignored, so the playlist starts with no current
                // track; the shuffle order is not saved and is rebuilt when first needed.
                p.setCurrentIndex(o.optInt("currentIndex", -1));
                state = State.DONE;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                // A failed parse leaves the loader FAILED, so read answers null from then on until
                // open runs again.
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Needs the playlist given to the constructor; the file is created or fully replaced,
         * private to the app.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.ACTIVE;
            try {
                JSONObject o = new JSONObject();
                // A null value removes the key instead of storing it, so null fields are absent
                // from the file and read back as null.
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("sourceFiles", array(playlist.sourceFiles));
                o.put("sourceTitles", array(playlist.sourceTitles));
                o.put("sourceDescriptions", array(playlist.sourceDescriptions));
                o.put("sourceTypes", array(playlist.sourceTypes));
                o.put("description", playlist.description);
                o.put("artwork", playlist.artwork);
                o.put("category", playlist.category);
                o.put("extras", playlist.extras);
                o.put("artist", playlist.artist);
                o.put("genre", playlist.genre);
                o.put("album", playlist.album);
                o.put("year", playlist.year);
                // Saved so read can restore the current track; the play order while shuffling is
                // not kept.
                o.put("currentIndex", playlist.currentIndex);

                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("tracks", tracks);

                // The JSON is built completely before the file is opened, so a JSON failure leaves
                // the old file untouched.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                state = State.DONE;
            } catch (JSONException | IOException e) {
                // JSON errors are wrapped so callers only handle IOException.
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * A null array is saved as an empty one, so it reads back as a zero-length array, not
         * null.
         */
        private static JSONArray array(String[] values) {
            JSONArray a = new JSONArray();
            if (values != null) {
                for (String value : values) {
                    a.put(value);
                }
            }
            return a;
        }

        private static String[] strings(JSONObject o, String key) throws JSONException {
            // A key absent from the file gives null, as a missing sources array was before saving.
            JSONArray a = o.optJSONArray(key);
            if (a == null) {
                return null;
            }
            String[] values = new String[a.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = a.getString(i);
            }
            return values;
        }
    }
}
