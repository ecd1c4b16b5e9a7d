/*
 * Receives a payment's final result as a numeric code and a description.
 */
package com.ss.android.sdk.pay;

public interface SSPayCallback {

    void onPayResult(int code, String desc);
}
