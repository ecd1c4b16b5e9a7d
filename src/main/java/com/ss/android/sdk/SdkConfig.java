package com.ss.android.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Key to string-resource id map that AbsSdk fills from configure(); 0 for a key it was not given.
 */
public class SdkConfig {
    private static final Map<String, Integer> sdkParams = new HashMap<String, Integer>();

    public static synchronized void setSdkParams(Map<String, Integer> params) {
        // Replaces all earlier params; a null map leaves the map empty, so every key then gives 0.
        sdkParams.clear();
        if (params != null) {
            sdkParams.putAll(params);
        }
    }

    public static synchronized int getStringId(String key) {
        Integer id = sdkParams.get(key);
        return id != null ? id : 0;
    }
}
