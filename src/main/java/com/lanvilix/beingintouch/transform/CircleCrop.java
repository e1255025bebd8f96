/*
 * crop cuts the centred square out of the source, then paints it through a shader onto a fresh
 * ARGB_8888 bitmap inside a circle, so only the disc gets pixels. A null source returns null.
 */
package com.lanvilix.beingintouch.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Crops a bitmap to the largest centred circle; the corners outside it are transparent.
 */
public class CircleCrop {

    public static Bitmap crop(Bitmap source) {
        if (source == null) return null;
        // For a 300x200 source, size is 200, x is 50 and y is 0, so the middle 200x200 square is
        // kept.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // A new bitmap starts fully transparent, which is what leaves the corners outside the
        // circle clear.
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // The shader maps squared's pixels one to one onto the canvas, so the circle shows the
        // image rather than a flat colour.
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // Radius and centre are both half the side, kept as a float so an odd side of 201 centres
        // the disc at 100.5.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        return result;
    }
}
