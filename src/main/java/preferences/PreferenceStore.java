/*
 * Wraps one private SharedPreferences file named after the package plus "_preferences", passing
 * reads straight through with the caller's default. Editor keeps no pending state: each put or
 * remove opens its own edit and applies it at once, so chained calls land one by one.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences; every put and remove is written through at once.
 */
public class PreferenceStore {

    private final SharedPreferences prefs;

    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public Editor edit() {
        return new Editor();
    }

    /**
     * No commit step exists. apply updates memory at once and writes to disk in the background.
     */
    public class Editor {
        public Editor putString(String key, String value) {
            prefs.edit().putString(key, value).apply();
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            prefs.edit().putBoolean(key, value).apply();
            return this;
        }

        public Editor remove(String key) {
            prefs.edit().remove(key).apply();
            return this;
        }
    }
}
