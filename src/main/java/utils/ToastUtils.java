/*
 * Builds a Toast without showing it; the caller passes duration before text, the reverse of
 * Toast.makeText's order.
 */
package utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static Toast makeToast(Context context, int duration, String text) {
        return Toast.makeText(context, text, duration);
    }
}
