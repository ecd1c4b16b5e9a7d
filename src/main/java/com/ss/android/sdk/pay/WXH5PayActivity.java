/*
 * Browser screen for an H5 payment page that checks the order status when the user comes back to
 * it. onPause sets resumed, and the next onResume clears it and starts a background thread that
 * queries the pay-notify service for outTradeNo. The thread posts its boolean answer through a
 * WeakHandler, and onMessage returns it to the caller as a pay_result extra and finishes.
 */
package com.ss.android.sdk.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Window;

import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.UrlBuilder;
import com.ss.android.download.util.WeakHandler;
import com.ss.android.sdk.article.base.activity.BrowserActivity;

import org.json.JSONObject;

public class WXH5PayActivity extends BrowserActivity implements WeakHandler.MessageListener {
    private String outTradeNo;
    private WeakHandler payHandler;
    /**
     * True only between a pause and the resume that follows, so the first resume after creation
     * does not trigger a check.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideTitleBar();

        payHandler = new WeakHandler(this);

        Intent intent = getIntent();
        if (intent != null) {
            outTradeNo = intent.getStringExtra("out_trade_no");
        }
    }

    @Override
    protected void onCreateHook() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (resumed) {
            resumed = false;

            new Thread(payCheckTask).start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (payHandler != null) {
            // Drops a pending result so onMessage does not run after destruction.
            payHandler.removeMessages(1);
        }
    }

    @Override
    public void onMessage(Message msg) {
        if (msg != null) {
            boolean payResult = (Boolean) msg.obj;

            Intent intent = new Intent();
            if (payResult) {
                intent.putExtra("pay_result", "0");
            } else {
                intent.putExtra("pay_result", "-2");
            }
            // Both outcomes use RESULT_CANCELED, so the caller must read pay_result: "0" on
            // success and "-2" otherwise.
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    private Runnable payCheckTask = new Runnable() {

        @Override
        public void run() {
            boolean result = false;
            UrlBuilder urlBuilder;
            // A merchant id of "tt" selects the test endpoint.
            if ("tt".equals(SSPayManager.getInstance().getMerchantId())) {
                urlBuilder = new UrlBuilder("https://api.example/game_pay/pay_notify_test");
            } else {
                urlBuilder = new UrlBuilder("https://api.example/game_pay/pay_notify");
            }

            urlBuilder.addParam("out_trade_no", outTradeNo);
            urlBuilder.addParam("client_id", SSPayManager.getInstance().getMerchantId());
            urlBuilder.addParam("way", "1");

            try {
                String response = NetworkUtils.httpGet(1024 * 100, urlBuilder.toString());
                JSONObject data = new JSONObject(response);
                // Network, parse or missing-field failures all leave result false.
                result = data.optBoolean("data", false);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Posted from the worker thread; the handler delivers it on the thread it was created
            // on, which is the main thread from onCreate.
            if (payHandler != null) {
                Message m = new Message();
                m.obj = result;
                m.what = 1;
                payHandler.sendMessage(m);
            }
        }
    };
}
