/*
 * Operations a bound client calls on the cache service by key: read an item's state, change its
 * flags, progress or status, delete or download.
 */
package com.music.KaurBSongs;

/**
 * What a bound client reaches through the ServiceBinder that AudioCacheService.onBind returns.
 */
public interface AudioCacheApi {
    CacheItem getItem(String key);

    boolean hasEntry(String key);

    boolean isCached(String key);

    String getPath(String key);

    void setDownloadedFlag(String key, boolean flag);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    boolean delete(String key);

    boolean download(String key);
}
