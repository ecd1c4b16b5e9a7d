/*
 * Lets the user choose one of the payment ways the server offered, showing one selectable item per
 * way and a confirm bar that repeats the price and currency. The constructor builds payWays: it
 * keeps only TYPE_ALIPAY, TYPE_WEIXIN and TYPE_UNIONPAY, admits TYPE_WEIXIN only when canUseWxPay
 * allows it, and uses a default list when nothing remains. onCreate inflates one item per way.
 * selectedIndex tracks the highlighted item and starts at the first. Confirm hands the chosen way
 * to PayMethodListener.onMethodConfirm and reports a pay event.
 */
package com.ss.android.sdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.AppUtils;
import com.ss.android.download.util.UIUtils;
import com.ss.android.sdk.pay.Session.SSPaySession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

//支付方式选择对话框
public class PayMethodDialog extends PayBaseDialog {
    /**
     * Way codes in display order; the indexes match itemViews one to one.
     */
    private List<Integer> payWays;
    private List<View> itemViews;
    private LayoutInflater inflater;
    /**
     * Index into both payWays and itemViews; it starts at 0, the item that bindItem marks as
     * selected.
     */
    private int selectedIndex;
    private LinearLayout confirmButton;

    public PayMethodDialog(Activity activity, PayRequestData requestData, PayMethodListener listener) {
        super(activity, requestData, listener);
        inflater = LayoutInflater.from(getContext());
        payWays = new ArrayList<Integer>();
        try {
            if (requestData != null) {
                List result = requestData.getPayWays();
                if (result != null && !result.isEmpty()) {
                    for (int i = 0; i < result.size(); ++i) {
                        // Codes other than the three supported ones are dropped here; the list
                        // from parseOrder holds no repeats.
                        int val = (int) result.get(i);

                        if (val == SSPaySession.TYPE_ALIPAY || val == SSPaySession.TYPE_WEIXIN || val == SSPaySession.TYPE_UNIONPAY) {
                            //wx之前需要添加一些判断
                            if (val == SSPaySession.TYPE_WEIXIN) {
                                if (canUseWxPay(activity, requestData)) {
                                    payWays.add(val);
                                }
                            } else {
                                payWays.add(val);
                            }
                        }
                    }
                }

                // For example, an empty list or one holding only unsupported codes leaves nothing,
                // so the default becomes TYPE_ALIPAY, TYPE_WEIXIN when usable, then TYPE_UNIONPAY.
                if (payWays.isEmpty()) {
                    payWays.add(SSPaySession.TYPE_ALIPAY);
                    if (canUseWxPay(activity, requestData)) {
                        payWays.add(SSPaySession.TYPE_WEIXIN);
                    }
                    payWays.add(SSPaySession.TYPE_UNIONPAY);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PayDialog", "onCreate");
        if (payWays == null) {
            return;
        }

        itemViews = new ArrayList<View>();

        LinearLayout container = findViewById(ResourceFinder.getInstance().getIdentifier("id", "tt_pay_dialog_container"));
        // Each item is inflated, wired to onItemSelected, recorded in itemViews and added to the
        // container in payWays order.
        for (int i = 0; i < payWays.size(); ++i) {
            int way = payWays.get(i);

            // Inflated with no parent, so the layout params below set its size and gravity.
            View itemView = inflater.inflate(ResourceFinder.getInstance().getIdentifier("layout", "tt_pay_dialog_item_layout"), null);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemSelected(v);
                }
            });
            itemViews.add(itemView);

            LinearLayout.LayoutParams layoutParams = null;
            // The first item gets a 28dp left margin and later ones 10dp, converted to pixels for
            // the screen density.
            if (i == 0) {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layoutParams.leftMargin = (int) UIUtils.dip2Px(getContext(), 28f);
            } else {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layoutParams.leftMargin = (int) UIUtils.dip2Px(getContext(), 10f);
            }
            container.addView(itemView, layoutParams);
            bindItem(itemView, way, i);

        }

        confirmButton = (LinearLayout) findViewById(ResourceFinder.getInstance().getIdentifier("id", "tt_pay_confirm"));
        TextView currencyTextView = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "tt_pay_dialog_confirm_currency"));
        // The confirm bar copies the currency and price text that the base onCreate already set,
        // so super.onCreate must run first.
        currencyTextView.setText(currencyView.getText());
        TextView priceTextView = (TextView) findViewById(ResourceFinder.getInstance().getIdentifier("id", "tt_pay_dialog_confirm_price"));
        priceTextView.setText(priceView.getText());
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the way at the current selection; if the user never tapped an item, this
                // is the first one.
                int way = payWays.get(selectedIndex);

                if (listener != null && listener instanceof PayMethodListener && activityRef.get() != null) {
                    ((PayMethodListener) listener).onMethodConfirm(activityRef.get(), way, requestData);
                    ((PayMethodListener) listener).onPayEvent("pay_event", SSPaySession.EVENT_CONFIRM_PAY_WAY, 0L, true, null);
                }
            }
        });
    }

    private void onItemSelected(View v) {
        // Tapping the item that is already selected does nothing and sends no event.
        if (v == itemViews.get(selectedIndex)) {
            return;
        }
        // Shows the selection mark on the tapped item only and moves selectedIndex to it.
        for (int i = 0; i < itemViews.size(); ++i) {
            View itemView = itemViews.get(i);

            View selectView = itemView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "tt_pay_dialog_item_select"));

            if (v == itemView) {
                selectedIndex = i;
                selectView.setVisibility(View.VISIBLE);
            } else {
                selectView.setVisibility(View.INVISIBLE);
            }
        }

        // Unlike confirm, this event is sent even when the Activity is gone.
        if (listener != null && listener instanceof PayMethodListener) {
            ((PayMethodListener) listener).onPayEvent("pay_event", SSPaySession.EVENT_SELECT_PAY_WAY, 0L, true, null);
        }
    }

    private void bindItem(View itemView, int way, int index) {
        ImageView select = itemView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "tt_pay_dialog_item_select"));
        ImageView iconView = itemView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "tt_pay_dialog_item_image"));
        TextView labelView = itemView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "tt_pay_dialog_item_text"));

        // Only the first item starts marked, matching selectedIndex 0.
        if (index == 0) {
            select.setVisibility(View.VISIBLE);
        } else {
            select.setVisibility(View.INVISIBLE);
        }

        // A way outside the three known types keeps the layout's default icon and label.
        switch (way) {
            case SSPaySession.TYPE_ALIPAY:
                iconView.setImageResource(ResourceFinder.getInstance().getIdentifier("drawable", "tt_icon_alipay"));
                labelView.setText(ResourceFinder.getInstance().getIdentifier("string", "pay_dialog_item_alipay"));
                break;
            case SSPaySession.TYPE_WEIXIN:
                iconView.setImageResource(ResourceFinder.getInstance().getIdentifier("drawable", "tt_icon_wechatpay"));
                labelView.setText(ResourceFinder.getInstance().getIdentifier("string", "pay_dialog_item_wechat"));
                break;
            case SSPaySession.TYPE_UNIONPAY:
                iconView.setImageResource(ResourceFinder.getInstance().getIdentifier("drawable", "tt_icon_unionpay"));
                labelView.setText(ResourceFinder.getInstance().getIdentifier("string", "pay_dialog_item_union"));
                break;
        }
    }

    /**
     * Returns false when the required app package is not installed; otherwise asks
     * findServiceOwner which allowed host app declares the pay service.
     */
    private boolean canUseWxPay(Activity activity, PayRequestData requestData) {

        boolean canUse = true;

        //check whether wx is installed or not
        if (!AppUtils.isPackageInstalled(activity, "com.tencent.mm")) {
            canUse = false;
            return canUse;
        }

        //find which host app provides the wx pay service
        Pair pairs = AppUtils.findServiceOwner(activity, SSPayManager.ALLOWED_HOST_APPS, "com.ss.android.newmedia.pay.WXPayService");


        if (pairs != null) {

            // A Pair whose first value is false, together with a sub way of 0, disables this way;
            // a null Pair or a true first value keeps it.
            if (!(Boolean) pairs.first) {

                if (requestData.getSubWay() == 0) {
                    canUse = false;
                    return canUse;
                }
            }
        }

        return canUse;
    }

    @Override
    protected int getLayoutId() {
        return ResourceFinder.getInstance().getIdentifier("layout", "pay_dialog_layout");
    }

    @Override
    protected int getTitleId() {
        return ResourceFinder.getInstance().getIdentifier("string", "pay_dialog_title");
    }

    /**
     * Confirm and selection callbacks, used only when the dialog's listener implements this
     * interface.
     */
    public interface PayMethodListener extends PayBaseDialog.PayDialogListener {
        void onMethodConfirm(Activity activity, int way, PayRequestData requestData);

        void onPayEvent(String event, long category, long value, boolean finished, JSONObject data);
    }
}
