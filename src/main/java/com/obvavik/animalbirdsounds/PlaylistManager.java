/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept in the volatile status field for the
 * running instance and, through setStatus, in shared preferences, which the static helpers read
 * from other components. The static currentPlaylist links the steps: a load or expand replaces it
 * before broadcasting, expand builds from it, and save writes it. So an expand needs
 * setCurrentPlaylist or a finished load first. Cancel intents are handled in onStartCommand on the
 * main thread, setting flags the worker checks after its long steps.
 */
package com.obvavik.animalbirdsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.obvavik.animalbirdsounds.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each service instance and can be handed in and read by other
     * code in the same process.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in flight.
     */
    private volatile Playlist.PlaylistFile    fileHandler;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean      cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name of the preferences file that holds the persisted status; getKeyPrefix derives a key
     * prefix from it.
     */
    private static final String PREFS_NAME                       = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_8bf86e1877.PlaylistManager";
    private static final String PREF_STATUS                      = "STATUS";

    private static final String ACTION_LOAD                      = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_8bf86e1877.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE                      = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_8bf86e1877.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND                    = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_8bf86e1877.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL                    = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_8bf86e1877.PlaylistManager.action.CANCEL";

    private static final String EXTRA_PLAYLIST_ID                = "com.obvavik.animalbirdsounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                     = "com.obvavik.animalbirdsounds.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME                   = "com.obvavik.animalbirdsounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS          = "com.obvavik.animalbirdsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID               = "com.obvavik.animalbirdsounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID              = "com.obvavik.animalbirdsounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.obvavik.animalbirdsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID         = "com.obvavik.animalbirdsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.obvavik.animalbirdsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED         = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_8bf86e1877.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED     = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_8bf86e1877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED          = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_8bf86e1877.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED       = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_8bf86e1877.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR          = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_8bf86e1877.PlaylistManager.broadcast.ERROR";




    public PlaylistManager() {
        super("PlaylistManager");
    }

    public static String getKeyPrefix() {
        return PREFS_NAME + ".";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i;

        i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns expiry off in loadPlaylist, so a saved playlist of any age is
        // accepted; without this extra, onHandleIntent would use one day.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Expands the playlist set by setCurrentPlaylist with the tracks of the four string arrays,
     * then saves it under the given file name.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                     int trackTypesResId, String filename) {
        Intent i;

        i = new Intent(ACTION_EXPAND, null, context, PlaylistManager.class);
        i.putExtra(EXTRA_FILES_RES_ID, filesResId);
        i.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        i.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        i.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        return i;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values are enum names written by
     * saveStatusPref, which valueOf maps back; a string naming no constant would make valueOf
     * throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus    status = UNKNOWN;

        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from outside the service. The status
     * changes only through setStatus, so it keeps the last value set even after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status;

        status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status;

        status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Needed before an expand intent is handled when no load has set the playlist, since expand
     * builds from this field.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a write in progress is left unflagged; in any other state a
        // pending or running load is marked cancelled and a running expand is cancelled.
        if (status != SAVING && fileHandler != null) {
            if (fileHandler.isPending() || fileHandler.isRunning()) {
                fileHandler.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                Playlist        playlist;
                String          filename;
                long            maxPlaylistAgeMillis;

                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(LOADING);

                filename             = intent.getStringExtra(EXTRA_FILENAME);
                maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if(filename == null || "".equals(filename)) { // shouldn't ever happen, but...
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                // onStartCommand can set these flags on the main thread while loadPlaylist runs,
                // so cancellation takes precedence over any result.
                if (cancelled
                    || (fileHandler != null && fileHandler.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The broadcast carries the status loadPlaylist left behind (STALE, NOT_FOUND
                    // or ERROR_LOADING). If open reports cancellation without
                    // throwing, the status is still LOADING.
                    Intent broadcastIntent;

                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {

                    if (playlist != null) {
                        Intent broadcastIntent;

                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so receivers calling getCurrentPlaylist
                        // see the new playlist; the status stays FRESH as loadPlaylist set it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                Playlist prototype;
                String   playlistId = null;
                Playlist expandedPlaylist;
                int      filesResId;
                int      titlesResId;
                int      descriptionsResId;
                int      trackTypesResId;
                String   filename;
                boolean  saveAfterExpanding;

                setStatus(EXPANDING);

                // Expansion starts from whatever playlist the static field holds at this moment.
                prototype = currentPlaylist;
                if (prototype == null) {// shouldn't ever happen, but...
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = prototype.id;

                filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename           = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the file name is not the empty
                // string; a null name with the flag set still reaches savePlaylist, which then
                // reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                expandedPlaylist = null;

                // A cancel that arrived before this point stops the work without building.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, prototype.id);
                    return;
                } else if (prototype != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the arrays are read, so a cancel from
                        // onStartCommand or onDestroy can reach the builder while addTracks and
                        // build run. Id and title come through the constructor and the other
                        // metadata is copied from the prototype; the tracks come only from the
                        // four arrays.
                        expander = new Playlist.PlaylistBuilder(prototype.id, prototype.title);
                        if (expander != null) {
                            String[] filesMono;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;

                            filesMono    = resources.getStringArray(filesResId);
                            titles       = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes   = resources.getStringArray(trackTypesResId);
                            expander.description = prototype.description;
                            expander.author      = prototype.author;
                            expander.artwork     = prototype.artwork;
                            expander.category    = prototype.category;
                            expandedPlaylist = expander
                                .addTracks(filesMono, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // A builder cancelled mid-build reports cancellation even if build returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, prototype.id);
                } else if (expandedPlaylist != null) {

                    setStatus(EXPANDED);

                    // This receives the expanded playlist. The static field is replaced with it
                    // below, before the broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent;

                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // savePlaylist moves the status from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, so after an expand with save the persisted status ends as one
                    // of those, and a SAVED or ERROR broadcast follows the EXPANDED one.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when getResources or build gave nothing.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                String   filename;

                // savePlaylist sets SAVING again; with no current playlist it reports
                // ERROR_SAVING.
                setStatus(SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // ignore, ACTION_CANCEL is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before super queues it, so a cancel reaches
     * work already running on the worker thread instead of waiting behind it. The cancel intent is
     * still passed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {

        String action;

        action = intent == null ? null : intent.getAction();
        if(ACTION_CANCEL.equals(action)) {
            // The flag is only ever set to true, so any load or expand that this instance handles
            // afterwards reports cancellation.
            cancelled = true;

            if(fileHandler != null) {
                fileHandler.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, id);
    }


    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        // Kept in the field so a cancel can reach the file handler while open runs.
        fileHandler = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (fileHandler != null) {
            try {
                long now;
                long age;

                // The time is taken before open so that the load's own duration is not counted in
                // the age.
                now = System.currentTimeMillis();

                fileHandler.open(this, filename);
                // If open returns with the handler cancelled or cancelling, nothing is read and
                // null is returned.
                if (!fileHandler.isCancelled() && !fileHandler.isCancelling()) {

                    age = now - fileHandler.savedTimeMillis;
                    // A negative age, meaning a save time later than now, is rejected unless
                    // expiry is off. For example, with a limit of 86,400,000 ms, a file stamped 2
                    // hours ago (age 7,200,000) is FRESH and one stamped 25 hours ago is STALE.
                    if (maxPlaylistAgeMillis <= 0 || (age >= 0 && age <= maxPlaylistAgeMillis)) { // if playlist has expiration date check to see if it's still fresh

                        playlist = fileHandler.read(this);

                        setStatus(FRESH);

                        // AudioService receives the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if(playlist == null || filename == null || "".equals(filename)) {  // shouldn't ever happen, but...
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);

        // Replacing the handler while the status is SAVING keeps onDestroy from flagging this
        // write.
        fileHandler = new Playlist.PlaylistFile(playlist);
        if(fileHandler != null) {
            try {
                fileHandler.write(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the preferences in step. broadcastError reads the field, so every call
     * site here sets the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs;

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name tells receivers which failure happened, for example CANCELLED_LOADING as
        // against ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Extras are left out when null, so receivers must treat a missing file name or playlist
        // id as unknown.
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
