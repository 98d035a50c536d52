/*
 * Tests drive AudioCacheService through an AppHost that serves the tracks, records every broadcast
 * whose action starts with PREFIX, and runs the looper until a condition holds. Each test starts
 * from a service pointed at the cache file "cache", with the startup ERROR already drained and the
 * list cleared, so awaitBroadcast sees only what the test itself causes. Waiting is done with
 * host.runUntil rather than sleeps. The slow.mp3 transfer stays open until host.slowGate is
 * counted down, which lets a cancel or a cache-file switch land in the middle of a download. The
 * last test checks eviction on a bare AudioCacheMap.
 */
package com.LanmeZo.sansinternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Result names are appended to this prefix, for example PREFIX + "SAVED", both when listening
     * and when waiting.
     */
    private static final String PREFIX = "com.LanmeZo.sansinternet.AudioCache.broadcast.";
    /**
     * JUnit builds a new instance for each test, so each test gets its own host, and tearDown
     * stops it.
     */
    private final AppHost host = new AppHost();
    private AudioCacheService audioCache;
    /**
     * Filled by host.listen in arrival order. Tests clear it before waiting for a second broadcast
     * of an action they have already seen, because awaitBroadcast returns the first match.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        host.serveTracks();
        broadcasts = host.listen(PREFIX + "DOWNLOADED", PREFIX + "ALREADY_IN_CACHE", PREFIX + "ERROR",
                PREFIX + "DELETED", PREFIX + "SAVED", PREFIX + "LOADED");
        // Both cache names are registered before the service is created, so that setCurrentFile
        // and loadAndMerge can use "other" later.
        AudioCacheService.registerCache("cache", null);
        AudioCacheService.registerCache("other", null);
        audioCache = host.service(AudioCacheService.class);
        audioCache.setCurrentFile("cache");
        // The cache file is not there yet, which the service reports as an error.
        awaitBroadcast("ERROR");
        // Dropping the startup ERROR means a later awaitBroadcast("ERROR") can only match an error
        // that the test caused.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Intent awaitBroadcast(String result) throws Exception {
        // Blocks until some recorded action equals PREFIX + result, then returns the earliest such
        // broadcast, even if it arrived before the call.
        host.runUntil(result, () -> broadcasts.stream().anyMatch(b -> b.getAction().equals(PREFIX + result)));
        return broadcasts.stream().filter(b -> b.getAction().equals(PREFIX + result)).findFirst().get();
    }

    private void download(String uri) throws Exception {
        // Asserts that the service accepted the request, then waits on isCached rather than on a
        // broadcast, so the broadcasts list is left as it was.
        assertTrue(audioCache.download(uri, false, false, null));
        host.runUntil(uri + " downloaded", () -> audioCache.isCached(uri));
    }

    @Test
    public void downloadCachesTheFileAndAutoplays() throws Exception {
        final Intent play = new Intent(host.app, AudioService.class);
        assertTrue(audioCache.download("morning.mp3", false, true, PendingIntent.getService(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        final Intent downloaded = awaitBroadcast("DOWNLOADED");

        assertEquals("morning.mp3", downloaded.getStringExtra("com.LanmeZo.sansinternet.extra.FROM_URI"));
        assertTrue(audioCache.isCached("morning.mp3"));
        // The cached file must hold exactly the bytes that the host served for this name.
        assertArrayEquals(AppHost.trackBytes("morning.mp3"), Files.readAllBytes(new File(audioCache.getFilePath("morning.mp3")).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, audioCache.getItem("morning.mp3").status);
        host.runUntil("the autoplay intent", () -> host.startedService(AudioService.class));

        // A second request for a cached uri is still accepted, but it is answered with
        // ALREADY_IN_CACHE and the existing path in TO_PATH.
        assertTrue(audioCache.download("morning.mp3", false, false, null));
        assertEquals(audioCache.getFilePath("morning.mp3"),
                awaitBroadcast("ALREADY_IN_CACHE").getStringExtra("com.LanmeZo.sansinternet.extra.TO_PATH"));
        // Nothing is downloaded, so the service does not stay in the foreground.
        assertTrue(shadowOf(audioCache).isForegroundStopped());
    }

    @Test
    public void offlineDownloadIsRefused() {
        // With no active network the request is refused outright: no FileDownloader is started and
        // no foreground notification is ever posted.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(audioCache.download("morning.mp3", false, false, null));
        assertFalse(host.startedService(FileDownloader.class));
        assertNull(shadowOf(audioCache).getLastForegroundNotification());
    }

    @Test
    public void htmlAnswerAndMissingFileEndInError() throws Exception {
        // The host answers page.html as text/html. The error's FILE extra names that type, and the
        // item ends as ERROR and not cached.
        audioCache.download("page.html", false, false, null);
        assertTrue(awaitBroadcast("ERROR").getStringExtra("com.LanmeZo.sansinternet.extra.FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, audioCache.getItem("page.html").status);
        assertFalse(audioCache.isCached("page.html"));

        broadcasts.clear();
        audioCache.download("missing.mp3", false, false, null);
        // A 404 answer is reported in the FILE extra, and no file is left at the path the cache
        // would have used.
        assertTrue(awaitBroadcast("ERROR").getStringExtra("com.LanmeZo.sansinternet.extra.FILE").contains(": 404"));
        assertFalse(new File(audioCache.getFilePath("missing.mp3")).exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        audioCache.download("slow.mp3", false, false, null);
        audioCache.cancelDownload("slow.mp3");
        // The gate is released only after the CANCEL action has reached FileDownloader, so the
        // cancel arrives while the transfer is still blocked.
        host.runUntil("the cancel request", () -> host.started.stream().anyMatch(
                intent -> "com.LanmeZo.sansinternet.FileDownloader.action.CANCEL".equals(intent.getAction())));
        host.slowGate.countDown();
        // After the gate opens, the item must end as CANCELLED, with nothing cached or written.
        host.runUntil("cancelled", () -> audioCache.getItem("slow.mp3").status == CacheItem.Status.CANCELLED);
        assertFalse(audioCache.isCached("slow.mp3"));
        assertFalse(new File(audioCache.getFilePath("slow.mp3")).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        download("rain.mp3");
        final File file = new File(audioCache.getFilePath("rain.mp3"));

        assertTrue(audioCache.deleteCachedFile("rain.mp3"));
        awaitBroadcast("DELETED");
        assertFalse(file.exists());
        assertFalse(audioCache.isCached("rain.mp3"));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        download("harbour.mp3");
        // Sends SAVE_CACHE straight to onStartCommand with start id 1, as a started-service
        // request would arrive.
        audioCache.onStartCommand(new Intent("com.LanmeZo.sansinternet.AudioCache.action.SAVE_CACHE"), 0, 1);
        awaitBroadcast("SAVED");

        // Registers "cache" again before a second service is built, so that service reads the file
        // saved above.
        AudioCacheService.registerCache("cache", null);
        final AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentFile("cache");
        host.runUntil("the cache loaded", () -> restarted.isCached("harbour.mp3"));
        // The reloaded entry must point at the same file path as the original service's entry.
        assertEquals(audioCache.getFilePath("harbour.mp3"), restarted.getFilePath("harbour.mp3"));
    }

    @Test
    public void aChangeWhileTheCacheIsBeingSavedIsSavedAgain() throws Exception {
        audioCache.onStartCommand(new Intent("com.LanmeZo.sansinternet.AudioCache.action.SAVE_CACHE"), 0, 1);
        // The saver writes the file now; its SAVED waits on the main looper.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        // Puts time between the saver's write and the change that follows.
        Thread.sleep(5);
        // This change comes after the file was written but before SAVED is handled. hasChanged
        // must therefore still be true afterwards, so that the change is saved again.
        audioCache.setStatus("rain.mp3", CacheItem.Status.QUEUED);
        awaitBroadcast("SAVED");
        assertTrue(audioCache.hasChanged());
    }

    @Test
    public void loadAndMergeTakesInTheOtherFileAndDeletesIt() throws Exception {
        // Capacity 8 and no deletion listener. The entry is flagged and saved under "other" so
        // that loadAndMerge has a file to read.
        final AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath("night_train.mp3", "/music/night_train.mp3");
        other.setFlag("night_train.mp3", true);
        other.save(host.app, "other");

        audioCache.loadAndMerge("other");
        awaitBroadcast("LOADED");
        assertTrue(audioCache.isCached("night_train.mp3"));
        // The merged file is removed from app storage later, so the test waits for that. "other"
        // is then no longer found as a registered cache.
        host.runUntil("the merged file deleted", () -> !host.app.getFileStreamPath("other").exists());
        assertEquals(null, AudioCacheService.findCache("other"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        audioCache.download("slow.mp3", false, false, null);
        // Switching files while slow.mp3 is blocked saves "cache" first; the SAVED broadcast shows
        // the switch finished before the download is released.
        audioCache.setCurrentFile("other");
        awaitBroadcast("SAVED");
        host.slowGate.countDown();
        awaitBroadcast("DOWNLOADED");

        // The finished download is written into the "cache" file by AudioCacheUpdater, not into
        // the map now in use, which is "other".
        assertTrue(host.startedService(AudioCacheUpdater.class));
        assertTrue(AudioCacheMap.load(host.app, "cache").isCached("slow.mp3"));
        assertFalse(audioCache.isCached("slow.mp3"));
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedFileIsDeleted() throws Exception {
        final File first = host.app.getFileStreamPath("first.mp3");
        Files.write(first.toPath(), new byte[1]);
        // A one-element array, because the lambda can only capture an effectively final variable.
        final String[] deleted = new String[1];
        // The listener records the file name only when ok is true, meaning the map reports that
        // the deletion succeeded.
        final AudioCacheMap map = new AudioCacheMap(2, (file, path, ok) -> deleted[0] = ok ? file : null);
        map.setPath("first.mp3", first.getPath());
        map.setFlag("first.mp3", true);
        map.setStatus("second.mp3", CacheItem.Status.READY);
        // Touching first.mp3 makes second.mp3 the least recently used entry. Trace: adding
        // third.mp3 (over capacity 2) evicts second.mp3 and leaves first.mp3 and third.mp3.
        map.isCached("first.mp3");
        map.setStatus("third.mp3", CacheItem.Status.READY);
        assertTrue(map.containsItem("first.mp3"));
        assertFalse(map.containsItem("second.mp3"));

        // Adding fourth.mp3 now evicts first.mp3, which is the oldest entry left. Its file on disk
        // is deleted, and the listener fires later, hence the wait.
        map.setStatus("fourth.mp3", CacheItem.Status.READY);
        host.runUntil("the file deleted", () -> deleted[0] != null);
        assertEquals("first.mp3", deleted[0]);
        assertFalse(first.exists());
    }
}
