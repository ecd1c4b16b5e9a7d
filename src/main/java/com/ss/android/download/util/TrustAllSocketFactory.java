/*
 * Socket factory for the Apache HTTP client whose TLS sockets come from its own SSLContext,
 * initialised with the platform's default trust managers. The truststore given to the constructor
 * is passed only to the superclass. The no-argument createSocket returns an unconnected socket,
 * and the layered overload wraps a connection that already exists.
 */
package com.ss.android.download.util;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 使用系统默认证书校验的 SocketFactory
 */
public class TrustAllSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {
    /**
     * Created once for each factory, and both createSocket overloads take their sockets from this
     * context's socket factory.
     */
    private SSLContext sslContext;

    private static class TrustAllManager implements X509TrustManager {
        TrustAllManager(SSLSocketFactory factory) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * Passing null to TrustManagerFactory.init selects the platform's default trust store, and a
     * null key manager array means no client certificate is offered. The SecureRandom supplies the
     * randomness used in the TLS handshake.
     */
    @SuppressLint("TrulyRandom")
    public TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        this.sslContext = SSLContext.getInstance("TLS");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        TrustManager[] trustManagers = tmf.getTrustManagers();
        this.sslContext.init(null, trustManagers, new SecureRandom());
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from this factory's own SSLContext rather than from the
        // superclass's context.
        return this.sslContext.getSocketFactory().createSocket();
    }

    /**
     * Layers TLS over an already-connected socket, for example one opened through a proxy.
     * autoClose decides whether closing the TLS socket also closes the underlying one. As in the
     * parent factory, the host name is checked against the certificate before the socket is used.
     */
    @Override
    public Socket createSocket(final Socket socket, final String host, final int port,
                               final boolean autoClose) throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory()
                .createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
