package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the map SDK's Projection: from a view's pixel to a map point.
 */
public interface Projection {
	GeoPoint fromPixels(int x, int y);
}
