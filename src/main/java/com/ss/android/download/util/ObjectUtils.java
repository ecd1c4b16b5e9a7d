package com.ss.android.download.util;

public class ObjectUtils {
    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        // Calls a's equals, so with an asymmetric equals the order of the arguments matters.
        return a == b || (a != null && a.equals(b));
    }
}
