/*
 * Hosts a web page inside a fragment. onCreateView finds the progress bar, web view and fullscreen
 * frame, and it must run before onActivityCreated, which creates the JS bridge, sets up cookies,
 * settings and clients, and loads the URL taken from the arguments. WebClient routes navigation by
 * scheme and hands resource loads to the bridge. ChromeClient drives the progress bar, page title,
 * fullscreen video, console messages and geolocation prompts. The bridge calls back through
 * showImages, which builds an image viewer on first use; onDestroy tears it down. Lifecycle
 * methods pause and resume the web view, and a delayed handler message blocks network loads once
 * the fragment has stayed in the background for two minutes.
 */
package com.ss.android.sdk.article.base.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ss.android.download.util.AppUtils;
import com.ss.android.download.util.CancelToken;
import com.ss.android.download.util.Logger;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.WeakHandler;
import com.ss.android.download.util.WebViewHelper;
import com.ss.android.sdk.article.base.ImageResolver;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.activity.BaseThemeActivity;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.article.base.util.ActivityUtils;
import com.ss.android.sdk.article.base.util.ImageItem;
import com.ss.android.sdk.article.base.download.AppUtil;
import com.ss.android.sdk.article.base.web.support.BaseWebChromeClient;
import com.ss.android.sdk.article.base.web.support.WebViewConfigurator;
import com.ss.android.sdk.common.applog.AppLog;
import com.ss.android.sdk.common.ui.view.FullscreenVideoFrame;
import com.ss.android.task.lifecycle.BaseFragment;

import java.util.List;

/**
 * Implements the bridge listener so the JS bridge can open images here, and the weak-handler
 * listener so delayed messages arrive in onMessage.
 */
public class BrowserFragment extends BaseFragment implements WeakHandler.MessageListener, BridgeListener {

    /**
     * Shared SDK settings, read in onActivityCreated; they supply the bridge, the user agent,
     * night mode, the HTML-video switch and the URL interception rule.
     */
    private SdkAppData appConfig;
    Context context;
    /**
     * Kept from onShowCustomView so that onHideCustomView can tell the web view its fullscreen
     * view has been removed.
     */
    WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Starts as true but is overwritten in onActivityCreated from the HTML-video setting; while
     * false, fullscreen requests from the page are ignored.
     */
    private boolean customViewEnabled = true;
    protected JsBridge jsBridge;
    /**
     * Becomes true once the web view records a history entry; after that, dismissing the download
     * dialog never finishes the activity.
     */
    boolean historyUpdated = false;
    ImageLoader imageLoader;
    protected boolean nightMode = false;
    ChromeClient chromeClient;

    /**
     * When true, the host activity is closed after the download dialog is dismissed, or when no
     * dialog appears, provided no history entry was recorded.
     */
    public void setFinishOnDismiss(boolean finishActivity) {
        finishOnDismiss = finishActivity;
    }

