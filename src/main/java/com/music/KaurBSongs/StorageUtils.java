/*
 * Holds a static check of external storage state; only the mounted read-write state counts as
 * available.
 */
package com.music.KaurBSongs;

import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when external storage, where downloads go, is mounted.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
