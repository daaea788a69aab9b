/*
 * Stand-in for a file helper under the name the screen uses: a holds the folder of downloaded
 * theme files (utils.ThemeInitializer sets it), j tells whether a file exists.
 */
package com.android.billingclient.api;

import java.io.File;

public class d0_2 {
    public static String a;

    public static boolean j(String path) {
        return new File(path).exists();
    }
}
