package cn.jpush.android.net;

import android.content.Context;

import cn.jpush.android.ui.PushDialog;

/**
 * Stand-in for the push SDK's DialogHolder: the floating push dialog on screen and its offset.
 */
public class DialogHolder {
	public static PushDialog current;
	public static int offsetX;
	public static int offsetY;

	public static void init(Context context) {
		current = new PushDialog(context, null, false);
		offsetX = context.getResources().getDisplayMetrics().widthPixels / 2;
		offsetY = context.getResources().getDisplayMetrics().heightPixels / 2;
	}
}
