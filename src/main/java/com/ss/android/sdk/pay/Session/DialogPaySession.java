/*
 * Shows the order's result text in a PromptDialog instead of calling a payment app. notifyResult
 * is empty, so onResult sends the callback nothing and only clears the session.
 */
package com.ss.android.sdk.pay.Session;

import android.app.Activity;

import com.ss.android.sdk.pay.PromptDialog;
import com.ss.android.sdk.pay.SSPayCallback;

import java.lang.ref.WeakReference;

public class DialogPaySession extends BasePaySession {
    private WeakReference<Activity> activityRef;
    private WeakReference<PromptDialog> dialogRef;

    public DialogPaySession(Activity activity, PayInfo payInfo, SSPayCallback callback) {
        super(payInfo, callback);
        this.activityRef = new WeakReference(activity);
    }

    @Override
    protected void launch() {
        // A collected activity makes launch a silent no-op, and pay2 still returns normally.
        if (this.activityRef.get() == null) {
            return;
        }

        PromptDialog dialog = new PromptDialog(this.activityRef.get(), this.payInfo.result);
        this.dialogRef = new WeakReference(dialog);
        dialog.show();
    }

    @Override
    protected void notifyResult(String result, SSPayCallback callback) {
    }
}
