/*
 * Keeps one process-wide wrapper around the private "smart_shared_preferences" store and offers
 * typed reads and writes on it. Reads fall back to the caller's default, and writes are skipped,
 * when the store was never opened. Each write opens its own editor and commits at once, so the
 * value is on disk before the put returns.
 */
package com.appnext.widget.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SharedPref {

    private static final String LIB_SHARED_PREFERENCES = "smart_shared_preferences";

    private static SharedPref mInstance;

    private SharedPreferences sp;

    private SharedPref(Context context) {
        if (context != null) {
            sp = context.getSharedPreferences(LIB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }
    }

    /**
     * The context is used only on the first call. If that first context is null, sp stays null for
     * the life of the process, and every later call gets that same instance whatever context it
     * passes.
     */
    public static SharedPref getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPref(context);
        }
        return mInstance;
    }

    public void clear() {
        sp.edit().clear().commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sp != null ? sp.getBoolean(key, defaultValue) : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        return sp != null ? sp.getInt(key, defaultValue) : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        return sp != null ? sp.getLong(key, defaultValue) : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        return sp != null ? sp.getString(key, defaultValue) : defaultValue;
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return sp != null ? sp.getStringSet(key, defaultValue) : defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        if (sp != null) {
            sp.edit().putBoolean(key, value).commit();
        }
    }

    public void putInt(String key, int value) {
        if (sp != null) {
            sp.edit().putInt(key, value).commit();
        }
    }

    public void putLong(String key, long value) {
        if (sp != null) {
            sp.edit().putLong(key, value).commit();
        }
    }

    public void putString(String key, String value) {
        if (sp != null) {
            sp.edit().putString(key, value).commit();
        }
    }

    /**
     * The key is removed and the new set is put in one editor and one commit, so the stored set is
     * replaced as a whole; a null set leaves the key removed.
     */
    public void putStringSet(String key, Set<String> values) {
        if (sp != null) {
            sp.edit().remove(key).putStringSet(key, values).commit();
        }
    }

}
