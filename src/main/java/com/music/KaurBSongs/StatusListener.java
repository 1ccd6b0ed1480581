/*
 * Callback for a key's status change, invoked synchronously from AudioCacheMap.setStatus.
 */
package com.music.KaurBSongs;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
