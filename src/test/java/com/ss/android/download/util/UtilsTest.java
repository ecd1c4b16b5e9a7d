/*
 * Covers the small utilities one by one: hashing and hex output, the UrlBuilder, phone number
 * formatting from the telephony service, the location URLs, and the host-name check that
 * TrustAllSocketFactory makes when layering TLS over an open socket. Each test works only with
 * in-memory values, a Robolectric shadow or a loopback socket.
 */
package com.ss.android.download.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void hashesMatchKnownVectors() {
        // These are the standard MD5, HMAC-SHA1 and SHA-256 test vectors.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.md5("abc"));
        assertEquals(HashUtils.md5("abc"), HashUtils.md5(new byte[]{'a', 'b', 'c'}));
        // An empty input gives null instead of a digest.
        assertNull(HashUtils.md5(""));
        byte[] mac = HashUtils.hmacSha1("The quick brown fox jumps over the lazy dog", "key");
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9", HashUtils.toHexString(mac, 0, mac.length));
        // Offset 1 and length 2 convert only the bytes 0x0a and 0xff.
        assertEquals("0aff", HashUtils.toHexString(new byte[]{1, 0x0a, (byte) 0xff}, 1, 2));
        try {
            // Offset 1 plus length 2 runs past a 2-byte array.
            HashUtils.toHexString(new byte[2], 1, 2);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", DigestUtils.sha256("abc"));
        // An empty algorithm name gives the same result as sha256(), and an unknown name gives
        // null.
        assertEquals(DigestUtils.sha256("abc"), DigestUtils.digest("abc", ""));
        assertNull(DigestUtils.digest("abc", "NO-SUCH"));
    }

    @Test
    public void urlBuilderJoinsAndEncodesParams() {
        assertEquals("http://a.example/p", new UrlBuilder("http://a.example/p").build());
        UrlBuilder builder = new UrlBuilder("http://a.example/p?x=1");
        builder.addParam("q", "a b&c");
        builder.addParam("n", 5);
        // An existing query is continued with "&"; the space becomes "+" and "&" becomes "%26".
        assertEquals("http://a.example/p?x=1&q=a+b%26c&n=5", builder.build());
        UrlBuilder bare = new UrlBuilder();
        bare.addParam("k", "\u4e2d");
        // With no base URL only the query is built, and the character is percent-encoded as its
        // UTF-8 bytes.
        assertEquals("k=%E4%B8%AD", bare.build());
        UrlBuilder plain = new UrlBuilder("http://a.example/p");
        plain.addParam("v", 1.5);
        // toString() gives the same result as build(), with "?" opening the query on a URL that
        // has none.
        assertEquals("http://a.example/p?v=1.5", plain.toString());
    }

    @Test
    public void phoneNumbersAreMatchedBeforeUse() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("+86 138-0000-0000");
        // The country prefix, spaces and dashes are stripped, while getPhoneNumber hashes the raw
        // line number as it stands.
        assertEquals("13800000000", PhoneNumberUtils.getFormattedPhoneNumber(tm));
        assertEquals(DigestUtils.sha256("+86 138-0000-0000"), PhoneNumberUtils.getPhoneNumber(tm));
        shadowOf(tm).setLine1Number("2380000000");
        // A number that doesn't match gives a null formatted number and an empty hashed one.
        assertNull(PhoneNumberUtils.getFormattedPhoneNumber(tm));
        assertEquals("", PhoneNumberUtils.getPhoneNumber(tm));
        shadowOf(tm).setLine1Number(null);
        // With no line number at all the formatted result is empty rather than null.
        assertEquals("", PhoneNumberUtils.getFormattedPhoneNumber(tm));
    }

    @Test
    public void locationRequestsGoOverHttps() {
        assertTrue(LocationUrls.locationLoinPath.startsWith("https://"));
        assertTrue(LocationUrls.locationSusciPath.startsWith("https://"));
        assertTrue(LocationUrls.locationCancelPath.startsWith("https://"));
    }

    @Test
    public void tlsLayeredOverAnOpenSocketChecksTheHostName() throws Exception {
        TrustAllSocketFactory factory = new TrustAllSocketFactory(null);
        List<String> checked = new ArrayList<>();
        // Only the SSLSocket form of verify records a call, so the assertion shows which form the
        // factory uses.
        factory.setHostnameVerifier(new X509HostnameVerifier() {
            public void verify(String host, SSLSocket ssl) { checked.add(host); }
            public void verify(String host, X509Certificate cert) { }
            public void verify(String host, String[] cns, String[] subjectAlts) { }
            public boolean verify(String host, SSLSession session) { return false; }
        });
        // The listener never accepts; the connected client socket only has to be open for the
        // layering call.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket tunnel = new Socket(proxy.getInetAddress(), proxy.getLocalPort())) {
            // autoClose is true, so closing the layered socket also closes the underlying one.
            factory.createSocket(tunnel, "api.example", 443, true).close();
        }
        // Exactly one check was made, for the host passed to createSocket.
        assertEquals(Collections.singletonList("api.example"), checked);
    }
}
