/*
 * Connects a WebView page to native code through two routes: URLs with a custom scheme whose host
 * is in a fixed allow map, and a JSON message queue that the page hands over as base64. Both
 * routes post work to a main-looper WeakHandler, so onMessage runs handleUri or invokeFunc on the
 * UI thread whatever thread reportLocalEvent was called on. URLs are dispatched by host to event
 * logging, app download, swipe control, image viewing, page closing or queue fetching. Queue
 * messages of type "call" go through handleCall, and their results return to the page as callback
 * objects loaded through javascript: URLs. Context, WebView, listener and dialog are held only
 * through weak references, so each use allows for them being cleared.
 */
package com.ss.android.sdk.article.base.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ss.android.download.util.ClipboardUtils;
import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.AppUtils;
import com.ss.android.download.util.ToastUtils;
import com.ss.android.download.util.UrlBuilder;
import com.ss.android.download.util.WeakHandler;
import com.ss.android.download.util.Logger;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.util.ActivityUtils;
import com.ss.android.sdk.article.base.util.ImageItem;
import com.ss.android.sdk.article.base.download.AppUtil;
import com.ss.android.sdk.common.SdkCommonCallbacks;
import com.ss.android.sdk.common.applog.AppLog;
import com.ss.android.sdk.common.activity.ActivityLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the MessageListener of its own handler; subclasses can widen addSupportedNames,
 * getAppName and handleCall.
 */
public class JsBridge implements WeakHandler.MessageListener {

    private static final String TAG = JsBridge.class.getSimpleName();

    /**
     * Shared by all instances; isBridgeUri checks only whether a host is present as a key, and the
     * Boolean values are not read in this class.
     */
    protected static Map<String, Boolean> allowedHosts = new ConcurrentHashMap<String, Boolean>();

    /**
     * Each reference may be cleared by the garbage collector at any time, so each get() result is
     * checked before use.
     */
    protected WeakReference<Context> contextRef;
    protected WeakReference<WebView> webViewRef;
    protected WeakReference<BridgeListener> listenerRef;
    protected WeakReference<AlertDialog> dialogRef;

    /**
     * Filled lazily on the first appInfo call and then reused by every later call.
     */
    private final JSONArray supportList = new JSONArray();
    /**
     * Set before the list is filled, so an exception while filling still marks it loaded and
     * filling is not retried.
     */
    private boolean supportListLoaded = false;

    /**
     * Codes for the two kinds of work that onMessage handles on the main thread.
     */
    protected static final int MSG_URI_HANDLE = 10;
    protected static final int MSG_JS_MESSAGE = 11;

    protected SdkAppData appData;
    protected Handler handler;

    static {
        allowedHosts.put("log_event", true);
        allowedHosts.put("download_app", true);
        allowedHosts.put("disable_swipe", true);
        allowedHosts.put("view_image_list", true);
        allowedHosts.put("close_current_page", true);
        allowedHosts.put("private", true);
        allowedHosts.put("dispatch_message", true);
    }

    public static boolean isApi17OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public JsBridge(SdkAppData appData, Context context) {
        this.appData = appData;
        contextRef = new WeakReference<Context>(context);
        // Bound to the main looper, so posted URIs and JS messages are handled on the UI thread
        // even when reportLocalEvent is called from a bridge thread.
        handler = new WeakHandler(Looper.getMainLooper(), this);
    }

    /**
     * Names reported in the appInfo supportList; an override must add its names before the first
     * appInfo call, because that list is built only once.
     */
    protected void addSupportedNames(List<String> names) {
        names.add("isAppInstalled");
        names.add("appInfo");
        names.add("open");
        names.add("close");
        names.add("gallery");
    }

    public void setWebView(WebView webView) {
        webViewRef = new WeakReference<WebView>(webView);
    }

    /**
     * Passing null clears the listener; the image paths then fall back to the context if it
     * implements BridgeListener.
     */
    public void setListener(BridgeListener listener) {
        listenerRef = null;
        if (listener != null) {
            listenerRef = new WeakReference<BridgeListener>(listener);
        }
    }

