/*
 * Stand-in for the image loader's transition under the name the screen uses: holds Glide's
 * Transition for x0.b_2 to hand back.
 */
package y0;

import android.graphics.Bitmap;

import com.bumptech.glide.request.transition.Transition;

public class a_2 {
    public final Transition<? super Bitmap> transition;

    public a_2(Transition<? super Bitmap> transition) {
        this.transition = transition;
    }
}
