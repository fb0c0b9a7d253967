package com.alvero.mindmap.todolist.todomaps.classes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Decodes drawables scaled down to the size they are needed at, and keeps the results.
 */
public class BitmapCache {
    private static BitmapCache instance;
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8);

    public static BitmapCache get() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /**
     * The sample size is the largest power of two that keeps the bitmap at least reqWidth by
     * reqHeight.
     */
    public Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        String key = resId + "/" + sampleSize;
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeResource(res, resId, options);
            cache.put(key, bitmap);
        }
        return bitmap;
    }
}
