package com.obvavik.animalbirdsounds;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;

import stubs.ContentServer;

import static org.robolectric.Shadows.shadowOf;

// The README's start command: starts the app as its launcher does, in Robolectric (the host here), with the content
// server stand-in serving stubs/data, and prints what the player shows: its grid, a tap on the first track (the
// download) and a long tap on it (the track info). No test run includes it.
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(AudioCacheService.BROADCAST_DOWNLOADED);
        HttpServer server = ContentServer.start(new URL(host.app.getString(R.string.content_server_url)).getPort(), new File("stubs/data"));
        host.audioCacheService();
        AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class).setup().get();
        RecyclerView grid = (RecyclerView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        host.await(() -> grid.getChildCount() > 0);
        System.out.println(player.getTitle());
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  [" + ((TextView) grid.getChildAt(i)).getText() + "]");
        }

        TextView first = (TextView) grid.getChildAt(0);
        System.out.println("Tap on " + first.getText());
        first.performClick();
        System.out.println("  downloaded to " + host.next(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra("com.obvavik.animalbirdsounds.extra.TO_PATH"));

        System.out.println("Long tap on " + first.getText());
        first.performLongClick();
        host.await(() -> shadowOf(player).getDialogById(3) == null);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("  " + shadowOf(info).getTitle() + "\n  " + shadowOf(info).getMessage().toString().replace("\n", "\n  "));
        host.finish();
        server.stop(0);
    }
}
