/*
 * Checks AudioCacheMap by itself, with no service. Each test builds a map with a capacity and an
 * optional deletion callback, drives it through its setters, and reads the result back through
 * getItem, getState, contains and the file system. The eviction and file-name tests create real
 * files, so they depend on getPath, createFileName and getDirectory naming the same folder.
 */
package com.obvavik.animalbirdsounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The rules AudioCacheMap keeps: merging, eviction of the least recently used item, and new file names.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeAddsItemsAndADownloadedItemWinsOverOneThatIsNot() {
        // The callback is null here because these maps stay well under their capacity of 10, so
        // nothing is ever evicted.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName("both-downloaded-there", "mine.wav");
        map.setFileName("both-downloaded-here", "mine.wav");
        map.setDownloaded("both-downloaded-here", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFileName("both-downloaded-there", "theirs.wav");
        other.setDownloaded("both-downloaded-there", true);
        other.setFileName("both-downloaded-here", "theirs.wav");
        other.setState("only-there", CacheItem.State.QUEUED);

        // Only the other map's item is downloaded for "both-downloaded-there", so its file name
        // wins. Only this map's item is downloaded for "both-downloaded-here", so this one keeps
        // "mine.wav". "only-there" is added with its QUEUED state.
        map.merge(other);
        assertEquals("theirs.wav", map.getItem("both-downloaded-there").fileName);
        assertEquals("mine.wav", map.getItem("both-downloaded-here").fileName);
        assertEquals(CacheItem.State.QUEUED, map.getState("only-there"));
    }

    @Test
    public void pastTheCapacityTheLeastRecentlyUsedItemLeavesAndItsFileIsDeleted() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The callback records each evicted file name with its done flag. With a capacity of 2,
        // the third item pushes out the oldest.
        AudioCacheMap map = new AudioCacheMap(2, (fileName, filePath, done) -> deleted.add(fileName + " " + done));
        map.setFileName("a", map.createFileName("http://x/a.wav"));
        map.setDownloaded("a", true);
        File file = new File(map.getPath("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setSize("b", 1);
        // After "b" and "c" there are three items for two places, so "a", the least recently used,
        // is evicted. It is reported once as "a true", and its file is removed.
        map.setSize("c", 1);
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals("[a true]", deleted.toString());

        // A use makes an item the most recently used one.
        map.isCached("b");
        // The isCached call made "b" newer than "c", so adding "d" evicts "c".
        map.setSize("d", 1);
        assertTrue(map.contains("b"));
        assertFalse(map.contains("c"));
    }

    @Test
    public void aNewFileNameIsOneThatNoFileInTheFolderHas() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        assertEquals("lion.wav", map.createFileName("http://x/sounds/lion.wav"));
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getDirectory(), "lion.wav").createNewFile());
        // The name "lion.wav" is now taken in the folder, so a numbered suffix before the
        // extension gives "lion-1.wav".
        assertEquals("lion-1.wav", map.createFileName("http://x/sounds/lion.wav"));
    }
}
