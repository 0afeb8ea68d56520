/*
 * Shows a drawable through a single image matrix that fit() resets whenever the drawable or the
 * view size changes, so the picture starts scaled to fit and centred. Pinches go through a
 * ScaleGestureDetector and post scale steps, clamped so the zoom stays between the fitted size and
 * MAX_ZOOM times it. One-finger moves post translations instead. After each gesture step, apply()
 * maps the picture's bounds through the matrix and shifts it back: centred on an axis where it is
 * smaller than the view, and with no gap at either edge where it is larger.
 */
package net.fennono.android.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture starts fitted to the view and can be pinched to zoom (1x to 5x of the
 * fitted size) and dragged while zoomed.
 */
public class ZoomableImageView extends ImageView {
    /**
     * Upper zoom limit, relative to fitScale rather than to the drawable's own pixels.
     */
    private static final float MAX_ZOOM = 5f;

    /**
     * Shared by fit, onScale, the drag and apply; each change reaches the view only through
     * setImageMatrix.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Matrix scale just after the last fit; the current scale divided by it is the zoom, e.g. 3f /
     * 1.5f gives 2x.
     */
    private float fitScale = 1f;
    /**
     * Position of the tracked pointer at the previous event, so each move posts only the change
     * since then.
     */
    private float lastX, lastY;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the MATRIX scale type, the view does not use the matrix passed to
        // setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = currentScale() / fitScale;
                // Keeps the zoom after this step within 1 to MAX_ZOOM. At zoom 4, a detector
                // factor of 1.5 becomes min(1.5, 5/4) = 1.25, ending at 5x. At zoom 1, a factor of
                // 0.8 becomes max(1, 0.8) = 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int last = event.getPointerCount() - 1;
        // Pans only while no pinch is running, so the pinch's own moves are not also applied as a
        // drag.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX(last) - lastX, event.getY(last) - lastY);
            apply();
        }
        // The pointer that stays down after a lift is the drag's new reference point.
        int index = (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == last) ? last - 1 : last;
        lastX = event.getX(index);
        lastY = event.getY(index);
        return true;
    }

    private float currentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Scales the picture to fit the view and centres it. */
    private void fit() {
        Drawable drawable = getDrawable();
        // A zero width means no layout yet, so nothing can be fitted. The early return also covers
        // a drawable set while the view is still being constructed, before matrix has been
        // assigned.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        RectF picture = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.setRectToRect(picture, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        fitScale = currentScale();
        setImageMatrix(matrix);
    }

    /** Keeps the picture on screen: centred where smaller than the view, edge to edge elsewhere. */
    private void apply() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        // Example for a view 400 wide: a picture mapped to 100..300 gets (400 - 100 - 300) / 2 =
        // 0; one mapped to 50..650 is wider than the view, and since start > 0 it is shifted by
        // -50 to put its left edge at 0.
        matrix.postTranslate(bound(rect.left, rect.right, getWidth()), bound(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float bound(float start, float end, int size) {
        if (end - start <= size) {
            return (size - start - end) / 2;
        }
        // The picture is wider than the view here. It is pulled left when its left edge has come
        // inward, pulled right when its right edge has, and left alone when it covers the whole
        // view.
        return start > 0 ? -start : (end < size ? size - end : 0);
    }
}
