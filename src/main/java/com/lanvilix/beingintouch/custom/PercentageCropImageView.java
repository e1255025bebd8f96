/*
 * Every entry point that can change the drawable, the view size or the offset calls cropImage.
 * cropImage rebuilds the image matrix from scratch, so the crop stays correct after layout or
 * image changes. Each constructor sets the MATRIX scale type, because the image matrix is only
 * honoured in that mode.
 */
package com.lanvilix.beingintouch.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fills itself with its picture like centerCrop, but places the visible band
 * vertically by a fraction: 0 shows the top of the picture, 0.5 its middle and 1 its bottom.
 */
public class PercentageCropImageView extends ImageView {
    /**
     * The fraction of the overflowing height that is hidden above the view; the default of 0.5
     * centres the picture.
     */
    private float cropYCenterOffsetPct = 0.5f;

    public PercentageCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public PercentageCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public PercentageCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
    }

    public void setCropYCenterOffsetPct(float cropYCenterOffsetPct) {
        this.cropYCenterOffsetPct = cropYCenterOffsetPct;
        cropImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        cropImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        cropImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cropImage();
    }

    private void cropImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout, or for a drawable with no intrinsic size, no matrix is set; onSizeChanged
        // retries once the view has a size.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // The larger ratio makes both sides cover the view. For example, a 100x100 view and a
        // 200x400 image give max(0.5, 0.25) = 0.5, so the scaled picture is 100x200.
        float scale = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Horizontal overflow is always split evenly. Vertically, the shift is (100 - 200) * pct,
        // so pct 0 gives 0 (the top shows) and pct 1 gives -100 (the bottom shows).
        matrix.postTranslate((viewWidth - imageWidth * scale) / 2f,
                (viewHeight - imageHeight * scale) * cropYCenterOffsetPct);
        setImageMatrix(matrix);
    }
}
