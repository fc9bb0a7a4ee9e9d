/*
 * An IntentService worker thread handles one intent at a time. It reads the requested file through
 * the static readCacheMap, hands the result to AudioCacheService.putCacheMap, and then sends a
 * local broadcast. AudioCacheUpdater also calls readCacheMap when the named map is not held in
 * memory. The broadcast repeats the request's filename and its merge-and-delete flag, which is
 * false when absent.
 */
package com.obvavik.animalbirdsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

// Service reading the cache map file named by EXTRA_FILENAME from the app's files folder into the shared maps of
// AudioCacheService; the outcome is broadcast as LOADED, FILE_NOT_FOUND or ERROR.
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.obvavik.animalbirdsounds.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.obvavik.animalbirdsounds.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // Reads a saved cache map; a missing file throws FileNotFoundException.
    static AudioCacheMap readCacheMap(Context context, String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(filename)))) {
            return ((AudioCacheMap) in.readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            // Wrapping these in IOException lets callers treat a file holding another class, or an
            // unreadable object, as a plain load error; onHandleIntent reports it as ERROR.
            throw new IOException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            String result;
            try {
                // putCacheMap runs only after readCacheMap returns, so a failed read never passes
                // a map on.
                AudioCacheService.putCacheMap(filename, readCacheMap(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PREFIX + result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }
}
