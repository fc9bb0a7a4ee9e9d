package com.obvavik.animalbirdsounds;

import android.app.AppGlobals;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// Map of source URI to cache item, saved and loaded as a file; past its capacity the least recently used item
// leaves the map and its file is deleted. Listeners are not saved with the map.
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDelete(String fileName, String filePath, boolean deleted);
    }

    public transient DeleteListener deleteListener;
    public transient CacheListener.StatusListener statusListener;

    private final int capacity;
    // Access order, so the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    // Returns the item of the source, adding it when it is not tracked yet.
    private CacheItem track(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            evict();
        }
        return (item);
    }

    // Drops the least recently used items past the capacity, deleting their downloaded files.
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while ((items.size() > capacity) && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            String filePath = getPath(entry.getValue());
            iterator.remove();
            if (entry.getValue().downloaded && (filePath.length() > 0)) {
                boolean deleted = new File(filePath).delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(entry.getKey(), filePath, deleted);
                }
            }
        }
    }

    private void changeState(String fromUri, CacheItem item, CacheItem.State state) {
        item.state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, state);
        }
    }

    public synchronized void setSize(String fromUri, int size) {
        track(fromUri).size = size;
    }
    public synchronized void setSizeAndState(String fromUri, int size, CacheItem.State state) {
        CacheItem item = track(fromUri);
        item.size = size;
        changeState(fromUri, item, state);
    }
    public synchronized void setState(String fromUri, CacheItem.State state) {
        changeState(fromUri, track(fromUri), state);
    }
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        track(fromUri).downloaded = downloaded;
    }
    public synchronized void setFileName(String fromUri, String fileName) {
        track(fromUri).fileName = fileName;
    }

    public synchronized boolean contains(String fromUri) {
        return (items.containsKey(fromUri));
    }
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return ((item != null) && item.downloaded);
    }
    public synchronized CacheItem.State getState(String fromUri) {
        return (getItem(fromUri).state);
    }
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return ((item != null) ? item : CacheItem.empty());
    }

    // The cache folder of the application; no Context reaches the map, so it is taken from the application itself.
    public String getDirectory() {
        return (new File(AppGlobals.getInitialApplication().getCacheDir(), "audio").getAbsolutePath());
    }

    private String getPath(CacheItem item) {
        if (item.fileName.length() > 0) {
            return (new File(getDirectory(), item.fileName).getAbsolutePath());
        }
        return ("");
    }
    public synchronized String getPath(String fromUri) {
        return (getPath(getItem(fromUri)));
    }
    public synchronized String getPartialPath(String fromUri) {
        String path = getPath(fromUri);
        return ((path.length() > 0) ? path + FileDownloader.PARTIAL_SUFFIX : "");
    }

    // A new file name for the source, taken from the last part of its path, that no file in the cache folder has
    // yet. Example: "http://host/sounds/lion.wav" gives "lion.wav", or "lion-1.wav" when that exists.
    public String createFileName(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = "audio";
        }
        int dotPos = name.lastIndexOf('.');
        String base = (dotPos > 0) ? name.substring(0, dotPos) : name;
        String extension = (dotPos > 0) ? name.substring(dotPos) : "";
        String fileName = name;
        for (int i = 1; new File(getDirectory(), fileName).exists(); i++) {
            fileName = base + "-" + i + extension;
        }
        return (fileName);
    }

    // Adds the items of the other map; an item the other map holds downloaded wins over one that is not.
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if ((item == null) || (entry.getValue().downloaded && !item.downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        evict();
    }

    // Serialized under the lock, so a save on another thread sees no half-made change.
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
