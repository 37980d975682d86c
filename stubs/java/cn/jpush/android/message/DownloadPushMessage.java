package cn.jpush.android.message;

/**
 * Stand-in for the push SDK's DownloadPushMessage: a message that offers a file to download. The push server
 * that sends it can't be had; only the fields the SDK's code reads are here.
 */
public abstract class DownloadPushMessage extends PushMessage {
	public String filePath;
	public String content;
	public String iconUrl;
	public String linkUrl;
}
