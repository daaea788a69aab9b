package utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {
    /**
     * Decodes the drawable with id, sampled down near width x height and then scaled to that size.
     * Returns null for id 0.
     */
    public static Bitmap decodeBitmap(Resources res, int id, int width, int height) {
        if (id == 0)
            return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
            sampleSize *= 2;

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(res, id, options);

        if (bitmap == null || (bitmap.getWidth() == width && bitmap.getHeight() == height))
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
