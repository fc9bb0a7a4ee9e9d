package com.obvavik.animalbirdsounds;

import java.io.Serializable;

// One source tracked by the audio cache: its file name in the cache folder, size, state and downloaded flag.
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    int size;
    State state = State.READY;
    boolean downloaded;

    // An item of no source, returned for sources that are not tracked.
    public static CacheItem empty() {
        return (new CacheItem());
    }
}
