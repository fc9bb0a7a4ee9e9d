/*
 * Shows the current playlist's tracks in a grid and turns taps into cache downloads and long taps
 * into info dialogs. onCreate registers the playlist receiver before it starts the load service,
 * and binds AudioCacheService; onDestroy undoes both. Downloads go through the bound service and
 * are skipped while it is not connected. An info request either runs an InfoRequest against the
 * content server or, when offline, goes straight to the offline runnable. All of them fill the
 * shared info fields on the main thread, and dialog 2 is then rebuilt from them.
 */
package com.obvavik.animalbirdsounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

// The player screen and the start of the app: the tracks of the playlist in a grid. A tap downloads a track into the
// audio cache, a long tap shows its information from the content server.
@SuppressWarnings("deprecation")
public class AudioPlayer extends Activity {
    private static final String PLAYLIST_ID = "animal_bird_sounds";
    private static final String PLAYLIST_FILE = "playlist";
    private static final String AUDIO_CACHE_FILE = "audio_cache";
    private static final int SPAN_COUNT = 3;
    /**
     * Ids for showDialog and removeDialog; onCreateDialog tells the two apart by them.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // The information dialog 2 shows, filled by the info callbacks.
    String infoTitle = "";
    String infoSubtitle = "";
    String infoHeading = "";
    String infoSummary = "";
    String infoDetails = "";
    String infoExtra = "";
    /**
     * onCreateDialog builds dialog 2 only while this is true and otherwise falls back to the
     * superclass.
     */
    boolean infoReady;
    // Message of the last failed info request, kept for the connection and empty-response errors.
    String errorMessage;
    /**
     * Message of dialog 2, rebuilt by composeInfoText from the fields above.
     */
    private String infoText = "";

    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the connection arrives and again after a disconnect, so each use checks it first.
     */
    private AudioCacheService audioCacheService;

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unchecked cast: the bound service's binder must be a ServiceBinder of
            // AudioCacheService.
            audioCacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // AUDIO_CACHE_FILE is handed to the service as soon as it is bound, before any tap can
            // start a download.
            audioCacheService.switchCache(AUDIO_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both fall to the else branch; only NOT_LOADED builds a playlist.
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // No saved playlist yet: the app's own one is built from the array resources and saved.
                PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_title)).build());
                // The four array resources are parallel and are passed in the order addTracks
                // takes them: files, titles, descriptions, types.
                startService(PlaylistManager.createExpandIntent(
                        AudioPlayer.this, R.array.track_files, R.array.track_titles,
                        R.array.track_descriptions, R.array.track_types, PLAYLIST_FILE));
            }
            else {
                // Shows whatever playlist PlaylistManager holds as current when the broadcast
                // arrives.
                adapter.setTracks(PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);

        IntentFilter intentFilter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intentFilter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intentFilter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load service is started below, so the receiver is in place when
        // the load reports back.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, intentFilter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

        // BIND_AUTO_CREATE creates the service if it is not running; the connection above then
        // sets audioCacheService.
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Pairs the bindService call in onCreate; the ServiceConnection field is the same object
        // in both calls.
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    // Content server address of a path under it; sounds and track info hang under the server's base URL.
    private String getServerUrl(String path) {
        // No separator is added, so the base URL resource must end with one. Example: a base
        // ending in "/" plus "sounds/lion.wav" gives a URL ending "/sounds/lion.wav".
        return (getString(R.string.content_server_url) + path);
    }

    private void downloadTrack(AudioItem item) {
        if (audioCacheService != null) {
            // Example: a track with file "lion.wav" is downloaded from the server's
            // "sounds/lion.wav".
            audioCacheService.startDownload(getServerUrl("sounds/" + item.file));
        }
    }

    private void requestTrackInfo(AudioItem item) {
        // The progress dialog goes up before the branch; the track-info, offline and failure
        // runnables each remove it.
        showDialog(DIALOG_PROGRESS);
        if (NetworkUtil.isAvailable()) {
            // Example: file "lion.wav" is looked up at "info/lion.wav.json".
            new InfoRequest(getServerUrl("info/" + item.file + ".json"),
                    new InfoCallback(this, item)).start();
        }
        else {
            // Called from a tap, so this is the main thread and runOnUiThread runs the runnable at
            // once.
            runOnUiThread(new ShowOfflineInfo(this, item));
        }
    }

    // Runs on the request's thread: a good response becomes the track's info on the main thread, any other ends in
    // the failure toast.
    private void onInfoResponse(AudioItem item, InfoResponse response) {
        // Stays null on any status other than 200 and on a body that is not valid JSON; both end
        // in the failure toast.
        TrackInfo info = null;
        if (response.isSuccessful()) {
            try {
                JSONObject json = new JSONObject(response.body);
                // optString gives "" for a missing key, so a JSON object with only some of the
                // three keys still counts as info.
                info = new TrackInfo(json.optString("heading"), json.optString("summary"), json.optString("details"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (info != null) {
            final TrackInfo trackInfo = info;
            final TrackInfoCallback callback = new ShowTrackInfo(this, item);
            // Posted because this runs on the request's thread, and dialogs may only be touched on
            // the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onTrackInfo(trackInfo);
                }
            });
        }
        else {
            runOnUiThread(new ShowInfoFailure(this));
        }
    }

    // Drops the old info dialog, so dialog 2 is built anew for the next info.
    private void dropInfoDialog() {
        infoReady = false;
        // showDialog reuses a dialog it has already built, so without this the next info would
        // show the old title and text.
        removeDialog(DIALOG_INFO);
    }

    // Joins the info fields that hold text into the message of dialog 2.
    private void composeInfoText() {
        StringBuilder text = new StringBuilder();
        // The order here is the order in the dialog. Example: subtitle "Roars" and summary "Big
        // cat", the rest empty, give "Roars", a blank line, then "Big cat".
        for (String field : new String[] { infoSubtitle, infoHeading, infoSummary, infoDetails, infoExtra }) {
            if ((field != null) && (field.length() > 0)) {
                // The blank line goes only between two fields that hold text, never before the
                // first.
                text.append((text.length() > 0) ? "\n\n" : "").append(field);
            }
        }
        infoText = text.toString();
    }

    // Info is shown, so no error of an earlier request stands.
    private void clearErrorMessage() {
        errorMessage = null;
    }

    static final class InfoCallback implements InfoRequest.Callback {
        final AudioPlayer player;
        final AudioItem item;

        InfoCallback(AudioPlayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResponse(InfoResponse response) {
            this.player.onInfoResponse(this.item, response);
        }

        @Override
        public final void onError(String message, int code) {
            // Only the empty-response and connection errors keep their message
            if ((code == InfoRequest.ERROR_EMPTY_RESPONSE) || (code == InfoRequest.ERROR_CONNECTION))
            {
                // Any other error code is ignored, and the field is written from the callback's
                // thread, not the main thread.
                this.player.errorMessage = message;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {
        final AudioPlayer player;
        final AudioItem item;

        ShowTrackInfo(AudioPlayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Order matters: the old dialog is dropped before the fields change, and infoReady is
            // set before showDialog, or onCreateDialog would not build dialog 2.
            this.player.removeDialog(DIALOG_PROGRESS);
            this.player.dropInfoDialog();
            this.player.infoTitle = this.item.title;
            // Null info leaves heading, summary and details empty, so only the subtitle shows.
            if (info != null)
            {
                this.player.infoHeading = info.heading;
                this.player.infoSummary = info.summary;
                this.player.infoDetails = info.details;
            }
            else
            {
                this.player.infoHeading = "";
                this.player.infoSummary = "";
                this.player.infoDetails = "";
            }
            this.player.infoExtra = "";
            this.player.infoSubtitle = this.item.subtitle;
            this.player.composeInfoText();
            this.player.infoReady = true;
            this.player.clearErrorMessage();
            this.player.showDialog(DIALOG_INFO);
        }
    }

    static final class ShowOfflineInfo implements Runnable {
        final AudioPlayer player;
        final AudioItem item;

        ShowOfflineInfo(AudioPlayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fills in the same fields as the track-info callback, but leaves heading, summary and details
            // empty. Here clearErrorMessage runs before the title is set.
            this.player.removeDialog(DIALOG_PROGRESS);
            this.player.dropInfoDialog();
            this.player.clearErrorMessage();
            this.player.infoTitle = this.item.title;
            this.player.infoHeading = "";
            this.player.infoSummary = "";
            this.player.infoDetails = "";
            this.player.infoExtra = "";
            this.player.infoSubtitle = this.item.subtitle;
            this.player.composeInfoText();
            // Set only after composeInfoText has filled infoText, so onCreateDialog sees the
            // finished text.
            this.player.infoReady = true;
            this.player.showDialog(DIALOG_INFO);
        }
    }

    static final class ShowInfoFailure implements Runnable {
        final AudioPlayer player;

        ShowInfoFailure(AudioPlayer player) {
            this.player = player;
        }

        @Override
        public final void run() {
            this.player.removeDialog(DIALOG_PROGRESS);
            // Only the progress dialog is removed; the info fields and any earlier dialog 2 are
            // left as they were.
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            // Indeterminate, since the request gives no progress to show.
            dialog.setIndeterminate(true);
            return (dialog);
        }
        // With infoReady false, dialog 2 is not built here and the superclass handles the id.
        if ((id == DIALOG_INFO) && infoReady) {
            return (new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create());
        }
        return (super.onCreateDialog(id));
    }

    // The tracks of the playlist, one title each.
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Empty until a playlist broadcast arrives, so the grid starts with no cells.
         */
        private List<AudioItem> tracks = Collections.emptyList();

        void setTracks(List<AudioItem> tracks) {
            this.tracks = tracks;
            // The whole grid is redrawn, as a new playlist may change every position.
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            // Cells are at least the track_height dimension tall.
            view.setMinHeight(parent.getResources().getDimensionPixelSize(R.dimen.track_height));
            return (new TrackHolder(view));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return (tracks.size());
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView titleView;
        /**
         * Replaced on each bind as holders are recycled, so a click acts on the track shown at
         * that moment.
         */
        private AudioItem item;

        TrackHolder(TextView view) {
            super(view);
            titleView = view;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        void bind(AudioItem item) {
            this.item = item;
            titleView.setText(item.title);
        }

        @Override
        public void onClick(View view) {
            downloadTrack(item);
        }

        @Override
        public boolean onLongClick(View view) {
            requestTrackInfo(item);
            // Returning true consumes the long tap, so onClick does not also start a download.
            return (true);
        }
    }
}
