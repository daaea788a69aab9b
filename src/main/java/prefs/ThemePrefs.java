/*
 * Wraps one private SharedPreferences file. The per-theme like count and like state are stored
 * under the caller's theme key plus a fixed suffix, so one key yields two entries. Two global
 * entries record the applied theme package and that a theme change has happened.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The theme store's own preferences: like counts and states per theme key, and the applied theme.
 */
public class ThemePrefs {
    private static final String PREFS_NAME = "theme_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns defaultNum when nothing is stored under key plus the suffix, for example for a theme
     * never liked.
     */
    public static int getThemeLikeNum(Context context, int defaultNum, String key) {
        return prefs(context).getInt(key + "_like_num", defaultNum);
    }

    public static void setThemeLikeNum(Context context, int likeNum, String key) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // get right after the call sees the new count.
        prefs(context).edit().putInt(key + "_like_num", likeNum).apply();
    }

    public static boolean getThemeIsLike(Context context, String key) {
        return prefs(context).getBoolean(key + "_is_like", false);
    }

    public static void setThemeIsLike(Context context, boolean isLike, String key) {
        prefs(context).edit().putBoolean(key + "_is_like", isLike).apply();
    }

    public static void setThemePackageName(Context context, String themePackage) {
        prefs(context).edit().putString("theme_package_name", themePackage).apply();
    }

    public static void setPrefHadChangeTheme(Context context) {
        prefs(context).edit().putBoolean("pref_had_change_theme", true).apply();
    }
}
