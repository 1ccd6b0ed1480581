/*
 * A background worker that reads a named cache file and hands the resulting map to the service,
 * then broadcasts LOADED, CANCELLED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
package com.music.KaurBSongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it. With MERGE_AND_DELETE the
 * service merges the result into its current map; a file marked not found then is not tried
 * again.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        String filename = request.getStringExtra("com.music.KaurBSongs.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        // Only a merge consults isNotFound; a plain load always tries the file, so a missing file
        // yields FILE_NOT_FOUND through the exception instead.
        if (!request.getBooleanExtra("com.music.KaurBSongs.extra.MERGE_AND_DELETE", false)
                || !AudioCacheService.isNotFound(this, filename)) {
            try {
                AudioCacheMap map = readMap(filename);
                // A cancel during the read leaves the map unregistered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        broadcast(result, request);
    }
}
