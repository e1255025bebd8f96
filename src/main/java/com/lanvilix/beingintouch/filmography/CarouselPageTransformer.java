/*
 * Shrinks and shifts each page of a ViewPager by its distance from the pager's centre, so side
 * pages look smaller and are pulled toward the middle page.
 */
package com.lanvilix.beingintouch.filmography;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer for pager
 */
public class CarouselPageTransformer implements ViewPager.PageTransformer {

    private final int peekWidth;
    private ViewPager pager;

    public CarouselPageTransformer(Context context) {
        // 180 dp in pixels; a page's sideways shift is its centre offset times this width.
        peekWidth = dpToPx(context, 180);
    }

    private int dpToPx(Context context, float dps) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    @Override
    public void transformPage(View view, float position) {

        if (pager == null) {
            // The parent pager is read from the first page seen and reused for every later call.
            pager = (ViewPager) view.getParent();
        }

        // Offset of the page centre from the pager centre, scaled down to shrink side pages
        float centreOffset = (view.getLeft() - pager.getScrollX() + view.getMeasuredWidth() / 2 - pager.getMeasuredWidth() / 2)*0.25f / pager.getMeasuredWidth();
        // Example: a page whose centre lies one full pager width right of centre gets centreOffset
        // 0.25, so scale 0.75 and a shift left by a quarter of peekWidth.
        float scale = 1.0f - Math.abs(centreOffset);
        // Scale reaches zero only four or more pager widths from centre; such pages keep their
        // previous transform.
        if (scale > 0) {
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationX(centreOffset * -peekWidth);
        }
    }
}
