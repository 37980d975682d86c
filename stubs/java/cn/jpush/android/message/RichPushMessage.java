package cn.jpush.android.message;

/**
 * Stand-in for the push SDK's RichPushMessage: a message with rich (HTML) content. The push server
 * that sends it can't be had; only the fields the SDK's code reads are here.
 */
public abstract class RichPushMessage extends PushMessage {
	public String richContent = "";
}
