package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the map SDK's OverlayItem: a point with its marker (no info window is drawn).
 */
public class OverlayItem {
	private GeoPoint point;
	private Drawable marker;
	/** How the marker is bound to the point: 1 centre bottom, 2 centre. */
	private int bound;

	/**
	 * Title and snippet are dropped; the SDK keeps them.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public Drawable getMarker() {
		return marker;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public void a(int bound) {
		this.bound = bound;
	}
}