    /**
     * Routes page navigation and reports page start, finish and errors back to the enclosing
     * fragment.
     */
    public class WebClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            if (Logger.isDebugEnabled()) {
                Logger.debug(TAG, "onLoadResource " + url);
            }
            // The field is copied to a local before the null check; exceptions from the bridge are
            // ignored so that resource loading goes on.
            JsBridge jsBridge = BrowserFragment.this.jsBridge;
            if (jsBridge != null) {
                try {
                    jsBridge.handleDispatchUrl(url);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Logger.isDebugEnabled()) {
                Logger.debug(TAG, "shouldOverrideUrlLoading " + url);
            }
            // For http(s) URLs the decision goes to the overridable shouldOverrideUrl hook; its
            // default returns false, so the web view loads the link itself.
            if (AppUtil.isHttpUrl(url)) {
                return shouldOverrideUrl(view, url);
            } else {
                try {
                    Uri uri = Uri.parse(url);
                    // Returning true tells the web view the URL was handled here and must not be
                    // loaded; returning false lets it load normally.
                    String scheme = uri.getScheme().toLowerCase();
                    if (TextUtils.isEmpty(scheme)) {
                        return false;
                    } else if ("about".equals(scheme)) {
                        return false;
                    } else if ("bytedance".equals(scheme)) {
                        if (BrowserFragment.this.jsBridge != null &&
                                BrowserFragment.this.jsBridge.isBridgeUri(uri)) {
                            try {
                                BrowserFragment.this.jsBridge.handleUri(uri);
                                return true;
                            } catch (Exception e) {
                                Logger.warn(TAG, "TTAndroidObj handleUri exception: " + e);
                                return true;
                            }
                        }
                        handleSchemeUri(uri, view);
                        return true;
                    } else if ("http".equals(scheme) || "https".equals(scheme)) {
                        return false;
                    } else if (appConfig.isInterceptUrl(url)) {
                        return true;
                    } else {
                        // Local schemes are first rewritten by resolveLocalUrl; then they, like
                        // every other remaining scheme, open in a new BrowserActivity.
                        if ("sslocal".equals(scheme) || "localsdk".equals(scheme)) {
                            url = ActivityUtils.resolveLocalUrl(url);
                        }
                        openInBrowser(url);
                        return true;
                    }
                } catch (Exception e) {
                    // Any exception during parsing or handling is logged, and the method falls
                    // through to false, so the web view tries the URL itself.
                    Logger.warn(TAG, "view url " + url + " exception: " + e);
                }
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            Logger.error(TAG, "errorCode: " + errorCode + " description: " + description
                    + "failingUrl: " + failingUrl);
            // The hide is scheduled here as well because a failed load may never report 100%
            // progress.
            BrowserFragment.this.scheduleProgressHide();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes the web view abort every page that has a certificate error instead
            // of proceeding.
            handler.cancel();
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (Logger.isDebugEnabled()) {
                Logger.verbose(TAG, "doUpdateVisitedHistory " + view.getUrl() + " " + url + " " + isReload);
            }
            super.doUpdateVisitedHistory(view, url, isReload);
            // Setting the flag stops a later download-dialog dismissal from finishing the
            // activity.
            BrowserFragment.this.historyUpdated = true;
            updateHistory(view, "updateHistory");
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            if (Logger.isDebugEnabled()) {
                Logger.verbose(TAG, "onPageFinished " + url);
            }
            // onLoadStarted and onLoadFinished are empty hooks here; subclasses override them to
            // react to page loads.
            BrowserFragment.this.onLoadFinished();
            super.onPageFinished(webView, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            if (Logger.isDebugEnabled()) {
                Logger.verbose(TAG, "onPageStarted " + url);
            }
            BrowserFragment.this.onLoadStarted();
        }

    }

    /**
     * Chrome-side callbacks: progress, title, fullscreen video, console messages and geolocation
     * prompts.
     */
    class ChromeClient extends BaseWebChromeClient {
        ChromeClient() {
            super(BrowserFragment.this);
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            // Every update shows the bar and cancels any pending hide. Reaching 100 schedules the
            // hide for 500 ms later, and an update that arrives in between cancels it again.
            BrowserFragment.this.setProgress(newProgress);
            if (newProgress >= 100) {
                BrowserFragment.this.scheduleProgressHide();
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The page title replaces the activity title only when the arguments asked for it and
            // the title is non-empty.
            if (useWebviewTitle && getActivity() != null && !StringUtils.isEmpty(title)) {
                getActivity().setTitle(title);
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (!customViewEnabled) {
                return;
            }
            // If a view already exists then immediately terminate the new one
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // The title bar is hidden only for BaseThemeActivity hosts, and onHideCustomView shows
            // it again under the same check.
            if (BrowserFragment.this.getActivity() != null && BrowserFragment.this.getActivity() instanceof BaseThemeActivity) {
                ((BaseThemeActivity)BrowserFragment.this.getActivity()).hideTitleBar();
            }
        
            // A non-null customView is what marks fullscreen as active; it is cleared in
            // onHideCustomView, which lets the next request through.
            customViewCallback = callback;
            fullscreenContainer.addView(view);
            customView = view;
            fullscreenContainer.setVisibility(View.VISIBLE);
            fullscreenContainer.requestFocus();
        }

        @Override
        public void onHideCustomView() {
            if (customView == null) {
                // Custom view is already gone.
                customViewCallback = null;
                return;
            }
            if (BrowserFragment.this.getActivity() != null && BrowserFragment.this.getActivity() instanceof BaseThemeActivity) {
                ((BaseThemeActivity)BrowserFragment.this.getActivity()).showTitleBar();
            }

            // The container is hidden and emptied before the callback runs, so the frame holds no
            // stale view when the web view takes its content back.
            fullscreenContainer.setVisibility(View.GONE);
            fullscreenContainer.removeView(customView);
            customView = null;
            // Notify the custom view callback that we have hidden the custom view
            customViewCallback.onCustomViewHidden();
        }

        @Override
        public void onConsoleMessage(String message, int line, String sourceId) {
            if (Logger.isDebugEnabled()) {
                Logger.debug(TAG, message + " -- line " + line);
            }
            // Console output also serves as a bridge channel: each message goes to the bridge's
            // URL handler, and any failure is ignored.
            try {
                JsBridge jsBridge = BrowserFragment.this.jsBridge;
                if (jsBridge != null) {
                    jsBridge.handleBytedanceUrl(message);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Geolocation prompts are delegated entirely to the bridge; without a bridge, the
            // prompt is never answered.
            JsBridge jsBridge = BrowserFragment.this.jsBridge;
            if (jsBridge != null) {
                jsBridge.showGeolocationPrompt(origin, callback);
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            JsBridge jsBridge = BrowserFragment.this.jsBridge;
            if (jsBridge != null) {
                jsBridge.hideGeolocationPrompt();
            }
        }
    }

    /**
     * Read from the arguments; only when it is true does updateBackgroundColor switch to the night
     * color.
     */
    protected boolean useDayNight = false;
    protected String url;
    boolean useWebviewTitle = false;

    private static final String TAG = "BrowserFragment";
    /**
     * Assigned in onCreateView; onActivityCreated configures it and loads the page, and most other
     * methods assume it is non-null.
     */
    public WebView webView;
    private Resources resources;
    ImageViewerDialog imageViewer;
    ProgressBar progressBar;
    private boolean finishOnDismiss = false;
    Handler handler;
    /**
     * Hides the progress bar; it is created in onActivityCreated and posted and cancelled through
     * handler.
     */
    Runnable progressHideTask;
    /**
     * Posted in onPause with a 120000 ms (two minute) delay and removed in onResume; if it fires
     * while the fragment is still not resumed, network loads are blocked.
     */
    private static final int MSG_BLOCK_NETWORK = 10011;
    private static final long BLOCK_NETWORK_DELAY = 120000L;
    FullscreenVideoFrame fullscreenContainer;
    View customView;
    CancelToken cancelToken;
    final long progressHideDelay = 3000L;

    /**
     * True only while the view exists and the fragment has not been destroyed.
     */
    public boolean isActive() {
        return isViewReady() && !destroyed;
    }

    /**
     * Resolves the layout by name at runtime through ResourceFinder instead of a generated
     * resource constant.
     */
    public int getLayoutId() {
        return ResourceFinder.getInstance().getIdentifier("layout", "browser_fragment");
    }

    private void showDownloadDialog(final String url, String userAgent, String contentDisposition,
            String mimeType, long contentLength) {
        // If the package with that name is installed, the download is dropped without a dialog,
        // and the activity is not finished.
        if (AppUtils.isPackageInstalled(getActivity(), "com.ss.android.article.news")) {
            return;
        }
        try {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // A null result means no dialog was shown, so the activity is finished right away
            // under the same conditions that apply on dismiss.
            AlertDialog dialog = AppUtil.showDownloadConfirmDialog(activity,
                    appConfig, url, userAgent, contentDisposition, mimeType, contentLength);
            if (dialog != null) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (finishOnDismiss && !historyUpdated && !activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                });
            } else if (finishOnDismiss && !historyUpdated && !activity.isFinishing()) {
                activity.finish();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Empty hook for subclasses; it receives non-bridge URIs of the custom scheme.
     */
    protected void handleSchemeUri(Uri uri, WebView view) {

    }

    /**
     * Hook for http(s) navigation; returning true stops the web view from loading the URL.
     */
    protected boolean shouldOverrideUrl(WebView view, String url) {
        return false;
    }

    /**
     * Logs the web view's back/forward list with the given label.
     */
    static void updateHistory(WebView webView, String extra) {
        AppUtil.logBackForwardList(webView, TAG, extra);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler and the hide task are created first because progress callbacks from the web
        // view use them.
        handler = new WeakHandler(this);
        progressHideTask = new Runnable() {
            @Override
            public void run() {
                BrowserFragment.this.hideProgress();
            }
        };
        context = getActivity();
        appConfig = SdkAppData.getInstance();
        resources = context.getResources();
        customViewEnabled = appConfig.isAllowHtmlVideo();

        // The bridge is created only when it is still null, so a subclass may supply one
        // beforehand. It gets this fragment as listener for showImages, and it gets the web view.
        if (jsBridge == null) {
            jsBridge = appConfig.createJsBridge(context);
            jsBridge.setListener(this);
            jsBridge.setWebView(webView);
        }
        // Without arguments, url stays empty and every flag stays false.
        Bundle bundle = getArguments();
        String url = "";
        String referer = null;
        boolean noHwAcceleration = false;
        if (bundle != null) {
            noHwAcceleration = bundle.getBoolean("bundle_no_hw_acceleration", false);
            url = bundle.getString("bundle_url");
            if (url == null) {
                url = "";
            }
            useDayNight = bundle.getBoolean("bundle_use_day_night", false);
            referer = bundle.getString("referer");
            useWebviewTitle = bundle.getBoolean("bundle_user_webview_title", false);
        }

        // Hardware acceleration is turned off if either the arguments or the offline-support
        // setting asks for it: with the argument false and offline true, noHwAcceleration becomes
        // true and acceleration is disabled.
        if (!noHwAcceleration) {
            noHwAcceleration = appConfig.isOfflineSupported();
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Empty hook that lets subclasses set cookies before the first load.
        configureCookies(cookieManager);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimeType, long contentLength) {
                showDownloadDialog(url, userAgent, contentDisposition, mimeType, contentLength);
            }
        });
        WebViewConfigurator.with(getActivity()).setHardwareAccelerated(!noHwAcceleration).apply(webView);
        appConfig.applyUserAgent(webView);
        webView.setWebViewClient(new WebClient());

        chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);

        WebSettings settings = webView.getSettings();
        // On Lollipop and later, HTTP subresources on HTTPS pages are never loaded.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // The bridge is exposed to page scripts as a JavaScript object only when the bridge
        // reports API 17 or later.
        if (JsBridge.isApi17OrLater()) {
            webView.addJavascriptInterface(jsBridge, "TTAndroidObject");
        }
        // The final user agent, read after applyUserAgent, is reported to AppLog.
        final String userAgent = webView.getSettings().getUserAgentString();
        if (!StringUtils.isEmpty(userAgent)) {
            AppLog.updateUserAgent(userAgent);
        }

        if (getActivity() instanceof BrowserActivity) {
            ((BrowserActivity) getActivity()).setCustomUserAgent();
        }

        // The field keeps the URL from the arguments; the referer from the arguments is passed
        // along with the load.
        this.url = url;
        AppUtil.loadUrl(url, webView, referer, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chrome client exists only after onActivityCreated, hence the null check before
        // results are forwarded.
        if (chromeClient != null) {
            chromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        // Network loads are re-enabled and the pending block message removed first, so a return
        // within two minutes never leaves loads blocked.
        if (webView != null) {
            webView.getSettings().setBlockNetworkLoads(false);
            if (handler != null) {
                handler.removeMessages(MSG_BLOCK_NETWORK);
            }
        }
        super.onResume();
        WebViewHelper.resumeWebView(webView);
        if (imageLoader != null) {
            imageLoader.resume();
        }
        // Colors are refreshed on every resume, so a night-mode change made while paused takes
        // effect.
        updateBackgroundColor();
        if (jsBridge != null) {
            jsBridge.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        WebViewHelper.pauseWebView(webView);
        BrowserHelper.onPause(getActivity(), webView);
        // The block is scheduled only when the activity is not finishing, that is, when it is
        // merely going to the background.
        if (handler != null && activity != null && !activity.isFinishing()) {
            handler.sendEmptyMessageDelayed(MSG_BLOCK_NETWORK, BLOCK_NETWORK_DELAY);
        }
        if (jsBridge != null) {
            jsBridge.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The image loader is paused on stop and resumed in onResume.
        if (imageLoader != null) {
            imageLoader.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is stopped and its cancel token cancelled so that pending image work ends;
        // the viewer reference is dropped too.
        if (imageLoader != null) {
            imageLoader.stop();
            imageLoader = null;
        }
        if (cancelToken != null) {
            cancelToken.cancel();
            cancelToken = null;
        }
        imageViewer = null;
        if (jsBridge != null) {
            jsBridge.onDestroy();
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case MSG_BLOCK_NETWORK:
                // The check runs again at fire time, and the block applies only if the fragment is
                // still not resumed.
                if (!isResumedState() && webView != null) {
                    webView.getSettings().setBlockNetworkLoads(true);
                }
                break;
        }
    }

    /**
     * Acts as a toggle: while loading it stops the page, otherwise it reloads. loading is true
     * from the first progress update until hideProgress runs.
     */
    public void reloadPage() {
        if(loading){
            webView.stopLoading();
        }else{
            webView.reload();
        }
    }

    protected void updateBackgroundColor() {
        // The day color is applied first and stays unless useDayNight is set; nightMode is
        // refreshed in either case.
        webView.setBackgroundColor(resources.getColor(
                ResourceFinder.getInstance().getIdentifier("color", "browser_fragment_bg")));
        nightMode = appConfig.isNightMode();
        if (!useDayNight) {
            return;
        }
        if (nightMode) {
            webView.setBackgroundColor(resources.getColor(
                    ResourceFinder.getInstance().getIdentifier("color", "browser_fragment_bg_night")));
        } else {
            webView.setBackgroundColor(resources.getColor(
                    ResourceFinder.getInstance().getIdentifier("color", "browser_fragment_bg")));
        }
    }

    /**
     * Set by setProgress and cleared by hideProgress; reloadPage uses it to choose between stop
     * and reload.
     */
    public boolean loading = false;

    public void setProgress(int newProgress) {
        // loading is set even when there is no progress bar, so reloadPage still sees the page as
        // loading.
        loading = true;
        if (progressBar == null) {
            return;
        }
        progressBar.setProgress(newProgress);
        // 取消定时隐藏
        handler.removeCallbacks(progressHideTask);
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        loading = false;
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts the 500 ms timer, so a burst of calls hides the bar only once, 500 ms after the
     * last call.
     */
    public void scheduleProgressHide() {
        handler.removeCallbacks(progressHideTask);
        handler.postDelayed(progressHideTask, 500);
    }

    /**
     * Opens the URL in a new BrowserActivity rather than an external app; failures are only
     * logged.
     */
    protected void openInBrowser(String url) {
        try {
            AppUtil.openActivity(getActivity(), url, null, BrowserActivity.class);
        } catch (Exception e) {
            Logger.warn("TAG", "action view " + url + " exception: " + e);
        }
    }

    public void onLoadFinished() {
    }

    public void onLoadStarted() {
    }

    /**
     * Empty hook, called from onActivityCreated after cookies have been enabled.
     */
    protected void configureCookies(CookieManager cm) {
    }

    @Override
    public void showImages(List<ImageItem> items, int position) {
        // Does nothing for a null or empty list, or before the view is ready; a second call while
        // the viewer is showing is also ignored.
        if (items == null || items.isEmpty() || !isViewReady()) {
            return;
        }
            if (imageViewer != null && imageViewer.isShowing()) {
                return;
            }
            // The cancel token, resolver, viewer and loader are built together on first use and
            // reused afterwards; onDestroy cancels the token and clears the viewer and loader.
            if (imageViewer == null) {
                cancelToken = new CancelToken();
                ImageResolver resolver = new ImageResolver(context);
                imageViewer = new ImageViewerDialog(context, resolver, true);
                imageLoader = new ImageLoader(context, cancelToken, resolver, imageViewer, imageViewer);
                imageViewer.setImageLoader(imageLoader);
            }

            // Items and the start position are set before show(), and onPrepared() runs only after
            // the dialog is showing.
            imageViewer.setItems(items, position);
            imageViewer.show();
            imageViewer.onPrepared();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        progressBar = (ProgressBar) view.findViewById(ResourceFinder.getInstance().getIdentifier("id", "ss_htmlprogessbar"));
        webView = (WebView) view.findViewById(ResourceFinder.getInstance().getIdentifier("id", "ss_webview"));

        fullscreenContainer = (FullscreenVideoFrame) view.findViewById(ResourceFinder.getInstance().getIdentifier("id", "customview_layout"));
        // The back key in fullscreen leaves through the same path the page uses to hide its video,
        // so the title bar and callback are restored.
        fullscreenContainer.setListener(new FullscreenVideoFrame.BackKeyListener() {
            @Override
            public void onBack() {
                if (chromeClient != null) {
                    chromeClient.onHideCustomView();
                }
            }
        });

        return view;
    }

}
