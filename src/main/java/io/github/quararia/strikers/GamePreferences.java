/*
 * Wraps the app-private SharedPreferences file named strikers with typed getters and setters for
 * the string keys declared here, and supplies per-key defaults when nothing is stored. Setters use
 * apply, so the in-memory value changes at once and the disk write happens in the background.
 */
package io.github.quararia.strikers;

import android.content.Context;
import android.content.SharedPreferences;

final class GamePreferences
{
    static final String TOUCH_LAYOUT = "touch_layout";
    /**
     * Values stored under TOUCH_LAYOUT; standard is also getString's default for that key.
     */
    static final String TOUCH_STANDARD = "standard";
    static final String TOUCH_TABLET = "tablet";
    static final String TOUCH_COMPACT = "compact";
    static final String TOUCH_OPACITY = "touch_opacity";
    static final String TOUCH_SIZE = "touch_size";
    static final String TOUCH_HAPTICS = "touch_haptics";
    static final String TOUCH_DEADZONE = "touch_deadzone";
    static final String TOUCH_ACTION_LABELS = "touch_action_labels";
    static final String SHOW_DPAD = "show_dpad";
    static final String CSTICK = "cstick";
    static final String HUD = "hud";
    static final String AUTO_LAUNCH = "auto_launch";
    static final String DRIVER = "driver";
    static final String APP_LANGUAGE = "app_language";
    static final String TEXTURE_PACK = "texture_pack";
    static final String UPDATE_CHECK = "update_check";
    static final String SETTINGS_SHORTCUT = "settings_shortcut";
    private final SharedPreferences preferences;

    GamePreferences(Context context)
    {
        preferences = context.getSharedPreferences("strikers", Context.MODE_PRIVATE);
    }

    boolean getBoolean(String key)
    {
        // Only haptics, update checks and action labels default to on; every other boolean key,
        // unknown ones included, defaults to off.
        boolean defaultValue = TOUCH_HAPTICS.equals(key) || UPDATE_CHECK.equals(key)
                || TOUCH_ACTION_LABELS.equals(key);
        return preferences.getBoolean(key, defaultValue);
    }

    int getInt(String key)
    {
        // Deadzone defaults to 8, size and opacity to 100, and any other int key to 0.
        switch (key)
        {
            case TOUCH_DEADZONE:
                return preferences.getInt(key, 8);
            case TOUCH_SIZE:
            case TOUCH_OPACITY:
                return preferences.getInt(key, 100);
            default:
                return preferences.getInt(key, 0);
        }
    }

    void setBoolean(String key, boolean value)
    {
        preferences.edit().putBoolean(key, value).apply();
    }

    void setInt(String key, int value)
    {
        preferences.edit().putInt(key, value).apply();
    }

    String getString(String key)
    {
        // An unset layout reads as standard; any other unset string key reads as the empty string.
        String defaultValue = TOUCH_LAYOUT.equals(key) ? TOUCH_STANDARD : "";
        return preferences.getString(key, defaultValue);
    }

    void setString(String key, String value)
    {
        preferences.edit().putString(key, value).apply();
    }
}
