package com.obvavik.animalbirdsounds;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// A playlist: its descriptive fields and its tracks. Playlists are made by a PlaylistBuilder and kept in private
// files by a PlaylistFile.
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String id;
    public final String title;
    public final String description;
    public final String author;
    public final String artwork;
    public final String category;
    public final String categoryTitle;
    public final String subcategory;
    public final String subcategoryTitle;
    public final List<AudioItem> tracks;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        author = builder.author;
        artwork = builder.artwork;
        category = builder.category;
        categoryTitle = builder.categoryTitle;
        subcategory = builder.subcategory;
        subcategoryTitle = builder.subcategoryTitle;
        tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.tracks));
    }

    // Builds a playlist from its fields and track arrays; a cancel from another thread stops addTracks() between
    // tracks.
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String categoryTitle;
        public String subcategory;
        public String subcategoryTitle;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        // The four arrays are parallel: track i is made of the i-th entry of each.
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return (this);
        }

        public Playlist build() {
            return (new Playlist(this));
        }

        public void cancel() {
            cancelled = true;
        }
        public boolean isCancelled() {
            return (cancelled);
        }
        public boolean isPending() {
            return (!started);
        }
        public boolean isRunning() {
            return (running);
        }
    }

    // Writes a playlist with its save time to a private file, and reads both back.
    public static class PlaylistFile {
        public enum CancelMode { NONE, CANCELLED }

        // Set from another thread to stop an open() that has not read the playlist yet.
        public volatile CancelMode cancelMode = CancelMode.NONE;
        public long savedTimeMillis;
        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        // Reads the save time and the playlist of the file; a missing file throws FileNotFoundException.
        public void open(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                savedTimeMillis = in.readLong();
                if (cancelMode == CancelMode.NONE) {
                    playlist = (Playlist) in.readObject();
                }
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        // The playlist that open() read, or the one given to write.
        public Playlist read(Context context) {
            return (playlist);
        }

        public void write(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(System.currentTimeMillis());
                out.writeObject(playlist);
            } finally {
                running = false;
            }
        }

        public boolean isCancelling() {
            return (running && (cancelMode == CancelMode.CANCELLED));
        }
        public boolean isCancelled() {
            return (!running && (cancelMode == CancelMode.CANCELLED));
        }
        public boolean isPending() {
            return (!started);
        }
        public boolean isRunning() {
            return (running);
        }
    }
}
