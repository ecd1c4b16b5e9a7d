/*
 * Extends the card payment dialog with a row of amount buttons built from the list given at
 * construction; tapping one stores it as the top-up amount and marks it selected. The confirm
 * button needs an amount above zero, a card number and a password. It then stores the card on the
 * request and passes it to the listener's onCardConfirm. The close button instead calls
 * onPayClicked.
 */
package com.ss.android.sdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.UIUtils;
import com.ss.android.sdk.common.ui.view.WrapLineFlowLayout;

import java.util.List;

public class TopUpDialog extends PayCardDialog {
    private View topUpView;
    private WrapLineFlowLayout amountFlowLayout;

    private LayoutInflater inflater;
    private List<Integer> amounts;

    public TopUpDialog(Activity act, PayRequestData payRequestData,
                       PayCardListener listener, List<Integer> amounts) {
        super(act, payRequestData, listener);
        inflater = LayoutInflater.from(act);
        this.amounts = amounts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topUpView = findViewById(ResourceFinder.getInstance().getIdentifier("id", "topup"));
        amountFlowLayout = (WrapLineFlowLayout) topUpView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "topup_line_wraplineflow"));

        // Each item is inflated without attaching to the flow layout, then added with wrap_content
        // size. Its tag holds the amount, which is how onClick tells amount items from the other
        // buttons.
        for (Integer amount : amounts) {
            TextView amountView = (TextView) inflater.inflate(ResourceFinder.getInstance().getIdentifier("layout", "pay_topup_item_layout"), amountFlowLayout, false);
            amountView.setOnClickListener(this);
            amountView.setTag(amount);
            amountView.setText(String.valueOf(amount));
            amountFlowLayout.addView(amountView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void initInputs() {
        super.initInputs();
        // Sets the card number hint on the number field after the parent's setup has run.
        numberInput.setHint(ResourceFinder.getInstance().getIdentifier("string", "pay_input_card_number_hint"));
    }

    @Override
    public void onClick(View v) {
        // Any clicked view with a non-null tag is taken as an amount item, so confirm and close
        // are recognised only while their tags stay null.
        if (v.getTag() != null) {
            // an amount item was tapped: remember it and mark it as the selected one
            Integer amount = (Integer) v.getTag();
            requestData.setTopupAmount(amount);
            int childCount = amountFlowLayout.getChildCount();
            // Example with the manager's list 10, 20, 30, 50, 100, 300: tapping 50 sets the amount
            // to 50 and disables the fourth item while the other five are enabled. The disabled
            // state marks the current choice, and that item cannot be tapped again.
            for (int i = 0; i < childCount; i++) {
                View child = amountFlowLayout.getChildAt(i);
                if (child == v) {
                    child.setEnabled(false);
                } else {
                    child.setEnabled(true);
                }
            }
        } else if (v.getId() == confirmView.getId()) {
            Integer amount = requestData.getTopupAmount();
            String cardNumber = numberInput.getEditableText().toString();
            String password = passwordInput.getEditableText().toString();
            if (amount <= 0 || TextUtils.isEmpty(cardNumber) || TextUtils.isEmpty(password)) {
                UIUtils.showToast(getContext(), ResourceFinder.getInstance().getIdentifier("string", "pay_topup_input_empty"));
                return;
            }
            requestData.setCard(cardNumber, password);
            // The dialog stays open for an amount tap or empty input and closes only here and on close.
            dismiss();
            if (listener != null && listener instanceof PayCardListener && activityRef.get() != null) {
                ((PayCardListener) listener).onCardConfirm(activityRef.get(), requestData);
            }
        } else if (v.getId() == closeButton.getId()) {
            // Closing still sends the request to onPayClicked, which in the manager reopens the
            // pay method dialog.
            dismiss();
            if (listener != null && activityRef.get() != null) {
                listener.onPayClicked(activityRef.get(), requestData);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return ResourceFinder.getInstance().getIdentifier("layout", "pay_topup_dialog_layout");
    }

    @Override
    protected int getTitleId() {
        return ResourceFinder.getInstance().getIdentifier("string", "pay_topup_dialog_title");
    }
}
