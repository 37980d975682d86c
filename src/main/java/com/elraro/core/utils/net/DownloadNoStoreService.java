/*
 * Performs a background version check. It downloads the text at the version_url string resource
 * and parses it into a map. When the map's Version entry differs from the installed versionName,
 * it posts that version to mHandler. run records the current date (yyyy-MM-dd) under exec_time and
 * sets exec_flag to true only when the check returns true. pageUpdate downloads the text at
 * ClientApplication.stringDataUrl and stores it under initdata, the key DataGetHandler reads.
 */
package com.elraro.core.utils.net;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elraro.core.utils.SharedPreferencesUtils;
import com.elraro.core.utils.database.FileControlUtils;
import com.elraro.ppqp.ClientApplication;
import com.elraro.ppqp.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 
 * @ClassName: DownloadNoStoreService
 *
 * @Description: 软件更新
 *
 */
public class DownloadNoStoreService implements Runnable {

	private Handler mHandler;
	private Context context;
	private Service progressService = null;// 提示文本
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	public DownloadNoStoreService(Handler mHandler, Context context) {
		this.mHandler = mHandler;
		this.context = context;
	}

	private String downLoadServiceObject(String strPath) {

		// Returned unchanged on a refused connection, a status of 400 or more, or any I/O
		// exception, so callers test for this string rather than for null.
		String resultStr = "error";

		InputStream is = null;
		HttpURLConnection httpConn = null;
		try {
			URL url = new URL(strPath);

			httpConn = (HttpURLConnection) url.openConnection();
			// A refused connection leaves 404 here, which skips the read and keeps error.
			int resCode = 404;
			try {
				resCode = httpConn.getResponseCode();
			} catch (ConnectException ce) {
				ce.printStackTrace();
			}
			if (resCode < 400) {

				httpConn.connect();
				is = httpConn.getInputStream();

				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				int n = 0;
				byte[] b = new byte[1024 * 1024];
				while ((n = is.read(b)) != -1) {
					sb.write(b, 0, n);
				}
				resultStr = sb.toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (httpConn != null) {
					httpConn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return resultStr;
	}

	private void sendMsg(String message) {
		Message msg = new Message();
		msg.obj = message;
		mHandler.sendMessage(msg);
	}

	/**
	 * 版本强制更新检查
	 * 
	 * @return
	 */
	private boolean versionCheck() {
		boolean result = true;
		String resultStr = downLoadServiceObject(context.getResources()
				.getString(R.string.version_url));
		// A failed download and an empty reply both return false, so run records nothing.
		if (resultStr != null && !resultStr.equals("error")) {
			if (resultStr != null && !resultStr.equals("") && resultStr.length() > 0) {
				HashMap<String, String> hmap = new HashMap<String, String>();
				try {
					// If parsing throws, hmap may lack Version. That takes the version == null
					// branch below, which still returns true.
					FileControlUtils.getInstance().getStringList(resultStr, hmap);
				} catch (Exception e) {
					Log.e("lampapp", "...server data may not prepared shutdown ...lampapp...");
				}
				String version = hmap.get("Version");
				String oldVersion = getAppVersionName(context);
				if (version == null) {
					result = true;
				}else {
					try {
						// For example, a server Version of 1.2 against an installed 1.1 posts 1.2
						// and returns true. Equal strings post nothing but also return true.
						if (!version.equals(oldVersion)) {
							sendMsg(version);
						}
					} catch (Exception e) {
						Log.e("test", e.getMessage());
						result = false;
					}
				}
			} else {
				result = false;
			}
		} else {
			result = false;
			Log.e("test", "versionCheck NG, please check the network!");
		}
		return result;
	}

	/**
	 * 获取当前app的versionName
	 * 
	 * @param context
	 * @return
	 */
	private String getAppVersionName(Context context) {
		// Falls back to an empty string when the package lookup fails or versionName is null or
		// empty, so it never returns null.
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
		}
		return versionName;
	}

	/**
	 * page 信息 更新
	 * 
	 * @return
	 */
	private boolean pageUpdate() {
		boolean result = true;
		// Reuses downLoadServiceObject, so an unreachable server yields error and leaves the
		// stored initdata untouched.
		String resultStr = downLoadServiceObject(ClientApplication.stringDataUrl);
		if (resultStr != null && !resultStr.equals("error")) {
			Log.d("test", "pageUpdate OK");
			SharedPreferencesUtils.setSharedPref(context, "initdata",
					resultStr);
		} else {
			result = false;
			Log.e("test", "pageUpdate NG, please check the network!");
		}
		return result;
	}

	@Override
	public void run() {
		// A false result, from a network failure or an empty reply, skips updating exec_time and
		// exec_flag.
		if (versionCheck()) {
			Log.d("test", "back ground update successfully!");
			SharedPreferencesUtils.setSharedPref(context, "exec_time",
					sdf.format(new Date()));
			SharedPreferencesUtils.setSharedPref(context, "exec_flag",
					"true");
		}
	}
}
