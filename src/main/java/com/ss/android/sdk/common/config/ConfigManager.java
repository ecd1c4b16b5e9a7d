/*
 * Lazily created configuration manager singleton whose sync calls the base refresh with false.
 */
package com.ss.android.sdk.common.config;

import android.content.Context;

import com.ss.android.task.config.BaseConfigManager;

public class ConfigManager extends BaseConfigManager {
    private static ConfigManager instance = null;

    public void sync() {
        refresh(false);
    }

    private ConfigManager(Context context) {
        super(context);
    }

    /**
     * The context passed on the first call is the one kept; later calls ignore their argument.
     */
    public static synchronized ConfigManager getInstance(Context context) {
        synchronized (ConfigManager.class) {
            if (instance == null) {
                instance = new ConfigManager(context);
            }
            return instance;
        }
    }
}
