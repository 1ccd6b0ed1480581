/*
 * Mutable per-key record; only path and downloaded are saved to the cache file, while progress and
 * status exist only in memory.
 */
package com.music.KaurBSongs;

/**
 * What the cache map keeps for a key: the local file, whether it is downloaded, and the state
 * of its download.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
