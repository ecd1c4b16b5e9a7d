/*
 * Drives login and logout on top of SessionManager. login() remembers the activity and wraps the
 * caller's callback, then either re-checks an existing session or opens MobileActivity. Screen
 * results come back through handleActivityResult, and session events arrive through
 * notifyLoginListeners, where this object registers itself as a listener. Those events lead to
 * ID-card verification (request 8), password setup (request 6) or straight to success, and they
 * deliver logout results to a LogoutCallback. addParams signs each outgoing request with HMAC-SHA1
 * over a sorted parameter string when an app secret is set.
 */
package com.ss.android.login.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.ss.android.download.util.HashUtils;
import com.ss.android.download.util.Logger;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.ToastUtils;
import com.ss.android.login.sdk.session.LogoutListener;
import com.ss.android.login.sdk.session.SessionManager;
import com.ss.android.login.sdk.activity.LoginFormHelper;
import com.ss.android.login.sdk.activity.MobileActivity;
import com.ss.android.sdk.SdkType;
import com.ss.android.sdk.article.base.AbsSdk;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.download.AppUtil;
import com.ss.android.sdk.common.applog.AppLog;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;

public abstract class LoginSdkBase
  extends AbsSdk
  implements LogoutListener
{
  /**
   * 记录登录时使用的callback
   */
  private StatusCallback loginCallback;
  /**
   * 记录登录时使用的弱引用的callback
   */
  private WeakReference<StatusCallback> loginCallbackRef;
  /**
   * 记录登录时使用的activity
   */
  private WeakReference<Activity> activityRef = null;
  /**
   * Created lazily on first show and reused afterwards, so it stays tied to the activity that was
   * current at that moment.
   */
  private ProgressDialog progressDialog;
  private LogoutCallback logoutCallback;
  /**
   * Set by each logout() call and read when the logout result event arrives.
   */
  private boolean showLogoutToast;
  private static LoginSdkBase instance = null;
  
  public static void setInstance(LoginSdkBase sdk)
  {
    instance = sdk;
  }
  
  public static LoginSdkBase getInstance()
  {
    return instance;
  }
  
  @Override
  protected void init(Context context)
  {
    super.init(context);
    SessionManager.init(context);
    SessionManager.getInstance().loadState(context);
  }
  
  protected LoginSdkBase(Context context, String appKey, String appSecret)
  {
    super(context, appKey, appSecret, SdkType.NEWS);
  }
  
  protected LoginSdkBase(Context context, String appKey, String appSecret, SdkType sdkType)
  {
    super(context, appKey, appSecret, sdkType);
  }
  
  @Override
  public void addParams(List<BasicNameValuePair> params, boolean isPost)
  {
    super.addParams(params, isPost);
    
    // With no secret, requests go out without a timestamp or sign.
    String secret = getAppSecret();
    if (!StringUtils.isEmpty(secret)) {
      try
      {
        long timestamp = System.currentTimeMillis();
        String method = isPost ? "post" : "get";
        
        // TreeMap keeps the keys in natural order, so the joined string is always ordered
        // client_key, magic, signature_method, timestamp, version, e.g.
        // client_key=K&magic=M&signature_method=HMAC-SHA1&timestamp=T&version=1.0.
        TreeMap signParams = new TreeMap();
        signParams.put("client_key", getAppKey());
        signParams.put("signature_method", "HMAC-SHA1");
        signParams.put("timestamp", String.valueOf(timestamp));
        signParams.put("version", "1.0");
        signParams.put("magic", "YOUR_SIGN_MAGIC");
        
        // 按键名排序拼接成 key=value&key=value
        StringBuilder builder = new StringBuilder();
        // i counts the entries written, so the separator goes between pairs but not after the last
        // one.
        int i = 0;
        for (Object entry : signParams.entrySet())
        {
          builder.append((String)((Map.Entry)entry).getKey()).append("=").append((String)((Map.Entry)entry).getValue());
          i++;
          if (i != signParams.size()) {
            builder.append("&");
          }
        }
        if (Logger.isDebugEnabled()) {
          Logger.debug("AdsSdk", URLEncoder.encode(builder.toString(), "utf-8"));
        }
        // The base string is the lowercase method, then '&', then the URL-encoded pair string, in
        // which '=' becomes %3D and '&' becomes %26, e.g. post&client_key%3DK%26magic%3DM...
        String baseString = String.format("%s&%s", new Object[] { method, URLEncoder.encode(builder.toString(), "utf-8") });
        if (Logger.isDebugEnabled())
        {
          Logger.debug("AdsSdk", baseString);
          Logger.debug("AdsSdk", Base64.encodeToString(HashUtils.hmacSha1(baseString, secret), 0));
        }
        // Base64 with flag 0 can insert newlines, which are stripped so the sign is a single-line
        // parameter value.
        String sign = Base64.encodeToString(HashUtils.hmacSha1(baseString, secret), 0).replace("\n", "");
        // Only timestamp and sign are appended here, and the timestamp is the same value that went
        // into the signed string.
        params.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
        params.add(new BasicNameValuePair("sign", sign));
      }
      catch (Throwable t)
      {
        // Any failure leaves the request without a timestamp or sign instead of stopping it.
        t.printStackTrace();
      }
    }
  }
  
  /**
   * Hook run after a login success has been passed to the caller; it does nothing by default.
   */
  protected void onLoginSucceeded(Activity activity) {}
  
  protected ProgressDialog showProgressDialog()
  {
    // Without a live activity no dialog can be shown, so callers get null.
    if ((this.activityRef == null) || (this.activityRef.get() == null)) {
      return null;
    }
    try
    {
      if (this.progressDialog == null)
      {
        this.progressDialog = AppUtil.createProgressDialog(this.activityRef.get(), SdkAppData.getInstance().isNightMode());
        this.progressDialog.setCanceledOnTouchOutside(false);
      }
      if (!this.progressDialog.isShowing())
      {
        this.progressDialog.show();
        // Set after show() so the custom layout replaces the one the dialog builds when first
        // shown.
        this.progressDialog.setContentView(ResourceFinder.getInstance().getIdentifier("layout", "progress_dialog_layout"));
      }
    }
    catch (Throwable ignored) {}
    // Exceptions are swallowed, so the returned dialog may not be showing.
    return this.progressDialog;
  }
  
  protected void dismissProgressDialog()
  {
    try
    {
      if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
        this.progressDialog.dismiss();
      }
    }
    catch (Throwable ignored) {}
  }
  
  public boolean isLoggedIn()
  {
    return SessionManager.getInstance().isLoggedIn();
  }
  
  public void logout(LogoutCallback callback, boolean showToast)
  {
    SessionManager sessionManager = SessionManager.getInstance();
    this.logoutCallback = callback;
    this.showLogoutToast = showToast;
    sessionManager.addLoginListener(this);
    // The outcome arrives later in notifyLoginListeners as event 1017 or 1018.
    sessionManager.logoutAsync();
  }
  
  public void login(final Activity activity, int requestCode, final StatusCallback callback)
  {
    if (Logger.isDebugEnabled()) {
      Logger.debug("record_response", "account request login, act:" + activity + " requestCode:" + requestCode + " callback:" + callback);
    }
    // A null activity returns without calling the callback.
    if (activity == null) {
      return;
    }
    this.activityRef = new WeakReference(activity);
    // With a null callback the previous wrapper and its reference are kept, which is how
    // restartLogin reuses the first caller's callback.
    if (callback != null)
    {
      this.loginCallback = new StatusCallback()
      {
        @Override
        public void onSuccess(String token, long uid)
        {
          if (Logger.isDebugEnabled()) {
            Logger.debug("record_response", "account response login, successful, uid:" + uid);
          }
          callback.onSuccess(token, uid);
          LoginSdkBase.this.onLoginSucceeded(activity);
        }
        
        @Override
        public void onException(Exception e)
        {
          if (Logger.isDebugEnabled()) {
            Logger.debug("record_response", "account response login, Exception:" + e.toString());
          }
          callback.onException(e);
        }
      };
      // The weak reference points at the wrapper held strongly in loginCallback, so it stays set
      // until the next login with a callback; the other methods test it before reporting anything.
      this.loginCallbackRef = new WeakReference(this.loginCallback);
    }
    SessionManager sessionManager = SessionManager.getInstance();
    if (sessionManager.isLoggedIn())
    {
      // An existing session is still checked; the answer comes back as event 1053 or 1054 and
      // decides whether verification or password setup is needed.
      showProgressDialog();
      sessionManager.addLoginListener(this);
      sessionManager.checkSafePasswordAsync();
    }
    else if (AppUtil.hasSimCard(activity.getApplicationContext()))
    {
      // New logins open the mobile login screen, in its SIM variant when a SIM card is present,
      // with the result expected in handleActivityResult.
      MobileActivity.startSimLogin(activity, requestCode);
    }
    else
    {
      MobileActivity.startLogin(activity, requestCode);
    }
  }
  
  public void handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Without a pending login callback, results are ignored.
    if ((this.loginCallbackRef == null) || (this.loginCallbackRef.get() == null)) {
      return;
    }
    // Request code 8 is the one used when ID-card verification is started in notifyLoginListeners.
    if (requestCode == 8)
    {
      if (resultCode == LoginFormHelper.CardIdVerifyFragment.resultSuccess) {
        notifyLoginSuccess();
      } else {
        ToastUtils.showToast(this.contextRef.get(), "认证失败，请重新登录认证");
        AppLog.onEvent(this.contextRef.get(), "umeng", "GameLoginSDK", "card_id_verify_fail", 0L, 0L, true, null);
        if ((this.loginCallbackRef != null) && (this.loginCallbackRef.get() != null)) {
          this.loginCallbackRef.get().onException(new Exception("certification exception"));
        }
        // 认证失败后登出并重新发起登录
        logout(new LogoutCallback()
        {
          @Override
          public void onSuccess(boolean success)
          {
            // After a failed verification the session is logged out without a toast, and login
            // restarts whatever the logout outcome.
            LoginSdkBase.this.restartLogin();
          }
        }, false);
      }
      return;
    }
    // Other request codes are not told apart: any result carrying both extras counts as a finished
    // login, and a result without them triggers no callback.
    if ((data != null) && (data.hasExtra("access_token")) && (data.hasExtra("uid")))
    {
      String token = data.getStringExtra("access_token");
      long uid = data.getLongExtra("uid", 0L);
      // An empty token or a non-positive uid, e.g. the default 0 when the extra holds no long, is
      // reported as an inner exception.
      if ((TextUtils.isEmpty(token)) || (uid <= 0L)) {
        if ((this.loginCallbackRef != null) && (this.loginCallbackRef.get() != null)) {
          this.loginCallbackRef.get().onException(new Exception("inner exception"));
        }
      } else {
        SessionManager sessionManager = SessionManager.getInstance();
        showProgressDialog();
        sessionManager.addLoginListener(this);
        // A valid result does not report success directly; the safe-password check runs, so
        // verification and password setup apply the same way as for an existing session.
        sessionManager.checkSafePasswordAsync();
      }
    }
  }
  
  public void notifyLoginSuccess()
  {
    SessionManager sessionManager = SessionManager.getInstance();
    if ((this.loginCallbackRef != null) && (this.loginCallbackRef.get() != null)) {
      // Token and uid are read from SessionManager at this moment rather than from the activity
      // result.
      this.loginCallback.onSuccess(sessionManager.getAccessToken(), sessionManager.getUserId());
    }
  }
  
  public void restartLogin()
  {
    if ((this.activityRef == null) || (this.activityRef.get() == null)) {
      return;
    }
    // Request code 2 and a null callback keep the earlier callback wrapper, so the original caller
    // still gets the result.
    login(this.activityRef.get(), 2, null);
  }
  
  @Override
  protected void configure(SdkType sdkType, Map<String, Integer> resIds)
  {
    super.configure(sdkType, resIds);
    // Only NEWS and ESSAY add their own string ids; other types keep what the base configure put
    // in the map.
    if ((sdkType == null) || (resIds == null)) {
      return;
    }
    switch (sdkType)
    {
    case NEWS: 
      resIds.put("sdk_name", ResourceFinder.getInstance().getIdentifier("string", "news_sdk_name"));
      resIds.put("user_agreement", ResourceFinder.getInstance().getIdentifier("string", "news_user_agreement"));
      resIds.put("login_toutiao", ResourceFinder.getInstance().getIdentifier("string", "news_login_toutiao"));
      resIds.put("user_agreement_title", ResourceFinder.getInstance().getIdentifier("string", "news_user_agreement_title"));
      resIds.put("error_user_agreement_disagree", ResourceFinder.getInstance().getIdentifier("string", "news_error_user_agreement_disagree"));
      resIds.put("login_frag_title", ResourceFinder.getInstance().getIdentifier("string", "news_login_frag_title"));
      resIds.put("login_frag_desc", ResourceFinder.getInstance().getIdentifier("string", "news_login_frag_desc"));
      resIds.put("bind_prompt2", ResourceFinder.getInstance().getIdentifier("string", "news_bind_prompt2"));
      break;
    case ESSAY: 
      resIds.put("sdk_name", ResourceFinder.getInstance().getIdentifier("string", "essay_sdk_name"));
      resIds.put("user_agreement", ResourceFinder.getInstance().getIdentifier("string", "essay_user_agreement"));
      resIds.put("login_toutiao", ResourceFinder.getInstance().getIdentifier("string", "essay_login_toutiao"));
      resIds.put("user_agreement_title", ResourceFinder.getInstance().getIdentifier("string", "essay_user_agreement_title"));
      resIds.put("error_user_agreement_disagree", ResourceFinder.getInstance().getIdentifier("string", "essay_error_user_agreement_disagree"));
      resIds.put("login_frag_title", ResourceFinder.getInstance().getIdentifier("string", "essay_login_frag_title"));
      resIds.put("login_frag_desc", ResourceFinder.getInstance().getIdentifier("string", "essay_login_frag_desc"));
      resIds.put("bind_prompt2", ResourceFinder.getInstance().getIdentifier("string", "essay_bind_prompt2"));
    }
  }
  
  protected void onLogoutSucceeded() {}
  
  @Override
  public void notifyLoginListeners(int event, boolean success, int messageResId, Map<String, String> extras)
  {
    // Dismissed for every event, including logout events that never showed it.
    dismissProgressDialog();
    try
    {
      if (event == 1053)
      {
        boolean safePassword = false;
        boolean needVerify = false;
        // Missing or non-numeric extras leave the flag false, and any value above 0 sets it.
        if ((extras != null) && (extras.containsKey("safe_password")))
        {
          try
          {
            int value = Integer.parseInt(extras.get("safe_password"));
            safePassword = value > 0;
          }
          catch (Throwable ignored) {}
        }
        if ((extras != null) && (extras.containsKey("need_verify")))
        {
          try
          {
            int value = Integer.parseInt(extras.get("need_verify"));
            needVerify = value > 0;
          }
          catch (Throwable ignored) {}
        }
        // Verification takes priority over password setup; e.g. need_verify=1 with safe_password=1
        // opens only the ID-card screen. Both screens need a live activity, and without one the
        // flow falls through to notifyLoginSuccess.
        if ((needVerify) && (this.activityRef != null) && (this.activityRef.get() != null)) {
          try
          {
            MobileActivity.startCardIdVerify(this.activityRef.get(), 8);
          }
          catch (Throwable ignored) {}
        } else if ((safePassword) && (!LoginAppData.getLoginInstance().hasPassword()) && (this.activityRef != null) && (this.activityRef.get() != null)) {
          // Password setup is asked for only when the server flags safe_password and no password
          // is recorded locally; if the screen cannot start, login is reported as successful
          // instead.
          try
          {
            MobileActivity.startSetPassword(this.activityRef.get(), 6);
          }
          catch (Throwable t)
          {
            notifyLoginSuccess();
          }
        } else {
          notifyLoginSuccess();
        }
      }
      else if (event == 1054)
      {
        // Event 1054 is the failed user check: an optional toast, then the login callback's
        // exception.
        if (messageResId > 0) {
          ToastUtils.showToast(this.contextRef.get(), messageResId);
        }
        if ((this.loginCallbackRef != null) && (this.loginCallbackRef.get() != null)) {
          this.loginCallbackRef.get().onException(new Exception("check user exception"));
        }
      }
    }
    catch (Exception e) {}
    try
    {
      // Event 1018 falls back to an unknown-failure message and 1017 to a success message; both
      // pass the raw success flag to the logout callback.
      if (event == 1018)
      {
        if (this.showLogoutToast)
        {
          if (messageResId > 0) {
            ToastUtils.showToast(this.contextRef.get(), messageResId);
          } else {
            ToastUtils.showToast(this.contextRef.get(), ResourceFinder.getInstance().getIdentifier("string", "ss_logout_fail_unknown"));
          }
        }
        if (this.logoutCallback != null) {
          this.logoutCallback.onSuccess(success);
        }
      }
      else if (event == 1017)
      {
        if (this.showLogoutToast)
        {
          if (messageResId > 0) {
            ToastUtils.showToast(this.contextRef.get(), messageResId);
          } else {
            ToastUtils.showToast(this.contextRef.get(), ResourceFinder.getInstance().getIdentifier("string", "ss_logout_success"));
          }
        }
        if (this.logoutCallback != null) {
          this.logoutCallback.onSuccess(success);
        }
        // Only the success event runs the subclass hook, and it runs after the callback.
        onLogoutSucceeded();
      }
    }
    catch (Exception e) {}
  }
}
