/*
 * Is the object page scripts call; its single callable method forwards a title string to the given
 * Handler as a message with what 0 and the title as obj.
 */
package com.elraro.ppqp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * 网页通过 AndroidWebview 调用的接口
 */
public class JavaScriptInterface {
	private Handler handler;

	public JavaScriptInterface(Context context, Activity activity, Handler handler) {
		this.handler = handler;
	}

	/**
	 * 网页设置标题
	 */
	@JavascriptInterface
	public void setTitle(String title) {
		// JavaScript bridge calls arrive on a WebView background thread, so the title is handed to
		// the handler's thread instead of touching views here.
		handler.obtainMessage(0, title).sendToTarget();
	}
}
