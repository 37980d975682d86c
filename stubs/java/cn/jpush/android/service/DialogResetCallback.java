package cn.jpush.android.service;

import cn.jpush.android.net.DialogHolder;
import cn.jpush.android.ui.PushDialog;

/**
 * Stand-in for the push SDK's callback of PushReceiver that clears the floating dialog.
 */
class DialogResetCallback implements PushDialog.Listener {
	DialogResetCallback(PushReceiver receiver) {
	}

	@Override
	public void onResult(boolean accepted) {
		DialogHolder.current = null;
	}
}
