package com.ss.android.game.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the play periods the recorder reports: a run of ticks in the same state (foreground or
 * background) is one period from its first to its last tick. Periods are kept in the preferences
 * "game_period" under "periods", as a JSON array of {start, end, background}.
 */
public class GamePeriodManager {

    private static GamePeriodManager instance;
    private SharedPreferences prefs;
    private JSONArray periods = new JSONArray();

    public static synchronized GamePeriodManager getInstance() {
        if (instance == null) {
            instance = new GamePeriodManager();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("game_period", Context.MODE_PRIVATE);
        try {
            // Stored text that is not valid JSON starts an empty list, which the next tick writes
            // over.
            periods = new JSONArray(prefs.getString("periods", "[]"));
        } catch (JSONException e) {
            periods = new JSONArray();
        }
    }

    /**
     * A tick in the same state as the last period extends it; a change of state starts a new one.
     */
    public synchronized void recordGamePeriod(boolean background) {
        // Ticks before init are dropped.
        if (prefs == null) {
            return;
        }
        long now = System.currentTimeMillis();
        try {
            // On an empty array, index -1 gives null, so the first tick starts a period.
            JSONObject last = periods.optJSONObject(periods.length() - 1);
            // A period without "background" counts as foreground. Foreground ticks at 0 and 10000,
            // then a background tick at 20000, give [{0, 10000, false}, {20000, 20000, true}].
            if (last != null && last.optBoolean("background") == background) {
                last.put("end", now);
            } else {
                periods.put(new JSONObject().put("start", now).put("end", now).put("background", background));
            }
        } catch (JSONException e) {
            // On failure the preferences are left unwritten.
            return;
        }
        // The whole array is rewritten on every tick. apply writes to disk in the background.
        prefs.edit().putString("periods", periods.toString()).apply();
    }
}
