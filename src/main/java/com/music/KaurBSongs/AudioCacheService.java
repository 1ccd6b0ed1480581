/*
 * Keeps per-file maps of cached audio entries (status, download flag and local path) and drives
 * their downloading, deleting, loading and saving, reporting each result as a local broadcast.
 * Requests arrive as start-command actions or as AudioCacheApi calls from bound clients, and all
 * of them act on currentMap, the map registered for currentFilename in the static audioCaches
 * registry. Work runs in other services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater), and their results come back through four inner receivers that update the
 * map, the pending-download set and the active-download counter. The service stays in the
 * foreground while the counter is above zero, and saves changed data when it drops to zero.
 * onCreate must run before any command, since it sets broadcastManager, the notification channel
 * and the receivers.
 */
package com.music.KaurBSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through a ServiceBinder and call the AudioCacheApi methods
 * directly; started clients send action intents to onStartCommand instead.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /* package */ static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Name of the private SharedPreferences file that holds only the not-found flags.
     */
    private static final String PREFERENCES_ID = "AudioCacheService";
    /**
     * Each flag's key is this prefix followed by the cache filename, so the file "a.cache" is
     * flagged under "notfound_a.cache".
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Static, so registered maps outlive a single service instance and stay available after
     * onDestroy. The field is created on the first registerMap call with a usable name, and
     * getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * A null or empty filename is ignored completely, and the registry is not even created. A null
     * map removes the registration instead of storing it, because ConcurrentHashMap does not
     * accept null values.
     */
    public static void registerMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (map != null) {
                audioCaches.put(filename, map);
            } else {
                audioCaches.remove(filename);
            }
        }
    }

    /**
     * Returns true only after markNotFound has stored the flag for this filename. The filename
     * must not be null, because its length is read before any check; an empty name always gives
     * false.
     */
    static boolean isNotFound(final Context context, final String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_ID,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(NOT_FOUND_PREFIX + filename, false);
            }
        }

        return false;
    }

    /**
     * Returns null when the name is null or empty, when nothing was ever registered, or when no
     * map is stored under this name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && audioCaches != null) {
            return audioCaches.get(filename);
        }
        return null;
    }

    /**
     * Writes the flag through apply, so the write reaches storage in the background, while later
     * reads from the same preferences object already see it.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_ID,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * An empty string means no current file. onStartCommand uses this value as the fallback when a
     * command carries no filename.
     */
    String currentFilename = "";
    /**
     * Backs every AudioCacheApi call. It is null only after onDestroy, and those calls then return
     * empty or false results.
     */
    AudioCacheMap currentMap;
    /**
     * Keys of downloads that this service started or saw reported as DOWNLOADING. The set is reset
     * to null every time a removal leaves it empty, so a null value means no pending downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts the downloads launched by startDownload. Every finished, cancelled or failed download
     * that is tracked lowers it, and when it reaches zero the service saves changes and leaves the
     * foreground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Start time of the last save confirmed by SAVED. hasChanges compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Set on every status change and after every successful load or merge. Both timestamps start
     * at 0, so hasChanges is false until something happens.
     */
    private long lastChangeTime;
    /**
     * Non-empty while a save of that filename is running. While it is set, a second save of the
     * same name is skipped and loads are deferred. load reads its length without a null check, so
     * it must never be null.
     */
    private String savingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose load is running. A second load of the same name is ignored until the
     * loader receiver clears this field.
     */
    private String loadingFilename;
    /**
     * A load that waited for a running save. Only one is kept, and the saver receiver starts it
     * after any result.
     */
    private String pendingFilename = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Attached to every map that becomes current. It stamps the change time, so the next
     * saveCurrent writes the map, then broadcasts the change and forwards it to listener when one
     * is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }

        }
    };
    private StatusListener listener;
    /**
     * Lets the current map report its own file deletions, which this listener turns into either a
     * DELETED broadcast or an error broadcast.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each bind returns a fresh binder that wraps this same instance.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioCacheApi>(this);
    }

    /**
     * Order matters here. broadcastManager is obtained first because every receiver registers
     * through it. The channel must exist on Android O and later before startForeground can post a
     * download notification on it. The null checks keep a second call from registering duplicate
     * receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A new instance starts with currentMap null. The EMPTY sentinel is replaced as well, so
        // the service always works on a real map that reports deletions through mapListener.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = statusListener;

        // Every receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app process reach them.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.music.KaurBSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.KaurBSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.KaurBSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.KaurBSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.KaurBSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.music.KaurBSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.KaurBSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.KaurBSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Resetting to "" here gives load a non-null value to test.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.music.KaurBSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.KaurBSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.KaurBSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.KaurBSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.music.KaurBSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.KaurBSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.KaurBSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no late result can touch the map while it is being
     * detached. saveCurrent must come before currentMap is cleared, because it passes that map to
     * the saver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was just reset, so this save is not skipped because of one already in
        // flight. Its result is no longer observed, because the saver receiver is gone.
        saveCurrent();

        // The map may stay in the static registry, so its listeners are cleared to stop it from
        // calling back into this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each action is matched by exact string. START only creates or keeps the service alive, and
     * SET_ITEM is accepted but has no effect.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = intent.getAction();
        if (action.equals("com.music.KaurBSongs.AudioCache.action.START")) {
            // nothing to do here
        } else if (action.equals("com.music.KaurBSongs.AudioCache.action.LOAD_CACHE")) {
            // A missing or empty filename falls back to the current file when there is one.
            String filename = intent.getStringExtra("com.music.KaurBSongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Another file becomes current through setCurrentFile, which loads it.
            if (filename != null && !filename.equals(currentFilename)) {
                setCurrentFile(filename, false);
            } else {
                // The same file as the current one is reloaded. load ignores the request when this
                // name is already loading, or when filename is still null because neither the
                // extra nor a current name was set.
                load(filename);
            }
        } else if (action.equals("com.music.KaurBSongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.music.KaurBSongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // When ONLY_IF_CHANGED is true, the save runs only while hasChanges reports changes
            // that are newer than the last confirmed save.
            boolean ifChanged = intent.getBooleanExtra("com.music.KaurBSongs.extra.ONLY_IF_CHANGED",
                    false);
            if (!ifChanged || hasChanges()) {
                save(filename);
            }
        } else if (action.equals("com.music.KaurBSongs.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.music.KaurBSongs.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.music.KaurBSongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.KaurBSongs.extra.OVERWRITE",
                    false);
            // The autoplay PendingIntent travels with the download and is sent once the file
            // arrives.
            startDownload(uri, overwrite,
                    intent.getBooleanExtra("com.music.KaurBSongs.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.music.KaurBSongs.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.music.KaurBSongs.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.music.KaurBSongs.extra.FROM_URI");
            // The DELETE action uses the FROM_URI extra as the entry key.
            delete(uri);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes Android call onRebind, rather than onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current, so callers need no null
     * check.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasEntry(String key) {
        if (currentMap != null) {
            return currentMap.hasEntry(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getPath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        }
        return "";
    }

    @Override
    public final void setDownloadedFlag(final String key, final boolean flag) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, flag);
        }
    }

    @Override
    public final void setProgress(final String key, final int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(final String key, final CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    /**
     * Returns true whenever the key is cached in the current map and storage is available, even
     * before the deletion finishes. If the file exists, it is deleted asynchronously and the
     * callback resets the entry. If the file is already gone, the entry is reset at once without a
     * DELETED broadcast. If the path is empty, nothing changes. A null or empty key, or one that
     * is not cached, returns false.
     */
    @Override
    public final boolean delete(final String key) {
        if (currentMap != null && key != null && key.length() > 0 && StorageUtils.isAvailable() &&
                currentMap.isCached(key)) {
            // get path to file and delete
            final String path = currentMap.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback resets the entry in this map, even once another file is current.
                    final AudioCacheMap map = currentMap;
                    FileDeleteTask task =
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onComplete(final boolean success) {
                                    if (success) {
                                        map.setDownloaded(key, false);
                                        map.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    // The path is passed as the task's parameter, and the callback runs when the
                    // task completes.
                    task.execute(path);
                    return true;
                } else {
                    // Resetting the flag and status makes the key downloadable again.
                    currentMap.setDownloaded(key, false);
                    currentMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A plain download, with no overwrite and no autoplay.
     */
    @Override
    public final boolean download(final String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Sends an ERROR broadcast without a message and with an empty FILE extra, which receivers
     * cannot tie to any entry.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.music.KaurBSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.KaurBSongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.KaurBSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.KaurBSongs.extra.FROM_URI", key);
        intent.putExtra("com.music.KaurBSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String key, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.music.KaurBSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.KaurBSongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.music.KaurBSongs.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.KaurBSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.KaurBSongs.extra.FROM_URI", key);
        intent.putExtra("com.music.KaurBSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.music.KaurBSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.KaurBSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.music.KaurBSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.KaurBSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * There are two cases. For an unknown filename, a fresh map is registered and its load is
     * started; the loader's LOADED later calls this again with saveExisting true. For a registered
     * filename, the listeners are reattached and that map becomes current, absorbing the current
     * map's entries only when saveExisting is true. The previous map is not saved here; it stays
     * in the registry only if it was registered.
     */
    final void setCurrentFile(final String filename, final boolean saveExisting) {
        AudioCacheMap map = getCacheMap(filename);
        // Registering the empty map before loading means getCacheMap finds a map for this name at
        // once. If a different map is registered under the name when LOADED arrives, entries added
        // to this one in the meantime are merged into it.
        if (map == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = statusListener;
            registerMap(filename, currentMap);
            load(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;

            // only merge if saveExisting is true and currentMap
            // isn't null and isn't the same map we're about to make current:
            if (saveExisting && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }

            currentMap = map;
        }
        // The name changes even when a load has only just been started, so commands without a
        // filename already target the new file.
        currentFilename = filename;
    }

    /**
     * The status travels as its enum name, so receivers can restore it with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(final String key, final CacheItem.Status newStatus) {
        Intent intent = new Intent();
        intent.setAction("com.music.KaurBSongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.KaurBSongs.extra.STATUS", newStatus.name());
        intent.putExtra("com.music.KaurBSongs.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe: with no pending set or a null key it returns false.
     */
    final boolean isPending(final String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * The set is created lazily. Adding a key that is already present changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns true when the download is already pending, when the file is already cached and
     * present, or when a new download was launched. It returns false when no map is current, when
     * the key is null or empty, or when storage is unavailable. A cached entry whose file has
     * vanished falls through to a new download.
     */
    public final boolean startDownload(final String key, final boolean overwrite, final boolean autoplay,
                                final PendingIntent autoplayIntent) {
        // A pending key returns before any counting, so a repeated request cannot raise
        // activeDownloads twice for the same download.
        if (isPending(key)) {
            return true;   // it _is_ happening...that's good...
        }

        // make a path for the uri, check if the file's already locally cached,
        // create directory if it doesn't exist, then if
        // it's all good, start downloading
        if (currentMap != null && key != null && key.length() > 0) {
            // With overwrite set, the cache check is skipped and a new path is generated and
            // downloaded even for a cached key.
            if (!overwrite && currentMap.isCached(key)) {
                final String path = currentMap.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    // already cached: mark it ready and report it
                    currentMap.setStatus(key, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.music.KaurBSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.music.KaurBSongs.extra.FROM_URI", key);
                    intent.putExtra("com.music.KaurBSongs.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // The status becomes QUEUED before the downloader starts, so listeners see the request
            // before any DOWNLOADING update arrives.
            if (StorageUtils.isAvailable()) {
                currentMap.setStatus(key, CacheItem.Status.QUEUED);
                // create directory if it doesn't exist yet
                new File(currentMap.getDirectory()).mkdirs();
                // The generated path is stored first and then read back, so the downloader writes
                // to exactly the path the map holds.
                final String filePath = currentMap.generatePath(key);
                currentMap.setPath(key, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.music.KaurBSongs.extra.FROM_URI", key);
                final String path = currentMap.getPath(key);
                intent.putExtra("com.music.KaurBSongs.extra.TO_PATH", path);
                intent.putExtra("com.music.KaurBSongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.music.KaurBSongs.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.music.KaurBSongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.music.KaurBSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.music.KaurBSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.music.KaurBSongs.extra.OVERWRITE", false);  // AudioCacheService
                // handles overwriting files
                ArrayList<String> badMimes = new ArrayList<>();
                // HTML responses are refused, which keeps an error page from being stored as
                // audio.
                badMimes.add("text/html");
                intent.putStringArrayListExtra("com.music.KaurBSongs.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
                // The shared builder is reused, and its text is cleared so that text from an
                // earlier download does not show.
                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification notification = builder.setContentText("").build();
                // The counter rises before startForeground and startService, so a result arriving
                // for this key always finds it counted. The one fixed notification ID is also
                // updated by PROGRESS and removed by stopForeground.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Null and empty names are ignored.
     */
    final void load(final String filename) {
        // A second request for the file already being loaded is ignored. loadingFilename is
        // cleared by the loader receiver on a plain LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // While a save runs, the load waits for the saver receiver.
            if (savingFilename.length() > 0) {
                // Only one deferred load is kept, so a later request made while the save runs
                // replaces an earlier one.
                pendingFilename = filename;
                return;
            }
            // Kick off the loader:
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.music.KaurBSongs.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // kill any pending load:
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Saves the current map under the given name, even when that name is not currentFilename, and
     * startSaver registers the map under that name.
     */
    final void save(final String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Does nothing until something changed after the last confirmed save. currentFilename may be
     * empty, and startSaver then skips the save.
     */
    private void saveCurrent() {
        if (hasChanges()) {
            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * Skipped for a null or empty name, a null map, or a name whose save is already running.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // Registering first means getCacheMap returns this map under the filename while the
            // save runs.
            registerMap(filename, map);
            saveIntent.putExtra("com.music.KaurBSongs.extra.FILENAME", filename);
            // The start time comes back with SAVED and becomes lastSaveTime, which leaves changes
            // made during the save still unsaved.
            saveIntent.putExtra("com.music.KaurBSongs.extra.TIMESTAMP", System.currentTimeMillis());
            savingFilename = filename;
            // ContextCompat starts a foreground service on Android O and later, and a plain
            // service before that.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    private boolean hasChanges() {
        // Unsaved changes exist only while the last change is newer than the last confirmed save.
        // For example, a change at 1000 ms and a save started at 1500 ms give false once SAVED
        // arrives, and a later change at 2000 ms gives true again. lastSaveTime moves only on a
        // SAVED result, so a cancelled or failed save leaves the changes pending.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and shared by every download notification. It is ongoing and alerts only once, so
     * repeated progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // create progress notification
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * currentMap is set in onCreate before this receiver is registered, and cleared in onDestroy
     * only after it is unregistered, which is why hasEntry is called on it without a null check.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // status and progress updates are only done for the current file or known entries
            String cacheFilename =
                    intent.getStringExtra("com.music.KaurBSongs.extra.AUDIO_CACHE_FILENAME");
            // startDownload stamps the cache filename on each download. Updates for another cache
            // file reach the current map only when that map already holds the key.
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.music.KaurBSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.music.KaurBSongs.extra.FROM_URI");
                // Adding the key to the pending set means downloads started from elsewhere are
                // tracked too, and their results are then counted down.
                if (uri != null && uri.length() > 0 && (isCurrent || currentMap.hasEntry(uri))) {
                    final String path = intent.getStringExtra("com.music.KaurBSongs.extra.TO_PATH");
                    currentMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPending(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.music.KaurBSongs.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.music.KaurBSongs.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.music.KaurBSongs.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.music.KaurBSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.music.KaurBSongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.music.KaurBSongs.extra.TO_PATH");
                        currentMap.setDownloaded(uri, true);
                        currentMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // The autoplay intent is sent after the entry is marked downloaded. An
                        // intent that was cancelled is ignored.
                        if (intent.getBooleanExtra("com.music.KaurBSongs.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent
                                    .getParcelableExtra("com.music.KaurBSongs.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This must be computed before the key is removed below, because removing
                        // it would make isPending false and the counter would never drop.
                        boolean shouldDecrement = isCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (shouldDecrement) {
                            activeDownloads--;
                            // The counter is clamped at zero. With a counter of 1, the first
                            // result drops it to 0, saves and leaves the foreground; a further
                            // result for a download not counted here gives -1, which is reset to 0
                            // and repeats the save check and stopForeground.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // but still propagate updates if we're not on the current file
                    if (!isCurrent) {
                        // For another cache file, AudioCacheUpdater writes the result into that
                        // file's map, and its SAVED, CANCELLED or ERROR later settles the pending
                        // key and the counter. When the current map also holds the key, both
                        // branches run.
                        final String path = intent.getStringExtra("com.music.KaurBSongs.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && path != null
                                && !path.isEmpty()) {
                            Intent serviceIntent = new Intent(
                                    "com.music.KaurBSongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, including the autoplay ones, are copied, so
                            // the updater's SAVED broadcast can carry them back.
                            serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.music.KaurBSongs.extra.AUDIO_CACHE_FILENAME",
                                    cacheFilename);
                            serviceIntent.putExtra("com.music.KaurBSongs.extra.KEY", uri);
                            serviceIntent.putExtra("com.music.KaurBSongs.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.music.KaurBSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.music.KaurBSongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.hasEntry(uri)) {
                        // Missing sizes read as 0. Only the file name is shown, so
                        // "/music/x/song.mp3" is displayed as "song.mp3".
                        long currentSize = intent.getLongExtra("com.music.KaurBSongs.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.music.KaurBSongs.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.music.KaurBSongs.extra.TO_PATH");
                        if (path == null) {
                            path = "";
                        } else {
                            // A backslash is looked for only when there is no slash at all.
                            int sep = path.lastIndexOf('/');
                            if (sep < 0) {
                                sep = path.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                path = path.substring(sep + 1);
                            }
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification =
                                builder.setContentText(path)
                                        .setProgress((int) totalSize, (int) currentSize, false)
                                        .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.music.KaurBSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.music.KaurBSongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The status is set only for known entries, while the counter is settled only
                    // for downloads that are current or pending.
                    if (isCurrent || currentMap.hasEntry(uri)) {
                        currentMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    }
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.music.KaurBSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                // The downloader's message is rebroadcast in the FILE extra. Without a message,
                // the broadcast carries an empty FILE extra.
                String uri = intent.getStringExtra("com.music.KaurBSongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.hasEntry(uri)) {
                        currentMap.setStatus(uri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.music.KaurBSongs.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.music.KaurBSongs.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.music.KaurBSongs.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the result for the file currently being saved is acted on, so stale results for other
     * names are ignored. All three outcomes clear savingFilename and start the deferred load, but
     * only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            // nothing to do here
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.music.KaurBSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.music.KaurBSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // the save's start time, so changes made while it ran stay unsaved
                    lastSaveTime = intent.getLongExtra("com.music.KaurBSongs.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    Intent result = new Intent();
                    result.setAction("com.music.KaurBSongs.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.music.KaurBSongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(result);
                    savingFilename = "";
                    // check for pending
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // load runs while savingFilename is already empty, so it is not deferred
                        // again. Clearing pendingFilename afterwards also drops the request when
                        // load ignores it because that name is already loading.
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.music.KaurBSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.KaurBSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // check for pending
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.music.KaurBSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.KaurBSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // check for pending
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. A MERGE_AND_DELETE result folds a loaded file into the current
     * one. A plain result finishes the load started for currentFilename, or it only clears
     * loadingFilename when the user has since moved to another file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            // nothing to do here
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.music.KaurBSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.music.KaurBSongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.music.KaurBSongs.extra.MERGE_AND_DELETE", false);
                    // Merge example: with currentFilename "b" and a loaded "a", the map for "a"
                    // absorbs the entries of "b", becomes current and is registered under "b". The
                    // stored file of "a" is then deleted, flagged as not found and removed from
                    // the registry. currentFilename stays "b", and loadingFilename is left
                    // untouched.
                    if (mergeAndDelete) {
                        // this section is for merging two sets of cache info
                        boolean success = false;
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {
                                cache.mapListener = mapListener;
                                cache.statusListener = statusListener;
                                if (cache != currentMap && currentMap != null) {
                                    cache.mergeFrom(currentMap);
                                }
                                currentMap = cache;
                                // The registration uses currentFilename, not the loaded name, so
                                // the merged map replaces the current file's entry.
                                registerMap(currentFilename, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The result of the deletion is not checked.
                                File mapFile = getFileStreamPath(filename);
                                String mapPath = mapFile.getAbsolutePath();
                                if (mapFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(final boolean deleteSucceeded) {
                                            // we'll still mark the filename as not found since the caches
                                            // have been combined
                                        }
                                    });
                                    task.execute(mapPath);
                                }
                                // The flag is set even when no file existed on disk.
                                markNotFound(AudioCacheService.this, filename);
                                if (audioCaches != null) {
                                    audioCaches.remove(filename);
                                }
                                success = true;
                            }
                        }
                        // Stamping the change time makes the merged map count as changed, so the
                        // next saveCurrent writes it under the current name.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Passing true merges entries that were added to the placeholder map
                        // during the load into the loaded map.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the name allows a later reload of the same file.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // no longer current: the loader has registered the map for later
                        loadingFilename = "";
                    }
                }
            } else if ("com.music.KaurBSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.KaurBSongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.music.KaurBSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.music.KaurBSongs.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.music.KaurBSongs.extra.MERGE_AND_DELETE",
                                false);
                // A merge source that was not found only gets its flag, and nothing is broadcast.
                // Without a merge, an error is broadcast only for the file that was being loaded.
                if (mergeAndDelete) {
                    // if the file to merge from wasn't found, we shouldn't
                    // continue repeatedly trying to find it
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.music.KaurBSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // A failed merge is ignored completely. A failed plain load reports an error only
                // when it matches the running load.
                boolean mergeAndDelete = intent
                        .getBooleanExtra("com.music.KaurBSongs.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    String filename = intent.getStringExtra("com.music.KaurBSongs.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater's results for downloads that belong to another cache file, and
     * settles their pending key and counter as the downloader receiver does for current ones.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED always broadcasts DOWNLOADED. Pending keys also lower the counter, which may
            // trigger a save and end the foreground.
            if ("com.music.KaurBSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.music.KaurBSongs.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra("com.music.KaurBSongs.extra.PATH");
                    if (intent.getBooleanExtra("com.music.KaurBSongs.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent
                                .getParcelableExtra("com.music.KaurBSongs.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Clearing the key before broadcasting matches the order used in the
                    // downloader receiver, so listeners see the key as no longer pending.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.music.KaurBSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates change only the bookkeeping of pending keys and
                // send no broadcast.
                final String uri = intent.getStringExtra("com.music.KaurBSongs.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.music.KaurBSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.music.KaurBSongs.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
