package com.obvavik.animalbirdsounds;

import java.io.Serializable;

// One track of a playlist: its sound file on the content server, title, subtitle (the track's description) and type.
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String file;
    public final String title;
    public final String subtitle;
    public final String trackType;

    public AudioItem(String file, String title, String subtitle, String trackType) {
        this.file = file;
        this.title = title;
        this.subtitle = subtitle;
        this.trackType = trackType;
    }
}
