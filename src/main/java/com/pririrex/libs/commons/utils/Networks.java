package com.pririrex.libs.commons.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * convenient methods to work with network issues.
 *
 */
public class Networks {

    /**
     * Mozilla Firefox 45.0 64-bit running on Fedora 23.
     */
    public static final String USER_AGENT_MOZILLA_FIREFOX_FEDORA_23_64BIT =
            "Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:45.0) Gecko/20100101 Firefox/45.0";

    /**
     * Header: User Agent
     */
    public static final String HEADER_USER_AGENT = "User-Agent";

    /**
     * the timeout in milliseconds for connecting and reading.
     */
    public static final int NETWORK_IO_TIMEOUT = 30000;

    /**
     * the buffer size for reading from network.
     */
    public static final int NETWORK_IO_BUFFER_SIZE = 1024 * 8;

    //<editor-fold desc="Network types accepted as internet connection">
    //Sorted below, so that binary search can be used.
    @SuppressWarnings("deprecation")
    private static final int[] INTERNET_NETWORK_TYPES = new int[]{
            ConnectivityManager.TYPE_ETHERNET,
            ConnectivityManager.TYPE_MOBILE,
            ConnectivityManager.TYPE_MOBILE_DUN,
            ConnectivityManager.TYPE_VPN,
            ConnectivityManager.TYPE_WIFI,
            ConnectivityManager.TYPE_WIMAX};

    static {
        // binarySearch below needs ascending order, and the platform's type constants are not
        // declared in that order.
        Arrays.sort(INTERNET_NETWORK_TYPES);
    }
    //</editor-fold>

    private static final String CLASSNAME = Networks.class.getName();

    private static final Uri DUMMY_URI =
            new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(CLASSNAME)
                    .build();

    /**
     * Static helpers only; no instances.
     */
    private Networks() {}

    /**
     * know whether the Internet is available or not.
     *
     * @param context the context will be used to retrieve {@link ConnectivityManager} service.
     * @return boolean
     */
    @SuppressWarnings("deprecation")
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Before Marshmallow only the deprecated getAllNetworkInfo() is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            for (NetworkInfo networkInfo : connManager.getAllNetworkInfo()) {
                if (networkInfo.isAvailable() && networkInfo.isConnected()
                        && Arrays.binarySearch(INTERNET_NETWORK_TYPES, networkInfo.getType()) >= 0)
                    return true;
            }
        } else {
            Network[] networks = connManager.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    // A network can go away between the two calls, so the info may be null.
                    NetworkInfo networkInfo = connManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()
                            && Arrays.binarySearch(INTERNET_NETWORK_TYPES, networkInfo.getType()) >= 0)
                        return true;
                }
            }
        }

        return false;
    }//isInternetAvailable()

    /**
     * The connection is returned unconnected, so callers can still set headers such as
     * HEADER_USER_AGENT. Both timeouts are 30 seconds.
     */
    public static HttpURLConnection openHttpConnection(String urlStr) throws IOException {
        HttpURLConnection result = (HttpURLConnection) new URL(urlStr).openConnection();
        result.setConnectTimeout(NETWORK_IO_TIMEOUT);
        result.setReadTimeout(NETWORK_IO_TIMEOUT);

        return result;
    }//openHttpConnection()

}//class Networks
