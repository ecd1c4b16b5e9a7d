/*
 * Stand-in for the Alipay app SDK's PayTask (a billing SDK that can't be had here; not rebuilt).
 * It holds only what AliPaySession calls. No payment happens: pay() answers unpaid
 * (resultStatus 4000, "order payment failed") unless a test's own call to setPaid says otherwise,
 * or answers nothing (null) after a test's own call to setSilent.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile boolean paid;
    private static volatile boolean silent;

    /**
     * The activity is ignored; the Alipay SDK uses it for its pay screen.
     */
    public PayTask(Activity activity) {
    }

    /** Test hook: whether the next payments go through. */
    public static void setPaid(boolean paid) {
        PayTask.paid = paid;
    }

    /** Test hook: whether the next payments answer null. */
    public static void setSilent(boolean silent) {
        PayTask.silent = silent;
    }

    /** Blocks like the real call and answers in its "resultStatus={..};memo={..};result={..}" form. */
    public String pay(String orderInfo, boolean showLoading) {
        if (silent) {
            return null;
        }
        return paid ? "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}"
                : "resultStatus={4000};memo={payment failed};result={}";
    }
}
