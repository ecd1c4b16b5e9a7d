/*
 * Builds each payment session from a PayInfo parsed out of a hand-made create_order answer,
 * launches it, and checks what the shared callback records. Alipay is driven through PayTask's
 * static switches, and the direct WeChat way through a Messenger bound as a host app's service. H5
 * and UnionPay go through the intents and activity results that Robolectric records, and the
 * dialog way through the PromptDialog it shows. The PayTask switches are static, so the tests that
 * change them reset them in finally to keep them from leaking into later tests.
 */
package com.ss.android.sdk.pay.Session;

import static com.ss.android.game.sdk.TestGame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.sdk.pay.PayRequestData;
import com.ss.android.sdk.pay.PayTestSupport;
import com.ss.android.sdk.pay.PromptDialog;
import com.ss.android.sdk.pay.SSPayManager;
import com.ss.android.sdk.pay.WXH5PayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.PayServer;

/**
 * The sessions behind the purchase check: the stand-in server can't sign, so each begins from a
 * create_order answer of the test's own, launched past validateParams.
 */
@RunWith(RobolectricTestRunner.class)
public class PaySessionTest extends PayTestSupport {

    /**
     * Puts the way number and sdkInfo into the success envelope, with prepayid "prepay-1" added.
     * JSONObject.put returns the same object, so the caller's sdkInfo is changed too.
     */
    private static String answer(int way, JSONObject sdkInfo) throws Exception {
        return new JSONObject().put("message", "success").put("data", new JSONObject()
                .put("sdk_info", sdkInfo.put("prepayid", "prepay-1"))
                .put("trade_info", new JSONObject().put("way", way))).toString();
    }

    @Test
    public void aliPayPaysOnlyWhenPayTaskSaysSo() throws Exception {
        PayInfo info = PayInfo.parse(answer(2, new JSONObject()
                .put("order_info", "out_trade_no=t-1&total_fee=100").put("sign", "s").put("sign_type", "RSA")));
        new AliPaySession(activity, info, callback).launch();
        await(() -> codes.size() == 1);
        try {
            PayTask.setPaid(true);
            new AliPaySession(activity, info, callback).launch();
            await(() -> codes.size() == 2);
        } finally {
            PayTask.setPaid(false);
        }
        // resultStatus 4000 becomes -2 and 9000 becomes 0, and in both cases the status itself
        // becomes the description.
        assertEquals(Arrays.asList(-2, 0), codes);
        assertEquals(Arrays.asList("4000", "9000"), descs);
    }

    @Test
    public void aliPayEndsWhenPayTaskAnswersNothing() throws Exception {
        String answer = answer(2, new JSONObject().put("order_info", "out_trade_no=t-1").put("sign", "s"));
        try {
            PayTask.setSilent(true);
            ((BasePaySession) manager.createSession(activity, answer, callback)).launch();
            await(() -> codes.size() == 1);
        } finally {
            PayTask.setSilent(false);
        }
        assertEquals(Arrays.asList(-2), codes);
        // Even a null answer ends the session, and the manager no longer holds it afterwards.
        assertNull(manager.getSession());
    }

    /**
     * The first entry of ALLOWED_HOST_APPS, paired with the WeChat pay service class the test
     * registers for that package.
     */
    private final ComponentName hostService = new ComponentName(SSPayManager.ALLOWED_HOST_APPS.iterator().next(),
            "com.ss.android.newmedia.pay.WXPayService");

