/*
 * Tests AudioCacheService through AppHost. setUp listens for the service's saved, loaded, error,
 * deleted and status-change broadcasts, and the tests wait for them with host.next before
 * asserting. Jobs reach the service in two ways: as Intents run by host.runStartedServices, or as
 * direct calls on the instance, which answer from the current map. Maps are shared in memory
 * through the static putCacheMap and getCacheMap, and on disk through AudioCacheSaver and
 * AudioCacheLoader. The tests therefore check both the service and the files in the app's file
 * area.
 */
package com.obvavik.animalbirdsounds;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The cache jobs of AudioCacheService, started by Intents or called through its binder.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This is the key of the source URI in the extras of a BROADCAST_DELETED Intent.
     */
    private static final String EXTRA_FROM_URI = "com.obvavik.animalbirdsounds.extra.FROM_URI";
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        host = new AppHost(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_STATUS_CHANGE);
        service = host.audioCacheService();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    // Makes a new map current; its file does not exist yet, which the service reports as an error.
    private void switchToNewCache(String name) {
        service.switchCache(name);
        // Waiting for the error here means the caller starts with the new map already current.
        host.next(AudioCacheService.BROADCAST_ERROR);
    }

    private void start(String action, String filename, boolean onlyIfChanged) {
        // The Intent is started as a client would start it. It is then run at once, so the job has
        // begun before start returns. A null filename puts a null extra.
        Intent intent = new Intent(action, null, host.app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // ONLY_IF_CHANGED asks the save job to skip a map that has not changed since its last
        // save.
        intent.putExtra("com.obvavik.animalbirdsounds.extra.ONLY_IF_CHANGED", onlyIfChanged);
        host.app.startService(intent);
        host.runStartedServices();
    }

    // A map made current with one downloaded item whose file lies in the cache folder.
    private File cacheWithDownloadedItem(String name, String uri) throws IOException {
        // The map uses the service's own capacity, and it is registered with putCacheMap so that
        // switchCache takes it from memory instead of from a file.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        map.setFileName(uri, map.createFileName(uri));
        map.setDownloaded(uri, true);
        AudioCacheService.putCacheMap(name, map);
        service.switchCache(name);
        // The file is created where the service says the item lives, so a test can watch it being
        // deleted.
        File file = new File(service.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return (file);
    }

    @Test
    public void savesTheCurrentMapAndWithOnlyIfChangedOnlyAChangedOne() throws Exception {
        switchToNewCache("saved");
        // Adding a new item changes the map, so the first save writes it. The test then reads the
        // saved file back to find the item.
        service.setItemState("http://x/a.wav", CacheItem.State.READY);
        start(AudioCacheService.ACTION_SAVE_CACHE, null, false);
        assertEquals("saved", host.next(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(AudioCacheLoader.readCacheMap(host.app, "saved").contains("http://x/a.wav"));

        // Nothing has changed since the save, so no broadcast is awaited, and no started service
        // may be left behind.
        start(AudioCacheService.ACTION_SAVE_CACHE, null, true);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // The 2 ms sleep keeps the next change out of the save's millisecond, so the change counts
        // as newer.
        Thread.sleep(2);
        service.setItemState("http://x/b.wav", CacheItem.State.READY);
        start(AudioCacheService.ACTION_SAVE_CACHE, null, true);
        host.next(AudioCacheService.BROADCAST_SAVED);
        assertTrue(AudioCacheLoader.readCacheMap(host.app, "saved").contains("http://x/b.wav"));
    }

    @Test
    public void loadsASavedMapAndReportsAMissingOne() throws Exception {
        switchToNewCache("loaded");
        AudioCacheMap map = new AudioCacheMap(10, null);
        // In the file the item is only marked as downloaded. After loading, isInCache must report
        // it.
        map.setDownloaded("http://x/a.wav", true);
        AudioCacheSaver.writeCacheMap(host.app, "loaded", map);

        start(AudioCacheService.ACTION_LOAD_CACHE, "loaded", false);
        assertEquals("loaded", host.next(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isInCache("http://x/a.wav"));

        // A name with no saved file ends in BROADCAST_ERROR instead of BROADCAST_LOADED.
        start(AudioCacheService.ACTION_LOAD_CACHE, "missing", false);
        host.next(AudioCacheService.BROADCAST_ERROR);
    }

    @Test
    public void switchCacheSavesTheCurrentMapAndKeepsItemsSetWhileLoading() throws Exception {
        switchToNewCache("first");
        service.setItemFlag("http://x/first.wav", true);
        // Switching saves "first" (SAVED) and then finds no file for "second" (ERROR). The new
        // current map does not track the item from "first".
        service.switchCache("second");
        host.next(AudioCacheService.BROADCAST_SAVED);
        host.next(AudioCacheService.BROADCAST_ERROR);
        assertFalse(service.isItemTracked("http://x/first.wav"));

        // "first" is still in memory, so switching back only saves "second" and needs no LOADED
        // broadcast.
        service.switchCache("first");
        host.next(AudioCacheService.BROADCAST_SAVED);
        assertTrue(service.isInCache("http://x/first.wav"));

        // Not in memory any more: the map comes from its file, while an item set meanwhile stays.
        service.switchCache("second");
        host.next(AudioCacheService.BROADCAST_SAVED);
        // Removing the map from memory forces the next switch to read it from its file.
        AudioCacheService.putCacheMap("first", null);
        service.switchCache("first");
        // This flag is set while the file is still being read. After LOADED both items are cached,
        // so the loaded map is merged with it and does not replace it.
        service.setItemFlag("http://x/meanwhile.wav", true);
        host.next(AudioCacheService.BROADCAST_LOADED);
        assertTrue(service.isInCache("http://x/first.wav"));
        assertTrue(service.isInCache("http://x/meanwhile.wav"));
    }

    @Test
    public void mergeAndDeleteTakesTheOldItemsOnceAndDeletesTheOldFile() throws Exception {
        switchToNewCache("current");
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setDownloaded("http://x/old.wav", true);
        AudioCacheSaver.writeCacheMap(host.app, "old", old);

        // mergeAndDelete loads "old" into the current map and deletes its file. The deletion can
        // come after LOADED, so the test polls for it.
        service.mergeAndDelete("old");
        host.next(AudioCacheService.BROADCAST_LOADED);
        assertTrue(service.isInCache("http://x/old.wav"));
        host.await(() -> !host.app.getFileStreamPath("old").exists());

        // The same file written again is not merged a second time, so no service start is left.
        AudioCacheSaver.writeCacheMap(host.app, "old", old);
        service.mergeAndDelete("old");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void deleteCacheDeletesTheFileOrReportsWhyNot() throws Exception {
        File file = cacheWithDownloadedItem("deleting", "http://x/a.wav");
        // A true result comes with a DELETED broadcast that carries the source URI.
        assertTrue(service.deleteCache("http://x/a.wav"));
        assertEquals("http://x/a.wav", host.next(AudioCacheService.BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.isInCache("http://x/a.wav"));

        // A folder with a file in it cannot be deleted as a file.
        service.setItemFlag("http://x/a.wav", true);
        assertTrue(file.mkdir() && new File(file, "inside").createNewFile());
        service.deleteCache("http://x/a.wav");
        // The error message is the unable_to_delete_file string filled in with the path, and the
        // item stays in the cache.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()),
                host.next(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isInCache("http://x/a.wav"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void binderAnswersFromTheCurrentMapAndStateChangesAreBroadcast() {
        // onBind returns a ServiceBinder. Its getService gives the instance that a bound client
        // would call.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        switchToNewCache("bound");
        String uri = "http://x/lion.wav";
        assertFalse(bound.isItemTracked(uri));

        // Each state change sends BROADCAST_STATUS_CHANGE with the state's name in EXTRA_STATUS
        // and the URI in EXTRA_FILE.
        bound.setItemSizeAndState(uri, 42, CacheItem.State.QUEUED);
        Intent changed = host.next(AudioCacheService.BROADCAST_STATUS_CHANGE);
        assertEquals("QUEUED", changed.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals(uri, changed.getStringExtra(AudioCacheService.EXTRA_FILE));
        bound.setItemState(uri, CacheItem.State.ERROR);
        assertEquals("ERROR", host.next(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));

        assertTrue(bound.isItemTracked(uri));
        assertEquals(42, bound.getCacheItem(uri).size);
        assertEquals(CacheItem.State.ERROR, bound.getCacheItem(uri).state);
        // An item in the ERROR state is tracked but is not in the cache until its flag is set.
        assertFalse(bound.isInCache(uri));
        bound.setItemFlag(uri, true);
        assertTrue(bound.isInCache(uri));
        // The cache folder is "audio" under the app's cache directory. An item that was never
        // given a file name has an empty path.
        assertEquals(new File(host.app.getCacheDir(), "audio").getPath(), bound.getCacheDirectory());
        assertEquals("", bound.getFilePath(uri));
    }

    @Test
    public void pastTheCapacityTheLeastRecentlyUsedItemAndItsFileGo() throws Exception {
        // With capacity N, the loop adds N items on top of the downloaded one, making N+1. The
        // oldest item and its file are evicted, and the first new item, 0.wav, stays.
        File file = cacheWithDownloadedItem("full", "http://x/oldest.wav");
        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) {
            service.setItemSize("http://x/" + i + ".wav", i);
        }
        assertEquals("http://x/oldest.wav", host.next(AudioCacheService.BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.isItemTracked("http://x/oldest.wav"));
        assertTrue(service.isItemTracked("http://x/0.wav"));
    }
}
