/*
 * Stand-in for the Alipay app SDK's PayTask (a billing SDK that can't be had here; not rebuilt).
 * It holds only what AliPaySession calls. No payment happens: pay() answers unpaid
 * (resultStatus 4000, "order payment failed") unless a test's own call to setResultStatus says otherwise.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile String resultStatus = "4000";

    public PayTask(Activity activity) {
    }

    /** Test hook: the resultStatus the next payments answer with. */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    /** Blocks like the real call and answers in its "resultStatus={..};memo={..};result={..}" form. */
    public String pay(String orderInfo, boolean showLoading) {
        String status = resultStatus;
        return "resultStatus={" + status + "};memo={};result={" + ("9000".equals(status) ? orderInfo : "") + "}";
    }
}
