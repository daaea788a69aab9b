package config;

import android.content.Context;

public class AppConfig {
    /**
     * Screen height in pixels, 0 until init runs.
     */
    public static int screenHeight;

    public static void init(Context context) {
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }
}
