package com.obvavik.animalbirdsounds;

// Receives the information of a track on the main thread.
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
