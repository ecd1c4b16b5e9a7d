/*
 * Loads bitmaps for image URLs in the background, using a file already on disk or downloading it
 * first, and hands each result to a listener. loadImage hashes the URL into a key and queues it on
 * an AsyncLoader. The worker's doInBackground runs fetchImage, which asks the resolver for primary
 * and secondary paths, downloads through AppUtil when neither exists, and decodes the file with
 * loadLocal. onLoaded passes the bitmap, or null on failure, to notifyLoaded. The enabled flag is
 * cleared by stop and set by resume; while it is false, new requests and late results are dropped.
 * stop also cancels the CancelToken that downloads share.
 */
package com.ss.android.sdk.article.base.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ss.android.download.loader.AsyncLoader;
import com.ss.android.download.util.BitmapUtils;
import com.ss.android.download.util.CancelToken;
import com.ss.android.download.util.HashUtils;
import com.ss.android.download.util.IndexedCallback;
import com.ss.android.download.util.Logger;
import com.ss.android.sdk.article.base.ImageResolver;
import com.ss.android.sdk.article.base.download.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageLoader {
    final Context appContext;
    final CancelToken cancelToken;
    final ImageResolver urlResolver;
    final IndexedCallback<String> callback;
    final ImageLoadListener listener;

    /**
     * Type parameters follow the worker below: key, url and referer in, an unused Void, and an
     * Object result that is a Bitmap or null.
     */
    AsyncLoader<String, String, String, Void, Object> taskQueue;
    AsyncLoader.Worker<String, String, String, Void, Object> worker;
    boolean enabled;

    public ImageLoader(Context context,
                       CancelToken cancelToken,
                       ImageResolver urlResolver,
                       IndexedCallback<String> callback,
                       ImageLoadListener listener) {
        // Defaults of 16 and 2 are passed as maxThreads and maxQueue.
        this(context, cancelToken, urlResolver, callback, listener, 16, 2);
    }

    public ImageLoader(Context context,
                       CancelToken cancelToken,
                       ImageResolver urlResolver,
                       IndexedCallback<String> callback,
                       ImageLoadListener listener,
                       int maxThreads,
                       int maxQueue) {
        // Stores the application context rather than the caller's, which may be an activity that
        // outlives its use here.
        this.appContext = context.getApplicationContext();
        this.cancelToken = cancelToken;
        this.urlResolver = urlResolver;
        this.listener = listener;
        this.callback = callback;

        this.worker = new AsyncLoader.Worker<String, String, String, Void, Object>() {
            @Override
            public Object doInBackground(String key, String url, String referer) {
                return fetchImage(key, url, referer);
            }

            @Override
            public void onLoaded(String key, String url, String referer, Void unused, Object object) {
                // a failed load is reported with a null bitmap
                notifyLoaded(url, object instanceof Bitmap ? (Bitmap) object : null);
            }
        };
        this.taskQueue = new AsyncLoader<String, String, String, Void, Object>(
                maxThreads,
                maxQueue,
                this.worker);

        this.enabled = true;
    }

    public void loadImage(String url, String referer) {
        if (!this.enabled) {
            return;
        }
        // When no key can be made, the listener hears a null bitmap at once, without going through
        // notifyLoaded or the queue.
        String key = HashUtils.md5(url);
        if (key == null) {
            this.listener.onImageLoaded(url, null);
            return;
        }
        this.taskQueue.enqueue(key, url, referer, null);
    }

    /**
     * Decodes the file, re-encodes it as JPEG at quality 80, and decodes those bytes again as
     * purgeable RGB_565, which takes two bytes per pixel and has no alpha. It returns null if the
     * first decode fails. An Exception is logged as a warning, while other Throwables such as
     * OutOfMemoryError are logged at debug level; both also return null.
     */
    Bitmap loadLocal(String path) {
        try {
            Bitmap source = BitmapUtils.decodeFile(path, -1);
            if (source == null) {
                return null;
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            source.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            // The source is recycled once compressed and must not be used after this point.
            source.recycle();

            byte[] data = stream.toByteArray();
            stream.close();
            stream = null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            Logger.warn("LargeImageLoader", "loadLocal exception " + e);
        } catch (Throwable t) {
            Logger.debug("LargeImageLoader", "loadLocal oom:" + t);
        }

        return null;
    }

    /**
     * Returns a Bitmap or null, never throws; either path existing counts as already cached, so no
     * download happens.
     */
    Object fetchImage(String key, String url, String referer) {
        try {
            String path = urlResolver.getPrimaryPath(key);
            String altPath = urlResolver.getSecondaryPath(key);
            File file = new File(path);
            File altFile = new File(altPath);
            boolean ok = (file.isFile() || altFile.isFile());

            if (!ok) {
                String dirName = urlResolver.getDirName(key);
                String fileName = urlResolver.getFileName(key);
                String secondaryDir = urlResolver.getSecondaryDir(key);
                // Downloads into the resolver's directories; progress goes to the shared callback
                // and the shared token can cancel it, and a false result ends the fetch with null.
                ok = AppUtil.downloadImage(
                        appContext,
                        -1,
                        url,
                        referer,
                        dirName,
                        secondaryDir,
                        fileName,
                        this.callback,
                        this.cancelToken);
            }
            if (!ok) {
                return null;
            }

            // Primary is preferred; if the file landed only at the secondary path, that one is
            // decoded.
            file = new File(path);
            if (!file.isFile()) {
                path = altPath;
                file = new File(path);
            }

            return loadLocal(path);
        } catch (Throwable t) {
            Logger.debug("LargeImageLoader", "loadImage exception " + t);
        }

        return null;
    }

    /**
     * Results that arrive after stop are discarded, so the listener never hears of a stopped
     * loader.
     */
    void notifyLoaded(String url, Bitmap bitmap) {
        if (!this.enabled) {
            return;
        }

        this.listener.onImageLoaded(url, bitmap);
    }

    public void resume() {
        this.enabled = true;
        this.taskQueue.resume();
    }

    /**
     * Unlike stop, pause leaves enabled true, so results that still complete are delivered.
     */
    public void pause() {
        this.taskQueue.pause();
    }

    /**
     * Stopping is not undone for the token: once it is cancelled, downloads that use it keep
     * seeing it cancelled after resume.
     */
    public void stop() {
        this.enabled = false;
        this.taskQueue.stop();
        if (this.cancelToken != null) {
            this.cancelToken.cancel();
        }
    }

    public static interface ImageLoadListener {
        void onImageLoaded(String url, Bitmap bitmap);
    }
}
