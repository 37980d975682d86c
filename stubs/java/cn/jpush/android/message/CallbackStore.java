package cn.jpush.android.message;

import android.content.Context;

/**
 * Stand-in for the push SDK's CallbackStore: what to do once a package the push server offered is
 * installed, kept on this device by package name.
 */
public class CallbackStore {
	public static String get(Context context, String packageName) {
		return context.getSharedPreferences("push_callbacks", Context.MODE_PRIVATE).getString(packageName, null);
	}
}
