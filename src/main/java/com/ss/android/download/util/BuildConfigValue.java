/*
 * Reads public static fields from the app's BuildConfig class by reflection, using the package
 * name taken from the context given to init. init must run before getInstance, and only the first
 * init call takes effect.
 */
package com.ss.android.download.util;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * BuildConfigValue
 * 从BuildConfig中获取变量值，对于不同library工程，只要有BuildConfig，都可以获取到其值
 */
public class BuildConfigValue {
    private static volatile BuildConfigValue instance;
    private static Context appContext;
    /**
     * Filled only by initContext; if init got a null context, it stays null and every lookup
     * returns null.
     */
    private static String packageName;

    private BuildConfigValue(Context context) {
        initContext(context);
    }

    private static void initContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
            packageName = appContext.getPackageName();
        }
    }

    public static void init(Context context) {
        if (instance == null) {
            synchronized (ResourceFinder.class) {
                if (instance == null) {
                    // The context is read once here, so a context passed to any later init call is
                    // ignored.
                    instance = new BuildConfigValue(context);
                }
            }
        }
    }

    public static BuildConfigValue getInstance() {
        if (instance == null) {
            throw new IllegalArgumentException("BuildConfigValue is not init");
        }
        return instance;
    }

    /**
     * Reflection to Get Field Value
     *
     * @param field BuildConfig中的变量
     * @return object
     */
    public Object getBuildConfigValue(String field) {
        try {
            // The class name is the package name plus ".BuildConfig", so package "a.b" loads
            // "a.b.BuildConfig"; a missing class or a non-public field falls into the catch and
            // yields null.
            Class<?> mBuildConfigClass = Class.forName(packageName + ".BuildConfig");
            Field mField = mBuildConfigClass.getField(field);
            return mField.get(null);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Read is open Log at BuildConfig.java
     *
     * @return boolean
     */
    public boolean isDebug() {
        Object isDebug = getBuildConfigValue("DEBUG");

        // A missing DEBUG field, or one that is not a Boolean, counts as not debug.
        if (isDebug instanceof Boolean) {
            return (Boolean) isDebug;
        }
        return false;
    }

}
