/*
 * Reads clean-memory and swappable-PSS totals from a Debug.MemoryInfo on API level 19 and above.
 * On older devices every call returns -1, which callers should treat as "not available".
 */
package com.ss.android.download.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Debug;

public class MemoryUtils {
    /**
     * Picked once in the static block below, so every call uses the same reader for the life of
     * the process.
     */
    static LegacyMemoryReader impl;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            impl = new ModernMemoryReader();
        } else {
            impl = new LegacyMemoryReader();
        }
    }

    public static int getPrivateClean(Debug.MemoryInfo memInfo) {
        return impl.getPrivateClean(memInfo);
    }

    public static int getSharedClean(Debug.MemoryInfo memInfo) {
        return impl.getSharedClean(memInfo);
    }

    public static int getSwappablePss(Debug.MemoryInfo memInfo) {
        return impl.getSwappablePss(memInfo);
    }

    /**
     * Returns -1 without reading memInfo, so a null argument is harmless on this path.
     */
    private static class LegacyMemoryReader {
        public int getPrivateClean(Debug.MemoryInfo memInfo) {
            return -1;
        }

        public int getSharedClean(Debug.MemoryInfo memInfo) {
            return -1;
        }

        public int getSwappablePss(Debug.MemoryInfo memInfo) {
            return -1;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static class ModernMemoryReader extends LegacyMemoryReader {
        @Override
        public int getPrivateClean(Debug.MemoryInfo memInfo) {
            // These totals come from Debug.MemoryInfo and are in kilobytes; this path does read
            // memInfo, so it must not be null.
            return memInfo.getTotalPrivateClean();
        }

        @Override
        public int getSharedClean(Debug.MemoryInfo memInfo) {
            return memInfo.getTotalSharedClean();
        }

        @Override
        public int getSwappablePss(Debug.MemoryInfo memInfo) {
            return memInfo.getTotalSwappablePss();
        }
    }
}
