/*
 * Keeps two matrices. fitMatrix maps the drawable into the view and is recomputed by fitImage.
 * zoomMatrix holds the user's pinches and drags in view coordinates. applyMatrix composes them,
 * clamps the result to the view, and writes the correction back into zoomMatrix so clamping
 * carries over to later gestures. zoom tracks the total pinch factor so it can be bounded between
 * 1 and maxZoom.
 */
package com.lanvilix.beingintouch.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture inside itself and lets the user pinch to zoom, from the
 * fitted size up to maxZoom times it, and drag the zoomed picture about. While zoomed in, the
 * parent (a ViewPager) is kept from taking over the drag.
 */
public class TouchImageView extends ImageView {
    private float maxZoom = 3f;
    /**
     * The product of the pinch factors since the last fit. At 1 the picture is fitted, and both
     * dragging and the parent lock work only above 1.
     */
    private float zoom = 1f;
    private Matrix fitMatrix = new Matrix();
    private Matrix zoomMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private PointF lastTouch = new PointF();
    /**
     * The pointer count of the previous event. A drag step is applied only when it is unchanged,
     * so adding or lifting a finger does not jump the picture.
     */
    private int lastPointerCount = 0;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // For example, zoom 2.5 and scale factor 1.5 give 3.75, clamped to 3. The factor
                // applied is then 1.2, so zoomMatrix's scale always equals zoom.
                float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        // Picks up a drawable set during the super constructor, when the earlier fitImage calls
        // returned early.
        fitImage();
    }

    /**
     * The largest zoom, as a multiple of the fitted size.
     */
    public void setMaxZoom(float maxZoom) {
        // The current zoom is not clamped again here; the new limit takes effect at the next
        // pinch.
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Fits the picture centred in the view and drops any zoom. Does nothing until both the
     * picture and the view have a size; called from the super constructor before init runs.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (zoomMatrix == null || drawable == null || getWidth() <= 0 || getHeight() <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // CENTER keeps the aspect ratio. For example, a 200x100 drawable in a 400x400 view is
        // scaled by 2 to 400x200 and placed at y=100.
        fitMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // A new picture or a new view size always starts unzoomed.
        zoomMatrix.reset();
        zoom = 1f;
        applyMatrix();
    }

    /**
     * Keeps the zoomed picture over the view: centred along a side smaller than the view, and
     * with no gap at the edges along a side larger than it.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // The fit is applied first and the zoom second, because zoomMatrix works in view
        // coordinates such as the pinch focus.
        Matrix matrix = new Matrix(fitMatrix);
        matrix.postConcat(zoomMatrix);
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        float dx = edgeShift(bounds.left, bounds.right, getWidth());
        float dy = edgeShift(bounds.top, bounds.bottom, getHeight());
        // The same correction goes into zoomMatrix, so the next gesture starts from the clamped
        // position.
        zoomMatrix.postTranslate(dx, dy);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private float edgeShift(float start, float end, float viewSize) {
        // A side no larger than the view is centred. For example, a 200-wide picture starting at
        // 50 in a 400-wide view gets (400 - 200) / 2 - 50 = 50, moving it to 100.
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2f - start;
        }
        // A larger side with a gap on the left or top is pulled back to the edge. For example,
        // start 30 and end 830 in a 400 view give -30.
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress is current for the checks below.
        scaleDetector.onTouchEvent(event);
        int pointerCount = event.getPointerCount();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pointerCount == lastPointerCount
                && !scaleDetector.isInProgress() && zoom > 1f) {
            // Moves the picture by the finger's change in position since the last event.
            zoomMatrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
            applyMatrix();
        }
        // Recorded even when no drag step is applied, so the next step measures from here.
        lastTouch.set(event.getX(), event.getY());
        // The POINTER_UP event still counts the lifting finger. The next one-finger move therefore
        // differs in count, only resets lastTouch, and avoids a jump to the remaining finger.
        lastPointerCount = event.getActionMasked() == MotionEvent.ACTION_UP ? 0 : pointerCount;
        if (getParent() != null) {
            // Sent on every event, so the parent gets drags back once the zoom returns to 1.
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        }
        // Consuming every event keeps the moves coming after ACTION_DOWN.
        return true;
    }
}
