/*
 * Static helpers that ask the package manager, the activity manager and the class loader about
 * installed apps, services, intents and the current process, plus a few that fire intents to
 * launch an app, request a media scan or open the dialer. Most of them catch their own exceptions
 * and fall back to false, null or zero instead of throwing. The only shared state is the cached
 * process name: getProcessName fills it on its first successful lookup, and isPushProcess and
 * isMainProcess both read it through that method.
 */
package com.ss.android.download.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * 获取android app相关的信息
 */
public class AppUtils {

    /**
     * Set by getProcessName after its first successful lookup and left null until then; an empty
     * value is treated as not cached, so the lookup runs again.
     */
    private static String cachedProcessName = null;

    /**
     * Returns null when the package has no launchable activity. Otherwise it adjusts the package
     * manager's launch intent: it makes sure the LAUNCHER category is present, clears the package,
     * and adds NEW_TASK (needed when starting from a non-activity context) together with
     * RESET_TASK_IF_NEEDED.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            return launchIntent;
        }

        if (!launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            Logger.debug("ToolUtils", "add category LAUNCHER in launch intent");
        }

        launchIntent.setPackage(null);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return launchIntent;
    }

    /**
     * True only when the package manager returns info for the name. A null context, an empty name
     * or any lookup failure, such as the package not being installed, gives false.
     */
    public static boolean isPackageInstalled(Context mContext, String strPacname) {
        boolean bExist = false;
        if ((null == mContext) || StringUtils.isEmpty(strPacname))
            return false;
        PackageManager mPkgManager = mContext.getPackageManager();

        try {
            PackageInfo mInfo = mPkgManager.getPackageInfo(strPacname, 0);
            if (mInfo != null) {
                bExist = true;
            }
        } catch (Exception e) {
            // Fail
        }
        return bExist;
    }

    /**
     * Returns (versionName, versionCode) for an installed package. A null context, an empty name,
     * a missing package or any exception gives null. The versionName inside the pair may itself be
     * null when the manifest sets none.
     */
    public static Pair<String, Integer> getPackageVersion(Context mContext, String strPacname) {
        if ((null == mContext) || StringUtils.isEmpty(strPacname)) {
            return null;
        }

        PackageManager mPkgManager = mContext.getPackageManager();

        try {
            PackageInfo mInfo = mPkgManager.getPackageInfo(strPacname, 0);
            if (null == mInfo) {
                return null;
            }
            return new Pair<String, Integer>(mInfo.versionName, mInfo.versionCode);
        } catch (Exception e) {
            // Fail
        }
        return null;
    }

    /**
     * Walks the candidates in the set's iteration order. It returns (true, package) for the first
     * package that declares a service whose ServiceInfo.name equals serviceName exactly, and
     * (false, null) when none does. A candidate is skipped rather than failing the call when the
     * context is null, the package name is empty or serviceName is empty, and a package whose
     * lookup throws is passed over.
     */
    public static Pair<Boolean, String> findServiceOwner(final Context context,
                                                         final Set<String> packageCandidates,
                                                         final String serviceName) {
        boolean bExist = false;
        String owner = null;

        for (String strPacname: packageCandidates) {
            if ((null == context) || StringUtils.isEmpty(strPacname) || StringUtils.isEmpty(serviceName)) {
                continue;
            }
            final PackageManager pm = context.getPackageManager();
            try {
                final PackageInfo mInfo = pm.getPackageInfo(strPacname, PackageManager.GET_SERVICES);

                if (mInfo != null && mInfo.services != null) {
                    for (ServiceInfo service : mInfo.services) {
                        if (serviceName.equals(service.name)) {
                            bExist = true;
                            owner = strPacname;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Fail
            }
            // Stop at the first owning package, so later candidates are never queried.
            if (bExist && !TextUtils.isEmpty(owner)) {
                break;
            }
        }
        return new Pair(bExist, owner);
    }

    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY, which is the same filter
     * startActivity applies to implicit intents. A null intent gives false.
     */
    public static boolean canHandleIntent(final Context context, final Intent intent) {
        if (intent == null) {
            return false;
        }

        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null && resolveInfo.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when a class named miui.os.Build can be loaded. Any exception, including
     * ClassNotFoundException, gives false.
     */
    public static boolean isMiui() {
        try {
            return Class.forName("miui.os.Build") != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sums the lengths of regular files, and those in subdirectories only when includeSubdir is
     * set. A plain-file root gives 0, because listFiles returns null and the resulting exception
     * is caught. Any error returns the total reached so far.
     */
    public static long getFileSize(File rootFile, boolean includeSubdir) {
        long fileSize = 0L;

        try {
            if (rootFile.exists() || rootFile.isDirectory()) {
                File[] files = rootFile.listFiles();
                int count = files.length;

                for (int i = 0; i < count; ++i) {
                    File file = files[i];
                    if (file.isDirectory() && includeSubdir) {
                        fileSize += getFileSize(file, includeSubdir);
                    } else if (file.isFile()) {
                        fileSize += file.length();
                    }
                }
            }

            return fileSize;
        } catch (Throwable e) {
            return fileSize;
        }
    }

    /**
     * Broadcasts a media-scanner request so the file can show up in media queries. Failures, for
     * example a null path making the File constructor throw, are only logged.
     */
    public static void scanMediaFile(Context context, String filePath) {
        try {
            Uri localUri = Uri.fromFile(new File(filePath));
            Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
            context.sendBroadcast(localIntent);
        } catch (Exception ex) {
            Logger.warn("ToolUtils", "add image media exception: " + ex);
        }
    }

    /**
     * True when the current process name ends in ":push", the suffix Android adds for a component
     * declared with android:process=":push". False when the name can't be found.
     */
    public static boolean isPushProcess(Context context) {
        String processName = getProcessName(context);
        if (processName != null && processName.endsWith(":push")) {
            return true;
        }
        return false;
    }

    /**
     * A process counts as main when its name has no colon and equals the package name. For example
     * "pkg" is main and "pkg:push" is not. An unknown name gives false.
     */
    public static boolean isMainProcess(Context context) {
        String processName = getProcessName(context);
        if (processName != null && processName.contains(":")) {
            return false;
        }
        if ((processName != null && processName.equals(context.getPackageName()))) {
            return true;
        }
        return false;
    }

    /**
     * Matches Process.myPid() against the running app processes and caches the first match, so
     * later calls skip the system query. When nothing matches, or the lookup throws (for instance
     * because getRunningAppProcesses returned null), it returns null and caches nothing, so the
     * next call tries again.
     */
    public static String getProcessName(Context context) {
        String name = cachedProcessName;
        if (!StringUtils.isEmpty(name)) {
            return name;
        }
        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    if (Logger.isDebugEnabled()) {
                        Logger.debug("Process", "processName = " + appProcess.processName);
                    }
                    name = appProcess.processName;
                    cachedProcessName = name;
                    return name;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the dialer with the number filled in but does not place the call. The number is
     * URI-encoded after "tel:". A null context, an empty number or a start failure, such as no
     * dialer being installed, is ignored.
     */
    public static void dialPhone(Context context, String phoneNumber) {
        if ((context == null) || (StringUtils.isEmpty(phoneNumber))) {
            return;
        }
        try {
            Uri uri = Uri
                    .parse("tel:" + Uri.encode(phoneNumber));
            context.startActivity(new Intent("android.intent.action.DIAL", uri));
            return;
        } catch (Exception ex) {

        }
    }

    /**
     * True when Class.forName loads the class, which also runs its static initializer. Only
     * ClassNotFoundException maps to false; other errors propagate.
     */
    public static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
