package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.net.PreferenceUtils;

/**
 * Stand-in for the push SDK's ServiceSettings: a setting of the push service on this device.
 */
public class ServiceSettings {
	public static String getValue(Context context, String key, String defValue) {
		return PreferenceUtils.getString(context, key, defValue);
	}
}
