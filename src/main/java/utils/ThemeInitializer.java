package utils;

import android.os.Environment;

public class ThemeInitializer {
    /**
     * Sets the folder that downloaded theme files are kept in, when it is not set yet.
     */
    public static void init() {
        if (ThemeFiles.themesDir == null)
            ThemeFiles.themesDir = Environment.getExternalStorageDirectory().getPath() + "/.ThemePlay/themes/";
    }
}
