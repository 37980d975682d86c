package cn.jpush.android.message;

/**
 * Stand-in for the push SDK's BaseMessage: a message loaded from the push server. The push server
 * that sends it can't be had; only the fields the SDK's code reads are here.
 */
public abstract class BaseMessage extends PushMessage {
}
