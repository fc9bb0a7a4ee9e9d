/*
 * Drives the AudioPlayer activity against ContentServer, which serves stubs/data on the port of
 * the content_server_url string, with AudioCacheService provided by AppHost. Each test calls
 * start, which builds the activity and waits until its RecyclerView shows all five tracks. The
 * test then taps, long-taps or reconfigures the screen and checks the grid, the dialogs, the
 * toasts and the player's info fields.
 */
package com.obvavik.animalbirdsounds;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;

import stubs.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The player screen, started as the launcher starts it, with the content server stand-in serving stubs/data.
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PlayerTest {
    private HttpServer server;
    private AppHost host;
    private AudioCacheService audioCacheService;
    private ActivityController<AudioPlayer> controller;
    private AudioPlayer player;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.content_server_url);
        // The server has to listen on the port in the app's content server URL, because the app
        // builds its requests from that URL.
        server = ContentServer.start(new URL(base).getPort(), new File("stubs/data"));
        host = new AppHost(PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_SAVED, AudioCacheService.BROADCAST_DOWNLOADED);
        audioCacheService = host.audioCacheService();
    }

    @After
    public void tearDown() {
        host.finish();
        server.stop(0);
    }

    // Starts the player and waits until its grid shows the playlist.
    private void start() {
        controller = Robolectric.buildActivity(AudioPlayer.class).setup();
        player = controller.get();
        grid = (RecyclerView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // The playlist loads asynchronously, so the test polls until all five tracks are in the
        // grid.
        host.await(() -> grid.getChildCount() == 5);
    }

    private TextView track(int position) {
        return ((TextView) grid.getChildAt(position));
    }

    // Long-taps a track and waits until its info request has ended in the removal of the progress dialog.
    private void showInfo(int position) {
        assertTrue(track(position).performLongClick());
        host.await(() -> shadowOf(player).getDialogById(3) == null);
    }

    @Test
    public void theFirstStartBuildsAndSavesThePlaylistAndTheNextLoadsIt() {
        start();
        assertEquals("Lion", track(0).getText().toString());
        assertEquals("Eagle", track(4).getText().toString());
        // The first start saves the playlist it built. Clearing the static current playlist makes
        // the second start load that file, which the LOADED broadcast confirms.
        host.next(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        controller.destroy();

        PlaylistManager.setCurrentPlaylist(null);
        start();
        host.next(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        assertEquals("Owl", track(3).getText().toString());
    }

    @Test
    public void theGridKeepsItsColumnsInPortraitAndTakesMoreOnAWideLandscapeScreen() {
        start();
        assertFalse(ScreenUtils.useAdaptiveColumns(player));
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        controller.destroy();

        // A landscape screen 800 dp wide at mdpi, where one dp is one pixel.
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land-mdpi");
        start();
        assertTrue(ScreenUtils.useAdaptiveColumns(player));
        assertEquals(400, ScreenUtils.getReferenceWidth(player));
        // The ideal column is 400 / 3 = 133 pixels wide, which 800 / 6 meets.
        host.await(() -> ((GridLayoutManager) grid.getLayoutManager()).getSpanCount() == 6);
        // Attached again, the grid starts anew from the base count.
        ViewGroup content = (ViewGroup) grid.getParent();
        content.removeView(grid);
        content.addView(grid);
        assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aTapDownloadsTheTrackIntoTheCurrentCache() {
        start();
        // Track 1 is Wolf. Tapping it downloads wolf.wav into the map named "audio_cache".
        assertTrue(track(1).performClick());
        host.next(AudioCacheService.BROADCAST_DOWNLOADED);
        String uri = player.getString(R.string.content_server_url) + "sounds/wolf.wav";
        assertTrue(AudioCacheService.getCacheMap("audio_cache").isCached(uri));
        assertTrue(new File(audioCacheService.getFilePath(uri)).exists());
    }

    @Test
    public void aLongTapShowsTheTrackInfoInADialogBuiltAnewEachTime() {
        start();
        showInfo(0);
        // The progress dialog is the first one shown. The info dialog comes only after the request
        // has ended.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertTrue(player.infoReady);
        assertEquals("African lion", player.infoHeading);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lion", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        // Each field must be non-empty and must appear in the dialog's message.
        for (String field : new String[] { "The roar of a lion", player.infoSummary, player.infoDetails }) {
            assertTrue(message, field.length() > 0 && message.contains(field));
        }

        // A second long tap builds a new dialog titled with the second track.
        showInfo(1);
        assertEquals("Wolf", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertNull(player.errorMessage);
    }

    @Test
    public void aFailedRequestEndsInTheToastKeepingOnlyConnectionErrors() {
        start();
        // The server has no info for this track. The request ends in the unable_to_get_track_info
        // toast, and errorMessage stays null because this is not a connection error.
        new InfoRequest(player.getString(R.string.content_server_url) + "info/none.json",
                new AudioPlayer.InfoCallback(player, new AudioItem("none", "None", "", "animal"))).start();
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(player.errorMessage);

        // With the server stopped, the request cannot connect. This gives a second toast, sets
        // errorMessage, and leaves no info ready.
        server.stop(0);
        showInfo(0);
        host.await(() -> ShadowToast.shownToastCount() == 2);
        assertNotNull(player.errorMessage);
        assertFalse(player.infoReady);
    }

    @Test
    public void withNoNetworkTheInfoDialogShowsEmptyInfo() {
        start();
        // With no active network, the dialog still opens. It shows the track's title, while the
        // heading, summary and details are empty.
        shadowOf((ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        showInfo(2);
        assertTrue(player.infoReady);
        assertEquals("Frog", player.infoTitle);
        assertEquals("", player.infoHeading + player.infoSummary + player.infoDetails);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
