package com.ss.android.sdk.article.base.util;

import com.ss.android.download.util.HashUtils;
import com.ss.android.download.util.StringUtils;
import com.ss.android.sdk.article.base.download.AppUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An image a page hands to the viewer. The key is the MD5 of the URL, the name its cached file
 * goes under.
 */
public class ImageItem {
    public String imageUrl;
    public String referer;
    public String key;

    public ImageItem(String imageUrl, String referer) {
        this.imageUrl = imageUrl;
        this.referer = referer;
        // Computed once here, so assigning imageUrl later leaves key as the hash of the old URL.
        this.key = HashUtils.md5(imageUrl);
    }

    /**
     * Reads {"url": ..., "referer": ...}; the referer only when withReferer is set.
     */
    public static ImageItem fromJson(JSONObject json, boolean withReferer) {
        // Missing keys give null, not an empty string, and the referer is dropped unless
        // withReferer is set.
        return new ImageItem(json.optString("url", null), withReferer ? json.optString("referer", null) : null);
    }

    public boolean isValid() {
        return AppUtil.isHttpUrl(imageUrl);
    }

    /**
     * The addresses to try for an image: its URL, sent with the page's referer when there is one.
     */
    public static List<ImageInfo> parseImageInfoList(String url, String referer) {
        List<ImageInfo> list = new ArrayList<ImageInfo>();
        // A null or empty url gives an empty list, never null.
        if (StringUtils.isEmpty(url)) {
            return list;
        }
        // Stays null without a referer, so ImageInfo.extra may be null.
        List<BasicNameValuePair> headers = null;
        if (!StringUtils.isEmpty(referer)) {
            headers = new ArrayList<BasicNameValuePair>();
            headers.add(new BasicNameValuePair("Referer", referer));
        }
        list.add(new ImageInfo(url, headers));
        return list;
    }
}
