package com.music.HarinderSamraSongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * The tracks of the screen with a current index and the shuffle and repeat modes. Made by Builder
 * from the resource arrays, by PlaylistExpander when an entry is an .m3u, or read from the
 * playlist file through PlaylistFile.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static Random random;

    /** folder is the asset folder of the tracks, "" for the assets root. */
    public String id, name, title, description, folder = "", artist, album, artwork, genre;
    public List<AudioItem> items;
    /** The play order in SHUFFLE mode: a permutation of the item indexes. */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    public Builder.Source source = Builder.Source.RESOURCES;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        shuffle();
    }

    /** The playlist that file.load read. */
    public Playlist(PlaylistFile file, Context context) {
        Playlist read = file.playlist;
        id = read.id;
        name = read.name;
        title = read.title;
        description = read.description;
        folder = read.folder;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        updateMode = read.updateMode;
        currentIndex = read.currentIndex;
        source = Builder.Source.FILE;
    }

    /** Makes the random source that shuffle draws from. */
    public static void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when a shipped track is a playlist file (.m3u), so the list is made by the manager. */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio534745_track_types);
        return Arrays.asList(types).contains(AudioItem.Type.PLAYLIST.name());
    }

    /** The one reading of the four resource arrays, for Builder.setTracks and PlaylistExpander. */
    static List<AudioItem> readTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
        }
        return tracks;
    }

    public boolean matches(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    /** The item index at a place in the play order. */
    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /** The place in the play order of the current item; -1 when there is none. */
    private int currentPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    /**
     * Moves to the next track in play order, from nothing current to the first. A track that ended
     * under ONE_TRACK is played again; past the last track ALL_TRACKS wraps to the first, and the
     * other modes return -1 (the list is over) and leave the current index.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = currentPosition() + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order; before the first, ALL_TRACKS wraps to the last. */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        int position = currentPosition() - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS && currentPosition() == 0 ? size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Draws a new play order over all items. */
    public void shuffle() {
        init();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    private JSONObject toJson(long timestamp) throws JSONException {
        JSONArray list = new JSONArray();
        for (AudioItem item : items) {
            list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("type", item.type.name()));
        }
        return new JSONObject().put("timestamp", timestamp).put("id", id).put("name", name).put("title", title)
                .put("description", description).put("folder", folder).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("updateMode", updateMode.name()).put("items", list)
                .put("shuffleOrder", new JSONArray(shuffleOrder)).put("currentIndex", currentIndex);
    }

    /** Only "items" (each with a "uri") must be there; the rest falls back to the defaults. */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray list = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                    o.optString("description", null), AudioItem.Type.valueOf(o.optString("type", "FILE")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(json.optString("id", null), items);
        playlist.name = json.optString("name", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.folder = json.optString("folder", "");
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
        playlist.updateMode = UpdateMode.valueOf(json.optString("updateMode", "MANUAL"));
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            playlist.shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
        }
        playlist.currentIndex = json.optInt("currentIndex", -1);
        return playlist;
    }

    public static class Builder {
        public enum Source { RESOURCES, FILE }

        public String id;
        public Source source = Source.RESOURCES;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClass;
        private List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = readTracks(files, titles, descriptions, types);
        }

        /** Builds at once, with the tracks as given: nothing is expanded here. */
        public Playlist build() {
            Playlist playlist = new Playlist(id, tracks);
            playlist.source = source;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * The playlist file: the playlist as JSON with "timestamp", the time it was saved. load reads
     * what write wrote; the manager sets state CANCELLED to stop a load.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile FileState state = FileState.IDLE;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Throws FileNotFoundException when the file is missing, IOException when it is no playlist. */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException(filename + " holds no playlist", e);
            }
            if (state == FileState.LOADING) {
                state = FileState.DONE;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                out.write(playlist.toJson(timestamp).toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Makes the playlist from the four resource arrays; each PLAYLIST entry (an .m3u: an asset, or
     * a URL read with a plain GET) is replaced by its entries, titled by #EXTINF or the file name.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String artist, album, artwork, genre;
        /** Opens the asset .m3u files; the manager sets it. */
        public Context context;
        public volatile ExpandState state = ExpandState.PENDING;
        private final String id, name;
        private final List<AudioItem> items = new ArrayList<>();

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

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            try {
                for (AudioItem track : readTracks(files, titles, descriptions, types)) {
                    if (isCancelled()) {
                        return this;
                    }
                    if (track.type == AudioItem.Type.PLAYLIST) {
                        readM3u(track);
                    } else {
                        items.add(track);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (state == ExpandState.RUNNING) {
                    state = ExpandState.FAILED;
                }
            }
            if (state == ExpandState.RUNNING) {
                state = ExpandState.DONE;
            }
            return this;
        }

        private void readM3u(AudioItem m3u) throws IOException {
            InputStream in = m3u.isRemote() ? new URL(m3u.uri).openStream() : context.getAssets().open(m3u.uri);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String title = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        items.add(new AudioItem(line, title != null ? title : line.substring(line.lastIndexOf('/') + 1),
                                null, AudioItem.Type.FILE));
                        title = null;
                    }
                }
            }
        }

        /** The expanded playlist; null unless the expansion finished. */
        public Playlist toPlaylist() {
            if (state != ExpandState.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id, items);
            playlist.name = name;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            return playlist;
        }
    }
}
