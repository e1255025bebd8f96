/*
 * Picasso calls transform on each loaded bitmap and caches the result under key, so every image
 * loaded with this transformation comes out as a circle from CircleCrop.
 */
package com.lanvilix.beingintouch.utils;

import android.graphics.Bitmap;

import com.lanvilix.beingintouch.transform.CircleCrop;
import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops an image to a circle.
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = CircleCrop.crop(source);
        // Picasso expects the source to be recycled when a different bitmap is returned;
        // CircleCrop makes a new one for every non-null source.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        // Part of Picasso's cache key, so circle-cropped copies are cached apart from plain ones
        // of the same image.
        return "circle";
    }
}
