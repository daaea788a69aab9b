/*
 * Stand-in for the image loader's ImageView target under the name the screen uses: Glide's
 * BitmapImageViewTarget, which shows the placeholder and then the loaded bitmap. Glide's callback
 * is handed to onResourceReady(Bitmap, a_2), the form the screen overrides.
 */
package x0;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.transition.Transition;

import y0.a_2;

public class b_2 extends BitmapImageViewTarget {
    public b_2(ImageView view) {
        super(view);
    }

    @Override
    public void onResourceReady(@NonNull Bitmap bmp, @Nullable Transition<? super Bitmap> transition) {
        onResourceReady(bmp, new a_2(transition));
    }

    public void onResourceReady(@NonNull Bitmap bmp, @Nullable a_2 transition) {
        super.onResourceReady(bmp, transition == null ? null : transition.transition);
    }

    public b_2 a() {
        return this;
    }
}
