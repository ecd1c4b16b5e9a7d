/*
 * Bridges java.net's CookieHandler to the WebView CookieManager, so that URLConnection requests
 * read cookies from it and store cookies into it. Reads and writes are keyed by the request's full
 * URI string.
 */
package com.ss.android.task.http;

import android.webkit.CookieManager;

import com.ss.android.download.util.StringUtils;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * java.net's cookie handling on the WebView CookieManager, so URLConnection requests and web pages
 * share one set of cookies.
 */
public class WebViewCookieHandler extends CookieHandler {
    private final CookieManager cookieManager;

    public WebViewCookieHandler(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        String cookie = cookieManager.getCookie(uri.toString());
        if (StringUtils.isEmpty(cookie)) {
            // No stored cookie yields an empty map, so no Cookie header is added to the request.
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String name = header.getKey();
            // Header names are matched ignoring case; every value is stored separately and all
            // other headers are ignored.
            if ("Set-Cookie".equalsIgnoreCase(name) || "Set-Cookie2".equalsIgnoreCase(name)) {
                for (String value : header.getValue()) {
                    cookieManager.setCookie(uri.toString(), value);
                }
            }
        }
    }
}
