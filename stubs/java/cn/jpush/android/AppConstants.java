package cn.jpush.android;

import android.content.Context;

import cn.jpush.android.service.PushService;

/**
 * Stand-in for the push SDK's AppConstants: the app's push key and channel (none are set here), and
 * whether push is configured, which is while JPushInterface has it on.
 */
public class AppConstants {
	public static final String DEFAULT_URL = "about:blank";
	public static String appKey;
	public static String channel;

	public static boolean isConfigured(Context context) {
		return PushService.pushEnabled;
	}
}
