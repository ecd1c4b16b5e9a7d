/*
 * Collects query parameters in insertion order and joins them onto a base URL using form URL
 * encoding in UTF-8. Numbers are converted to strings when added, and a repeated key is kept as a
 * repeated pair.
 */
package com.ss.android.download.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class UrlBuilder {
    private String baseUrl;
    private final List<BasicNameValuePair> params;

    public UrlBuilder(String baseUrl) {
        this.params = new ArrayList<BasicNameValuePair>();
        this.baseUrl = baseUrl;
    }

    public UrlBuilder() {
        this.params = new ArrayList<BasicNameValuePair>();
        this.baseUrl = null;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public void addParam(String key, int value) {
        params.add(new BasicNameValuePair(key, String.valueOf(value)));
    }

    public void addParam(String key, long value) {
        params.add(new BasicNameValuePair(key, String.valueOf(value)));
    }

    public void addParam(String key, double value) {
        params.add(new BasicNameValuePair(key, String.valueOf(value)));
    }

    public void addParam(String key, String value) {
        params.add(new BasicNameValuePair(key, value));
    }

    /**
     * Returns the live list, so changes made through it affect later build calls.
     */
    public List<BasicNameValuePair> getParams() {
        return this.params;
    }

    /**
     * With no parameters the base URL comes back unchanged, even when it is null. Without a base
     * URL only the query string is returned, and a base that already contains '?' gets the pairs
     * after '&'. For example, base "/p?a=1" plus b="x y" gives "/p?a=1&b=x+y".
     */
    public String build() {
        // encode
        if (this.params.isEmpty()) {
            return this.baseUrl;
        }
        final String q = URLEncodedUtils.format(this.params, "UTF-8");
        if (baseUrl == null || baseUrl.length() == 0) {
            return q;
        }
        if (baseUrl.indexOf('?') >= 0) {
            return this.baseUrl + "&" + q;
        }
        return this.baseUrl + "?" + q;
    }

    /**
     * Rebuilds and re-encodes the URL on every call.
     */
    @Override
    public String toString() {
        return this.build();
    }

}
