package app1.sid.com.binaryclockwidget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved settings, kept in the app's SharedPreferences so that the settings screen, the
 * receiver and the widget provider read what the others wrote.
 */
class Pref {
    private final SharedPreferences preferences;

    Pref(Context context) {
        // The file name is shared by every reader; changing it loses all saved settings.
        preferences = context.getSharedPreferences("binary_clock", Context.MODE_PRIVATE);
    }

    String getSession(String key) {
        // An unset key gives "", never null.
        return preferences.getString(key, "");
    }

    int getIntegerSession(String key) {
        // An unset key gives 0, which is fully transparent.
        return preferences.getInt(key, 0);
    }

    void setSession(String key, String value) {
        // apply() updates memory at once, so a read right after in this process sees the value.
        preferences.edit().putString(key, value).apply();
    }

    void setSession(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
