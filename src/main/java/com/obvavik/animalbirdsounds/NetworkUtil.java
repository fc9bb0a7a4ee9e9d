package com.obvavik.animalbirdsounds;

import android.app.AppGlobals;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Network state of the device.
public final class NetworkUtil {

    private NetworkUtil() {
    }

    // True when the device has a connected network. Callers pass no Context, so the application's is used.
    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppGlobals.getInitialApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return ((networkInfo != null) && networkInfo.isConnected());
    }
}
