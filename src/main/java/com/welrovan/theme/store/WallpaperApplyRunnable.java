/*
 * Streams the image file at path into WallpaperManager. A failure to open or read the file leaves
 * run as an unchecked exception, which AsyncTaskRunner hands to its error callback.
 */
package com.welrovan.theme.store;

import android.app.WallpaperManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Sets the image file at path as the wallpaper. Runs off the main thread.
 */
public class WallpaperApplyRunnable implements Runnable {
    private final ThemeApplyActivity activity;
    private final String path;

    public WallpaperApplyRunnable(ThemeApplyActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void run() {
        try (InputStream in = new FileInputStream(path)) {
            WallpaperManager.getInstance(activity).setStream(in);
        } catch (IOException e) {
            // Runnable.run may not throw checked exceptions, so the IOException is wrapped to
            // reach the caller.
            throw new UncheckedIOException(e);
        }
    }
}
