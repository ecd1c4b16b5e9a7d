/*
 * Asks a LocationManager for one location update delivered on a given Looper, on API level 9 and
 * above; below that, the request is silently dropped. The requester is chosen once at class load.
 */
package com.ss.android.download.util;

import android.annotation.TargetApi;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

public class LocationCompat {
    static LegacyLocationRequester impl;
    static {
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
           impl = new ModernLocationRequester();
       } else {
           impl = new LegacyLocationRequester();
       }
    }

    public static void requestLocation(LocationManager manager, String locationProvider, LocationListener listener, Looper looper) {
        impl.requestLocation(manager, locationProvider, listener, looper);
    }

    /**
     * Its requestLocation does nothing, so on older devices the listener is never called from
     * here.
     */
    static class LegacyLocationRequester {
        public void requestLocation(LocationManager manager, String locationProvider, LocationListener listener, Looper looper) {
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class ModernLocationRequester extends LegacyLocationRequester {
        @Override
        public void requestLocation(LocationManager manager, String locationProvider, LocationListener listener, Looper looper) {
            // requestSingleUpdate calls the listener once and then stops updates; the callback
            // runs on the supplied looper's thread.
            manager.requestSingleUpdate(locationProvider, listener, looper);
        }
    }
}
