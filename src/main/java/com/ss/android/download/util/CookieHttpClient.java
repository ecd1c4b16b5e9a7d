/*
 * Replaces HttpClient's own cookie handling with two interceptors that go through the WebView
 * CookieManager. The request side looks up cookies for the full URL and adds a Cookie header, and
 * the response side stores each Set-Cookie under the URL of the request that was sent. urlOf
 * rebuilds that URL from the request line and the target host in the context.
 */
package com.ss.android.download.util;

import android.webkit.CookieManager;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * An AddressHttpClient whose cookies live in the WebView CookieManager: each request carries the
 * manager's cookies for its URL and each Set-Cookie goes back into it, so HTTP calls and web pages
 * share one session.
 */
public class CookieHttpClient extends AddressHttpClient {
    private final CookieManager cookieManager;

    public CookieHttpClient(HttpParams params, CookieManager cookieManager) {
        super(params);
        this.cookieManager = cookieManager;
        // Runs after the field is set, and both constructors call it, so every instance loses the
        // default cookie handling.
        shareCookies();
    }

    public CookieHttpClient(ClientConnectionManager cm, HttpParams params, CookieManager cookieManager) {
        super(cm, params);
        this.cookieManager = cookieManager;
        shareCookies();
    }

    private void shareCookies() {
        // Without these removals HttpClient's own cookie store would also add and parse cookies,
        // on top of the manager's.
        removeRequestInterceptorByClass(RequestAddCookies.class);
        removeResponseInterceptorByClass(ResponseProcessCookies.class);
        addRequestInterceptor((request, context) -> {
            String cookie = cookieManager.getCookie(urlOf(request, context));
            if (!StringUtils.isEmpty(cookie)) {
                request.addHeader("Cookie", cookie);
            }
        });
        addResponseInterceptor((response, context) -> {
            // The request sent is read from the context, so cookies are stored under the URL that
            // produced the response.
            HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            String url = urlOf(request, context);
            for (Header header : response.getHeaders("Set-Cookie")) {
                cookieManager.setCookie(url, header.getValue());
            }
        });
    }

    private static String urlOf(HttpRequest request, HttpContext context) {
        String uri = request.getRequestLine().getUri();
        HttpHost host = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        return uri.startsWith("/") && host != null ? host.toURI() + uri : uri;
    }
}
