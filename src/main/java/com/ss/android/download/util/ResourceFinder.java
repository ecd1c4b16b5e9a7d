/*
 * Looks up this app's resource ids by type and name, either through Resources.getIdentifier or by
 * reflecting on the generated R inner classes. init must be called with a Context before
 * getInstance, which throws otherwise. The application context, its Resources and the package name
 * are kept in static fields shared by every caller. Failed lookups return 0 or null instead of
 * throwing.
 */
package com.ss.android.download.util;

import android.content.Context;
import android.content.res.Resources;

public class ResourceFinder {
    private static volatile ResourceFinder instance;
    private static Context appContext;
    private static Resources resources;
    private static String packageName;

    private static void setContext(Context context) {
        if (context != null) {
            ResourceFinder.appContext = context.getApplicationContext();
            ResourceFinder.resources = ResourceFinder.appContext.getResources();
            ResourceFinder.packageName = ResourceFinder.appContext.getPackageName();
        }
    }

    private ResourceFinder(Context context) {
        setContext(context);
    }

    /**
     * Double-checked locking on the volatile instance means only the first call has any effect,
     * and later calls with another context are ignored. A null context leaves the statics unset,
     * so every lookup then returns 0 or null.
     */
    public static void init(Context context) {
        if (ResourceFinder.instance == null) {
            synchronized (ResourceFinder.class) {
                if (ResourceFinder.instance == null) {
                    ResourceFinder.instance = new ResourceFinder(context);
                }
            }
        }
    }

    public static ResourceFinder getInstance() {
        if (ResourceFinder.instance == null) {
            throw new IllegalArgumentException("ResourcesId is not init");
        }
        return ResourceFinder.instance;
    }

    /**
     * The argument order is the reverse of Resources.getIdentifier, which takes the name first.
     * For example, getIdentifier("drawable", "icon") returns 0 when no such drawable exists.
     */
    public int getIdentifier(String type, String name) {
        if (resources != null) {
            return resources.getIdentifier(name, type, packageName);
        }
        return 0;
    }

    /**
     * Reads a static field of <package>.R$<type>, such as an attribute array in R$styleable.
     * Field.get ignores its argument for static fields. Returns null when the class or field is
     * missing or the value is not an int[].
     */
    public int[] getResourceArray(String type, String name) {
        try {
            final Class<?> clazz = Class.forName(packageName + ".R$" + type);
            final Object val = clazz.getField(name).get(clazz);
            if (val instanceof int[]) {
                return (int[]) val;
            }
        } catch (Exception e) {
            // Fall through
        }
        return null;
    }

    /**
     * Uses the same reflection as getResourceArray but reads a single int. A missing field and a
     * field whose value is 0 both return 0.
     */
    public int getResourceInt(String type, String name) {
        try {
            final Class<?> clazz = Class.forName(packageName + ".R$" + type);
            final Object val = clazz.getField(name).get(clazz);
            if (val instanceof Integer) {
                return (Integer) val;
            }
        } catch (Exception e) {
            // Fall through
        }
        return 0;
    }
}
