package cn.jpush.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import cn.jpush.android.message.PopupView;
import cn.jpush.android.message.PushMessage;

/**
 * Stand-in for the push SDK's PushDialog: a dialog showing a message's PopupView; its right button
 * accepts, its left button refuses, and the listener is told which.
 */
public class PushDialog extends Dialog {
	public interface Listener {
		void onResult(boolean accepted);
	}

	private PopupView view;
	private Listener listener;

	public PushDialog(Context context, PushMessage message, boolean cancelable) {
		super(context);
		setCancelable(cancelable);
		view = new PopupView(context, message);
		view.setLeftButtonListener(new ResultListener(false));
		view.setRightButtonListener(new ResultListener(true));
		setContentView(view);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void release() {
		view.destroyWebView();
	}

	private class ResultListener implements View.OnClickListener {
		private boolean accepted;

		ResultListener(boolean accepted) {
			this.accepted = accepted;
		}

		@Override
		public void onClick(View v) {
			dismiss();
			if (listener != null) {
				listener.onResult(accepted);
			}
		}
	}
}
