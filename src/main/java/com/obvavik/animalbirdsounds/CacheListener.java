package com.obvavik.animalbirdsounds;

// Listener types of the audio cache.
public interface CacheListener {

    // Told of every state change of a cache item, keyed by the item's source URI.
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.State status);
    }
}
