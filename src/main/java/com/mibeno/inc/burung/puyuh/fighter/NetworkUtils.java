package com.mibeno.inc.burung.puyuh.fighter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the cache and the screens: online at all, and online through Wi-Fi.
 */
public class NetworkUtils
{
    /** The application context; AudioCacheService sets it when it is created. */
    static volatile Context context;

    private static NetworkInfo activeNetwork()
    {
        // context must be set before any call here, or this throws NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isAvailable()
    {
        NetworkInfo info = activeNetwork();
        // A network that exists but is not connected counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isWifi()
    {
        NetworkInfo info = activeNetwork();
        // True only when the active network itself is Wi-Fi; Wi-Fi present beside another active
        // network does not count.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
