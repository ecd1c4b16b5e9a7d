/*
 * Contract through which task code obtains the host app's identity, version, channel and Android
 * context, and adds request parameters.
 */
package com.ss.android.task;

import android.content.Context;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public interface AppInfoProvider {
    String getVersionName();

    String getAppName();

    void addParams(List<BasicNameValuePair> params, boolean appendExtra);

    String getChannel();

    Context getContext();

    int getVersionCode();
}
