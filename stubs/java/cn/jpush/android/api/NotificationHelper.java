package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import cn.jpush.android.message.PushMessage;

/**
 * Stand-in for the push SDK's notifications: a push message becomes a plain system notification,
 * tagged with its message id.
 */
public class NotificationHelper {
	private static final String CHANNEL = "push";

	public static void show(Context context, PushMessage message) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
		manager.notify(message.msgId, 0, new Notification.Builder(context, CHANNEL)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(message.title).setContentText(message.text).build());
	}

	public static void showPending(Context context, PushMessage message) {
		show(context, message);
	}

	public static void complete(Context context, String msgId) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(msgId, 0);
	}
}
