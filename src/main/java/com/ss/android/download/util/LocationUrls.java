package com.ss.android.download.util;

/**
 * Each path constant is built once at class load on the https location host.
 */
public class LocationUrls {
    public static final String locationLoinPath = httpsIbUrl("/location/suloin/");
    public static final String locationSusciPath = httpsIbUrl("/location/suusci/");

    public static final String locationCancelPath = httpsIbUrl("/location/cancel/");

    protected static String httpUrl(String path) {
        return "http://location.example" + path;
    }

    /**
     * The https variant of the same host, used by the path constants above.
     */
    protected static String httpsIbUrl(String path) {
        return "https://location.example" + path;
    }

    protected static String httpsOpenUrl(String path) {
        return "https://portal.example" + path;
    }
}
