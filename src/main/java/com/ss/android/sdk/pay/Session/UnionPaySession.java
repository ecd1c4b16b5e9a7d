/*
 * Starts a UnionPay payment with the tn and mode carried in the order's sign JSON and maps the
 * text result to a RESULT_* code. Failures inside launch become a PayException, which pay2 in
 * BasePaySession catches to clear the session.
 */
package com.ss.android.sdk.pay.Session;

import android.app.Activity;
import android.text.TextUtils;

import com.ss.android.download.util.ResourceFinder;
import com.ss.android.sdk.pay.SSPayCallback;
import com.unionpay.UPPayAssistEx;

import java.lang.ref.WeakReference;

public class UnionPaySession extends BasePaySession {
    private WeakReference<Activity> activityRef;

    public UnionPaySession(Activity activity, PayInfo payInfo, SSPayCallback callback) {
        super(payInfo, callback);
        this.activityRef = new WeakReference(activity);
    }

    @Override
    protected void launch() {
        try {
            // A collected activity or an empty tn or mode throws a PayException with the
            // error_param id, and a failure inside startPay throws one with the error_pay id.
            if (this.activityRef.get() != null && !TextUtils.isEmpty(this.payInfo.tn) && !TextUtils.isEmpty(this.payInfo.mode)) {
                try {
                    UPPayAssistEx.startPay(this.activityRef.get(), null, null, this.payInfo.tn, this.payInfo.mode);
                } catch (Throwable t) {
                    t.printStackTrace();
                    throw new PayException(ResourceFinder.getInstance().getIdentifier("string", "error_pay"));
                }
            } else {
                throw new PayException(ResourceFinder.getInstance().getIdentifier("string", "error_param"));
            }
        } catch (Throwable t) {
            // Both PayExceptions are caught here and rethrown unchanged. Catch clauses match the
            // runtime type, so the catch (PayException) in pay2 still sees them.
            throw rethrow(t);
        }
    }

    @Override
    protected void notifyResult(String result, SSPayCallback callback) {
        // Only the exact texts "success" and "cancel" are recognized; anything else, including
        // null, is a common error.
        if ("success".equals(result)) {
            callback.onPayResult(RESULT_SUCCESS, result);
        } else if ("cancel".equals(result)) {
            callback.onPayResult(RESULT_CANCEL, result);
        } else {
            callback.onPayResult(RESULT_ERR_COMMON, result);
        }

    }

    // 不经声明地重新抛出受检异常
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and checks nothing, so the original throwable is thrown as it
        // is. The RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
