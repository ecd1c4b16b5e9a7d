/*
 * Translates an integer id through the static lookup table when mapping is enabled globally or
 * forced by the caller, otherwise returning the id unchanged.
 */
package com.ss.android.login.sdk.session;

import java.util.HashMap;

public class IdMapper {
    public static boolean sEnabled = false;
    public static HashMap<Integer, Integer> sIdMap = null;

    public static int mapIdIfEnabled(int id, boolean force) {
        if (force || sEnabled) {
            if (sIdMap != null && !sIdMap.isEmpty()) {
                Integer value = sIdMap.get(id);
                if (value != null) {
                    return value;
                }
            }
        }
        return id;
    }
}
