package settings;

import android.content.Context;

/**
 * Reads the launcher's settings, which live in the app's default preferences.
 */
public class SharedPrefsHelper {
    private final Context context;

    private SharedPrefsHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A light handle on the app's context, made on each call.
     */
    public static SharedPrefsHelper getInstance(Context context) {
        return new SharedPrefsHelper(context);
    }

    public static String getPrefsName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    public String getString(String prefsName, String key, String defaultValue) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