    /**
     * True only when the scheme matches and the host is an allowMap key. A URI with no host yields
     * a null key, which ConcurrentHashMap.containsKey rejects with a NullPointerException; the
     * catch below turns that into false.
     */
    public boolean isBridgeUri(Uri uri) {
        if (uri == null)
            return false;
        try {
            if (!"bytedance".equals(uri.getScheme()))
                return false;
            String host = uri.getHost();
            if (!allowedHosts.containsKey(host))
                return false;
            return true;
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Does nothing on API 17 or later; only on older platforms are URLs with the bridge prefix
     * forwarded to reportLocalEvent.
     */
    public void handleBytedanceUrl(String url) {
        if (isApi17OrLater())
            return;
        if (url != null && url.startsWith("bytedance://")) {
            reportLocalEvent(url);
        }
    }

    /**
     * Exposed to page script and possibly called off the UI thread, so it only validates the URL
     * and posts it as MSG_URI_HANDLE. It returns true when a message was posted, and false for
     * missing appData, an empty URL, a non-bridge URL or a parse failure.
     */
    @JavascriptInterface
    public boolean reportLocalEvent(String url) {
        Logger.debug(TAG, "reportLocalEvent: " + url);
        if (this.appData == null || StringUtils.isEmpty(url))
            return false;
        try {
            Uri uri = Uri.parse(url);
            if (isBridgeUri(uri)) {
                Message msg = handler.obtainMessage(MSG_URI_HANDLE);
                msg.obj = uri;
                handler.sendMessage(msg);
                return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }

    @Override
    public void onMessage(Message msg) {
        if (msg == null)
            return;
        // Exceptions from either handler are swallowed here so a malformed message cannot escape
        // into the looper.
        switch (msg.what) {
            case MSG_URI_HANDLE: {
                try {
                    Uri uri = null;
                    if (msg.obj instanceof Uri) {
                        uri = (Uri) msg.obj;
                    }
                    if (null != uri) {
                        handleUri(uri);
                    }
                } catch (Exception ex) {

                }
            }
            break;
            case MSG_JS_MESSAGE: {
                if (msg.obj instanceof JsMessage) {
                    try {
                        invokeFunc((JsMessage) msg.obj);
                    } catch (Exception ex) {

                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Exactly one branch runs per host, and each branch returns; hosts that pass isBridgeUri but
     * match no branch fall through with no effect.
     */
    public void handleUri(Uri uri) {
        try {
            String host = uri.getHost();
            if ("log_event".equals(host)) {
                String category = uri.getQueryParameter("category");
                String tag = uri.getQueryParameter("tag");
                String label = uri.getQueryParameter("label");
                // A missing or non-numeric value falls back to 0; for example value=abc makes
                // parseLong throw and the event is logged with 0.
                long value = 0;
                try {
                    value = Long.parseLong(uri.getQueryParameter("value"));
                } catch (Exception ex) {
                    value = 0;
                }
                long extValue = 0;
                try {
                    extValue = Long.parseLong(uri.getQueryParameter("ext_value"));
                } catch (Exception ex) {
                    extValue = 0;
                }
                AppLog.onEvent(contextRef.get(), category, tag, label, value, extValue, true, null);
                return;
            }
            if ("download_app".equals(host)) {
                String appName = uri.getQueryParameter("app_name");
                String appUrl = uri.getQueryParameter("download_url");
                // The download starts only when the WebView's current page passes isDownloadPage;
                // otherwise the request is silently dropped.
                if (isDownloadPage())
                    AppUtil.downloadUrl(appUrl, appName, contextRef.get(), true);
                return;
            }
            if ("disable_swipe".equals(host)) {
                Context ctx = contextRef != null ? contextRef.get() : null;
                if (ctx instanceof SwipeBackActivity)
                    ((SwipeBackActivity) ctx).disableSwipeBack();
                return;
            }
            if ("view_image_list".equals(host)) {
                try {
                    // Prefers the explicit listener and falls back to the context when it
                    // implements BridgeListener; with neither, nothing is shown.
                    BridgeListener listener = listenerRef != null ? listenerRef.get() : null;
                    if (listener == null) {
                        Context ctx = contextRef != null ? contextRef.get() : null;
                        if (ctx instanceof BridgeListener)
                            listener = (BridgeListener) ctx;
                    }
                    if (listener != null) {
                        List<ImageItem> list = new ArrayList<ImageItem>();
                        int index = parseImageList(uri, list);
                        // An empty list, from a missing or unparsable data parameter, shows
                        // nothing.
                        if (!list.isEmpty()) {
                            listener.showImages(list, index);
                        }
                    }
                } catch (Exception ex) {

                }
                return;
            }
            if ("close_current_page".equals(host)) {
                Context ctx = contextRef.get();
                if (ctx != null && ctx instanceof Activity) {
                    ((Activity) ctx).finish();
                }
                return;
            }
            // Both hosts are handed on as the full URL string, since handleDispatchUrl matches on
            // whole-URL prefixes.
            if ("private".equals(host) || "dispatch_message".equals(host)) {
                handleDispatchUrl(uri.toString());
                return;
            }
        } catch (Exception ex) {
            Logger.warn(TAG, "handleUri exception: " + ex);
        }
    }

    /**
     * One 8192-byte buffer shared by every instance; all use of it sits inside a synchronized
     * block on the array itself.
     */
    static final byte[] inflateBuffer = new byte[8192];

    /**
     * Decodes the data parameter as URL-safe base64, zlib-inflates it, reads it as a UTF-8 JSON
     * array and turns each element into an ImageItem; the start index comes from the index
     * parameter. It returns 0 when list is null, data is empty or any step throws, and items added
     * before an exception stay in list.
     */
    protected int parseImageList(Uri uri, List<ImageItem> list) {
        int index = 0;
        if (list == null)
            return index;
        try {
            String data = uri.getQueryParameter("data");
            if (StringUtils.isEmpty(data))
                return index;
            byte[] input = Base64.decode(data, Base64.URL_SAFE);
            Inflater decompressor = new Inflater();
            decompressor.setInput(input);
            String imageObjects = null;
            synchronized (inflateBuffer) {
                int count;
                try {
                    count = decompressor.inflate(inflateBuffer);
                } finally {
                    // end() releases the inflater's native resources whether or not inflate
                    // throws.
                    decompressor.end();
                }
                // Inflated output must be 1 to 8191 bytes; a result that fills all 8192 bytes is
                // treated as possibly incomplete and rejected.
                if (count <= 0 || count >= inflateBuffer.length)
                    return index;
                imageObjects = new String(inflateBuffer, 0, count, "UTF-8");
            }
            JSONArray array = new JSONArray(imageObjects);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                ImageItem item = ImageItem.fromJson(array.getJSONObject(i), false);
                list.add(item);
            }
            data = uri.getQueryParameter("index");
            if (!StringUtils.isEmpty(data)) {
                index = Integer.parseInt(data);
            }
        } catch (Exception ex) {
            Logger.warn(TAG, "view_image_list exception: " + ex);
        }
        return index;
    }

    /**
     * Lifecycle hooks that do nothing here; subclasses can override them.
     */
    public void onResume() {

    }

    public void onPause() {

    }

    public void onDestroy() {

    }

    /**
     * Asks the user whether origin may use geolocation. The answer goes to callback: Allow calls
     * invoke(origin, true, true), so the grant is also retained, and Disallow calls invoke(origin,
     * false, false). Any prompt still showing is dismissed first, and nothing is shown for an
     * empty origin, a null callback or a non-Activity context.
     */
    public void showGeolocationPrompt(String origin, final GeolocationPermissions.Callback callback) {
        if (StringUtils.isEmpty(origin) || callback == null)
            return;
        final Activity activity = getActivity();
        if (activity == null)
            return;
        AlertDialog dialog = dialogRef != null ? dialogRef.get() : null;
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // appData supplies the builder, so dialog styling is decided outside this class.
        AlertDialog.Builder builder = appData.createAlertDialogBuilder(activity);
        builder.setTitle(ResourceFinder.getInstance().getIdentifier("string", "geo_dlg_title"));
        // Resource ids are looked up by name at run time, and the message string is formatted with
        // the origin as its argument.
        builder.setMessage(activity.getString(
                ResourceFinder.getInstance().getIdentifier("string", "geo_dlg_message"),
                new Object[] { origin }));
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    callback.invoke(origin, false, false);
                    dialog.dismiss();
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    callback.invoke(origin, true, true);
                    dialog.dismiss();
                }
            }
        };
        builder.setNegativeButton(ResourceFinder.getInstance().getIdentifier("string", "geo_dlg_disallow"),
                onClickListener);
        builder.setPositiveButton(ResourceFinder.getInstance().getIdentifier("string", "geo_dlg_allow"),
                onClickListener);
        // Not cancelable, so the dialog cannot be dismissed without one of the two buttons
        // answering the callback.
        builder.setCancelable(false);
        dialog = builder.show();
        // Kept only weakly so hideGeolocationPrompt, or the next prompt, can dismiss it.
        dialogRef = new WeakReference<AlertDialog>(dialog);
    }

    public void hideGeolocationPrompt() {
        AlertDialog dialog = dialogRef != null ? dialogRef.get() : null;
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    protected WebView getWebView() {
        return webViewRef != null ? webViewRef.get() : null;
    }

    /**
     * Returns null unless the context is still alive and is an Activity.
     */
    protected Activity getActivity() {
        Context context = contextRef != null ? contextRef.get() : null;
        if (context == null)
            return null;
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Serialises msg into a javascript: URL that calls the page-side handler function. Within this
     * class it is reached only from onMessage, so loadUrl runs on the main looper.
     */
    private void sendMessageToJs(JSONObject msg) {
        if (msg == null)
            return;
        WebView webView = getWebView();
        if (webView != null) {
            String js = "javascript:ToutiaoJSBridge._handleMessageFromToutiao(" + msg.toString()
                    + ")";
            webView.loadUrl(js);
            if (Logger.isDebugEnabled()) {
                Logger.verbose(TAG, "js_msg " + js);
            }
        }
    }

    /**
     * Handles a two-step protocol. The exact dispatch_message URL asks the page to push its queue
     * by calling its fetch function. The page replies with a private/setresult URL that carries
     * the function name, an '&' and a payload. For example, the private prefix followed by
     * SCENE_FETCHQUEUE&abc gives func SCENE_FETCHQUEUE and params abc, which go to
     * handleMessageQueue. Any other URL under either host is ignored.
     */
    public void handleDispatchUrl(String url) {
        if (url == null)
            return;
        if (!url.startsWith("bytedance://"))
            return;
        String prefix = "bytedance://dispatch_message/";
        String prefixPrivate = "bytedance://private/setresult/";
        try {
            // Only an exact match counts; a dispatch_message URL with anything after the slash
            // does nothing.
            if (url.equals(prefix)) {
                WebView webView = getWebView();
                if (webView != null) {
                    String js = "javascript:ToutiaoJSBridge._fetchQueue()";
                    webView.loadUrl(js);
                }
                return;
            }
            if (url.startsWith(prefixPrivate)) {
                int start = prefixPrivate.length();
                // The '&' ends the function name; without one, or with an empty payload, nothing
                // is processed.
                int end = url.indexOf('&', start);
                if (end > 0) {
                    String func = url.substring(start, end);
                    String params = url.substring(end + 1);
                    if (func.equals("SCENE_FETCHQUEUE")) {
                        if (params.length() > 0) {
                            handleMessageQueue(params);
                            return;
                        }
                    }
                }
                return;
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Only messages of type "call" are acted on. A callback is sent only when handleCall returns
     * true and the message has a non-empty callback id. copyToClipboard and download_app are
     * handled after that step and never produce a callback of their own.
     */
    private void invokeFunc(JsMessage jsMsg) throws JSONException {
        if (!"call".equals(jsMsg.type))
            return;
        // the result fields go into an object of their own
        JSONObject result = new JSONObject();
        boolean hasResult = handleCall(jsMsg, result);
        if (hasResult && !StringUtils.isEmpty(jsMsg.callbackId)) {
            sendCallback(jsMsg.callbackId, result);
        }
        if ("copyToClipboard".equals(jsMsg.func)) {
            copyToClipboard(jsMsg.params);
        } else if ("download_app".equals(jsMsg.func)) {
            String appName = jsMsg.params.optString("app_name");
            String appUrl = jsMsg.params.optString("download_url");
            if (isDownloadPage())
                AppUtil.downloadUrl(appUrl, appName, contextRef.get(), true);
        }
    }

    /** A download is taken only from a page whose host is on the download white list. */
    private boolean isDownloadPage() {
        WebView webView = getWebView();
        // With no WebView or an empty current URL the answer is false before appData is consulted.
        String url = webView != null ? webView.getUrl() : null;
        return !StringUtils.isEmpty(url) && appData.isDownloadAllowed(url);
    }

    /**
     * Shows the toast and copies only when the params contain a content key; the clip label is
     * fixed.
     */
    private void copyToClipboard(JSONObject params) {
        if (params.has("content")) {
            ToastUtils.showToast(contextRef.get(), ResourceFinder.getInstance().getIdentifier("string", "game_record_clipboard"));
            ClipboardUtils.copyText(contextRef.get(), "copyToClipboard", params.optString("content"));
        }
    }

    /**
     * Builds an envelope with __msg_type "callback", __callback_id set to id and, when params is
     * not null, __params set to params; the page matches it to its pending call by id. Exceptions
     * are swallowed, so a failed send is silent.
     */
    protected void sendCallback(String id, JSONObject params) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("__msg_type", "callback");
            msg.put("__callback_id", id);
            if (params != null) {
                msg.put("__params", params);
            }
            sendMessageToJs(msg);
        } catch (Exception ex) {

        }
    }

    /**
     * Fills result and returns whether it should be sent back to the page. close and unknown
     * functions return false, so no callback is sent. open and gallery always report code 1, even
     * when openScheme or handleGallery ends up doing nothing.
     */
    protected boolean handleCall(JsMessage jsMsg, JSONObject result) throws JSONException {
        String func = jsMsg.func;
        JSONObject params = jsMsg.params;
        if ("isAppInstalled".equals(func)) {
            return isAppInstalled(params, result);
        }
        if ("appInfo".equals(func)) {
            return getAppInfo(result);
        }
        if ("close".equals(func)) {
            Context ctx = contextRef != null ? contextRef.get() : null;
            if (ctx instanceof BrowserActivity) {
                ((BrowserActivity) ctx).finish();
            }
            return false;
        }
        if ("open".equals(func)) {
            openScheme(jsMsg.params);
            result.put("code", 1);
            return true;
        }
        if ("gallery".equals(func)) {
            result.put("code", 1);
            handleGallery(params, result);
            return true;
        }
        return false;
    }

    /**
     * Decodes the base64 queue into a string using the platform default charset and parses it as a
     * JSON array. Each element becomes one MSG_JS_MESSAGE, posted in array order. Elements with an
     * empty type or func are skipped. An element without __msg_type makes getString throw, which
     * abandons that element and every one after it.
     */
    private void handleMessageQueue(String queue) {
        try {
            String json = new String(Base64.decode(queue, Base64.NO_WRAP));
            if (Logger.isDebugEnabled()) {
                Logger.debug(TAG, json);
            }
            JSONArray array = new JSONArray(json);
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = array.getJSONObject(i);
                JsMessage jsMsg = new JsMessage();
                jsMsg.type = obj.getString("__msg_type");
                // The null fallback leaves callbackId null when the key is absent, so invokeFunc
                // sends no callback for that message.
                jsMsg.callbackId = obj.optString("__callback_id", null);
                jsMsg.func = obj.optString("func");
                jsMsg.params = obj.optJSONObject("params");
                if (StringUtils.isEmpty(jsMsg.type) || StringUtils.isEmpty(jsMsg.func))
                    continue;
                Message msg = handler.obtainMessage(MSG_JS_MESSAGE);
                msg.obj = jsMsg;
                handler.sendMessage(msg);
            }
        } catch (Exception ex) {
            // The raw queue text is logged only when debug logging is on.
            if (Logger.isDebugEnabled()) {
                Logger.warn(TAG, "failed to parse jsbridge msg queue " + queue);
            } else {
                Logger.warn(TAG, "failed to parse jsbridge msg queue");
            }
        }
    }

    /**
     * Reports installed as 1, 0 or -1. It stays -1 when params are null, the context is gone or
     * neither pkg_name nor open_url is given. Otherwise it is 1 if the package is installed. If
     * not, and open_url is present, it is 1 when some app can handle a VIEW intent for that URL.
     * Example: package absent gives 0, then an open_url that resolves gives 1.
     */
    private boolean isAppInstalled(JSONObject params, JSONObject result) throws JSONException {
        int ret = -1;
        if (params == null) {
            result.put("installed", ret);
            return true;
        }
        String pkgName = params.optString("pkg_name");
        String openUrl = params.optString("open_url");
        Context ctx = contextRef != null ? contextRef.get() : null;
        if (ctx != null) {
            if (!StringUtils.isEmpty(pkgName)) {
                ret = AppUtils.isPackageInstalled(ctx, pkgName) ? 1 : 0;
            }
            // Also runs when pkg_name is empty, with ret still -1, so open_url alone can decide
            // the answer.
            if (ret != 1 && !StringUtils.isEmpty(openUrl)) {
                // try using deep link instead of pkgName
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(openUrl));
                ret = AppUtils.canHandleIntent(ctx, intent) ? 1 : 0;
            }
        }
        result.put("installed", ret);
        return true;
    }

    /**
     * Always returns true. The supportList array is built once from addSupportedNames and then
     * shared. The app name comes from getAppName, falling back to the common callbacks when that
     * is empty.
     */
    private boolean getAppInfo(JSONObject result) throws JSONException {
        if (!supportListLoaded) {
            supportListLoaded = true;
            List<String> list = new ArrayList<String>();
            addSupportedNames(list);
            try {
                for (String name : list) {
                    supportList.put(name);
                }
            } catch (Exception ex) {

            }
        }
        SdkCommonCallbacks commonContext = appData.getCommonContext();
        String appName = getAppName();
        if (StringUtils.isEmpty(appName))
            appName = commonContext.getAppName();
        result.put("appName", appName);
        result.put("appVersion", commonContext.getVersionName());
        result.put("versionCode", commonContext.getVersionCode());
        result.put("netType", NetworkUtils.getNetworkTypeName(commonContext.getContext()));
        result.put("supportList", supportList);
        return true;
    }

    /**
     * Returns null here so getAppInfo uses the common callbacks' name; subclasses may override.
     */
    protected String getAppName() {
        return null;
    }

    /**
     * Accepts two input shapes. The first is image_list, an array of JSON image objects kept only
     * when isValid. If that yields nothing, images is read as an array of URL strings kept only
     * when they are http URLs. An out-of-range index is reset to 0; for example index 5 with 3
     * images shows the first one.
     */
    private void handleGallery(JSONObject params, JSONObject result) {
        try {
            BridgeListener listener = listenerRef != null ? listenerRef.get() : null;
            if (listener == null) {
                Context ctx = contextRef != null ? contextRef.get() : null;
                if (ctx instanceof BridgeListener)
                    listener = (BridgeListener) ctx;
            }
            if (listener == null) {
                return;
            }
            int index = params.optInt("index", 0);
            List<ImageItem> list = new ArrayList<ImageItem>();
            JSONArray array = params.optJSONArray("image_list");
            if (array != null && array.length() > 0) {
                for (int i = 0, size = array.length(); i < size; i++) {
                    ImageItem item = ImageItem.fromJson(array.getJSONObject(i), false);
                    if (item.isValid()) {
                        list.add(item);
                    }
                }
            }
            // Reset so the images array is read only when image_list produced no valid item.
            array = null;
            if (list.isEmpty()) {
                array = params.optJSONArray("images");
            }
            if (array != null && array.length() > 0) {
                for (int i = 0, size = array.length(); i < size; i++) {
                    String url = array.getString(i);
                    if (AppUtil.isHttpUrl(url)) {
                        ImageItem item = new ImageItem(url, null);
                        list.add(item);
                    }
                }
            }
            if (index < 0 || index >= list.size())
                index = 0;
            if (!list.isEmpty()) {
                listener.showImages(list, index);
            }
        } catch (Exception ex) {

        }
    }

    private void openScheme(JSONObject params) {
        try {
            Context ctx = contextRef != null ? contextRef.get() : null;
            Activity activity = ctx instanceof Activity ? (Activity) ctx : null;
            if (activity == null)
                return;
            if (activity instanceof ActivityLogger) {
                if (!((ActivityLogger) activity).isActive()) {
                    return;
                }
            }
            String type = params.optString("type");
            if (StringUtils.isEmpty(type))
                return;
            // types that carry their own scheme are rejected
            if (type.indexOf(':') >= 0)
                return;
            String uriPrefix = new StringBuilder().append("sslocal://").append(type).toString();
            UrlBuilder builder = new UrlBuilder(uriPrefix);
            JSONObject args = params.optJSONObject("args");
            if (args != null && args.length() > 0) {
                Iterator<String> keys = args.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = args.get(key);
                    if (value instanceof Integer) {
                        builder.addParam(key, ((Integer) value).intValue());
                    } else if (value instanceof Long) {
                        builder.addParam(key, ((Long) value).longValue());
                    } else if (value instanceof Double) {
                        builder.addParam(key, ((Double) value).doubleValue());
                    } else if (value instanceof String) {
                        builder.addParam(key, (String) value);
                    }
                }
            }
            String scheme = builder.build();
            if (Logger.isDebugEnabled()) {
                Logger.verbose(TAG, "js open: " + scheme);
            }
            ActivityUtils.openActivity(activity, scheme, null, BrowserActivity.class);
        } catch (Exception ex) {

        }
    }

    /**
     * One queue entry, filled from the keys __msg_type, __callback_id, func and params; callbackId
     * and params may be null.
     */
    protected static class JsMessage {
        public String type;
        public String callbackId;
        public String func;
        public JSONObject params;
    }
}
