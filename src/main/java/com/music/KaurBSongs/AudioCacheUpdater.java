/*
 * Runs in the foreground to record one finished download in a cache file: it uses the map
 * registered for that file or reads it from storage, sets the key's path and downloaded flag,
 * writes the whole map back and broadcasts SAVED, CANCELLED or ERROR.
 */
package com.music.KaurBSongs;

import android.content.Intent;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records PATH for KEY as downloaded in the cache file AUDIO_CACHE_FILENAME,
 * which is no longer the service's current file, through its registered map, else the file's.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        startForeground(R.id.audio_cache_updater_notification);
        String filename = request.getStringExtra("com.music.KaurBSongs.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.music.KaurBSongs.extra.KEY");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // A file with no registered map is read from storage; if that file is missing, the
                // FileNotFoundException ends in ERROR.
                if (map == null) {
                    map = readMap(filename);
                }
                map.setPath(key, request.getStringExtra("com.music.KaurBSongs.extra.PATH"));
                map.setDownloaded(key, true);
                writeMap(filename, map);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        broadcast(result, request);
        stopForeground(true);
    }
}
