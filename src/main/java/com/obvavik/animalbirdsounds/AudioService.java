package com.obvavik.animalbirdsounds;

// Told by the playlist managers of each playlist they load or expand; it keeps the playlist given.
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
