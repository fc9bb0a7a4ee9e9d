/*
 * Runs every test twice, once for CategoryPlaylistManager and once for PlaylistManager. Both
 * managers run the same jobs but differ in the prefix of their actions and broadcasts and in the
 * prototype fields they copy. The managers' static methods are reached by reflection through call,
 * so one test body drives either class. Intents are built by intent and expand and run by start.
 * Results are read from the broadcasts AppHost collects, or from readStatus.
 */
package com.obvavik.animalbirdsounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The LOAD, EXPAND, SAVE and CANCEL jobs of both playlist managers, started by Intents as a client starts them.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extras share one key prefix for both managers; only actions and broadcasts take the
     * per-manager prefix.
     */
    private static final String EXTRA = "com.obvavik.animalbirdsounds.PlaylistManager.extra.";

    // Each manager, its name part and the prototype's fields it copies when expanding.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> managers() {
        return (Arrays.asList(
                new Object[]{CategoryPlaylistManager.class, "Audioplayer_1591912331_0b3817ecad",
                        new String[]{"category", "categoryTitle", "subcategory", "subcategoryTitle"}},
                new Object[]{PlaylistManager.class, "Audioplayer_1591912331_8bf86e1877",
                        new String[]{"description", "author", "artwork", "category"}}));
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final String[] copiedFields;
    private AppHost host;

    public PlaylistManagerTest(Class<? extends Service> manager, String name, String[] copiedFields) {
        this.manager = manager;
        // For example, broadcast("ERROR") becomes prefix + "broadcast.ERROR".
        this.prefix = "com.obvavik.animalbirdsounds." + name + ".PlaylistManager.";
        this.copiedFields = copiedFields;
    }

    @Before
    public void setUp() {
        host = new AppHost(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"), broadcast("PLAYLIST_SAVED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("ERROR"));
    }

    @After
    public void tearDown() {
        host.finish();
    }

    private String broadcast(String name) {
        return (prefix + "broadcast." + name);
    }

    // Calls the manager's static method whose name starts with the one given (isLoading also finds isLoadingOrExpanding).
    private Object call(String name, Object... args) {
        for (Method method : manager.getDeclaredMethods()) {
            // The first declared method whose name starts with the given one and whose parameter
            // count matches is invoked with a null target. Such a method must therefore be static.
            if (method.getName().startsWith(name) && method.getParameterCount() == args.length) {
                try {
                    return (method.invoke(null, args));
                } catch (ReflectiveOperationException e) {
                    // A failure inside the invoked method reaches the test wrapped in an
                    // AssertionError.
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no " + name);
    }

    private Playlist current() {
        return ((Playlist) call("getCurrentPlaylist"));
    }

    private PlaylistStatus status() {
        return ((PlaylistStatus) call("readStatus", host.app));
    }

    /**
     * The playlist has two bird tracks, a.wav and b.wav, titled A and B. Its id also serves as its
     * title.
     */
    private static Playlist playlist(String id) {
        return (new Playlist.PlaylistBuilder(id, id)
                .addTracks(new String[]{"a.wav", "b.wav"}, new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"bird", "bird"})
                .build());
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, host.app, manager);
        // A null filename leaves the FILENAME extra out.
        return (filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename));
    }

    private Intent expand(String filename) {
        // The expand job reads its tracks from four string arrays. It saves afterwards only when a
        // filename is given.
        return (intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null));
    }

    private void start(Intent... intents) {
        for (Intent intent : intents) {
            // All the Intents are started before any of them runs, so their jobs queue in one
            // service instance.
            host.app.startService(intent);
        }
        host.runStartedServices();
    }

    private String statusOf(String broadcast) {
        return (host.next(broadcast(broadcast)).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsThePrototypeWithTheTracksOfTheArraysAndSavesIt() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("sounds", "Sounds");
        for (String field : new String[]{"description", "author", "artwork", "category", "categoryTitle", "subcategory", "subcategoryTitle"}) {
            // Every field of the prototype is set, and only the fields in copiedFields are
            // compared. This shows which fields each manager carries over.
            Playlist.PlaylistBuilder.class.getField(field).set(builder, "prototype's " + field);
        }
        Playlist prototype = builder.build();
        call("setCurrentPlaylist", prototype);

        start(expand("expanded"));
        assertEquals("sounds", host.next(broadcast("PLAYLIST_EXPANDED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = current();
        // The expanded playlist becomes the current one, and the same object is handed to
        // AudioService.
        assertSame(expanded, AudioService.playlist);
        assertEquals(Arrays.asList("sounds", "Sounds"), Arrays.asList(expanded.id, expanded.title));
        for (String field : copiedFields) {
            assertEquals(field, Playlist.class.getField(field).get(prototype), Playlist.class.getField(field).get(expanded));
        }
        Resources res = host.app.getResources();
        String[] files = res.getStringArray(R.array.track_files);
        assertEquals(files.length, expanded.tracks.size());
        // Track i takes element i of each array as its file, title, subtitle and track type.
        for (int i = 0; i < files.length; i++) {
            AudioItem track = expanded.tracks.get(i);
            assertEquals(Arrays.asList(files[i], res.getStringArray(R.array.track_titles)[i], res.getStringArray(R.array.track_descriptions)[i],
                    res.getStringArray(R.array.track_types)[i]), Arrays.asList(track.file, track.title, track.subtitle, track.trackType));
        }
        assertEquals("expanded", host.next(broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void loadsASavedPlaylistAndHandsItToAudioService() throws Exception {
        new Playlist.PlaylistFile(playlist("saved")).write(host.app, "saved");
        call("setCurrentPlaylist", (Object) null);

        start(intent("LOAD", "saved"));
        assertEquals("saved", host.next(broadcast("PLAYLIST_LOADED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = current();
        assertEquals("saved", loaded.id);
        assertEquals(Arrays.asList("A", "B"), Arrays.asList(loaded.tracks.get(0).title, loaded.tracks.get(1).title));
        assertEquals(PlaylistStatus.FRESH, status());
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadsNoStaleMissingOrUnnamedFileAndKeepsTheCurrentPlaylist() throws Exception {
        Playlist kept = playlist("kept");
        call("setCurrentPlaylist", kept);
        new Playlist.PlaylistFile(playlist("old")).write(host.app, "old");
        // The sleep makes the file at least 10 ms old, which is past the 1 ms maximum age given to
        // the next LOAD.
        Thread.sleep(10);

        start(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", statusOf("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.STALE, status());
        // A missing file gives NOT_FOUND, and an empty name gives ERROR_LOADING on the ERROR
        // broadcast. Through all three loads the current playlist stays the same object.
        start(intent("LOAD", "missing"));
        assertEquals("NOT_FOUND", statusOf("PLAYLIST_NOT_LOADED"));
        start(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", statusOf("ERROR"));
        assertSame(kept, current());
    }

    @Test
    public void savesTheCurrentPlaylistOrReportsThatThereIsNone() {
        call("setCurrentPlaylist", playlist("current"));
        start(intent("SAVE", "current"));
        assertEquals("current", host.next(broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("current").exists());

        // With no current playlist, SAVE fails with ERROR_SAVING and writes no file.
        call("setCurrentPlaylist", (Object) null);
        start(intent("SAVE", "none"));
        assertEquals("ERROR_SAVING", statusOf("ERROR"));
        assertFalse(host.app.getFileStreamPath("none").exists());
    }

    @Test
    public void cancelEndsTheQueuedLoadAndExpand() throws Exception {
        call("setCurrentPlaylist", playlist("cancelled"));
        new Playlist.PlaylistFile(playlist("cancelled")).write(host.app, "cancelled");
        // The jobs wait in the paused worker thread until the CANCEL has reached the same instance.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(host.service(manager), "mServiceLooper"));
        // Pausing the worker looper lets all three Intents arrive before any job runs.
        worker.pause();
        start(intent("LOAD", "cancelled"), expand(null), intent("CANCEL", null));
        worker.unPause();

        // Each queued job ends with its own cancelled status, the load before the expand. No third
        // error follows, and readStatus keeps the last status, CANCELLED_EXPANDING.
        assertEquals("CANCELLED_LOADING", statusOf("ERROR"));
        assertEquals("CANCELLED_EXPANDING", statusOf("ERROR"));
        host.finish();
        assertFalse(host.has(broadcast("ERROR")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void readStatusAndTheIsHelpersTellWhatTheRunningJobDoes() throws Exception {
        // A named pipe holds the job in its file access until the test reads or writes the other end.
        String pipe = host.app.getFileStreamPath("piped").getPath();
        // mkfifo must exit with 0 for the named pipe to exist.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe).start().waitFor());
        call("setCurrentPlaylist", playlist("piped"));

        // The SAVE job stays in SAVING until the reader below opens the pipe.
        start(intent("SAVE", "piped"));
        host.await(() -> status() == PlaylistStatus.SAVING);
        assertHelpers(false, false, true);
        // The saved file holds a long before the playlist object. Reading both lets the job
        // finish.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(pipe))) {
            in.readLong();
            assertEquals("piped", ((Playlist) in.readObject()).id);
        }
        host.next(broadcast("PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertHelpers(false, false, false);

        // With a maximum age, the file, written after the job took the time, would be too new: STALE.
        start(intent("LOAD", "piped").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        // While the LOAD job waits for data in the pipe, only isLoading is true. Writing a
        // playlist into the pipe lets it finish.
        host.await(() -> status() == PlaylistStatus.LOADING);
        assertHelpers(false, true, false);
        new Playlist.PlaylistFile(playlist("piped")).write(host.app, "piped");
        host.next(broadcast("PLAYLIST_LOADED"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertHelpers(false, false, false);
    }

    private void assertHelpers(boolean expanding, boolean loading, boolean saving) {
        assertEquals(expanding, call("isExpanding", host.app));
        assertEquals(loading, call("isLoading", host.app));
        assertEquals(saving, call("isSaving", host.app));
    }
}
