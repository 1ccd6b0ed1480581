/*
 * Shared plumbing for the IntentService workers: a cancel flag set on destroy, result broadcasts
 * over LocalBroadcastManager, a foreground notification on the service's channel, and reading and
 * writing cache maps as private app files.
 */
package com.music.KaurBSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the services that work in the background: FileDownloader, and AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater for cache files. A service stopped before its work ends
 * is cancelled.
 */
abstract class AudioCacheWorker extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent polls it on the
     * worker thread.
     */
    volatile boolean cancelled;

    AudioCacheWorker(final String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Sends "com.music.KaurBSongs.<service>.broadcast.<result>" with category DEFAULT, as the
     * service's receivers expect, carrying the request's extras.
     */
    final void broadcast(final String result, final Intent request) {
        Intent intent = new Intent(getClass().getName() + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, including ones a worker added just before, such as
        // progress counts.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * For services started with startForegroundService: they stay in the foreground while they
     * work.
     */
    final void startForeground(final int id) {
        startForeground(id, new NotificationCompat.Builder(this,
                AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    final AudioCacheMap readMap(final String filename) throws IOException {
        // A missing file throws FileNotFoundException, which the loader tells apart from other
        // read errors; the stream is closed either way.
        try (InputStream in = openFileInput(filename)) {
            return AudioCacheMap.readFrom(in);
        }
    }

    final void writeMap(final String filename, final AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces existing contents rather than appending.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }
}
