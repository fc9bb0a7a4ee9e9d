/*
 * Sends one GET per start() on a new thread, reads the whole body into memory and hands status and
 * body to the caller as an InfoResponse. Both callbacks run on that new thread, not on the
 * caller's. The code is the HTTP status, or a negative constant when no usable body was received.
 */
package com.obvavik.animalbirdsounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches the information of a track from the content server on a thread of its own. Every request ends in
// Callback.onResponse(); a failed one calls Callback.onError() first.
public class InfoRequest implements Runnable {

    public interface Callback {
        void onResponse(InfoResponse response);
        void onError(String message, int code);
    }

    // The server could not be reached or the answer not be read.
    public static final int ERROR_CONNECTION = -1;
    // The server answered with an empty body.
    public static final int ERROR_EMPTY_RESPONSE = -3;

    private final String url;
    private final Callback callback;

    public InfoRequest(String url, Callback callback) {
        this.url = url;
        this.callback = callback;
    }

    /**
     * Each call starts its own thread, so calling twice sends the request twice and fires the
     * callbacks twice.
     */
    public final void start() {
        new Thread(this, "InfoRequest").start();
    }

    @Override
    public void run() {
        InfoResponse response;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", "application/json");
            // A status other than 200 is kept as the code with a null body, and onError gets the
            // server's status message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                response = new InfoResponse(code, null);
                callback.onError(connection.getResponseMessage(), code);
            }
            else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The body is read in 4096-byte chunks until the end of the stream.
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int count; (count = in.read(buffer)) >= 0; ) {
                        body.write(buffer, 0, count);
                    }
                }
                // A 200 with no bytes gets ERROR_EMPTY_RESPONSE, so isSuccessful() on its response
                // is false.
                if (body.size() == 0) {
                    response = new InfoResponse(ERROR_EMPTY_RESPONSE, null);
                    callback.onError("Empty response from " + url, ERROR_EMPTY_RESPONSE);
                }
                else {
                    // The body is decoded as UTF-8 whatever charset the server names.
                    response = new InfoResponse(code, body.toString("UTF-8"));
                }
            }
        } catch (IOException e) {
            // Reached by an IOException from any step, including reading the body, so a partial
            // read yields no body.
            response = new InfoResponse(ERROR_CONNECTION, null);
            callback.onError(e.toString(), ERROR_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Placed after the finally block, so onResponse runs after the connection is closed.
        callback.onResponse(response);
    }
}
