package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for the push SDK's PushService. The real service keeps a connection to the push server,
 * which can't be had; this one only holds the SDK's switches: push on or off, notifications,
 * reports, and the lowest level the SDK logs.
 */
public class PushService extends Service {
	public static boolean pushEnabled = false;
	public static int logLevel = Log.INFO;
	public static boolean notifyEnabled = true;
	public static boolean reportEnabled = false;

	/** The service wakes by alarm while push is on. */
	public static boolean getAlarmEnabled() {
		return pushEnabled;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
