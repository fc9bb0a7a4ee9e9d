package com.obvavik.animalbirdsounds;

import java.net.HttpURLConnection;

// Answer to an info request: the HTTP status, or a negative InfoRequest error code, and the body read.
public class InfoResponse {
    public final int code;
    public final String body;

    public InfoResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public final boolean isSuccessful() {
        return (code == HttpURLConnection.HTTP_OK);
    }
}
