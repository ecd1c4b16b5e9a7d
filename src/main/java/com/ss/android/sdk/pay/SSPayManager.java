/*
 * Drives a payment through a chain of dialogs and background tasks, all held by one process-wide
 * instance that init creates. startPay checks the request and access token, shows a cancellable
 * loading dialog and runs UnifiedOrderTask. That task's result either goes to the caller's
 * SSPayCallback as an error or opens the pay method dialog. The chosen method leads, directly or
 * through the card, top-up or confirm dialogs, to an EnvMonitorDialog whose show() calls back into
 * onPayTypeSelected to run CreateOrderTask. Separately, buildSession, clearSession and
 * onActivityResult manage the single current SSPaySession that payment results are forwarded to.
 */
package com.ss.android.sdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.ss.android.download.util.AppUtils;
import com.ss.android.download.util.AsyncTaskCompat;
import com.ss.android.download.util.Logger;
import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.UrlBuilder;
import com.ss.android.sdk.common.applog.AppLog;
import com.ss.android.sdk.pay.Session.AliPaySession;
import com.ss.android.sdk.pay.Session.DefaultDialogPaySession;
import com.ss.android.sdk.pay.Session.DialogPaySession;
import com.ss.android.sdk.pay.Session.DirectPaySession;
import com.ss.android.sdk.pay.Session.H5PaySession;
import com.ss.android.sdk.pay.Session.PayFailedException;
import com.ss.android.sdk.pay.Session.PayInfo;
import com.ss.android.sdk.pay.Session.SSPaySession;
import com.ss.android.sdk.pay.Session.UnionPaySession;
import com.ss.android.sdk.pay.Session.WeChatNotInstalledException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONObject;

