/*
 * Wraps one SharedPreferences file with static typed getters and setters. The constructor stores
 * the context statically, so a SavePref has to be built before any static call, otherwise the
 * context is null. Setters use apply, which writes to disk asynchronously. Missing keys read as 0,
 * false or "DNF".
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

import android.content.Context;
import android.content.SharedPreferences;

public class SavePref {
    private static Context context;

    public SavePref(Context con)
    {
        context = con;
    }

    /* SharePrefreance */
    public static final String PREFS_NAME = "appsealegs_prefs";

    public static void setInt(String id, int val){
        // Mode 0 is Context.MODE_PRIVATE; every method opens the same named file.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(id, val);
        editor.apply();
    }

    public static void setBool(String id, boolean val){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(id, val);
        editor.apply();
    }

    public static void setStr(String id, String val){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(id, val);
        editor.apply();
    }

    public static int getInt(String id){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getInt(id, 0);
    }

    public static boolean getBool(String id){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getBoolean(id, false);
    }

    public static String getStr(String id){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(id, "DNF");
    }

}
