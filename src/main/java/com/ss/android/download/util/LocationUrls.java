package com.ss.android.download.util;

/**
 * Each path constant is built once at class load using the plain http host.
 */
public class LocationUrls {
    public static final String locationLoinPath = httpUrl("/location/suloin/");
    public static final String locationSusciPath = httpUrl("/location/suusci/");

    public static final String locationCancelPath = httpUrl("/location/cancel/");

    protected static String httpUrl(String path) {
        return "http://location.example" + path;
    }

    /**
     * Unused by the shown constants; kept as a host variant for https paths.
     */
    protected static String httpsIbUrl(String path) {
        return "https://location.example" + path;
    }

    protected static String httpsOpenUrl(String path) {
        return "https://portal.example" + path;
    }
}
