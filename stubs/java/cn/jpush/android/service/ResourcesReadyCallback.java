package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.message.PushMessage;
import cn.jpush.android.message.ResourceDownloader;

/**
 * Stand-in for the push SDK's callback of PushReceiver: once all of a message's resources are
 * there, the message opens, as an accepted dialog would open it.
 */
class ResourcesReadyCallback extends DialogCallback implements ResourceDownloader.Listener {
	ResourcesReadyCallback(PushReceiver receiver, Context context, PushMessage message) {
		super(receiver, context, message);
	}

	@Override
	public void onResourcesReady(boolean complete) {
		onResult(complete);
	}
}
