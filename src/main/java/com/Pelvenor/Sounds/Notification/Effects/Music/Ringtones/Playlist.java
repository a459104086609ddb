/*
 * Models a playlist: buildTracks turns four parallel string lists into AudioItem tracks, and next
 * and previous move a current index through them in plain or shuffled order under the repeat mode.
 * Builder and PlaylistExpander make new instances from resource arrays. PlaylistLoader writes a
 * playlist to a private JSON file with a timestamp and reads it back, after which the
 * Playlist(loader, context) constructor rebuilds it from the loaded JSON. Nothing here locks;
 * checkState lets callers insist on the main thread.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a shuffle order and the shuffle and repeat
 * modes that decide which track comes next. files, titles, descriptions and trackTypes are the
 * lists the tracks were built from.
 */
public class Playlist {

    /**
     * SHUFFLE makes next and previous walk shuffleOrder instead of the track indices.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Read by next and previous: ONE_TRACK only holds at the automatic end of a track, and
     * ALL_TRACKS wraps at both ends of the order.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Its only value; it is saved and read back by name like the other modes.
     */
    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a skip asked for by the user; AUTOMATIC is the move at the end of a track.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Compared by matches; Builder makes it the package name, a slash and the playlist name.
     */
    String id;
    String name;
    String audioFolder;
    UpdateMode updateMode;
    /**
     * May be null; it is then left out of the saved JSON and read back as null.
     */
    String ownerClassName;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    Builder.SourceType sourceType;
    ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Play order as track indices: position p plays tracks.get(shuffleOrder.get(p)). It is null
     * until first shuffled and is rebuilt by getShuffleOrder when its size no longer equals the
     * track count.
     */
    ArrayList<Integer> shuffleOrder;
    /**
     * Not saved, so a playlist rebuilt from a file starts as Stopped.
     */
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * The four lists are parallel: entry i of each feeds track i in buildTracks, and files alone
     * sets the track count.
     */
    ArrayList<String> files = new ArrayList<String>();
    ArrayList<String> titles = new ArrayList<String>();
    ArrayList<String> descriptions = new ArrayList<String>();
    ArrayList<String> trackTypes = new ArrayList<String>();

