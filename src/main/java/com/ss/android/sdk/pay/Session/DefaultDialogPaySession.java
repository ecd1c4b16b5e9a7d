/*
 * Adds nothing to DialogPaySession and shows the same prompt dialog from the same constructor
 * arguments.
 */
package com.ss.android.sdk.pay.Session;

import android.app.Activity;

import com.ss.android.sdk.pay.SSPayCallback;

public class DefaultDialogPaySession extends DialogPaySession {
    public DefaultDialogPaySession(Activity activity, PayInfo payInfo, SSPayCallback callback) {
        super(activity, payInfo, callback);
    }
}
