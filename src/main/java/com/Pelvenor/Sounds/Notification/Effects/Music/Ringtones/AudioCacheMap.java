/*
 * Keeps an insertion-ordered, size-limited table of cache items keyed by audio address. Each item
 * holds a status, a file name, a path under one shared external directory, a pinned flag that
 * isCached reports as having a downloaded file, and a priority. Every setter creates a missing
 * item through add. Once the map exceeds maxSize, add calls trim, which evicts items, deletes
 * their downloaded files and reports through the delete callback. save and load turn the items
 * into a JSON array in a private app file and back. merge folds in a newer map while keeping local
 * downloads.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio of one cache file, by key. Setting anything for a key that has no item adds
 * one. The methods are synchronized because AudioCacheSaver writes a map on its worker thread and
 * CacheSyncTask reads one in the background while the service changes it on the main thread.
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-visible so the owning service can attach or detach them; a new or loaded map has
     * neither.
     */
    FileDeleteCallback deleteCallback;
    AdHolder.CacheStatusListener statusListener;

    /**
     * Even with maxSize 0 the map keeps the item just added, because trim never drops the key it
     * protects; such a map holds at most that one item.
     */
    private final int maxSize;
    private final String directory;
    // In the order the items were added, so the oldest comes first
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * Downloads go to shared storage, which needs no Context; the screen checks that the storage
     * is mounted before it trusts a cached file.
     */
    public AudioCacheMap(int maxSize, FileDeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
        this.directory = new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    /**
     * Takes the items of the other map, which is the newer one: its item replaces this map's for
     * the same key, unless only this map's item has a downloaded file.
     */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // An incoming item wins when it has a downloaded file or when this map's item for
                // the key has none. For example, if this map has k pinned and the other has k
                // unpinned, this map's entry stays. The item object itself is put, not copied, so
                // both maps then share it. A replaced key keeps its old position, since a
                // LinkedHashMap put does not reorder existing keys.
                if (entry.getValue().pinned || !isCached(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // trim(null) protects no key, so a merge that goes past maxSize can evict any item,
        // including one just merged.
        trim(null);
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.pinned);
    }

    /**
     * getItem gives CacheItem.empty() for a missing key, so these getters return that item's
     * values instead of throwing.
     */
    synchronized String getPath(String key) {
        return getItem(key).filePath;
    }

    synchronized String getName(String key) {
        return getItem(key).fileName;
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The status listener hears of a change only, not of the same status set again.
     */
    synchronized void setStatus(String key, CacheItem.Status status) {
        // Going through add means a status for an unknown key creates its item, which may evict
        // another item through trim.
        CacheItem item = add(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                // The listener is called while this map's lock is held, on whichever thread called
                // setStatus.
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Sets the status together with the item's place among those kept, as setPriority does.
     */
    synchronized void setStatusAt(String key, int index, CacheItem.Status status) {
        add(key).priority = index;
        setStatus(key, status);
    }

    synchronized void setPriority(String key, int priority) {
        add(key).priority = priority;
    }

    synchronized void setCached(String key, boolean cached) {
        add(key).pinned = cached;
    }

    /**
     * CacheItem.empty() for a key that has no item.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The key's last path segment, for example "b.mp3" for "http://a/b.mp3", with a number in
     * front while another key's item has that name ("1_b.mp3"), so no download overwrites another.
     */
    synchronized String makeFileName(String key) {
        // Example: if key A already has the file name b.mp3, another key ending in b.mp3 tries
        // b.mp3, then 1_b.mp3, then 2_b.mp3, and stops at the first name no other key uses. The
        // key's own current name never counts against it.
        String name = AudioItem.getBaseName(key);
        String fileName = name;
        for (int n = 1; isNameTaken(key, fileName); n++) {
            fileName = n + "_" + name;
        }
        return fileName;
    }

    synchronized void setFileName(String key, String fileName) {
        CacheItem item = add(key);
        item.fileName = fileName;
        // The path always lies in the map's audio_cache directory, whatever folder the name came
        // from.
        item.filePath = new File(directory, fileName).getPath();
    }

    String getDirectory() {
        return directory;
    }

    /**
     * Writes the items, oldest first, as a JSON array to the app's private file of that name.
     */
    synchronized void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iteration follows insertion order, so load re-adds the items oldest first and the order
        // survives a save and load.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("status", item.status.name());
            object.put("fileName", item.fileName);
            object.put("filePath", item.filePath);
            object.put("pinned", item.pinned);
            object.put("priority", item.priority);
            array.put(object);
        }

        // The whole array is built before the file is opened, so a JSONException from put leaves
        // the existing file as it was. MODE_PRIVATE replaces the file rather than appending to it.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException. The new map has
     * no listener or callback until a service adopts it.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file; AudioCacheLoader and
        // AudioCacheUpdater each catch that case separately.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        // The capacity is the service's current maximum; none is stored in the file.
        AudioCacheMap amap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Items go through add, so a file with more entries than maxSize is trimmed while it
            // loads. A duplicate key in the file reuses the same item, and the later entry's
            // fields win.
            CacheItem item = amap.add(object.getString("key"));
            // valueOf throws IllegalArgumentException for a status name the enum lacks, which is
            // not among the exceptions this method declares.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.fileName = object.getString("fileName");
            item.filePath = object.getString("filePath");
            item.pinned = object.getBoolean("pinned");
            item.priority = object.getInt("priority");
        }
        return amap;
    }

    /**
     * The key's item, added when missing. A map that grows past maxSize drops another item.
     */
    private CacheItem add(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new key is passed as keep, so the item just added is never the one evicted.
            // Example: with maxSize 2 and items a and b, both of priority 0, adding c drops a, the
            // older one.
            trim(key);
        }
        return item;
    }

    /**
     * While there are more than maxSize items, drops the one with the highest priority number,
     * the oldest of equals, but never the item of the key being added. A dropped item's
     * downloaded file is deleted and the delete callback told.
     */
    private void trim(String keep) {
        while (items.size() > maxSize) {
            String drop = null;
            int priority = Integer.MIN_VALUE;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // The strict > keeps the first, oldest item among equal priorities.
                if (!entry.getKey().equals(keep) && entry.getValue().priority > priority) {
                    drop = entry.getKey();
                    priority = entry.getValue().priority;
                }
            }
            // This happens only when the kept key is the sole item left, which needs maxSize 0.
            if (drop == null) {
                break;
            }

            CacheItem item = items.remove(drop);
            // Only a pinned item has a downloaded file to delete; an unpinned one is simply
            // forgotten.
            if (item.pinned) {
                deleteFile(drop, item.filePath);
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
            @Override
            public void onDeleteResult(boolean success) {
                // Read at the end, so a map closed meanwhile reports to no one.
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(key, path, success);
                }
            }
        });
        deleter.execute(new String[]{path});
    }

    private boolean isNameTaken(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }
}
