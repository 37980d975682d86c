package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.message.PushMessage;
import cn.jpush.android.ui.PushDialog;

/**
 * Stand-in for the push SDK's callback of PushReceiver's push dialog: accepted, the message opens.
 */
class DialogCallback implements PushDialog.Listener {
	private PushReceiver receiver;
	private Context context;
	private PushMessage message;

	DialogCallback(PushReceiver receiver, Context context, PushMessage message) {
		this.receiver = receiver;
		this.context = context;
		this.message = message;
	}

	@Override
	public void onResult(boolean accepted) {
		if (accepted) {
			PushReceiver.openMessage(receiver, context, message);
		}
	}
}
