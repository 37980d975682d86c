package cn.jpush.android.ui;

import android.webkit.WebViewClient;

import cn.jpush.android.message.PushMessage;

/**
 * Stand-in for the push SDK's web client of a push page: the plain WebViewClient behaviour.
 */
public class PopupWebClient extends WebViewClient {
	public PopupWebClient(PushMessage message) {
	}
}
