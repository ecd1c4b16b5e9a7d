/*
 * Both constructors add one response interceptor after the superclass is built. For each response
 * it reads the connection from the execution context and, when that is an HttpInetConnection with
 * a known remote address, stores the textual IP under the attribute. When either is missing
 * nothing is stored, so readers must allow for the attribute being absent.
 */
package com.ss.android.download.util;

import org.apache.http.HttpInetConnection;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;

import java.net.InetAddress;

/**
 * A DefaultHttpClient that records the server's IP address in the request's HttpContext under
 * "x-snssdk.remoteaddr", where NetworkUtils reads it for error reports.
 */
public class AddressHttpClient extends DefaultHttpClient {

    public AddressHttpClient(HttpParams params) {
        super(params);
        recordAddress();
    }

    public AddressHttpClient(ClientConnectionManager cm, HttpParams params) {
        super(cm, params);
        recordAddress();
    }

    private void recordAddress() {
        addResponseInterceptor((response, context) -> {
            Object conn = context.getAttribute(ExecutionContext.HTTP_CONNECTION);
            if (conn instanceof HttpInetConnection) {
                InetAddress address = ((HttpInetConnection) conn).getRemoteAddress();
                if (address != null) {
                    context.setAttribute("x-snssdk.remoteaddr", address.getHostAddress());
                }
            }
        });
    }
}
