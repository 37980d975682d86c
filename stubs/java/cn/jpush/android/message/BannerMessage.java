package cn.jpush.android.message;

/**
 * Stand-in for the push SDK's BannerMessage: a banner message. The push server
 * that sends it can't be had; only the fields the SDK's code reads are here.
 */
public abstract class BannerMessage extends PushMessage {
	public String content;
	public String iconUrl;
	public String linkUrl;
}
