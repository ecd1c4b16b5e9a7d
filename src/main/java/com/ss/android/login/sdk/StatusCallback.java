package com.ss.android.login.sdk;

/**
 * 登录回调接口
 */
public interface StatusCallback {
    /**
     * 成功回调
     */
    void onSuccess(String token, long uid);

    /**
     * 异常回调
     */
    void onException(Exception e);
}
