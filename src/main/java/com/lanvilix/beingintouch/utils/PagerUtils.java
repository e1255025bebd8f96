/*
 * LinearLayout whose drawing is scaled about its centre by a factor set through setScaleBoth,
 * which triggers a redraw.
 */
package com.lanvilix.beingintouch.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PagerUtils extends LinearLayout{

	private float scale=1.0f;
	
	protected void onDraw(android.graphics.Canvas canvas) {
				int width=this.getWidth();
				int height=this.getHeight();
				
				// The pivot is the centre: a 200x100 view at 0.5 pivots at (100, 50) and draws its
				// content at half size, centred.
				canvas.scale(scale, scale, width/2, height/2);
				super.onDraw(canvas);
			};
			
			public void setScaleBoth(float mScale) {
				scale=mScale;
				this.invalidate();
			}
			
			public PagerUtils(Context context, AttributeSet attrs) {
				super(context, attrs);
			}


	public PagerUtils(Context context) {
		super(context);
	}
}
