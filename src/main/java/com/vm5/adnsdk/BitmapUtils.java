package com.vm5.adnsdk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class BitmapUtils {

    /**
     * Returns the largest power of two that keeps both half-dimensions above the request. Example:
     * 2000x1500 with a 300x200 request gives 4, which decodes to 500x375, still at least the
     * requested size.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * The output is stretched to exactly reqWidth x reqHeight with no aspect ratio kept. When a
     * new bitmap is made the input is recycled, so callers must not use it afterwards. A failed
     * decode (null) gives null.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
        if(bitmap == null) {
            return null;
        }
        // Scale
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, false);
        if(bitmap != scaledBitmap) {
            bitmap.recycle();
        }
        return scaledBitmap;
    }


    public static Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight) {

        Bitmap bitmap = null;
        // A zero requested width or height returns null without reading the source.
        if(reqWidth != 0 && reqHeight != 0) {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This pass reads only outWidth/outHeight and allocates no pixels, so the sample size
            // can be chosen before the real decode.
            BitmapFactory.decodeFile(path, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bitmap = scaleBitmap(BitmapFactory.decodeFile(path, options), reqWidth, reqHeight);
        }
        return bitmap;
    }


    public static Bitmap decodeBitmapFromResource(Resources res, int resId,
                                                     int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        if(reqWidth != 0 && reqHeight != 0) {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bitmap = scaleBitmap(BitmapFactory.decodeResource(res, resId, options), reqWidth, reqHeight);
        }
        return bitmap;
    }


    public static void tryRecycleBitmapFromImageView(ImageView imageView) {
        // The view's drawable must be a BitmapDrawable or null; the cast fails for other types.
        // After recycling, the view must not draw that bitmap again.
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        if(drawable != null) {
            Bitmap bitmap = drawable.getBitmap();
            if(bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }


    public static Point getBitmapDimension(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Point(options.outWidth, options.outHeight);
    }


    /**
     * @param bitmapWidth ori width
     * @param bitmapHeight ori height
     * @param widthThreshold should be larger than 0
     * @param heightThreshold should be larger than 0
     * @param fitBoth is fit bot width and height
     */
    public static Point calculateFitDimension(int bitmapWidth, int bitmapHeight,
                                                 int widthThreshold, int heightThreshold,
                                                 boolean fitBoth) {

        // Prevents division by zero in the ratios below.
        if(bitmapWidth == 0 || bitmapHeight == 0) {
            return new Point(0, 0);
        }

        // Fits to the width first. Example: 1920x1080 into 640x480 with fitBoth gives height 360,
        // which is at most 480, so the result is (640, 360).
        int height = Math.round((widthThreshold * bitmapHeight) / (float)bitmapWidth);
        if ((!fitBoth && height > bitmapHeight) || (fitBoth && height <= heightThreshold) ) {
            return new Point(widthThreshold, height);
        }

        // Otherwise fits to the height, e.g. 1920x1080 at height 480 gives width round(853.3) =
        // 853.
        return new Point(Math.round((heightThreshold * bitmapWidth) / (float)bitmapHeight), heightThreshold);
    }
}
