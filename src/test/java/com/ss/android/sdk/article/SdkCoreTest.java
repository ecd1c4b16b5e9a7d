package com.ss.android.sdk.article;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ss.android.sdk.SdkConfig;
import com.ss.android.sdk.SdkType;
import com.ss.android.sdk.article.base.AbsSdk;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.common.SdkCommonCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import stubs.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {

    static class TestAppData extends SdkAppData {
        TestAppData(SdkCommonCallbacks callbacks) {
            super(callbacks);
        }

        void turnHtmlVideoOff() {
            allowHtmlVideo = false;
            pendingRefresh = true;
        }
    }

    @Test
    public void startsFetchesServerSettingsAndSavesThemOnPause() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("app_setting", 0);
        prefs.edit().putString("download_white_list", "[\"dl.example\"]").commit();
        PortalServer.setSettings(app.getPackageName(), "{\"http_referer\":\"http://ref.example/\"}");
        TestSdk.server();
        new AbsSdk(app, "test_key", "test_secret", SdkType.NEWS) {
            @Override
            protected void configure(SdkType sdkType, Map<String, Integer> params) {
                params.put("sdk_name", TestSdk.res("string", "ss_title_browser"));
            }

            @Override
            protected SdkAppData createHelper() {
                return new TestAppData(this);
            }
        };
        assertEquals(TestSdk.res("string", "ss_title_browser"), SdkConfig.getStringId("sdk_name"));
        TestAppData appData = (TestAppData) SdkAppData.getInstance();
        // settings read from "app_setting" at start
        assertEquals(true, appData.isDownloadAllowed("http://dl.example/a.apk"));

        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/"))).setup();
        // the resumed activity reaches SdkAppData, which asks the server for its settings and keeps them
        TestSdk.waitFor(() -> "http://ref.example/".equals(prefs.getString("http_referer", null)));
        assertEquals("http://ref.example/", appData.getReferer());
        assertNotNull(PortalServer.installedAppsSent(app.getPackageName()));

        appData.turnHtmlVideoOff();
        controller.pause();
        assertFalse(prefs.getBoolean("allow_html_video", true));
    }
}
