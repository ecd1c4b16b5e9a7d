/*
 * Queues one file download with the platform DownloadManager into the public Downloads folder and
 * returns the download id, or -1 when it cannot. enqueueDownload picks a file name from the URL's
 * last path segment, falling back to the caller's name or, for APKs, a default one. It then builds
 * a request with the given headers, a completion notification on API 11 and later, a MIME type and
 * a title, and hands it to the manager. The nested configurer holds the API 11 call, and
 * enqueueDownload reaches it only after checking the SDK version.
 */
package com.ss.android.sdk.article.base.image;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.ss.android.download.util.Logger;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.ToastUtils;

import java.io.File;
import java.util.List;

import org.apache.http.Header;

@TargetApi(9)
public class DownloadHelper {
    /**
     * Keeps the API 11 setNotificationVisibility call in its own class; enqueueDownload creates it
     * only when SDK_INT is at least HONEYCOMB.
     */
    @TargetApi(11)
    private static class NotificationConfigurer {
        public void configure(DownloadManager.Request request) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
    }

    public static long enqueueDownload(String url,
                                        String fileName,
                                        boolean isApk,
                                        Context context,
                                        String mimeType,
                                        List<Header> headers,
                                        boolean showToast) {
        if (context == null) {
            return -1;
        }

        final String tag = "MyDownloadManager";

        DownloadManager dm = null;
        try {
            dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        } catch (Exception e) {
            return -1;
        }
        if (dm == null) {
            return -1;
        }

        try {
            Uri uri = Uri.parse(url);
            String pathSegment = uri.getLastPathSegment();

            // Name fallback order: URL segment, then the caller's fileName, then "default.apk" for
            // APKs only; a non-APK with neither is refused.
            if (StringUtils.isEmpty(pathSegment)) {
                if (!StringUtils.isEmpty(fileName)) {
                    pathSegment = fileName;
                } else {
                    if (!isApk) {
                        return -1;
                    } else {
                        pathSegment = "default.apk";
                    }
                }
            }
            // The title falls back to the untrimmed segment, so it is taken before the name is
            // reduced below.
            if (StringUtils.isEmpty(fileName)) {
                fileName = pathSegment;
            }
            // Only the name part is kept, so the file is saved inside the Downloads folder.
            pathSegment = new File(pathSegment).getName();
            // getName keeps "." and ".." as they are, so these names are rejected here rather than
            // used as a destination.
            if (StringUtils.isEmpty(pathSegment) || ".".equals(pathSegment) || "..".equals(pathSegment)) {
                return -1;
            }

            DownloadManager.Request req = new DownloadManager.Request(uri);
            if (headers != null) {
                for (Header header : headers) {
                    req.addRequestHeader(header.getName(), header.getValue());
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new NotificationConfigurer().configure(req);
            }

            if (isApk && !pathSegment.endsWith(".apk")) {
                pathSegment += ".apk";
            }
            // Any name ending in ".apk" forces the package MIME type, overriding a mimeType the
            // caller passed, even when isApk is false.
            if (isApk || pathSegment.endsWith(".apk")) {
                mimeType = "application/vnd.android.package-archive";
            }
            if (!StringUtils.isEmpty(mimeType)) {
                req.setMimeType(mimeType);
            }
            req.setTitle(fileName);

            // make sure the path to file is exist
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // A null directory skips creation; if mkdirs fails the request is not queued.
            if (dir != null && !dir.exists()) {
                if (!dir.mkdirs()) {
                    return -1;
                }
            }

            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pathSegment);
            req.setAllowedOverRoaming(false);

            long id = dm.enqueue(req);

            if (showToast) {
                ToastUtils.showToast(context, ResourceFinder.getInstance().getIdentifier("string", "toast_download_app"));
            }
            return id;
        } catch (Throwable t) {
            Logger.debug(tag, "add download task error:" + t);
        }

        return -1;
    }
}
