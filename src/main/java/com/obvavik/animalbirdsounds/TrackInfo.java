package com.obvavik.animalbirdsounds;

// Information about a track, as the content server gives it.
public class TrackInfo {
    public final String heading;
    public final String summary;
    public final String details;

    public TrackInfo(String heading, String summary, String details) {
        this.heading = heading;
        this.summary = summary;
        this.details = details;
    }
}
