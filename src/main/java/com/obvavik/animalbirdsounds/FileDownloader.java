/*
 * Runs each download request in turn on the IntentService worker thread, while cancels are
 * recorded earlier, on the main thread, in cancelTimes, the only state the two threads share. A
 * request is checked against cancelTimes before it connects, after each chunk read and once the
 * streams close. The body is written to the partial file, which replaces the target only when no
 * cancel covers the request. Outcomes are sent as local broadcasts built from the request's own
 * extras, so receivers can match them by source and target.
 */
package com.obvavik.animalbirdsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Service downloading FROM_URI over HTTP into TO_PATH, through the partial path while it runs. Its broadcasts
// DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR carry the extras of the request.
public class FileDownloader extends IntentService {
    // Appended to the target path while the download runs.
    static final String PARTIAL_SUFFIX = ".part";

    private static final String ACTION_CANCEL = "com.obvavik.animalbirdsounds.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.obvavik.animalbirdsounds.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.obvavik.animalbirdsounds.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.obvavik.animalbirdsounds.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.obvavik.animalbirdsounds.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obvavik.animalbirdsounds.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.obvavik.animalbirdsounds.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.obvavik.animalbirdsounds.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.obvavik.animalbirdsounds.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.obvavik.animalbirdsounds.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.obvavik.animalbirdsounds.extra.ERROR_MESSAGE";

    // Time of the latest cancel of each source; it stops the downloads of that source asked for before it.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel covers a request of the same source whose timestamp is equal to or earlier than the
     * cancel's: with a request stamped 1000, a cancel at 1000 covers it and one at 999 does not. A
     * request without TIMESTAMP reads 0, so any recorded cancel of its source covers it.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return ((cancelTime != null) && (request.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancelTime));
    }

    /**
     * putExtras copies every extra of the given intent, so a PROGRESS broadcast also carries the
     * byte counts put on its copy.
     */
    private void broadcast(Intent request, String result, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        if (errorMessage != null) {
            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // super.onStartCommand also queues cancel intents, so they reach this method and are
        // dropped here.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            // Cancels are taken in onStartCommand.
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // The target path plus ".part", so "a.mp3" is written as "a.mp3.part" until the rename.
        File partialFile = new File(file.getPath() + PARTIAL_SUFFIX);
        // Checked before connecting, so a request queued behind a cancel of its source ends
        // without network traffic.
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        // OVERWRITE defaults to false, so an existing target counts as downloaded without a
        // request.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            // The file is kept as it is.
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 becomes an IOException, so the catch below broadcasts
            // ERROR with text such as "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // Example: "text/html; charset=utf-8" is refused when "text/html" is listed.
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            // The compared type is the content type up to its first ';', trimmed. A missing
            // content type becomes the text "null" through String.valueOf, and a missing list
            // refuses nothing.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }

            // This is -1 when the server sends no length, and PROGRESS broadcasts then carry -1 as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            byte[] buffer = new byte[8192];
            // The streams close at the end of this block, before the rename below.
            // FileOutputStream truncates any partial file left by an earlier attempt.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partialFile)) {
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // Checking before each write lets a cancel stop the download within one chunk
                    // of at most 8192 bytes.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // A copy keeps the byte counts off the request, whose extras later broadcasts
                    // reuse.
                    Intent progress = new Intent(intent);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                    progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    broadcast(progress, "PROGRESS", null);
                }
            }
            // Checked again because a cancel can come after the last chunk; the finished partial
            // file is then discarded as well.
            if (isCancelled(intent)) {
                partialFile.delete();
                broadcast(intent, "CANCELLED", null);
            }
            else if (partialFile.renameTo(file)) {
                broadcast(intent, "DOWNLOADED", null);
            }
            else {
                // A failed rename becomes an IOException, so the catch removes the partial file
                // and reports ERROR.
                throw new IOException("Unable to rename " + partialFile + " to " + file);
            }
        } catch (IOException e) {
            // Failures in connecting, reading, writing or renaming all end here; the error message
            // is the exception's toString().
            partialFile.delete();
            broadcast(intent, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here on the main thread, so the cancel reaches a download that is running or queued.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP takes the current time, covering every request of that
            // source stamped up to now; a later cancel replaces the stored time.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return (super.onStartCommand(intent, flags, startId));
    }
}
