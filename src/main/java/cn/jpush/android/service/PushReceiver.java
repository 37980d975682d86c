/*
 * Receives system and push broadcasts and dispatches each one by comparing its action with entries
 * of a string table built once at class load. Depending on the action it starts the push service,
 * reports package installs and removals, wakes the service, opens a downloaded file for install,
 * loads message resources, forwards messages to the app's own receiver, downloads a message's
 * local resources before display, tracks connectivity, or shows, moves and hides floating dialogs.
 * openMessage decides whether a message is delivered by broadcast or by starting an activity. The
 * static pendingMessage is kept across broadcasts and shown again when the network reconnects.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.AppConstants;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.message.BaseMessage;
import cn.jpush.android.message.CallbackStore;
import cn.jpush.android.message.DownloadPushMessage;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.message.ResourceDownloader;
import cn.jpush.android.message.ResourceLoader;
import cn.jpush.android.message.RichPushMessage;
import cn.jpush.android.net.DeviceUtils;
import cn.jpush.android.net.DialogHolder;
import cn.jpush.android.net.Logger;
import cn.jpush.android.net.PathResolver;
import cn.jpush.android.net.PreferenceUtils;
import cn.jpush.android.net.StringUtils;
import cn.jpush.android.ui.PushActivity;
import cn.jpush.android.ui.PushDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class PushReceiver extends BroadcastReceiver {
	
	/**
	 * Table of action names, extra keys and categories; every comparison in onReceive indexes it,
	 * so reordering entries changes which branch handles which broadcast.
	 */
	static final String[] STRINGS;
	/**
	 * Shared by all receiver instances; the connectivity branch passes it to
	 * NotificationHelper.showPending on connect whenever it is non-null.
	 */
	public static PushMessage pendingMessage;

	// Decodes the obfuscated string table
	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", ""
		};
		// Each character is XORed with keyAt of its position, so the key repeats every five
		// characters; interning lets equal results share one instance.
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ keyAt(j));
			}
			decoded[i] = new String(chars).intern();
		}
		STRINGS = decoded;
		pendingMessage = null;
	}

	/**
	 * Cycles through five fixed values by position modulo 5; for example position 7 gives 7 % 5 =
	 * 2, which returns 37.
	 */
	private static int keyAt(int index) {
		switch (index % 5) {
			case 0:
				return 100;
			case 1:
				return 17;
			case 2:
				return 37;
			case 3:
				return 19;
			default:
				return 88;
		}
	}

	/**
	 * Mode 2 starts PushActivity directly; otherwise a message with local paths is broadcast with
	 * a category, and one without is started from DeviceUtils.createPushIntent, but a rich message
	 * with non-empty content passes its intent to startActivity even when a broadcast intent was
	 * built.
	 */
	static void openMessage(PushReceiver receiver, Context context, PushMessage message) {
		Intent intent;
		if (message.mode == 2) {
			intent = new Intent();
			intent.putExtra(STRINGS[0], message);
			intent.putExtra(STRINGS[2], true);
			intent.setClass(context, PushActivity.class);
			// Starting an activity from a receiver's context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			boolean broadcast;
			if (message.localPaths != null && message.localPaths.size() > 0) {
				intent = new Intent();
				intent.putExtra(STRINGS[0], message);
				intent.setAction(STRINGS[1]);
				intent.addCategory(STRINGS[3]);
				broadcast = true;
			} else {
				intent = DeviceUtils.createPushIntent(context, message, false);
				broadcast = false;
			}
			// Rich messages are always opened as an activity
			if (message instanceof RichPushMessage && ((RichPushMessage) message).richContent.length() > 0) {
				broadcast = false;
			}
			if (broadcast) {
				context.sendBroadcast(intent);
				return;
			}
		}
		// Reached for mode 2, for messages without local paths and for rich messages with content.
		context.startActivity(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		new StringBuilder(STRINGS[27]).append(action).toString();
		Logger.logFailure();
		// Nothing is handled unless the application is configured and the intent carries an
		// action.
		if(!AppConstants.isConfigured(context.getApplicationContext()) || action == null){
			return;
		}
		if(action.equals(STRINGS[26])){
			PreferenceUtils.init(context);
			PathResolver.prepare(context);
			// The service is started, with a bundle whose key and value are the same table entry,
			// only while alarms are enabled.
			if(PushService.getAlarmEnabled()){
				Intent serviceIntent = new Intent(context, PushService.class);
				Bundle bundle = new Bundle();
				bundle.putString(STRINGS[11], STRINGS[11]);
				serviceIntent.putExtras(bundle);
				context.startService(serviceIntent);
			}else{
				Logger.logStop();
			}
		}else if(action.equals(STRINGS[14])){
			// Stripping the table prefix from the data string leaves the package name, used both
			// for the report and to look up a stored callback.
			String packageName = intent.getDataString().replace(STRINGS[4], "");
			
			String callback = CallbackStore.get(context, packageName);
			ServiceInterface.sendReport(context, PackageReports.build(packageName));
			if (TextUtils.isEmpty(callback)) {
				return;
			}
			// The stored callback yields a message id and an optional activity name; with only one
			// part the activity is empty.
			String[] parts = callback.split("");
			String msgId = parts[0];
			ServiceInterface.reportAction(msgId, 1002, context);
			String activity;
			if (parts.length >= 2) {
				activity = parts[1];
			} else {
				activity = "";
			}
			// The launch is skipped when the activity equals the table entry; a failed launch
			// reports 1100 after 1002 was already reported, and the notification is completed
			// either way.
			if(!activity.equals(STRINGS[7]) && !DeviceUtils.launchActivity(context, packageName, activity)){
				Logger.logFailure();
				ServiceInterface.reportAction(msgId, 1100, context);
			}
			NotificationHelper.complete(context, msgId);
		}else if(action.equals(STRINGS[30])){
			ServiceInterface.sendReport(context, PackageReports.buildRemoval(intent.getDataString().replace(STRINGS[4], "")));
		}else{
			if(action.equals(STRINGS[18])){
				if(PushService.notifyEnabled && PushService.getAlarmEnabled()){
					ServiceInterface.wakeUp(context);
				}
			}else{
				if(action.equals(STRINGS[31])){
					PushMessage pushMsg = (PushMessage) intent.getSerializableExtra(STRINGS[0]);
					if(pushMsg != null){
						// Only dialog-type messages continue; they are cast to DownloadPushMessage
						// and their filePath is handed to an activity with a MIME type from the
						// table.
						if(!pushMsg.isDialogType()){
							return;
						}else{
							ServiceInterface.reportAction(pushMsg.msgId, 1015, context);
							DownloadPushMessage downloadMsg = (DownloadPushMessage) pushMsg;
							Intent installIntent = new Intent();
							installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							installIntent.setAction(STRINGS[32]);
							installIntent.setDataAndType(Uri.fromFile(new File(downloadMsg.filePath)), STRINGS[34]);
							context.startActivity(installIntent);
						}
					}
				}else if(action.startsWith(STRINGS[15])){
					// Either check failing ends processing before any resource is loaded.
					if(DeviceUtils.isFlagEnabled(context)){
						Logger.logStop();
						return;
					}
					if(!DeviceUtils.isInActiveSchedule(context)){
						Logger.logStop();
						return;
					}
					String requestId = intent.getStringExtra(STRINGS[12]);
					if(StringUtils.isEmpty(requestId)){
						return;
					}
					String secondArg = intent.getStringExtra(STRINGS[28]);
					BaseMessage baseMessage = ResourceLoader.load(context, requestId, intent.getStringExtra(STRINGS[5]), secondArg);
					if(baseMessage == null){
						return;
					}
					// Cached messages are marked downloadable and downloaded; abortBroadcast then
					// stops lower-priority receivers of this ordered broadcast whenever a message
					// was loaded, cached or not.
					if(baseMessage.cached){
						baseMessage.downloadable = true;
						ResourceLoader.download(context, baseMessage);
					}
					abortBroadcast();
				}else{
					if(action.startsWith(STRINGS[8])){
						String msgId = intent.getStringExtra(STRINGS[19]);
						if(!StringUtils.isEmpty(msgId)){
							ServiceInterface.reportAction(msgId, 1000, context);
						}
						// Without a matching receiver in the app, the main activity is launched
						// and the message is not forwarded.
						boolean receiverExists = DeviceUtils.hasReceiver(context, STRINGS[33], true);
						if(!receiverExists){
							Logger.logDebug(STRINGS[29], STRINGS[24]);
							DeviceUtils.launchMainActivity(context);
							return;
						}
						Intent messageIntent = new Intent(STRINGS[33]);
						// All extras are copied; the category defaults to the package name, and
						// sending with category plus a table suffix as the permission limits
						// delivery to receivers holding that permission.
						messageIntent.putExtras(intent.getExtras());
						String category = intent.getStringExtra(STRINGS[21]);
						if(StringUtils.isEmpty(category)){
							category = context.getPackageName();
						}
						messageIntent.addCategory(category);
						new StringBuilder(STRINGS[13]).append(category).toString();
						Logger.logStop();
						context.sendBroadcast(messageIntent, String.valueOf(category) + STRINGS[10]);
					}else{
						if(action.equalsIgnoreCase(STRINGS[1])){
							Set<String> categorySet = intent.getCategories();
							if(categorySet == null||categorySet.size() == 0){
								Logger.logReset();
								return;
							}else{
								for (String category : categorySet){
									new StringBuilder(STRINGS[25]).append(category).toString();
									Logger.logStop();
									if(category.equals(STRINGS[3])){
										PushMessage pushMsg = (PushMessage) intent.getSerializableExtra(STRINGS[0]);
										if(pushMsg == null){
											Logger.logReset();
											return;
										}else{
											// Flag 2 becomes flag 1 with priority 3 and the
											// notification is shown at once, before any resources
											// are fetched.
											if(pushMsg.flags == 2){
												pushMsg.flags = 1;
												pushMsg.priority = 3;
												NotificationHelper.show(context, pushMsg);
											}
											ArrayList paths = pushMsg.localPaths;
											if(paths == null||paths.size() == 0){
												Logger.logReset();
												return;
											}else{
												// Types 1 and 2 are passed to the downloader as
												// dialog messages; the listener is built from this
												// receiver, the context and the message.
												boolean isDialog = (pushMsg.type==1 || pushMsg.type==2);
												try{
													ResourceDownloader downloader = new ResourceDownloader(context, paths, pushMsg.cacheable, isDialog);
													downloader.setListener(new ResourcesReadyCallback(this, context, pushMsg));
													downloader.start();
												}catch (Exception e) {
													Logger.logFinish();
												}
												// Only the first matching category is processed; the
												// loop never reaches a second one.
												return;
											}
										}
									}
								}
							}
							return;
						}else if(action.equalsIgnoreCase(STRINGS[16])){
							NetworkInfo networkInfo = intent.getParcelableExtra(STRINGS[6]);
							if(networkInfo != null){
								new StringBuilder(STRINGS[23]).append(networkInfo.toString()).toString();
								Logger.logStart();
								// This extra is checked before the state, so it marks the network
								// down even if the info reports connected.
								if(intent.getBooleanExtra(STRINGS[22], false)){
									Logger.logStart();
									NetworkStatus.connected = false;
									ServiceInterface.onDisconnected(context);
								}else if(NetworkInfo.State.CONNECTED == networkInfo.getState()){
									ServiceInterface.onConnected(context);
									Logger.logStart();
									NetworkStatus.connected = true;
									// On connect, pending downloads resume, a restart is scheduled
									// with 500 when reporting is enabled, and any pending message
									// is shown.
									if (DownloadService.hasPendingDownloads()) {
										DownloadService.resume(context);
									}
									if(PushService.reportEnabled){
										ServiceInterface.scheduleRestart(context,500);
									}
									if(pendingMessage != null){
										NotificationHelper.showPending(context, pendingMessage);
									}
								}else if(NetworkInfo.State.DISCONNECTED == networkInfo.getState()){
									Logger.logStart();
									NetworkStatus.connected = false;
									ServiceInterface.onDisconnected(context);
								}else{
									// Other states, such as connecting, leave NetworkStatus
									// unchanged.
									new StringBuilder(STRINGS[20]).append(networkInfo.getState()).append(STRINGS[17]).toString();
									Logger.logStart();
									return;
								}
							}
							return;
						}else if(action.equalsIgnoreCase(STRINGS[9])){
							PushMessage pushMsg = (PushMessage) intent.getSerializableExtra(STRINGS[0]);
							if(pushMsg == null){
								Logger.logReset();
							}else{
								// Mode 2 is ignored here; mode 4 replaces the current floating
								// dialog, mode 5 hides it, and any other mode shows a new dialog
								// and reports 1018.
								if(pushMsg.mode != 2){
									if(pushMsg.mode == 4){
										if(DialogHolder.current == null){
											DialogHolder.init(context);
										}
										DialogHolder.current.dismiss();
										if(DialogHolder.current != null){
											DialogHolder.current.release();
										}
										// The replacement dialog is built from the message after
										// its mode, interval and duration are reset, and the
										// shared offsets are reduced by 50 and 45 first.
										pushMsg.mode = 0;
										pushMsg.interval = 200;
										pushMsg.duration = 180;
										DialogHolder.offsetX = DialogHolder.offsetX - 50;
										DialogHolder.offsetY = DialogHolder.offsetY - 45;
										DialogHolder.current = new PushDialog(context, pushMsg, false);
										DialogHolder.current.setListener( new FloatingDialogCallback(this, context, pushMsg));
										DialogHolder.current.show();
									} else if (pushMsg.mode == 5) {
										if(DialogHolder.current==null){
											DialogHolder.init(context);
										}
										// Exceptions while hiding, dismissing or setting the
										// listener are caught and ignored so the broadcast still
										// finishes.
										try {
											DialogHolder.current.hide();
											DialogHolder.current.dismiss();
											DialogHolder.current.setListener(new DialogResetCallback(this));
										} catch (Exception e) {
										}
									}else{
										PushDialog dialog = new PushDialog(context, pushMsg, true);
										dialog.setListener(new DialogCallback(this, context, pushMsg));
										dialog.show();
										ServiceInterface.reportAction(pushMsg.msgId, 1018, context);
									}
								}
							}
						}
					}
				}
			}
		}
	}

}
