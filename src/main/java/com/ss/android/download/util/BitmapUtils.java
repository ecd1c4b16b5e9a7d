package com.ss.android.download.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Decodes an image file, scaled down by powers of two until its longer side fits maxSize;
     * maxSize -1 means full size. Returns null when the file can't be decoded.
     */
    public static Bitmap decodeFile(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSize > 0) {
            // Only the sizes are read in this pass; no pixels are decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // Integer division. For 3000x2000 and maxSize 1000: 3000/2 = 1500 is still too large,
            // 3000/4 = 750 fits, so sample is 4.
            while (Math.max(options.outWidth, options.outHeight) / sample > maxSize) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
