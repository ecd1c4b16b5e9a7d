package com.ss.android.game.sdk;

import com.ss.android.login.sdk.LogoutCallback;

/**
 * Static calls the game's own views (the float button) make into the SDK.
 */
public class SsGameApi {

    /**
     * Logs the current user out through the SDK; showToast decides whether the result is toasted.
     */
    public static void tryLogout(LogoutCallback callback, boolean showToast) {
        // Each call goes straight to the manager's logout; nothing is kept here.
        GameSdkManager.getInstance4().logout(callback, showToast);
    }
}
