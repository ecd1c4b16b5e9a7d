package com.ss.android.login.sdk.session;

import java.util.Map;

/**
 * Told by SessionManager of each login-state event: 1001 state applied, 1017/1018 logout,
 * 1053/1054 user check.
 */
public interface ISpipeLoginListener {
    /**
     * what is one of the event codes above; success tells whether the event succeeded.
     */
    void notifyLoginListeners(int what, boolean success, int messageResId, Map<String, String> extras);
}
