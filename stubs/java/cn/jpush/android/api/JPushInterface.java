package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.net.PathResolver;
import cn.jpush.android.net.PreferenceUtils;
import cn.jpush.android.service.PushService;

/**
 * Stand-in for the push SDK's JPushInterface. The push server can't be had: init and stopPush only
 * turn push on and off on this device; debug mode makes the SDK log every level.
 */
public class JPushInterface {
	public static void setDebugMode(boolean debug) {
		PushService.logLevel = debug ? Log.VERBOSE : Log.INFO;
	}

	public static void init(Context context) {
		PreferenceUtils.init(context);
		PathResolver.prepare(context);
		PushService.pushEnabled = true;
	}

	public static void stopPush(Context context) {
		PushService.pushEnabled = false;
	}
}
