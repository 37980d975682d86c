/*
 * Static helpers for an Android push client. They identify the device, describe it as text or
 * JSON, check the app's manifest setup, manage a wake lock and start activities. At class load the
 * static block fills a fixed-position string table, whose entries the methods then use as intent
 * actions, preference keys, system service names, JSON keys and log text. Device identity is
 * resolved in order: getDeviceId, then getDeviceUniqueId, then getMacDigest or getInstallId, with
 * the install id kept in preferences and in a file under external storage. isPushSetupValid chains
 * the declaration, permission and receiver checks, may add to the shared permissions list, and may
 * register the shared pushReceiver at runtime.
 */
package cn.jpush.android.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jpush.android.AppConstants;
import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.InstrumentedListActivity;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.DownloadService;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceSettings;
import cn.jpush.android.service.WakeLockManager;
import cn.jpush.android.ui.PushActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceUtils {

	/**
	 * Telephony ids that getDeviceId rejects; an exact match sends it to the secure-settings
	 * fallback instead.
	 */
	private static List deviceIds;
	/**
	 * Created once by registerReceivers and reused for every runtime registration, so repeated
	 * calls register this same instance again.
	 */
	private static PushReceiver pushReceiver;

	/**
	 * External storage root plus a fixed suffix, fixed when the class loads; getInstallId keeps a
	 * second copy of the install id in this file, apart from the app's preferences.
	 */
	private static final String cachePath;
	/**
	 * Required permissions; any one not granted makes isPushSetupValid return false. The
	 * app-specific permission is appended at runtime, at most once.
	 */
	private static final ArrayList permissions;
	/**
	 * Permissions whose absence only produces a warning.
	 */
	private static final ArrayList optionalPermissions;
	/**
	 * Also warn-only; their warnings carry an extra suffix from the table.
	 */
	private static final ArrayList legacyPermissions;
	/**
	 * Read by fixed index throughout, so inserting or reordering entries shifts every lookup.
	 */
	private static final String[] strings;
	// Decode the string table and the id and permission lists.
	static {
		// Seventy entries, indices 0 to 69; createPushIntent reads the highest, 69.
		strings = new String[] {
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")),
				xorChars(toXorChars("")) };

		// Four rejected ids, compared with equals in getDeviceId.
		deviceIds = new ArrayList();
		deviceIds.add(xorChars(toXorChars("")));
		deviceIds.add(xorChars(toXorChars("")));
		deviceIds.add(xorChars(toXorChars("")));
		deviceIds.add(xorChars(toXorChars("")));

		// getExternalStorageDirectory is read here even if storage is unmounted; getInstallId
		// checks the mount state before touching this file.
		cachePath = Environment.getExternalStorageDirectory()
				.getPath()
				+ xorChars(toXorChars(""));
		// Filled once here; only permissions grows later, in isPushSetupValid.
		permissions = new ArrayList();
		optionalPermissions = new ArrayList();

		permissions.add(xorChars(toXorChars("")));
		permissions.add(xorChars(toXorChars("")));
		permissions.add(xorChars(toXorChars("")));
		permissions.add(xorChars(toXorChars("")));
		permissions.add(xorChars(toXorChars("")));

		optionalPermissions.add(xorChars(toXorChars("")));

		legacyPermissions = new ArrayList();
		legacyPermissions.add(xorChars(toXorChars("")));
		legacyPermissions.add(xorChars(toXorChars("")));
		legacyPermissions.add(xorChars(toXorChars("")));
		legacyPermissions.add(xorChars(toXorChars("")));
	}

	/**
	 * Changes only one-character input: lengths 0 and 2 or more come back untouched. For one char
	 * c, this step gives c^121 and xorChars then applies key 40 at index 0, so the net change is
	 * c^81, because 121^40 = 81. The array returned is the one from toCharArray, which xorChars
	 * changes in place.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();

		int length = chars.length;
		if (length >= 2)
			return chars;
		if (length == 0)
			return chars;

		chars[0] = (char) (chars[0] ^ 121);
		return chars;
	}

	// XORs each char with a repeating five-value key.
	private static String xorChars(char[] chars) {
		// The key depends on index % 5, so index 7 gives 7 % 5 = 2 and key 35, and the sequence
		// restarts every five chars.
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 40;
				break;
			case 1:
				key = 107;
				break;
			case 2:
				key = 35;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 121;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning makes equal decoded values share one instance; the callers still compare them
		// with equals.
		return (new String(chars)).intern();
	}

	/**
	 * The cast truncates toward zero: 10dp at density 1.5 gives 15, and 1dp at density 0.75 gives
	 * 0.
	 */
	public static int dpToPx(Context context, float dpValue) {
		final float density = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * density);
	}

	/**
	 * Builds an implicit intent, not aimed at any class. A receiving component must declare both
	 * the action and a category equal to this app's package name. NEW_TASK lets callers that are
	 * not activities start it.
	 */
	public static Intent createPushIntent(Context context, PushMessage msg,
			boolean isNotification) {
		Intent intent = new Intent();
		intent.putExtra(strings[69], isNotification);
		intent.putExtra(strings[68], msg);
		intent.setAction(strings[65]);
		intent.addCategory(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Joins eight fields with the separator strings[15] in fixed order: OS release plus SDK level,
	 * model, a stored service setting, device, channel, registration id, a 0/1 flag and screen
	 * size. A reader that splits on the separator depends on this order.
	 */
	public static String getDeviceSummary(Context context, String registrationId) {
		// Release and SDK level are joined with nothing between them, so release 4.4 with level 19
		// gives "4.419".
		final String sdkVersion = android.os.Build.VERSION.RELEASE + ""
				+ Integer.toString(android.os.Build.VERSION.SDK_INT);
		final String deviceModel = android.os.Build.MODEL;
		final String pushServiceName = ServiceSettings.getValue(context,
				strings[18], strings[12]);
		final String deviceBase = android.os.Build.DEVICE;
		// An empty channel becomes one space, so the field is never empty and the separators stay
		// in line.
		final String channel = StringUtils.isEmpty(AppConstants.channel) ? " "
				: AppConstants.channel;
		final String sourceDir = context.getApplicationInfo().sourceDir;
		final boolean v;
		// The flag is 1 only when sourceDir starts with strings[17]. A strings[14] prefix, any
		// other prefix or an empty sourceDir all give 0.
		if (StringUtils.isEmpty(sourceDir)) {
			Logger.logReset();
			v = false;
		} else {
			new StringBuilder(strings[13]).append(sourceDir).toString();
			Logger.logFailure();

			if (sourceDir.startsWith(strings[17]))
				v = true;
			else if (sourceDir.startsWith(strings[14]))
				v = false;
			else {
				Logger.logStop();
				v = false;
			}
		}
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width and height are joined with no separator: 1080 by 1920 gives "10801920". Null
		// metrics give a fixed placeholder.
		final String screen = dm == null ? strings[16]
				: dm.widthPixels + "" + dm.heightPixels;
		return new StringBuilder(sdkVersion).append(strings[15])
				.append(deviceModel).append(strings[15])
				.append(pushServiceName).append(strings[15])
				.append(deviceBase).append(strings[15]).append(channel)
				.append(strings[15]).append(registrationId)
				.append(strings[15]).append(v ? 1 : 0).append(strings[15])
				.append(screen).toString();
	}

	/**
	 * Reads only the manifest entry for the named class in this package; a missing name throws
	 * NameNotFoundException, which maps to false.
	 */
	private static boolean isServiceDeclared(Context context, String serviceName) {
		final PackageManager pm = context.getPackageManager();
		ComponentName componentName = new ComponentName(context
				.getPackageName(), serviceName);
		try {
			pm.getServiceInfo(componentName, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Throws IllegalArgumentException for a null context or an empty name instead of returning
	 * false; otherwise it checks the grant to this package.
	 */
	public static boolean hasPermission(Context context, String permissionName) {
		if (context == null || TextUtils.isEmpty(permissionName))
			throw new IllegalArgumentException(strings[44]);
		final PackageManager pm = context.getPackageManager();
		return pm.checkPermission(permissionName, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True when at least one manifest receiver matches the action together with a category equal
	 * to the package name.
	 */
	public static boolean hasReceiver(Context context, String action,
			boolean validate) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(action);
		intent.addCategory(context.getPackageName());
		List infos = pm.queryBroadcastReceivers(intent, 0);
		if (infos.isEmpty())
			return false;
		return true;
	}

	/**
	 * No active network, or a null type name, gives strings[42]. Otherwise the subtype, when
	 * present, is appended directly: "MOBILE" and "LTE" give "MOBILELTE".
	 */
	public static String getNetworkType(Context context) {
		final ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(strings[30]);
		final NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info == null)
			return strings[42];
		final String typeName = info.getTypeName();
		final String subtypeName = info.getSubtypeName();
		if (typeName == null)
			return strings[42];
		return subtypeName != null ? typeName + "" + subtypeName : typeName;
	}

	/**
	 * Returns an empty string when there is no active network; otherwise the type name in upper
	 * case, with no subtype.
	 */
	public static String getNetworkTypeName(Context context) {
		final ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(strings[30]);
		final NetworkInfo info = connManager.getActiveNetworkInfo();
		return info == null ? "" : info.getTypeName().toUpperCase();
	}

	/**
	 * Carries the same values as getDeviceSummary, minus the flag and screen size and plus the
	 * network type, as JSON keyed by table entries. If a put throws, the exception is dropped and
	 * the fields added so far are still returned.
	 */
	public static String buildDeviceJson(Context context, String registrationId) {
		final String sdkVersion = android.os.Build.VERSION.RELEASE + ""
				+ Integer.toString(android.os.Build.VERSION.SDK_INT);
		final String deviceModel = android.os.Build.MODEL;
		final String pushServiceName = ServiceSettings.getValue(context,
				strings[18], strings[12]);
		final String deviceBase = android.os.Build.DEVICE;
		final String channel = StringUtils.isEmpty(AppConstants.channel) ? " "
				: AppConstants.channel;
		final String networkType = getNetworkType(context);
		JSONObject json = new JSONObject();
		try {
			json.put(strings[33], sdkVersion);
			json.put(strings[36], deviceModel);
			json.put(strings[12], pushServiceName);
			json.put(strings[31], deviceBase);
			json.put(strings[32], channel);
			json.put(strings[34], networkType);
			json.put(strings[35], registrationId);
		} catch (JSONException e) {
		}
		return json.toString();
	}

	/**
	 * Releases only a lock that is held, because releasing an unheld WakeLock throws. The manager
	 * keeps its reference after release.
	 */
	public static void releaseWakeLock() {
		PowerManager.WakeLock wakeLock = WakeLockManager.getInstance().getWakeLock();
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			Logger.logFailure();
		}
	}

	/**
	 * Each call builds a new lock and stores it in WakeLockManager before acquiring, so
	 * releaseWakeLock acts on the most recent one. PARTIAL keeps the CPU running with the screen
	 * off. It is acquired with no timeout and stays held until releaseWakeLock.
	 */
	public static void acquireWakeLock(Context context) {
		PowerManager pm = (PowerManager) context
				.getSystemService(strings[20]);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE,
				strings[19]);
		WakeLockManager.getInstance().setWakeLock(wakeLock);
		if (!WakeLockManager.getInstance().getWakeLock().isHeld()) {
			WakeLockManager.getInstance().getWakeLock().acquire();
		}
		Logger.logFailure();
	}

	/**
	 * Tries the MAC-based digest first, then the install id; a null install id becomes an empty
	 * string, so this never returns null.
	 */
	public static String getDeviceUniqueId(Context context) {
		String deviceId = getMacDigest(context);
		if (StringUtils.isEmpty(deviceId)) {
			deviceId = getInstallId(context);
			if (deviceId == null)
				deviceId = "";
		}
		return deviceId;
	}

	/**
	 * Returns false when the preference strings[24] is empty, and true when it is set but no
	 * schedule is stored. Otherwise the schedule's first part is read as day digits and its second
	 * as a start and end hour.
	 */
	public static boolean isInActiveSchedule(Context context) {
		if (PreferenceUtils.getString(context, strings[24], "")
				.equals("")) {
			Logger.logStop();
			return false;
		}
		String schedule = PreferenceUtils.getString(context,
				strings[23], "");
		if (TextUtils.isEmpty(schedule)) {
			Logger.logStop();
			return true;
		} else {
			new StringBuilder(strings[25]).append(schedule)
					.toString();
			Logger.logStop();
			String[] parts = schedule.split("");
			String repeat = parts[0];
			String timeRange = parts[1];

			String[] hours = timeRange.split(strings[26]);
			Calendar rightNow = Calendar.getInstance();
			// Calendar numbers days from SUNDAY = 1, so each digit d stands for weekday d + 1: "0"
			// matches Sunday and "6" matches Saturday.
			int curDay = rightNow.get(Calendar.DAY_OF_WEEK);
			int curHour = rightNow.get(Calendar.HOUR_OF_DAY);
			char[] days = repeat.toCharArray();
			for (int index = 0; index < days.length; index++) {
				char c = days[index];
				// A character that is not a digit, or an hour that is not numeric, throws
				// NumberFormatException to the caller.
				if (curDay == Integer.valueOf(String.valueOf(c)) + 1) {
					int startHour = Integer.valueOf(hours[0]);
					int endHour = Integer.valueOf(hours[1]);
					// Both bounds are inclusive: hours 8 and 22 match from 08:00 through 22:59. A
					// range whose start exceeds its end matches no hour.
					if (curHour >= startHour && curHour <= endHour) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * The manifest checks run as a chain, and the first failure skips the rest. The app-key check
	 * and the main-activity check always run. The method returns true only when the app key is set
	 * and every required check passed.
	 */
	public static boolean isPushSetupValid(Context context) {
		Logger.logDebug(strings[29],
				strings[49]);
		boolean isSettingValid = true;
		if (!isServiceDeclared(context, PushService.class.getCanonicalName())) {
			Logger.logError(strings[29],
					new StringBuilder(strings[57]).append(
							PushService.class.getCanonicalName())
							.toString());
			isSettingValid = false;
		} else if (!hasService(context, strings[59], false)) {
			Logger.logError(strings[29],
					strings[62]);
			isSettingValid = false;
		} else if (!hasService(context, strings[53], false)) {
			Logger.logError(strings[29],
					strings[60]);
			isSettingValid = false;
		}

		else {
			isServiceDeclared(context, DownloadService.class.getCanonicalName());

			// An undeclared PushReceiver does not fail validation: the receivers are registered at
			// runtime instead, and the receiver, alarm and permission checks below are skipped.
			if (!isReceiverDeclared(context,
					PushReceiver.class.getCanonicalName())) {
				Logger.logError(strings[29],
						new StringBuilder(strings[48])
								.append(PushReceiver.class.getCanonicalName())
								.toString());
				registerReceivers(context);
			} else {
				// A PushReceiver that answers strings[50] in the manifest only produces a warning.
				if (isReceiverRegistered(context,
						PushReceiver.class.getCanonicalName(), strings[50])) {
					Logger.logWarn(strings[29],
							strings[52]);
				}

				if (!hasReceiver(context, strings[58], true)) {
					Logger.logError(strings[29],
							strings[56]);
					isSettingValid = false;
				} else if (!isReceiverDeclared(context,
						AlarmReceiver.class.getCanonicalName())) {
					Logger.logError(strings[29],
							new StringBuilder(strings[48]).append(
									AlarmReceiver.class.getCanonicalName())
									.toString());
					isSettingValid = false;
				} else {
					isActivityDeclared(context,
							PushActivity.class.getCanonicalName());

					// The result of this lookup is not checked.
					final PackageManager pm = context.getPackageManager();
					Intent activityIntent = new Intent(strings[65]);
					activityIntent.addCategory(context.getPackageName());
					pm.queryIntentActivities(activityIntent, 0);

					// The app-specific permission is the package name plus a fixed suffix. It must
					// be defined on the device and, since it joins the required list, also
					// granted.
					String permission = context.getPackageName()
							+ strings[55];
					if (!isPermissionDefined(context, permission)) {
						Logger.logError(strings[29],
								new StringBuilder(strings[47])
										.append(permission).toString());
						isSettingValid = false;
					} else {
						// The list is static, so this check keeps repeated validations from adding
						// the same permission again.
						if (!permissions.contains(permission)) {
							permissions.add(permission);
						}
						Iterator iterator;
						boolean isPermissionFailed = false;
						// Stops at the first required permission that is not granted, so only that
						// one is logged.
						for (iterator = permissions.iterator(); iterator
								.hasNext();) {
							permission = (String) iterator.next();
							if (!hasPermission(context.getApplicationContext(),
									permission)) {
								Logger.logError(strings[29],
										new StringBuilder(strings[54])
												.append(permission).toString());
								isPermissionFailed = true;
								isSettingValid = false;
								break;
							}
						}

						// Optional and legacy permissions are checked only when every required one
						// is granted, and each missing one only logs a warning.
						if (!isPermissionFailed) {
							for (iterator = optionalPermissions.iterator(); iterator
									.hasNext();) {
								permission = (String) iterator.next();
								if (!hasPermission(context.getApplicationContext(),
										permission))
									Logger.logWarn(strings[29],
											new StringBuilder(strings[63])
													.append(permission).toString());
							}

							for (iterator = legacyPermissions.iterator(); iterator
									.hasNext();) {
								permission = (String) iterator.next();
								if (!hasPermission(
										context.getApplicationContext(),
										permission))
									Logger.logWarn(
											strings[29],
											new StringBuilder(strings[63])
													.append(permission)
													.append(strings[61])
													.toString());
							}
						}
					}
				}
			}
		}

		boolean isAppKeyValid = true;
		// An empty app key fails the overall result even when every manifest check passed.
		if (StringUtils.isEmpty(AppConstants.appKey)) {
			isAppKeyValid = false;
			Logger.logWarn(strings[29],
					strings[64]);
		}

		// A launcher activity that does not extend either instrumented base class only draws a
		// warning; it never changes the result.
		if (!isMainActivityInstrumented(context)) {
			Logger.logWarn(strings[29],
					strings[51]);
		}

		return isAppKeyValid && isSettingValid;
	}

	/**
	 * Enabled only when the stored int is exactly 1; a missing value reads as 0.
	 */
	public static boolean isFlagEnabled(Context context) {
		boolean isEnabled = PreferenceUtils.getInt(context,
				strings[28], 0) == 1;
		if (isEnabled) {
			Logger.logInfo(strings[29],
					strings[27]);
		}
		return isEnabled;
	}

	/**
	 * Compares the storage state with one table entry; any other state counts as unmounted.
	 */
	public static boolean isExternalStorageMounted() {
		final boolean isMounted = Environment.getExternalStorageState().equals(
				strings[43]);
		if (!isMounted)
			Logger.logFailure();
		return isMounted;
	}

	/**
	 * No active network, or one not yet connected, gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(strings[30]);
		NetworkInfo info = connectivity.getActiveNetworkInfo();

		return info != null && info.isConnected();
	}

	/**
	 * A null context throws, and an empty package returns false. The package's own launch intent
	 * is preferred. Without one, an explicit intent for the given activity is built, and if no
	 * activity is given either, the result is false.
	 */
	public static boolean launchActivity(Context context,
			String packageName, String activity) {
		if (context == null)
			throw new IllegalArgumentException(strings[46]);

		Intent launchIntent = null;
		if (TextUtils.isEmpty(packageName)) {
			new StringBuilder(strings[45]).append(packageName).toString();
			Logger.logSkip();
			return false;
		}
		launchIntent = getLaunchIntent(context, packageName);
		try {
			if (launchIntent == null) {
				if (TextUtils.isEmpty(activity)) {
					Logger.logFailure();
					return false;
				}

				launchIntent = new Intent();
				launchIntent.setClassName(packageName, activity);
				launchIntent.addCategory(strings[21]);
			}
			// setFlags replaces any flags the launch intent already had instead of adding to them.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
			return true;
		} catch (Exception e) {
			Logger.logError();
		}
		return false;
	}

	/**
	 * Uses a file URI for the path with a MIME type from the table. The file is not checked first,
	 * and exceptions from startActivity reach the caller.
	 */
	public static void installApk(Context context, String filePath) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(strings[1]);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				strings[2]);
		context.startActivity(intent);
	}

	/**
	 * Resolves the launcher activity inside this package only. If none resolves it returns
	 * silently; otherwise the intent is pinned to the resolved class before starting it.
	 */
	public static void launchMainActivity(Context context) {
		final Intent intent = new Intent(strings[22]);
		final String packageName = context.getPackageName();
		intent.setPackage(packageName);
		intent.addCategory(strings[21]);
		final PackageManager pm = context.getPackageManager();
		final ResolveInfo info = pm.resolveActivity(intent, 0);
		if (info == null) {
			return;
		}
		new StringBuilder(strings[37])
				.append(info.activityInfo.name).toString();
		Logger.logStop();
		intent.setClassName(packageName, info.activityInfo.name);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Reads the manifest entry only; a missing receiver maps to false through
	 * NameNotFoundException.
	 */
	public static boolean isReceiverDeclared(Context context,
			String receiverName) {
		final PackageManager pm = context.getPackageManager();
		ComponentName componentName = new ComponentName(context
				.getPackageName(), receiverName);
		try {
			pm.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Any package that the PackageManager can resolve by name counts as installed.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException nameNotFoundException) {
			return false;
		}
	}

	/**
	 * Keeps the telephony id only when the permission strings[3] is granted, the id has at least
	 * 10 characters and it is not one of the rejected ids; "12345", with 5 characters, is dropped.
	 * Otherwise the secure-settings value is used. If that is empty or matches strings[5], the
	 * chain continues with getDeviceUniqueId. Any exception falls back to getInstallId.
	 */
	public static String getDeviceId(Context context) {
		String deviceId = null;
		boolean rehash = true;
		try {
			if (hasPermission(context, strings[3])) {
				TelephonyManager tele = (TelephonyManager) context
						.getSystemService(strings[6]);
				deviceId = tele.getDeviceId();
			}

			if (StringUtils.isEmpty(deviceId))
				rehash = false;
			else if (deviceId.length() < 10)
				rehash = false;
			else {
				for (int i = 0; i < deviceIds.size(); i++)
					if (deviceId.equals(deviceIds.get(i))) {
						rehash = false;
						break;
					}
			}

			if (!rehash) {
				deviceId = Settings.Secure.getString(context
						.getContentResolver(),
						strings[4]);
				// The value is lowercased before the comparison, so it matches only if strings[5]
				// is itself lowercase.
				if (StringUtils.isEmpty(deviceId)
						|| strings[5]
								.equals(deviceId.toLowerCase())) {
					deviceId = getDeviceUniqueId(context);
				}
			}
		} catch (Exception e) {
			Logger.logFinish();
			deviceId = getInstallId(context);
		}
		return deviceId;
	}

	/**
	 * Returns null for a null or empty MAC, and also when any lookup throws, for example when the
	 * WifiManager is null. Otherwise the result is the MD5 hex of the MAC followed by the device
	 * model.
	 */
	private static String getMacDigest(Context context) {
		try {
			WifiManager wifi = (WifiManager) context
					.getSystemService(strings[66]);
			String mac = wifi.getConnectionInfo().getMacAddress();

			if (mac == null || mac.equals("")) {
				return null;
			}
			new StringBuilder(strings[67]).append(mac).toString();
			Logger.logStop();
			return md5Hex(new StringBuilder(mac).append(
					android.os.Build.MODEL).toString());
		} catch (Exception e) {
			Logger.logFinish();
		}

		return null;
	}

	/**
	 * Reads strings[39] from the private preferences file strings[40] first. When that is empty
	 * and storage is unmounted, it re-reads the same key and generates a random UUID only if the
	 * value is null, so a stored empty string is returned as it is. When storage is mounted, it
	 * uses the PreferenceUtils key strings[38], then the first line of the cache file, and finally
	 * a new generated id.
	 */
	private static String getInstallId(Context context) {
		Logger.logFailure();
		SharedPreferences sp = context.getSharedPreferences(strings[40],
				Context.MODE_PRIVATE);
		String deviceId = sp.getString(strings[39], null);
		if (StringUtils.isEmpty(deviceId)) {
			if (!isExternalStorageMounted()) {
				sp = context.getSharedPreferences(strings[40],
						Context.MODE_PRIVATE);
				deviceId = sp.getString(strings[39], null);
				if (deviceId == null) {
					deviceId = UUID.randomUUID().toString();
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(strings[39], deviceId);
					editor.commit();
				}
			} else {
				deviceId = PreferenceUtils.getString(context,
						strings[38], null);
				if (deviceId == null) {
					File file = new File(cachePath);
					if (file.exists())
						try {
							// The first line read becomes the id and is copied into preferences.
							// An empty file or FileNotFoundException falls through to generating a
							// new id.
							ArrayList list = FileStore.readLines(new FileInputStream(
									file));
							if (list.size() > 0) {
								deviceId = (String) list.get(0);
								PreferenceUtils.putString(context,
										strings[38], deviceId);
								new StringBuilder(
										strings[41]).append(deviceId)
										.toString();
								Logger.logStop();
								return deviceId;
							}
						} catch (FileNotFoundException e) {
						}
					StringBuilder sb = new StringBuilder();
					sb.append(System.currentTimeMillis());
					// nameUUIDFromBytes gives an MD5-based UUID fixed by the millisecond timestamp
					// text, so the same millisecond always produces the same id.
					String timeBasedUUID = UUID
							.nameUUIDFromBytes(sb.toString().getBytes())
							.toString();
					deviceId = StringUtils.normalize(timeBasedUUID);
					// The id goes to preferences before the file write, so an IOException below
					// still leaves the preference copy in place.
					PreferenceUtils.putString(context, strings[38],
							deviceId);
					FileOutputStream fos = null;
					try {
						// createNewFile does not create parent directories; if they are missing,
						// the IOException is logged and only the preference copy remains.
						file.createNewFile();
						fos = new FileOutputStream(file);
						fos.write(deviceId.getBytes());
						fos.flush();
						Logger.logStop();
					} catch (IOException e) {
						Logger.logFinish();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}
		return deviceId;
	}

	/**
	 * Each char is cast to a byte, which keeps only its low 8 bits, before hashing. Any exception,
	 * such as an unknown algorithm name, returns an empty string.
	 */
	private static String md5Hex(String src) {
		try {
			MessageDigest md = MessageDigest
					.getInstance(strings[0]);
			char[] chars = src.toCharArray();
			byte[] bytes = new byte[chars.length];
			for (int i = 0; i < chars.length; i++) {
				bytes[i] = (byte) chars[i];
			}
			bytes = md.digest(bytes);

			StringBuffer md5code = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				// Masking with 0xff turns the signed byte into 0..255, so a byte of -1 becomes 255
				// and then the hex "ff".
				int val = bytes[i] & 0xff;
				if (val < 0x10) {
					md5code.append("");
				}
				md5code.append(Integer.toHexString(val));
			}
			return md5code.toString();
		} catch (Exception e) {
			Logger.logFailure();
		}
		return "";
	}

	/**
	 * Checks that the permission is defined on the device by any package, not that it is granted.
	 * A null context or an empty name throws.
	 */
	private static boolean isPermissionDefined(Context context,
			String permissionName) {
		if (context == null || TextUtils.isEmpty(permissionName))
			throw new IllegalArgumentException(strings[44]);
		final PackageManager pm = context.getPackageManager();
		try {
			pm.getPermissionInfo(permissionName, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * True when the named class is declared as an activity of this package.
	 */
	private static boolean isActivityDeclared(Context context,
			String activityName) {
		final PackageManager pm = context.getPackageManager();
		ComponentName componentName = new ComponentName(context
				.getPackageName(), activityName);
		try {
			pm.getActivityInfo(componentName, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns null when the package is unknown. Otherwise it returns getLaunchIntentForPackage,
	 * which can itself be null when the package has no launcher activity; launchActivity handles
	 * both cases the same way.
	 */
	private static Intent getLaunchIntent(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, PackageManager.GET_GIDS);
			if (packageInfo != null) {
				return packageManager.getLaunchIntentForPackage(packageName);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;

	}

	/**
	 * Resolves this package's launcher activity, loads its class by name and reports whether it
	 * extends either instrumented base. A failed resolve, whose null result throws on the field
	 * access, or a class that cannot be found both end in the catch and return false.
	 */
	private static boolean isMainActivityInstrumented(Context context) {
		try {
			final Intent checkIntent = new Intent(strings[22]);
			checkIntent.setPackage(context.getPackageName());
			checkIntent.addCategory(strings[21]);
			final PackageManager pm = context.getPackageManager();
			final ResolveInfo info = pm.resolveActivity(checkIntent, 0);
			final ActivityInfo activityInfo = info.activityInfo;
			if (activityInfo != null) {
				Class activityClass = Class.forName(activityInfo.name);
				return activityClass == null ? false
						: InstrumentedActivity.class
								.isAssignableFrom(activityClass)
								|| InstrumentedListActivity.class
										.isAssignableFrom(activityClass);
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * No package is set, so a service of any installed app that handles the action makes this
	 * true.
	 */
	private static boolean hasService(Context context, String serviceName,
			boolean isExported) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(serviceName);
		List<ResolveInfo> resolveinfos = packageManager.queryIntentServices(intent, 0);
		if (resolveinfos.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Limited to this package's manifest receivers for the action; true only when one has exactly
	 * the given class name.
	 */
	private static boolean isReceiverRegistered(Context context,
			String receiverName, String action) {
		PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());

		final List infos = packageManager.queryBroadcastReceivers(intent, 0);
		int n = infos.size();

		for (int i = 0; i < n; i++) {
			ResolveInfo info = (ResolveInfo) infos.get(i);
			ActivityInfo activityInfo = info.activityInfo;
			if (activityInfo != null
					&& activityInfo.name.equals(receiverName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Registers the one shared receiver under four filters. The package add and remove filters
	 * need the data scheme, because those broadcasts carry a package URI that a filter without a
	 * scheme would not match. If registering them throws, the first two registrations stay in
	 * place.
	 */
	private static void registerReceivers(Context context) {
		Logger.logStop();
		if (pushReceiver == null) {
			pushReceiver = new PushReceiver();
		}
		final IntentFilter connectFilter = new IntentFilter(
				strings[7]);
		context.registerReceiver(pushReceiver, connectFilter);

		final IntentFilter messageFilter = new IntentFilter(
				strings[8]);
		context.registerReceiver(pushReceiver, messageFilter);

		try {
			final IntentFilter packageAddFilter = new IntentFilter(
					strings[10]);
			packageAddFilter.addDataScheme(strings[11]);
			IntentFilter packageRemoveFilter = new IntentFilter(
					strings[9]);
			packageRemoveFilter.addDataScheme(strings[11]);

			context.registerReceiver(pushReceiver, packageAddFilter);
			context.registerReceiver(pushReceiver, packageRemoveFilter);
		} catch (Exception e) {
		}
	}
}
