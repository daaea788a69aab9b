package utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class ImageUtils {
    /**
     * Makes the image the view's background, stretched over it.
     */
    public static void applyBackground(Bitmap bitmap, View view) {
        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
    }
}
