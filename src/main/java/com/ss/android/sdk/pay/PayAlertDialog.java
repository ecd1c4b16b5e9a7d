/*
 * Shows a confirmation dialog with a title, a message, a cancel button and a continue button, all
 * text loaded by resource name through ResourceFinder. Clicks on either button, and cancelling
 * with back, go to a PayAlertListener along with the Activity held by weak reference, so nothing
 * is reported once that Activity has been collected. A click never dismisses the dialog itself;
 * closing is left to the listener.
 */
package com.ss.android.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ss.android.download.util.ResourceFinder;

import java.lang.ref.WeakReference;

public class PayAlertDialog extends Dialog implements View.OnClickListener {
    private PayAlertListener listener;
    private PayRequestData payData;
    /**
     * Weak so the dialog does not keep the Activity alive; each callback reads it again and skips
     * the call when it is gone.
     */
    private WeakReference<Activity> activityRef;
    private TextView titleView;
    private TextView contentView;
    private TextView cancelButton;
    private TextView continueButton;

    public PayAlertDialog(Activity activity, PayAlertListener listener, PayRequestData payData) {
        super(activity, ResourceFinder.getInstance().getIdentifier("style", "pay_dlg"));
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.payData = payData;
        // Touching outside is ignored, so only the buttons or back can end the dialog.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PayAlertDialog", "onCreate");
        // Without a listener no layout is set, so the dialog shows no content and the view fields
        // stay null.
        if (getContext() == null || listener == null) {
            return;
        }
        setContentView(ResourceFinder.getInstance().getIdentifier("layout", "pay_alert_dialog_layout"));
        titleView = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "title"));
        contentView = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "content"));
        cancelButton = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "button_cancle"));
        continueButton = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "button_continue"));
        titleView.setText(ResourceFinder.getInstance().getIdentifier("string", "pay_alert_dialog_title"));
        contentView.setText(ResourceFinder.getInstance().getIdentifier("string", "pay_alert_dialog_content"));
        cancelButton.setText(ResourceFinder.getInstance().getIdentifier("string", "pay_alert_dialog_cancle"));
        cancelButton.setOnClickListener(this);
        continueButton.setText(ResourceFinder.getInstance().getIdentifier("string", "pay_alert_dialog_continue"));
        continueButton.setOnClickListener(this);
        // A back-press cancel is reported the same way as the cancel button.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null && activityRef.get() != null) {
                    listener.onCancelClicked(activityRef.get());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The two buttons are told apart by view id; any other view is ignored.
        if (v.getId() == cancelButton.getId()) {
            if (listener != null && activityRef.get() != null) {
                listener.onCancelClicked(activityRef.get());
            }
        } else if (v.getId() == continueButton.getId()) {
            if (listener != null && activityRef.get() != null) {
                // The request data given at construction is passed on unchanged.
                listener.onContinueClicked(activityRef.get(), payData);
            }
        }
    }

    public interface PayAlertListener {
        void onCancelClicked(Activity activity);

        void onContinueClicked(Activity activity, PayRequestData requestData);
    }
}
