package cn.jpush.android.service;

/**
 * Stand-in for the push SDK's NetworkStatus: whether the device is online, as PushReceiver last saw.
 */
public class NetworkStatus {
	public static boolean connected = false;
}
