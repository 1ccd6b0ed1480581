/*
 * Robolectric tests that drive AudioCacheService through intents and its binder API, then play the
 * platform's role by running each recorded worker service synchronously and idling the main looper
 * so broadcasts arrive. A local HTTP server supplies audio, HTML, 404 and cut-off responses for
 * downloads. Results are checked through broadcasts caught by a receiver, the notification text at
 * each progress step, files in app storage and maps read back from cache files. setUp clears the
 * static map registry so that no test sees another's maps.
 */
package com.music.KaurBSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.music.KaurBSongs.extra.";
    /**
     * Action prefix of the service's own result broadcasts, as opposed to the workers' class-named
     * ones.
     */
    private static final String RESULT = "com.music.KaurBSongs.AudioCache.broadcast.";
    /**
     * Body served for every audio path and expected byte for byte in downloaded files.
     */
    private static final byte[] SONG = "pretend this is audio".getBytes();

    /**
     * Every recorded broadcast except progress, in arrival order; last and statuses search it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> progressTexts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Progress broadcasts are turned into notification samples instead of being recorded,
            // so broadcasts holds only outcomes.
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                // the service's receiver, registered first, has just updated the notification
                Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
                progressTexts.add(notification.extras.getString(Notification.EXTRA_TEXT));
            } else {
                broadcasts.add(intent);
            }
        }
    };
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // StorageUtils.isAvailable reads this state, so downloads are allowed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask background work inline; completion callbacks arrive when the main looper
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // registerMap is static and outlives a test, so both files' maps are cleared before each
        // run.
        AudioCacheService.registerMap("a.cache", null);
        AudioCacheService.registerMap("b.cache", null);
        startService();
    }

    @After
    public void tearDown() {
        // Destroy can queue a save, as destroySavesUnsavedChanges shows; here it is never run.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Builds, creates and starts the service with START, then registers the recorder after the
     * service's own receivers, which the progress sampling relies on.
     */
    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class, action("START")).create()
                .startCommand(0, 1);
        service = controller.get();
        // Unregistering first lets this be called again after a restart without a double
        // registration.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The filter covers FileDownloader's PROGRESS and the service's own result actions; other
        // worker broadcasts are not recorded.
        IntentFilter filter = new IntentFilter("com.music.KaurBSongs.FileDownloader.broadcast.PROGRESS");
        for (String result : new String[] {"STATUS_CHANGE", "LOADED", "SAVED", "ERROR", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction(RESULT + result);
        }
        // Broadcasts carry category DEFAULT, and an intent only matches a filter that lists all
        // its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    private static Intent action(final String name) {
        return new Intent("com.music.KaurBSongs.AudioCache.action." + name);
    }

    private void command(final Intent intent) {
        // Calls onStartCommand directly on the running instance, then idles so posted work and
        // local broadcasts are delivered.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        // Runs everything queued on the main looper, including LocalBroadcastManager deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays Android's part: runs the service a recorded start names, then delivers results. */
    @SuppressWarnings("unchecked")
    private Class<?> run(final Intent intent) throws ClassNotFoundException {
        // The worker class comes from the recorded intent's component, so a test never names which
        // worker the service chose.
        Class<? extends IntentService> type = (Class<? extends IntentService>)
                Class.forName(intent.getComponent().getClassName());
        // create and handleIntent run onHandleIntent on the test thread; the idle that follows
        // delivers its broadcasts to the service.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        idle();
        return type;
    }

    private List<Class<?>> runServices() throws ClassNotFoundException {
        List<Class<?>> ran = new ArrayList<>();
        // Drains started services in order, including any that a worker's result makes the service
        // start, such as the saver after a download.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ran.add(run(intent));
        }
        return ran;
    }

    private Intent last(final String result) {
        // Searching from the end makes the most recent broadcast of that result win; null when
        // none was sent.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(RESULT + result)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private List<String> statuses(final String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // STATUS_CHANGE broadcasts name the key in the FILE extra and the status by its name.
            if (intent.getAction().equals(RESULT + "STATUS_CHANGE")
                    && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private void load(final String filename) throws ClassNotFoundException {
        // Starting LOAD_CACHE only records the loader; runServices performs the load and delivers
        // LOADED.
        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", filename));
        runServices();
    }

    /** Writes a cache file whose keys are cached at the given paths: key, path, key, path... */
    private void writeCacheFile(final String filename, final String... keysAndPaths)
            throws IOException {
        // New entries start with an empty path, so setPath deletes nothing here.
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < keysAndPaths.length; i += 2) {
            map.setPath(keysAndPaths[i], keysAndPaths[i + 1]);
            map.setDownloaded(keysAndPaths[i], true);
        }
        // Writes into the same app files directory the workers read with openFileInput.
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    private String serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in page.mp3 serve HTML under an audio-looking name, to exercise MIME
            // rejection.
            byte[] body = path.endsWith("page.mp3") ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.endsWith("missing.mp3")) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.endsWith("broken.mp3")) {
                // Length 0 selects chunked encoding; throwing before close cuts the stream
                // mid-transfer, so the client's read fails.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body);
                exchange.getResponseBody().flush();
                throw new IOException("connection cut");
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void startCreatesChannelRegistersReceiversAndBinds() {
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager.class)
                .getNotificationChannel("audio_cache").getImportance());

        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(
                new Intent(app, AudioCacheService.class))).getService();
        // The binder hands back the service itself, which implements AudioCacheApi.
        assertSame(service, api);

        api.setStatus("k", CacheItem.Status.DOWNLOADING);
        // A hand-sent downloader ERROR naming the key in FROM_URI moves that key to ERROR, showing
        // START registered the service's receivers.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.music.KaurBSongs.FileDownloader.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", "k"));
        idle();
        assertEquals(CacheItem.Status.ERROR, api.getItem("k").status);
    }

    @Test
    public void apiChangesItemsAndBroadcastsStatus() {
        service.setStatus("k", CacheItem.Status.QUEUED);
        service.setProgress("k", 40);
        service.setDownloadedFlag("k", true);
        // Idling delivers the STATUS_CHANGE for setStatus; progress and the downloaded flag send
        // none, so only QUEUED is recorded.
        idle();

        CacheItem item = service.getItem("k");
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertEquals(40, item.progress);
        assertTrue(service.hasEntry("k"));
        assertTrue(service.isCached("k"));
        assertEquals(Arrays.asList("QUEUED"), statuses("k"));

        // Unknown keys read as an empty item: not stored, not cached, READY, with an empty path.
        assertFalse(service.hasEntry("unknown"));
        assertFalse(service.isCached("unknown"));
        assertEquals(CacheItem.Status.READY, service.getItem("unknown").status);
        assertEquals("", service.getPath("unknown"));
    }

    @Test
    public void loadCacheMakesFileCurrentAndReloads() throws Exception {
        writeCacheFile("a.cache", "song-a", "/music/a.mp3");
        load("a.cache");
        // LOADED carries the loaded file name through the copied request extras.
        assertEquals("a.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("song-a"));
        assertEquals("/music/a.mp3", service.getPath("song-a"));

        // without FILENAME the current file is read again; entries in memory are kept
        writeCacheFile("a.cache", "song-b", "/music/b.mp3");
        // Only a loader runs for the reload; nothing is saved first.
        command(action("LOAD_CACHE"));
        assertEquals(Arrays.asList(AudioCacheLoader.class), runServices());
        assertTrue(service.isCached("song-b"));
        assertTrue(service.isCached("song-a"));

        // A missing file ends as an ERROR broadcast whose FILE extra is empty.
        load("missing.cache");
        assertEquals("", last("ERROR").getStringExtra(EXTRA + "FILE"));
        broadcasts.clear();
        // A single byte is too short for the entry count, so readFrom throws and the load fails
        // the same way.
        Files.write(app.getFileStreamPath("b.cache").toPath(), new byte[] {1});
        load("b.cache");
        assertEquals("", last("ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void saveCacheWritesCurrentFileOnlyIfChanged() throws Exception {
        load("a.cache");
        service.setDownloadedFlag("song", true);
        service.setStatus("song", CacheItem.Status.DOWNLOADED);

        command(action("SAVE_CACHE"));
        assertEquals(Arrays.asList(AudioCacheSaver.class), runServices());
        assertEquals("a.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Right after a save nothing is unsaved, so ONLY_IF_CHANGED starts no worker.
        command(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(runServices().isEmpty());

        // Restarting with the registry cleared makes the next load read the saved file from
        // storage.
        controller.destroy();
        AudioCacheService.registerMap("a.cache", null);
        startService();
        load("a.cache");
        assertTrue(service.isCached("song"));
    }

    @Test
    public void destroySavesUnsavedChanges() throws Exception {
        load("a.cache");
        service.setDownloadedFlag("song", true);
        service.setStatus("song", CacheItem.Status.DOWNLOADED);

        // Destroying with unsaved changes starts one saver, which the test then runs.
        controller.destroy();
        assertEquals(Arrays.asList(AudioCacheSaver.class), runServices());
        // Reading the file directly shows that the save reached storage, not only memory.
        assertTrue(AudioCacheMap.readFrom(app.openFileInput("a.cache")).isCached("song"));
    }

    @Test
    public void loadWaitsForRunningSave() throws Exception {
        load("a.cache");
        service.setStatus("song", CacheItem.Status.READY);
        command(action("SAVE_CACHE"));
        // The save is still queued and unrun when the load of another file is requested.
        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "b.cache"));

        Intent save = shadowOf(app).getNextStartedService();
        // While that save is pending the loader is held back; it starts only after the saver has
        // run and reported.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(AudioCacheSaver.class, run(save));
        assertEquals(Arrays.asList(AudioCacheLoader.class), runServices());
    }

    @Test
    public void downloadFetchesIntoCacheAndSaves() throws Exception {
        String uri = serve() + "song.mp3";
        load("a.cache");
        // With AUTOPLAY the service sends this PendingIntent after the download; its broadcast is
        // checked below.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);

        command(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The downloader runs first, and its DOWNLOADED result makes the service start a saver for
        // the current file.
        assertEquals(Arrays.asList(FileDownloader.class, AudioCacheSaver.class), runServices());

        // The service chose the target path, which the DOWNLOADING and DOWNLOADED broadcasts both
        // report in TO_PATH.
        String path = service.getPath(uri);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        for (String result : new String[] {"DOWNLOADING", "DOWNLOADED"}) {
            assertEquals(uri, last(result).getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(path, last(result).getStringExtra(EXTRA + "TO_PATH"));
        }
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        // The notification's last progress text is the file name.
        assertEquals("song.mp3", progressTexts.get(progressTexts.size() - 1));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(AudioCacheMap.readFrom(app.openFileInput("a.cache")).isCached(uri));

        // A cached key is answered with ALREADY_IN_CACHE and no worker is started.
        command(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(runServices().isEmpty());

        // overwrite: a fresh path, the old file deleted, and no download left in the foreground
        command(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(FileDownloader.class, runServices().get(0));
        assertTrue(shadowOf(service).isForegroundStopped());
        String newPath = service.getPath(uri);
        // The fresh path differs from the old one.
        assertNotEquals(path, newPath);
        assertArrayEquals(SONG, Files.readAllBytes(new File(newPath).toPath()));
        // The old file is already gone because the deletion ran inline; its path comes back in a
        // DELETED broadcast.
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

        String page = uri.replace("song", "page");
        // The API call queues a download just as the DOWNLOAD action does.
        assertTrue(service.download(page));
        runServices();
        // The downloader's type check rejects text/html, and its message reaches the service's
        // ERROR broadcast in FILE.
        assertEquals("Unacceptable MIME type: text/html", last("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        String base = serve();
        load("a.cache");
        // Covers a 404, rejected before any body, and a transfer cut partway, whose partial file
        // is deleted.
        for (String name : new String[] {"missing.mp3", "broken.mp3"}) {
            assertTrue(service.download(base + name));
            runServices();
            assertEquals(CacheItem.Status.ERROR, service.getItem(base + name).status);
            // Whatever path was assigned, nothing exists there after the failure.
            assertFalse(new File(service.getPath(base + name)).exists());
        }
        // The last failure's message is non-empty, unlike the empty FILE of a failed load.
        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").length() > 0);
    }

    @Test
    public void downloadForFormerFileIsRecordedThroughUpdater() throws Exception {
        String uri = serve() + "song.mp3";
        load("a.cache");
        // Two downloads are queued against a.cache, then the current file switches to b.cache
        // before either worker runs.
        command(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        assertTrue(service.download(uri.replace("song", "missing")));
        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "b.cache"));

        // The finished download is recorded in a.cache by the updater, since that file is no
        // longer current.
        assertTrue(runServices().contains(AudioCacheUpdater.class));
        // the failed download counts too, so no download is left in the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
        // The key does not appear in b.cache's map.
        assertFalse(service.hasEntry(uri));
        String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // The former file, read back from storage, holds the downloaded path.
        AudioCacheMap former = AudioCacheMap.readFrom(app.openFileInput("a.cache"));
        assertTrue(former.isCached(uri));
        assertEquals(path, former.getPath(uri));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        File song = new File(app.getFilesDir(), "song.mp3");
        Files.write(song.toPath(), SONG);
        File stuck = new File(app.getFilesDir(), "stuck");
        // File.delete cannot remove a directory that still has content, so deleting this entry
        // fails.
        new File(stuck, "inside").mkdirs();
        writeCacheFile("a.cache", "song", song.getPath(), "stuck", stuck.getPath());
        load("a.cache");

        // DELETE removes the file inline, clears the cached flag and resets the status to READY.
        command(action("DELETE").putExtra(EXTRA + "FROM_URI", "song"));
        assertFalse(song.exists());
        assertFalse(service.isCached("song"));
        assertEquals(CacheItem.Status.READY, service.getItem("song").status);
        assertEquals("song", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(song.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // delete returns true for a known key even though removal then fails; the failure arrives
        // as ERROR with ERROR_MESSAGE.
        assertTrue(service.delete("stuck"));
        idle();
        assertEquals("Unable to delete " + stuck.getPath(),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        broadcasts.clear();
        // An unknown key returns false and broadcasts nothing.
        assertFalse(service.delete("unknown"));
        idle();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void mergeTakesOtherFileInAndDeletesIt() throws Exception {
        writeCacheFile("a.cache", "song-a", "/music/a.mp3");
        writeCacheFile("b.cache", "song-b", "/music/b.mp3");
        load("a.cache");

        // The loader is run directly, without the service starting it.
        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        run(new Intent(merge).putExtra(EXTRA + "FILENAME", "b.cache"));
        assertTrue(service.isCached("song-a"));
        assertTrue(service.isCached("song-b"));
        // After merging, b.cache is deleted and marked not found.
        assertFalse(app.getFileStreamPath("b.cache").exists());
        assertTrue(AudioCacheService.isNotFound(app, "b.cache"));
        assertEquals("b.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));

        // A file that never existed is marked not found too.
        run(new Intent(merge).putExtra(EXTRA + "FILENAME", "c.cache"));
        assertTrue(AudioCacheService.isNotFound(app, "c.cache"));
    }
}
