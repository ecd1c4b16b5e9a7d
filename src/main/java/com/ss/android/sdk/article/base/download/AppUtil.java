/*
 * Static helpers for the SDK's article and download screens. They map network exceptions to
 * integer error codes, start file downloads through DownloadHelper with a browser-intent fallback,
 * and load URLs into a WebView with an optional Referer. They also resolve and cache a user agent,
 * build themed dialogs, and fetch an image from up to three candidate addresses. Each downloadUrl
 * overload calls the next and ends in the nine-argument version, which the confirm dialog also
 * reaches through startDownload. Image downloads report through StatsManager's dependency proxy
 * and read appContext when no context is passed, so setAppContext must run first for that case.
 */
package com.ss.android.sdk.article.base.download;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.ss.android.download.util.BuildConfigValue;
import com.ss.android.download.util.CancelToken;
import com.ss.android.download.util.IndexedCallback;
import com.ss.android.download.util.Logger;
import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.WebCompat;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.image.DownloadHelper;
import com.ss.android.sdk.article.base.image.StatsManager;
import com.ss.android.sdk.article.base.util.ActivityUtils;
import com.ss.android.sdk.article.base.util.ImageInfo;
import com.ss.android.sdk.article.base.util.ImageItem;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicHeader;

@SuppressWarnings("deprecation")
public class AppUtil {

