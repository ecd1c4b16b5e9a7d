package com.ss.android.game.sdk;

import android.content.SharedPreferences;

import com.ss.android.login.sdk.LoginAppData;
import com.ss.android.sdk.common.SdkCommonCallbacks;

import org.json.JSONObject;

/**
 * Game-specific app data on top of the login data: whether the play-time recorder runs. Persisted
 * through the same read/write preference hooks as LoginAppData.
 */
public class GameAppData
  extends LoginAppData
{
  /**
   * 1 (the default) lets GameSdkManager start the play-time recorder; 0 keeps it off.
   */
  private int gameRecorderEnabled = 1;
  
  public static GameAppData getInstance()
  {
    // Throws ClassCastException when the login instance is not a GameAppData.
    return (GameAppData)LoginAppData.getLoginInstance();
  }
  
  public GameAppData(SdkCommonCallbacks callbacks)
  {
    super(callbacks);
  }
  
  @Override
  protected void readPreferences(SharedPreferences preferences)
  {
    super.readPreferences(preferences);
    this.gameRecorderEnabled = preferences.getInt("key_game_recorder_enabled", 1);
  }
  
  @Override
  protected void writePreferences(SharedPreferences.Editor editor)
  {
    super.writePreferences(editor);
    editor.putInt("key_game_recorder_enabled", this.gameRecorderEnabled);
  }
  
  @Override
  protected boolean updateFromJson(JSONObject json)
  {
    boolean changed = super.updateFromJson(json);
    // A missing key counts as 1, so JSON without it turns the recorder back on. Negative values
    // are ignored.
    int value = json.optInt("key_game_recorder_enabled", 1);
    if ((value >= 0) && (value != this.gameRecorderEnabled))
    {
      this.gameRecorderEnabled = value;
      changed = true;
    }
    return changed;
  }
  
  public boolean isRecorderEnabled()
  {
    // Any positive value enables the recorder.
    return this.gameRecorderEnabled > 0;
  }
}
