package cn.jpush.android.message;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Stand-in for the push SDK's handler of a PopupView: puts a downloaded image (what 0: the icon,
 * 1: the large image) into the view on the main thread.
 */
public class UiHandler extends Handler {
	private PopupView view;

	public UiHandler(PopupView view) {
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null) {
			(msg.what == 0 ? view.icon : view.bigImage).setImageBitmap((Bitmap) msg.obj);
		}
	}
}
