/*
 * Each save intent takes the map held in memory under its filename from
 * AudioCacheService.getCacheMap and serializes it with writeCacheMap. AudioCacheUpdater also calls
 * writeCacheMap. The service enters the foreground in onCreate, before any intent is handled,
 * using the notification from createNotification, which AudioCacheUpdater reuses. A missing map
 * and an IOException both end as ERROR. The broadcast carries the filename so a receiver can match
 * it to its request.
 */
package com.obvavik.animalbirdsounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

// Foreground service writing the shared cache map named by EXTRA_FILENAME to that file of the app's files folder;
// the outcome is broadcast as SAVED or ERROR.
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.obvavik.animalbirdsounds.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Notification of the cache services started in foreground, on the channel AudioCacheService creates.
    static Notification createNotification(Context context) {
        return (new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    static void writeCacheMap(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file rather than appending to them,
        // and try-with-resources closes the stream even when writeObject throws.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            // Serialization goes through AudioCacheMap's synchronized writeObject, so the map
            // stays locked while it is written, and its transient listeners are left out.
            out.writeObject(cacheMap);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started through startForegroundService(), so foreground mode is entered at once.
        startForeground(R.id.audio_cache_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // ERROR is the default, so it stands both when no map is held under the filename and
            // when the write throws.
            String result = "ERROR";
            if (cacheMap != null) {
                try {
                    writeCacheMap(this, filename, cacheMap);
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PREFIX + result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }
}
