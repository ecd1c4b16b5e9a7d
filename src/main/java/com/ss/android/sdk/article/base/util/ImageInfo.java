package com.ss.android.sdk.article.base.util;

import org.apache.http.message.BasicNameValuePair;

import java.util.List;

/**
 * One address to fetch an image from, with the request headers it needs.
 */
public class ImageInfo {
    public String url;
    /**
     * Null when no extra headers are needed; parseImageInfoList leaves it null when there is no
     * referer.
     */
    public List<BasicNameValuePair> extra;

    public ImageInfo(String url, List<BasicNameValuePair> extra) {
        this.url = url;
        this.extra = extra;
    }
}
