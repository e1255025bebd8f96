/*
 * Static read and write helpers over the application's shared preferences in SKApp.preferences.
 * Every write goes through commitEditor. It uses Editor.apply() when the runtime has it, a method
 * found once by reflection when the class loads, and otherwise the synchronous commit(). Reads
 * return the given default when the key is missing.
 */
package com.lanvilix.beingintouch.utils;

import android.content.SharedPreferences;

import com.lanvilix.beingintouch.SKApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class PrefsUtils {

    private static final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException ignored) {}
        return null;
    }

    /**
     * apply() queues the disk write asynchronously; if invoking it fails, commit() writes
     * synchronously instead.
     */
    private static void commitEditor(SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException | IllegalAccessException ignored) {
                // fall through
            }
        }
        editor.commit();
    }

    public static void saveInt(String key, int value) {
        SharedPreferences.Editor mEditor = SKApp.preferences.edit();
        mEditor.putInt(key, value);
        commitEditor(mEditor);
    }

    public static void saveString(String key, String value) {
        SharedPreferences.Editor mEditor = SKApp.preferences.edit();
        mEditor.putString(key, value);
        commitEditor(mEditor);
    }

    /**
     * Removes every key not in keyList, each with its own editor and write; for example, keys a, b
     * and c with keyList [b] leave only b.
     */
    public static void removeAllExcept(ArrayList<String> keyList) {
        Map<String,?> keys = SKApp.preferences.getAll();
        for(Map.Entry<String,?> entry : keys.entrySet()){
            if (!keyList.contains(entry.getKey())) {
                SharedPreferences.Editor mEditor = SKApp.preferences.edit();
                mEditor.remove(entry.getKey());
                commitEditor(mEditor);
            }
        }
    }

    public static boolean readBoolean(String key, boolean defaultValue) {
        return SKApp.preferences.getBoolean(key, defaultValue);

    }

    public static int readInt(String key, int defaultValue) {
        return SKApp.preferences.getInt(key, defaultValue);
    }

    public static String readString(String key, String defaultValue) {
        return SKApp.preferences.getString(key, defaultValue);
    }

    public static void saveBoolean(String key, boolean value) {

        SharedPreferences.Editor mEditor = SKApp.preferences.edit();
        mEditor.putBoolean(key, value);
        commitEditor(mEditor);
    }

}
