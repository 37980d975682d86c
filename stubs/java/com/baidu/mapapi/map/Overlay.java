package com.baidu.mapapi.map;

/**
 * Stand-in for the map SDK's Overlay: the base of the layers drawn over a map, by type.
 */
public abstract class Overlay {
	protected int mType;
}
