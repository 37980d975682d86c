package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.message.PushMessage;
import cn.jpush.android.net.DialogHolder;

/**
 * Stand-in for the push SDK's callback of PushReceiver's floating dialog: accepted, the message
 * opens; either way the floating dialog is gone.
 */
class FloatingDialogCallback extends DialogCallback {
	FloatingDialogCallback(PushReceiver receiver, Context context, PushMessage message) {
		super(receiver, context, message);
	}

	@Override
	public void onResult(boolean accepted) {
		DialogHolder.current = null;
		super.onResult(accepted);
	}
}
