/*
 * The task runs once it is queued through execute's enqueue. run posts to the settings URL, adding
 * the package names of all installed apps only when sendInstalled is set. It always sends message
 * 10008; the message carries a Result only when isSuccess accepts the reply, and null when the
 * reply is rejected or anything throws.
 */
package com.ss.android.sdk.article.applist;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;

import com.ss.android.download.util.Logger;
import com.ss.android.download.util.NetworkUtils;
import com.ss.android.task.BaseTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server for the app's settings, sending the list of installed apps along when asked to.
 * The answer goes to the handler as message 10008 with a Result, or with none when the request
 * failed.
 */
public class AppListSender extends BaseTask {
    private static final String SETTINGS_URL = "https://api.example/sdk/app_settings/";

    public static class Result {
        public boolean installAppsSent;
        public JSONObject settings;
    }

    private final Context context;
    private final Handler handler;
    private final boolean sendInstalled;

    public AppListSender(Context context, Handler handler, boolean sendInstalled) {
        this.context = context;
        this.handler = handler;
        this.sendInstalled = sendInstalled;
    }

    public void execute() {
        enqueue();
    }

    @Override
    public void run() {
        Result result = null;
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            if (sendInstalled) {
                JSONArray apps = new JSONArray();
                for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                    apps.put(info.packageName);
                }
                // The package names go in a single parameter as a JSON array string.
                params.add(new BasicNameValuePair("installed_apps", apps.toString()));
            }
            JSONObject json = new JSONObject(NetworkUtils.httpPost(-1, SETTINGS_URL, params));
            if (isSuccess(json)) {
                result = new Result();
                // Tells the receiver whether this request carried the app list.
                result.installAppsSent = sendInstalled;
                result.settings = json.optJSONObject("data");
            }
        } catch (Exception e) {
            // The error is only logged; result stays null, and the message below is still sent.
            Logger.warn("AppListSender", "settings request failed: " + e);
        }
        Message msg = handler.obtainMessage(10008, result);
        handler.sendMessage(msg);
    }
}
