/*
 * Extends the base payment dialog with two numeric fields for a card number and password, plus a
 * confirm button. Confirming with both fields filled stores them on the request data, dismisses
 * the dialog and calls onCardConfirm; an empty field shows a toast and keeps the dialog open.
 * Other clicks fall through to the base handler.
 */
package com.ss.android.sdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.UIUtils;

public class PayCardDialog extends PayBaseDialog {
    protected TextView numberLabel;
    protected EditText numberInput;
    protected TextView passwordLabel;
    protected EditText passwordInput;
    protected TextView confirmView;
    private View numberContainer;
    private View passwordContainer;

    public PayCardDialog(Activity activity, PayRequestData requestData, PayCardListener listener) {
        super(activity, requestData, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both input rows reuse the same child ids, so each label and field is looked up inside
        // its own container rather than in the whole dialog.
        numberContainer = findViewById(ResourceFinder.getInstance().getIdentifier("id", "number"));
        numberLabel = numberContainer.findViewById(ResourceFinder.getInstance().getIdentifier("id", "input_label"));
        numberInput = numberContainer.findViewById(ResourceFinder.getInstance().getIdentifier("id", "input"));
        passwordContainer = findViewById(ResourceFinder.getInstance().getIdentifier("id", "password"));
        passwordLabel = passwordContainer.findViewById(ResourceFinder.getInstance().getIdentifier("id", "input_label"));
        passwordInput = passwordContainer.findViewById(ResourceFinder.getInstance().getIdentifier("id", "input"));
        numberLabel.setText(ResourceFinder.getInstance().getIdentifier("string", "pay_input_card_number_label"));
        passwordLabel.setText(ResourceFinder.getInstance().getIdentifier("string", "pay_input_card_password_label"));

        // initInputs assigns confirmView, so it must run before the click listener is attached
        // below.
        initInputs();

        confirmView.setOnClickListener(this);
    }

    protected void initInputs() {
        numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        numberInput.setHint("");
        // Digits only, shown masked.
        passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passwordInput.setHint("");
        // Any override of initInputs must still set confirmView.
        confirmView = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "confirm_tv"));
    }

    @Override
    public void onClick(View v) {
        if (confirmView.getId() == v.getId()) {
            String number = numberInput.getEditableText().toString();
            String password = passwordInput.getEditableText().toString();
            // For example, a number with an empty password shows the empty-input toast and returns
            // without dismissing.
            if (TextUtils.isEmpty(number) || TextUtils.isEmpty(password)) {
                UIUtils.showToast(getContext(), ResourceFinder.getInstance().getIdentifier("string", "pay_card_input_empty"));
                return;
            }
            // The card values are stored before dismissing, so the listener receives them and
            // fillCreateOrder later adds them to the signed content.
            requestData.setCard(number, password);
            dismiss();

            // Only a PayCardListener gets the confirm callback; a plain PayDialogListener hears
            // nothing on confirm.
            if (listener != null && listener instanceof PayCardDialog.PayCardListener && activityRef.get() != null) {
                ((PayCardDialog.PayCardListener) listener).onCardConfirm(activityRef.get(), requestData);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected int getLayoutId() {
        return ResourceFinder.getInstance().getIdentifier("layout", "pay_card_dialog_layout");
    }

    @Override
    protected int getTitleId() {
        return ResourceFinder.getInstance().getIdentifier("string", "pay_card_dialog_title");
    }

    protected interface PayCardListener extends PayBaseDialog.PayDialogListener {
        void onCardConfirm(Activity activity, PayRequestData requestData);
    }
}
