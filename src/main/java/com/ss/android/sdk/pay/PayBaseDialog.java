/*
 * Base for payment dialogs that share a header with a close button, title, item name, price,
 * currency and consult telephone, filled from a PayRequestData. Subclasses supply the layout and
 * title resources through getLayoutId and getTitleId, which onCreate calls before looking up the
 * shared views, so each layout must contain those ids. The close button and a back-press cancel
 * both report onPayClicked to the listener while the Activity held by weak reference is still
 * alive.
 */
package com.ss.android.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.AppUtils;
import com.ss.android.download.util.NumberUtils;

import java.lang.ref.WeakReference;

public abstract class PayBaseDialog extends Dialog implements View.OnClickListener {
    protected PayRequestData requestData;
    protected WeakReference<Activity> activityRef;
    protected PayDialogListener listener;
    protected ImageView closeButton;
    protected TextView titleView;
    protected TextView nameView;
    protected TextView priceView;
    protected TextView currencyView;
    protected TextView telephoneView;

    public PayBaseDialog(Activity activity, PayRequestData requestData, PayDialogListener listener) {
        super(activity, ResourceFinder.getInstance().getIdentifier("style", "pay_dlg"));
        activityRef = new WeakReference<>(activity);
        this.requestData = requestData;
        this.listener = listener;
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AdsPayDialog", "onCreate");
        // Missing data or a missing listener leaves the dialog without content and every view
        // field null.
        if (getContext() == null || requestData == null || listener == null) {
            return;
        }
        setContentView(getLayoutId());

        closeButton = (ImageView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "close"));
        titleView = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "title"));
        nameView = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "commodity_name"));
        priceView = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "commodity_price"));
        currencyView = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "currency"));

        titleView.setText(getTitleId());

        if (!TextUtils.isEmpty(requestData.getServerSubject())) {
            nameView.setText(requestData.getServerSubject());
        } else {
            nameView.setText("");
        }

        // A positive amount is passed as its float string, such as "19.99", to formatDecimal with
        // two places; zero or a negative amount shows the fixed text 0.00.
        if (requestData.getTotalAmount() > 0) {
            priceView.setText(NumberUtils.formatDecimal(String.valueOf(requestData.getTotalAmount()), 2));
        } else {
            priceView.setText("0.00");
        }

        // Pay types 1 and 2 select the two currency strings; any other value, including the
        // default 0 before an order is parsed, leaves the currency blank.
        switch (requestData.getPayType()) {
            case 1:
                currencyView.setText(ResourceFinder.getInstance().getIdentifier("string", "pay_dialog_currency_rmb"));
                break;
            case 2:
                currencyView.setText(ResourceFinder.getInstance().getIdentifier("string", "pay_dialog_currency_us"));
                break;
            default:
                currencyView.setText("");
        }

        closeButton.setOnClickListener(this);

        // Cancelling by back reports onPayClicked, the same callback the close button uses.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null && activityRef.get() != null) {
                    listener.onPayClicked(activityRef.get(), requestData);
                }
            }
        });

        telephoneView = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "telephone"));
        // An empty server value falls back to the telephone string resource.
        if (!TextUtils.isEmpty(requestData.getConsultTelephone())) {
            telephoneView.setText(requestData.getConsultTelephone());
        } else {
            telephoneView.setText(ResourceFinder.getInstance().getIdentifier("string", "pay_consult_telephone"));
        }
        telephoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialling failures are swallowed so a tap cannot crash the dialog.
                try {
                    AppUtils.dialPhone(getContext(), telephoneView.getText().toString());
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dismisses first, then notifies; subclasses send clicks they do not handle here, which in
        // this base class means the close button.
        dismiss();
        if (listener != null && activityRef.get() != null) {
            listener.onPayClicked(activityRef.get(), requestData);
        }
    }

    protected abstract int getLayoutId();

    protected abstract int getTitleId();

    public interface PayDialogListener {
        void onPayClicked(Activity activity, PayRequestData requestData);
    }
}
