/*
 * Downloads real bytes over HTTP through AudioCacheService and FileDownloader, then checks the
 * broadcasts, the notification, the cache files and the saved map. setUp writes two sounds and an
 * HTML page into a temporary folder, serves it with ContentServer on a free port, and adds a
 * /slow.wav handler that holds its response until the release latch opens. It also switches the
 * service to a new "downloads" map. tearDown opens the latch before stopping the server, so a held
 * response never waits out its timeout.
 */
package com.obvavik.animalbirdsounds;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.ContentServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Downloads through AudioCacheService and FileDownloader from the content server stand-in on localhost.
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private HttpServer server;
    private String base;
    /**
     * The latch is opened by the cancel test once its cancels are sent, and by tearDown in every
     * test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        File sounds = data.newFolder("sounds");
        // The two files differ in size and content, so a swapped or cut-short download fails the
        // byte comparison.
        Files.write(new File(sounds, "a.wav").toPath(), bytes(30000, 1));
        Files.write(new File(sounds, "b.wav").toPath(), bytes(20000, 2));
        // A response that is not a sound, used as one of the error cases.
        Files.write(new File(data.getRoot(), "page.html").toPath(), "<html></html>".getBytes());
        server = ContentServer.start(0, data.getRoot());
        // Sends half of its sound, then waits for the test before the rest.
        server.createContext("/slow.wav", exchange -> {
            // The header promises 20000 bytes but only 10000 are sent before the wait, so the
            // download stays in progress until it is released.
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes(10000, 3));
                out.flush();
                // The wait is capped at 10 seconds, so the handler ends even if nothing opens the
                // latch.
                release.await(10, TimeUnit.SECONDS);
                out.write(bytes(10000, 3));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // The base URL carries the port the server actually took.
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        host = new AppHost(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_SAVED,
                "com.obvavik.animalbirdsounds.FileDownloader.broadcast.CANCELLED");
        service = host.audioCacheService();
        service.switchCache("downloads");
        // The new map has no file yet, so the switch reports an error, which is consumed here.
        host.next(AudioCacheService.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        release.countDown();
        host.finish();
        server.stop(0);
    }

    /**
     * Byte i is (byte) (i * seed), so each seed gives its own pattern. For example, seed 2 gives
     * 0, 2, 4, and so on.
     */
    private static byte[] bytes(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * seed);
        }
        return (bytes);
    }

    /**
     * After a failed or cancelled download, neither the final file nor the partial file may
     * remain.
     */
    private void assertNoFileLeft(String uri) {
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getPartialPath(uri)).exists());
    }

    @Test
    public void downloadsTwoTracksIntoTheCacheShowingProgressThenSavesTheMap() throws Exception {
        List<String> shown = new ArrayList<>();
        NotificationManager notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter progress = new IntentFilter("com.obvavik.animalbirdsounds.FileDownloader.broadcast.PROGRESS");
        // The filter adds the default category so that it matches the progress broadcasts.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On each progress broadcast the test records the notification's text and its
                // progress as done/max. For example, it records "a.wav 30000/30000" once a.wav is
                // complete.
                Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getString(Notification.EXTRA_TEXT) + " " + notification.extras.getInt(Notification.EXTRA_PROGRESS)
                        + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progress);

        assertTrue(service.startDownload(base + "sounds/a.wav"));
        assertTrue(service.startDownload(base + "sounds/b.wav"));
        // The two downloads are expected one after the other: DOWNLOADING then DOWNLOADED for
        // a.wav, then the same for b.wav.
        for (String name : Arrays.asList("a.wav", "b.wav")) {
            host.next(AudioCacheService.BROADCAST_DOWNLOADING);
            host.next(AudioCacheService.BROADCAST_DOWNLOADED);
            long size = new File(data.getRoot(), "sounds/" + name).length();
            assertTrue(shown.toString(), shown.contains(name + " " + size + "/" + size));
            assertTrue(service.isInCache(base + "sounds/" + name));
            File file = new File(service.getFilePath(base + "sounds/" + name));
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertArrayEquals(Files.readAllBytes(new File(data.getRoot(), "sounds/" + name).toPath()), Files.readAllBytes(file.toPath()));
        }
        // Once both files are in, the map is saved and the service leaves the foreground.
        host.next(AudioCacheService.BROADCAST_SAVED);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheLoader.readCacheMap(host.app, "downloads").isCached(base + "sounds/b.wav"));
    }

    @Test
    public void aCachedTrackIsNotFetchedAgainUnlessOverwriteIsAsked() throws Exception {
        String uri = base + "sounds/a.wav";
        service.startDownload(uri);
        host.next(AudioCacheService.BROADCAST_DOWNLOADED);
        host.next(AudioCacheService.BROADCAST_SAVED);
        String path = service.getFilePath(uri);

        // For a cached URI the service answers ALREADY_IN_CACHE with the existing path and starts
        // nothing.
        assertTrue(service.startDownload(uri));
        assertEquals(path, host.next(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra("com.obvavik.animalbirdsounds.extra.TO_PATH"));
        assertNull(shadowOf(host.app).peekNextStartedService());

        // With overwrite set, the file is fetched again. The old name is still taken in the
        // folder, so the new path differs, and the saved map points at the new path.
        assertTrue(service.download(uri, true, false, null));
        host.next(AudioCacheService.BROADCAST_DOWNLOADED);
        assertFalse(path.equals(service.getFilePath(uri)));
        assertTrue(new File(service.getFilePath(uri)).exists());
        host.next(AudioCacheService.BROADCAST_SAVED);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(service.getFilePath(uri), AudioCacheLoader.readCacheMap(host.app, "downloads").getPath(uri));
    }

    @Test
    public void autoplaySendsTheIntentOnceTheFileIsIn() {
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // With autoplay set, the given PendingIntent is sent once the download is in. The test
        // finds it among the app's broadcasts.
        service.download(base + "sounds/a.wav", false, true, play);
        host.next(AudioCacheService.BROADCAST_DOWNLOADED);
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelStopsAQueuedAndARunningDownloadButNotALaterOne() throws Exception {
        String running = base + "slow.wav";
        String queued = base + "sounds/b.wav";
        // slow.wav starts and then stalls halfway, while b.wav waits in the queue behind it.
        service.startDownload(running);
        service.startDownload(queued);
        host.next(AudioCacheService.BROADCAST_DOWNLOADING);
        // Both cancels are sent while slow.wav is held: one for the queued download and one for
        // the running one. Running the started services delivers them before the latch opens.
        service.cancelDownload(queued);
        service.cancelDownload(running);
        host.runStartedServices();
        release.countDown();
        for (int i = 0; i < 2; i++) {
            host.next("com.obvavik.animalbirdsounds.FileDownloader.broadcast.CANCELLED");
        }
        for (String uri : Arrays.asList(running, queued)) {
            assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(uri).state);
            assertNoFileLeft(uri);
        }

        // The sleep keeps the new request out of the cancel's millisecond, so the earlier cancel
        // does not stop it.
        Thread.sleep(2);
        service.startDownload(queued);
        host.next(AudioCacheService.BROADCAST_DOWNLOADED);
        assertTrue(service.isInCache(queued));
    }

    @Test
    public void aMissingFileAStoppedServerAndAPageAreErrors() throws Exception {
        // The server is stopped as soon as it starts, so its port refuses connections.
        HttpServer stopped = ContentServer.start(0, data.getRoot());
        stopped.stop(0);
        // Three failures are checked: a file the server lacks, a server that is down, and a
        // response that is not a sound.
        for (String uri : Arrays.asList(base + "sounds/none.wav", "http://localhost:" + stopped.getAddress().getPort() + "/sounds/a.wav",
                base + "page.html")) {
            service.startDownload(uri);
            assertNotNull(host.next(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            assertEquals(CacheItem.State.ERROR, service.getCacheItem(uri).state);
            assertNoFileLeft(uri);
        }
    }

    @Test
    public void aDownloadOfAMapThatIsNoLongerCurrentIsMarkedInItsFile() throws Exception {
        String uri = base + "sounds/a.wav";
        service.startDownload(uri);
        // The map is switched while a.wav is still downloading. The finished download is then
        // recorded in the "downloads" file, not in the new current map.
        service.switchCache("other");
        host.next(AudioCacheService.BROADCAST_DOWNLOADED);
        assertFalse(service.isItemTracked(uri));
        assertTrue(AudioCacheLoader.readCacheMap(host.app, "downloads").isCached(uri));
    }
}
