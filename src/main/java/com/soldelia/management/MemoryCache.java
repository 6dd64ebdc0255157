/*
 * Caches bitmaps under string ids in an LruCache that measures entries in kilobytes, evicting the
 * least recently used bitmaps once the total exceeds the budget. put never replaces an existing
 * entry; it reports whether it stored the bitmap.
 */
package com.soldelia.management;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

/**
 * Bitmap memory cache.
 */
public class MemoryCache {

    private static final String TAG = "MemoryCache";
    /**
     * The budget is in kilobytes, because sizeOf reports kilobytes: 20 * 1024 KB is 20 MB.
     */
    private static final int MAX_SIZE = 20 * 1024;

    private LruCache<String, Bitmap> cache;

    public MemoryCache() {

        cache = new LruCache<String, Bitmap>(MAX_SIZE) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return sizeOfBitmap(key, bitmap);
            }

            // size in KB, at least 1
            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                // For example, a 100x100 bitmap of 40000 bytes counts as 39 KB. Anything under
                // 1024 bytes would round to 0, so it is counted as 1.
                int kilobytes = getBitmapSize(bitmap) / 1024;
                if (kilobytes == 0) {
                    kilobytes = 1;
                }
                return kilobytes;
            }
        };
    }

    public Bitmap get(String id) {
        return cache.get(id);
    }

    // return true if successfully put.
    // return false if bitmap has already in cache
    public boolean put(String id, Bitmap bitmap) {
        // The check and the insert happen under one lock, so when two threads race on the same id
        // only one of them gets true.
        synchronized (cache) {
            if (cache.get(id) != null)
                return false;

            cache.put(id, bitmap);
        }

        return true;
    }

    public void clear() {
        cache.evictAll();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapSize(Bitmap bitmap) {
        // Chooses the size measure using the Utils checks: getAllocationByteCount, then
        // getByteCount, and otherwise row bytes times height.
        return Utils.hasKitKat() ? bitmap.getAllocationByteCount() :
                Utils.hasHoneycombMR1() ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
    }
}
