package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the map SDK's MapView: a plain view, no map is drawn. It takes every gesture, as a
 * map does, and its projection maps a pixel to a point by a fixed linear scale around its centre.
 */
public class MapView extends View {
	/** The point shown at the view's centre, in E6 degrees. */
	private static final int CENTER_LAT_E6 = 39915000;
	private static final int CENTER_LON_E6 = 116404000;
	/** E6 degrees per pixel. */
	private static final int SCALE_E6 = 10;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public Projection getProjection() {
		return new Projection() {
			@Override
			public GeoPoint fromPixels(int x, int y) {
				// The scale is fixed here; the SDK's projection follows zoom.
				return new GeoPoint(CENTER_LAT_E6 - (y - getHeight() / 2) * SCALE_E6,
						CENTER_LON_E6 + (x - getWidth() / 2) * SCALE_E6);
			}
		};
	}
}
