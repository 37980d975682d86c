package cn.jpush.android.message;

/**
 * Stand-in for the push SDK's PushMessage2: a message shown in a popup with an icon and a large image. The push server
 * that sends it can't be had; only the fields the SDK's code reads are here.
 */
public abstract class PushMessage2 extends PushMessage {
	public String iconPath;
	public String iconUrl;
	public String imagePath;
}
