/*
 * Runs NetworkUtils against a local StubServer, with every URL rewritten to it, and a fake
 * AppInfoProvider that adds a client_key and records whether each request was a POST. The tests
 * cover the common parameters added to GETs and POSTs, the mapping of exceptions to error codes,
 * and response decoding with its size limit. They also cover file downloads with a size cap, and
 * whether private HTTP clients close their connections. tearDown clears the static rewriter and
 * app info so that no test leaks state into another.
 */
package com.ss.android.download.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ss.android.task.AppInfoProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private StubServer server;
    private final List<Boolean> postFlags = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The params route echoes back the request's parameters plus its method, and the big route
        // returns 3000 zero bytes.
        server = new StubServer().start()
                .route("echo.example/params", r -> StubServer.Response.json(new JSONObject(r.params).put("method", r.method)))
                .route("files.example/big", r -> new StubServer.Response(200, "application/octet-stream", new byte[3000]));
        NetworkUtils.setUrlRewriter(server::rewrite);
        NetworkUtils.setAppInfo(new AppInfoProvider() {
            public String getVersionName() { return "1.2"; }
            public String getAppName() { return "Game"; }
            public void addParams(List<BasicNameValuePair> params, boolean isPost) {
                postFlags.add(isPost);
                params.add(new BasicNameValuePair("client_key", "ck"));
            }
            public String getChannel() { return "0000"; }
            public Context getContext() { return RuntimeEnvironment.getApplication(); }
            public int getVersionCode() { return 7; }
        });
    }

    @After
    public void tearDown() {
        NetworkUtils.setUrlRewriter(null);
        NetworkUtils.setAppInfo(null);
        server.stop();
    }

    @Test
    public void commonParamsGoWithGetsAndIntoTheFormOfPosts() throws Exception {
        // The 1024 passed here and in the POST below is the first argument of httpGet/httpPost.
        JSONObject get = new JSONObject(NetworkUtils.httpGet(1024, "https://echo.example/params?x=1"));
        assertEquals("1", get.getString("x"));
        assertEquals("android", get.getString("device_platform"));
        assertEquals("a", get.getString("ssmix"));
        assertEquals("open", get.getString("utm_campaign"));
        assertEquals("Game", get.getString("app_name"));
        assertEquals("7", get.getString("version_code"));
        assertEquals("1.2", get.getString("version_name"));
        assertEquals("ck", get.getString("client_key"));
        assertFalse("an all-zero channel is no uuid", get.has("uuid"));
        // Only a length cap is asserted, since the actual OS version depends on the runtime.
        assertTrue(get.getString("os_version").length() <= 10);

        List<BasicNameValuePair> form = new ArrayList<>(Arrays.asList(new BasicNameValuePair("a", "b")));
        JSONObject post = new JSONObject(NetworkUtils.httpPost(1024, "https://echo.example/params", form));
        assertEquals("POST", post.getString("method"));
        assertEquals("b", post.getString("a"));
        assertEquals("ck", post.getString("client_key"));
        // The POST adds the common params to the caller's own list instead of a copy.
        assertTrue("the caller's form carries the common params", form.contains(new BasicNameValuePair("device_platform", "android")));
        // the app signs a GET as "get" and a POST as "post"
        assertEquals(Arrays.asList(false, true), postFlags);
    }

    @Test
    public void failuresMapToErrorCodes() throws Exception {
        try {
            NetworkUtils.httpGet(1024, "https://echo.example/nothing-here");
            fail();
        } catch (HttpResponseException e) {
            // An HTTP error status is returned as the code itself.
            assertEquals(404, NetworkUtils.getErrorCode(e, null));
        }
        assertEquals(20, NetworkUtils.getErrorCode(new DownloadTooLargeException(1, 2), null));
        assertEquals(6, NetworkUtils.getErrorCode(new SocketException("Connection reset by peer"), null));
        ConnectException refused = new ConnectException("connect failed");
        // The refused address is only in the cause's message, and the lookup pulls it out into
        // addr[0].
        refused.initCause(new ConnectException("failed to connect to /10.0.0.1 (port 80) after 3000ms: isConnected failed: ECONNREFUSED (Connection refused)"));
        String[] addr = new String[1];
        assertEquals(13, NetworkUtils.getErrorCode(refused, addr));
        assertEquals("10.0.0.1", addr[0]);
        assertEquals(33, NetworkUtils.getErrorCode(new FileNotFoundException("x"), null));
        assertEquals(4, NetworkUtils.getErrorCode(new IOException("x"), null));
    }

    @Test
    public void responsesAreDecoded() throws Exception {
        String text = "h\u00e9llo w\u00f6rld, h\u00e9llo w\u00f6rld";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes("UTF-8"));
        }
        byte[] gz = bytes.toByteArray();
        assertEquals(text, NetworkUtils.readStream(true, false, 0, new ByteArrayInputStream(gz), null));
        // Dropping the last 8 bytes removes the gzip trailer (CRC-32 and size), and the text still
        // decodes in full.
        byte[] noTrailer = Arrays.copyOf(gz, gz.length - 8);
        assertEquals(text, NetworkUtils.readStream(true, false, 0, new ByteArrayInputStream(noTrailer), "UTF-8"));
        // A charset given by the caller is used to decode, so the single byte 0xe9 becomes one
        // character.
        assertEquals("\u00e9", NetworkUtils.readStream(false, false, 0, new ByteArrayInputStream(new byte[]{(byte) 0xe9}), "ISO-8859-1"));
        // An empty body gives null, not an empty string.
        assertNull(NetworkUtils.readStream(false, false, 0, new ByteArrayInputStream(new byte[0]), null));
        // a limit under 1 MiB counts as 1 MiB, and a longer body gives nothing
        assertEquals(1024 * 1024, NetworkUtils.readStream(false, false, 100, new ByteArrayInputStream(new byte[1024 * 1024]), null).length());
        assertNull(NetworkUtils.readStream(false, false, 100, new ByteArrayInputStream(new byte[1024 * 1024 + 1]), null));
        assertTrue(NetworkUtils.isSsmixOctetStream("application/octet-stream;ssmix=a"));
        assertFalse(NetworkUtils.isSsmixOctetStream("text/plain;ssmix=a"));
    }

    @Test
    public void downloadFileWritesTheFileAndRefusesOneOverTheLimit() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String url = server.baseUrl() + "/files.example/big";
        List<String> progress = new ArrayList<>();
        String[] addr = new String[1];
        int[] length = new int[1];
        // A limit of 0 lets the 3000-byte file through. The callback gets the item passed in, addr
        // is filled with the server's address, and length with the byte count.
        assertTrue(NetworkUtils.downloadFile(0, url, dir.getPath(), null, "big.bin",
                (percent, item) -> progress.add(item), "item-1", null, null, addr, length));
        assertEquals(3000, new File(dir, "big.bin").length());
        assertEquals(3000, length[0]);
        assertEquals("127.0.0.1", addr[0]);
        assertEquals("item-1", progress.get(0));
        try {
            NetworkUtils.downloadFile(1000, url, dir.getPath(), null, "small.bin", null, null, null, null, null, null);
            fail();
        } catch (DownloadTooLargeException e) {
            // An over-limit download throws and leaves no partial file behind.
            assertFalse(new File(dir, "small.bin").exists());
        }
    }

    @Test
    public void privateClientsCloseTheirConnectionsAfterTheRequest() throws Exception {
        // A raw socket listener, unlike the stub server, lets the test see whether the client
        // hangs up after the reply.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String url = "http://127.0.0.1:" + listener.getLocalPort() + "/";
            FutureTask<Boolean> closed = answerOnce(listener);
            assertEquals("ok", NetworkUtils.httpGet(1024, url, true, false, null, null, false));
            assertTrue("a shared GET without cookies gets a private client", closed.get());
            closed = answerOnce(listener);
            // With the app info cleared the POST has no context, which is the case under test.
            NetworkUtils.setAppInfo(null);
            assertEquals("ok", NetworkUtils.httpPost(1024, url, new ArrayList<>()));
            assertTrue("a shared POST without a context gets a private client", closed.get());
        }
    }

    /** Answers one request with a keep-alive reply, then tells whether the client closed the connection. */
    private static FutureTask<Boolean> answerOnce(ServerSocket listener) {
        FutureTask<Boolean> closed = new FutureTask<>(() -> {
            try (Socket socket = listener.accept()) {
                socket.setSoTimeout(3000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                long length = 0;
                // Reads header lines up to the blank line; 15 is the length of "content-length:".
                for (String line; !(line = in.readLine()).isEmpty(); ) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Long.parseLong(line.substring(15).trim());
                    }
                }
                // skip() may skip fewer characters than asked, so it loops until the whole body is
                // consumed; ISO-8859-1 maps one byte to one character, so the counts match.
                for (long n = 0; n < length; n += in.skip(length - n)) {
                }
                // An HTTP/1.1 reply without "Connection: close" leaves the connection open unless
                // the client itself closes it.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.ISO_8859_1));
                try {
                    // End of stream means the client closed the connection; no data within the 3 s
                    // timeout means it kept it open.
                    return in.read() == -1;
                } catch (SocketTimeoutException e) {
                    return false;
                }
            }
        });
        new Thread(closed).start();
        return closed;
    }
}
