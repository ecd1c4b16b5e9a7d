/*
 * Sets the contract every payment session follows: pay2 starts the payment and may throw
 * PayException, and onResult later receives the text result from the payment app or page.
 */
package com.ss.android.sdk.pay.Session;

/**
 * Shared codes. RESULT_* values go to SSPayCallback.onPayResult. EVENT_* values are the numbers
 * logged through onPayEvent, next to some RESULT_* codes.
 */
public interface SSPaySession {
    /**
     * Callback codes for the payment outcome; each session's notifyResult picks one of these
     * three.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CANCEL = -1;
    public static final int RESULT_ERR_COMMON = -2;
    /**
     * Payment type values, separate from the RESULT_* codes even where the numbers match, such as
     * TYPE_WEIXIN and RESULT_AUTH_FAIL both being 1.
     */
    public static final int TYPE_WEIXIN = 1;
    public static final int TYPE_ALIPAY = 2;
    public static final int TYPE_UNIONPAY = 4;
    public static final int TYPE_TOPUP = 5;
    public static final int EVENT_BEGIN_UNIFIED_ORDER = 201;
    public static final int EVENT_INVALID_UNIFIED_ORDER_PARAMS = 202;
    public static final int EVENT_UNIFIED_ORDER_RESULT_ERROR = 203;
    public static final int EVENT_UNIFIED_ORDER_RESULT_SUCCESS = 204;
    public static final int EVENT_TRY_SHOW_PAY_DIALOG = 205;
    public static final int EVENT_SHOW_PAY_DIALOG_ERROR = 206;
    public static final int EVENT_SELECT_PAY_WAY = 207;
    public static final int EVENT_CONFIRM_PAY_WAY = 208;
    public static final int EVENT_SHOW_EVN_MONITOR_DIALOG = 209;
    public static final int EVENT_EVN_MONITOR_SUCCESS = 210;
    public static final int EVENT_EVN_MONITOR_CANCEL = 211;
    public static final int EVENT_BEGIN_CREATE_ORDER = 212;
    public static final int EVENT_INVALID_CREATE_ORDER_PARAMS = 213;
    public static final int EVENT_CREATE_ORDER_RESULT_ERROR = 214;
    public static final int EVENT_CREATE_ORDER_RESULT_SUCCESS = 215;
    public static final int EVENT_BEFORE_CREATE_PAY_SESSION = 216;
    public static final int EVENT_BEGIN_PAY_SESSION = 217;
    public static final int EVENT_ERROR_NOT_INSTALL_WECHAT = 218;
    public static final int EVENT_ERROR_UNSUPPORTED_PAY = 219;
    public static final int EVENT_ERROR_PAY_EXCEPTION = 220;
    public static final int EVENT_END_PAY_SESSION = 221;
    public static final int EVENT_ALI_RESULT_EMPTY = 223;
    /**
     * Interface fields are implicitly public static final, so these unmarked constants are the
     * same kind as the ones above.
     */
    int RESULT_PAY_NO_INIT = 102;
    /**
     * CreateOrderTask sets 103, 106, 107 and 108 as PayRequestData error codes and maps them,
     * along with 1, to messages.
     */
    int RESULT_PARAM_EMPTY = 103;
    int RESULT_TRADE_NO_TOO_LONG = 104;
    int RESULT_SUBJECT_TOO_LONG = 105;
    int RESULT_REQUEST_ERROR = 106;
    int RESULT_EXCEPTION_UNKNOW = 107;
    int RESULT_DATA_EMPTY = 108;
    int RESULT_AUTH_FAIL = 1;
    int TYPE_CARD = 6;

    void pay2() throws PayException;

    /**
     * Receives the raw result text; BasePaySession implements it by notifying the callback and
     * clearing the session.
     */
    void onResult(String result);
}
