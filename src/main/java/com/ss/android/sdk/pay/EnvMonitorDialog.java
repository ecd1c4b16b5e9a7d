/*
 * Shows a pay-style dialog that, on every show(), hands its pay type and request data to an
 * EnvMonitorListener so the listener can start the order request. It also reports a user cancel
 * back through the same listener. The activity is held weakly, and both callbacks are skipped once
 * it has been collected. The monitor layout and the cancel hook are set up in onCreate only for
 * the Alipay and WeChat types with a non-empty prepay id.
 */
package com.ss.android.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ss.android.download.util.ResourceFinder;
import com.ss.android.sdk.pay.Session.SSPaySession;

import java.lang.ref.WeakReference;

public class EnvMonitorDialog extends Dialog {
    private PayRequestData payRequestData;
    private int payType;
    private WeakReference<Activity> activityRef;
    private EnvMonitorListener listener;

    public EnvMonitorDialog(Activity act, int payType, PayRequestData payRequestData,
            EnvMonitorListener listener) {
        super(act, ResourceFinder.getInstance().getIdentifier("style", "pay_dlg"));
        this.activityRef = new WeakReference<>(act);
        this.payType = payType;
        this.payRequestData = payRequestData;
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        // Dialog.show runs onCreate on the first show, so the content view and cancel listener
        // already exist when onPayTypeSelected is called below.
        super.show();
        // the listener starts the order request once the dialog is visible
        if (listener != null && activityRef.get() != null) {
            listener.onPayTypeSelected(activityRef.get(), payType, payRequestData);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PayEnvMonitorDialog", "onCreate");
        // only pay types 2 and 1 with a prepay id get the monitor layout
        if (getContext() == null || (payType != SSPaySession.TYPE_ALIPAY && payType != SSPaySession.TYPE_WEIXIN) || TextUtils.isEmpty(
                payRequestData.getPrepayId())) {
            return;
        }

        setContentView(ResourceFinder.getInstance().getIdentifier("layout", "pay_env_monitor_layout"));

        // For any other pay type, including the card, top-up and UnionPay types the manager
        // passes, onCreate returns before this point, so cancelling such a dialog never reaches
        // onDialogCancelled.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null && activityRef.get() != null) {
                    listener.onDialogCancelled(activityRef.get());
                }
            }
        });
    }

    public interface EnvMonitorListener {
        void onPayTypeSelected(Activity act, int payType, PayRequestData payRequestData);

        void onDialogCancelled(Activity act);
    }
}
