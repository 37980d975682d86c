package cn.jpush.android.service;

import android.content.Context;

/**
 * Stand-in for the push SDK's DownloadService, which downloads what the push server offers. That
 * server can't be had, so no download is ever queued and there is nothing to resume.
 */
public class DownloadService {
	public static boolean hasPendingDownloads() {
		return false;
	}

	public static void resume(Context context) {
	}
}
