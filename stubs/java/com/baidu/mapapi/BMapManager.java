package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the map SDK's BMapManager. The real one asks the map provider's licence server
 * about the key; that server can't be had, so every key is refused as it would refuse a bad one.
 */
public class BMapManager {
	/** The permission state the SDK reports for a refused key. */
	public static final int PERMISSION_KEY_ERROR = 300;

	private MKGeneralListener listener;

	public BMapManager(Context context) {
	}

	/**
	 * Starts the manager and reports the key check to the listener: always refused.
	 */
	public boolean init(String key, MKGeneralListener listener) {
		this.listener = listener;
		// Called before init returns; the SDK reports this later.
		listener.onGetPermissionState(PERMISSION_KEY_ERROR);
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
