/*
 * Robolectric tests drive ThemeApplyActivity through its public fields, view clicks and
 * broadcasts. Each test opens the screen with a ThemeData extra, as the theme list would, and
 * idles the main looper so posted work runs. It then checks views, ThemePrefs entries, recorded
 * broadcasts and the shadow wallpaper. Work that runs on background threads, such as setting a
 * file theme's wallpaper or loading a preview from a URL, is polled for with await. Delayed
 * main-thread work is reached by advancing the looper clock with idleFor.
 */
package com.welrovan.theme.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import config.AppConfig;
import launcher.launcher.note.R;
import model.ThemeData;
import prefs.ThemePrefs;
import utils.ThemeFiles;
import widget.PlaceholderDrawable;

@RunWith(RobolectricTestRunner.class)
public class ThemeApplyActivityTest {
    /**
     * The app's own package name: the sent broadcasts are addressed to it, and themes with this
     * package are treated as the app's own.
     */
    private static final String OWN = "launcher.launcher.note";

    /**
     * A package theme with no id, no like counts and no file flag; tests set other fields as each
     * case needs.
     */
    private static ThemeData theme(String themePackage, String name) {
        ThemeData data = new ThemeData();
        data.themePackage = themePackage;
        data.themeName = name;
        return data;
    }

    /**
     * Same as theme, but flagged isFileTheme; the tests expect such a theme to be applied from a
     * folder named after themeName.
     */
    private static ThemeData fileTheme(String themePackage, String name) {
        ThemeData data = theme(themePackage, name);
        data.isFileTheme = true;
        return data;
    }

    /**
     * mkdirs creates the theme folder first; Files.copy throws if the target already exists, so
     * within a test each folder gets one copy.
     */
    private static void putWallpaper(File folder) throws IOException {
        folder.mkdirs();
        Files.copy(Paths.get("src/main/res/drawable/theme_preview_gn8.png"), new File(folder, "wallpaper.jpg").toPath());
    }

