package com.welrovan.theme.store;

import android.util.Log;

import task.AsyncTaskRunner;

/**
 * Reports a theme wallpaper that could not be set.
 */
public class WallpaperErrorCallback implements AsyncTaskRunner.ErrorCallback {
    @Override
    public void onError(Throwable error) {
        Log.e("ThemeApplyActivity", "Theme wallpaper not set", error);
    }
}