    /**
     * Index into tracks of the current track, -1 when there is none.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds a playlist that the loader has read from its file.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // json is set only by a PlaylistLoader.load that got through parsing, so load must have
        // finished on this loader first.
        JSONObject json = loader.json;

        id = json.optString("id");
        name = json.optString("name");
        ownerClassName = json.optString("ownerClassName", null);
        audioFolder = json.optString("audioFolder");
        // optString gives an empty string for a missing key, and valueOf throws
        // IllegalArgumentException for that or any unknown name, so a file lacking any of the four
        // modes cannot be rebuilt.
        updateMode = UpdateMode.valueOf(json.optString("updateMode"));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
        sourceType = Builder.SourceType.valueOf(json.optString("sourceType"));
        // A file without currentIndex gets -1, no current track.
        currentIndex = json.optInt("currentIndex", -1);

        JSONArray trackArray = json.optJSONArray("tracks");
        // A missing tracks array gives an empty playlist rather than an error.
        for (int index = 0; trackArray != null && index < trackArray.length(); index++) {
            JSONObject track = trackArray.optJSONObject(index);
            // The null fallbacks match toJson, where putting a null field leaves its key out.
            AudioItem item = new AudioItem(track.optString("title", null), track.optString("uri", null),
                    track.optString("description", null), AudioItem.Type.valueOf(track.optString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            tracks.add(item);
        }

        // Without a saved order shuffleOrder stays null and is made on first use in shuffle mode.
        JSONArray orderArray = json.optJSONArray("shuffleOrder");
        if (orderArray != null) {
            shuffleOrder = new ArrayList<Integer>();
            for (int index = 0; index < orderArray.length(); index++) {
                shuffleOrder.add(orderArray.optInt(index));
            }
        }

        // toList returns an empty list for a missing array, so these lists are never null after
        // loading.
        files = toList(json.optJSONArray("files"));
        titles = toList(json.optJSONArray("titles"));
        descriptions = toList(json.optJSONArray("descriptions"));
        trackTypes = toList(json.optJSONArray("trackTypes"));
    }

    private static ArrayList<String> toList(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        for (int index = 0; array != null && index < array.length(); index++) {
            list.add(array.optString(index));
        }
        return list;
    }

    /**
     * Everything the loader writes of a playlist; playerState is left out, since a playlist read
     * back is not playing.
     */
    private JSONObject toJson() throws JSONException {
        // Key names here must match the ones the loading constructor reads.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        // JSONObject.put with a null value removes the key, so a null owner is simply absent from
        // the file.
        json.put("ownerClassName", ownerClassName);
        json.put("audioFolder", audioFolder);
        json.put("updateMode", updateMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("sourceType", sourceType.name());
        // The current track is kept, so a reloaded playlist resumes at the same index.
        json.put("currentIndex", currentIndex);

        JSONArray trackArray = new JSONArray();
        for (AudioItem item : tracks) {
            JSONObject track = new JSONObject();
            track.put("title", item.title);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("uri", item.uri);
            track.put("description", item.description);
            track.put("type", item.type.name());
            trackArray.put(track);
        }
        json.put("tracks", trackArray);

        if (shuffleOrder != null) {
            // Written only when an order exists, mirroring the constructor's null check.
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        json.put("files", new JSONArray(files));
        json.put("titles", new JSONArray(titles));
        json.put("descriptions", new JSONArray(descriptions));
        json.put("trackTypes", new JSONArray(trackTypes));
        return json;
    }

    /**
     * True when the bundled track list holds a track that is not a bundled sound, such as a
     * remote file or a live stream. Such a list goes through the playlist manager, which keeps
     * it in a file; a list of bundled sounds is built straight from the arrays.
     */
    static boolean isExpandable(Context context) {
        // Only the track types resource is read; one non-ASSET entry is enough, and an empty array
        // returns false.
        for (String type : context.getResources().getStringArray(R.array.Audio530055_track_types)) {
            if (AudioItem.Type.fromName(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are shared between the screen and the audio service and are only changed on the
     * main thread.
     */
    static void checkState() {
        // myLooper is null on a thread without a looper, which also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are changed on the main thread only");
        }
    }

    public int size() {
        return tracks.size();
    }

    /**
     * True when the other playlist is the same list, possibly another copy of it.
     */
    public boolean matches(Playlist other) {
        // Only ids are compared, so copies with different tracks or index still match, and two
        // playlists with null ids match each other.
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /**
     * The track at index, null outside the list.
     */
    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /**
     * The key of the track in the audio cache: its uri. Null outside the list.
     */
    public String getTrackKey(int index) {
        // Two tracks with the same uri share one cache key.
        AudioItem item = getTrack(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: an index outside the list makes getCurrentTrack return null and
        // isCurrentIndex false until a valid index is set.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    /**
     * Makes a new random order of all tracks. The current track comes first, so the tracks that
     * follow it are the ones not yet played.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<Integer>();
        for (int index = 0; index < tracks.size(); index++) {
            order.add(index);
        }
        // Collections.shuffle with its default random source gives every order an equal chance.
        Collections.shuffle(order);

        if (isValidIndex(currentIndex)) {
            // The Integer wrapper makes remove drop the value, not the entry at that position; for
            // four tracks with current 2, a shuffled [3, 2, 0, 1] becomes [2, 3, 0, 1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }

        shuffleOrder = order;
    }

    /**
     * Moves to the track after the current one in the play order. At the end of a track,
     * ONE_TRACK keeps the current track. After the last track ALL_TRACKS starts again at the
     * first; otherwise nothing is selected and false is returned. With no current track the first
     * of the order is selected.
     */
    public boolean next(AdvanceType advanceType) {
        // An empty list changes nothing and returns false.
        if (tracks.isEmpty()) {
            return false;
        }

        // A MANUAL skip passes this check, so the user can leave a repeating track; with no
        // current track the order is entered at its first position instead.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }

        // With no current track the position is -1, so this gives 0, the first of the order.
        int position = getOrderPosition() + 1;
        // Example, three tracks in order with current 2: position 3 is past the end, so OFF, or
        // ONE_TRACK on a manual skip, returns false with the index left at 2, while ALL_TRACKS
        // goes to track 0.
        if (position >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }

        // In shuffle mode the position is looked up in shuffleOrder; wrapping to 0 there returns
        // to the order's first entry, which after shuffle() with a current track is that track.
        currentIndex = getTrackIndexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in the play order. Before the first track
     * ALL_TRACKS goes to the last; otherwise the first track stays selected.
     */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }

        // With no current track this is -2, which the branch below turns into 0 even under
        // ALL_TRACKS.
        int position = getOrderPosition() - 1;
        if (position < 0) {
            // Example, current at position 0: ALL_TRACKS moves to position size - 1, while OFF and
            // ONE_TRACK reselect position 0 and still return true.
            position = (repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) ? tracks.size() - 1 : 0;
        }

        currentIndex = getTrackIndexAt(position);
        return true;
    }

    /**
     * Position of the current track in the play order, -1 when there is no current track.
     */
    private int getOrderPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // getShuffleOrder may reshuffle here, which puts the current track at position 0.
            return getShuffleOrder().indexOf(currentIndex);
        }
        return currentIndex;
    }

    private int getTrackIndexAt(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // position must lie in 0 to size - 1; next and previous only pass such values.
            return getShuffleOrder().get(position);
        }
        return position;
    }

    /**
     * The shuffle order, made anew when there is none or the tracks have changed in number.
     */
    private ArrayList<Integer> getShuffleOrder() {
        // Example: a saved order of five entries against six tracks is dropped and a new one is
        // made around the current track.
        if (shuffleOrder == null || shuffleOrder.size() != tracks.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Builds the tracks from the four lists, one track per file. A missing title, description or
     * type is empty.
     */
    void buildTracks() {
        // A new list replaces the old one, so artist, album and year set on earlier items are not
        // carried over.
        tracks = new ArrayList<AudioItem>();
        // Surplus titles, descriptions or types are ignored, and missing ones come from entry as
        // empty strings.
        for (int index = 0; index < files.size(); index++) {
            tracks.add(new AudioItem(entry(titles, index), files.get(index), entry(descriptions, index),
                    AudioItem.Type.fromName(entry(trackTypes, index))));
        }
    }

    private static String entry(List<String> list, int index) {
        return (list != null && index < list.size()) ? list.get(index) : "";
    }

    /**
     * Builds a playlist from the resource arrays of a screen.
     */
    public static class Builder {

        public enum SourceType {
            ARRAYS
        }

        /**
         * Folder of the bundled sounds in the app's assets.
         */
        static final String AUDIO_FOLDER = "audio";

        private final Context context;

        /**
         * build copies these public fields into the playlist; the defaults give a sequential,
         * non-repeating playlist.
         */
        public String name = "";
        public SourceType sourceType = SourceType.ARRAYS;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final ArrayList<String> files = new ArrayList<String>();
        private final ArrayList<String> titles = new ArrayList<String>();
        private final ArrayList<String> descriptions = new ArrayList<String>();
        private final ArrayList<String> trackTypes = new ArrayList<String>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Each call appends to the lists, so two calls give one playlist of both sets; the four
         * arrays are expected to line up by index.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files.addAll(Arrays.asList(files));
            this.titles.addAll(Arrays.asList(titles));
            this.descriptions.addAll(Arrays.asList(descriptions));
            this.trackTypes.addAll(Arrays.asList(trackTypes));
            return this;
        }

        /**
         * The id names the playlist within the app, so the same list built again matches.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            // Example: with name Rain the id is the package name followed by /Rain, the same for
            // every build of that list.
            playlist.id = context.getPackageName() + "/" + name;
            playlist.name = name;
            playlist.audioFolder = AUDIO_FOLDER;
            playlist.updateMode = updateMode;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceType = sourceType;
            // Copies, so setTracks calls after build do not reach this playlist.
            playlist.files = new ArrayList<String>(files);
            playlist.titles = new ArrayList<String>(titles);
            playlist.descriptions = new ArrayList<String>(descriptions);
            playlist.trackTypes = new ArrayList<String>(trackTypes);
            playlist.buildTracks();

            // Shuffled while no track is current, so the whole order is random and next then
            // starts at its first position.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private storage: the playlist as JSON, with
     * the time it was saved. state may be set to CANCELLED from another thread; a cancelled load
     * stops before it reads the playlist.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * volatile so a CANCELLED set on another thread is seen by the read loop and the checks
         * after it.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        long timestamp;
        /**
         * Used only by save, and set only by the one-argument constructor.
         */
        private Playlist playlist;
        /**
         * Set by load and read by the Playlist constructor.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file written by save. A missing file throws FileNotFoundException, a file
         * that is not a playlist IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // Overwrites any earlier state, so a cancel only counts once load has begun.
            state = LoadState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Stops at end of file, where read returns -1, or as soon as a cancel is seen
                    // between chunks.
                    while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }

                // A cancelled load returns without error, leaving state CANCELLED and json as it
                // was.
                if (isCancelled()) {
                    return;
                }

                // getLong and getJSONObject throw JSONException when a key is missing, which
                // becomes the IOException below.
                JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                timestamp = file.getLong("timestamp");
                json = file.getJSONObject("playlist");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }

            // A cancel that arrives during parsing keeps CANCELLED even though json and timestamp
            // were already set.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject file = new JSONObject();
                // Also kept on the loader, so the caller can read the saved time after save
                // returns.
                timestamp = System.currentTimeMillis();
                file.put("timestamp", timestamp);
                // Requires the loader to have been made with a playlist.
                file.put("playlist", playlist.toJson());

                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // A JSONException from toJson or put is wrapped the same way as in load.
                state = LoadState.FAILED;
                throw new IOException("Playlist not saved: " + filename, e);
            }
            state = LoadState.DONE;
        }
    }

    /**
     * Makes a playlist from an existing one's lists and further tracks.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * volatile so cancel() called from another thread is seen by isCancelled.
         */
        volatile ExpandState state = ExpandState.PENDING;
        /**
         * Null until the first addTracks; each call replaces them with longer copies.
         */
        ArrayList<String> files;
        ArrayList<String> titles;
        ArrayList<String> descriptions;
        ArrayList<String> trackTypes;
        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Appends the entries to the lists. New lists are made, so the playlist the lists came
         * from keeps its own.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancelled expander stays CANCELLED but still
            // appends.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        private static ArrayList<String> append(List<String> list, String[] entries) {
            // The old list is copied before adding, so a list that came from elsewhere is never
            // changed.
            ArrayList<String> result = (list != null) ? new ArrayList<String>(list) : new ArrayList<String>();
            result.addAll(Arrays.asList(entries));
            return result;
        }

        /**
         * The playlist of the lists under the expander's id and name, with the tracks of the
         * resource arrays in the default modes.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.audioFolder = Builder.AUDIO_FOLDER;
            playlist.updateMode = UpdateMode.AUTOMATIC;
            playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = RepeatMode.OFF;
            playlist.sourceType = Builder.SourceType.ARRAYS;
            // Appending nothing yields a fresh copy, or an empty list when addTracks never ran, so
            // the playlist shares no list with the expander.
            playlist.files = append(files, new String[0]);
            playlist.titles = append(titles, new String[0]);
            playlist.descriptions = append(descriptions, new String[0]);
            playlist.trackTypes = append(trackTypes, new String[0]);
            // There is no shuffle and no current index, so the result starts at -1 in sequential
            // order.
            playlist.buildTracks();

            // A playlist is returned even when cancelled; only state shows the difference.
            if (state != ExpandState.CANCELLED) {
                state = ExpandState.DONE;
            }
            return playlist;
        }
    }
}
