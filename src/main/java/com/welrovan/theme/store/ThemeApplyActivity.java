/*
 * Shows one theme's detail screen and applies it. onCreate reads a ThemeData from the "theme_data"
 * extra, sizes and fills a preview image, and sets up the like count, delete button and click
 * handlers. updatePreviewImage picks the picture from one of three places: the installed theme
 * package's resources, a URL loaded with Glide for file themes, or drawables bundled in this app.
 * applyTheme shows an ApplyingDialog and broadcasts an apply request confined to this app's
 * package. The receiver registered in onCreate closes that dialog when the matching
 * "_THEME_APPLY_FINISH_ACTION" broadcast arrives. An icon shape returned through onActivityResult
 * is sent with the apply request, and back or close asks for confirmation once while a chosen
 * shape differs from the stored one.
 */
package com.welrovan.theme.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.HashMap;

import config.AppConfig;
import dialog.ConfirmDialog;
import launcher.launcher.note.R;
import model.ThemeData;
import prefs.ThemePrefs;
import settings.SharedPrefsHelper;
import task.AsyncTaskRunner;
import utils.ApplyingDialog;
import utils.BitmapDecoder;
import utils.DisplayUtils;
import utils.ImageUtils;
import utils.ThemeFiles;
import utils.ThemeInitializer;
import utils.ToastUtils;
import widget.PlaceholderDrawable;

