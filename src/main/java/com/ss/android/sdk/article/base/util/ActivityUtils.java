package com.ss.android.sdk.article.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ss.android.download.util.AppUtils;
import com.ss.android.download.util.StringUtils;
import com.ss.android.sdk.article.base.download.AppUtil;

/**
 * Opens a link: http(s), or a local link carrying one, in the given activity class, any other scheme
 * in the app that handles it.
 */
public class ActivityUtils {

    /**
     * @return false when nothing can open the link
     */
    public static boolean openActivity(Context ctx, String url, String className, Class<?> defaultClass) {
        if (ctx == null || StringUtils.isEmpty(url)) {
            return false;
        }
        // A local link is unwrapped first, so its http target opens in defaultClass like any web
        // link.
        url = resolveLocalUrl(url);
        Intent intent;
        // A web link with a defaultClass skips the handler check below.
        if (AppUtil.isHttpUrl(url) && defaultClass != null) {
            intent = new Intent(ctx, defaultClass);
            intent.setData(Uri.parse(url));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!StringUtils.isEmpty(className)) {
                intent.setClassName(ctx, className);
            }
            // Checked before starting, so an unhandled scheme returns false instead of throwing
            // ActivityNotFoundException.
            if (!AppUtils.canHandleIntent(ctx, intent)) {
                return false;
            }
        }
        // A context that is not an activity can only start one in a new task.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
        return true;
    }

    /**
     * A local link (sslocal://, localsdk://) carrying a page in its "url" parameter gives that
     * page; any other is returned as it is.
     */
    public static String resolveLocalUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String target = "sslocal".equals(scheme) || "localsdk".equals(scheme) ? uri.getQueryParameter("url") : null;
            if (!StringUtils.isEmpty(target)) {
                return target;
            }
        } catch (Exception e) {
        }
        return url;
    }
}
