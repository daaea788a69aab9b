/*
 * Plain stand-in for an ad library's window helper under the name the screen calls: it makes the
 * status bar transparent.
 */
package com.google.android.gms.internal.ads;

import android.graphics.Color;
import android.view.Window;

public class c_2 {
    public static void k(Window window) {
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
