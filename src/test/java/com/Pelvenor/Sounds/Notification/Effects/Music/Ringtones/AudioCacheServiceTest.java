/*
 * Exercises AudioCacheService through start intents named under the package prefix and through its
 * bound instance, using a local HTTP server for sounds. It then tests AudioCacheMap directly.
 * Every broadcast the cache sends under the five watched actions is collected in order, and last
 * reads the final action's suffix. Two latches let a test hold slow.ogg halfway: served opens once
 * the first 1000 bytes are out, and release lets the rest go. tearDown also opens release, so no
 * handler thread is left waiting. The map tests check eviction with its deletion callback, and the
 * merge rules.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The cache service's jobs by intent and binding, against sounds served on 127.0.0.1, then the
 * rules of its map.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Only its length, 30000, and its exact bytes matter. The handler sends it as 1000 bytes and
     * then the remaining 29000.
     */
    private static final byte[] SOUND = new byte[30000];

    private final CountDownLatch served = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private Host host;

    /**
     * tone.ogg is a sound, page.ogg an HTML page, slow.ogg a sound that stops halfway until
     * released, and anything else is not found.
     */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            boolean page = name.equals("/page.ogg");
            if (!page && !name.equals("/tone.ogg") && !name.equals("/slow.ogg")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // page.ogg gets a full body, so only its HTML content type marks it as not a sound.
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/ogg");
            // The full length is declared up front, so a client holding slow.ogg after 1000 bytes
            // keeps waiting for the rest.
            exchange.sendResponseHeaders(200, SOUND.length);
            OutputStream body = exchange.getResponseBody();
            body.write(SOUND, 0, 1000);
            body.flush();
            if (name.equals("/slow.ogg")) {
                served.countDown();
                try {
                    // Waits at most 10 seconds, so a test that never releases cannot hold the
                    // server thread indefinitely.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            body.write(SOUND, 1000, SOUND.length - 1000);
            body.close();
        });
        server.start();

        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a handler still held inside slow.ogg before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void send(String action, String extra, String value) {
        // Action and extra names are built under PREFIX, for example PREFIX +
        // "AudioCache.action.DOWNLOAD" with the extra PREFIX + "extra.FROM_URI".
        host.app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value));
    }

    private String last() {
        // Returns only the part after the last dot, such as DOWNLOADED. It throws if nothing has
        // been broadcast yet.
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    @Test
    public void downloadsAFileOnceThenFindsItInTheCache() throws Exception {
        send("DOWNLOAD", "FROM_URI", url("tone.ogg"));
        host.run();

        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals("DOWNLOADED", last());
        assertTrue(service.isCached(url("tone.ogg")));
        // The cached file holds every byte that was served, all 30000.
        assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getItemPath(url("tone.ogg"))).toPath()));

        send("DOWNLOAD", "FROM_URI", url("tone.ogg"));
        host.run();
        // A second download of a cached url is answered with ALREADY_IN_CACHE, and the service
        // leaves the foreground.
        assertEquals("ALREADY_IN_CACHE", last());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aMissingFileOrAPageIsAnError() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        for (String name : new String[]{"missing.ogg", "page.ogg"}) {
            // Cleared for each name, so broadcasts.get(0) is that name's own error.
            broadcasts.clear();
            send("DOWNLOAD", "FROM_URI", url(name));
            host.run();

            assertEquals("ERROR", last());
            // The error text is carried in the extra named FILE.
            assertEquals("Unable to download " + url(name), broadcasts.get(0).getStringExtra(PREFIX + "extra.FILE"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(name)).status);
            // Neither failure leaves a file behind.
            assertFalse(new File(service.getItemPath(url(name))).exists());
        }
    }

    /**
     * The cancel is sent as the screen's "Cancel download" does, while the download waits for
     * the rest of the file.
     */
    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = url("slow.ogg");
        send("DOWNLOAD", "FROM_URI", url);
        // Two single deliveries instead of host.run start the download while leaving the test free
        // to cancel it during the held body.
        host.deliverNext();
        host.deliverNext();
        // Waits until the server has sent the first 1000 bytes, so the download is known to be
        // under way.
        assertTrue(served.await(10, TimeUnit.SECONDS));

        AudioCacheService service = host.service(AudioCacheService.class);
        // The cancel goes to FileDownloader with the url, a timestamp and the service's current
        // cache file name.
        host.app.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", service.currentFileName));
        host.deliverNext();
        // Released only after the cancel has been delivered, so the end of the body reaches a
        // download that is already cancelled.
        release.countDown();
        host.run();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        send("DOWNLOAD", "FROM_URI", url("tone.ogg"));
        host.run();
        AudioCacheService service = host.service(AudioCacheService.class);
        File file = new File(service.getItemPath(url("tone.ogg")));

        send("DELETE", "FROM_URI", url("tone.ogg"));
        host.run();
        // Drains the tasks that the delete left running before the file is checked.
        Host.finishTasks();

        assertEquals("DELETED", last());
        assertFalse(file.exists());
        assertFalse(service.isCached(url("tone.ogg")));
    }

    @Test
    public void aSavedCacheLoadsInANewService() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        // a.ogg gets a status and priority 0 but is never cached, while b.ogg is only pinned.
        service.setStatus("a.ogg", CacheItem.Status.STOPPED);
        service.setItemPriority("a.ogg", 0);
        service.setItemPinned("b.ogg", true);
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        host.run();
        assertEquals("SAVED", last());

        // A new Host is created before the load, so the map read back comes from saved.dat.
        host = new Host();
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        host.run();

        AudioCacheMap loaded = AudioCacheService.getCache("saved.dat");
        assertEquals(CacheItem.Status.STOPPED, loaded.getStatus("a.ogg"));
        assertEquals(0, loaded.getItem("a.ogg").priority);
        // After loading, the pinned b.ogg reports as cached, while a.ogg, which was never cached,
        // does not.
        assertFalse(loaded.isCached("a.ogg"));
        assertTrue(loaded.isCached("b.ogg"));
    }

    /**
     * The load waits until the saver has written the file, so it reads what was saved.
     */
    @Test
    public void aLoadOfTheFileBeingSavedStartsOnceTheSaveEnds() throws Exception {
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        // Both intents are delivered, but only the saver has been started. The loader waits while
        // saved.dat is being written.
        host.deliverNext();
        host.deliverNext();
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Starting the saver by hand lets it write the file and broadcast SAVED, and only then is
        // the loader started.
        host.app.startService(saver);
        host.deliverNext();
        Host.idle();
        assertEquals("SAVED", last());
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
    }

    /**
     * The screen's own cache file holds a downloaded beep.ogg. On bind it is merged into the
     * shared file's map and deleted, and the screen's sync keeps the sound cached while its file
     * is there.
     */
    @Test
    public void bindMergesTheScreensCacheFileIntoTheSharedOne() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Builds the screen's own cache file: beep.ogg is marked cached, its file is written into
        // the map's directory, and the map is saved as Audio530055_cache.dat.
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setFileName("beep.ogg", "beep.ogg");
        own.setCached("beep.ogg", true);
        new File(own.getDirectory()).mkdirs();
        Files.write(new File(own.getPath("beep.ogg")).toPath(), SOUND);
        own.save(host.app, "Audio530055_cache.dat");

        ActivityController<Audio530055> controller = host.launch();
        // Launching binds the screen, and finishTasks drains the merge work before the checks.
        Host.finishTasks();

        AudioCacheService service = host.service(AudioCacheService.class);
        // The service now uses audio_cache.dat. The screen's file is deleted and recorded as not
        // found.
        assertEquals("audio_cache.dat", service.currentFileName);
        assertTrue(service.isCached("beep.ogg"));
        assertFalse(host.app.getFileStreamPath("Audio530055_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio530055_cache.dat"));

        // A restart runs the screen's sync again. beep.ogg stays cached because its file is still
        // there.
        controller.pause().stop().restart();
        Host.finishTasks();
        assertTrue(service.isCached("beep.ogg"));
    }

    /**
     * Past maxSize the oldest item of the highest priority number goes, with its file; an item
     * raised to priority 0 stays though it is older.
     */
    @Test
    public void aFullMapDropsItsOldestItemOfLowestPriority() throws Exception {
        List<String> deleted = new ArrayList<>();
        // maxSize is 2, and the listener records each deleted key together with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        // a is added first at priority 0, so it is the oldest item and still kept. b has a cached
        // file on disk.
        map.setPriority("a", 0);
        map.setFileName("b", "b.ogg");
        map.setCached("b", true);
        new File(map.getDirectory()).mkdirs();
        Files.write(new File(map.getPath("b")).toPath(), SOUND);

        // A third key pushes the map past maxSize 2. b, which is not at priority 0, is evicted,
        // its file is deleted, and the listener records "b true".
        map.setStatus("c", CacheItem.Status.QUEUED);
        Host.finishTasks();

        assertTrue(map.contains("a") && map.contains("c"));
        assertFalse(map.contains("b"));
        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(new File(map.getDirectory(), "b.ogg").exists());
    }

    /**
     * The merged map's items win, but an item cached only here keeps its file.
     */
    @Test
    public void mergeTakesTheOtherMapsItemsButKeepsCachedOnes() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setCached("kept", true);
        map.setStatus("replaced", CacheItem.Status.ERROR);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("kept", CacheItem.Status.ERROR);
        other.setCached("replaced", true);
        other.setStatus("added", CacheItem.Status.QUEUED);

        // kept stays cached but its status is NONE, although other had ERROR for it. replaced
        // takes other's cached item, and its ERROR is gone. added arrives as QUEUED.
        map.merge(other);

        assertTrue(map.isCached("kept"));
        assertEquals(CacheItem.Status.NONE, map.getStatus("kept"));
        assertTrue(map.isCached("replaced"));
        assertEquals(CacheItem.Status.NONE, map.getStatus("replaced"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("added"));
    }
}