    @Test
    public void directPayWithoutPrepayIdFailsWithoutSending() throws Exception {
        // a host app offering the pay service; what it receives lands in sent
        List<Message> sent = new ArrayList<>();
        // Registers the service with the package manager and gives bindService this Messenger's
        // binder, so any message the session sends lands in the handler below.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(hostService);
        IBinder binder = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the Looper recycles msg once handleMessage returns.
                sent.add(Message.obtain(msg));
            }
        }).getBinder();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(hostService, binder);
        PayInfo info = PayInfo.parse(answer(1, new JSONObject()));
        // Cleared after parsing, since answer() always sets prepayid to "prepay-1".
        info.prepayId = "";
        DirectPaySession session = new DirectPaySession(activity, info, callback);
        // Idling before launch lets the binding connect, so an empty sent list means nothing was
        // sent, not that nothing had connected yet.
        shadowOf(Looper.getMainLooper()).idle();
        session.launch();
        // Idled again so that any message sent by launch would have been delivered before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(-2), codes);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void h5PayKeepsTheServersReferer() throws Exception {
        String[][] cases = {{"shop.example", "http://www.shop.example"}, {"www.shop.example", "http://www.shop.example"},
                {"https://pay.shop.example", "https://pay.shop.example"}, {"", "http://www.merchant.example"}};
        for (String[] c : cases) {
            PayInfo info = PayInfo.parse(answer(1, new JSONObject().put("mweb_url", "https://api.example/pay/sdk/mweb").put("refer", c[0])));
            new H5PaySession(activity, info, callback, null).launch();
            // getNextStartedActivityForResult removes the entry it returns, so each round reads
            // its own intent.
            assertEquals(c[1], shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("referer"));
        }
    }

    @Test
    public void unionPayResultComesBackThroughTheActivityResult() throws Exception {
        // The sign field carries the UnionPay tn and mode as a JSON string.
        String answer = answer(4, new JSONObject().put("sign", new JSONObject().put("tn", "tn-1").put("mode", "01").toString()));
        for (String result : new String[]{"success", "cancel", "fail"}) {
            ((BasePaySession) manager.createSession(activity, answer, callback)).launch();
            // The pay_result extra is handed straight to onActivityResult with request code 0 and
            // RESULT_OK.
            manager.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("pay_result", result));
            assertNull(manager.getSession());
        }
        // success, cancel and fail map to 0, -1 and -2, and each round leaves the manager without
        // a session.
        assertEquals(Arrays.asList(0, -1, -2), codes);
    }

    @Test
    public void wxH5PayFollowsPayNotify() throws Exception {
        PayServer pay = PayServer.install(server, manager.getAppSecret());
        // Only h5-paid is marked paid, so the two rounds are expected to answer 0 and then -1.
        pay.markPaid("h5-paid");
        for (String trade : new String[]{"h5-paid", "h5-unpaid"}) {
            PayInfo info = PayInfo.parse(answer(1, new JSONObject().put("mweb_url", "https://api.example/pay/sdk/mweb?prepay_id=p")));
            H5PaySession session = new H5PaySession(activity, info, callback, new PayRequestData(trade, "Gold", 100));
            session.launch();
            // The trade number travels to WXH5PayActivity on the page intent.
            Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(trade, page.getStringExtra("out_trade_no"));
            // the user goes to WeChat and comes back
            ActivityController<WXH5PayActivity> controller = Robolectric.buildActivity(WXH5PayActivity.class, page).setup();
            // The pause and resume make the activity finish with a result, which is awaited
            // because it does not arrive at once.
            controller.pause().resume();
            await(() -> controller.get().isFinishing());
            // The activity's pay_result is fed to the session directly, not through SSPayManager.
            session.onResult(shadowOf(controller.get()).getResultIntent().getStringExtra("pay_result"));
        }
        assertEquals(Arrays.asList(0, -1), codes);
    }

    @Test
    public void dialogWayShowsTheServerMessage() throws Exception {
        // Way 6 with a result text opens a PromptDialog that shows the text.
        new DialogPaySession(activity, PayInfo.parse(answer(6, new JSONObject().put("result", "card accepted"))), callback).launch();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof PromptDialog);
        TextView content = prompt.findViewById(ResourceFinder.getInstance().getIdentifier("id", "content"));
        assertEquals("card accepted", content.getText().toString());
        prompt.findViewById(ResourceFinder.getInstance().getIdentifier("id", "confirm")).performClick();
        assertFalse(prompt.isShowing());
        // Confirming only closes the prompt; the dialog way reports no code.
        assertTrue(codes.isEmpty());
    }
}
