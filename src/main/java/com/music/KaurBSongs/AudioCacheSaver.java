/*
 * Runs in the foreground, writes the named cache file from the service's registered map, and
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras before leaving the foreground.
 */
package com.music.KaurBSongs;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        startForeground(R.id.audio_cache_saver_notification);
        String filename = request.getStringExtra("com.music.KaurBSongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                writeMap(filename, map);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        broadcast(result, request);
        stopForeground(true);
    }
}