    /** Opens the screen as the theme list does. */
    private static ThemeApplyActivity open(ThemeData data, boolean colorWallpaper) {
        // Position 3 comes back in the apply and uninstall broadcasts, which lets the tests tell
        // it apart from the default of 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeApplyActivity.class)
                .putExtra("theme_data", data).putExtra("position", 3).putExtra("extra_color_wallpaper", colorWallpaper);
        // setup takes the activity through create, start, resume and visible, so the first layout
        // pass has happened.
        ThemeApplyActivity activity = Robolectric.buildActivity(ThemeApplyActivity.class, intent).setup().get();
        // Idling runs whatever was posted to the main looper during setup, such as the runnable
        // that sets layoutReady.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * performClick runs the listener at once; the idle then drains anything that listener posted
     * to the main looper.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric records every broadcast the application sends; this keeps the ones with the
     * given action, in the order they were sent.
     */
    private static List<Intent> broadcasts(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    /**
     * The system wallpaper held by the shadow; it is null until something has set it.
     */
    private static Bitmap wallpaper() {
        return shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s), and idles the main looper on each pass so
     * results posted back from background threads are delivered. The last assert fails the test if
     * the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Robolectric records which resource id a drawable was made from, which lets the tests check
     * which bundled image is shown.
     */
    private static int resIdOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void opensScreenForTheme() {
        ThemeData data = theme("com.example.ocean", "Ocean");
        // With no themeId, the shown count comes from localLikeNum, so 7 is expected below.
        data.localLikeNum = 7;
        ThemeApplyActivity activity = open(data, false);

        assertEquals("Ocean", text(activity, R.id.wallpaper_each_category_title_text));
        assertEquals("Ocean", text(activity, R.id.theme_name));
        // A third-party package theme shows the delete icon; the delete test below shows such a
        // theme can be uninstalled.
        assertEquals(View.VISIBLE, activity.deleteIcon.getVisibility());
        assertEquals("7", text(activity, R.id.theme_like_num));
        assertEquals(R.drawable.ic_love, resIdOf(activity.loveIcon.getDrawable()));
        assertEquals(View.GONE, activity.findViewById(R.id.color_wallpaper_container).getVisibility());
        // 470 px high: (470 - 74 - 48) * 0.52 = 180 wide, 180 + 14 by 40 + 180 * 1.7778
        assertTrue(activity.layoutReady);
        assertEquals(194, activity.previewImage.getLayoutParams().width);
        assertEquals(360, activity.previewImage.getLayoutParams().height);

        // At 870 px, (870 - 74 - 48) * 0.52 = 388.96, cut to 388, and 388 + 14 = 402 wide. The
        // height is 40 + 388 * 1.7778 = 729.8, cut to 729.
        AppConfig.screenHeight = 870;
        try {
            // A global layout dispatched after layoutReady makes the screen size the preview again
            // from the new screen height.
            activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnGlobalLayout();
            assertEquals(402, activity.previewImage.getLayoutParams().width);
            assertEquals(729, activity.previewImage.getLayoutParams().height);
        } finally {
            // Puts back the 470 that the other tests' expected sizes are worked out from; the
            // finally runs even when an assert fails.
            AppConfig.screenHeight = 470;
        }
    }

    @Test
    public void deleteIconLikeCountAndColorWallpaperFollowTheirRules() {
        // The app's own theme keeps the icon's space but hides it (INVISIBLE), while the built-in
        // O theme drops it from the layout (GONE).
        assertEquals(View.INVISIBLE, open(theme(OWN, "Own"), false).deleteIcon.getVisibility());
        assertEquals(View.GONE, open(theme("com.oro.launcher.o", "O"), false).deleteIcon.getVisibility());

        // extra_color_wallpaper set to true swaps the picture container for the color wallpaper
        // container.
        ThemeApplyActivity colorWallpaper = open(theme("com.example.color", "Color"), true);
        assertEquals(View.VISIBLE, colorWallpaper.findViewById(R.id.color_wallpaper_container).getVisibility());
        assertEquals(View.GONE, colorWallpaper.findViewById(R.id.theme_pic_container).getVisibility());

        // a stored count more than one above the theme's own is reset; themes with an id go by name
        Context context = RuntimeEnvironment.getApplication();
        // A stored 40 against onlineLikeNum 12 is 28 over, so the screen shows 12 and writes 12
        // back over the 40 under the name key.
        ThemePrefs.setThemeLikeNum(context, 40, "Online");
        ThemeData online = theme("com.example.online", "Online");
        online.themeId = "17";
        online.onlineLikeNum = 12;
        assertEquals("12", text(open(online, false), R.id.theme_like_num));
        assertEquals(12, ThemePrefs.getThemeLikeNum(context, 0, "Online"));

        ThemeData noCount = theme("com.example.none", "None");
        // A local count of -1 hides the count text entirely.
        noCount.localLikeNum = -1;
        assertEquals(View.GONE, open(noCount, false).likeNumText.getVisibility());
    }

    @Test
    public void previewOfOwnThemePackageIsDecodedToPreviewSize() {
        ThemeApplyActivity activity = open(theme(OWN, "Own"), false);

        // The image is exactly 180 by 348, so it was sized to fit the preview rather than left at
        // the drawable's own size; 180 matches the preview width worked out for the 470 px screen.
        Bitmap preview = ((BitmapDrawable) activity.previewImage.getDrawable()).getBitmap();
        assertEquals(180, preview.getWidth());
        assertEquals(348, preview.getHeight());
        // FIT_XY stretches the already sized bitmap to the view.
        assertEquals(ImageView.ScaleType.FIT_XY, activity.previewImage.getScaleType());
        // The page background is backed by the very same bitmap object, so the preview image is
        // not decoded a second time for it.
        assertSame(preview, ((BitmapDrawable) activity.findViewById(R.id.download_root).getBackground()).getBitmap());
    }

    @Test
    public void installedPackageWithoutPreviewShowsItsIconOnBgColor() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.iconic";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        Context context = RuntimeEnvironment.getApplication();
        // Registers an installed package with the shadow package manager; the package has no
        // bundled preview, so the screen falls back to its icon.
        shadowOf(context.getPackageManager()).installPackage(info);
        Drawable icon = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888));
        // assertSame below checks that the screen shows this exact icon drawable, not a copy.
        shadowOf(context.getPackageManager()).setUnbadgedApplicationIcon(info.packageName, icon);

        ThemeApplyActivity activity = open(theme(info.packageName, "Iconic"), false);

