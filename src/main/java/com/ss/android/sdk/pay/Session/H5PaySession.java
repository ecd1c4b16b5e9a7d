/*
 * Opens the order's mobile web payment page in WXH5PayActivity, passing a normalized referer and
 * the trade number as extras. It later maps the text result given to onResult to a RESULT_* code.
 */
package com.ss.android.sdk.pay.Session;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ss.android.sdk.pay.PayRequestData;
import com.ss.android.sdk.pay.SSPayCallback;
import com.ss.android.sdk.pay.WXH5PayActivity;

import java.lang.ref.WeakReference;

public class H5PaySession extends BasePaySession {
    private WeakReference<Activity> activityRef;
    private PayRequestData payRequestData;

    public H5PaySession(Activity activity, PayInfo payInfo, SSPayCallback callback, PayRequestData payRequestData) {
        super(payInfo, callback);
        this.activityRef = new WeakReference(activity);
        this.payRequestData = payRequestData;
    }

    @Override
    protected void launch() {
        String mwebUrl = this.payInfo.mwebUrl;
        Activity activity = this.activityRef.get();
        if (activity != null) {
           Intent intent = new Intent(activity, WXH5PayActivity.class);
            String referer = this.payInfo.referer;
            if (!TextUtils.isEmpty(referer) && !referer.startsWith("http") && !referer.startsWith("www.")) {
                intent.putExtra("referer", "http://www." + referer);
            } else if (!TextUtils.isEmpty(referer)) {
                intent.putExtra("referer", referer.startsWith("www.") ? "http://" + referer : referer);
            } else {
                intent.putExtra("referer", "http://www.merchant.example");
            }

            if (this.payRequestData != null) {
                 intent.putExtra("out_trade_no", this.payRequestData.getOutTradeNo());
            }

            // The page address travels as the intent data, and request code 0 is the code the
            // activity's result will carry back.
            intent.setData(Uri.parse(mwebUrl));
           activity.startActivityForResult(intent, 0);
        }

    }

    @Override
    protected void notifyResult(String result, SSPayCallback callback) {
        // "0" means success and "-2" means cancel. Any other text, including null, is a common
        // error, and the raw text is passed on as the description.
        if ("0".equals(result)) {
            callback.onPayResult(RESULT_SUCCESS, result);
        } else if ("-2".equals(result)) {
            callback.onPayResult(RESULT_CANCEL, result);
        } else {
            callback.onPayResult(RESULT_ERR_COMMON, result);
        }

    }
}
