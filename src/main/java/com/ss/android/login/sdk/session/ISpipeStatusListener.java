/*
 * Reports a status change: success flag, error code and message.
 */
package com.ss.android.login.sdk.session;

public interface ISpipeStatusListener {
    void onStatusChanged(boolean success, int errCode, String errMsg);
}