        assertSame(icon, activity.previewImage.getDrawable());
        // CENTER_INSIDE keeps the small icon at its own size rather than stretching it like a
        // preview.
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, activity.previewImage.getScaleType());
        Bitmap page = ((BitmapDrawable) activity.findViewById(R.id.download_root).getBackground()).getBitmap();
        // The page behind the icon is a generated bitmap, and one of its pixels is compared with
        // the expected color int.
        assertEquals(200, page.getWidth());
        assertEquals(-9122305, page.getPixel(5, 5));
    }

    @Test
    public void fileThemePreviewLoadsFromUrlAfterPlaceholder() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/theme_preview_3d.png"));
        // The latch holds back the HTTP response, so the placeholder is certainly still showing
        // when it is checked.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/preview.png", exchange -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            ThemeData data = fileTheme("file.sunset", "Sunset");
            data.previewUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/preview.png";
            ThemeApplyActivity activity = open(data, false);
            // The request is still blocked here, so only the placeholder can be on screen.
            assertTrue(activity.previewImage.getDrawable() instanceof PlaceholderDrawable);

            // Releasing the latch lets the server answer; await then polls until the loaded bitmap
            // replaces the placeholder.
            release.countDown();
            await(() -> activity.previewImage.getDrawable() instanceof BitmapDrawable);
            Bitmap loaded = ((BitmapDrawable) activity.previewImage.getDrawable()).getBitmap();
            // The loaded image also becomes the page background, as the same bitmap object.
            assertSame(loaded, ((BitmapDrawable) activity.findViewById(R.id.download_root).getBackground()).getBitmap());
        } finally {
            // stop(0) shuts the server down at once, even after a failed assert.
            server.stop(0);
        }
    }

    @Test
    public void builtInThemesShowTheirBundledPreview() {
        ThemeData o = fileTheme("com.oro.launcher.o", "O");
        ThemeApplyActivity activity = open(o, false);
        // The O theme shows a preview image bundled with the app, identified by its resource id,
        // and the same bitmap backs the page background.
        assertEquals(R.drawable.theme_preview_android_o, resIdOf(activity.previewImage.getDrawable()));
        assertSame(((BitmapDrawable) activity.previewImage.getDrawable()).getBitmap(),
                ((BitmapDrawable) activity.findViewById(R.id.download_root).getBackground()).getBitmap());

        // names built from the app's package are matched after the switch
        ThemeData sy = fileTheme(OWN + ".sy", "Sy");
        assertEquals(R.drawable.theme_preview_sy, resIdOf(open(sy, false).previewImage.getDrawable()));
    }

    @Test
    public void likeIsStoredUnderThemeKeyAndSurvivesReopening() {
        ThemeData data = theme("com.example.likes", "Likes");
        data.localLikeNum = 5;
        ThemeApplyActivity activity = open(data, false);

        // Liking moves the count from 5 to 6, switches to the selected heart and marks themeData
        // as liked.
        click(activity, R.id.theme_like);
        assertEquals("6", text(activity, R.id.theme_like_num));
        assertEquals(R.drawable.ic_love_selected, resIdOf(activity.loveIcon.getDrawable()));
        assertTrue(activity.themeData.isLiked);

        // A new screen for the same theme shows 6 and liked, because both are read back from
        // ThemePrefs under the package key rather than taken from the extra.
        ThemeApplyActivity reopened = open(data, false);
        assertEquals("6", text(reopened, R.id.theme_like_num));
        assertEquals(R.drawable.ic_love_selected, resIdOf(reopened.loveIcon.getDrawable()));

        click(reopened, R.id.theme_like);
        assertEquals("5", text(reopened, R.id.theme_like_num));
        assertEquals(R.drawable.ic_love, resIdOf(reopened.loveIcon.getDrawable()));
        // The unlike is stored as well, under the package, since this theme has no id.
        assertFalse(ThemePrefs.getThemeIsLike(reopened, "com.example.likes"));

        // a theme with an id is stored under its name
        ThemeData online = theme("com.example.online", "Online Like");
        online.themeId = "9";
        online.onlineLikeNum = 2;
        click(open(online, false), R.id.theme_like);
        // onlineLikeNum 2 plus the new like gives 3, and both the count and the state sit under
        // the name key.
        assertEquals(3, ThemePrefs.getThemeLikeNum(reopened, 0, "Online Like"));
        assertTrue(ThemePrefs.getThemeIsLike(reopened, "Online Like"));
    }

    @Test
    public void applyingThemePackageSetsWallpaperThenBroadcasts() {
        // with the wallpaper box unticked, only the broadcast is sent
        ThemeApplyActivity unticked = open(theme(OWN, "Own"), false);
        ((CheckBox) unticked.findViewById(R.id.apply_wallpaper)).setChecked(false);
        click(unticked, R.id.theme_download_button);
        // idleFor moves the paused main looper's clock forward, running posts that fall due within
        // 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(wallpaper());
        assertEquals(1, broadcasts(OWN + ".ACTION_APPLY_THEME").size());
        // Clearing the record keeps this broadcast out of the counts taken later in the test.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        ThemeApplyActivity activity = open(theme(OWN, "Own"), false);

        click(activity, R.id.theme_download_button);
        // The applying dialog is showing as soon as the click returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Applying theme…", ((TextView) dialog.findViewById(R.id.applying_message)).getText().toString());

        // At 100 ms the wallpaper is already set but the apply broadcast has not gone out yet. By
        // 600 ms it has, so it is sent after a delay that follows the wallpaper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(wallpaper());
        assertTrue(broadcasts(OWN + ".ACTION_APPLY_THEME").isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<Intent> sent = broadcasts(OWN + ".ACTION_APPLY_THEME");
        assertEquals(1, sent.size());
        // The broadcast is addressed to the app's own package and carries the theme's package, its
        // name and list position 3.
        assertEquals(OWN, sent.get(0).getPackage());
        assertEquals(OWN, sent.get(0).getStringExtra("EXTRA_THEME_PKG"));
        assertEquals("Own", sent.get(0).getStringExtra("EXTRA_THEME_NAME"));
        assertEquals(3, sent.get(0).getIntExtra("position", 0));
        // The theme is marked as applied on the screen's copy of the data.
        assertTrue(activity.themeData.isApplied);

        // applying the applied theme again is sent again, so its finish broadcast closes the dialog
        click(activity, R.id.theme_download_button);
        // Two in total means the repeat apply sent its own broadcast, on top of the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(2, broadcasts(OWN + ".ACTION_APPLY_THEME").size());
    }

    @Test
    public void applyingFileThemeStoresItAndSetsItsWallpaperOffTheMainThread() throws Exception {
        ThemeData data = fileTheme("file.forest", "Forest");
        ThemeApplyActivity activity = open(data, false);
        // The wallpaper file is placed after the screen opens but before the click, under
        // themesDir plus the theme name.
        putWallpaper(new File(ThemeFiles.themesDir + "Forest"));

        click(activity, R.id.theme_download_button);
        // isApplied and the stored package name are both set before the click returns, without
        // waiting for the wallpaper.
        assertTrue(activity.themeData.isApplied);
        assertEquals("file.forest", activity.getSharedPreferences("theme_prefs", 0).getString("theme_package_name", null));
        // A file theme sends its file name in the apply broadcast, and also sends an accent update
        // broadcast that carries the package.
        assertEquals("Forest", broadcasts(OWN + ".ACTION_APPLY_THEME").get(0).getStringExtra("EXTRA_THEME_FILE_NAME"));
        assertEquals("file.forest", broadcasts(OWN + ".ACTION_UPDATE_ACCENT").get(0).getStringExtra("EXTRA_THEME_PKG"));
        // The file wallpaper is set on a background thread, so it is polled for rather than read
        // at once.
        await(() -> wallpaper() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Unlike the package theme above, a second click on an applied file theme shows no new
        // dialog and sends no second broadcast.
        click(activity, R.id.theme_download_button);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(1, broadcasts(OWN + ".ACTION_APPLY_THEME").size());
    }

    @Test
    public void fileThemeWallpaperFollowsBoxFallbackFolderAndReportsFailure() throws Exception {
        ThemeData unticked = fileTheme("file.plain", "Plain");
        ThemeApplyActivity activity = open(unticked, false);
        putWallpaper(new File(ThemeFiles.themesDir + "Plain"));
        ((CheckBox) activity.findViewById(R.id.apply_wallpaper)).setChecked(false);
        click(activity, R.id.theme_download_button);
        // The sleep, with no idling, gives any background task time to run; the wallpaper still
        // being null shows that none was set.
        Thread.sleep(300);
        assertNull(wallpaper());

        ThemeData broken = fileTheme("file.broken", "Broken");
        ThemeApplyActivity brokenActivity = open(broken, false);
        // A directory named wallpaper.jpg makes the file open throw on the background thread. The
        // error callback then logs it with its throwable under the ThemeApplyActivity tag.
        new File(ThemeFiles.themesDir + "Broken/wallpaper.jpg").mkdirs();
        click(brokenActivity, R.id.theme_download_button);
        await(() -> ShadowLog.getLogsForTag("ThemeApplyActivity").stream().anyMatch(log -> log.throwable != null));

        ThemeData external = fileTheme("file.stored", "Stored");
        ThemeApplyActivity externalActivity = open(external, false);
        // No copy is placed under themesDir, only under .ThemePlay/Stored in external storage, so
        // the wallpaper can only come from that fallback folder.
        putWallpaper(new File(android.os.Environment.getExternalStorageDirectory(), ".ThemePlay/Stored"));
        click(externalActivity, R.id.theme_download_button);
        await(() -> wallpaper() != null);
    }

    @Test
    public void finishBroadcastClosesDialogAndToastsOnce() {
        ThemeData data = fileTheme("file.night", "Night");
        ThemeApplyActivity activity = open(data, false);
        click(activity, R.id.theme_download_button);
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Back sent to the activity while a theme is being applied leaves it open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // only a broadcast addressed to the app closes the dialog
        activity.sendBroadcast(new Intent(OWN + "_THEME_APPLY_FINISH_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        // Two addressed finish broadcasts close the dialog but show one toast, so a finish
        // arriving after the first adds nothing.
        for (int i = 0; i < 2; i++) {
            activity.sendBroadcast(new Intent(OWN + "_THEME_APPLY_FINISH_ACTION").setPackage(OWN));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
        assertEquals("Theme applied, go back to desktop to use", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void deleteSendsUninstallAndCloses() {
        ThemeApplyActivity activity = open(theme("com.example.old", "Old"), false);
        click(activity, R.id.delete);
        // The uninstall request goes to the app as a broadcast carrying the position, package and
        // name, and the screen then closes.
        Intent sent = broadcasts("uninstall_theme").get(0);
        assertEquals(OWN, sent.getPackage());
        assertEquals(3, sent.getIntExtra("uninstall_position", 0));
        assertEquals("com.example.old", sent.getStringExtra("uninstall_pkg"));
        assertEquals("Old", sent.getStringExtra("uninstall_name"));
        assertTrue(activity.isFinishing());

        // The app's own theme can't be deleted this way: the uninstall count stays at 1 from the
        // first part, and the screen stays open.
        ThemeApplyActivity own = open(theme(OWN, "Own"), false);
        click(own, R.id.delete);
        assertEquals(1, broadcasts("uninstall_theme").size());
        assertFalse(own.isFinishing());
    }

    /**
     * Clicks the shape button, takes the picker that was started for a result, and feeds back an
     * OK result with the shape and the fill-all flag, as the picker would.
     */
    private static ShadowActivity.IntentForResult pickShape(ThemeApplyActivity activity, String shape) {
        click(activity, R.id.theme_change_iconshape);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent().putExtra("EXTRA_THEME_ICONSHAPE", shape).putExtra("EXTRA_THEME_ICONSHAPE_FILL_ALL", true);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        return picker;
    }

    @Test
    public void pickedIconShapeIsSentWithNextApply() {
        ThemeApplyActivity activity = open(theme(OWN, "Own"), false);
        ShadowActivity.IntentForResult picker = pickShape(activity, "teardrop");
        assertEquals(OWN + ".ACTION_CHANGE_ICON_SHAPE", picker.intent.getAction());
        assertEquals(414, picker.requestCode);

        click(activity, R.id.theme_download_button);
        // 600 ms covers the delay before the apply broadcast that the apply test above measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent sent = broadcasts(OWN + ".ACTION_APPLY_THEME").get(0);
        // The shape and fill-all flag from the picker ride along on the apply broadcast.
        assertEquals("teardrop", sent.getStringExtra("EXTRA_THEME_ICONSHAPE"));
        assertTrue(sent.getBooleanExtra("EXTRA_THEME_ICONSHAPE_FILL_ALL", false));
    }

    @Test
    public void leavingWithUnappliedShapeAsksOnce() {
        ThemeApplyActivity plain = open(theme("com.example.plain", "Plain"), false);
        // With no shape picked, the close icon finishes the screen straight away.
        click(plain, R.id.finish_icon);
        assertTrue(plain.isFinishing());

        ThemeApplyActivity cancelled = open(theme("com.example.round", "Round"), false);
        pickShape(cancelled, "round");
        // With a picked shape not yet applied, Back shows the confirm dialog instead of finishing.
        cancelled.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Stay only dismisses the dialog, and the screen stays open.
        assertFalse(confirm.isShowing());
        assertFalse(cancelled.isFinishing());
        cancelled.onBackPressed();
        // A second Back after stay finishes without asking again.
        assertTrue(cancelled.isFinishing());

        ThemeApplyActivity confirmed = open(theme("com.example.square", "Square"), false);
        pickShape(confirmed, "square");
        click(confirmed, R.id.finish_icon);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Leave finishes the screen.
        assertTrue(confirmed.isFinishing());

        // an applied theme's current shape comes from the launcher's settings: picking it again is no change
        RuntimeEnvironment.getApplication().getSharedPreferences(OWN + "_preferences", 0).edit().putString("internal_icon_shape", "square").commit();
        ThemeData applied = theme("com.example.square", "Square");
        applied.isApplied = true;
        ThemeApplyActivity same = open(applied, false);
        pickShape(same, "square");
        same.onBackPressed();
        // Picking square when square is already the applied theme's shape counts as no change, so
        // Back finishes without a dialog.
        assertTrue(same.isFinishing());
    }
}
