/*
 * Runs an Android service that tracks audio downloads in a current cache map, keyed by source URI,
 * and hands the work to other services: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write maps, and AudioCacheUpdater marks an item in a map that is no
 * longer current. Commands arrive through onStartCommand or through bound callers, and each one
 * starts one of those services with an intent. The results come back as local broadcasts, handled
 * by four inner receivers registered in onCreate. Those receivers update item states, keep a set
 * of pending URIs and a download counter that holds the service in the foreground, and
 * re-broadcast outcomes to the UI. Maps are shared by file name in a static in-memory table.
 * loadingFileName and savingFileName stop the same load or save from starting twice, and
 * lastChangeTime against lastSavedTime decides whether a save is due.
 */
package com.obvavik.animalbirdsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service keeping the audio cache map of the current file, downloading items into the cache and loading, saving
// and merging cache maps through its helper services.
public class AudioCacheService extends Service implements CacheListener {
    /*--------------------------------*
    * API
    * --------------------------------*/
    static int getCacheCapacity() {
        // Fixed capacity passed to each AudioCacheMap this service builds, at the field
        // initializer, in setCurrentFile and in onCreate; its meaning is defined by AudioCacheMap.
        return 1024;
    }

    // Cache maps shared in memory, keyed by their file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Method putCacheMap() stores a map under its file name, or removes the entry on a null map.
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {

        // Parameter must exist to allow putting a map.
        if ((filename != null) && (filename.length() > 0)) {

            // Lazy init.
            if (cacheMaps == null) {
                // ConcurrentHashMap accepts no null key or value, so the empty-name guard above
                // and the remove branch below keep nulls out of put.
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            // Administrate the map data.
            if (cacheMaps != null) {

                // If there is map data, so add or update item specified by its file key.
                if (cacheMap != null) {
                    // Replaces any map already stored under the same name, so later lookups get
                    // this instance.
                    cacheMaps.put(filename, cacheMap);
                }

                // On a null map reference, remove possibly previously added map item if exists.
                else {
                    // Passing null is how a name is dropped from the table; nothing on disk is
                    // touched here.
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    // Method getCacheMap() returns in-memory cached map for a requested key, or null if not cached.
    public static AudioCacheMap getCacheMap(String filename) {

        // Parameter must exist, otherwise null-object.
        if ((filename != null) && (filename.length() > 0)) {
            // The table is created lazily by putCacheMap, so before the first put every lookup
            // returns null.
            if (cacheMaps != null) {
                return (cacheMaps.get(filename));
            }
        }
        // Null tells setCurrentFile and the loader receiver that no map for this name is in
        // memory.
        return (null);
    }

    // Method markNotFound() remembers in the preferences that a cache file does not exist, so it is not merged again.
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // Flags live in the private preferences file named after this service, one boolean per
            // map, under "notfound_" plus the map's file name; mergeAndDelete reads the same key
            // before it starts a merge.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    // apply() writes asynchronously, but later reads through the same preferences
                    // already see the flag.
                    edit.apply();
                }
            }
        }
    }

    // Method loadCache() starts service AudioCacheLoader for the given cache file; method saveCache() starts
    // service AudioCacheSaver for the given map.
    private String loadingFileName;
    /**
     * Called from onStartCommand, setCurrentFile and the saver receiver. The result arrives later
     * in AudioCacheLoaderReceiver, which clears loadingFileName. Until then a second request for
     * the same name is ignored, while a request for another name overwrites loadingFileName and
     * starts another load.
     */
    final void loadCache(String filename) {

        // Parameter must exist to allow loading a map.
        if ((filename != null) && (filename.length() > 0)) {

            // Prevent to start service while loading same map.
            if (!filename.equals(loadingFileName)) {

                // Load map from the file system; the responder is broadcast receiver.
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra(EXTRA_FILENAME, filename);
                // Set before the loader starts so that the loader receiver can match its
                // CANCELLED, FILE_NOT_FOUND or ERROR broadcast against this name.
                loadingFileName = filename;
                startService(serviceIntent);

                // Stop pending of next load.
                if (filename.equals(nextFileName)) {
                    // nextFileName holds a load deferred until a save ends. This load has now
                    // started, so clearing the name stops the saver receiver from loading the same
                    // map again.
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * Name of the map whose save is running, or empty. AudioCacheSaverReceiver acts only on
     * results for this name and then resets it to empty.
     */
    private String savingFileName;
    /**
     * The saver intent carries only the file name, so the map is first published in the shared
     * table under that name. A save for a name that is already being saved is skipped, so changes
     * made meanwhile wait for a later save.
     */
    private void saveCache(String filename, AudioCacheMap cacheMap) {

        // Parameters must exist to allow putting a map and saving it.
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {

            // Prevent to start service while saving same map.
            if (!filename.equals(savingFileName)) {

                // Save map to the file system; the responder is broadcast receiver.
                Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cacheMap);
                serviceIntent.putExtra(EXTRA_FILENAME, filename);
                savingFileName = filename;
                // Started as a foreground service, which on Android 8 and later must call
                // startForeground soon after; ContextCompat falls back to startService on older
                // versions.
                ContextCompat.startForegroundService(this, serviceIntent);
            }
        }
    }

    // Method setCurrentFile() assigns the current cache map of the service, taken from the memory cache if exists,
    // otherwise a new empty map is used and the map is loaded from the file system.
    private String currentFileName = "";
    /**
     * Name of a map to load once the running save ends, or empty when nothing is deferred. The
     * saver receiver starts that load and clears the name, and loadCache clears it when it loads
     * the same name itself.
     */
    private String nextFileName = "";

    // Deletion results of the cache map are forwarded as broadcasts.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fileName, String filePath, boolean deleted) {
            // The map reports each file it tried to delete. Success becomes a DELETED broadcast,
            // and failure becomes an ERROR broadcast whose message names the path.
            if (deleted) {
                broadcastDeleted(fileName, filePath);
            }
            else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Map in use before any file name is current. onCreate attaches its status listener, and
     * setCurrentFile replaces it once a map name is chosen.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteListener);

    // Status changes of the cache map are remembered for saving, broadcast and forwarded to the status listener.
    private CacheListener.StatusListener cacheStatusListener = new CacheListener.StatusListener() {
        // Each status change stamps lastChangeTime, which makes hasUnsavedChanges true until the
        // next confirmed save, so the next saveIfChanged writes the map.
        @Override
        public void onStatusChanged(String fileName, CacheItem.State status) {

            // Notify file status change.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast to top level UI.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum constant name, a string, so receivers get text rather
            // than the enum value.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, fileName);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            // Forward to the status listener, if used.
            if (statusListener != null) {
                // Forwarded after the local broadcast, and only when a listener has been set in
                // statusListener.
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Makes filename the current map. With no map for it in memory, the method starts from a fresh
     * empty map and asks the loader for the disk copy; when LOADED arrives for the current name,
     * the loader receiver calls back here with merge true. With a map in memory, that map takes
     * over the service listeners and, if merge is true, first absorbs the previous current map.
     */
    private void setCurrentFile(String filename, boolean merge) {

        // This cache map loaded already?
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {

            // Continue with empty (own) cache list.
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            cache.statusListener = cacheStatusListener;
            // Published under the name before loading, so items set before the disk copy arrives
            // land in this map and can be merged into the loaded one afterwards.
            putCacheMap(filename, cache);

            // Load the map from the file system.
            loadCache(filename);
        }

        // Map is in memory, so assign it as current one.
        else {
            // Reattached so that deletions and status changes of this map reach the service's
            // broadcasts, whatever listeners the map had before.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;

            // Merge the data of the previous current cache into it, if requested.
            if (merge) {
                if (cache != null) {
                    // Skipped when both references are the same map. Example: after a load, the
                    // table may hold the loaded map while cache is still the placeholder made in
                    // the first branch, so the placeholder's items are merged into the loaded map.
                    if (cacheMap != cache) {
                        cacheMap.merge(cache);
                    }
                }
            }
            cache = cacheMap;
        }
        // Set in both branches, so download and cancel intents tagged with currentFileName name
        // the map that is now current.
        currentFileName = filename;
    }

    // The current map is saved only if it changed after the last save.
    private long lastChangeTime;
    /**
     * Time of the last confirmed save, set only when AudioCacheSaver reports SAVED for
     * savingFileName.
     */
    private long lastSavedTime;
    private boolean hasUnsavedChanges() {
        // Compares wall-clock milliseconds. Example: a change at 1500 after a save at 1000 gives
        // true. With both fields still zero after creation, the result is false.
        return (lastChangeTime > lastSavedTime);
    }
    /**
     * Called when the last pending download ends and in onDestroy. It saves under currentFileName,
     * so with no current name yet saveCache does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFileName, cache);
        }
    }

    // Access to the items of the current cache map.
    public final void setItemSize(String fromUri, int size) {
        // Each accessor here acts only on the current map and falls back to a neutral value
        // (false, an empty string or an empty item) when cache is null, as it is after onDestroy.
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }
    public final void setItemSizeAndState(String fromUri, int size, CacheItem.State state) {
        if (cache != null) {
            cache.setSizeAndState(fromUri, size, state);
        }
    }
    public final void setItemState(String fromUri, CacheItem.State state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }
    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }
    public final boolean isItemTracked(String fromUri) {
        boolean result = false;
        if (cache != null) {
            // contains asks whether the map has an entry for the URI, while isInCache below asks
            // isCached; the map defines what each one means.
            result = cache.contains(fromUri);
        }
        return (result);
    }
    public final boolean isInCache(String fromUri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(fromUri);
        }
        return (result);
    }
    public final String getFilePath(String fromUri) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(fromUri);
        }
        return (result);
    }
    public final CacheItem getCacheItem(String fromUri) {
        // Starts from CacheItem.empty(), so a null cache still yields an item rather than null.
        CacheItem item = CacheItem.empty();
        if (cache != null) {
            item = cache.getItem(fromUri);
        }
        return (item);
    }
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return (result);
    }
    public final String getPartialPath(String fromUri) {
        String result = "";
        if (cache != null) {
            result = cache.getPartialPath(fromUri);
        }
        return (result);
    }

    // Downloads requested through this service, kept while running in foreground.
    private Set<String> pendingDownloads;
    /**
     * Downloads handed to FileDownloader that have not yet reported an end. When the count reaches
     * zero, the map is saved if changed and the service leaves the foreground. Example: two
     * downloads give 2; the first end gives 1 and keeps the notification; the second gives 0 and
     * stops it.
     */
    private int downloadCount;
    private void startForegroundNotification(Notification notification) {
        // Called only for a download handed to FileDownloader: each call raises downloadCount,
        // and the result handlers lower it once for each finished download they count as pending.
        downloadCount++;
        // Every download reuses the same notification id, so repeated calls update one
        // notification instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }
    private void addPendingDownload(String fromUri) {
        // Created on first use and set back to null by the receivers once it is empty, which is
        // why isPending checks for null.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }
    /**
     * download uses this to return early for a URI already in flight, and the receivers use it to
     * decide whether an ended download lowers downloadCount.
     */
    final boolean isPending(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
    }
    /**
     * Obtained in onCreate. The PROGRESS handler posts to it directly, under the foreground
     * notification's id.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused, so each progress update changes only the text and progress
            // bar. The channel id must match the channel created in onCreate. The notification is
            // ongoing, alerts only once and shows no time, so repeated updates stay silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Commands
    public final boolean startDownload(String fromUri) {
        // Plain download: no overwrite, no autoplay and no autoplay intent.
        return (download(fromUri, false, false, null));
    }
    /**
     * Returns true when the URI is already pending, is already cached with its file present, or
     * has been handed to FileDownloader. Returns false for a null or empty URI, a null cache or no
     * network. On success the item goes to QUEUED, gets a fresh file name, the service enters the
     * foreground and the URI joins pendingDownloads; later states come from
     * FileDownloaderReceiver.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Already downloading.
        if (isPending(fromUri)) {
            return (true);
        }

        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {

            // File available already, unless overwrite requested.
            if (!overwrite && cache.isCached(fromUri)) {
                String filePath = cache.getPath(fromUri);
                // The map can report the item as cached while the file is gone. Only a file that
                // exists ends the method here; otherwise the download goes ahead.
                if (new File(filePath).exists()) {
                    cache.setState(fromUri, CacheItem.State.READY);
                    // Callers learn of the existing file through ALREADY_IN_CACHE, not DOWNLOADED.
                    broadcastAlreadyInCache(fromUri, filePath);
                    return (true);
                }
            }

            // Without a network nothing is queued, the item's state stays as it was and the method
            // returns false.
            if (NetworkUtil.isAvailable()) {
                cache.setState(fromUri, CacheItem.State.QUEUED);

                // Create cache folder.
                File folder = new File(cache.getDirectory());
                // mkdirs returns false when the folder already exists. The result is not checked,
                // because only the folder's presence matters.
                folder.mkdirs();

                // A new file name is set on each download, so the target path read below already
                // comes from it.
                String newFileName = cache.createFileName(fromUri);
                cache.setFileName(fromUri, newFileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                downloadIntent.putExtra("com.obvavik.animalbirdsounds.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The map name travels with the download and comes back in the downloader's
                // broadcasts. That lets the receiver tell whether a result belongs to the current
                // map or to one that was switched away from.
                downloadIntent.putExtra("com.obvavik.animalbirdsounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.obvavik.animalbirdsounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                // text/html is passed to the downloader under its unacceptable-MIME-types extra.
                downloadIntent.putStringArrayListExtra("com.obvavik.animalbirdsounds.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Show download notification.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The URI joins pendingDownloads after the downloader is started. The DOWNLOADING
                // broadcast adds it again, which the set ignores as a duplicate.
                startService(downloadIntent);
                addPendingDownload(fromUri);
                return (true);
            }
        }
        return (false);
    }

    // Cancels a queued or running download of the current cache.
    public final void cancelDownload(String fromUri) {
        // Only QUEUED and DOWNLOADING items are cancelled; for other states nothing is sent. The
        // downloader's CANCELLED broadcast is handled in FileDownloaderReceiver, which sets the
        // state and lowers downloadCount.
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.State state = cache.getState(fromUri);
            if ((state == CacheItem.State.QUEUED) || (state == CacheItem.State.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.obvavik.animalbirdsounds.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra("com.obvavik.animalbirdsounds.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.obvavik.animalbirdsounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true as soon as a cached item is found, before any background delete ends; the
     * outcome arrives later through the FileDeleteTask callback as a DELETED or ERROR broadcast.
     * Returns false for empty input, no network or an item that is not cached.
     */
    public final boolean deleteCache(String fromUri) {

        // Filter out unusable parameters.
        boolean result = false;
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (NetworkUtil.isAvailable()) {

                // Remove the file, if stored.
                if (cache.isCached(fromUri)) {
                    // Copied into final locals so the anonymous callback can use them after this
                    // method returns.
                    final String fileName = fromUri;
                    final String filePath = cache.getPath(fromUri);
                    if ((filePath != null) && (filePath.length() > 0)) {
                        if (new File(filePath).exists()) {

                            // Delete files in background.
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean deleted) {
                                    if (deleted) {
                                        // The item stays in the map with its downloaded flag
                                        // cleared and its state set to READY, so it can be
                                        // downloaded again.
                                        cache.setDownloaded(fileName, false);
                                        cache.setState(fileName, CacheItem.State.READY);
                                        broadcastDeleted(fileName, filePath);
                                    }
                                    else {
                                        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            // The map changes only inside the callback, and only when deleted is
                            // true.
                            fileDeleteTask.execute(filePath);
                        }
                        else {

                            // No file, just reset the item.
                            cache.setDownloaded(fileName, false);
                            cache.setState(fileName, CacheItem.State.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return (result);
    }

    /**
     * fileName must be non-null, since length() is called on it first. The loader is started for
     * another map with the MERGE_AND_DELETE flag. The loader receiver then merges the current map
     * into the loaded one, stores that under the current name, deletes the loaded file and marks
     * its name not found. A name already marked, or one equal to currentFileName, starts nothing.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    // The flag is written by markNotFound after a finished merge or when the
                    // loader found no file in merge mode.
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }

            // Don't merge missing maps or the current one.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra(EXTRA_FILENAME, fileName);
                serviceIntent.putExtra("com.obvavik.animalbirdsounds.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Three cases. The same name does nothing. With no current name yet, setCurrentFile is called
     * with merge true. Otherwise the current map is saved under its old name, and the new map
     * becomes current without merging. Example: with "a" current, switchCache("b") saves "a", then
     * reuses or loads "b".
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {

                    // Already present.
                    return;
                }

                // No current file yet, so the current data is merged into the new map.
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    setCurrentFile(fileName, true);
                    return;
                }

                // Save current cache under its own file name first.
                putCacheMap(currentFileName, cache);
                // The save runs asynchronously through AudioCacheSaver, and setCurrentFile below
                // does not wait for it; the map being saved stays published under its old name.
                saveCacheNow(currentFileName);
            }
            // Also reached when cache is null, so a service with no map still gets a current file.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Saves without checking for changes; saveCache still skips it when a save for the same name
     * is running.
     */
    private void saveCacheNow(String fileName) {
        saveCache(fileName, cache);
    }

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles each FileDownloader result. A result counts for the current map when its map name
     * equals currentFileName or when the current map tracks the URI. In the other case only
     * DOWNLOADED does work, by handing the mark to AudioCacheUpdater. Results for pending URIs
     * lower downloadCount, and the one that brings it to zero saves the map and leaves the
     * foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Common variables.
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.obvavik.animalbirdsounds.extra.AUDIO_CACHE_FILENAME");
            // A missing map name gives false, leaving cache.contains as the only way such a result
            // reaches the current map.
            boolean isCurrentFile = ((fileName != null) && fileName.equals(currentFileName));
            PendingIntent autoplayIntent;

            if ("com.obvavik.animalbirdsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {

                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // DOWNLOADING replaces the QUEUED state set by download.
                        cache.setState(fromUri, CacheItem.State.DOWNLOADING);

                        // Keep track of the pending download.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, filePath);
                    }
                }
            }

            if ("com.obvavik.animalbirdsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {

                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Mark item downloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.State.DOWNLOADED);

                        // Continue with autoplay, if requested.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent that was cancelled is ignored, and the
                                    // download still counts as done.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // A result for the current map counts as pending even when its URI is not
                        // in the set, so it still lowers downloadCount.
                        boolean pending = isCurrentFile;
                        pending |= isPending(fromUri);

                        // The URI is removed whether or not the result counted as pending, and the
                        // set is dropped once it is empty.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);

                        if (pending) {
                            downloadCount--;
                            // Clamped at zero so that extra end results cannot leave a negative
                            // count that would keep a later stop from happening. Example: with a
                            // count of 1, two end results give 0 and then -1, which is reset to 0.
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                // stopForeground(true) also removes the download notification.
                                stopForeground(true);
                            }
                        }
                    }

                    // Download of another cache map: let AudioCacheUpdater mark the item in that map.
                    if (!isCurrentFile) {
                        // The map name, URI and path must all be non-empty; a result without a map
                        // name cannot be routed to another map and ends here.
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((fileName != null) && (fileName.length() > 0) &&
                                (fromUri != null) && (fromUri.length() > 0) &&
                                (filePath != null) && (filePath.length() > 0)) {

                            Intent audioCacheIntent = new Intent("com.obvavik.animalbirdsounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader result are copied, so the autoplay
                                // flag and autoplay intent reach the updater too, unless dropped below.
                                // AudioCacheUpdaterReceiver reads the same extras from the
                                // updater's broadcasts.
                                audioCacheIntent.putExtras(intent.getExtras());
                            }
                            // When the current map tracks the source, autoplay was already sent
                            // above, so the updater's SAVED must not send it again.
                            if (cache.contains(fromUri)) {
                                audioCacheIntent.removeExtra(EXTRA_AUTOPLAY);
                            }
                            audioCacheIntent.putExtra("com.obvavik.animalbirdsounds.extra.AUDIO_CACHE_FILENAME", fileName);
                            audioCacheIntent.putExtra("com.obvavik.animalbirdsounds.extra.KEY", fromUri);
                            audioCacheIntent.putExtra("com.obvavik.animalbirdsounds.extra.PATH", filePath);
                            // AudioCacheUpdater reports back with SAVED, CANCELLED or ERROR,
                            // handled by AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, audioCacheIntent);
                        }
                    }
                }
            }

            if ("com.obvavik.animalbirdsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {

                        // Both byte counts default to 0 when the extra is missing.
                        long progressBytes = intent.getLongExtra("com.obvavik.animalbirdsounds.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.obvavik.animalbirdsounds.extra.TOTAL_BYTES", 0L);

                        // Show the file name of the target path only.
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        String status = "";
                        if (filePath != null) {
                            status = filePath;
                            // Both separators are tried, so the name is cut from either path
                            // style; a path without a separator is shown whole. Example:
                            // "/data/cache/abc.mp3" shows "abc.mp3".
                            int cutPos = status.lastIndexOf('/');
                            if (cutPos < 0) {
                                cutPos = status.lastIndexOf('\\');
                            }
                            if (cutPos >= 0) {
                                status = status.substring(cutPos + 1);
                            }
                        }

                        // Update download status bar notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(status)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the same id as startForeground, so the foreground
                        // notification itself is updated.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.obvavik.animalbirdsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // The state is set even for a download that is not pending; only pending
                        // ones change the set and downloadCount.
                        cache.setState(fromUri, CacheItem.State.CANCELLED);

                        boolean pending = isCurrentFile;
                        pending |= isPending(fromUri);

                        // Unlike DOWNLOADED, the URI leaves the set here only when the result
                        // counts as pending.
                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.obvavik.animalbirdsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.State.ERROR);

                        // Notify about the download failure.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // The downloader's message is forwarded when present; otherwise a generic
                        // ERROR broadcast with an empty file is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            broadcastError();
                        }

                        boolean pending = isCurrentFile;
                        pending |= isPending(fromUri);

                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Ignores results whose name differs from savingFileName, so only the save this service
     * started can end it. SAVED, CANCELLED and ERROR each clear savingFileName, which allows the
     * next save, and start any load waiting in nextFileName. Only SAVED stamps lastSavedTime, so
     * after a cancelled or failed save the map still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.animalbirdsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName)) {
                    // Stamped when the result arrives; hasUnsavedChanges compares later change
                    // stamps against it.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";

                    // Load the next scheduled cache map, if exists.
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadCache(nextFileName);
                        // loadCache clears the name itself when it starts this load, so this
                        // second reset covers a name it skipped because that name was already
                        // loading.
                        nextFileName = "";
                    }
                }
            }
            if ("com.obvavik.animalbirdsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // Load the next scheduled cache map, if exists.
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            if ("com.obvavik.animalbirdsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // Load the next scheduled cache map, if exists.
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Tells the UI which map file was written.
     */
    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra. A plain LOADED is
     * applied only for currentFileName, through setCurrentFile with merge, so a load that ends
     * after a switch changes nothing. A merge LOADED folds the current map into the loaded one,
     * which replaces it under the current name, then deletes the loaded file and marks it not
     * found. The other results report only for loadingFileName and clear it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.animalbirdsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.obvavik.animalbirdsounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if ((filename.length() > 0) && !filename.equals(currentFileName)) {

                            // The loaded map takes over the current data and becomes the current map.
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = cacheStatusListener;
                                if (cacheMap != cache) {
                                    if (cache != null) {
                                        cacheMap.merge(cache);
                                    }
                                }
                                cache = cacheMap;
                                // Stored under the current name, so later lookups and saves of
                                // that name use the merged map; currentFileName itself stays the
                                // same.
                                putCacheMap(currentFileName, cache);

                                // Delete the merged cache file.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }

                                // Marked so that mergeAndDelete never starts a merge for this name
                                // again, and removed from memory because its entries now live
                                // under the current name.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamped so the merged result counts as unsaved and is written by
                                // the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFileName)) {

                        // Update current cache map by disk data.
                        setCurrentFile(filename, true);

                        // Reset continuation of pending cache load.
                        if (filename.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        // Counted as a change so that items merged in from the placeholder map are
                        // written by the next save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Set task done state.
                        loadingFileName = "";
                    }
                }
            }
            if ("com.obvavik.animalbirdsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a name other than loadingFileName are ignored, for example after
                // another load has replaced it.
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            if ("com.obvavik.animalbirdsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.obvavik.animalbirdsounds.extra.MERGE_AND_DELETE", false);

                // Mark merged maps.
                if (mergeAndDelete) {
                    // A missing file in merge mode is recorded so mergeAndDelete skips this name
                    // later, and no broadcast is sent; a null name is ignored by markNotFound.
                    markNotFound(AudioCacheService.this, filename);
                }

                // Missing current cache file is reported as error.
                else {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.obvavik.animalbirdsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.obvavik.animalbirdsounds.extra.MERGE_AND_DELETE", false);

                // Errors of merge and delete are not reported.
                if (!mergeAndDelete) {
                    // Only the load this service is waiting for is reported, and loadingFileName
                    // is then reset so the same name can be loaded again.
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles AudioCacheUpdater results for downloads marked in a map that was not current.
     * Matching uses the KEY extra, the source URI, alone, with no map-name check. SAVED sends any
     * autoplay intent left in the copied extras and always broadcasts DOWNLOADED. Each of the
     * three results lowers downloadCount only for a pending URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.animalbirdsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.animalbirdsounds.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String filePath = intent.getStringExtra("com.obvavik.animalbirdsounds.extra.PATH");

                    // Continue with autoplay, if requested.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Unlike the else branch, a pending key also lowers downloadCount, which
                        // ends the foreground at zero.
                        broadcastDownloaded(key, filePath);
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            }
            if ("com.obvavik.animalbirdsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.animalbirdsounds.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Same clamped count and final save as in the downloader receiver, so a
                        // download that ends in the updater closes the foreground the same way.
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.obvavik.animalbirdsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.animalbirdsounds.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Actions of this service.
    private static final String ACTION_PREFIX = "com.obvavik.animalbirdsounds.AudioCache.action.";
    /**
     * Each action here is dispatched by onStartCommand.
     */
    public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
    public static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";
    public static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
    public static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";

    // Broadcasts of this service.
    private static final String BROADCAST_PREFIX = "com.obvavik.animalbirdsounds.AudioCache.broadcast.";
    /**
     * Sent through localBroadcastManager, so only receivers in this process get them.
     */
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";

    // Event parameter settings.
    public static final String EXTRA_STATUS = "com.obvavik.animalbirdsounds.extra.STATUS";
    /**
     * EXTRA_FILENAME names a cache map file, while EXTRA_FILE in STATUS_CHANGE and ERROR carries
     * an item's key, or an empty string.
     */
    public static final String EXTRA_FILENAME = "com.obvavik.animalbirdsounds.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.obvavik.animalbirdsounds.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.obvavik.animalbirdsounds.extra.FILE";
    /**
     * The same key strings are written into the downloader intents built here and read back from
     * the downloader's result broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.obvavik.animalbirdsounds.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.obvavik.animalbirdsounds.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.obvavik.animalbirdsounds.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.obvavik.animalbirdsounds.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.obvavik.animalbirdsounds.extra.AUTOPLAY_INTENT";

    /**
     * Set in onCreate. Every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    // User interface broadcast functions.
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Also used by AudioCacheUpdaterReceiver for downloads that ended in another map.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Carries an empty EXTRA_FILE and no message, for failures without details.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * fileName goes into EXTRA_FILE, the same key that broadcastError leaves empty.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /*--------------------------------*
    * Service callbacks
    *--------------------------------*/
    private CacheListener.StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, through which bound callers
        // reach its public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get broadcast manager for status change events.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 on; the channel id must match the
        // builder's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Use an empty cache if none is assigned.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            // EMPTY is treated like null, so after this check cache is a map of the service's own
            // that it can write to.
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        // The initial map gets its status listener here; maps chosen by setCurrentFile get theirs
        // there.
        cache.statusListener = cacheStatusListener;

        // Register broadcast receiver of the downloader.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.animalbirdsounds.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.obvavik.animalbirdsounds.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.obvavik.animalbirdsounds.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.obvavik.animalbirdsounds.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.obvavik.animalbirdsounds.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Register broadcast receiver of the saver.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.animalbirdsounds.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.obvavik.animalbirdsounds.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.obvavik.animalbirdsounds.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The name guards start empty, so the first save or load is not mistaken for a
                // duplicate.
                savingFileName = "";
            }
        }

        // Register broadcast receiver of the loader.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.animalbirdsounds.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.obvavik.animalbirdsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.obvavik.animalbirdsounds.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.obvavik.animalbirdsounds.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // Register broadcast receiver of the updater.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.animalbirdsounds.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.obvavik.animalbirdsounds.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.obvavik.animalbirdsounds.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no result of that save or of a
        // running download reaches this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current cache if it changed.
        saveIfChanged();

        // Release the listeners.
        if (cache != null) {
            // Listeners are detached because the map can stay in the static table after this
            // service is gone.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // From here on the accessors return their neutral values.
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, since the action is compared with equals at
        // once.
        String action = intent.getAction();
        String fileName;
        // START only brings the service up; onCreate has already done the setup.
        if (action.equals(ACTION_START)) {

            // Nothing to do on start.
        }

        else if (action.equals(ACTION_SAVE_CACHE)) {

            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // With no name in the intent, the current map's name is used; if that is empty too,
            // saveCache gets an empty or null name and does nothing.
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED false the save always starts; with it true, the save starts
            // only after a change since the last confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheNow(fileName);
            }
        }

        else if (action.equals(ACTION_LOAD_CACHE)) {

            fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            loadCache(fileName);
        }

        else if (action.equals(ACTION_SET_ITEM)) {

            // Not handled.
        }

        else if (action.equals(ACTION_DOWNLOAD)) {
            // For DOWNLOAD and DELETE, fileName holds the source URI taken from FROM_URI.
            fileName = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The return value is not used; outcomes reach the UI as broadcasts.
            download(fileName, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            fileName = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(fileName);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // repeat these commands.
        return (Service.START_NOT_STICKY);
    }

    // Helper variables.
    public static final String ACTION_START = "com.obvavik.animalbirdsounds.AudioCache.action.START";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.obvavik.animalbirdsounds.extra.ONLY_IF_CHANGED";

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return (true);
    }
}
