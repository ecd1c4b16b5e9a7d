/*
 * Holds the endpoint URLs for the login SDK's account requests as public static constants. Each
 * one is built once, when the class loads, by one of two helpers inherited from LocationUrls:
 * httpsIbUrl for the /user/ paths and httpsOpenUrl for the /partner_sdk/ and /quick_login/ paths.
 */
package com.ss.android.login.sdk;

import com.ss.android.download.util.LocationUrls;

public class AccountUrls extends LocationUrls {
	/**
     * 刷新图片验证码接口
     */
    public static final String refreshCaptchaPath = httpsIbUrl("/user/refresh_captcha/");
    /**
     * 发送手机验证码
     */
    public static final String sendCodePath = httpsOpenUrl("/partner_sdk/send_code/v2/");
    /**
     * 注册接口
     */
    public static final String registerPath = httpsOpenUrl("/partner_sdk/register/v2/");
    /**
     * 登录接口
     */
    public static final String loginPath = httpsOpenUrl("/partner_sdk/login/v2/");
    /**
     * 登出接口
     */
    public static final String logoutPath = httpsOpenUrl("/partner_sdk/logout/");
    /**
     * 检查用户接口
     */
    public static final String checkUserPath = httpsOpenUrl("/partner_sdk/check_user/");
    /**
     * Reset-password endpoint, built with the same helper as the other partner_sdk calls.
     */
    public static final String resetPasswordPath = httpsOpenUrl("/partner_sdk/reset_password/");
    /**
     * 修改密码接口
     */
    public static final String changePasswordPath = httpsIbUrl("/user/mobile/change_password/");
    
    /**
     * 绑定手机接口
     */
    public static final String bindMobilePath = httpsIbUrl("/user/mobile/bind_mobile/");
    public static final String unbindMobilePath = httpsIbUrl("/user/mobile/unbind_mobile/");

    /**
     * Quick-login endpoints, one fetching a key and one performing the login, both built with the
     * open-URL helper.
     */
    public static final String quickLoginKeyPath = httpsOpenUrl("/quick_login/get_key/");
    public static final String quickLoginPath = httpsOpenUrl("/quick_login/login/");
    /**
     * ID-card (real-name) verification, asked for by the user check's need_verify.
     */
    public static final String cardIdVerifyPath = httpsOpenUrl("/partner_sdk/verify_card_id/");
}
