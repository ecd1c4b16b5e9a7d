/*
 * Robolectric tests that drive BrowserActivity through its intent, its WebView client and the
 * page's script bridge, then check what can be seen from outside: the loaded URL and headers,
 * started activities, the clipboard, toasts, dialogs, download requests and logged events. Each
 * test gets a fresh application in setUp, and the game is started lazily by the first open of that
 * test. The call helper plays the script side of the bridge: it triggers a dispatch message,
 * answers the fetch-queue request with a Base64 JSON queue, runs the main looper and parses the
 * callback the activity loads back. The image-list tests build their payload with imageList, which
 * deflates a JSON array and then Base64-encodes it.
 */
package com.ss.android.sdk.article;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ss.android.game.sdk.TestGame;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.article.base.image.BrowserFragment;
import com.ss.android.sdk.article.base.image.ImageViewerDialog;
import com.ss.android.sdk.article.base.util.ImageItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.PortalServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.Deflater;

import static com.ss.android.game.sdk.TestGame.await;
import static com.ss.android.game.sdk.TestGame.res;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs on Robolectric, so the activity, WebView, clipboard, download manager and looper are
 * shadows whose recorded calls the assertions read back.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Taken from Robolectric in setUp; used to build intents, get system services and look up
     * strings by resource id.
     */
    private Application app;
    /**
     * Null until the first open of a test; JUnit makes a new instance for each test method, so
     * each test starts the game at most once.
     */
    private TestGame game;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestGame.process();
    }

    /** Opens a page from the game, which is started (and so reads the saved settings) on the first. */
    private BrowserActivity open(Intent intent) {
        // Only the first open starts the game, so settings must be written before it, as the
        // intercept_urls preference and the download white list are in the tests below.
        if (game == null) {
            game = TestGame.start().get();
        }
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // fragment, its WebView and the first load exist when this returns.
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    private BrowserActivity open(String url) {
        return open(new Intent(app, BrowserActivity.class).setData(Uri.parse(url)));
    }

    private static WebView webView(BrowserActivity activity) {
        // Looks up the fragment by an id resolved at runtime through res and reads its webView
        // field directly; the cast fails if another fragment sits under that id.
        return ((BrowserFragment) activity.getSupportFragmentManager().findFragmentById(res("id", "browser_fragment"))).webView;
    }

    private static JSONObject call(WebView webView, String func, JSONObject params) throws Exception {
        // The default callback id is the function name plus "_1", for example "appInfo_1", and the
        // answer must echo it.
        return call(webView, func, params, func + "_1");
    }

    /** What a page's script does: asks for the queue, then hands it over; returns the page's callback, if any. */
    private static JSONObject call(WebView webView, String func, JSONObject params, String callbackId) throws Exception {
        // a javascript: load runs in the page and keeps its URL, which the shadow WebView would replace
        String page = webView.getUrl();
        // Both bridge URLs go to the client directly, the same way the WebView would hand them
        // over when the page navigates.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The dispatch URL must be consumed, and the activity answers by loading a script URL that
        // asks the page for its queue.
        assertTrue(client.shouldOverrideUrlLoading(webView, "bytedance://dispatch_message/"));
        assertEquals("javascript:ToutiaoJSBridge._fetchQueue()", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).pushEntryToHistory(page);
        JSONObject msg = new JSONObject().put("__msg_type", "call").put("__callback_id", callbackId)
                .put("func", func).put("params", params);
        // NO_WRAP keeps the Base64 on one line, so it stays a single piece of the URL after the
        // '&'.
        String queue = Base64.encodeToString(new JSONArray().put(msg).toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertTrue(client.shouldOverrideUrlLoading(webView, "bytedance://private/setresult/SCENE_FETCHQUEUE&" + queue));
        // Runs whatever the activity posted to the main looper, so a callback load has happened
        // before the last loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).pushEntryToHistory(page);
        String prefix = "javascript:ToutiaoJSBridge._handleMessageFromToutiao(";
        // A call that loads no callback gives null here rather than failing, which the
        // copyToClipboard call with a null callback id relies on.
        if (js == null || !js.startsWith(prefix)) {
            return null;
        }
        // Strips the prefix and the closing ')', leaving only the JSON object, for example
        // {"__callback_id":"appInfo_1","__params":{...}}.
        JSONObject callback = new JSONObject(js.substring(prefix.length(), js.length() - 1));
        assertEquals(callbackId, callback.getString("__callback_id"));
        return callback.getJSONObject("__params");
    }

    @Test
    public void loadsTheUrlWithItsRefererAndTitle() throws Exception {
        // Both extras are set here; the second open below leaves them out to check the defaults.
        BrowserActivity activity = open(new Intent(app, BrowserActivity.class).setData(Uri.parse("http://portal.example/page"))
                .putExtra("referer", "http://ref.example/").putExtra("title", "Welfare"));
        assertEquals("Welfare", ((TextView) activity.findViewById(res("id", "title"))).getText().toString());
        WebView webView = webView(activity);
        assertEquals("http://portal.example/page", shadowOf(webView).getLastLoadedUrl());
        // The page must refuse mixed content, whatever the scheme of the loaded URL.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertEquals("http://ref.example/", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
        // the "more" button's menu: copy link
        activity.findViewById(res("id", "right_text")).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        // Calls the menu listener directly with the copylink item, as a tap on that entry would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(res("id", "copylink")));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("http://portal.example/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(res("string", "toast_copylink_success")), ShadowToast.getTextOfLatestToast());

        // Without a title extra, the default browser title is shown.
        BrowserActivity plain = open("https://portal.example/other");
        assertEquals(app.getString(res("string", "ss_title_browser")), ((TextView) plain.findViewById(res("id", "title"))).getText().toString());
        // Without a referer extra, the header falls back to the fixed value asserted here.
        assertEquals("http://nativeapp.example", shadowOf(webView(plain)).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void refusesNonHttpUrlsAndRoutesTheOthers() throws Exception {
        // Written before the first open, so the game started by that open reads it.
        app.getSharedPreferences("app_setting", 0).edit().putString("intercept_urls", "[\"weixin://\"]").commit();
        // A non-http scheme finishes the activity at once.
        assertTrue(open("tel:10086").isFinishing());
        // So does an intent with no data at all.
        assertTrue(open(new Intent(app, BrowserActivity.class)).isFinishing());

        BrowserActivity activity = open("http://portal.example/");
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false leaves ordinary http navigation to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://portal.example/next"));
        // A URL that starts with an intercepted prefix is consumed and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://pay?id=1"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, "sslocal://webview?url=http%3A%2F%2Fportal.example%2Fx"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://portal.example/x", next.getDataString());
    }

    @Test
    public void bridgeAnswersAppInfoCopiesAndClosesThePage() throws Exception {
        BrowserActivity activity = open("http://portal.example/");
        JSONObject info = call(webView(activity), "appInfo", new JSONObject());
        assertEquals(app.getString(res("string", "news_sdk_name")), info.getString("appName"));
        // A plain text search of the JSON array is enough to show that "gallery" is among the
        // supported functions.
        assertTrue(info.getJSONArray("supportList").toString().contains("\"gallery\""));
        // a call without params is answered too
        assertEquals(info.getString("appName"), call(webView(activity), "appInfo", null).getString("appName"));
        // a call that asks for no callback is still carried out
        call(webView(activity), "copyToClipboard", new JSONObject().put("content", "GIFT2024"), null);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(activity.isFinishing());
        call(webView(activity), "close", new JSONObject());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeLogsThePageEventAndOpensItsLinkInTheBrowser() throws Exception {
        BrowserActivity activity = open("http://portal.example/");
        WebView webView = webView(activity);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "bytedance://log_event?category=umeng&tag=welfare_page&label=share_click&value=7"));
        // The condition is polled with await, since the test does not control when the event
        // reaches the logs.
        await(() -> TestGame.logs.events().stream().anyMatch(e -> "umeng".equals(e.optString("category"))
                && "welfare_page".equals(e.optString("tag")) && "share_click".equals(e.optString("label"))
                && e.optLong("value") == 7));

        String page = TestGame.server.rewrite("http://portal.example/welfare");
        // An open call of type webview starts another BrowserActivity instead of loading the page
        // in place.
        call(webView, "open", new JSONObject().put("type", "webview").put("args", new JSONObject().put("url", page)));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(page, next.getDataString());
    }

    @Test
    public void galleryShowsImagesFromTheServer() throws Exception {
        String first = TestGame.server.rewrite("http://img.example/image?w=40&h=30&color=CC3333");
        String second = TestGame.server.rewrite("http://img.example/image?w=30&h=40&color=33CC33");
        BrowserActivity activity = open("http://portal.example/");
        JSONObject result = call(webView(activity), "gallery",
                new JSONObject().put("images", new JSONArray().put(first).put(second)).put("index", 0));
        // A code of 1 is what the bridge returns when the gallery opens.
        assertEquals(1, result.getInt("code"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ImageViewerDialog && dialog.isShowing());
        assertEquals("1/2", ((TextView) dialog.findViewById(res("id", "page_number"))).getText().toString());
        View pager = dialog.findViewById(res("id", "image_pager"));
        // Waits until the pager's current full_image view is visible and holds the downloaded
        // image.
        await(() -> {
            ImageView image = (ImageView) pager.findViewById(res("id", "full_image"));
            return image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
        });
    }

    @Test
    public void downloadAppEnqueuesADownloadFromAnAllowedPageIntoTheDownloadsFolder() throws Exception {
        // The white list is set before the first open, and the await below waits until SdkAppData
        // reports the page's host as allowed.
        PortalServer.setSettings(app.getPackageName(), "{\"download_white_list\":[\"portal.example\"]}");
        BrowserActivity activity = open("http://portal.example/");
        await(() -> SdkAppData.getInstance().isDownloadAllowed("http://portal.example/"));
        call(webView(activity), "download_app",
                new JSONObject().put("app_name", "Game").put("download_url", "http://dl.example/files/game.apk"));
        DownloadManager manager = (DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // The request's title comes from app_name.
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("Game", shadowOf(request(manager, "http://dl.example/files/game.apk")).getTitle().toString());

        // a name with a slash stays a file name in the Downloads folder
        call(webView(activity), "download_app",
                new JSONObject().put("app_name", "Cut/Paste").put("download_url", "http://dl.example/"));
        // The request's destination is read back as a file to check which folder it lands in.
        File saved = new File(shadowOf(request(manager, "http://dl.example/")).getDestination().getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), saved.getParentFile());
        // a page whose host is not on the list starts none
        call(webView(open("http://other.example/")), "download_app",
                new JSONObject().put("app_name", "Game").put("download_url", "http://dl.example/files/game.apk"));
        // The count stays at 2 because other.example is not on the white list.
        assertEquals(2, shadowOf(manager).getRequestCount());
    }

    /**
     * Searches ids 0 to 4 for the request whose URI equals url and returns null if none matches;
     * the tests enqueue no more than two requests.
     */
    private static DownloadManager.Request request(DownloadManager manager, String url) {
        for (long id = 0; id < 5; id++) {
            DownloadManager.Request request = shadowOf(manager).getRequest(id);
            if (request != null && Uri.parse(url).equals(shadowOf(request).getUri())) {
                return request;
            }
        }
        return null;
    }

    /**
     * Builds the data parameter of view_image_list: a JSON array of {"url": ...} objects, deflated
     * in zlib format and encoded as URL-safe Base64 without line breaks, so it can sit in a query
     * string.
     */
    private static String imageList(int count) throws Exception {
        JSONArray images = new JSONArray();
        for (int i = 0; i < count; i++) {
            images.put(new JSONObject().put("url", "http://img.example/image?n=" + i));
        }
        Deflater deflater = new Deflater();
        deflater.setInput(images.toString().getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Each deflate call fills at most the 4096-byte buffer, so the loop keeps going until the
        // whole input has been written to the stream.
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        return Base64.encodeToString(out.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void viewImageListOpensTheViewerOnlyForListsUnder8K() throws Exception {
        BrowserActivity activity = open("http://portal.example/");
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // about 40 bytes an image: 300 images inflate past the 8 KB buffer, and are dropped
        assertTrue(client.shouldOverrideUrlLoading(webView, "bytedance://view_image_list?index=1&data=" + imageList(300)));
        // No dialog appears for the list that is too large.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(client.shouldOverrideUrlLoading(webView, "bytedance://view_image_list?index=1&data=" + imageList(3)));
        // The viewer is shown through the main looper, so it must run before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Index 1 in a list of three gives the label "2/3".
        assertEquals("2/3", ((TextView) dialog.findViewById(res("id", "page_number"))).getText().toString());
    }

    @Test
    public void imageViewerPagesFollowTheListItShows() throws Exception {
        WebView webView = webView(open("http://portal.example/"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "bytedance://view_image_list?index=0&data=" + imageList(3)));
        shadowOf(Looper.getMainLooper()).idle();
        ImageViewerDialog dialog = (ImageViewerDialog) ShadowDialog.getLatestDialog();
        // a shorter list given while it shows waits for the next show; the third page still comes from the shown list
        dialog.setItems(Collections.singletonList(new ImageItem("http://img.example/image?n=9", null)), 0);
        ((ViewPager) dialog.findViewById(res("id", "image_pager"))).setCurrentItem(2, false);
        assertEquals("3/3", ((TextView) dialog.findViewById(res("id", "page_number"))).getText().toString());
    }
}
