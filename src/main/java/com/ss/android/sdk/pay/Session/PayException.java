/*
 * Checked payment error carrying an int code, which callers fill with a string resource id.
 */
package com.ss.android.sdk.pay.Session;

public class PayException extends Exception {
    private int code;

    public PayException(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
