package utils;

import java.io.File;

/**
 * The folder that downloaded theme files are kept in (ThemeInitializer sets it), and a file check.
 */
public class ThemeFiles {
    public static String themesDir;

    public static boolean exists(String path) {
        return new File(path).exists();
    }
}
