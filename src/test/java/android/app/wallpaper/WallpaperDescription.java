/*
 * Test stand-in for the framework class of this name, which SDK 35 lacks and Robolectric's
 * wallpaper shadow names: with it, WallpaperManager loads.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
