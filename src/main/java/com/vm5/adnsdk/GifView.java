/*
 * Plays an animated GIF read from a file, stretched to the view's size and optionally clipped to
 * rounded corners. loadGif decodes the file into a Movie. Each onDraw picks the frame for the time
 * elapsed since the first drawn frame, draws it and invalidates the view, so frames keep coming
 * while a movie is set. The corner setters create the clip path and radii, and onDraw rebuilds the
 * rounded outline from the current size on every frame.
 */
package com.vm5.adnsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

class GifView extends View {

    private static final String TAG = "GifView";
    private Movie movie;
    /**
     * Uptime in ms of the first drawn frame; 0 means none yet, and nothing here sets it back to 0.
     */
    private long startTime;

    /**
     * Both scales at 1.0 mean not yet measured; onDraw then sets them once from the view and movie
     * sizes.
     */
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;

    private static float DEFAULT_CORNER_RADIUS = 24.0f;
    private static float DEFAULT_SCALE = 1.0f;

    private float[] cornerRadii;
    private Path clipPath;

    public GifView(Context context) {
        super(context);
    }

    public void loadGif(String filePath) {
        // Draw in a software layer
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        try {
            InputStream is = new BufferedInputStream(
                    new FileInputStream(new File(filePath)), 16384);
            is.mark(16384);
            // decodeStream returns null for data it cannot decode, and onDraw then draws no frame.
            movie = Movie.decodeStream(is);
            is.close();
        } catch (Exception e) {}
    }

    public void releaseGif() {
        movie = null;
    }

    public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        // Make  corner
        clipPath      = new Path();

        // Path.addRoundRect takes an x and a y radius per corner, in the order top-left,
        // top-right, bottom-right, bottom-left, so each corner here is circular; topLeft 10 gives
        // {10, 10, ...}.
        cornerRadii = new float[]{
                topLeft, topLeft,
                topRight, topRight,
                bottomRight, bottomRight,
                bottomLeft, bottomLeft};
    }

    public void setDefaultCornerRadii() {
        clipPath      = new Path();
        cornerRadii = new float[] {
                DEFAULT_CORNER_RADIUS, DEFAULT_CORNER_RADIUS,
                DEFAULT_CORNER_RADIUS, DEFAULT_CORNER_RADIUS,
                DEFAULT_CORNER_RADIUS, DEFAULT_CORNER_RADIUS,
                DEFAULT_CORNER_RADIUS, DEFAULT_CORNER_RADIUS};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping starts only after a corner setter, and both setters assign the radii together
        // with the path.
        if (clipPath != null) {
            RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
            clipPath.reset();
            clipPath.addRoundRect(rect, cornerRadii, Path.Direction.CCW);
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
        if (movie != null) {
            long now = SystemClock.uptimeMillis();
            if (startTime == 0) {
                startTime = now;
            }

            int movieHeight = movie.height();
            int movieWidth = movie.width();

            // A 300x150 view and a 100x50 GIF give 3.0 and 3.0, while a 300x300 view gives 3.0 and
            // 6.0 and stretches the image; later size changes keep the first scale.
            if (movieHeight > 0 && movieWidth > 0 && scaleX == 1.0f && scaleY == 1.0f) {
                scaleX = (getMeasuredWidth() * 1.0f) / (movieWidth * 1.0f);
                scaleY = (getMeasuredHeight() * 1.0f) / (movieHeight * 1.0f);
            }
            canvas.scale(scaleX, scaleY);

            int dur = movie.duration();
            // With a duration of 1000 ms and 2350 ms elapsed, the frame at 350 ms is shown; a
            // duration of 0 always shows time 0 and avoids dividing by zero.
            int relTime = (dur > 0) ? (int) ((now - startTime) % movie.duration()) : 0;

            movie.setTime(relTime);
            movie.draw(canvas, 0, 0);
            this.invalidate();
        }
    }
}
