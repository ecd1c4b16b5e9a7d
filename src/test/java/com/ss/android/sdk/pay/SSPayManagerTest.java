/*
 * Exercises SSPayManager.startPay from its local parameter checks through the create_order request
 * to the dialogs it opens. PayServer is installed on the shared StubServer only where a test needs
 * the payment endpoints. Views inside dialogs are found by id name through ResourceFinder, and
 * tests await asynchronous answers before reading the recorded codes and descriptions. From the
 * method dialog, the tests follow the close-confirm alert, the purchase check, and the card and
 * top-up dialogs opened through onMethodConfirm. A last test draws JustifyTextView onto a Canvas
 * that records what is drawn.
 */
package com.ss.android.sdk.pay;

import static com.ss.android.game.sdk.TestGame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.android.download.util.ResourceFinder;
import com.ss.android.sdk.pay.view.JustifyTextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.PayServer;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SSPayManagerTest extends PayTestSupport {

    /**
     * Finds a dialog child by its resource id name through ResourceFinder.
     */
    private static View view(Dialog dialog, String id) {
        return dialog.findViewById(ResourceFinder.getInstance().getIdentifier("id", id));
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    /**
     * Starts the payment and blocks until the latest dialog is a PayMethodDialog that is showing.
     * The first test shows that this dialog appears only after a server accepts the sign.
     */
    private Dialog openMethodDialog(PayRequestData data) throws Exception {
        manager.startPay(activity, data, callback);
        await(() -> ShadowDialog.getLatestDialog() instanceof PayMethodDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startPayShowsTheMethodDialogOnceTheOrderGoesThrough() throws Exception {
        // The price 600 is shown as "6.00" below, so amounts are given in hundredths.
        PayRequestData data = new PayRequestData("trade-1", "Gold x100", 600);
        // no payment server yet: the request fails
        manager.startPay(activity, data, callback);
        await(() -> codes.size() == 1);
        // Code 107 comes with the generic unknown-error text when no payment server answers.
        assertEquals(107, (int) codes.get(0));
        assertEquals(string("pay_result_exception_unknow"), descs.get(0));

        // a server that holds another key refuses the sign: its own code and description come back
        PayServer.install(server, "another-key");
        manager.startPay(activity, data, callback);
        await(() -> codes.size() == 2);
        // The server's own error code 4 and its description are passed through unchanged, after
        // the 107 of the first try.
        assertEquals(Arrays.asList(107, 4), codes);
        assertEquals("invalid sign", descs.get(1));

        // the same request again, now signed with the right key: the earlier error must not stick
        PayServer.install(server, manager.getAppSecret());
        Dialog dialog = openMethodDialog(data);
        // An order that goes through sends nothing to the callback: opening the dialog is the only
        // result, so the count stays at 2.
        assertEquals(2, codes.size());
        assertEquals("Gold x100", text(dialog, "commodity_name"));
        assertEquals("6.00", text(dialog, "commodity_price"));
        assertEquals(string("pay_dialog_currency_rmb"), text(dialog, "currency"));
        assertEquals(string("pay_consult_telephone"), text(dialog, "telephone"));
        // the number shown is the one dialled
        view(dialog, "telephone").performClick();
        // Robolectric records the activities started from this one; the click must have started
        // one.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is URI-encoded, so spaces or symbols in the resource text still give a valid
        // tel: URI.
        assertEquals(Uri.parse("tel:" + Uri.encode(string("pay_consult_telephone"))), dial.getData());
        assertEquals("6.00", text(dialog, "tt_pay_dialog_confirm_price"));
        // Alipay and UnionPay; WeChat (way 1) is offered only when WeChat is installed
        ViewGroup ways = (ViewGroup) view(dialog, "tt_pay_dialog_container");
        // Robolectric's package manager has no WeChat app installed here, which leaves two
        // children.
        assertEquals(2, ways.getChildCount());
        // findViewById returns the first match, so this reads the Alipay item, which is listed
        // first.
        assertEquals(string("pay_dialog_item_alipay"), text(dialog, "tt_pay_dialog_item_text"));
    }

    @Test
    public void localChecksAnswerWithTheirCodes() {
        manager.startPay(null, new PayRequestData("t", "Gold", 100), callback);
        manager.startPay(activity, new PayRequestData("t", "", 100), callback);
        manager.startPay(activity, new PayRequestData("t", "Gold", 0), callback);
        // A subject of 129 'g' characters trips the subject-length check and gets code 105.
        char[] longSubject = new char[129];
        Arrays.fill(longSubject, 'g');
        manager.startPay(activity, new PayRequestData("t", new String(longSubject), 100), callback);
        manager.setAccessToken("");
        manager.startPay(activity, new PayRequestData("t", "Gold", 100), callback);
        // The null activity gives code 103 with an empty description, unlike the other two 103
        // cases. The cleared access token gives 1.
        assertEquals(Arrays.asList(103, 103, 103, 105, 1), codes);
        assertEquals(Arrays.asList("", string("pay_result_param_empty"), string("pay_result_param_empty"),
                string("pay_result_subject_too_long"), string("pay_result_auth_fail")), descs);
        // No dialog was ever shown, so every one of these stopped at a local check.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void givingUpAsksFirstThenCancels() throws Exception {
        PayServer.install(server, manager.getAppSecret());
        Dialog method = openMethodDialog(new PayRequestData("trade-2", "Gold", 100));
        // Closing the method dialog hides it and opens a PayAlertDialog rather than cancelling.
        view(method, "close").performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof PayAlertDialog);
        assertFalse(method.isShowing());

        // Continuing makes a showing PayMethodDialog the latest dialog again, and nothing is
        // reported to the callback.
        view(alert, "button_continue").performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof PayMethodDialog && again.isShowing());
        assertFalse(alert.isShowing());
        assertTrue(codes.isEmpty());

        view(again, "close").performClick();
        // Only the alert's cancel button ends the payment, answering -1 with the cancel text.
        view(ShadowDialog.getLatestDialog(), "button_cancle").performClick();
        assertEquals(Arrays.asList(-1), codes);
        assertEquals(string("pay_result_cancle"), descs.get(0));
    }

    @Test
    public void unsignedCreateOrderStopsAtThePurchaseCheck() throws Exception {
        PayServer.install(server, manager.getAppSecret());
        Dialog method = openMethodDialog(new PayRequestData("trade-3", "Gold", 100));
        // Confirming opens EnvMonitorDialog. With PayServer's create_order answer, the check shows
        // the error_param toast and closes without a session or a callback.
        view(method, "tt_pay_confirm").performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof EnvMonitorDialog);
        await(() -> string("error_param").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(manager.getSession());
        assertTrue(codes.isEmpty());
    }

    @Test
    public void cardAndTopUpDialogsOpenFromTheirWays() throws Exception {
        PayServer.install(server, manager.getAppSecret());
        PayRequestData data = new PayRequestData("trade-4", "Gold", 100);
        openMethodDialog(data);
        // onMethodConfirm is called directly: way 6 opens the card dialog and way 5 the top-up
        // dialog, without clicking a method item.
        manager.onMethodConfirm(activity, 6, data);
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card instanceof PayCardDialog && card.isShowing());
        // Both fields share the child ids of one input layout, so each label is looked up inside
        // its own field view.
        assertEquals(string("pay_input_card_number_label"), text(view(card, "number"), "input_label"));
        assertEquals(string("pay_input_card_password_label"), text(view(card, "password"), "input_label"));

        manager.onMethodConfirm(activity, 5, data);
        Dialog topUp = ShadowDialog.getLatestDialog();
        assertTrue(topUp instanceof TopUpDialog && topUp.isShowing());
        ViewGroup amounts = (ViewGroup) view(topUp, "topup_line_wraplineflow");
        assertEquals(6, amounts.getChildCount());
        // The six amount choices are TextViews; the third one reads 30.
        assertEquals("30", ((TextView) amounts.getChildAt(2)).getText().toString());
        // Clicking an amount stores it on the request data and disables that choice, while the
        // other choices stay enabled.
        amounts.getChildAt(2).performClick();
        assertEquals(30, data.getTopupAmount());
        assertFalse(amounts.getChildAt(2).isEnabled());
        assertTrue(amounts.getChildAt(1).isEnabled());
    }

    /**
     * Overload that searches under a given view, for widgets that repeat the same child ids.
     */
    private static String text(View parent, String id) {
        return ((TextView) parent.findViewById(ResourceFinder.getInstance().getIdentifier("id", id))).getText().toString();
    }

    @Test
    public void cardDialogsStayOpenUntilFilledThenSendTheCard() throws Exception {
        PayServer.install(server, manager.getAppSecret());
        List<JSONObject> sent = new ArrayList<>();
        // Replaces the create_order route so that each posted "content" JSON is kept in sent and
        // every order is refused with error 9 and its description.
        server.route("api.example/pay/sdk/create_order/", r -> {
            sent.add(new JSONObject(r.param("content")));
            return StubServer.Response.json(new JSONObject().put("message", "error")
                    .put("data", new JSONObject().put("error_code", 9).put("description", "card refused")));
        });
        PayRequestData data = new PayRequestData("trade-5", "Gold", 100);
        openMethodDialog(data);
        manager.onMethodConfirm(activity, 6, data);
        Dialog card = ShadowDialog.getLatestDialog();
        // An empty form keeps the dialog open and only shows a toast.
        view(card, "confirm_tv").performClick();
        assertTrue(card.isShowing());
        assertEquals(string("pay_card_input_empty"), ShadowToast.getTextOfLatestToast());
        fill(card, "1234", "5678");
        // The refusal closes the card dialog, and its code 9 reaches the callback.
        await(() -> codes.size() == 1);
        assertFalse(card.isShowing());
        assertEquals(Arrays.asList(9), codes);
        assertEquals("1234", sent.get(0).getString("number"));
        assertEquals("5678", sent.get(0).getString("password"));

        manager.onMethodConfirm(activity, 5, data);
        Dialog topUp = ShadowDialog.getLatestDialog();
        ((ViewGroup) view(topUp, "topup_line_wraplineflow")).getChildAt(1).performClick();
        view(topUp, "confirm_tv").performClick();
        assertTrue(topUp.isShowing());
        assertEquals(string("pay_topup_input_empty"), ShadowToast.getTextOfLatestToast());
        fill(topUp, "4321", "8765");
        await(() -> codes.size() == 2);
        assertFalse(topUp.isShowing());
        // The chosen amount is sent as the string "20", alongside the card fields.
        assertEquals("20", sent.get(1).getString("topup"));
        assertEquals("4321", sent.get(1).getString("number"));
        assertEquals("8765", sent.get(1).getString("password"));
    }

    /**
     * Types into the "input" child of each labelled field, then presses confirm.
     */
    private static void fill(Dialog dialog, String number, String password) {
        ((EditText) view(dialog, "number").findViewById(ResourceFinder.getInstance().getIdentifier("id", "input"))).setText(number);
        ((EditText) view(dialog, "password").findViewById(ResourceFinder.getInstance().getIdentifier("id", "input"))).setText(password);
        view(dialog, "confirm_tv").performClick();
    }

    @Test
    public void createOrderResultForACollectedCallbackIsDropped() {
        // a callback already collected reads as null through the task's weak reference
        CreateOrderTask task = new CreateOrderTask(activity, null, null);
        task.execute(new PayRequestData("trade-6", "Gold", 100)); // no prepay id: answered 103
        // Reaching FINISHED is the only check: there is no callback to record the answer.
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void justifiedLineKeepsTheTextAfterTwoLeadingSpaces() {
        StringBuilder drawn = new StringBuilder();
        // A Canvas that records only drawText calls, so the assertion sees exactly the characters
        // drawn.
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(text);
            }
        };
        JustifyTextView view = new JustifyTextView(activity, null);
        view.setText("  Gold");
        // Measured exactly 300 px wide with free height, then laid out at the measured height so
        // that draw has a line to lay out.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, 300, view.getMeasuredHeight());
        view.draw(canvas);
        // The two leading spaces must come out as drawn text, so the joined output equals the full
        // string.
        assertEquals("  Gold", drawn.toString());
    }
}
