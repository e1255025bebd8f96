package com.lanvilix.beingintouch.transform;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Circular crop transformation; its result depends only on the input bitmap, passed to
 * CircleCrop.crop.
 */
public class CircleTransformation extends BitmapTransformation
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
    protected Bitmap transform(BitmapPool pool,
                                     Bitmap toTransform, int outWidth, int outHeight) {
        // pool, outWidth and outHeight are not used, so the output size follows toTransform rather
        // than the requested size.
        return CircleCrop.crop(toTransform);
    }

    @Override
    public String getId()
    {
        return "Glide_Circle_Transformation";
    }
}
