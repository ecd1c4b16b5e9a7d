package com.ss.android.login.sdk.session;

/**
 * A login listener that also waits for the logout result (events 1017 and 1018).
 */
public interface LogoutListener extends ISpipeLoginListener {
}