public class ThemeApplyActivity extends AppCompatActivity
        implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private TextView downloadButton;
    private TextView titleText;
    private TextView nameText;
    private LinearLayout picContainer;
    private Button changeIconShapeButton;
    private View finishIcon;
    private MaterialCheckBox applyWallpaperCheck;
    private RelativeLayout downloadRoot;
    /**
     * Guards the wallpaper step of a package apply. The delayed runnable sets it true after
     * applyWallpaperFromPackage succeeds, which makes the next call skip setting the wallpaper and
     * return false, so the runnable moves on to the apply broadcast.
     */
    private boolean wallpaperBusy = false;

    /**
     * Read from the intent in onCreate and dereferenced immediately, so the "theme_data" extra
     * must be present; nearly every method reads it and applyTheme sets isApplied on it.
     */
    public ThemeData themeData;
    /**
     * Non-null only while an apply is in progress; onBackPressed ignores back while it is set, and
     * onApplyFinished dismisses it and sets it back to null.
     */
    private ApplyingDialog applyingDialog;
    /**
     * Shown when no preview or icon can be found, and used as Glide's placeholder until a URL
     * preview is ready.
     */
    private PlaceholderDrawable placeholderDrawable;
    private BroadcastReceiver applyFinishReceiver;
    /**
     * Target decode size for previews and the base for the preview view's size; computed in
     * onCreate before addPreviewView and updatePreviewImage run, and recomputed in onGlobalLayout.
     */
    private int previewWidth;
    private int contentHeight;
    public ImageView previewImage;
    public ImageView deleteIcon;
    private View picItemView;
    /**
     * Keyed by theme package. Each value is a one-element array whose slot holds the decoded
     * preview, or the app icon bitmap stored by updatePreviewImage when no preview exists.
     */
    private HashMap<String, Bitmap[]> previewCache;
    /**
     * Packages whose cached bitmap is an app icon rather than a preview, so updatePreviewImage
     * centers it on a plain iconBgColor background instead of stretching it.
     */
    private ArrayList<String> iconPackages;
    private PackageManager packageManager;
    /**
     * Taken from the "theme_icon_bg_color" extra, with the default given in onCreate; fills the
     * background bitmap behind icon-style previews.
     */
    private int iconBgColor;
    /**
     * From the "extra_color_wallpaper" extra; when true onCreate shows the color wallpaper
     * container and hides the picture container.
     */
    public boolean isColorWallpaper = false;
    private FrameLayout contentFrame;

    /**
     * onGlobalLayout does nothing while this is false.
     */
    boolean layoutReady = false;

    /**
     * From the "position" extra (default 0); forwarded unchanged in the apply and uninstall
     * broadcasts.
     */
    int position;
    private LinearLayout likeLayout;
    ImageView loveIcon;
    TextView likeNumText;
    int likeNum;
    boolean isLiked;
    /**
     * Tried in this order when the theme package has no "theme_preview1" string resource; the
     * first name that resolves to a drawable wins.
     */
    public static final String[] PREVIEW_DRAWABLE_NAMES = {"theme_preview1", "theme_preview", "preview", "preview1", "themepreview"};
    /**
     * Starts as an empty string and is replaced by the shape from onActivityResult. Any non-null
     * value, including the empty start value, is sent with a package apply. After a file theme is
     * applied it becomes null, which makes a later applyTheme on the applied theme return early.
     */
    private String pendingIconShape = "";
    /**
     * Sent with the shape as "EXTRA_THEME_ICONSHAPE_FILL_ALL"; it stays null until
     * onActivityResult sets it.
     */
    private Boolean iconShapeFillAll;

    /**
     * Once true, back and close no longer ask for confirmation. It is set after the dialog is
     * shown once and after the apply button is pressed.
     */
    boolean exitDialogShown = false;

    //icon shape state: the one stored in prefs and whether a change is pending
    boolean iconChanged = false;
    /**
     * Refreshed in onResume from the "internal_icon_shape" preference, but only when the theme is
     * already applied; otherwise it stays empty.
     */
    String currentIconShape = "";

    /**
     * Returns the cached preview for a package, decoding it on first use. On a cache miss it opens
     * the package's resources and registers an empty entry. It then resolves a drawable id and
     * decodes it at previewWidth by contentHeight. The result can be null, which
     * updatePreviewImage treats as "no preview".
     */
    private Bitmap loadPreviewBitmap(String themePkg) {
        Context themeContext = null;
        Bitmap[] previewEntry = previewCache.get(themePkg);

        if (previewEntry == null) {
            try {
                // CONTEXT_IGNORE_SECURITY lets the context be created for another package so its
                // resources can be read.
                themeContext = this.createPackageContext(themePkg, Context.CONTEXT_IGNORE_SECURITY);

            } catch (PackageManager.NameNotFoundException e) {
                // When the package isn't installed, this app's own context is used, so the lookups
                // below search this app's resources and package name.
                themeContext = this;
            }

            if (themeContext == null) {
                return null;
            }

            // The entry is stored before decoding, so later calls for the same package find it and
            // reuse the decoded slot.
            previewCache.put(themePkg, previewEntry = new Bitmap[1]);

        }

        if (previewEntry[0] == null) {
            Resources res = themeContext.getResources();

            int previewId = 0;

            // A theme can name its preview indirectly: the value of its "theme_preview1" string is
            // the drawable's name.
            int previewNameId = res.getIdentifier("theme_preview1", "string", themeContext.getPackageName());

            if (previewNameId > 0) {
                previewId = res.getIdentifier(res.getString(previewNameId), "drawable", themeContext.getPackageName());
            }

            // No id was found through the string, so the fixed names are tried instead; previewId
            // stays 0 if none of them exists either.
            if (previewId == 0) {
                // fall back to the well-known preview drawable names
                for (String name : PREVIEW_DRAWABLE_NAMES) {

                    previewId = res.getIdentifier(name, "drawable", themeContext.getPackageName());

                    if (previewId > 0) {
                        break;
                    }
                }
            }

            // The decoded bitmap is kept in the cached array, so later calls for this package
            // return it without decoding again.
            previewEntry[0] = BitmapDecoder.decodeBitmap(res, previewId, previewWidth, contentHeight);
        }

        return previewEntry[0];
    }

    /**
     * Fills previewImage and the downloadRoot background in one of three ways. A non-file theme
     * uses the installed package's preview, or else its app icon. A file theme with a URL is
     * loaded through Glide. Any other theme in the fixed list, or whose package name lacks
     * "launcher", uses a drawable bundled in this app.
     */
    private void updatePreviewImage() {
        if (!themeData.isFileTheme) {
            Bitmap bmp = loadPreviewBitmap(themeData.themePackage);
            previewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            if (bmp != null) {
                // Icon entries come from the fallback below. For example, the first call for a
                // package with no preview caches its icon, and the second call takes this branch
                // and centers the icon on a 200×800 bitmap filled with iconBgColor.
                if (iconPackages.contains(themeData.themePackage)) {
                    previewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    previewImage.setImageBitmap(bmp);
                    Bitmap bitmap = Bitmap.createBitmap(200, 800, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(iconBgColor);
                    setDownloadRootBitmap(bitmap);
                } else {
                    // A real preview is stretched to fill the view, and the background is derived
                    // from the same bitmap.
                    previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    previewImage.setImageBitmap(bmp);
                    ImageUtils.applyBackground(bmp, downloadRoot);
                }
            } else {
                // No preview could be loaded, so the package's launcher icon is shown instead.
                if (packageManager != null) {
                    try {
                        PackageItemInfo applicationInfo = packageManager.getPackageInfo(themeData.themePackage, 0).applicationInfo;

                        if (applicationInfo != null) {
                            Drawable drawableIcon = applicationInfo.loadIcon(packageManager);

                            if (drawableIcon != null) {
                                previewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                Bitmap bitmap = Bitmap.createBitmap(200, 800, Bitmap.Config.ARGB_8888);
                                bitmap.eraseColor(iconBgColor);
                                setDownloadRootBitmap(bitmap);

                                previewImage.setImageDrawable(drawableIcon);

                                // Only a BitmapDrawable icon has a bitmap that can be cached.
                                // Caching it replaces the entry loadPreviewBitmap created, and
                                // recording the package sends later calls down the icon branch
                                // above.
                                if (drawableIcon instanceof BitmapDrawable) {
                                    previewCache.put(themeData.themePackage, new Bitmap[]{((BitmapDrawable) drawableIcon).getBitmap()});
                                    iconPackages.add(themeData.themePackage);
                                }
                            } else {
                                previewImage.setImageDrawable(placeholderDrawable);
                            }
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        // Application not found.
                        e.printStackTrace();
                    }
                } else {
                    previewImage.setImageDrawable(placeholderDrawable);
                }
            }
        } else if (themeData.previewUrl != null) {
            // Loads asynchronously at high priority; the placeholder stays visible until the
            // bitmap arrives.
            Glide.with(this).asBitmap()
                    .load(themeData.previewUrl)
                    .placeholder(placeholderDrawable)
                    .priority(Priority.HIGH)
                    .into(new BitmapImageViewTarget(previewImage) {
                        @Override
                        public final void onResourceReady(@NonNull Bitmap bmp, @Nullable Transition<? super Bitmap> transition) {
                            // super puts the bitmap into previewImage; the background is then
                            // derived from the same bitmap.
                            super.onResourceReady(bmp, transition);
                            setDownloadRootBitmap(bmp);
                        }
                    });
        } else {
            // The listed names, plus any package name without "launcher", get previews bundled in
            // this app. Any other file theme without a URL is left unchanged.
            if (TextUtils.equals("com.oro.launcher.Native", themeData.themePackage) ||
                    TextUtils.equals("com.oro.launcher.o", themeData.themePackage) ||
                    TextUtils.equals("com.oro.launcher.o.round", themeData.themePackage) ||
                    TextUtils.equals("com.oro.launcher.o.teardrop", themeData.themePackage) ||
                    TextUtils.equals("com.oro.launcher.o.s8", themeData.themePackage) ||
                    TextUtils.equals("com.oro.launcher.o.s8_no_unity", themeData.themePackage) ||
                    TextUtils.equals("com.oro.launcher.o.ios", themeData.themePackage) ||
                    TextUtils.equals("com.oro.launcher.o.square", themeData.themePackage) ||
                    TextUtils.equals("com.oro.launcher.color_theme", themeData.themePackage) ||
                    TextUtils.equals("launcher.pie.launcher.AndroidP", themeData.themePackage) ||
                    TextUtils.equals("launcher.pie.launcher.Native", themeData.themePackage) ||
                    TextUtils.equals("launcher.pie.launcher.Android_ROUND", themeData.themePackage) ||
                    TextUtils.equals("launcher.mi.launcher.v2.AndroidP", themeData.themePackage) ||
                    TextUtils.equals("launcher.mi.launcher.v2.Native", themeData.themePackage) ||
                    TextUtils.equals("launcher.mi.launcher.v2.Android_ROUND", themeData.themePackage) ||
                    TextUtils.equals("launcher.mi.launcher.v2.Mi10", themeData.themePackage) ||
                    TextUtils.equals("launcher.mi.launcher.v2.Mi10_UNBOUNDED", themeData.themePackage) ||
                    TextUtils.equals(getPackageName() + ".love_biz", themeData.themePackage) ||
                    TextUtils.equals(getPackageName() + ".love_simple", themeData.themePackage) ||
                    TextUtils.equals(getPackageName() + ".love_color", themeData.themePackage) ||
                    TextUtils.equals(getPackageName() + ".love_lux", themeData.themePackage) ||
                    TextUtils.equals(getPackageName() + ".galaxy_star", themeData.themePackage) ||
                    TextUtils.equals(getPackageName() + ".xz_aries", themeData.themePackage) ||
                    TextUtils.equals(themeData.themePackage, getPackageName() + ".galaxy") ||
                    TextUtils.equals(themeData.themePackage, "launcher.mi.launcher.v2.Mi10_UNBOUNDED") ||
                    TextUtils.equals(themeData.themePackage, "launcher.note10.launcher.Android_ROUND") ||
                    TextUtils.equals(themeData.themePackage, "launcher.note10.launcher.Native") ||
                    TextUtils.equals(themeData.themePackage, "launcher.note10.launcher.galaxy") ||
                    TextUtils.equals(themeData.themePackage, "launcher.d3d.launcher.3dLive") ||
                    TextUtils.equals(themeData.themePackage, "launcher.d3d.launcher.Native") ||
                    TextUtils.equals(themeData.themePackage, "launcher.d3d.effect.launcher.3dLive") ||
                    TextUtils.equals(themeData.themePackage, "launcher.d3d.effect.launcher.Native") ||
                    TextUtils.equals(themeData.themePackage, getPackageName() + ".sy") ||
                    TextUtils.equals(themeData.themePackage, getPackageName() + ".n4d") ||
                    TextUtils.equals(themeData.themePackage, getPackageName() + ".gn8") ||
                    TextUtils.equals(themeData.themePackage, getPackageName() + ".Native") ||
                    TextUtils.equals(themeData.themePackage, "theme_winner") ||
                    TextUtils.equals(themeData.themePackage, "com.oro.launcher.o.emui") ||
                    TextUtils.equals(themeData.themePackage, "com.oro.launcher.wallpaper_adapter_native") ||
                    TextUtils.equals(themeData.themePackage, "com.oro.launcher.wallpaper_adapter_circle") ||
                    TextUtils.equals(themeData.themePackage, "com.oro.launcher.wallpaper_adapter_ios") ||
                    TextUtils.equals(themeData.themePackage, "com.oro.launcher.wallpaper_adapter_samsung") ||
                    TextUtils.equals(themeData.themePackage, "com.welrovan.theme.internal_13") ||
                    (themeData.themePackage != null && !themeData.themePackage.contains("launcher"))) {
                // Any exception while resolving or showing a bundled preview is printed and leaves
                // the image as it was.
                try {
                    previewImage.setScaleType(ImageView.ScaleType.FIT_XY);

                    int resId = -1;
                    // The condition above guarantees themePackage is non-null here, so the string
                    // switch can't throw on null. Names with no case keep resId at -1, and nothing
                    // is drawn.
                    switch (themeData.themePackage) {
                        case "com.oro.launcher.Native":
                        case "launcher.pie.launcher.Native":
                        case "launcher.mi.launcher.v2.Native":
                        case "launcher.note10.launcher.Native":
                        case "launcher.d3d.launcher.Native":
                        case "launcher.d3d.effect.launcher.Native":
                            resId = getResources().getIdentifier("theme_preview_native", "drawable", getPackageName());
                            break;
                        case "com.oro.launcher.o":
                            resId = getResources().getIdentifier("theme_preview_android_o", "drawable", getPackageName());
                            break;
                        case "com.oro.launcher.o.round":
                        case "launcher.pie.launcher.Android_ROUND":
                        case "launcher.mi.launcher.v2.Android_ROUND":
                        case "launcher.note10.launcher.Android_ROUND":
                            resId = getResources().getIdentifier("theme_preview_android_o_round", "drawable", getPackageName());
                            break;
                        case "com.oro.launcher.o.teardrop":
                            resId = getResources().getIdentifier("theme_preview_android_o_teardrop", "drawable", getPackageName());
                            break;
                        case "com.oro.launcher.o.square":
                            resId = getResources().getIdentifier("theme_preview_android_square", "drawable", getPackageName());
                            break;
                        case "com.oro.launcher.o.s8":
                            resId = getResources().getIdentifier("theme_preview_android_s8", "drawable", getPackageName());
                            break;
                        case "com.oro.launcher.o.s8_no_unity":
                            resId = getResources().getIdentifier("theme_preview_android_s8_no_unity", "drawable", getPackageName());
                            break;
                        case "com.oro.launcher.o.ios":
                            resId = getResources().getIdentifier("theme_preview_android_ios", "drawable", getPackageName());
                            break;
                        case "launcher.pie.launcher.AndroidP":
                        case "launcher.mi.launcher.v2.AndroidP":
                            resId = getResources().getIdentifier("theme_preview_android_p", "drawable", getPackageName());
                            break;
                        case "launcher.mi.launcher.v2.Mi10":
                            resId = getResources().getIdentifier("theme_preview_mi10", "drawable", getPackageName());
                            break;
                        case "launcher.mi.launcher.v2.Mi10_UNBOUNDED":
                            resId = getResources().getIdentifier("theme_preview_mi10_unbounded", "drawable", getPackageName());
                            break;
                        case "launcher.note10.launcher.galaxy":
                            resId = getResources().getIdentifier("theme_preview_galaxy", "drawable", getPackageName());
                            break;
                        case "launcher.d3d.launcher.3dLive":
                        case "launcher.d3d.effect.launcher.3dLive":
                            resId = getResources().getIdentifier("theme_preview_3d", "drawable", getPackageName());
                            break;
                        case "theme_winner":
                            resId = getResources().getIdentifier("theme_preview_winner", "drawable", getPackageName());
                            break;
                        case "com.oro.launcher.wallpaper_adapter_samsung":
                            resId = getResources().getIdentifier("theme_preview_android_wp_samsung_large", "drawable", getPackageName());
                            break;
                        case "com.oro.launcher.wallpaper_adapter_ios":
                            resId = getResources().getIdentifier("theme_preview_android_wp_ios_large", "drawable", getPackageName());
                            break;
                        case "com.oro.launcher.wallpaper_adapter_circle":
                            resId = getResources().getIdentifier("theme_preview_android_wp_circle_large", "drawable", getPackageName());
                            break;
                        case "com.oro.launcher.wallpaper_adapter_native":
                            resId = getResources().getIdentifier("theme_preview_android_wp_native_large", "drawable", getPackageName());
                            break;
                        case "com.welrovan.theme.internal_13":
                            resId = getResources().getIdentifier("theme_preview_internal_13_large", "drawable", getPackageName());
                            break;
                        default:
                            break;
                    }

                    // Names built from getPackageName() are not constants, so they can't be case
                    // labels and are matched with these separate checks instead. The emui check
                    // simply follows the same pattern.
                    if (TextUtils.equals("com.oro.launcher.o.emui", themeData.themePackage))
                        resId = getResources().getIdentifier("theme_preview_android_emui", "drawable", getPackageName());

                    if (TextUtils.equals(getPackageName() + ".Native", themeData.themePackage)) {
                        resId = getResources().getIdentifier("theme_preview_native", "drawable", getPackageName());
                    }

                    if (TextUtils.equals(getPackageName() + ".sy", themeData.themePackage)) {
                        resId = getResources().getIdentifier("theme_preview_sy", "drawable", getPackageName());
                    }

                    if (TextUtils.equals(getPackageName() + ".n4d", themeData.themePackage)) {
                        resId = getResources().getIdentifier("theme_preview_4d", "drawable", getPackageName());
                    }

                    if (TextUtils.equals(getPackageName() + ".gn8", themeData.themePackage)) {
                        resId = getResources().getIdentifier("theme_preview_gn8", "drawable", getPackageName());
                    }

                    if (TextUtils.equals(getPackageName() + ".love_biz", themeData.themePackage)) {
                        resId = getResources().getIdentifier("theme_preview_love_biz", "drawable", getPackageName());
                    }

                    if (TextUtils.equals(getPackageName() + ".love_simple", themeData.themePackage)) {
                        resId = getResources().getIdentifier("theme_preview_love_simple", "drawable", getPackageName());
                    }

                    if (TextUtils.equals(getPackageName() + ".love_color", themeData.themePackage)) {
                        resId = getResources().getIdentifier("theme_preview_love_color", "drawable", getPackageName());
                    }

                    if (TextUtils.equals(getPackageName() + ".love_lux", themeData.themePackage)) {
                        resId = getResources().getIdentifier("theme_preview_love_lux", "drawable", getPackageName());
                    }

                    if (TextUtils.equals(getPackageName() + ".galaxy_star", themeData.themePackage)) {
                        resId = getResources().getIdentifier("theme_preview_galaxy_star", "drawable", getPackageName());
                    }

                    if (TextUtils.equals(getPackageName() + ".xz_aries", themeData.themePackage)) {
                        resId = getResources().getIdentifier("theme_preview_xz_baiyang", "drawable", getPackageName());
                    }

                    if (TextUtils.equals(themeData.themePackage, getPackageName() + ".galaxy")) {
                        resId = getResources().getIdentifier("theme_preview_galaxy", "drawable", getPackageName());
                    }

                    // getIdentifier returns 0 for a missing name, and getDrawable(0) then throws
                    // into the catch below. The cast also requires the bundled drawable to be a
                    // BitmapDrawable.
                    if (resId != -1) {
                        Drawable drawable = getResources().getDrawable(resId);
                        previewImage.setImageDrawable(drawable);
                        setDownloadRootBitmap(((BitmapDrawable) drawable).getBitmap());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Back asks once for confirmation when a chosen shape differs from the stored one. Clearing
     * iconChanged and setting exitDialogShown means the next back leaves normally.
     */
    @Override
    public final void onBackPressed() {
        //the applying dialog is on screen
        if (applyingDialog != null)
            return;

        //ask before leaving when a chosen icon shape differs from the current one
        if (!TextUtils.equals(currentIconShape, pendingIconShape) && !exitDialogShown && iconChanged) {
            iconChanged = false;
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setListener(new ExitDialogListener(this, confirmDialog));
            confirmDialog.show();
            exitDialogShown = true;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The close icon falls through to finish() unless the confirm dialog is shown. The apply
     * button never finishes, and delete finishes only after sending its broadcast. Any other view
     * returns without doing anything.
     */
    @Override
    public void onClick(View view) {
        int clickId = view.getId();

        if (clickId == R.id.finish_icon) {
            //ask before leaving when a chosen icon shape differs from the current one
            if (!TextUtils.equals(currentIconShape, pendingIconShape) && !exitDialogShown && iconChanged) {
                iconChanged = false;
                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.setListener(new ExitDialogListener(this, confirmDialog));
                confirmDialog.show();
                exitDialogShown = true;
                return;
            }
        } else if (clickId == R.id.theme_download_button) {
            applyTheme(position);
            exitDialogShown = true;
            return;
        } else if (clickId == R.id.delete) {
            final String themePkg = themeData.themePackage;
            final String name = themeData.themeName;
            // This app's own theme can't be uninstalled, so the click is ignored and the screen
            // stays open.
            if (TextUtils.equals(getPackageName(), themePkg)) {
                return;
            }

            // The uninstall request goes only to this app's package and carries the list position,
            // package and name.
            Intent intent = new Intent("uninstall_theme");
            intent.putExtra("uninstall_position", position);
            intent.putExtra("uninstall_pkg", themePkg);
            intent.putExtra("uninstall_name", name);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else {
            return;
        }

        finish();

    }

    /**
     * Sets up the screen in dependency order. Screen height must be known before contentHeight is
     * derived, the layout must be set before views are found, and themeData and the sizes must
     * exist before the preview is built.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // contentHeight below is derived from AppConfig.screenHeight, so a zero height is filled
        // in first.
        if (AppConfig.screenHeight == 0)
            AppConfig.init(getApplicationContext());

        placeholderDrawable = new PlaceholderDrawable(this);

        ThemeInitializer.init();

        super.onCreate(savedInstanceState);

        // From Lollipop on, the content is laid out behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.theme_apply_activity);
        // The preview size is derived from screen height on the assumption that the screen is in
        // portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        isColorWallpaper = getIntent().getBooleanExtra("extra_color_wallpaper", false);

        titleText = findViewById(R.id.wallpaper_each_category_title_text);
        picContainer = findViewById(R.id.theme_pic_container);
        nameText = findViewById(R.id.theme_name);
        loveIcon = findViewById(R.id.ic_love);
        likeNumText = findViewById(R.id.theme_like_num);
        downloadButton = findViewById(R.id.theme_download_button);
        applyWallpaperCheck = findViewById(R.id.apply_wallpaper);
        finishIcon = findViewById(R.id.finish_icon);
        likeLayout = findViewById(R.id.theme_like);
        downloadRoot = findViewById(R.id.download_root);
        deleteIcon = findViewById(R.id.delete);

        View wallpaperView = findViewById(R.id.color_wallpaper_container);

        changeIconShapeButton = findViewById(R.id.theme_change_iconshape);

        if (isColorWallpaper) {
            wallpaperView.setVisibility(View.VISIBLE);

            picContainer.setVisibility(View.GONE);
        }

        if (changeIconShapeButton != null) {
            changeIconShapeButton.setVisibility(View.GONE);

            changeIconShapeButton.setOnClickListener(new ChangeIconShapeListener(this));
        }

        previewCache = new HashMap<>();
        iconPackages = new ArrayList<>();
        packageManager = getPackageManager();

        Intent intent = getIntent();
        themeData = (ThemeData) intent.getSerializableExtra("theme_data");
        position = intent.getIntExtra("position", 0);

        // Used only as the fill behind icon-style previews.
        iconBgColor = intent.getIntExtra("theme_icon_bg_color", -9122305);
        titleText.setText(themeData.themeName);
        nameText.setText(themeData.themeName);

        // Visibility is set here, then hidden completely below for the bundled built-in themes.
        if (!TextUtils.equals(getPackageName(), themeData.themePackage)) //the app's own theme can't be deleted
            deleteIcon.setVisibility(View.VISIBLE);
        else
            deleteIcon.setVisibility(View.INVISIBLE);


        if (TextUtils.equals(themeData.themePackage, "com.oro.launcher.Native") ||
                TextUtils.equals(themeData.themePackage, "com.oro.launcher.o") ||
                TextUtils.equals(themeData.themePackage, "com.oro.launcher.o.round") ||
                TextUtils.equals(themeData.themePackage, "com.oro.launcher.o.teardrop") ||
                TextUtils.equals(themeData.themePackage, "com.oro.launcher.o.square") ||
                TextUtils.equals(themeData.themePackage, "com.oro.launcher.o.s8") ||
                TextUtils.equals(themeData.themePackage, "com.oro.launcher.o.s8_no_unity") ||
                TextUtils.equals(themeData.themePackage, "com.oro.launcher.o.ios") ||
                TextUtils.equals(themeData.themePackage, "launcher.pie.launcher.AndroidP") ||
                TextUtils.equals(themeData.themePackage, "launcher.pie.launcher.Android_ROUND") ||
                TextUtils.equals(themeData.themePackage, "launcher.pie.launcher.Native") ||
                TextUtils.equals(themeData.themePackage, "launcher.mi.launcher.v2.AndroidP") ||
                TextUtils.equals(themeData.themePackage, "launcher.mi.launcher.v2.Android_ROUND") ||
                TextUtils.equals(themeData.themePackage, "launcher.mi.launcher.v2.Native") ||
                TextUtils.equals(themeData.themePackage, "launcher.mi.launcher.v2.Mi10") ||
                TextUtils.equals(themeData.themePackage, getPackageName() + ".galaxy") ||
                TextUtils.equals(themeData.themePackage, "launcher.mi.launcher.v2.Mi10_UNBOUNDED") ||
                TextUtils.equals(themeData.themePackage, "launcher.note10.launcher.Android_ROUND") ||
                TextUtils.equals(themeData.themePackage, "launcher.note10.launcher.Native") ||
                TextUtils.equals(themeData.themePackage, "launcher.note10.launcher.galaxy") ||
                TextUtils.equals(themeData.themePackage, "launcher.d3d.launcher.3dLive") ||
                TextUtils.equals(themeData.themePackage, "launcher.d3d.launcher.Native") ||
                TextUtils.equals(themeData.themePackage, "launcher.d3d.effect.launcher.3dLive") ||
                TextUtils.equals(themeData.themePackage, "launcher.d3d.effect.launcher.Native") ||
                TextUtils.equals(themeData.themePackage, getPackageName() + ".sy") ||
                TextUtils.equals(themeData.themePackage, getPackageName() + ".n4d") ||
                TextUtils.equals(themeData.themePackage, "theme_winner") ||
                TextUtils.equals(themeData.themePackage, getPackageName() + ".gn8") ||
                TextUtils.equals(themeData.themePackage, "com.oro.launcher.o.emui") ||
                TextUtils.equals(themeData.themePackage, "com.oro.launcher.wallpaper_adapter_native") ||
                TextUtils.equals(themeData.themePackage, "com.oro.launcher.wallpaper_adapter_circle") ||
                TextUtils.equals(themeData.themePackage, "com.oro.launcher.wallpaper_adapter_ios") ||
                TextUtils.equals(themeData.themePackage, "com.oro.launcher.wallpaper_adapter_samsung") ||
                TextUtils.equals(themeData.themePackage, getPackageName() + ".Native")) {
            deleteIcon.setVisibility(View.GONE);
        }

        // Both the like count and the like flag use the theme name as the key for online themes
        // (themeId set) and the package name for local ones.
        if (themeData.themeId != null) //themes with an id are keyed by name
            likeNum = ThemePrefs.getThemeLikeNum(this, themeData.onlineLikeNum, themeData.themeName);
        else //otherwise keyed by package
            likeNum = ThemePrefs.getThemeLikeNum(this, themeData.localLikeNum, themeData.themePackage);

        if (themeData.themeId != null) //same as above
            isLiked = ThemePrefs.getThemeIsLike(this, themeData.themeName);
        else
            isLiked = ThemePrefs.getThemeIsLike(this, themeData.themePackage);

        //reset the stored like count when it is not within one of the theme's count
        if ((themeData.themeId != null && ((likeNum - themeData.onlineLikeNum) > 1 || likeNum - themeData.onlineLikeNum < 0)) ||
                (themeData.themeId == null && ((likeNum - themeData.localLikeNum) > 1 || likeNum - themeData.localLikeNum < 0))) {
            String key;

            if (themeData.themeId != null) {
                likeNum = themeData.onlineLikeNum;
                key = themeData.themeName;

            } else {
                likeNum = themeData.localLikeNum;
                key = themeData.themePackage;
            }

            ThemePrefs.setThemeLikeNum(this, likeNum, key);
        }

        likeNumText.setText("" + likeNum);

        // The count is hidden only for local themes whose count is negative.
        if (themeData.themeId != null || themeData.localLikeNum >= 0) {
            likeNumText.setVisibility(View.VISIBLE);

        } else {
            likeNumText.setVisibility(View.GONE); //no count to show
        }

        themeData.isLiked = isLiked;

        if (isLiked)
            loveIcon.setImageResource(R.drawable.ic_love_selected);
        else
            loveIcon.setImageResource(R.drawable.ic_love);

        likeLayout.setOnClickListener(new LikeClickListener(this));

        // contentHeight is derived from screen height minus 74 dp and 48 dp, and minus the
        // navigation bar height when one is present. Example at density 3 with a height of 2400
        // and a 144 px bar: 2400-222-144-144 gives 1890, and previewWidth is 982. Without a bar:
        // 2400-222-144 gives 2034, and previewWidth is 1057.
        if (DisplayUtils.hasNavigationBar(getWindowManager())) {
            int margin = DisplayUtils.dpToPx(this, 74F);
            int padding_side = DisplayUtils.dpToPx(this, 48F);
            int navigationBarHeight = DisplayUtils.getNavigationBarHeight(getResources());

            contentHeight = AppConfig.screenHeight - margin - padding_side - navigationBarHeight;

        } else {
            int margin = DisplayUtils.dpToPx(this, 74F);
            int padding_side = DisplayUtils.dpToPx(this, 48F);

            contentHeight = AppConfig.screenHeight - margin - padding_side;

        }

        // The preview width is 0.52 of the available height, so it tracks the height computed
        // above.
        previewWidth = (int) (contentHeight * 0.52);

        try {
            // addPreviewView must run first, because it creates the previewImage that
            // updatePreviewImage fills. Any failure is printed and the rest of the screen still
            // works.
            addPreviewView();
            updatePreviewImage();

        } catch (Exception e) {
            e.printStackTrace();
        }

        finishIcon.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        deleteIcon.setOnClickListener(this);

        contentFrame = findViewById(android.R.id.content);
        contentFrame.post(new InitPreviewRunnable(this));
        // The layout listener is removed again in onDestroy.
        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(this);

        applyFinishReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Only broadcasts addressed to this app's package close the dialog.
                if (TextUtils.equals(intent.getPackage(), getPackageName())) {
                    onApplyFinished();
                }
            }
        };

        // The action name is built from this app's package name, and the receiver is unregistered
        // in onDestroy.
        registerReceiver(applyFinishReceiver, new IntentFilter(getPackageName() + "_THEME_APPLY_FINISH_ACTION"));
    }

    /**
     * Uses the same size formula as onCreate and addPreviewView, so the preview follows changes in
     * navigation bar presence once layoutReady is set.
     */
    @Override
    public final void onGlobalLayout() {
        if (!layoutReady)
            return;

        if (previewImage != null) {
            if (DisplayUtils.hasNavigationBar(getWindowManager())) {
                int margin = DisplayUtils.dpToPx(this, 74F);
                int padding_side = DisplayUtils.dpToPx(this, 48F);
                int navigationBarHeight = DisplayUtils.getNavigationBarHeight(getResources());

                contentHeight = AppConfig.screenHeight - margin - padding_side - navigationBarHeight;
            } else {
                int margin = DisplayUtils.dpToPx(this, 74F);
                int padding_side = DisplayUtils.dpToPx(this, 48F);

                contentHeight = AppConfig.screenHeight - margin - padding_side;
            }

            previewWidth = (int) (contentHeight * 0.52);

            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
            int oldWidth = param.width, oldHeight = param.height;
            param.width = previewWidth + DisplayUtils.dpToPx(this, 14F);
            // 1.7778 is about 16/9, so the image gets a tall 9:16 frame plus 40 dp. At density 3
            // with previewWidth 982, the width becomes 982+42=1024 and the height 120+1745=1865.
            param.height = DisplayUtils.dpToPx(this, 40F) + (int) (previewWidth * 1.7778);
            // Setting unchanged params would request another layout pass, and so on without end.
            if (param.width != oldWidth || param.height != oldHeight)
                previewImage.setLayoutParams(param);
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();

        // For a theme that isn't applied, currentIconShape stays empty, so any chosen shape counts
        // as a change for the exit check.
        if (themeData.isApplied)
            currentIconShape = SharedPrefsHelper.getInstance(this).getString(SharedPrefsHelper.getPrefsName(this), "internal_icon_shape", "");
    }

    /**
     * Shared by all three preview branches, including the Glide target, which calls back into this
     * activity.
     */
    public final void setDownloadRootBitmap(Bitmap bitmap) {
        ImageUtils.applyBackground(bitmap, downloadRoot);
    }

    /**
     * Applies the theme. File themes are handled right away and return. Package themes go through
     * a runnable posted after 100 ms that first sets the wallpaper if asked, then broadcasts. The
     * dialog stays up until onApplyFinished dismisses it.
     */
    public final void applyTheme(int position) {
        // A second press on an applied theme does nothing unless a new shape is pending.
        if (themeData.isApplied && pendingIconShape == null) //already applied and no new icon shape chosen
            return;

        applyingDialog = new ApplyingDialog(this, R.style.ThemeApplyDialog, R.layout.theme_applying_dialog);
        applyingDialog.setMessage(getString(R.string.applying_theme));
        applyingDialog.show();
        // Touches outside the dialog don't cancel it, and onBackPressed also ignores back while it
        // is showing.
        applyingDialog.setCanceledOnTouchOutside(false);

        // For a file theme, the applied flag and prefs are updated before the broadcasts are sent,
        // and the accent update is sent as a separate broadcast.
        if (themeData.isFileTheme) {
            themeData.isApplied = true;
            ThemePrefs.setThemePackageName(this, themeData.themePackage);
            ThemePrefs.setPrefHadChangeTheme(this);

            final String themeFileName = themeData.themeName;

            Intent intent = new Intent(getPackageName() + ".ACTION_APPLY_THEME");
            intent.putExtra("EXTRA_THEME_FILE_NAME", themeFileName);
            intent.putExtra("EXTRA_THEME_PKG", themeData.themePackage);
            intent.putExtra("EXTRA_THEME_NAME", themeData.themeName);
            intent.putExtra("theme_data", themeData);
            intent.putExtra("position", position);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

            Intent accentIntent = new Intent(getPackageName() + ".ACTION_UPDATE_ACCENT");
            accentIntent.putExtra("EXTRA_THEME_PKG", themeData.themePackage);
            accentIntent.setPackage(getPackageName());
            sendBroadcast(accentIntent);

            // The theme name, trimmed, is the folder name used to look for the theme's wallpaper.
            final String themeDir = themeFileName.trim();

            String wallpaperPath = ThemeFiles.themesDir + themeDir + "/wallpaper.jpg";

            // The wallpaper is taken from the themes folder first, then from ".ThemePlay" on
            // external storage, and is set in the background only when the checkbox is ticked.
            if (ThemeFiles.exists(wallpaperPath)) {
                if (applyWallpaperCheck != null && applyWallpaperCheck.isChecked()) {
                    AsyncTaskRunner.execute(new WallpaperApplyRunnable(this,
                            wallpaperPath), new WallpaperErrorCallback());
                }

            } else {
                // Errors while reading the external storage path are ignored, so the apply still
                // completes without a wallpaper.
                try {
                    wallpaperPath = Environment.getExternalStorageDirectory().getPath() + "/.ThemePlay/" + themeDir + "/wallpaper.jpg";

                    if (ThemeFiles.exists(wallpaperPath)) {
                        if (applyWallpaperCheck != null && applyWallpaperCheck.isChecked()) {
                            AsyncTaskRunner.execute(new WallpaperApplyRunnable(this,
                                    wallpaperPath), new WallpaperErrorCallback());
                        }
                    }
                } catch (Exception ignored) {}

            }

            pendingIconShape = null;

            return;
        }

        //applying theme package
        getWindow().getDecorView().getHandler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (applyWallpaperCheck != null && applyWallpaperCheck.isChecked()
                        && applyWallpaperFromPackage(themeData.themePackage)) {
                    wallpaperBusy = true;

                    getWindow().getDecorView().getHandler().postDelayed(this, 500);
                } else {
                    wallpaperBusy = false;

                    try {
                        final Intent intent = new Intent(getPackageName() + ".ACTION_APPLY_THEME");
                        intent.putExtra("EXTRA_THEME_PKG", themeData.themePackage);
                        intent.putExtra("EXTRA_THEME_NAME", themeData.themeName);

                        // The shape and its fill flag travel together with the apply request
                        // whenever a shape is pending.
                        if (pendingIconShape != null) {
                            intent.putExtra("EXTRA_THEME_ICONSHAPE", pendingIconShape);
                            intent.putExtra("EXTRA_THEME_ICONSHAPE_FILL_ALL", iconShapeFillAll);
                        }

                        intent.setPackage(getPackageName());
                        intent.putExtra("theme_data", themeData);
                        intent.putExtra("position", position);
                        sendBroadcast(intent);

                        // isApplied is set only after the broadcast is sent; an exception while
                        // building or sending it leaves the flag unchanged.
                        themeData.isApplied = true;

                    } catch (Exception e) {

                    }
                }
            }
        }, 100);
    }

    /**
     * Builds the single preview item. It sizes the image the same way onGlobalLayout does and
     * inserts it at the front of picContainer, so previewWidth must already be computed.
     */
    private void addPreviewView() {
        picItemView = View.inflate(this, R.layout.theme_download_theme_pic_item, null);
        previewImage = picItemView.findViewById(R.id.theme_pic);

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
        param.width = previewWidth + DisplayUtils.dpToPx(this, 14F);
        param.height = DisplayUtils.dpToPx(this, 40F) + (int) (previewWidth * 1.7778);
        previewImage.setLayoutParams(param);

        picContainer.addView(picItemView, 0);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        // Only a successful result for request code 414 that carries extras updates the pending
        // shape; an empty string is used when the shape extra is missing.
        if (requestCode == 414 && data != null) {
            Bundle extras = data.getExtras();

            if (extras != null) {
                pendingIconShape = extras.getString("EXTRA_THEME_ICONSHAPE", "");

                iconShapeFillAll = data.getBooleanExtra("EXTRA_THEME_ICONSHAPE_FILL_ALL", false);
            }
        }
    }

    /**
     * Removes the layout listener added in onCreate and unregisters the finish receiver.
     * unregisterReceiver throws if the receiver isn't registered, so that error is ignored.
     */
    @Override
    protected final void onDestroy() {
        super.onDestroy();
        contentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        try {
            unregisterReceiver(applyFinishReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only acts while the dialog is showing, so the toast appears once per apply even if the
     * finish broadcast repeats. Clearing the field lets back work again.
     */
    public final void onApplyFinished() {
        if (applyingDialog != null) {
            try {
                applyingDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            applyingDialog = null;
            ToastUtils.makeToast(this, Toast.LENGTH_SHORT, "Theme applied, go back to desktop to use").show();
        }
    }

    /**
     * Sets a package's wallpaper through its "theme_wallpaper" string, whose value names the
     * drawable. It returns true only when the wallpaper was actually set. A missing name, the
     * wallpaperBusy guard, or any exception (such as an uninstalled package) gives false.
     */
    protected final boolean applyWallpaperFromPackage(String pkg) {
        try {
            Context context = createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);

            Resources res = context.getResources();
            int wallpaperNameId = res.getIdentifier("theme_wallpaper", "string", pkg);

            if (wallpaperNameId > 0) {
                int wallpaperId = res.getIdentifier(res.getString(wallpaperNameId), "drawable", pkg);

                if (wallpaperId > 0 && !wallpaperBusy) {
                    DisplayUtils.setWallpaper(this, res, wallpaperId);

                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();


        }
        return false;
    }
}
