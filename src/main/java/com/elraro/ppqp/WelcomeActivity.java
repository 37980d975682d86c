/*
 * Runs the splash screen: it goes full screen, moves its progress bar in steps and, at most once a
 * day, binds BindService to run serverCheck. A DataGetHandler is posted to run one second later
 * with navigateDataHandler. A message with code 2 opens MainFragmentActivity with its obj as the
 * "navigate" extra, and any message finishes the splash. needUpdate keeps the last run date and a
 * flag in shared preferences.
 */
package com.elraro.ppqp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elraro.core.utils.SharedPreferencesUtils;
import com.elraro.core.utils.activity.ActivityUtils;
import com.elraro.core.utils.net.DataGetHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 启动界面
 */
public class WelcomeActivity extends Activity {
	private ProgressBar myWelcomeProgressBar = null;
	private Handler navigateDataHandler = null;
	private static SimpleDateFormat mDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private BindService bindService;
	private ServiceConnection conn = null;
	@Override
	protected void onResume() {
		super.onResume();
		// hw holds width then height; for a 1080x1920 screen the bar is 1020 wide with a left
		// margin of 30 and a top margin of 1920 - 480 - 30 = 1410.
		int[] hw = ActivityUtils.getInstance().getWidthHight(this); // 获取宽高
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) myWelcomeProgressBar
				.getLayoutParams();
		// 为横向进度条设置边距
		layoutParams.width = hw[0] - 60;
		layoutParams.leftMargin = 30;
		layoutParams.topMargin = hw[1] - hw[1]/4 - 30;
	}

	/**
	 * UI初始化
	 */
	private void initView() {
		myWelcomeProgressBar = findViewById(R.id.myWelcomeProgressBar);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置全屏幕
		ActivityUtils au = ActivityUtils.getInstance();
		au.setFullScreen(this);
		setContentView(R.layout.welcome_log);
		// 放进任务栈
		ActivityUtils.activityList.add(this);
		initView();
		SharedPreferencesUtils.removeSharedPref(this,
				"full_screen");
		myWelcomeProgressBar.setProgress(25);
		if (needUpdate()) {
			conn=new ServiceConnection() {
				
				@Override
				public void onServiceDisconnected(ComponentName name) {
					bindService=null;
					Log.e("test", "in onServiceDisconnected");
				}
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// The binder is assumed to be BindService's own MyBinder; any other binder
					// type throws ClassCastException.
					bindService= ((BindService.MyBinder) service)
							.getService();
					if (bindService != null) {
						bindService.serverCheck(WelcomeActivity.this);
					}
					Log.d("test", "in onServiceConnected");
				}
			};
			Intent intent = new Intent(getApplicationContext(),
					BindService.class);
			// Bound through the application context, so onDestroy must unbind through that same
			// context.
			getApplicationContext().bindService(intent, conn,
					Context.BIND_AUTO_CREATE);
		}

		myWelcomeProgressBar.setProgress(50);
		navigateDataHandler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					myWelcomeProgressBar.setProgress(95);
					String navigateData = msg.obj.toString();
					ActivityUtils.getInstance().leftIN_rightOUT_Transition(
							WelcomeActivity.this, WelcomeActivity.this,
							MainFragmentActivity.class, "navigate",
							navigateData);
				}
				// Runs for every message, so a failed fetch (any code other than 2) simply closes
				// the splash.
				WelcomeActivity.this.finish();
			}
		};
		// The DataGetHandler receives this handler and the code 2 that handleMessage checks for.
		navigateDataHandler.postDelayed(new DataGetHandler(this,
				navigateDataHandler, 2), 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Drops the pending DataGetHandler and any queued message so no navigation happens
			// after the user leaves.
			navigateDataHandler.removeCallbacksAndMessages(null);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (conn != null) {
			getApplicationContext().unbindService(conn);
		}
	}

	/**
	 * Returns false only when exec_flag is "true" and exec_time equals today's yyyy-MM-dd date.
	 * Otherwise it stores today, resets the flag to "false" and returns true, so another call on
	 * the same day returns true until exec_flag is set to "true".
	 */
	private boolean needUpdate() {
		Date date = new Date();
		String currentDate = mDateFormat.format(date);
		// 获取上次执行时间
		String lastExecTimeStr = SharedPreferencesUtils.getSharedPref(
				getApplicationContext(), "exec_time");
		String execFlag = SharedPreferencesUtils.getSharedPref(this,
				"exec_flag");
		boolean isUpdate = true;
		if ("true".equals(execFlag) && currentDate.equals(lastExecTimeStr)) {
			isUpdate = false;
			Log.e("test", "needUpdate false");
		} else {
			Log.e("test", "needUpdate true");
			SharedPreferencesUtils.setSharedPref(this, "exec_time",
					currentDate);
			SharedPreferencesUtils.setSharedPref(this, "exec_flag", "false");
			isUpdate = true;
		}
		return isUpdate;
	}
}
