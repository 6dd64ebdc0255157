/*
 * An ImageView that clips its drawing to a rounded rectangle once radii are set. setRadii and
 * setDefaultRadii create the clip path and the corner radii. onDraw rebuilds the rounded rectangle
 * at the view's current size before every draw. reset clears the image, the background and the
 * path, so drawing is no longer clipped.
 */
package com.vm5.adnsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

class RoundedImageView extends ImageView {

    private Path clipPath;
    private float[] radii;
    private static float DEFAULT_RADIUS = 24.0f;
    private static float DEFAULT_SCALE = 1.0f;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRadii(float topLeft, float topRight, float bottomRight, float bottomLeft){
        clipPath = new Path();
        // Path takes eight values, an x and a y radius per corner, in the order top-left,
        // top-right, bottom-right, bottom-left. Each corner here uses one radius for both axes.
        radii = new float[] {topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
    }

    public void setDefaultRadii(){
        clipPath = new Path();
        radii = new float[] {DEFAULT_RADIUS, DEFAULT_RADIUS, DEFAULT_RADIUS, DEFAULT_RADIUS,
                DEFAULT_RADIUS, DEFAULT_RADIUS, DEFAULT_RADIUS, DEFAULT_RADIUS};
    }

    public void reset(){
        setImageDrawable(null);
        // setBackground exists only from API 16 (Jelly Bean), so older versions use
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            setBackgroundDrawable(null);
        else
            setBackground(null);
        clipPath = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(clipPath != null){
            // Rebuilt from the current width and height on every draw, so the corners follow size
            // changes.
            RectF rect = new RectF(0.0f, 0.0f, this.getWidth(), this.getHeight());
            clipPath.reset();
            clipPath.addRoundRect(rect, radii, Path.Direction.CCW);
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }
}
