/*
 * Creates a payment order off the main thread. Back on the main thread, it either reports the
 * failure to the caller's callback or opens a payment session from the server response.
 * doInBackground hands the single PayRequestData to createOrder, which posts the order parameters
 * and records either an error code or the raw response on that same object. onPostExecute passes
 * the object to handleResult, which maps error codes to messages or calls startSession. The
 * activity, callback and progress dialog are held weakly, and each stage is logged through
 * SSPayManager.onPayEvent with an EVENT_* or RESULT_* number.
 */
package com.ss.android.sdk.pay;

import android.app.Activity;
import android.os.AsyncTask;

import com.ss.android.download.util.Logger;
import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.ToastUtils;
import com.ss.android.download.util.UrlBuilder;
import com.ss.android.sdk.pay.Session.PayException;
import com.ss.android.sdk.pay.Session.PayFailedException;
import com.ss.android.sdk.pay.Session.SSPaySession;
import com.ss.android.sdk.pay.Session.WeChatNotInstalledException;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class CreateOrderTask extends AsyncTask<PayRequestData, Void, PayRequestData> {
    /**
     * Weak references let the activity, callback and dialog be collected while the request is in
     * flight, so every reader checks get() for null before use.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<SSPayCallback> callbackRef;
    private WeakReference<EnvMonitorDialog> dialogRef;

    public CreateOrderTask(Activity activity, SSPayCallback callback, EnvMonitorDialog dialog) {
        this.activityRef = new WeakReference(activity);
        this.callbackRef = new WeakReference(callback);
        this.dialogRef = new WeakReference(dialog);
    }

    /**
     * Runs on the worker thread and returns the same PayRequestData it was given, with errorCode
     * set on failure or payUrl set to the whole response text on success. It returns null when not
     * exactly one item is passed or when the task was cancelled, and handleResult reports a null
     * as RESULT_PARAM_EMPTY (103). For example, execute(a, b) yields null, and the caller hears
     * 103.
     */
    protected PayRequestData createOrder(PayRequestData... datas) {
        if (datas != null && datas.length == 1) {
            SSPayManager.getInstance().onPayEvent("pay_event", SSPaySession.EVENT_BEGIN_CREATE_ORDER, 0L, true, null);
            PayRequestData data = datas[0];
            // Clears any error left from an earlier use of the same object, so afterwards the
            // fields describe only this request.
            data.setErrorCode(0);
            data.setErrorDescription("");
            // Invalid parameters stop here without a network call; handleResult later maps code
            // 103 to its message.
            if (!data.isPayable()) {
                SSPayManager.getInstance().onPayEvent("pay_event", SSPaySession.EVENT_INVALID_CREATE_ORDER_PARAMS, 0L, true, null);
                data.setErrorCode(SSPaySession.RESULT_PARAM_EMPTY);
                return data;
            } else {
                String response = null;

                try {
                    UrlBuilder urlBuilder = new UrlBuilder("https://api.example/pay/sdk/create_order/");
                    // The request fields come from data through fillCreateOrder and are sent as
                    // the POST parameters.
                    data.fillCreateOrder(urlBuilder);
                    response = NetworkUtils.httpPost(-1, urlBuilder.getBaseUrl(), urlBuilder.getParams());
                    // An empty or null reply counts as a request error (106), not as a parse
                    // error.
                    if (StringUtils.isEmpty(response)) {
                        SSPayManager.getInstance().onPayEvent("pay_event", SSPaySession.EVENT_CREATE_ORDER_RESULT_ERROR, 0L, true, null);
                        data.setErrorCode(SSPaySession.RESULT_REQUEST_ERROR);
                        return data;
                    }

                    JSONObject responseJson = new JSONObject(response);
                    // Only a "message" of exactly "success" is accepted; a missing key gives ""
                    // from optString and falls into the error branch.
                    if (!"success".equals(responseJson.optString("message"))) {
                        SSPayManager.getInstance().onPayEvent("pay_event", SSPaySession.EVENT_CREATE_ORDER_RESULT_ERROR, 0L, true, null);
                        Logger.debug("payRequestData", "get create order error: " + response);
                        JSONObject errorData = responseJson.optJSONObject("data");
                        // Without a "data" object the code becomes RESULT_DATA_EMPTY (108);
                        // otherwise parseError reads the server's error fields into data.
                        if (errorData == null) {
                            data.setErrorCode(SSPaySession.RESULT_DATA_EMPTY);
                        } else {
                            data.parseError(errorData);
                        }
                    } else {
                        SSPayManager.getInstance().onPayEvent("pay_event", SSPaySession.EVENT_CREATE_ORDER_RESULT_SUCCESS, 0L, true, null);
                        // The whole response string, not a field of it, is stored as the pay URL
                        // and later handed to createSession.
                        data.setPayUrl(response);
                    }
                } catch (Exception e) {
                    Logger.errorThrowable("GameSdk", "result exception", e);
                    SSPayManager.getInstance().onPayEvent("pay_event", SSPaySession.RESULT_EXCEPTION_UNKNOW, 0L, true, null);
                    data.setErrorCode(SSPaySession.RESULT_EXCEPTION_UNKNOW);
                }

                // A task cancelled during the request discards its result.
                if (this.isCancelled()) {
                    return null;
                } else {
                    return data;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Runs on the main thread. Each branch dismisses the dialog, so it never outlives the request.
     * A collected callback gets no result.
     */
    protected void handleResult(PayRequestData data) {
        super.onPostExecute(data);
        if (!this.isCancelled()) {
            // A null comes from createOrder for a wrong argument count or a cancel, and it is
            // reported as 103 with the param-empty message.
            if (data == null) {
                if (this.callbackRef != null && this.callbackRef.get() != null) {
                    this.callbackRef.get().onPayResult(SSPaySession.RESULT_PARAM_EMPTY, SSPayManager.getResultString(this.activityRef.get(), ResourceFinder.getInstance().getIdentifier("string", "pay_result_param_empty")));
                }

                if (this.dialogRef != null && this.dialogRef.get() != null) {
                    this.dialogRef.get().dismiss();
                }
            } else {
                if (data.hasError()) {
                    // Replaces the description with a localized string for the codes this class
                    // knows, while RESULT_DATA_EMPTY gets a fixed literal. Any other code, such as
                    // one set by parseError, keeps the description already held in data.
                    switch(data.getErrorCode()) {
                        case SSPaySession.RESULT_AUTH_FAIL:
                            data.setErrorDescription(SSPayManager.getResultString(this.activityRef.get(), ResourceFinder.getInstance().getIdentifier("string", "pay_result_auth_fail")));
                            break;
                        case SSPaySession.RESULT_PARAM_EMPTY:
                            data.setErrorDescription(SSPayManager.getResultString(this.activityRef.get(), ResourceFinder.getInstance().getIdentifier("string", "pay_result_param_empty")));
                            break;
                        case SSPaySession.RESULT_REQUEST_ERROR:
                            data.setErrorDescription(SSPayManager.getResultString(this.activityRef.get(), ResourceFinder.getInstance().getIdentifier("string", "pay_result_request_error")));
                            break;
                        case SSPaySession.RESULT_EXCEPTION_UNKNOW:
                            data.setErrorDescription(SSPayManager.getResultString(this.activityRef.get(), ResourceFinder.getInstance().getIdentifier("string", "pay_result_exception_unknow")));
                            break;
                        case SSPaySession.RESULT_DATA_EMPTY:
                            data.setErrorDescription("data数据为空");
                    }

                    // The callback receives the error code together with the description chosen
                    // above.
                    if (this.callbackRef != null && this.callbackRef.get() != null) {
                        this.callbackRef.get().onPayResult(data.getErrorCode(), data.getErrorDescription());
                    }

                    if (this.dialogRef != null && this.dialogRef.get() != null) {
                        this.dialogRef.get().dismiss();
                    }
                } else {
                    if (this.isCancelled()) {
                        SSPayManager.getInstance().onPayEvent("pay_event", SSPaySession.RESULT_CANCEL, 0L, true, null);
                        return;
                    }

                    // On success the pay URL is the full create-order response that createOrder
                    // stored.
                    String payUrl = data.getPayUrl();

                    // An exception escaping startSession is only logged as 107; the callback is
                    // not told, and the dialog is still dismissed below.
                    try {
                        this.startSession(payUrl);
                    } catch (Exception e) {
                        SSPayManager.getInstance().onPayEvent("pay_event", SSPaySession.RESULT_EXCEPTION_UNKNOW, 0L, true, null);
                    }

                    if (this.dialogRef != null && this.dialogRef.get() != null) {
                        this.dialogRef.get().dismiss();
                    }
                }

            }
        }
    }

    /**
     * Builds a payment session for the response and starts it with pay2. Nothing happens when the
     * activity has been collected, and a null payUrl only shows an error toast; neither case calls
     * the callback.
     */
    private void startSession(String payUrl) {
        Activity activity = null;
        if (this.activityRef != null && this.activityRef.get() != null && this.activityRef.get() instanceof Activity) {
            activity = this.activityRef.get();
        }

        if (activity != null) {
            if (payUrl == null) {
                ToastUtils.showToast(this.activityRef.get(), ResourceFinder.getInstance().getIdentifier("string", "error_param"));
            } else {
                try {
                    if (this.isCancelled()) {
                        SSPayManager.getInstance().onPayEvent("pay_event", SSPaySession.RESULT_CANCEL, 0L, true, null);
                        return;
                    }

                    SSPayManager.getInstance().onPayEvent("pay_event", SSPaySession.EVENT_BEFORE_CREATE_PAY_SESSION, 0L, true, null);
                    // createSession receives the callback, which may already be null if it was
                    // collected; a null session ends the flow here without any callback.
                    SSPaySession session = SSPayManager.getInstance().createSession(activity, payUrl, this.callbackRef.get());
                    if (session != null) {
                        SSPayManager.getInstance().onPayEvent("pay_event", SSPaySession.EVENT_BEGIN_PAY_SESSION, 0L, true, null);
                        session.pay2();
                    }
                } catch (WeChatNotInstalledException e) {
                    SSPayManager.getInstance().onPayEvent("pay_event", SSPaySession.EVENT_ERROR_NOT_INSTALL_WECHAT, 0L, true, null);
                    ToastUtils.showToast(this.activityRef.get(), ResourceFinder.getInstance().getIdentifier("string", "toast_weixin_not_install"));
                } catch (PayFailedException e) {
                    SSPayManager.getInstance().onPayEvent("pay_event", SSPaySession.EVENT_ERROR_UNSUPPORTED_PAY, 0L, true, null);
                    e.printStackTrace();
                } catch (PayException e) {
                    SSPayManager.getInstance().onPayEvent("pay_event", SSPaySession.EVENT_ERROR_PAY_EXCEPTION, 0L, true, null);
                    // PayException codes hold string resource identifiers, as set in
                    // BasePaySession and UnionPaySession, so only a positive code is shown as a
                    // toast.
                    if (e.getCode() > 0) {
                        ToastUtils.showToast(this.activityRef.get(), e.getCode());
                    }
                }

            }
        }
    }

    /**
     * Called on the main thread with the value createOrder returned.
     */
    @Override
    protected void onPostExecute(PayRequestData data) {
        this.handleResult(data);
    }

    /**
     * Called on the worker thread; all network work happens in createOrder.
     */
    @Override
    protected PayRequestData doInBackground(PayRequestData... datas) {
        return this.createOrder(datas);
    }
}
