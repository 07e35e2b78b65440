/*
 * Static helpers that store and read single values by key in one private SharedPreferences file.
 * Every write opens an editor and calls commit, which writes synchronously before returning. Each
 * getter returns a fixed default when the key is absent, so callers cannot tell a missing key from
 * a stored default.
 */
package com.tallavik.android.nabu.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.tallavik.android.nabu.utilities.Logger;

import java.util.HashSet;
import java.util.Set;

public class SharedPrefHelper {

    /**
     * All helpers read and write this one preferences file.
     */
    private static String FILE_NAME = "nabu_shared_prefs";

    public static void deleteData(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.commit();
    }

    public static void saveData(Context context, String key, String data) {
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, data);
        editor.commit();
    }

    public static void saveData(Context context, String key, boolean data) {
        // Logs the key and value joined with no separator; for example key "x" with true gives
        // "xtrue".
        Logger.e("SPF save", key + data);
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, data);
        editor.commit();
    }

    public static void saveData(Context context, String key, float data) {
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(key, data);
        editor.commit();
    }

    public static void saveData(Context context, String key, int data) {
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, data);
        editor.commit();
    }

    public static void saveData(Context context, String key, long data) {
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, data);
        editor.commit();
    }

    public static void saveData(Context context, String key, Set<String> data) {
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet(key, data);
        editor.commit();
    }

    public static String getStringData(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // A missing key returns "", which looks the same as a stored empty string.
        return sharedPref.getString(key, "");
    }

    public static boolean getBooleanData(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // A missing key reads as false.
        return sharedPref.getBoolean(key, false);
    }

    public static float getFloatData(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // -1 is returned for a missing key, the same as a stored -1.
        return sharedPref.getFloat(key, -1F);
    }

    public static int getIntData(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // A missing key yields -1, so -1 is not usable as a real stored value for callers that
        // test for absence.
        return sharedPref.getInt(key, -1);
    }

    public static long getLongData(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Uses the same -1 default as the int and float getters.
        return sharedPref.getLong(key, -1L);
    }

    public static Set<String> getStringSetData(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        Set<String> set = sharedPref.getStringSet(key, null);
        // Returns a copy, because the set from getStringSet must not be modified; returns null
        // rather than an empty set when the key is absent.
        return set == null ? null : new HashSet<String>(set);
    }
}
