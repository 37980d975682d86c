package cn.jpush.android.message;

import android.graphics.BitmapFactory;

import cn.jpush.android.net.HttpUtil;

/**
 * Stand-in for the push SDK's ImageDownloader: fetches an image of a PopupView and hands it to the
 * view's handler.
 */
public class ImageDownloader extends Thread {
	private PopupView view;
	private String url;
	private int position;

	public ImageDownloader(PopupView view, String url, int position) {
		this.view = view;
		this.url = url;
		this.position = position;
	}

	@Override
	public void run() {
		byte[] bytes = HttpUtil.fetchBytes(url, 5, 5000L, 4);
		if (bytes != null) {
			view.handler.obtainMessage(position, BitmapFactory.decodeByteArray(bytes, 0, bytes.length)).sendToTarget();
		}
	}
}
