package com.cytario.actransit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cytario.actransit.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Key-value settings of the app, in the shared preferences file named by R.string.sp_key.
 * Unset values read as "", false and 0.
 */
public class SessionManager {
    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        preferences = context.getSharedPreferences(context.getString(R.string.sp_key), Context.MODE_PRIVATE);
    }

    public String getStringValue(String key) {
        return preferences.getString(key, "");
    }

    public void setStringValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolValue(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setBooleanValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getIntValue(String key) {
        return preferences.getInt(key, 0);
    }

    public void setIntValue(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean containValue(String key) {
        return preferences.contains(key);
    }

    public void deletePreferencesForKey(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * @param json a HashMap&lt;String, String&gt; as Gson JSON
     */
    public void setHashStringValue(String key, String json) {
        setStringValue(key, json);
    }

    /**
     * @return the map stored under key, or null when there is none
     */
    public HashMap<String, String> getHashStringValue(String key) {
        return new Gson().fromJson(preferences.getString(key, null), new TypeToken<HashMap<String, String>>() {
        }.getType());
    }
}
