/*
 * Provides static networking helpers for a download component: connectivity and MAC queries,
 * Apache HttpClient setup, GET, POST and byte uploads, file downloads, and mapping of failures to
 * numeric error codes. GET and POST helpers first pass the URL through rewriteUrl and, where
 * asked, add common query parameters built from appInfo. createHttpClient then picks a client: a
 * factory-made one in the push process, the pooled shared cookie client in the main process, or a
 * private client that is shut down after the request. Bodies are read by readEntity and readStream
 * or streamed to disk by writeEntityToFile, and outcomes go to monitorReporter through
 * reportSuccess and reportError. The static hooks (appInfo, monitorReporter, urlRewriter,
 * responseListener, userAgent) are read at call time, so requests made before they are set run
 * without them.
 */
package com.ss.android.download.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.ss.android.task.AppInfoProvider;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.HeaderGroup;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class NetworkUtils {

    /**
     * One-time gate for getCookieManager: false until one caller has slept 1500 ms under
     * cookieLock, after which later callers skip the sleep. Both reads happen inside the lock.
     */
    private static volatile boolean cookieWaitDone = false;
    private static final Object cookieLock = new Object();
    /**
     * Second one-time 1500 ms gate, applied by getCookieManager to every thread not named
     * ActionReaper; it becomes true once the first such thread finishes its sleep under
     * webViewLock.
     */
    private static volatile boolean webViewWaitDone = false;
    private static final Object webViewLock = new Object();
    /**
     * Host application hooks for context, name, versions, channel and extra parameters. When null,
     * the common-parameter helpers add nothing and createHttpClient treats the process as neither
     * push nor main, so it returns a plain AddressHttpClient.
     */
    private static AppInfoProvider appInfo;
    /**
     * Applied to each new HttpParams by applyUserAgent; while null or empty, the HttpClient
     * default agent is kept.
     */
    public static String userAgent = null;

    /**
     * Connection categories with fixed integer codes; toNetworkTypeName turns them into the short
     * strings sent as the ac parameter.
     */
    public static enum NetworkType {
        NONE(0), MOBILE(1), MOBILE_2G(2), MOBILE_3G(3), WIFI(4), MOBILE_4G(5);
        final int code;

        NetworkType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Builds the HttpClient used inside the push process; createHttpClient passes it the prepared
     * timeouts and user agent together with the caller's shared flag.
     */
    public interface HttpClientFactory {
        DefaultHttpClient createClient(Context ctx, HttpParams params, boolean shared);
    }

    /**
     * Caps the shared pool at 4 concurrent connections for any route, whatever the host;
     * createConfiguredClient pairs it with a total cap of 20.
     */
    private static final ConnPerRoute maxConnectionsPerRoute = new ConnPerRoute() {
        @Override
        public int getMaxForRoute(HttpRoute route) {
            return 4;
        }
    };
    /**
     * Pooled cookie-aware client reused by shared requests in the main process, created lazily
     * under the NetworkUtils class lock. Callers compare their client against it to decide whether
     * to shut that client down after the request.
     */
    private static CookieHttpClient sharedClient = null;
    /**
     * Thread that prunes the shared client's pool. A new one is started whenever sharedClient is
     * rebuilt, and it is woken on each later shared request.
     */
    private static IdleConnectionMonitor idleMonitor = null;
    /**
     * When false, httpGet and executePost ignore their shared argument and build a private client
     * that is shut down after the request, so no connection is kept alive between calls.
     */
    private static volatile boolean keepAliveEnabled = true;
    /**
     * Set once a forced request has rebuilt the shared client; nothing here clears it, so later
     * forced requests reuse that client instead of rebuilding it again.
     */
    private static volatile boolean sharedClientForced = false;

    public static void setKeepAliveEnabled(boolean enable) {
        NetworkUtils.keepAliveEnabled = enable;
    }

    public static void setAppInfo(AppInfoProvider appInfo) {
        NetworkUtils.appInfo = appInfo;
    }

    private static void applyUserAgent(HttpParams params) {
        // The field is read once into a local, so a concurrent change cannot make the empty check
        // and the set see different values.
        String ua = userAgent;
        if(!StringUtils.isEmpty(ua)) {
            HttpProtocolParams.setUserAgent(params, ua);
        }
    }

    /**
     * Receives every outcome passed to reportSuccess and reportError. Outside the push process it
     * also supplies device ids for the common parameters.
     */
    public static interface MonitorReporter {
        public void onRequestResult(boolean success, String url, long duration, Throwable e);

        public void fillDeviceIds(Map<String, String> ids);
    }

    /**
     * Supplies device ids for the common parameters inside the push process, where monitorReporter
     * is not consulted for them.
     */
    public static interface IdMapFiller {
        public void fillIdMap(Context ctx, Map<String, String> map);
    }

    public static interface NetworkListener {

    }

    public static interface UrlRewriter {
        public String rewrite(String url);
    }

    public static interface ResponseListener {
        public void onResponse(HttpResponse res);
    }

    public static interface AliyunUuidProvider {
        public String getUuid();
    }
    /**
     * Called with every response from httpGet and executePost before the status code is checked,
     * so it also sees non-200 replies; downloadFile does not call it.
     */
    public static ResponseListener responseListener;
    private static MonitorReporter monitorReporter = null;
    private static IdMapFiller idMapFiller = null;
    private static NetworkListener networkListener = null;
    /**
     * Optional source of the aliyun_uuid parameter; an empty result is skipped.
     */
    private static AliyunUuidProvider aliyunUuidProvider;

    /*
     * 为统计上报提供接口
     */
    public static void setMonitorReporter(MonitorReporter reporter) {
        monitorReporter = reporter;
    }

    /**
     * 判断wifi是否连接
     */
    public static boolean isWifiConnected(Context ctx) {
        // Only the active network counts, so a Wi-Fi link that is up but not active gives false.
        // Any exception, such as a null connectivity service, also gives false.
        try {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                return ConnectivityManager.TYPE_WIFI == mNetworkInfo.getType();
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 网络是否可用
     */
    public static boolean isNetworkAvailable(Context ctx) {
        // Uses the same active-network check as isWifiConnected without the type test; a failure
        // reports the network as unavailable.
        try {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * mac 地址
     */
    public static String getMacAddress(Context ctx) {
        try {
            // On API 23 and later the interface list is tried first. If it yields nothing, the
            // WifiManager path below is still used, and any Throwable on either path gives null.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                String addr = getWlanMacAddress(ctx);
                if(!StringUtils.isEmpty(addr)) {
                    return addr;
                }
            }
            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info == null) {
                return null;
            }
            return info.getMacAddress();
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * android 6.0 需要根据NetworkInterface来获取
     */
    private static String getWlanMacAddress(Context ctx) {
        try {
            // Walks every interface but returns only the address of the one named wlan0.
            // Interfaces without a hardware address are skipped, and if wlan0 is absent the result
            // is null.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                byte[] macBytes = nif.getHardwareAddress();
                if(macBytes == null || macBytes.length == 0) {
                    continue;
                }
                // Each byte becomes two uppercase hex digits plus a colon: bytes 0x0A and 0x1B
                // first give '0A:1B:' and, once the trailing colon is dropped below, '0A:1B'.
                StringBuilder sb = new StringBuilder();
                for (byte b : macBytes) {
                    sb.append(String.format("%02X:",b));
                }

                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                String mac = sb.toString();
                String name = nif.getName();
                if(name.equals("wlan0")) {
                    return mac;
                }
            }

        } catch (SocketException ex) {
            return null;
        }
        return null;
    }

    /**
     * The result is one of NONE, WIFI, MOBILE, MOBILE_3G or MOBILE_4G.
     */
    public static NetworkType getNetworkType(Context ctx) {
        try {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            // Without an available active network the result is NONE. An exception anywhere in the
            // lookup falls to the catch and gives MOBILE instead.
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                int type = mNetworkInfo.getType();
                if (ConnectivityManager.TYPE_WIFI == type) {
                    return NetworkType.WIFI;
                }

                if (ConnectivityManager.TYPE_MOBILE == type) {
                    TelephonyManager tMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                    int subtype = tMgr.getNetworkType();
                    // The telephony subtype refines a mobile link: the listed HSPA, UMTS, EVDO and
                    // eHRPD variants count as 3G, LTE counts as 4G, and any other subtype,
                    // including unknown, stays plain MOBILE.
                    switch (subtype) {
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return NetworkType.MOBILE_3G;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return NetworkType.MOBILE_4G;
                    }
                    return NetworkType.MOBILE;
                }

                // Active types other than Wi-Fi and mobile, such as Ethernet, are also reported as
                // MOBILE.
                return NetworkType.MOBILE;
            } else {
                return NetworkType.NONE;
            }
        } catch (Throwable e) {
            return NetworkType.MOBILE;
        }
    }

    public static String getNetworkTypeName(Context ctx) {
        NetworkType type = getNetworkType(ctx);
        return toNetworkTypeName(type);
    }
    public static String toNetworkTypeName(NetworkType type) {
        // NONE leaves the empty string. A null type makes the switch throw, and the catch turns
        // that into an empty string as well.
        String name = "";
        try {
            switch (type) {
                case WIFI:
                    name = "wifi";
                    break;
                case MOBILE_2G:
                    name = "2g";
                    break;
                case MOBILE_3G:
                    name = "3g";
                    break;
                case MOBILE_4G:
                    name = "4g";
                    break;
                case MOBILE:
                    name = "mobile";
                    break;
            }
        } catch (Exception e) {
            // ignore
        }
        return name;
    }

    /**
     * 远端地址
     */
    private static void extractRemoteAddress(String[] res_addr, HttpContext httpContext) {
        // Writes only the first slot of res_addr, and only when the context holds a String under
        // the x-snssdk.remoteaddr attribute; otherwise the slot keeps its old value.
        if (res_addr == null || res_addr.length == 0) {
            return;
        }

        if (httpContext == null) {
            return;
        }

        Object attr = httpContext.getAttribute("x-snssdk.remoteaddr");
        if (attr instanceof String) {
            res_addr[0] = (String) attr;
        }
    }

    /**
     * 图片下载接口
     */
    public static boolean downloadFile(int maxLength, String url, String path, String backupPath,
                                       String name, IndexedCallback<String> callback, String extra, CancelToken cancelToken, List<BasicNameValuePair> headers, String[] addr_output, int result[]) throws IOException {
        // get params object
        HttpParams params = new BasicHttpParams();
        // Each download gets its own client with a 10 s read timeout, a 3 s connect timeout and
        // redirects on. It returns false when cancelled after the response arrives or when there
        // is no entity, throws HttpResponseException for any status but 200, and otherwise returns
        // what writeEntityToFile returns.
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpConnectionParams.setConnectionTimeout(params, 3000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // set redirect feature to http client
        HttpClientParams.setRedirecting(params, true);

        HttpContext httpContext = new BasicHttpContext();

        DefaultHttpClient httpclient = new AddressHttpClient(params);
        applyUserAgent(params);

        HttpRequestBase req = null;
        try {
            req = new HttpGet(url);

            // set headers
            if (headers != null) {
                for (BasicNameValuePair nameValuePair : headers) {
                    req.addHeader(nameValuePair.getName(), nameValuePair.getValue());
                }
            }

            HttpResponse response = httpclient.execute(req, httpContext);
            // Cancellation is checked once here, after the headers arrive; writeEntityToFile
            // checks again for each chunk it reads.
            if (cancelToken != null && cancelToken.isCancelled()) {
                return false;
            }

            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200, including a 206 or a redirect that was not followed, is
            // thrown, and getErrorCode later reports that status itself as the error code.
            if (statusCode != HttpStatus.SC_OK) {
                String reasonPhrase = response.getStatusLine().getReasonPhrase();
                throw new HttpResponseException(statusCode, reasonPhrase);
            }
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return false;
            }

            long size = entity.getContentLength();
            // result[0] gets the declared body length: Content-Length 52000 gives 52000, an
            // unknown length gives -1, and a length above Integer.MAX_VALUE leaves 0.
            if (result != null && result.length > 0) {
                result[0] = 0;
                if (size <= Integer.MAX_VALUE) {
                    result[0] = (int) size;
                }
            }

            return writeEntityToFile(req, maxLength, entity, path,
                    backupPath, name, callback, extra, cancelToken);
        } finally {
            // add address
            if (addr_output != null) {
                // Filled in finally, so the caller also gets the remote address when the request
                // threw.
                extractRemoteAddress(addr_output, httpContext);
            }
            try {
                // The client belongs to this download alone, so shutting down its connection
                // manager closes the connection whether or not the body was fully read; shutdown
                // errors are ignored.
                httpclient.getConnectionManager().shutdown();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Streams an entity into a temporary file and then copies it to path/name. It returns true on
     * completion and false when the stream is missing or cancelToken fires mid-read; size and I/O
     * failures are thrown. The final file is written only after the whole body has arrived, and
     * the temp file is deleted on every exit.
     */
    static boolean writeEntityToFile(HttpRequestBase req, int maxLength, HttpEntity entity,
                                     String path, String backupPath, String name, IndexedCallback<String> callback, String extra, CancelToken cancelToken) throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = entity.getContent();
        OutputStream outstream = null;
        RandomAccessFile rfile = null;
        File tempImage = null;
        if (instream == null) {
            return false;
        }

        Header contentEncoding = entity.getContentEncoding();
        // A gzip-encoded body is inflated on the fly, so maxLength and the progress figures below
        // count decompressed bytes while Content-Length counts compressed ones.
        if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
            instream = new GZIPInputStream(instream);
            if (Logger.isDebugEnabled()) {
                Logger.verbose("NetworkUtils", "get gzip response for file download");
            }
        }

        try {
            // Lengths that do not fit an int are rejected before anything is written, so the int
            // cast below cannot overflow.
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                Logger.warn("NetworkUtils", "HTTP entity too large");
                throw new DownloadTooLargeException(maxLength, Integer.MAX_VALUE);
            }
            int expectedLength = (int) entity.getContentLength();
            // A negative length means the server sent none. 4096 then serves only as the progress
            // denominator, and the size limit is enforced per chunk below. A known length above a
            // positive maxLength fails before any file is created.
            if (expectedLength < 0) {
                expectedLength = 4096;
            } else {
                if (maxLength > 0 && expectedLength > maxLength) {
                    Logger.warn("NetworkUtils", "entity length exceed given maxLength");
                    throw new DownloadTooLargeException(maxLength, expectedLength);
                }
            }

            // mkdirs results are not checked; a directory that still does not exist surfaces as
            // the IOException from createTempFile.
            File filePath = new File(path);
            if (!filePath.exists()) {
                filePath.mkdirs();
            }

            try {
                // If the temp file cannot be created under path, a non-empty backupPath that
                // differs from path is tried. path itself is switched to it, so the final file
                // lands beside the temp file. With no usable backup, the original IOException is
                // rethrown.
                tempImage = File.createTempFile("tempimage", ".tmp", new File(path));
            } catch (IOException e) {
                // 创建失败时尝试在备用路径上创建
                if (!StringUtils.isEmpty(backupPath) && !backupPath.equals(path)) {
                    path = backupPath;
                    File dir = new File(path);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    tempImage = File.createTempFile("tempimage",
                            ".tmp", new File(path));
                } else {
                    throw e;
                }
            }

            if (tempImage == null) {
                return false;
            }

            rfile = new RandomAccessFile(tempImage, "rw");
            // Truncates the new temp file, so the later copy reads back exactly what this download
            // wrote.
            rfile.setLength(0);
            byte[] tmp = new byte[4096];
            int l = 1;
            long lastTime = 0;
            int readLen = 0;
            // Each chunk of up to 4096 bytes is checked for cancellation and against maxLength
            // before it is written. On cancel the request is aborted, so the connection stops
            // transferring, and the method returns false without creating a final file.
            while ((l = instream.read(tmp)) != -1) {
                if (cancelToken != null && cancelToken.isCancelled()) {
                    URI uri = null;
                    if (req != null) {
                        uri = req.getURI();
                        req.abort();
                    }
                    Logger.verbose("NetworkUtils", "download file canceled " + uri);
                    rfile.close();
                    rfile = null;
                    return false;
                }
                readLen += l;
                // The running total catches bodies that lacked or understated Content-Length; the
                // exception still reports expectedLength, which may be the 4096 placeholder.
                if (maxLength > 0 && readLen > maxLength) {
                    Logger.warn("NetworkUtils", "entity length did exceed given maxLength");
                    rfile.close();
                    rfile = null;
                    throw new DownloadTooLargeException(maxLength, expectedLength);
                }
                rfile.write(tmp, 0, l);
                // Progress is reported only when both callback and extra are set.
                if (callback != null && extra != null) {
                    long currentTime = System.currentTimeMillis();
                    // 500ms 报告一次进度
                    if (currentTime - lastTime >= 500) {
                        lastTime = currentTime;
                        int percent = 0;
                        // 实际读取超过预期长度时固定报告80%
                        if (expectedLength >= readLen) {
                            // Computed in long to avoid int overflow: with expectedLength 200000
                            // and readLen 50000 this is 5000000 / 200000 = 25. Once readLen passes
                            // expectedLength, as with any body over 4096 bytes of unknown length,
                            // 80 is reported instead.
                            percent = (int) (readLen * 100L / expectedLength);
                        } else {
                            percent = 80;
                        }
                        // 避免显示100%
                        if (percent >= 99) {
                            percent = 99;
                        }
                        callback.onProgress(percent, extra);
                    }
                }
            }
            // The input is closed here and nulled, so finally does not close it again.
            instream.close();
            instream = null;
            // An empty body creates no final file, yet the method still returns true. Otherwise
            // the temp file is replayed from its start into path/name, overwriting any existing
            // file of that name.
            if (readLen > 0) {
                rfile.seek(0);
                outstream = new FileOutputStream(new File(path, name));
                while ((l = rfile.read(tmp)) != -1) {
                    outstream.write(tmp, 0, l);
                }
                outstream.close();
                outstream = null;
            }
            rfile.close();
            rfile = null;
            tempImage.delete();
            tempImage = null;
        } finally {
            // Each close is null-safe, so resources already released or never opened are skipped.
            // The temp file is deleted here when an exception left it behind.
            closeWithMessage(instream, "close instream exception ");
            closeWithMessage(outstream, "close outstream exception ");
            closeWithMessage(rfile, "close random file exception ");
            try {
                if (tempImage != null) {
                    tempImage.delete();
                }
            } catch (Exception e) {
                Logger.debug("NetworkUtils", "delete temp file exception " + e);
            }

        }
        return true;
    }

    public static void closeQuietly(Closeable close) {
        // The null message keeps closeWithMessage from logging anything.
        closeWithMessage(close, null);
    }

    private static void closeWithMessage(Closeable close, String message) {
        // Null-safe close that swallows any exception and logs it only when debug logging is on
        // and a message was given.
        try {
            if (close != null) {
                close.close();
            }
        } catch (Exception e) {
            if (Logger.isDebugEnabled() && message != null) {
                Logger.debug("NetworkUtils", message + " " + e);
            }
        }

    }

    /**
     * 获得错误码信息
     *
     * @param throwable 上报的异常信息
     */
    public static int getErrorCode(Throwable throwable, String[] res_addr) {
        // Maps a failure to a numeric code, 1 when it is null or unknown, and may write the
        // failing IP address into res_addr[0]. The instanceof chain runs from specific to general:
        // HttpResponseException is tested before its parent ClientProtocolException, and
        // BindException, ConnectException, NoRouteToHostException and PortUnreachableException
        // before their parent SocketException, so each keeps its own code.
        int errCode = 1; // 未知
        if (throwable == null) {
            return errCode;
        }
        // Without a caller array a local one is used, so the address parsing below still runs but
        // its result is discarded.
        if (res_addr == null) {
            res_addr = new String[1];
        }

        if (throwable instanceof HttpResponseException) {
            // HTTP failures thrown by the helpers here carry the status, so a 404 reply becomes
            // error code 404.
            errCode = ((HttpResponseException) throwable).getStatusCode();
        } else if (throwable instanceof DownloadTooLargeException) {
            errCode = 20;
        } else if (throwable instanceof ConnectTimeoutException) {
            errCode = 2;
        } else if (throwable instanceof SocketTimeoutException) {
            errCode = 3;
        } else if (throwable instanceof BindException) {
            errCode = 7;
        } else if (throwable instanceof ConnectException) {
            errCode = 8;
        } else if (throwable instanceof NoRouteToHostException) {
            errCode = 9;
        } else if (throwable instanceof PortUnreachableException) {
            errCode = 10;
        } else if (throwable instanceof SocketException) {
            // Generic socket failures are 5, refined to 6 when the message contains 'reset by
            // peer'.
            errCode = 5;
            String errMsg = throwable.getMessage();
            if (errMsg != null) {
                if (errMsg.indexOf("reset by peer") >= 0) {//connection reset by peer
                    errCode = 6;
                }
            }
        } else if (throwable instanceof UnknownHostException) {
            errCode = 11;
        } else if (throwable instanceof NoHttpResponseException) {
            errCode = 18;
        } else if (throwable instanceof ClientProtocolException) {
            errCode = 19;
        } else if (throwable instanceof IOException) {
            // Any other IOException is 4, and the message checks below may refine it into storage
            // error codes 32 to 37.
            errCode = 4;
        }

        // 附加信息
        if (errCode == 2) {
            try {
                String errMsg = throwable.getMessage();

                // 连接超时
                if (Logger.isDebugEnabled()) {
                    Logger.debug("NetworkUtils", "SC_CONNECT_TIMEOUT " + errMsg);
                }

                Pattern pat = Pattern.compile("Connect to +([\\w\\.\\-]+)?/(\\[([a-zA-Z0-9:]+)\\]|(\\d{1,3}(\\.\\d{1,3}){3,3})):(\\d+) +timed out");
                Matcher mat = pat.matcher(errMsg);
                if (mat.matches()) {
                    if (mat.group(3) != null) { // IPv6
                        res_addr[0] = mat.group(3);
                    } else if (mat.group(4) != null) { // IPv4
                        res_addr[0] = mat.group(4);
                    }
                }

                if (Logger.isDebugEnabled()) {
                    Logger.debug("NetworkUtils", "SC_CONNECT_TIMEOUT ip " + res_addr[0]);
                }
            } catch (Exception e) {
            }


        } else if (errCode == 8) {
            try {
                // Only a ConnectException cause is parsed; with any other cause the code stays 8.
                Throwable e = throwable.getCause();
                if (e != null && (e instanceof ConnectException)) {
                    String errMsg = e.getMessage();

                    if (Logger.isDebugEnabled()) {
                        Logger.debug("NetworkUtils", "SC_CONNECT_EXCEPTION " + errMsg);
                    }

                    // 连接异常
                    //  connect failed: ECONNREFUSED (Connection refused)
                    String pat_str = "failed to connect to +([\\w\\.\\-]+)?/(\\[([a-zA-Z0-9:]+)\\]|(\\d{1,3}(\\.\\d{1,3}){3,3})) \\(port \\d+\\)( +after \\d+ms)?: +\\w+ failed: (E[A-Z]+) .*";
                    Pattern pat = Pattern.compile(pat_str);
                    Matcher mat = pat.matcher(errMsg);
                    String err = null;
                    if (mat.matches()) {
                        if (mat.group(3) != null) { // IPv6
                            res_addr[0] = mat.group(3);
                        } else if (mat.group(4) != null) { // IPv4
                            res_addr[0] = mat.group(4);
                        }

                        err = mat.group(7);
                        if ((err != null)) {
                            if ("ECONNRESET".equals(err)) {
                                errCode = 12;
                            } else if ("ECONNREFUSED".equals(err)) {
                                errCode = 13;
                            } else if ("EHOSTUNREACH".equals(err)) {
                                errCode = 14;
                            } else if ("ENETUNREACH".equals(err)) {
                                errCode = 15;
                            } else if ("EADDRNOTAVAIL".equals(err)) {
                                errCode = 16;
                            } else if ("EADDRINUSE".equals(err)) {
                                errCode = 17;
                            }
                        }
                    }

                    if (Logger.isDebugEnabled()) {
                        Logger.debug("NetworkUtils", "SC_CONNECT_EXCEPTION ip "
                                + res_addr[0] + " " + err);
                    }
                }
            } catch (Exception e) {
            }
        } else if (errCode == 4) {
            try {
                // Each test needs its fragment after the first character (indexOf > 0), and EIO is
                // tested first, so it wins over the file-not-found checks. A null message throws
                // at the first indexOf and leaves code 4, even for a FileNotFoundException.
                String errMsg = throwable.getMessage();
                // java.io.IOException: rw , errno EIO (I/O error) at offset 12288
                if (errMsg.indexOf(" EIO (I/O error)") > 0) {
                    errCode = 37;
                } else if (throwable instanceof FileNotFoundException) {// open failed: ENOENT (No such file or directory)
                    errCode = 33;
                } else if (errMsg.indexOf(" ENOENT ") > 0) {
                    errCode = 33;
                } else if (errMsg.indexOf("No such file or directory") > 0) {
                    errCode = 33;
                } else if (errMsg.indexOf(" ENOSPC ") > 0) {// java.io.IOException:random file , errno ENOSPC (No space left on device)
                    errCode = 32;
                } else if (errMsg.indexOf("No space left on device") > 0) {// java.io.SyncFailedException: sync failed: No space left on device
                    errCode = 32;
                } else if (errMsg.indexOf(" EDQUOT ") > 0) {// errno EDQUOT (Quota exceeded)
                    errCode = 34;
                } else if (errMsg.indexOf(" EROFS ") > 0) {// java.io.IOException: random file , errno EROFS (Read-only file system)
                    errCode = 35;
                } else if (errMsg.indexOf(" EACCES ") > 0) {//java.io.IOException: _mknod failed: EACCES (Permission denied)
                    errCode = 36;
                }

            } catch (Exception e) {
            }
        }
        return errCode;
    }

    /**
     * 请求错误上报
     */
    public static void reportError(String url, Throwable ex, long spend_time) {
        // Nothing is reported for an empty url or a null exception, or when no reporter is set.
        if (StringUtils.isEmpty(url) || ex == null) {
            return;
        }
        if (monitorReporter != null) {
            monitorReporter.onRequestResult(false, url, spend_time, ex);
        }
    }

    /**
     * 请求成功上报
     */
    public static void reportSuccess(String url, long spend_time) {
        // A zero or negative duration is dropped, so a request timed at 0 ms is not reported as a
        // success.
        if (StringUtils.isEmpty(url) || spend_time <= 0) {
            return;
        }
        if (monitorReporter != null) {
            monitorReporter.onRequestResult(true, url, spend_time, null);
        }
    }

    public static String appendCommonParams(String getUrl, boolean aggressive_ipv4only, boolean include_imei) {
        // Returns the url unchanged when it is empty or appInfo is not set; otherwise it delegates
        // to the StringBuilder overload.
        AppInfoProvider appInfo = NetworkUtils.appInfo;
        if (StringUtils.isEmpty(getUrl) || appInfo == null) {
            return getUrl;
        }

        StringBuilder sb = new StringBuilder(getUrl);
        appendCommonParams(sb, aggressive_ipv4only, include_imei);
        getUrl = sb.toString();

        return getUrl;
    }

    public static boolean isInvalidValue(String v) {
        // Empty strings, 'unknown' in any case, and strings made only of '0' characters are
        // invalid: '000' is invalid, while '0a' and '10' are not.
        if (StringUtils.isEmpty(v)) {
            return true;
        }
        if (v.equalsIgnoreCase("unknown")) {
            return true;
        }
        boolean invalid = true;
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            if (ch != '0') {
                invalid = false;
                break;
            }
        }
        return invalid;
    }

    public static void appendCommonParams(StringBuilder sb) {
        // Adds the common parameters without the ssmix flag and with include_imei false.
        appendCommonParams(sb, false, false);
    }

    public static void appendCommonParams(StringBuilder sb, boolean aggressive_ipv4only, boolean include_imei) {
        if (appInfo == null || sb == null) {
            return;
        }

        String urlString = sb.toString();
        if (urlString.indexOf('?') < 0) {
            sb.append("?");
        } else {
            sb.append("&");
        }

        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        addCommonParams(nvps, aggressive_ipv4only, include_imei);
        sb.append(URLEncodedUtils.format(nvps, "UTF-8"));
    }

    private static String appendParams(String url, List<BasicNameValuePair> newParams) {
        // Used by httpPost; a null or empty list leaves the url unchanged, and values are encoded
        // as UTF-8.
        if (StringUtils.isEmpty(url) || newParams == null || newParams.isEmpty()) {
            return url;
        }

        StringBuilder urlBuilder = new StringBuilder(url);
        if (url.indexOf('?') < 0) {
            urlBuilder.append("?");
        } else {
            urlBuilder.append("&");
        }

        urlBuilder.append(URLEncodedUtils.format(newParams, HTTP.UTF_8));
        return urlBuilder.toString();
    }

    /**
     * 增加公共参数
     */
    private static void addCommonParams(List<BasicNameValuePair> nvps, boolean aggressive_ipv4only, boolean include_imei) {
        // Builds the parameter list in a fixed order: iid and device_id from the id map, ac,
        // utm_campaign, utm_medium, the provider's own pairs, app_name, versions, device_platform,
        // the optional ssmix, device model and OS, uuid, openudid and aliyun_uuid. Empty ids are
        // left out rather than sent blank.
        AppInfoProvider appInfo = NetworkUtils.appInfo;
        if (nvps == null || appInfo == null) {
            return;
        }

        Map<String, String> idMap = new HashMap<String, String>();
        // The id source depends on the process: the push process uses idMapFiller and every other
        // process uses monitorReporter. Failures here are ignored, so the request goes on without
        // the ids.
        try {
            if (AppUtils.isPushProcess(appInfo.getContext())) {
                if (idMapFiller != null) {
                    idMapFiller.fillIdMap(appInfo.getContext(), idMap);
                }
                if (Logger.isDebugEnabled()) {
                    Logger.debug("PushService", "idmap = " + StringUtils.mapToJson(idMap));
                }
            } else {
                if (monitorReporter != null) {
                    monitorReporter.fillDeviceIds(idMap);
                }
            }
        } catch (Exception e) {
            //ignore
        }
        String id = idMap.get("install_id");
        if (!StringUtils.isEmpty(id)) {
            nvps.add(new BasicNameValuePair("iid", id));
        }
        id = idMap.get("device_id");
        if (!StringUtils.isEmpty(id)) {
            nvps.add(new BasicNameValuePair("device_id", id));
        }

        Context context = appInfo.getContext();
        if (context != null) {
            String ac = NetworkUtils.getNetworkTypeName(context);
            if (!StringUtils.isEmpty(ac)) {
                nvps.add(new BasicNameValuePair("ac", ac));
            }
        }

        nvps.add(new BasicNameValuePair("utm_campaign", "open"));
        nvps.add(new BasicNameValuePair("utm_medium", "sdk"));

        // The provider appends its own pairs here, and include_imei is passed through unchanged.
        appInfo.addParams(nvps, include_imei);

        String app_name = appInfo.getAppName();
        if (app_name != null) {
            nvps.add(new BasicNameValuePair("app_name", app_name));
        }

        nvps.add(new BasicNameValuePair("version_code", String.valueOf(appInfo.getVersionCode())));
        nvps.add(new BasicNameValuePair("version_name", appInfo.getVersionName()));
        nvps.add(new BasicNameValuePair("device_platform", "android"));

        // httpGet and httpPost request this flag; appendCommonParams(StringBuilder) alone does
        // not.
        if (aggressive_ipv4only) {
            nvps.add(new BasicNameValuePair("ssmix", "a"));
        }

        nvps.add(new BasicNameValuePair("device_type", Build.MODEL));
        nvps.add(new BasicNameValuePair("os_api", String.valueOf(Build.VERSION.SDK_INT)));
        try {
            String os_version = Build.VERSION.RELEASE;
            if (os_version != null) {
                // Release strings longer than 10 characters keep only their first 10; shorter ones
                // pass unchanged.
                int os_version_maxlen = 10;
                if (os_version.length() > os_version_maxlen) {
                    os_version = os_version.substring(0, os_version_maxlen);
                }
            }
            nvps.add(new BasicNameValuePair("os_version", os_version));
        } catch (Exception e) {
        }

        String channel = appInfo.getChannel();
        // The channel is sent under the key uuid, but only when isInvalidValue accepts it.
        if (!isInvalidValue(channel)) {
            nvps.add(new BasicNameValuePair("uuid", channel));
        }

        id = idMap.get("openudid");
        if (!StringUtils.isEmpty(id)) {
            nvps.add(new BasicNameValuePair("openudid", id));
        }
        if (aliyunUuidProvider != null) {
            String uuid = aliyunUuidProvider.getUuid();
            if (!TextUtils.isEmpty(uuid)) {
                nvps.add(new BasicNameValuePair("aliyun_uuid", uuid));
            }
        }
    }

    private static DefaultHttpClient createHttpClient(boolean shared, boolean forced) {
        // Overload with cookies on. executePost uses it, so a POST gets the shared cookie client
        // whenever createHttpClient allows it.
        return createHttpClient(shared, true, forced);
    }

    public static CookieManager getCookieManager() {
        // Delays the first use of the WebView cookie store. The first caller sleeps 1.5 s under
        // cookieLock, and threads not named ActionReaper also sleep 1.5 s once under webViewLock,
        // so a first call from such a thread can block about 3 s while concurrent callers wait on
        // the locks. An interrupted sleep still sets the flag. Cookie acceptance is switched on
        // before the shared CookieManager is returned.
        synchronized (cookieLock) {
            if (!cookieWaitDone) {
                try {
                    Thread.sleep(1500);
                } catch (Exception e) {
                }
                cookieWaitDone = true;
            }
        }
        if (!"ActionReaper".equals(Thread.currentThread().getName())) {
            synchronized (webViewLock) {
                if (!webViewWaitDone) {
                    try {
                        Thread.sleep(1500);
                    } catch (Exception e) {
                    }
                    webViewWaitDone = true;
                }
            }
        }
        CookieManager cookieManager = CookieManager.getInstance();
        if (!cookieManager.acceptCookie()) {
            cookieManager.setAcceptCookie(true);
        }
        return cookieManager;
    }

    private static DefaultHttpClient createHttpClient(boolean shared, boolean cookies, boolean forced) {
        // Picks the client for a request. Inside the push process workerClientFactory is required,
        // and an IllegalArgumentException is thrown without it. Cookies are used only in the main
        // process with a known context; otherwise a private AddressHttpClient is returned. With
        // cookies, a shared request gets the single pooled client and a non-shared one gets a
        // fresh CookieHttpClient.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpConnectionParams.setConnectionTimeout(params, 3000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        applyUserAgent(params);

        Context ctx = appInfo != null ? appInfo.getContext() : null;
        boolean isPushProcess = ctx == null ? false : AppUtils.isPushProcess(ctx);
        if (isPushProcess) {
            if (workerClientFactory != null) {
                return workerClientFactory.createClient(ctx, params, shared);
            } else {
                throw new IllegalArgumentException("not regist message http client worker");
            }
        }
        boolean isMainProcess = ctx == null ? false : AppUtils.isMainProcess(ctx);
        if (cookies && (ctx == null || !isMainProcess)) {
            cookies = false;
        }
        if (!cookies) {
            return new AddressHttpClient(params);
        } else {
            CookieManager cookieManager = getCookieManager();

            if (shared) {
                // The class lock serializes creation, so concurrent first requests build only one
                // pool. A forced request rebuilds it once, and every other shared request wakes
                // the idle monitor so it resumes pruning.
                synchronized (NetworkUtils.class) {
                    if (sharedClient == null || (forced && !sharedClientForced)) {
                        if (forced) {
                            sharedClientForced = true;
                        }
                        sharedClient = createConfiguredClient(params, cookieManager, forced);
                        idleMonitor = new IdleConnectionMonitor(sharedClient.getConnectionManager());
                        idleMonitor.start();
                    } else {
                        idleMonitor.wakeUp();
                    }
                    return sharedClient;
                }
            } else {
                return new CookieHttpClient(params, cookieManager);
            }
        }
    }

    private static CookieHttpClient createConfiguredClient(
            HttpParams params, CookieManager cookieManager, boolean forceSsl3) {
        // Registers plain http on port 80 and https on port 443 with the default SSL factory, caps
        // the pool at 4 connections per route and 20 in total, and lets a request wait up to 15000
        // ms for a free pooled connection.
        SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", sslFactory, 443));
        ConnManagerParams.setMaxConnectionsPerRoute(params, maxConnectionsPerRoute);
        ConnManagerParams.setMaxTotalConnections(params, 20);
        ConnManagerParams.setTimeout(params, 15000);

        ThreadSafeClientConnManager cm;
        // The logging manager is chosen when debug logging is on at build time; it only adds a log
        // line for each opened connection.
        if (Logger.isDebugEnabled()) {
            cm = new LoggingConnManager(params, schemeRegistry);
        } else {
            cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        }
        final CookieHttpClient httpclient = new CookieHttpClient(cm, params, cookieManager);
        // Idle pooled connections are kept for the server's Keep-Alive timeout when it is between
        // 1 and 20 seconds: 'timeout=5' gives 5000 ms, while 'timeout=0', 'timeout=60' or no
        // usable value give 10000 ms.
        httpclient.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                // Honor "keep-alive" header
                HeaderElementIterator it = new BasicHeaderElementIterator(
                        response.headerIterator(HTTP.CONN_KEEP_ALIVE));

                while (it.hasNext()) {
                    HeaderElement he = it.nextElement();
                    String param = he.getName();
                    String value = he.getValue();

                    if (value != null && param.equalsIgnoreCase("timeout")) {
                        try {
                            long result = Long.parseLong(value);
                            if (result <= 0 || result > 20) {
                                result = 10;
                            }
                            // seconds to milliseconds
                            return result * 1000;
                        } catch (NumberFormatException e) {
                            // ignore
                        }
                    }
                }

                // 10 seconds
                return 10000;
            }
        });

        return httpclient;
    }

    /**
     * Optional hook that rewriteUrl applies before each GET and POST helper builds its request.
     */
    private static UrlRewriter urlRewriter;

    public static void setUrlRewriter(UrlRewriter rewriter) {
        urlRewriter = rewriter;
    }

    public static String rewriteUrl(String url) {
        // Empty urls skip the rewriter. A rewriter that returns null makes the calling helper
        // return null without sending anything.
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        UrlRewriter rewriter = urlRewriter;
        if (rewriter != null) {
            url = rewriter.rewrite(url);
        }
        return url;
    }

    /**
     * HTTP GET 接口
     */
    public static String httpGet(int maxLength, String getUrl) throws IOException {
        // Uses the shared client, common parameters and cookies, with no extra or captured
        // headers.
        return httpGet(maxLength, getUrl, true, true);
    }

    public static String httpGet(int maxLength, String getUrl, boolean shared, boolean commonParams) throws IOException {
        return httpGet(maxLength, getUrl, shared, commonParams, null, null, true);
    }

    public static String httpGet(int maxLength, String getUrl, boolean shared, boolean commonParams,
                                 List<Header> otherHeaders, HeaderGroup outHeaders, boolean cookies) throws IOException {
        // Sends a GET that accepts gzip and follows redirects, and returns the decoded body, or
        // null when there is none or it passes the limit in readStream. otherHeaders entries with
        // empty names are skipped, and outHeaders receives only ETag, Last-Modified and
        // Cache-Control from the reply. Any exception is reported with its elapsed time and
        // rethrown.
        getUrl = NetworkUtils.rewriteUrl(getUrl);
        if (getUrl == null) {
            return null;
        }

        if (commonParams) {
            // Common parameters are added after rewriting, with the ssmix flag and without
            // include_imei.
            getUrl = appendCommonParams(getUrl, true, false);
        }

        if (!keepAliveEnabled) {
            shared = false;
        }

        if (Logger.isDebugEnabled()) {
            Logger.verbose("NetworkUtils", "GET " + shared + " " + getUrl);
        }
        DefaultHttpClient httpclient = createHttpClient(shared, cookies, false);
        // A shared request can still get a private client (cookies off, or outside the main
        // process), and that one is shut down in finally.
        shared = httpclient == sharedClient;

        HttpResponse res;
        long spend_time = System.currentTimeMillis();
        try {
            HttpGet hg = new HttpGet(getUrl);
            // for redirect
            HttpClientParams.setRedirecting(hg.getParams(), true);
            hg.addHeader("Accept-Encoding", "gzip");
            res = null;
            if (otherHeaders != null) {
                for (Header header : otherHeaders) {
                    String name = header.getName();
                    String value = header.getValue();
                    if (name != null && name.length() > 0) {
                        hg.addHeader(name, value);
                    }
                }
            }
            res = httpclient.execute(hg);
            if (responseListener != null) {
                responseListener.onResponse(res);
            }
            if (outHeaders != null) {
                HeaderIterator iterator = res.headerIterator();
                while (iterator.hasNext()) {
                    Header header = iterator.nextHeader();
                    if (header != null) {
                        String name = header.getName();
                        if ("ETag".equalsIgnoreCase(name)
                                || "Last-Modified".equalsIgnoreCase(name)
                                || "Cache-Control".equalsIgnoreCase(name)) {
                            outHeaders.addHeader(header);
                        }
                    }
                }
            }
            int statusCode = res.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                String reasonPhrase = res.getStatusLine().getReasonPhrase();
                // The body is read off first, so the shared client's pooled connection is freed.
                if (res.getEntity() != null) {
                    res.getEntity().consumeContent();
                }
                throw new HttpResponseException(statusCode, reasonPhrase);
            }

            HttpEntity entity = res.getEntity();
            if (entity == null) {
                return null;
            }

            String response;
            response = readEntity(maxLength, entity);
            // Success is reported only after the body has been read, so the duration includes the
            // transfer.
            NetworkUtils.reportSuccess(getUrl, System.currentTimeMillis() - spend_time);
            return response;
        } catch (Exception e) {
            NetworkUtils.reportError(getUrl, e, System.currentTimeMillis() - spend_time);
            throw e;
        } finally {
            try {
                if (!shared) {
                    httpclient.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
            }
        }
    }

    public static String httpPost(int maxLength, String postUrl, List<BasicNameValuePair> postParams, HttpRequestBase[] outRequest) throws IOException, InterruptedException {
        // Builds the common parameters once and sends them twice: appended to the URL and added to
        // the caller's postParams list, which is therefore changed and must be mutable. The
        // request is placed in outRequest[0] before sending, so the caller can abort it, and
        // executePost turns that abort into an InterruptedException.
        postUrl = NetworkUtils.rewriteUrl(postUrl);
        if (postUrl == null) {
            return null;
        }
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        addCommonParams(params, true, true);
        String url = appendParams(postUrl, params);

        postParams.addAll(params);

        try {
            if (Logger.isDebugEnabled()) {
                String paramString = Arrays.toString(postParams.toArray());
                Logger.verbose("NetworkUtils", "POST " + url + " " + paramString);
            }
        } catch (Exception e) {
            // pass
        }

        HttpPost post = new HttpPost(url);
        if (outRequest != null && outRequest.length > 0) {
            outRequest[0] = post;
        }
        post.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));

        return executePost(maxLength, url, post, true);
    }

    /**
     * HTTP POST 接口
     */
    public static String httpPost(int maxLength, String postUrl, List<BasicNameValuePair> postParams) throws IOException, InterruptedException {
        return httpPost(maxLength, postUrl, postParams, null);
    }

    static String executePost(int maxLength,
                              final String url,
                              HttpPost post,
                              boolean shared) throws IOException, InterruptedException {
        try {
            // Retries once after an SSLPeerUnverifiedException with forceSsl3 set, which makes
            // createHttpClient rebuild the shared client the first time this happens; a failure on
            // the retry propagates.
            return executePost(maxLength, url, post, shared, false);
        } catch (SSLPeerUnverifiedException e) {
            return executePost(maxLength, url, post, shared, true);
        }
    }

    static String executePost(int maxLength,
                              final String url,
                              HttpPost post,
                              boolean shared,
                              boolean forceSsl3) throws IOException, InterruptedException {
        // execute http post
        HttpResponse res;
        // Common flow for the POST helpers: redirects are off for the POST, gzip replies are
        // accepted, an aborted request becomes InterruptedException, and a non-200 status is
        // thrown after its body is consumed. Success and failure are reported with the elapsed
        // milliseconds.
        long spend_time = System.currentTimeMillis();
        if (!keepAliveEnabled) {
            shared = false;
        }
        DefaultHttpClient httpclient = createHttpClient(shared, forceSsl3);
        // A shared request can still get a private client (no context, or outside the main
        // process), and that one is shut down in finally.
        shared = httpclient == sharedClient;
        try {
            HttpClientParams.setRedirecting(post.getParams(), false);
            post.addHeader("Accept-Encoding", "gzip");
            res = httpclient.execute(post);
            // An abort() from another thread, for example through the request httpPost hands out,
            // is detected after execute returns.
            if (post.isAborted()) {
                throw new InterruptedException();
            }
            if (responseListener != null) {
                responseListener.onResponse(res);
            }
            int statusCode = res.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                String reasonPhrase = res.getStatusLine().getReasonPhrase();
                // The body is read off first, so the shared client's pooled connection is freed.
                if (res.getEntity() != null) {
                    res.getEntity().consumeContent();
                }
                Logger.debug("NetworkUtils", "post error: " + statusCode + " " + url);
                throw new HttpResponseException(statusCode, reasonPhrase);
            }

            HttpEntity entity = res.getEntity();
            if (entity == null) {
                return null;
            }

            String response;
            response = readEntity(maxLength, entity);
            NetworkUtils.reportSuccess(url, System.currentTimeMillis() - spend_time);
            return response;
        } catch (Exception e) {
            NetworkUtils.reportError(url, e, System.currentTimeMillis() - spend_time);
            throw e;
        } finally {
            try {
                if (!shared) {
                    httpclient.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
            }
        }
    }

    public static String httpPostBytes(int maxLength, String postUrl, byte[] postBody,
                                       CompressionType compression, String contentType) throws IOException, InterruptedException {

        // Uploads raw bytes and compresses bodies over 128 bytes when asked: a 100-byte body is
        // sent as is even with GZIP, while a 1000-byte body is compressed and tagged with
        // Content-Encoding gzip or deflate. A null body is sent as zero bytes. Passing shared
        // false means the client is shut down after each call.
        postUrl = NetworkUtils.rewriteUrl(postUrl);
        if (postUrl == null) {
            return null;
        }
        if (postBody == null) {
            postBody = new byte[0];
        }

        int bodySize = postBody.length;
        String contentEncoding = null;
        final int MIN_COMPRESS_THRESHOLD = 128;
        if (CompressionType.GZIP == compression
                && bodySize > MIN_COMPRESS_THRESHOLD) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            // A write failure returns null instead of throwing. Closing the gzip stream in finally
            // writes its trailer, so the byte array is taken only after close.
            try {
                gos.write(postBody);
            } catch (Throwable e) {
                Logger.warn("NetworkUtils", "compress with gzip exception: " + e);
                return null;
            } finally {
                gos.close();
            }
            postBody = bos.toByteArray();
            contentEncoding = "gzip";
        } else if (CompressionType.DEFLATER == compression
                && bodySize > MIN_COMPRESS_THRESHOLD) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
            Deflater deflater = new Deflater();
            deflater.setInput(postBody);
            deflater.finish();
            int c;
            byte[] buf = new byte[8192];
            // deflate() is drained in 8192-byte steps until finished() reports that all input,
            // sealed by finish(), is compressed; end() then frees the deflater's native state.
            while (!deflater.finished()) {
                c = deflater.deflate(buf);
                bos.write(buf, 0, c);
            }
            deflater.end();
            postBody = bos.toByteArray();
            contentEncoding = "deflate";
        }

        HttpPost post = new HttpPost(postUrl);
        if (contentEncoding != null) {
            post.setHeader("Content-Encoding", contentEncoding);
        }
        if (contentType != null && contentType.length() > 0) {
            post.setHeader("Content-Type", contentType);
        }
        post.setEntity(new ByteArrayEntity(postBody));

        return executePost(maxLength, postUrl, post, false);
    }

    private static String readEntity(int maxLength, HttpEntity entity) throws IOException {
        // Decides how to decode the body: gzip from Content-Encoding, XOR decoding from an
        // octet-stream content type that carries ssmix=, and the charset from the entity with
        // UTF-8 as fallback. A body declaring more than Integer.MAX_VALUE bytes gives null, and
        // the stream is closed on every path.
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = entity.getContent();

        boolean gzip = false;
        Header contentEncoding = entity.getContentEncoding();
        if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
            gzip = true;
        } else {
            if (Logger.isDebugEnabled()) {
                Logger.verbose("NetworkUtils", "get non-gzip response");
            }
        }

        boolean isSsmix = false;
        Header contentType = entity.getContentType();
        String value = contentType != null ? contentType.getValue() : "";
        isSsmix = isSsmixOctetStream(value);

        try {
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                Logger.warn("NetworkUtils", "HTTP entity too large to be buffered in memory");
                return null;
            }
            String charset = EntityUtils.getContentCharSet(entity);
            if (charset == null) {
                charset = HTTP.UTF_8;
            }
            return readStream(gzip, isSsmix, maxLength, instream, charset);
        } finally {
            closeQuietly(instream);
        }
    }

    /**
     * application/octet-stream;ssmix=a
     */
    public static boolean isSsmixOctetStream(String contentType) {
        // ssmix= must appear after the octet-stream type: 'application/octet-stream;ssmix=a' is
        // true and 'text/plain;ssmix=a' is false. The search starts past the type, so any match
        // index is above 0.
        boolean ssmixAll = false;
        if(contentType == null) {
            return ssmixAll;
        }
        int prex = contentType.indexOf("application/octet-stream");
        if(prex >= 0) {
            int offset = prex + "application/octet-stream".length();
            int ssmixIndex = contentType.indexOf("ssmix=", offset);
            if(ssmixIndex > 0) {
                ssmixAll = true;
            }
        }
        return ssmixAll;
    }

    public static String readStream(boolean gzip, boolean isSsmix, int maxLength, InputStream instream, String charset) throws IOException {
        // The effective limit is never below 1 MiB: 0 or a negative value becomes 5 MiB, and 1000
        // becomes 1048576. A stream that passes the limit gives null, as does an empty one.
        if (maxLength <= 0) {
            maxLength = 5 * 1024 * 1024;
        }
        if (maxLength < 1024 * 1024) {
            maxLength = 1024 * 1024;
        }
        if (instream == null) {
            return null;
        }

        try {
            if (charset == null) {
                charset = HTTP.UTF_8;
            }

            if (gzip) {
                instream = new GZIPInputStream(instream);
            }

            byte[] buffer = new byte[8192];
            int validLen = 0;
            int allowRead = 4096;
            int read = 1;
            try {
                // The buffer always keeps 4096 free bytes for the next read: after 8192 bytes,
                // 8192 + 4096 exceeds 8192, so it doubles to 16384. The limit is checked after
                // each read, so up to 4096 bytes past it may be buffered before null is returned.
                while ((read = instream.read(buffer, validLen, allowRead)) > 0) {
                    validLen += read;
                    if ((validLen + allowRead) > buffer.length) {
                        // resize buffer
                        byte[] temp = new byte[buffer.length * 2];
                        System.arraycopy(buffer, 0, temp, 0, validLen);
                        buffer = temp;
                    }
                    if (maxLength > 0 && validLen > maxLength) {
                        Logger.warn("NetworkUtils", "entity length did exceed given maxLength");
                        return null;
                    }
                }
            } catch (EOFException e) {
                // A truncated gzip stream keeps the bytes already inflated; without gzip, or with
                // nothing read yet, the EOF is rethrown.
                if (gzip && validLen > 0) {
                    Logger.warn("NetworkUtils", "ungzip got exception " + e);
                } else {
                    // 传数据时异常关闭
                    throw e;
                }
            } catch (IOException e) {
                String errMsg = e.getMessage();
                // Failed gzip trailer checks after some data are also tolerated, keeping what was
                // decoded; every other IOException is rethrown.
                if (gzip && validLen > 0
                        && ("CRC mismatch".equals(errMsg) || "Size mismatch".equals(errMsg))) {
                    Logger.warn("NetworkUtils", "ungzip got exception " + e);
                } else {
                    throw e;
                }
            }

            if (validLen > 0) {
                // Octet-stream ssmix replies are XOR-decoded in place before conversion to text.
                if(isSsmix) {
                    return decodeXor(buffer, validLen, charset);
                }
                return new String(buffer, 0, validLen, charset);
            } else {
                return null;
            }
        } finally {
            closeQuietly(instream);
        }
    }

    private static String decodeXor(byte[] buffer, int validLen, String charset) throws UnsupportedEncodingException {
        // XORs each of the first validLen bytes in place with the 4-byte key, cycling by index
        // modulo 4 (byte 5 uses key[1]), and then decodes them with the given charset.
        if(buffer == null || validLen <= 0) {
            return null;
        }
        // 4 字节异或密钥
        byte[] key = new byte[] {0x00, 0x00, 0x00, 0x00};
        for(int i = 0; i < validLen; i++) {
            byte k = key[i%4];
            buffer[i] = (byte) (k ^ buffer[i]);
        }
        return new String(buffer, 0, validLen, charset);
    }

    /**
     * Background pruner for the shared pool. Every 5 s it closes expired connections and those
     * idle over 30 s, and after six rounds, about 30 s, it waits without a timeout until wakeUp is
     * called. lastAuto is only touched while this thread's monitor is held.
     */
    static class IdleConnectionMonitor extends Thread {
        private final ClientConnectionManager connManager;
        private volatile boolean shutdown;
        private int lastAuto = 6;

        public IdleConnectionMonitor(ClientConnectionManager connManager) {
            super("IdleConnectionMonitor");
            this.connManager = connManager;
        }

        @Override
        public void run() {
            try {
                // An interrupt during either wait ends the thread.
                while (!shutdown) {
                    synchronized (this) {
                        wait(5000);
                        // Close expired connections
                        connManager.closeExpiredConnections();
                        // Optionally, close connections
                        // that have been idle longer than 30 sec
                        connManager.closeIdleConnections(30, TimeUnit.SECONDS);

                        lastAuto--;
                        if (lastAuto <= 0) {
                            // 尝试进入 wait 状态
                            wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                // terminate
            }
        }

        public void wakeUp() {
            // Resets the countdown to six rounds and wakes the thread from either wait, so a
            // pruning pass runs at once instead of after the rest of the 5 s.
            synchronized (this) {
                lastAuto = 6;
                notifyAll();
            }
        }
    }

    /**
     * Wraps the pool's operator to log each target URI after its connection opens. Other calls
     * pass straight through, and a logging failure never affects the connection.
     */
    static class LoggingConnectionOperator implements ClientConnectionOperator {

        private final ClientConnectionOperator delegate;

        public LoggingConnectionOperator(ClientConnectionOperator delegate) {
            this.delegate = delegate;
        }

        public OperatedClientConnection createConnection() {
            return delegate.createConnection();
        }

        public void openConnection(
                OperatedClientConnection conn,
                HttpHost target,
                InetAddress local,
                HttpContext context,
                HttpParams params) throws IOException {
            delegate.openConnection(conn, target, local, context, params);
            try {
                Logger.debug("NetworkUtils", "openConnection: " + target.toURI());
            } catch (Exception e) {
            }
        }

        public void updateSecureConnection(
                OperatedClientConnection conn,
                HttpHost target,
                HttpContext context,
                HttpParams params) throws IOException {
            delegate.updateSecureConnection(conn, target, context, params);
        }

    }

    static class LoggingConnManager extends ThreadSafeClientConnManager {

        public LoggingConnManager(HttpParams params, SchemeRegistry schreg) {
            super(params, schreg);
        }

        @Override
        protected ClientConnectionOperator createConnectionOperator(SchemeRegistry sr) {
            // Wraps the operator only when debug logging is on as the manager is built.
            ClientConnectionOperator op = super.createConnectionOperator(sr);
            if (Logger.isDebugEnabled() && op != null) {
                return new LoggingConnectionOperator(op);
            } else {
                return op;
            }
        }
    }

    /**
     * Selects how httpPostBytes compresses its body; NONE, or a body of 128 bytes or less, is sent
     * uncompressed.
     */
    public static enum CompressionType {
        NONE(0), GZIP(1), DEFLATER(2);

        CompressionType(int value) {
            code = value;
        }

        final int code;

    }

    /**
     * Client factory required in the push process; createHttpClient throws
     * IllegalArgumentException when it is null there.
     */
    private static HttpClientFactory workerClientFactory = null;

}
