/*
 * Handles a broadcast for a finished update download. It unregisters itself and opens the file in
 * the "path" extra as an Android package, in a new task, so the system installer takes over.
 */
package com.elraro.ppqp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 新版本下载完成后交给系统安装
 */
public class UpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.getApplicationContext().unregisterReceiver(this);
		Intent install = new Intent(Intent.ACTION_VIEW);
		// The MIME type is fixed rather than guessed from the name, so the file is always handed
		// over as a package.
		install.setDataAndType(Uri.fromFile(new File(intent.getStringExtra("path"))),
				"application/vnd.android.package-archive");
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(install);
	}
}
