package cn.jpush.android.net;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the push SDK's PreferenceUtils: the SDK's own settings on this device, in a shared
 * preferences file of its own.
 */
public class PreferenceUtils {
	/** Loads the settings file, so that later reads find it in memory. */
	public static void init(Context context) {
		preferences(context);
	}

	public static String getString(Context context, String key, String defValue) {
		return preferences(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue) {
		return preferences(context).getInt(key, defValue);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("push_settings", Context.MODE_PRIVATE);
	}
}
