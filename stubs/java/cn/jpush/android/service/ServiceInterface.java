package cn.jpush.android.service;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.net.DeviceUtils;

/**
 * Stand-in for the push SDK's ServiceInterface. What it would send to the push server (reports,
 * connection changes) goes to the log, as that server can't be had.
 */
public class ServiceInterface {
	private static final String TAG = "ServiceInterface";

	public static void sendReport(Context context, String report) {
		Log.i(TAG, "report " + report);
	}

	public static void reportAction(String msgId, int action, Context context) {
		Log.i(TAG, "action " + action + " of message " + msgId);
	}

	public static void reportStatus(String msgId, int status, Context context) {
		Log.i(TAG, "status " + status + " of message " + msgId);
	}

	public static void reportStatusWithDetail(String msgId, int status, String detail, Context context) {
		Log.i(TAG, "status " + status + " of message " + msgId + ": " + detail);
	}

	public static void wakeUp(Context context) {
		Log.i(TAG, "wake up");
	}

	public static void onConnected(Context context) {
		Log.i(TAG, "network connected");
	}

	public static void onDisconnected(Context context) {
		Log.i(TAG, "network disconnected");
	}

	public static void scheduleRestart(Context context, int delay) {
		Log.i(TAG, "restart in " + delay + " ms");
	}

	public static String getDeviceId(Context context) {
		return DeviceUtils.getDeviceUniqueId(context);
	}
}