    /**
     * Fallback context for downloadImageList when its caller passes null; stays null until
     * setAppContext runs.
     */
    private static Context appContext = null;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Maps a throwable to an integer code by type. The IOException branch must stay after the more
     * specific ones, because the socket, SSL and HTTP-response exceptions are all IOExceptions and
     * would otherwise land there. Example: a SocketTimeoutException gives 14, and if a context is
     * given and NetworkUtils reports no network, it becomes 12 instead; a RuntimeException reaches
     * the last branch and gives 18.
     */
    public static int getNetworkErrorCode(Context context, Throwable t) {
        int errorCode = 18;
        if (t instanceof ConnectTimeoutException) {
            errorCode = 13;
        } else if (t instanceof SocketTimeoutException) {
            errorCode = 14;
        } else if (t instanceof SocketException) {
            errorCode = 15;
            Logger.verbose("AppUtil", "api socket exception: " + t);
        } else if (t instanceof SSLPeerUnverifiedException) {
            errorCode = 21;
            Logger.verbose("AppUtil", "api ssl exception: " + t);
        } else if (t instanceof HttpResponseException) {
            HttpResponseException he = (HttpResponseException) t;
            int statusCode = he.getStatusCode();
            // HTTP 503 gets its own code 19; every other status gives 16.
            if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                errorCode = 19;
            } else {
                errorCode = 16;
            }
            Logger.warn("AppUtil", "server error: " + t);
        } else if (t instanceof IOException) {
            errorCode = 15;
            Logger.verbose("AppUtil", "api io exception: " + t);
        } else {
            errorCode = 18;
            Logger.warn("AppUtil", "api exception: " + t);
        }
        // Only codes 15 and 14 are replaced by 12 when the device has no network; a null context
        // skips this check.
        if (context != null &&
                (errorCode == 15 ||
                        errorCode == 14)) {
            boolean available = NetworkUtils.isNetworkAvailable(context);
            if (!available) {
                errorCode = 12;
            }
        }
        return errorCode;
    }

    public static long downloadUrl(String url, String fileName, Context context,
            boolean isApk) {
        return downloadUrl(url, fileName, context, isApk, null, null);
    }

    public static long downloadUrl(String url, String fileName, Context context,
            boolean isApk, String mimeType, List<Header> headers) {
        return downloadUrl(url, fileName, context, isApk, mimeType, headers,
                true);
    }

    public static long downloadUrl(String url, String fileName, Context context,
            boolean isApk, String mimeType, List<Header> headers,
            boolean showToast) {
        // The showToast argument is ignored here; the full overload is always called with
        // showToast true, isAlwaysFilledNotification true and needStartInstall false.
        return downloadUrl(url, fileName, context, isApk, mimeType, headers,
                true, true, false);
    }

    /**
     * Returns the download id from DownloadHelper, or -1 when the URL is empty, the context is
     * null, or the system download path did not accept the URL and it was handed to an ACTION_VIEW
     * intent instead.
     */
    public static long downloadUrl(String url, String fileName, Context context,
            boolean isApk, String mimeType, List<Header> headers,
            boolean showToast, boolean isAlwaysFilledNotification, boolean needStartInstall) {

        if (StringUtils.isEmpty(url) || context == null) {
            return -1;
        }

        // DownloadHelper is only tried on API 9 and above; a negative id from it falls through to
        // the intent fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            long ret =
                    DownloadHelper.enqueueDownload(url, fileName, isApk,
                            context, mimeType, headers, showToast);
            if (ret >= 0) {
                return ret;
            }
        }

        // Any failure to start the viewing activity, such as no app handling the URI, is
        // swallowed, and -1 is still returned.
        try {
            Uri uri = Uri.parse(url);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));

        } catch (Exception e) {

        }

        return -1;
    }

    public static boolean isHttpUrl(final String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Sends a Referer only for http(s) URLs. The referer falls back to SdkAppData's value only
     * when addBdPlatformToRef is true and none was passed. URLs starting with javascript: are run
     * through evaluateJavascript rather than navigated to.
     */
    @SuppressWarnings("deprecation")
    public static void loadUrl(String url, WebView webView, String referer,
            boolean addBdPlatformToRef) {
        if (webView == null || StringUtils.isEmpty(url)) {
            return;
        }

        final boolean isHttp = isHttpUrl(url);
        final Context ctx = webView.getContext();
        if (isHttp && ctx != null) {
            // HTTP URLs pass through the dependency proxy's getCachedValue, which may return a
            // different URL to load; the no-op reporter returns it unchanged.
            url = StatsManager.getDependencyProxy().getCachedValue(url);
        }
        if (isHttp && addBdPlatformToRef) {
            if (StringUtils.isEmpty(referer)) {
                referer = SdkAppData.getInstance().getReferer();
            }
        }
        // Non-HTTP URLs never carry a referer, which sends them to the plain-load branch below.
        if (!isHttp) {
            referer = null;
        }

        if (!StringUtils.isEmpty(referer)) {
            // On 4.4.3 and 4.4.4 the header-map overload is not used; instead the referer becomes
            // the base URL of a small page that redirects to the target.
            if (!"4.4.3".equals(Build.VERSION.RELEASE) && !"4.4.4".equals(Build.VERSION.RELEASE)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Referer", referer);
                if (url != null && url.startsWith("javascript:")) {
                    webView.evaluateJavascript(url, null);
                    return;
                }
                webView.loadUrl(url, map);
            } else {
                if (url != null && url.startsWith("javascript:")) {
                    webView.evaluateJavascript(url, null);
                    return;
                }
                // 在4.4.3/4.4.4上以referer为baseUrl加载跳转脚本
                String safeUrl = url == null ? null
                        : url.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c");
                // Backslashes are escaped first so the ones added before quotes are not doubled
                // again. A quote in the URL therefore stays inside the string literal, and <
                // becomes \x3c so a URL containing </script> cannot end the script element early.
                String data = "<script>window.location.href=\"" + safeUrl + "\";</script>";
                webView.loadDataWithBaseURL(referer, data, "text/html", "utf-8", null);
            }
        } else {
            // evaluateJavascript needs API 19; before it a javascript: URL is loaded, which runs it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && url != null && url.startsWith("javascript:")) {
                webView.evaluateJavascript(url, null);
            } else {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Process-wide cache of the last non-empty user agent found; the local variable in
     * getUserAgent shadows it.
     */
    private static String userAgent = null;
    /**
     * Set before the one-time WebView creation so that it is attempted at most once, even if
     * construction throws.
     */
    private static boolean userAgentFetched = false;

    /**
     * Resolves a user agent in this order: the given WebView's setting (which also refreshes the
     * cache), the cached value, WebCompat's value, and finally a WebView built from an Activity
     * context. Returns null if every source comes up empty.
     */
    public static String getUserAgent(Context context, WebView webView) {
        String userAgent = null;
        if (webView != null) {
            userAgent = webView.getSettings().getUserAgentString();
            if (!StringUtils.isEmpty(userAgent)) {
                AppUtil.userAgent = userAgent;
                return userAgent;
            }
        }
        if (!StringUtils.isEmpty(AppUtil.userAgent)) {
            return AppUtil.userAgent;
        }
        AppUtil.userAgent = WebCompat.getUserAgent(context);
        if (!StringUtils.isEmpty(AppUtil.userAgent)) {
            return AppUtil.userAgent;
        }
        // The throwaway WebView is created only when no WebView was passed and the context is an
        // Activity.
        if (!AppUtil.userAgentFetched && webView == null) {
            if (context != null && context instanceof Activity) {
                userAgentFetched = true;
                try {
                    WebView myWebView = new WebView(context);
                    AppUtil.userAgent = myWebView.getSettings().getUserAgentString();
                } catch (Throwable t) {
                }
            }
        }
        return AppUtil.userAgent;
    }

    /**
     * Returns null both when arguments are missing and when the URL is allowed and the download
     * starts at once; only the confirmation path returns the shown dialog. Cancel does nothing;
     * confirm calls startDownload with the same arguments.
     */
    public static AlertDialog showDownloadConfirmDialog(final Context context,
            final SdkAppData appData, final String url, final String userAgent,
            final String contentDisposition, final String mimeType, final long contentLength) {
        if (context == null || appData == null || StringUtils.isEmpty(url)) {
            return null;
        }

        boolean downloadAllowed = appData.isDownloadAllowed(url);
        if (downloadAllowed) {
            startDownload(context, url, userAgent, contentDisposition, mimeType, contentLength);
            return null;
        } else {
            // The title is the URL itself; the message and button labels are resource ids looked
            // up by name through ResourceFinder.
            AlertDialog.Builder builder = appData.createAlertDialogBuilder(context);
            builder.setTitle(url).setMessage(
                    ResourceFinder.getInstance().getIdentifier("string",
                            "file_download_confirm"));
            builder.setNegativeButton(ResourceFinder.getInstance().getIdentifier(
                    "string", "label_cancel"), null);
            builder.setPositiveButton(ResourceFinder.getInstance().getIdentifier(
                    "string", "label_confirm"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDownload(context, url, userAgent, contentDisposition, mimeType,
                            contentLength);
                }
            });

            return builder.show();
        }
    }

    /**
     * Sends the user agent as a header only when it is non-empty; otherwise headers stay null. The
     * file name is left null and the download is not treated as an APK.
     */
    private static void startDownload(final Context context, final String url,
            final String userAgent, final String contentDisposition, final String mimeType,
            final long contentLength) {
        List<Header> headers = null;
        if (!StringUtils.isEmpty(userAgent)) {
            headers = new ArrayList<Header>();
            headers.add(new BasicHeader("User-Agent", userAgent));
        }
        downloadUrl(url, null, context, false, mimeType, headers, true);
    }

    /**
     * Kept in a nested class marked TargetApi(11) because the themed ProgressDialog constructor
     * exists only from API 11; createProgressDialog reaches it only after its HONEYCOMB check.
     */
    @TargetApi(11)
    static class ProgressDialogFactory {
        public static ProgressDialog newProgressDialog(Context context, boolean darkTheme) {
            return new ProgressDialog(context,
                    (darkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT));
        }
    }

    /**
     * Same pattern for AlertDialog.Builder, whose theme constructor is API 11;
     * createAlertDialogBuilder uses it only after checking the version.
     */
    @TargetApi(11)
    static class CompatAlertDialogBuilder extends AlertDialog.Builder {
        public CompatAlertDialogBuilder(Context context, boolean darkTheme) {
            super(context,
                    (darkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT));
        }
    }

    /**
     * 创建一个AlertDialogBuilder。Android 3.0以上版本使用Holo主题，低于3.0版本不指定主题
     *
     * @param context context
     * @param darkTheme 是否使用深色的主题
     * @return Builder
     */
    public static AlertDialog.Builder createAlertDialogBuilder(Context context,
            boolean darkTheme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new CompatAlertDialogBuilder(context, darkTheme);
        } else {
            return new AlertDialog.Builder(context);
        }
    }

    /**
     * 创建一个ProgressDialog。Android 3.0以上版本使用Holo主题，低于3.0版本不指定主题
     * @param context context
     * @param darkTheme 是否使用深色的主题
     * @return ProgressDialog
     */
    public static ProgressDialog createProgressDialog(Context context, boolean darkTheme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return ProgressDialogFactory.newProgressDialog(context, darkTheme);
        } else {
            return new ProgressDialog(context);
        }
    }

    /**
     * Uses tempFileName as the final file name as well.
     */
    public static boolean downloadImage(Context context, int maxFileSize, String url, String referer,
            String tempDir, String finalDir, String tempFileName,
            IndexedCallback<String> progressCallback, CancelToken ct) throws IOException {
        return downloadImage(context, maxFileSize, url, referer, tempDir, finalDir, tempFileName,
                progressCallback, tempFileName, ct);
    }

    /**
     * Expands the URL and referer into candidate ImageInfo entries via ImageItem, and passes the
     * URL on as the log tag.
     */
    public static boolean downloadImage(Context context, int maxFileSize, String url, String referer,
            String tempDir, String finalDir, String tempFileName,
            IndexedCallback<String> progressCallback, String finalFileName, CancelToken ct) throws IOException {
        final List<ImageInfo> list = ImageItem.parseImageInfoList(url, referer);
        return downloadImageList(context, maxFileSize, url, list, tempDir, finalDir, tempFileName,
                progressCallback, finalFileName, ct);
    }

    /**
     * Tries candidates in order and returns on the first definite result. It returns true on
     * success and false on a failed download, no network, or a null context after an IO error.
     * Only IOExceptions move on to the next candidate; the socket, timeout and HTTP-response types
     * checked below are all IOExceptions. Any other throwable is rethrown.
     */
    public static boolean downloadImageList(Context context, int maxFileSize, String tag,
            List<ImageInfo> dataList, String tempDir, String finalDir, String tempFileName,
            IndexedCallback<String> progressCallback, String finalFileName, CancelToken ct) throws IOException {
        if (maxFileSize <= 0) {
            // A zero or negative limit becomes 10 MiB, that is 10485760 bytes.
            maxFileSize = 10 * 1024 * 1024;
        }
        if (dataList == null || dataList.isEmpty()) {
            return false;
        }

        // Falls back to the context from setAppContext; if that is also null, the connectivity
        // checks and timing samples are skipped.
        if (context == null) {
            context = appContext;
        }
        int loop = 0;
        for (ImageInfo data : dataList) {
            if (data == null) {
                continue;
            }
            final String uriStr = data.url;
            if (StringUtils.isEmpty(uriStr)) {
                continue;
            }
            // 最多尝试3个地址
            loop++;
            // Null or empty entries do not count. The fourth usable entry returns false without
            // being tried, so with entries A, null, B, C, D only A, B and C are attempted.
            if (loop > 3) {
                return false;
            }
            if (Logger.isDebugEnabled()) {
                Logger.verbose("AppUtil", "try image: " + tag + " " + uriStr);
            }
            // One-element arrays let downloadFile hand back error text and content length as
            // out-parameters, which the logging below reads.
            final String errInfoHolder[] = new String[1];
            final int contentLenHolder[] = new int[1];
            final long beginTime = System.currentTimeMillis();
            try {
                if (context != null) {
                    final boolean available = NetworkUtils.isNetworkAvailable(context);
                    if (!available) {
                        return false;
                    }
                }
                final boolean ret =
                        NetworkUtils.downloadFile(maxFileSize, uriStr, tempDir, finalDir,
                                tempFileName, progressCallback, finalFileName, ct, data.extra,
                                errInfoHolder, contentLenHolder);
                final long costTime = System.currentTimeMillis() - beginTime;
                if (!ret) {
                    // A cancelled download is not logged. Otherwise the failure is logged with
                    // status 1, and false is returned without trying other candidates.
                    if (ct == null || !ct.isCancelled()) {
                        StatsManager.getDependencyProxy().logError(uriStr, costTime, contentLenHolder[0], 1,
                                errInfoHolder[0], null);
                    }
                    return ret;
                }
                // Adds the size of the file at tempDir/tempFileName to SdkAppData's pending cache
                // total. If downloadFile reported no length, the file size is used for the stats
                // entry, provided it fits in an int. Failures here are ignored so the download
                // still counts as a success.
                try {
                    final File file = new File(tempDir, tempFileName);
                    if (file.isFile()) {
                        final long fileLength = file.length();
                        if (fileLength > 0) {
                            SdkAppData.pendingCacheSize.addAndGet(fileLength);
                            if (contentLenHolder[0] <= 0 && fileLength < Integer.MAX_VALUE) {
                                contentLenHolder[0] = (int) fileLength;
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }

                // Success is recorded through logError with status 200, then start() is called on
                // the proxy; the failure path below calls stop().
                StatsManager.getDependencyProxy().logError(uriStr, costTime, contentLenHolder[0],
                        200, errInfoHolder[0], null);
                StatsManager.getDependencyProxy().start();
                // Samples timing for about 30% of successes: nextInt(10) yields 0 to 9, and only
                // 0, 1 and 2 pass. Network code 0 is not logged.
                if (context != null && new Random().nextInt(10) < 3) {
                    final int netType = NetworkUtils.getNetworkType(context).getCode();
                    if (netType != 0) {
                        StatsManager.getDependencyProxy().logTiming(uriStr, netType, costTime);
                    }
                }
                return ret;
            } catch (Throwable e) {
                final long costTime = System.currentTimeMillis() - beginTime;
                // getErrorCode may also fill errInfoHolder with text for the error log.
                final int errorCode =
                        NetworkUtils.getErrorCode(e, errInfoHolder);
                StatsManager.getDependencyProxy().logError(uriStr, costTime, contentLenHolder[0],
                        errorCode, errInfoHolder[0], e);
                boolean alternativeNeeded =
                        (e instanceof SocketException || e instanceof IOException
                                || e instanceof SocketTimeoutException || e instanceof HttpResponseException);
                // Non-IO throwables escape at once, ending the loop.
                if (!alternativeNeeded) {
                    throw e;
                }
                if (context == null) {
                    return false;
                }
                StatsManager.getDependencyProxy().stop();
                boolean available = NetworkUtils.isNetworkAvailable(context);
                if (!available) {
                    return false;
                }
                // A null or NONE network type is logged as code 0 together with the error code
                // before the next candidate is tried.
                final NetworkUtils.NetworkType netType = NetworkUtils.getNetworkType(context);
                int netCode = 0;
                if (netType != null && netType != NetworkUtils.NetworkType.NONE) {
                    netCode = netType.getCode();
                }
                StatsManager.getDependencyProxy().logEvent(uriStr, netCode, errorCode);
                Logger.verbose("AppUtil", "failed to load image: " + uriStr + " " + e);
            }

        }
        // Reached when every entry was null, empty or failed with an IO exception.
        return false;
    }

    /**
     * 根据给定的参数，载入Activity。
     *
     * @param ctx ctx
     * @param url url
     * @param className className
     * @param defaultClass defaultClass
     * @return 是否成功打开Activity
     */
    public static boolean openActivity(Context ctx, String url, String className,
            Class<?> defaultClass) {
        return ActivityUtils.openActivity(ctx, url, className, defaultClass);
    }

    /**
     * 对webView返回历史进行check
     */

    public static void logBackForwardList(final WebView webView, final String tag, final String info) {
        // Does nothing outside debug builds.
        if (!BuildConfigValue.getInstance().isDebug()) {
            return;
        }
        if (webView == null) {
            return;
        }
        final WebBackForwardList list = webView.copyBackForwardList();
        if (list == null) {
            return;
        }
        // Logs the current index, the size and whether the WebView can go back one or two steps,
        // then each history entry's URL, with null for a missing item.
        Logger.verbose(tag, "BackForwardList " + info + " " + list.getCurrentIndex() + " " +
                list.getSize() + " " +
                webView.canGoBack() + " " +
                webView.canGoBackOrForward(-1) + " " +
                webView.canGoBackOrForward(-2)
        );
        for (int i = 0; i < list.getSize(); i++) {
            final WebHistoryItem item = list.getItemAtIndex(i);
            String url = null;
            if (item != null) {
                url = item.getUrl();
            }
            Logger.verbose(tag, "history " + i + " " + url);
        }
    }

    /**
     * check是否能够获取到sim卡信息
     */

    public static boolean hasSimCard(Context context) {
        if (context == null) {
            return false;
        }
        // Any SIM state other than absent or unknown, such as locked or ready, counts as having a
        // card.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getSimState()) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false; // 没有SIM卡
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;
        }
        return result;
    }

}
