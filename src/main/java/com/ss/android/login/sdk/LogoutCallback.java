package com.ss.android.login.sdk;

/**
 * 登出回调接口
 */
public interface LogoutCallback {
    /**
     * 登出结束回调
     */
    void onSuccess(boolean success);
}
