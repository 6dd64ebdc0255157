/*
 * Shows images in ImageViews. A memory-cache hit is set at once. On a miss, the view shows a
 * placeholder drawable while a worker thread decodes the file at 70x70, caches the result and
 * posts it to the UI thread. A synchronized weak map records the url each view last asked for.
 * Each stage checks that map, so a view that has been given a newer url is not overwritten with a
 * stale image.
 */
package com.soldelia.management;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.resources.reflection.ResFinder;
import com.vm5.adnsdk.BitmapUtils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private static final int MAX_THREADS = 5;

    private MemoryCache memoryCache = new MemoryCache();
    private FileCache fileCache;

    /**
     * Weak keys let a discarded view drop its entry; each value is the latest url requested for
     * that view.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(
            new WeakHashMap<ImageView, String>());

    private ExecutorService executor;

    /**
     * Resolved once per loader from the resource name. It is shown while an image loads and also
     * when decoding yields null.
     */
    final int placeholderResId = ResFinder.getResourceIdByName(
            ResFinder.getSdkPackageName(), "drawable", "default_no_video");

    public ImageLoader(Context context){
        fileCache = new FileCache(context);
        executor = Executors.newFixedThreadPool(MAX_THREADS);
    }

    public void displayImage(String url, ImageView imageView) {

        // The url is recorded before any loading starts, so tasks still running for an older url
        // on this view will treat the view as reused.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else
        {
            loadImage(url, imageView);
            imageView.setImageResource(placeholderResId);
        }
    }

    // Submit a task to load the image.
    private void loadImage(String url, ImageView imageView) {

        ImageRequest request = new ImageRequest(url, imageView);
        executor.submit(new ImageLoadTask(request, 70, 70));
    }

    // Load Bitmap from file and display in imageView.
    class ImageLoadTask implements Runnable {
        int width;
        int height;
        ImageRequest request;

        ImageLoadTask(ImageRequest request, int width, int height){
            this.request = request;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            // Skips the decode entirely if the view has already been given another url.
            if (isViewReused(request))
                return;

            Bitmap bitmap = BitmapUtils.decodeBitmapFromFile(request.url, width, height);

            memoryCache.put(request.url, bitmap);

            // Checked again because displayImage may have been called with a new url while the
            // decode was running.
            if (isViewReused(request))
                return;

            ((Activity) request.view.getContext()).runOnUiThread(new ImageDisplayTask(bitmap, request));
        }
    }

    // Used to display bitmap in the UI thread
    class ImageDisplayTask implements Runnable {
        Bitmap bitmap;
        ImageRequest request;
        public ImageDisplayTask(Bitmap bitmap, ImageRequest request){
            this.bitmap = bitmap;
            this.request = request;
        }
        public void run() {
            // Final check on the UI thread, right before the view is touched.
            if(isViewReused(request))
                return;
            if(bitmap != null)
                request.view.setImageBitmap(bitmap);
            else
                request.view.setImageResource(placeholderResId);
        }
    }

    // check if this imageView is reused for another image
    boolean isViewReused(ImageRequest request) {
        // A missing entry also counts as reused. For example, if a view asked for "a" and then
        // "b", the task for "a" finds tag "b" and returns true.
        String tag = imageViews.get(request.view);
        if(tag == null || !tag.equals(request.url))
            return true;
        return false;
    }

    public void clearCache() {
        memoryCache.clear();
        fileCache.clear();
    }

    /**
     * shutdown lets queued tasks finish but refuses new ones, so a later cache miss in
     * displayImage fails at submit.
     */
    public void release() {
        clearCache();
        this.executor.shutdown();
    }

    private class ImageRequest {
        public String url;
        public ImageView view;

        public ImageRequest(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }
    }
}
