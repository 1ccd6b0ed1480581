/*
 * Keeps cache items per key in a concurrent map, converts them to and from a cache file's binary
 * form, and names unique files under the public music directory. Setters create an entry on first
 * use through entry, while getters return a fresh empty item for unknown keys without storing it.
 * Status changes go to statusListener; replaced files are deleted in the background, with the
 * result sent to mapListener.
 */
package com.music.KaurBSongs;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by key, the audio's URI. The loader, saver and updater use a map on their
 * own threads, hence the concurrent map.
 */
public class AudioCacheMap {
    /**
     * Called on the main thread when FileDeleteTask finishes deleting a replaced file.
     */
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Placeholder for no map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener statusListener;
    MapListener mapListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * The cache file's form: the count of entries, then key, path and downloaded flag of each.
     */
    static AudioCacheMap readFrom(final InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        AudioCacheMap map = new AudioCacheMap(null);
        // A zero or negative count gives an empty map; a stream that ends early throws
        // EOFException.
        for (int count = data.readInt(); count > 0; count--) {
            // Progress and status are not stored, so items read back start READY at 0.
            CacheItem item = map.entry(data.readUTF());
            item.path = data.readUTF();
            item.downloaded = data.readBoolean();
        }
        return map;
    }

    void writeTo(final OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        // Copying first makes the written count match the entries written, even while other
        // threads change the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        data.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            data.writeUTF(entry.getKey());
            data.writeUTF(entry.getValue().path);
            data.writeBoolean(entry.getValue().downloaded);
        }
        data.flush();
    }

    /**
     * Every setter goes through here, so a change to an unknown key stores a new item rather than
     * being lost.
     */
    private CacheItem entry(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The empty item is not stored, so changing its fields changes nothing in the map.
     */
    public CacheItem getItem(final String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasEntry(final String key) {
        return items.containsKey(key);
    }

    public boolean isCached(final String key) {
        return getItem(key).downloaded;
    }

    public String getPath(final String key) {
        return getItem(key).path;
    }

    public void setDownloaded(final String key, final boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public void setProgress(final String key, final int progress) {
        entry(key).progress = progress;
    }

    public void setStatus(final String key, final CacheItem.Status status) {
        entry(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * A key's old file, when it exists under another path, is deleted in the background and the
     * result reported to mapListener.
     */
    public void setPath(final String key, final String path) {
        CacheItem item = entry(key);
        final String oldPath = item.path;
        item.path = path;
        // A new entry's path is empty, so the first setPath deletes nothing; neither does setting
        // the same path again.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onComplete(final boolean success) {
                    // mapListener is read when the deletion completes, not when the path changed.
                    if (mapListener != null) {
                        mapListener.onFileDeleted(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "KaurBSongs").getPath();
    }

    /**
     * A file in getDirectory named from the URI's last segment. While a file holds that name, a
     * number is put before its extension: song.mp3, song-1.mp3, song-2.mp3.
     */
    public String generatePath(final String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // A name with no dot, or only a leading one, takes the number at its end: README gives
        // README-1, and .mp3 gives .mp3-1.
        if (dot <= 0) {
            dot = name.length();
        }
        File file = new File(getDirectory(), name);
        // Each try starts from the original name, so the suffix is replaced, never stacked.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), name.substring(0, dot) + "-" + i + name.substring(dot));
        }
        return file.getPath();
    }

    /**
     * Where both maps hold a key, the other's entry stands.
     */
    public void mergeFrom(final AudioCacheMap other) {
        // Items are shared by reference: both maps then hold the same CacheItem objects for the
        // other's keys.
        items.putAll(other.items);
    }
}
