/*
 * Drives one SDK start-up under Robolectric and follows settings between the "app_setting"
 * preferences, SdkAppData and the settings answer PortalServer gives. The preferences and the
 * server answer are seeded before TestGame.process and TestGame.start, so they are in place when
 * SdkAppData first reads them. A BrowserActivity is then opened, and the test waits for the
 * fetched referer to reach the preferences. Last, the activity is paused to see a flag held only
 * in memory written back.
 */
package com.ss.android.sdk.article;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ss.android.game.sdk.TestGame;
import com.ss.android.sdk.SdkConfig;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.activity.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.PortalServer;

import static com.ss.android.game.sdk.TestGame.res;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {

    @Test
    public void startsFetchesServerSettingsAndSavesThemOnPause() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("app_setting", 0);
        // The white list is stored as a JSON array string of host names, and it is written before
        // start so that SdkAppData's first read sees it.
        prefs.edit().putString("download_white_list", "[\"dl.example\"]").commit();
        // PortalServer keys the settings answer by this app's package name.
        PortalServer.setSettings(app.getPackageName(), "{\"http_referer\":\"http://ref.example/\"}");
        TestGame.process();
        TestGame.start();
        // The SDK's "sdk_name" entry must resolve to the game's news_sdk_name string resource,
        // found by name through TestGame.res.
        assertEquals(res("string", "news_sdk_name"), SdkConfig.getStringId("sdk_name"));
        SdkAppData appData = SdkAppData.getInstance();
        // settings read from "app_setting" at start
        assertEquals(true, appData.isDownloadAllowed("http://dl.example/a.apk"));
        // the list names hosts: a mirror whose path holds the name is not on it
        assertFalse(appData.isDownloadAllowed("http://mirror.example/dl.example/a.apk"));

        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/"))).setup();
        // the resumed activity reaches SdkAppData, which asks the server for its settings and keeps them
        TestGame.await(() -> "http://ref.example/".equals(prefs.getString("http_referer", null)));
        assertEquals("http://ref.example/", appData.getReferer());
        // The same start-up also reports the installed apps to the server under this package name.
        assertNotNull(PortalServer.installedAppsSent(app.getPackageName()));

        // a change held in memory until the next pause
        TestGame.set(SdkAppData.class, appData, "allowHtmlVideo", false);
        TestGame.set(SdkAppData.class, appData, "pendingRefresh", true);
        controller.pause();
        // With a default of true, this check fails both when nothing was saved and when true was
        // saved.
        assertFalse(prefs.getBoolean("allow_html_video", true));
    }
}
