package utils;

import android.os.Environment;

import com.android.billingclient.api.d0_2;

public class ThemeInitializer {
    /**
     * Sets the folder that downloaded theme files are kept in, when it is not set yet.
     */
    public static void init() {
        if (d0_2.a == null)
            d0_2.a = Environment.getExternalStorageDirectory().getPath() + "/.ThemePlay/themes/";
    }
}
