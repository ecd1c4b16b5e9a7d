/*
 * Extends the shared SDK app data with three login values: the last mobile number used, whether a
 * password has been set, and whether a game float button is allowed. They are loaded from and
 * saved to SharedPreferences under fixed keys through the inherited read and write hooks. The
 * float-button flag can also change from server JSON, and the setters raise the inherited
 * pendingRefresh flag.
 */
package com.ss.android.login.sdk;

import android.content.SharedPreferences;

import com.ss.android.sdk.common.SdkCommonCallbacks;
import com.ss.android.sdk.article.base.SdkAppData;

import org.json.JSONObject;

public class LoginAppData
  extends SdkAppData
{
  private String lastLoginMobile = "";
  private int hasSetPassword = 0;
  private int allowGameFloatBtn;
  
  public static LoginAppData getLoginInstance()
  {
    // A null or differently typed inherited instance fails the instanceof check, so callers get an
    // exception rather than null.
    if ((instance instanceof LoginAppData)) {
      return (LoginAppData)instance;
    }
    throw new IllegalStateException("AppData not init or invalid");
  }
  
  public LoginAppData(SdkCommonCallbacks callbacks)
  {
    super(callbacks);
  }
  
  @Override
  protected void readPreferences(SharedPreferences preferences)
  {
    super.readPreferences(preferences);
    this.lastLoginMobile = preferences.getString("last_login_mobile", "");
    this.hasSetPassword = preferences.getInt("has_set_password", 0);
    this.allowGameFloatBtn = preferences.getInt("key_allow_game_float_btn", 1);
  }
  
  @Override
  protected void writePreferences(SharedPreferences.Editor editor)
  {
    super.writePreferences(editor);
    editor.putString("last_login_mobile", this.lastLoginMobile);
    editor.putInt("has_set_password", this.hasSetPassword);
    editor.putInt("key_allow_game_float_btn", this.allowGameFloatBtn);
  }
  
  @Override
  protected boolean updateFromJson(JSONObject json)
  {
    boolean changed = super.updateFromJson(json);
    int value = json.optInt("key_allow_game_float_btn", 1);
    // Negative values are ignored, and a missing key reads as 1, so a stored 0 flips back to 1 and
    // reports a change.
    if ((value >= 0L) && (value != this.allowGameFloatBtn))
    {
      this.allowGameFloatBtn = value;
      changed = true;
    }
    return changed;
  }
  
  public String getLastLoginMobile()
  {
    return this.lastLoginMobile;
  }
  
  public void setLastLoginMobile(String mobile)
  {
    this.lastLoginMobile = mobile;
    this.pendingRefresh = true;
  }
  
  public void markPasswordSet()
  {
    this.hasSetPassword = 1;
    this.pendingRefresh = true;
  }
  
  public boolean hasPassword()
  {
    return this.hasSetPassword > 0;
  }
  
  public boolean isGameFloatBtnAllowed()
  {
    return this.allowGameFloatBtn > 0;
  }
}
