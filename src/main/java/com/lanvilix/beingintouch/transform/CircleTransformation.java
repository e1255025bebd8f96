package com.lanvilix.beingintouch.transform;

import android.content.Context;
import android.graphics.Bitmap;

import com.b.a.d.b.a.c_2;
import com.b.a.d.d.a.d_2;

/**
 * Circular crop transformation; its result depends only on the input bitmap, passed to
 * CircleCrop.crop.
 */
public class CircleTransformation extends d_2
{
    public CircleTransformation(Context context) {
        super(context);
    }

    /**
     * Crops the given {@link Bitmap} to a circle.
     *
     * @param pool The bitmap pool.
     * @param toTransform The {@link Bitmap} to be circularly cropped.
     * @param outWidth The requested width.
     * @param outHeight The requested height.
     * @return The circularly cropped {@link Bitmap}.
     */
    @Override
    protected Bitmap a(c_2 pool,
                                     Bitmap toTransform, int outWidth, int outHeight) {
        // pool, outWidth and outHeight are not used, so the output size follows toTransform rather
        // than the requested size.
        return CircleCrop.crop(toTransform);
    }

    @Override
    public String a()
    {
        return "Glide_Circle_Transformation";
    }
}
