package cn.jpush.android.ui;

import android.content.Context;

import cn.jpush.android.message.PushMessage;

/**
 * Stand-in for the push SDK's JavaScript bridge of a push page; the pages that would call it come
 * from the push server, which can't be had, so it offers the page nothing.
 */
public class JsBridge {
	public JsBridge(Context context, PushMessage message) {
	}
}
