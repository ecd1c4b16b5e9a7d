/*
 * Runs an Alipay payment on a background thread and turns its text reply into a result code.
 * launch builds the signed order string, calls the blocking PayTask.pay and posts the reply to a
 * handler on the main looper. The handler calls BasePaySession.onResult, which calls notifyResult
 * to read the resultStatus value and map it to a RESULT_* code.
 */
package com.ss.android.sdk.pay.Session;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.ss.android.download.util.Logger;
import com.ss.android.sdk.common.applog.AppLog;
import com.ss.android.sdk.pay.SSPayCallback;

import java.lang.ref.WeakReference;

public class AliPaySession extends BasePaySession {
    private WeakReference<Activity> activityRef;
    /**
     * Posting through the main looper makes onResult and the callback run on the main thread
     * rather than on the payment thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            String result = (String)message.obj;
            // launch sends "" for a null answer or an exception, so every pay reaches onResult.
            if (result != null) {
                AliPaySession.this.onResult(result);
            }

        }
    };

    public AliPaySession(Activity activity, PayInfo payInfo, SSPayCallback callback) {
        super(payInfo, callback);
        this.activityRef = new WeakReference(activity);
    }

    @Override
    protected void launch() {
        (new Thread() {
            public void run() {
                // If the activity has been collected, the thread returns without posting, so no
                // result reaches onResult.
                if (AliPaySession.this.activityRef.get() == null) {
                    return;
                }

                try {
                    PayTask payTask = new PayTask(AliPaySession.this.activityRef.get());
                    // For orderInfo "a=1", sign "S" and signType "RSA" this gives
                    // a=1&sign="S"&sign_type="RSA"; String.format writes a null field as the text
                    // null.
                    String orderString = String.format("%s&sign=\"%s\"&sign_type=\"%s\"", payInfo.orderInfo, payInfo.sign, payInfo.signType);
                    String result = payTask.pay(orderString, true);
                    if (Logger.isDebugEnabled()) {
                        Logger.debug("AliPay", "result = " + result);
                    }

                    if (TextUtils.isEmpty(result)) {
                        AppLog.onEvent(AliPaySession.this.activityRef.get(), "umeng", "PaySdk", "pay_event", EVENT_ALI_RESULT_EMPTY, 0L, true, null);
                    }

                    Message.obtain(AliPaySession.this.handler, 0, result != null ? result : "").sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    Message.obtain(AliPaySession.this.handler, 0, "").sendToTarget();
                }

            }
        }).start();
    }

    @Override
    protected void notifyResult(String result, SSPayCallback callback) {
        // Status 9000 maps to RESULT_SUCCESS and 6001 to RESULT_CANCEL. Anything else, including
        // an empty status, maps to RESULT_ERR_COMMON, and the raw status goes to the callback as
        // the description.
        String status = this.parseResultStatus(result);
        int code = RESULT_ERR_COMMON;
        if (!TextUtils.isEmpty(status)) {
            if ("6001".equals(status)) {
                code = RESULT_CANCEL;
            } else if ("9000".equals(status)) {
                code = RESULT_SUCCESS;
            }
        }

        callback.onPayResult(code, status);
    }

    /**
     * Returns "" for a null result, because the NullPointerException thrown by indexOf in
     * substringBetween is caught here.
     */
    private String parseResultStatus(String result) {
        try {
            return this.substringBetween(result, "resultStatus={", "}");
        } catch (Throwable t) {
            return "";
        }
    }

    private String substringBetween(String source, String prefix, String suffix) {
        // When the prefix is absent, indexOf gives -1, so start is prefix.length() - 1. For source
        // "resultStatus={9000};memo={}", start is 14 and the value is "9000". For source "", start
        // is 13, substring throws, and the whole source "" is returned.
        int start = source.indexOf(prefix) + prefix.length();

        try {
            if (suffix != null) {
                return source.substring(start, source.indexOf(suffix, start));
            } else {
                return source.substring(start);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return source;
        }
    }
}
