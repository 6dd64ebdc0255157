/*
 * Decodes an image file off the UI thread and, once done, puts the bitmap into an ImageView if
 * that view has not been garbage-collected.
 */
package com.vm5.adnsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private final WeakReference<ImageView> imageViewRef;
    private String imagePath = null;

    /**
     * Clears the view's current image at once, so it stays blank until decoding finishes, or for
     * good if decoding fails.
     */
    public BitmapWorkerTask(ImageView imageView) {
        imageViewRef = new WeakReference<>(imageView);
        imageView.setImageBitmap(null);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        imagePath = params[0];
        // Decodes at full size with no sampling; params[0] must be the file path.
        return BitmapFactory.decodeFile(imagePath);
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageViewRef != null && bitmap != null) {
            final ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
