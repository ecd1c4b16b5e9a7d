/*
 * Checks that a post through NetworkUtils, once GameSdkManager.init has set the client key and
 * secret, carries client_key and a sign. The post goes to a local StubServer through the URL
 * rewriter; the test rebuilds the sign from the request's own timestamp and compares.
 */
package com.ss.android.game.sdk;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.ss.android.download.util.NetworkUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** A request the SDK sends carries the HMAC-SHA1 sign of its sorted sign parameters, keyed by the app secret. */
@RunWith(RobolectricTestRunner.class)
public class RequestSigningTest {

    @Test
    public void postsAreSignedWithTheAppSecret() throws Exception {
        // A one-element array lets the route's lambda hand the received request back to the test.
        StubServer.Request[] received = new StubServer.Request[1];
        StubServer server = new StubServer().route("api.example/signed/", request -> {
            received[0] = request;
            return StubServer.Response.json("{}");
        }).start();
        NetworkUtils.setUrlRewriter(server::rewrite);
        GameSdkManager.init(RuntimeEnvironment.getApplication(), "game-client", "game-secret", "game-pay-key");

        NetworkUtils.httpPost(1024, "https://api.example/signed/", new ArrayList<>());
        server.stop();

        // Sign parameters sorted by name and joined with &; the timestamp is read from the
        // request, since the SDK sets it when sending.
        String pairs = "client_key=game-client&magic=YOUR_SIGN_MAGIC&signature_method=HMAC-SHA1&timestamp="
                + received[0].param("timestamp") + "&version=1.0";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("game-secret".getBytes("UTF-8"), "HmacSHA1"));
        // The signed text is the lowercase method, an &, then the URL-encoded pairs; the HMAC is
        // then Base64-encoded without line wrapping.
        byte[] sign = mac.doFinal(("post&" + URLEncoder.encode(pairs, "UTF-8")).getBytes("UTF-8"));
        assertEquals(Base64.encodeToString(sign, Base64.NO_WRAP), received[0].param("sign"));
        assertEquals("game-client", received[0].param("client_key"));
    }
}
