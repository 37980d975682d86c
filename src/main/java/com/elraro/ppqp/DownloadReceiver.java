/*
 * Handles a broadcast announcing a finished download. It unregisters itself and shows the "path"
 * extra in a long toast. It then asks the system to open the file, choosing a viewer by the MIME
 * type guessed from the file's extension.
 */
package com.elraro.ppqp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

/**
 * 文件下载完成：提示并打开
 */
public class DownloadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Unregistering first makes the receiver single-use, and the receiver must have been
		// registered through the application context.
		context.getApplicationContext().unregisterReceiver(this);
		String path = intent.getStringExtra("path");
		Toast.makeText(context, "下载完成：" + path, Toast.LENGTH_LONG).show();
		// getFileExtensionFromUrl expects URL form, so the path becomes a file URI first; for
		// example /sdcard/a.pdf gives pdf and then application/pdf. An unknown extension yields a
		// null type.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString()));
		Intent open = new Intent(Intent.ACTION_VIEW);
		open.setDataAndType(Uri.fromFile(new File(path)), type);
		// A receiver's context is not an activity, so starting one needs a new task.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(open);
	}
}
