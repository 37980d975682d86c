package cn.jpush.android.message;

/**
 * Stand-in for the push SDK's message shown in a popup with an icon and a large image. The push server
 * that sends it can't be had; only the fields the SDK's code reads are here.
 */
public abstract class PopupMessage extends PushMessage {
	public String iconPath;
	public String iconUrl;
	public String imagePath;
}
