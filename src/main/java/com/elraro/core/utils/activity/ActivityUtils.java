/*
 * Holds one shared instance of helpers that start activities with a slide animation, set window
 * flags, brightness and orientation, show alert dialogs and shut the app down. Two static stacks
 * of activity classes act as back and forward history. Going back pushes the current class onto
 * the forward stack and starts the class popped from the back stack, and going forward does the
 * reverse. exitClient finishes every activity in the public static activityList, clears both
 * stacks and ends the process.
 */
package com.elraro.core.utils.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ActivityUtils {
	/**
	 * Created eagerly when the class loads; getInstance always returns this same object, so the
	 * fields below are shared by all callers.
	 */
	private static ActivityUtils activityUtils = new ActivityUtils();
	/**
	 * Classes to return to on back. Only forward_leftOUT_rightIN_Transition pushes here, and only
	 * back_leftOUT_rightIN_Transition pops.
	 */
	private static Stack<Class<?>> activityStackBack = new Stack<Class<?>>();
	private static Stack<Class<?>> activityStackForward = new Stack<Class<?>>();
	/**
	 * Activities that exitClient finishes. It is public and mutable, so callers add and remove
	 * entries themselves.
	 */
	public static List<Activity> activityList = new ArrayList<Activity>();
	public static int activityType = 1;
	/**
	 * Refilled by each getMetrics call, so it always reflects the last activity measured.
	 */
	private DisplayMetrics metrics = null;

	public static ActivityUtils getInstance() {
		return activityUtils;
	}

	/**
	 * getWidthHight relies on this running first, because it reads the fields this call writes
	 * into metrics.
	 */
	private void getMetrics(Activity activity) {
		metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}
	/**
	 * The dialog is built on the activity, which supplies the window, while context is used only
	 * when the positive button calls exitClient. The negative listener is empty, so that button
	 * just closes the dialog.
	 */
	public void ConfirmExit(Activity activity,final Context context) {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("\u9000   \u51fa");
		ad.setMessage("\u662f\u5426\u9000\u51fa\u8f6f\u4ef6?");
		ad.setPositiveButton("\u786e  \u5b9a", new DialogInterface.OnClickListener() {
		@Override
			public void onClick(DialogInterface dialog, int i) {
				exitClient(context);
			}
		});
		ad.setNegativeButton("\u53d6  \u6d88", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
			}
		});
		ad.show();
	}

	/**
	 * The current activity is not finished. Example: back stack [A] while showing B: B goes onto
	 * the forward stack, A is started, and the back stack is left empty. With an empty back stack,
	 * the user is asked whether to exit instead.
	 */
	public void back_leftOUT_rightIN_Transition(Activity activity,
			Context context) {
		if (activityStackBack.size() > 0) {
			activityStackForward.push(activity.getClass());
			activity.startActivity(new Intent(context, activityStackBack.pop()));
			// overridePendingTransition must come right after startActivity to apply to that
			// transition.
			activity.overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		} else {
			ConfirmExit(activity,context);
		}
	}
	/**
	 * Order matters: push is stopped and activities are finished before the process is killed.
	 * System.exit only runs if killProcess returns.
	 */
	public void exitClient(Context context) {
		// 清除推送
		JPushInterface.stopPush(context);
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityStackForward.clear();
		activityStackBack.clear();
		// 杀死该应用进程
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses("com.elraro.ppqp");
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * Mirror of the back transition. With an empty forward stack it does nothing and shows no
	 * dialog.
	 */
	public void forward_leftOUT_rightIN_Transition(Activity activity,
			Context context) {
		if (activityStackForward.size() > 0) {
			activityStackBack.push(activity.getClass());
			activity.startActivity(new Intent(context, activityStackForward
					.pop()));
			activity.overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
	}

	/**
	 * Returns a two-element array {width, height} in pixels, for example {1080, 1920} on a
	 * 1080x1920 display.
	 */
	public int[] getWidthHight(Activity activity) {
		getMetrics(activity);
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	/**
	 * If the package lookup throws, the exception is printed and the text view keeps its previous
	 * text.
	 */
	public void initVersion(Context context, TextView versionTextView) {
		PackageInfo info;
		try {
			// The version shown is the calling app's own.
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionTextView.setText(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts cls with the same slide animation the back transition uses, and leaves both history
	 * stacks untouched.
	 */
	public void leftIN_rightOUT_Transition(Activity activity, Context context,
			Class<?> cls) {
		activity.startActivity(new Intent(context, cls));
		activity.overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * Adds one string extra under key before starting, so the target can read value from its
	 * intent.
	 */
	public void leftIN_rightOUT_Transition(Activity activity, Context context,
			Class<?> cls, String key, String value) {
		Intent intent = new Intent(context, cls);
		intent.putExtra(key, value);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	public void leftIN_rightOUT_Transition(Activity activity, Intent intent) {
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * Finishing after startActivity removes the current activity, so back from cls will not return
	 * to it.
	 */
	public void leftIN_rightOUT_close_Transition(Activity activity,
			Context context, Class<?> cls) {
		activity.startActivity(new Intent(context, cls));
		activity.overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		activity.finish();
	}

	public void leftIN_rightOUT_close_Transition(Activity activity,
			Context context, Class<?> cls, String key, String value) {
		Intent intent = new Intent(context, cls);
		intent.putExtra(key, value);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		activity.finish();
	}

	/**
	 * Unlike noNetWork, the only button just dismisses the dialog and does not exit.
	 */
	public void netSpeedSlowly(Activity activity, final Context context) {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("\u63d0  \u793a");
		ad.setMessage("\u6570\u636e\u521d\u59cb\u5316\u5931\u8d25!");
		ad.setNegativeButton("\u53d6  \u6d88", null);
		ad.show();
	}
	/**
	 * The only button exits the whole app through exitClient. Closing the dialog without pressing
	 * it does not exit.
	 */
	public void noNetWork(Activity activity, final Context context) {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("\u63d0  \u793a");
		ad.setMessage("\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38!");
		ad.setNegativeButton("\u786e  \u5b9a", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				exitClient(context);
			}
		});
		ad.show();
	}
	/**
	 * Brightness is a 0 to 1 fraction: isFirst gives full brightness, otherwise 0.045, which is
	 * 4.5% of maximum. The edited params only take effect once passed back to setAttributes.
	 */
	public void setBrightness(Activity activity, boolean isFirst) {
		// 亮度
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		if (isFirst) {
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		} else {
			lp.screenBrightness = 0.045f;
		}
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * requestFeature must be called before the activity sets its content view, or Android throws
	 * AndroidRuntimeException.
	 */
	public void setFullScreen(Activity activity) {
		Window window = activity.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * It does not request FEATURE_NO_TITLE, so the title bar stays. A null title leaves the
	 * current title unchanged.
	 */
	public void setFullScreenHasTitle(Activity activity, String title) {
		Window window = activity.getWindow();
		if (title != null) {
			activity.setTitle(title);
		}
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Same as setFullScreen, but also locks the activity to portrait.
	 */
	public void setFullScreenOrientation(Activity activity) {
		Window window = activity.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void setPortpaitScreenOrientation(Activity activity) {
		Window window = activity.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void setScreenOrientation(Activity activity) {
		Window window = activity.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Identical to the first leftIN_rightOUT_Transition overload, and it does not clear the
	 * history stacks.
	 */
	public void to_home_Transition(Activity activity, Context context,
			Class<?> cls) {
		activity.startActivity(new Intent(context, cls));
		activity.overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
}
