package com.music.HarinderSamraSongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one cache file, by track URI (the key). A cache file in the app's files folder
 * holds them as one JSON object: {"uri": {"cached", "fileName", "state", "progress"}, ...}.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String fullPath, boolean success);
    }

    /** A map holding nothing; AudioCacheService replaces it with one of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of every change of a record (status, progress, downloaded flag). */
    public ItemStatusListener statusListener;
    public DeleteListener deleteListener;

    // Read by CacheSyncTask off the main thread while the service changes it.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Copies other's records into this map; where both hold a key, other's record wins. */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    /** The key's record, or the shared CacheItem.empty() when the key is not tracked. */
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getState(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = track(key);
        item.state = status;
        changed(key, item);
    }

    public void setProgress(String key, int progress) {
        CacheItem item = track(key);
        item.progress = progress;
        changed(key, item);
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = track(key);
        item.cached = downloaded;
        changed(key, item);
    }

    /** The full path of the key's file, or "" when it has none. */
    public String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        return (fileName == null || fileName.length() == 0) ? "" : new File(getDirectory(), fileName).getPath();
    }

    /** Records the key's file by its name; the file lies in getDirectory(). */
    public void setFilePath(String key, String filePath) {
        track(key).fileName = new File(filePath).getName();
    }

    /**
     * A path in getDirectory() named after the key's last path segment, characters other than
     * letters, digits, '.', '_' and '-' made '_'. When that file exists or another key's record
     * names it, "-1", "-2"... goes before the extension: "http://host/a/my song.mp3?x=1" gives
     * "my_song.mp3", then "my_song-1.mp3". A key without a path segment gives "audio".
     */
    public String makeFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isFileNameUsed(file.getName(), key); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    /** The cache folder: the app's external files folder for music ("" when there is none). */
    public String getDirectory() {
        File directory = NetworkChecker.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return (directory != null) ? directory.getPath() : "";
    }

    /** Reads the cache file fileName in the app's files folder; FileNotFoundException when missing. */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8")) {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject records = new JSONObject(text.toString());
        for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = records.getJSONObject(key);
            CacheItem item = map.track(key);
            item.cached = record.optBoolean("cached");
            item.fileName = record.optString("fileName");
            item.state = CacheItem.Status.valueOf(record.optString("state", "NONE"));
            item.progress = record.optInt("progress");
        }
        return map;
    }

    /** Writes the records to the cache file fileName in the app's files folder. */
    void save(Context context, String fileName) throws IOException, JSONException {
        JSONObject records = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            records.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName)
                    .put("state", item.state.name()).put("progress", item.progress));
        }
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
            writer.write(records.toString());
        }
    }

    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        ItemStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    private boolean isFileNameUsed(String fileName, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }
}
