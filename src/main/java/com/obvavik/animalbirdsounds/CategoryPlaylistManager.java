/*
 * Loads, expands and saves audio playlists on the IntentService worker thread, one queued request
 * at a time, and reports results as local broadcasts. onHandleIntent dispatches by action: LOAD
 * reads a saved file through loadPlaylist, EXPAND builds a full playlist from string-array
 * resources using the static currentPlaylist as its prototype and can save it afterwards, and SAVE
 * writes currentPlaylist to a file. Each step is recorded by setStatus in a volatile field and in
 * shared preferences, so the static readStatus-based helpers can query progress from other
 * components. CANCEL is caught in onStartCommand on the main thread and acts through
 * cancelRequested and the loader and builder objects that the worker thread checks.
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

public class CategoryPlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the status under KEY_STATUS; saveStatus writes it and
     * readStatus reads it.
     */
    private static final String PREFS_NAME = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_0b3817ecad.PlaylistManager";
    /** Shared prefs keys */
    public static final String KEY_STATUS = "STATUS";
    /**
     * Parameters: <ul>
     * <li>String <b>filename</b>: Name of the file that contains the playlist to load.</li>
     * <li>long (optional, default 24 hrs) <b>maxAgeMillis</b>: Maximum age of playlist since it was last saved. Playlists older than this will
     * be marked as stale and will not be loaded. Set to 0 to skip making such checks.</li>
     * </ul>
     */
    public static final String ACTION_LOAD = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_0b3817ecad.PlaylistManager.action.LOAD";
    /**
     * EXPAND takes no playlist from the intent: it uses currentPlaylist as prototype and the four
     * EXTRA_*_RES_ID string arrays, plus optional EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING.
     */
    public static final String ACTION_EXPAND = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_0b3817ecad.PlaylistManager.action.EXPAND";
    /**
     * SAVE writes whatever currentPlaylist holds at the time the request is handled to the file
     * named by EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_0b3817ecad.PlaylistManager.action.SAVE";
    /**
     * CANCEL takes effect in onStartCommand before it is queued, so it can reach a request already
     * running on the worker thread.
     */
    public static final String ACTION_CANCEL = "com.obvavik.animalbirdsounds.Audioplayer_1591912331_0b3817ecad.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.obvavik.animalbirdsounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.animalbirdsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries the playlist id in loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.obvavik.animalbirdsounds.PlaylistManager.extra.PLAYLIST_ID";

    /** EXPAND action extras */
    private static final String EXTRA_FILES_RES_ID = "com.obvavik.animalbirdsounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obvavik.animalbirdsounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.animalbirdsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.animalbirdsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.animalbirdsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds the status enum name in ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS = "com.obvavik.animalbirdsounds.PlaylistManager.extra.STATUS";

    // Holds the last playlist loaded or expanded by this service.
    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives any one service instance; it must be set, or left by a
     * successful LOAD, before EXPAND or SAVE can succeed.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError reports this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist loader
    private volatile Playlist.PlaylistFile playlistLoader;

    // Playlist builder
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // Externally requested cancel
    private volatile boolean cancelRequested;

    /**
     * The name passed to super names the worker thread.
     */
    public CategoryPlaylistManager() {
        super("CategoryPlaylistManager");
    }

    // Builds a LOAD intent that skips the staleness check
    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 makes loadPlaylist skip the staleness test entirely.
        Intent intent = new Intent(ACTION_LOAD, null, context,
            CategoryPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads a playlist that was previously saved under the given file name
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only when the file opened, no cancel was seen and the age check
        // passed; that path sets FRESH and tells AudioService before returning. Every other path
        // returns null, leaving the reason in status.
        Playlist result = null;
        PlaylistStatus status;

        // Stored in the field so onStartCommand and onDestroy can cancel the load while it runs.
        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {

            try {
                // Taken before opening so the age is measured from the start of the request.
                final long now = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                // Returns null without calling setStatus, so the persisted status stays LOADING as
                // set by onHandleIntent.
                if(playlistLoader.isCancelled() || playlistLoader.isCancelling()) {
                    // Being cancelled or already cancelled
                    // Result is null, status is left unchanged.
                    return result;
                } else {
                    // Example: maxAgeMillis 86,400,000 with a file saved 90,000,000 ms ago gives
                    // age above the limit, so STALE; a negative age, from a saved time later than
                    // now, is also STALE; maxAgeMillis 0 disables both tests.
                    final long age = now - playlistLoader.savedTimeMillis;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        status = PlaylistStatus.STALE;
                    } else {
                        result = playlistLoader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                        return result;
                    }
                }
            } catch (FileNotFoundException e) {
                // Kept separate from ERROR_LOADING so receivers can tell a missing file from a
                // read failure.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // Reached on stale, missing or unreadable files; each of those paths assigns status
            // first.
            setStatus(status);
        }

        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN when nothing has been stored yet; stored values come from saveStatus as enum
        // names, so valueOf maps them back.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(KEY_STATUS))
                result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Same prefix as the action and broadcast strings in this class.
     */
    public static String getKeyPrefix() {
        return "com.obvavik.animalbirdsounds.Audioplayer_1591912331_0b3817ecad.PlaylistManager.";
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null playlist, null filename or empty filename all report ERROR_SAVING without touching
        // any file.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before writing so isSaving is true during the write and onDestroy
            // leaves the loader alone.
            setStatus(PlaylistStatus.SAVING);

            // The writer is stored in playlistLoader, the same field a CANCEL request reaches.
            playlistLoader = new Playlist.PlaylistFile(playlist);

            if(playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory field and persists it, so the static query helpers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        // Sent through LocalBroadcastManager, so only receivers in this process get it.
        Intent intent = new Intent();
        intent.setAction("com.obvavik.animalbirdsounds.Audioplayer_1591912331_0b3817ecad.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.animalbirdsounds.Audioplayer_1591912331_0b3817ecad.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field at send time, which is why callers call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // Reads persisted status, so it works from any component without a reference to the
        // service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both return true during
        // an expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper relies on this manager, so intents are handled only after it is
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is marked cancelled when the service stops unless a save is in progress, letting
     * a write finish; a pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // Cancel any incomplete playlist load or expand as this service is being stopped.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;

        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the extras are read, so isLoading is true for the whole request,
                // including the invalid-filename path.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // The cancel test comes before the result test, so even a playlist read
                    // successfully is dropped and reported as CANCELLED_LOADING if a CANCEL
                    // arrived.
                    if(cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {

                        if(playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.obvavik.animalbirdsounds.Audioplayer_1591912331_0b3817ecad.PlaylistManager.broadcast" +
                                ".PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load,
                            // making it the prototype for a later EXPAND or SAVE.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra tells receivers why nothing loaded, for example STALE
                        // or NOT_FOUND.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(
                            "com.obvavik.animalbirdsounds.Audioplayer_1591912331_0b3817ecad.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local, so the whole request works from one prototype even if
                // currentPlaylist is reassigned.
                final Playlist prototype = currentPlaylist;

                if(prototype!= null) {
                    final String playlistId = prototype.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives no save whatever the flag; a missing filename
                    // with the flag true still calls savePlaylist, which then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist playlist;

                    // A cancel that arrived before this request started ends it here without
                    // reading any resources.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prototype.id);
                        return;
                    } else if(prototype != null) {

                        final Resources resources = getResources();
                        if(resources != null) {

                            // Stored in the field so a CANCEL or onDestroy can call cancel on it
                            // while tracks are added.
                            playlistExpander = new Playlist.PlaylistBuilder(prototype.id, prototype.title);

                            if(playlistExpander != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the prototype's id, title and
                                // category fields; only the tracks come from the resources.
                                playlistExpander.category = prototype.category;
                                playlistExpander.categoryTitle = prototype.categoryTitle;
                                playlistExpander.subcategory = prototype.subcategory;
                                playlistExpander.subcategoryTitle = prototype.subcategoryTitle;
                                playlist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancelled builder wins over any result it produced, mirroring the cancel
                    // precedence in LOAD.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {

                        // EXPANDED is set first; a following save then moves the status on to
                        // SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which is also stored as
                        // currentPlaylist just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if(playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.obvavik.animalbirdsounds.Audioplayer_1591912331_0b3817ecad.PlaylistManager.broadcast" +
                                ".PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a prototype there is no id to report, so the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null or
                // the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued; CANCEL sets cancelRequested and
        // cancels any loader or expander, and the flag stays true for the rest of this instance,
        // so later queued LOAD and EXPAND requests report cancelled.
        if(intent != null) {
            final String action = intent.getAction();
            if (intent != null && ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (playlistLoader != null)
                    playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stops the service; onDestroy then applies its own cancellation before the
                // instance goes away.
                stopSelf();
            }
        }
        // The intent is still queued, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
