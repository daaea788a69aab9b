package widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

/**
 * A plain grey fill shown while a preview loads.
 */
public class PlaceholderDrawable extends ColorDrawable {
    public PlaceholderDrawable(Context context) {
        super(0xFFBDBDBD);
    }
}
