package com.obvavik.animalbirdsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Foreground service marking a downloaded item in a cache map that is not current: the map named by
// AUDIO_CACHE_FILENAME, the one in memory or else its file, gets KEY downloaded at PATH and is saved. The outcome is
// broadcast as SAVED or ERROR with the request's extras.
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.obvavik.animalbirdsounds.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.obvavik.animalbirdsounds.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started through startForegroundService(), so foreground mode is entered at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent != null) && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.obvavik.animalbirdsounds.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.obvavik.animalbirdsounds.extra.KEY");
            String path = intent.getStringExtra("com.obvavik.animalbirdsounds.extra.PATH");
            String result = "ERROR";
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    cacheMap = AudioCacheLoader.readCacheMap(this, filename);
                }
                cacheMap.setFileName(key, new File(path).getName());
                cacheMap.setDownloaded(key, true);
                AudioCacheSaver.writeCacheMap(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PREFIX + result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }
}