public final class SSPayManager implements PayAlertDialog.PayAlertListener, PayMethodDialog.PayMethodListener,
        EnvMonitorDialog.EnvMonitorListener {

    /**
     * Package names handed to AppUtils.findServiceOwner when looking for an app that provides the
     * WeChat pay service; the set is public and mutable and keeps insertion order.
     */
    public static final Set<String> ALLOWED_HOST_APPS = new LinkedHashSet<>();
    private static volatile SSPayManager instance;
    private String merchantId;
    private String accessToken;
    private String appSecret;
    /**
     * Both tasks are kept so the loading dialog's cancel handler and onDialogCancelled can cancel
     * whichever one is still running.
     */
    private UnifiedOrderTask orderTask;
    private CreateOrderTask payTask;
    /**
     * The context is held weakly; once it is collected, onPayEvent drops events.
     */
    protected final WeakReference<Context> contextRef;
    /**
     * Set by onPayTypeSelected and read by buildSession for the H5 WeChat session, so it holds the
     * request of the most recent order creation.
     */
    private PayRequestData payRequestData;
    private WeakReference<AlertDialog> loadingDialogRef;

    private WeakReference<PayMethodDialog> payModeDialogRef;
    private WeakReference<PayAlertDialog> confirmDialogRef;
    private WeakReference<EnvMonitorDialog> envDialogRef;
    private WeakReference<TopUpDialog> topUpDialogRef;
    private WeakReference<PayCardDialog> cardDialogRef;
    /**
     * The one current session: buildSession replaces it, clearSession ends it and onActivityResult
     * forwards results to it.
     */
    private SSPaySession session;

    private PayCardDialog.PayCardListener topUpListener;
    private PayCardDialog.PayCardListener cardListener;
    /**
     * Top-up amounts offered in this order; the list itself, not a copy, is handed to each
     * TopUpDialog.
     */
    private List<Integer> amountOptions=new ArrayList<>();

    /**
     * payCallback keeps the latest startPay callback strongly reachable, while callbackRef,
     * pointing to the same object, is the reference the order task and onPayTypeSelected read.
     */
    private SSPayCallback payCallback;
    private WeakReference<SSPayCallback> callbackRef;

    static {
        ALLOWED_HOST_APPS.add("com.ss.android.article.news");
        ALLOWED_HOST_APPS.add("com.ss.android.essay.joke");
    }

    /**
     * Double-checked init: only the first call creates the instance, and any later call with
     * different merchant values is ignored. instance is volatile, so another thread never sees a
     * partly built manager.
     */
    public static void init(Context context, String merchantId, String appSecret) {
        if(instance == null) {
            synchronized(SSPayManager.class) {
                if(instance == null) {
                    instance = new SSPayManager(context, merchantId, appSecret);
                }
            }
        }
    }

    /**
     * Forwards a pay event to AppLog under the fixed "umeng" category and "PaySDK" label, with the
     * given tag, result code and error code.
     */
    @Override
    public void onPayEvent(String tag, long result, long errCode, boolean saveInDb, JSONObject contentJson){
        Context context = contextRef.get();
        if ( context != null ){
            AppLog.onEvent(context,"umeng","PaySDK",tag,result,errCode,saveInDb,contentJson);
        }
    }

    /**
     * Throws IllegalArgumentException until init has run.
     */
    public static SSPayManager getInstance() {
        if(instance == null) {
            throw new IllegalArgumentException("SSPayManager is not init!");
        }
        return instance;
    }

    private SSPayManager(Context context, String merchantId, String appSecret) {
        amountOptions.add(10);
        amountOptions.add(20);
        amountOptions.add(30);
        amountOptions.add(50);
        amountOptions.add(100);
        amountOptions.add(300);

        // The card dialog's two exits. Going back dismisses it and reopens the pay method dialog.
        // Confirming dismisses it and opens an EnvMonitorDialog with the card type, whose show()
        // starts order creation.
        cardListener = new PayCardDialog.PayCardListener() {
            @Override
            public void onPayClicked(final Activity act, final PayRequestData request) {
                if (cardDialogRef != null && cardDialogRef.get() != null) {
                    cardDialogRef.get().dismiss();
                }
                showPayDialog(act, request);
            }

            @Override
            public void onCardConfirm(Activity act, PayRequestData request) {
                if (cardDialogRef != null && cardDialogRef.get() != null) {
                    cardDialogRef.get().dismiss();
                }
                EnvMonitorDialog envDialog = new EnvMonitorDialog(act, SSPaySession.TYPE_CARD, request, SSPayManager.this);
                // The reference is stored before show() because show() calls onPayTypeSelected
                // synchronously, which reads envDialogRef to hand the dialog to CreateOrderTask.
                envDialogRef = new WeakReference<>(envDialog);
                envDialog.show();
            }
        };

        // Same two exits as cardListener, for the top-up dialog and the top-up type.
        topUpListener = new PayCardDialog.PayCardListener() {
            @Override
            public void onPayClicked(final Activity act, final PayRequestData request) {
                if (topUpDialogRef != null && topUpDialogRef.get() != null) {
                    topUpDialogRef.get().dismiss();
                }
                showPayDialog(act, request);
            }

            @Override
            public void onCardConfirm(Activity act, PayRequestData request) {
                if (topUpDialogRef != null && topUpDialogRef.get() != null) {
                    topUpDialogRef.get().dismiss();
                }
                EnvMonitorDialog envDialog = new EnvMonitorDialog(act, SSPaySession.TYPE_TOPUP, request, SSPayManager.this);
                envDialogRef = new WeakReference<>(envDialog);
                envDialog.show();
            }
        };

        this.contextRef = new WeakReference<>(context);
        this.merchantId = merchantId;
        this.appSecret = appSecret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /**
     * Runs the checks in a fixed order, each ending with its own event and result code: not
     * initialised, missing or invalid arguments, trade number too long, subject too long, no
     * access token. Only when all pass is the loading dialog shown and UnifiedOrderTask started.
     */
    public void startPay(Activity act, PayRequestData payRequestData, SSPayCallback ssPayCallback) {
        // The callback is stored before any check, so the error branches below use payCallback;
        // when it is null, the 103 branch returns without a result.
        payCallback = ssPayCallback;
        if ( Logger.isDebugEnabled()){
            Logger.debug("record_response","account handle pay, act:" + act + " payRequestData:" + payRequestData + " ssPayCallback:" + ssPayCallback);
        }
        if ( instance == null){
            onPayEvent("pay_event",SSPaySession.RESULT_PAY_NO_INIT,0,true,null);
            /* 未初始化的错误码 */
            payCallback.onPayResult(SSPaySession.RESULT_PAY_NO_INIT, getResultString(act, ResourceFinder.getInstance().getIdentifier("string","pay_result_no_init")));
            return;
        }
        // A null act still reaches the callback here, with an empty message, because
        // getResultString returns "" for a null activity.
        if(act == null || payRequestData == null || !payRequestData.isValid() || ssPayCallback == null) {
            onPayEvent("pay_event",SSPaySession.RESULT_PARAM_EMPTY,0,true,null);
            if (payCallback != null) {
                payCallback.onPayResult(SSPaySession.RESULT_PARAM_EMPTY, getResultString(act, ResourceFinder.getInstance().getIdentifier("string","pay_result_param_empty")));
            }
            return;
        }
        // A request whose trade number is too long is rejected with result 104.
        if ( payRequestData.isTradeNoTooLong()){
            /* 交易号过长 */
            onPayEvent("pay_event",SSPaySession.RESULT_TRADE_NO_TOO_LONG,0,true,null);
            payCallback.onPayResult(SSPaySession.RESULT_TRADE_NO_TOO_LONG, getResultString(act, ResourceFinder.getInstance().getIdentifier("string","pay_result_trade_too_long")));
            return;
        }
        if ( payRequestData.isSubjectTooLong() ){
            /* 主题过长 */
            onPayEvent("pay_event",SSPaySession.RESULT_SUBJECT_TOO_LONG,0,true,null);
            payCallback.onPayResult(SSPaySession.RESULT_SUBJECT_TOO_LONG,getResultString(act,ResourceFinder.getInstance().getIdentifier("string","pay_result_subject_too_long")));
            return;
        }

        // accessToken is only set through setAccessToken, so that call has to come before startPay, or every
        // payment ends with result 1.
        if ( TextUtils.isEmpty(accessToken)){
            onPayEvent("pay_event",SSPaySession.RESULT_AUTH_FAIL,0,true,null);
            payCallback.onPayResult(SSPaySession.RESULT_AUTH_FAIL,getResultString(act,ResourceFinder.getInstance().getIdentifier("string","pay_result_auth_fail")));
            return;
        }

        // The loading dialog stays up until showPayDialog or onPostExecute dismisses it. dismiss()
        // does not fire the cancel listener, so only a cancel by the user, such as the back key,
        // stops the order task and reports a cancel result.
        AlertDialog.Builder builder = AlertDialogCompat.createBuilder(act);
        builder.setMessage(ResourceFinder.getInstance().getIdentifier("string", "pay_alert_content"));
        loadingDialogRef = new WeakReference<>(builder.create());
        if (loadingDialogRef != null && loadingDialogRef.get() != null) {
            loadingDialogRef.get().show();
            loadingDialogRef.get().setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        // The task is cancelled only while not FINISHED; cancel(true) also
                        // interrupts its thread, and a cancelled task never reaches onPostExecute,
                        // so it reports no second result. Exceptions thrown here are swallowed.
                        if ( orderTask != null && orderTask.getStatus() != AsyncTask.Status.FINISHED ) {
                            orderTask.cancel(true);
                        }
                        onPayEvent("pay_event",SSPaySession.RESULT_CANCEL,0,true,null);
                        payCallback.onPayResult(SSPaySession.RESULT_CANCEL, getResultString(act, ResourceFinder.getInstance().getIdentifier("string","pay_result_cancle")));
                    } catch ( Exception e ){
                    }
                }
            });
        }

        orderTask = new UnifiedOrderTask(act);
        // The task takes exactly one request; doInBackground returns null for any other count.
        AsyncTaskCompat.executeTask(orderTask, new PayRequestData[]{payRequestData});
        // callbackRef is set after the task starts, but onPostExecute is posted to the main thread
        // that is running startPay, so it sees this value.
        callbackRef = new WeakReference<>(payCallback);
    }

    /**
     * Public entry that declares the checked exceptions buildSession can throw.
     */
    public SSPaySession createSession(Activity act, String payInfoString, SSPayCallback ssPayCallback) throws PayFailedException, WeChatNotInstalledException {
        return buildSession(act, payInfoString, ssPayCallback);
    }

    @SneakyThrows
    private SSPaySession buildSession(Activity act, String payInfoString, SSPayCallback ssPayCallback) {
        // The session is cleared first, so a case that matches no branch returns null and leaves
        // no session; for example, an Alipay pay info with a null activity.
        session = null;
        PayInfo info = PayInfo.parse(payInfoString);
        // Any way outside the five supported types fails with PayFailedException before any
        // session is built.
        if (info.way != SSPaySession.TYPE_ALIPAY && info.way != SSPaySession.TYPE_WEIXIN && info.way != SSPaySession.TYPE_UNIONPAY && info.way != SSPaySession.TYPE_TOPUP && info.way != SSPaySession.TYPE_CARD) {
            throw new PayFailedException();
        }
        // WeChat is the only type built without an activity check. An empty mweb URL selects the
        // direct session; otherwise the H5 session gets the request data stored by
        // onPayTypeSelected.
        if (info.way == SSPaySession.TYPE_WEIXIN){
            if ( TextUtils.isEmpty(info.mwebUrl)){
                session = new DirectPaySession(act, info, ssPayCallback);
            }
            else {
                session = new H5PaySession(act, info, ssPayCallback, payRequestData);
            }
        }

        else if(info.way == SSPaySession.TYPE_ALIPAY && act != null){
            session = new AliPaySession(act, info, ssPayCallback);
        }
        else if ( info.way == SSPaySession.TYPE_UNIONPAY && act != null) {
            session = new UnionPaySession(act, info, ssPayCallback);
        }
        else if(info.way == SSPaySession.TYPE_CARD && act != null) {
            session = new DialogPaySession(act, info, ssPayCallback);
        }
        else if (info.way == SSPaySession.TYPE_TOPUP && act!= null){
            session = new DefaultDialogPaySession(act,info,ssPayCallback);
        }
        return session;
    }
    
    public SSPaySession getSession() {
        return session;
    }

    /**
     * Only the current session is ended, so a session that was already replaced cannot clear its
     * successor.
     */
    public void clearSession(SSPaySession sessionIns) {
        if(sessionIns == this.session) {
            onPayEvent("pay_event",SSPaySession.EVENT_END_PAY_SESSION,0,true,null);
            session = null;
            if ( Logger.isDebugEnabled()) {
                Logger.debug("PaySession","end session");
            }
        }
    }

    /**
     * Dismisses the pay method dialog and opens the next step by type: an EnvMonitorDialog for
     * Alipay, WeChat and UnionPay, the card dialog, or the top-up dialog with amountOptions. Any
     * other type opens nothing.
     */
    @Override
    public void onMethodConfirm(final Activity act, final int payType, final PayRequestData request) {
        if (payModeDialogRef != null && payModeDialogRef.get() != null) {
            payModeDialogRef.get().dismiss();
        }

        switch (payType) {
            case SSPaySession.TYPE_ALIPAY:
            case SSPaySession.TYPE_WEIXIN:
            case SSPaySession.TYPE_UNIONPAY:
                EnvMonitorDialog envDialog = new EnvMonitorDialog(act, payType, request, SSPayManager.this);
                // Must be set before show(), which calls onPayTypeSelected at once.
                envDialogRef = new WeakReference<>(envDialog);
                onPayEvent("pay_event",SSPaySession.EVENT_SHOW_EVN_MONITOR_DIALOG,0,true,null);
                envDialog.show();
                break;
            case SSPaySession.TYPE_CARD:
                PayCardDialog payCardDialog = new PayCardDialog(act, request, cardListener);
                cardDialogRef = new WeakReference<>(payCardDialog);
                payCardDialog.show();
                break;
            case SSPaySession.TYPE_TOPUP:
                TopUpDialog topUpDialog = new TopUpDialog(act, request, topUpListener, amountOptions);
                topUpDialogRef = new WeakReference<>(topUpDialog);
                topUpDialog.show();
                break;
        }
    }

    /**
     * Opens the confirmation dialog with this manager as its listener.
     */
    @Override
    public void onPayClicked(Activity act, PayRequestData request) {
        PayAlertDialog dialog = new PayAlertDialog(act, SSPayManager.this, request);
        confirmDialogRef = new WeakReference<>(dialog);
        dialog.show();
    }

    @Override
    public void onCancelClicked(Activity act) {
        // A cancel result is reported only while the confirm dialog is still referenced and an
        // activity is given; otherwise the click does nothing.
        if (confirmDialogRef != null && confirmDialogRef.get() != null && (act != null)) {
            confirmDialogRef.get().dismiss();
            /* -1 用户取消 */
            payCallback.onPayResult(SSPaySession.RESULT_CANCEL,getResultString(act, ResourceFinder.getInstance().getIdentifier("string","pay_result_cancle")));
        }
    }

    @Override
    public void onContinueClicked(Activity act, PayRequestData request) {
        if (confirmDialogRef != null && confirmDialogRef.get() != null) {
            confirmDialogRef.get().dismiss();
        }
        // Continuing returns the user to the pay method dialog with the same request.
        showPayDialog(act,request);
    }

    /**
     * Called from EnvMonitorDialog.show(). It records the request for buildSession, stamps the
     * chosen pay type onto it with setWay, and runs CreateOrderTask with the latest caller's
     * callback and the monitor dialog.
     */
    @Override
    public void onPayTypeSelected(Activity act, int payType, PayRequestData payRequestData) {
        onPayEvent("pay_event",SSPaySession.EVENT_EVN_MONITOR_SUCCESS,0,true,null);
        this.payRequestData = payRequestData;
        // callbackRef is set by startPay, which therefore has to have run earlier in this flow.
        payTask = new CreateOrderTask(act, callbackRef.get(), envDialogRef.get());
        payRequestData.setWay(payType);
        AsyncTaskCompat.executeTask(payTask, new PayRequestData[]{payRequestData});
    }

    @Override
    public void onDialogCancelled(Activity act) {
        onPayEvent("pay_event",SSPaySession.EVENT_EVN_MONITOR_CANCEL,0,true,null);
        // The order task is cancelled first, whether or not the monitor dialog is still
        // referenced; the cancel result is reported only when both the dialog and the activity are
        // available.
        if ( payTask != null && payTask.getStatus() != AsyncTask.Status.FINISHED){
            payTask.cancel(true);
        }
        if (envDialogRef != null && envDialogRef.get() != null && (act != null)) {
            envDialogRef.get().dismiss();
            /* -1 用户取消 */
            payCallback.onPayResult(SSPaySession.RESULT_CANCEL,getResultString(act, ResourceFinder.getInstance().getIdentifier("string","pay_result_cancle")));
        }
    }

    /**
     * Requests the unified order in the background, then on the main thread either reports an
     * error through callbackRef or shows the pay method dialog. The activity is held weakly so the
     * task does not keep it alive.
     */
    class UnifiedOrderTask extends AsyncTask<PayRequestData, Void, PayRequestData> {
        private WeakReference<Activity> activityRef;

        public UnifiedOrderTask(Activity act) {
            activityRef = new WeakReference(act);
        }

        @Override
        protected PayRequestData doInBackground(PayRequestData... params) {
            onPayEvent("pay_event",SSPaySession.EVENT_BEGIN_UNIFIED_ORDER,0,true,null);
            if(params == null || params.length != 1) {
                return null;
            }
            PayRequestData payRequestData = params[0];
            // The error fields are reset so only errors set during this run reach onPostExecute.
            payRequestData.setErrorCode(0);
            payRequestData.setErrorDescription("");
            if(!payRequestData.isValid()) {
                onPayEvent("pay_event",SSPaySession.EVENT_INVALID_UNIFIED_ORDER_PARAMS,0,true,null);
                payRequestData.setErrorCode(SSPaySession.RESULT_PARAM_EMPTY);
                return payRequestData;
            }
            
            try {
                UrlBuilder builder = new UrlBuilder("https://api.example/pay/sdk/unified_order/");

                // WeChat support is sent as 1 only when WeChat is installed and findServiceOwner
                // finds an app from ALLOWED_HOST_APPS with the pay service. That app's package is
                // sent too and, when available, its version as tt_version and tt_version_code. A
                // null Pair counts as no support.
                if ( AppUtils.isPackageInstalled(activityRef.get(), "com.tencent.mm") ) {
                    // ask whether a host app can run the WeChat pay service
                    Pair<Boolean, String> wxPaySupport = AppUtils.findServiceOwner(activityRef.get(), ALLOWED_HOST_APPS, "com.ss.android.newmedia.pay.WXPayService");
                    if (wxPaySupport == null) {
                        wxPaySupport = new Pair(false, null);
                    }
                    if( Logger.isDebugEnabled()) {
                        Logger.debug("WXPaySession", "wxSupport = " + wxPaySupport.first);
                    }
                    builder.addParam("wx_support", wxPaySupport.first ? 1 : 0);
                    if (!TextUtils.isEmpty(wxPaySupport.second)) {
                        builder.addParam("wx_package", wxPaySupport.second);
                    }
                    if (wxPaySupport.first) {
                        Pair<String, Integer> versionInfo = AppUtils.getPackageVersion(activityRef.get(), wxPaySupport.second);
                        if( Logger.isDebugEnabled() && versionInfo != null) {
                            Logger.debug("WXPaySession", "versionInfo = " + versionInfo.first + " " + versionInfo.second);
                        }
                        if (versionInfo != null) {
                            builder.addParam("tt_version", versionInfo.first);
                            builder.addParam("tt_version_code", versionInfo.second);
                        }
                    }
                } else {
                    builder.addParam("wx_support", 0);
                }

                // The URL string is taken before fillUnifiedOrder adds the request's fields, so
                // those fields reach the server only through builder.getParams() passed to
                // httpPost.
                String requestUrl = builder.build();
                payRequestData.fillUnifiedOrder(builder);

                String response = NetworkUtils.httpPost(-1, requestUrl, builder.getParams());

                if(StringUtils.isEmpty(response)) {
                    onPayEvent("pay_event",SSPaySession.RESULT_REQUEST_ERROR,0,true,null);
                    payRequestData.setErrorCode(SSPaySession.RESULT_REQUEST_ERROR);
                    return payRequestData;
                }

                // A reply whose "message" is not "success" is an error: parseError reads its
                // "data" object, and the event carries the resulting error code. A successful
                // reply's "data" goes to parseOrder. Any exception, including malformed JSON, sets
                // the unknown-exception code.
                JSONObject jsonObject = new JSONObject(response);
                if(!"success".equals(jsonObject.optString("message"))) {
                    Logger.debug("UnifiedOrderTask", "get Unified order error: " + response);
                    payRequestData.parseError(jsonObject.optJSONObject("data"));
                    onPayEvent("pay_event",SSPaySession.EVENT_UNIFIED_ORDER_RESULT_ERROR,payRequestData.getErrorCode(),true,null);
                    
                } else {
                    JSONObject data = jsonObject.optJSONObject("data");
                    onPayEvent("pay_event",SSPaySession.EVENT_UNIFIED_ORDER_RESULT_SUCCESS,0,true,null);
                    payRequestData.parseOrder(data);
                }
            } catch (Exception e) {
                onPayEvent("pay_event",SSPaySession.RESULT_EXCEPTION_UNKNOW,0,true,null);
                payRequestData.setErrorCode(SSPaySession.RESULT_EXCEPTION_UNKNOW);
            }
            // A task cancelled while the request ran returns null here.
            if ( isCancelled()){
                return null;
            }
            else {
                return payRequestData;
            }
        }

        @Override
        protected void onPostExecute(PayRequestData payRequestData) {
            super.onPostExecute(payRequestData);
            if(isCancelled()) {
                return;
            }
            // A null result here means the params were bad, and it is reported as 103.
            // A collected callback gets no result.
            if(payRequestData == null) {
                if (callbackRef != null && callbackRef.get() != null) {
                    callbackRef.get().onPayResult(SSPaySession.RESULT_PARAM_EMPTY, getResultString(activityRef.get(),
                            ResourceFinder.getInstance().getIdentifier("string","pay_result_param_empty")));
                }
                /* 关闭 loading */
                if ( loadingDialogRef != null && loadingDialogRef.get() != null){
                    loadingDialogRef.get().dismiss();
                }
                return;
            }

            if(payRequestData.hasError()) {
                // Only these four codes get a localised description; any other code, such as one
                // from parseError, keeps the description already on the request, which starts
                // empty for this run. Example: an empty HTTP response sets the request-error code,
                // so, with hasError reporting it, the callback gets that code with the
                // pay_result_request_error text and the loading dialog closes.
                switch (payRequestData.getErrorCode()) {
                    case SSPaySession.RESULT_REQUEST_ERROR:
                        payRequestData.setErrorDescription(getResultString(activityRef.get(),ResourceFinder.getInstance().getIdentifier("string","pay_result_request_error")));
                        break;
                    case SSPaySession.RESULT_AUTH_FAIL:
                        payRequestData.setErrorDescription(getResultString(activityRef.get(),ResourceFinder.getInstance().getIdentifier("string","pay_result_auth_fail")));
                        break;
                    case SSPaySession.RESULT_PARAM_EMPTY:
                        payRequestData.setErrorDescription(getResultString(activityRef.get(),ResourceFinder.getInstance().getIdentifier("string","pay_result_param_empty")));
                        break;
                    case SSPaySession.RESULT_EXCEPTION_UNKNOW:
                        payRequestData.setErrorDescription(getResultString(activityRef.get(),ResourceFinder.getInstance().getIdentifier("string","pay_result_exception_unknow")));
                        break;
                    default:
                        break;
                }
                if ( callbackRef != null && callbackRef.get() != null ) {
                    callbackRef.get().onPayResult(payRequestData.getErrorCode(), payRequestData.getErrorDescription());
                }
                /* 关闭 loading */
                if ( loadingDialogRef != null && loadingDialogRef.get() != null ){
                    loadingDialogRef.get().dismiss();
                }
                return;
            }
            else {
                try {
                    onPayEvent("pay_event",SSPaySession.EVENT_TRY_SHOW_PAY_DIALOG,0,true,null);
                    // On success the pay method dialog replaces the loading dialog. A failure to
                    // show it is logged as event 206, reported as 107 and closes the loading dialog.
                    showPayDialog(activityRef.get(), payRequestData);
                }
                catch ( Exception e ){
                    onPayEvent("pay_event",SSPaySession.EVENT_SHOW_PAY_DIALOG_ERROR,0,true,null);
                    if ( callbackRef != null && callbackRef.get() != null ) {
                        callbackRef.get().onPayResult(SSPaySession.RESULT_EXCEPTION_UNKNOW, getResultString(activityRef.get(), ResourceFinder.getInstance().getIdentifier("string","pay_result_exception_unknow")));
                    }
                    if ( loadingDialogRef != null && loadingDialogRef.get() != null ){
                        loadingDialogRef.get().dismiss();
                    }
                }
            }

        }
    }

    /**
     * Does nothing when either argument is null, which leaves the loading dialog on screen.
     * Otherwise the method dialog is shown before the loading dialog is dismissed.
     */
    private void showPayDialog(Activity activity, PayRequestData payRequestData) {
        if ( payRequestData == null){
            return;
        }

        if ( activity == null){
            return;
        }

        PayMethodDialog dialog = new PayMethodDialog(activity, payRequestData, SSPayManager.this);
        payModeDialogRef = new WeakReference<>(dialog);
        dialog.show();

        if (loadingDialogRef != null && loadingDialogRef.get() != null) {
            loadingDialogRef.get().dismiss();
        }
    }

    /**
     * Resolves a string resource through the activity; a null activity gives an empty string.
     */
    public static String getResultString(Activity act, int resId) {
        if ( act != null ) {
            return act.getResources().getString(resId);
        }
        return "";
    }

    /**
     * Hands the "pay_result" extra to the current session. getInstance throws when init never ran;
     * that, and any error from onResult, is swallowed by the catch.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null && data.hasExtra("pay_result")) {
            try {
                String result = data.getExtras().getString("pay_result");
                SSPaySession paySession = SSPayManager.getInstance().getSession();
                if(paySession != null) {
                    paySession.onResult(result);
                }
            } catch ( Exception e ){

            }
        }
    }
}
