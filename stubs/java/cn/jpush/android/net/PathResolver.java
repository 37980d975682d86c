package cn.jpush.android.net;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the push SDK's PathResolver: the SDK keeps each message's files in a folder of its
 * own under the app's files.
 */
public class PathResolver {
	public static void prepare(Context context) {
		new File(context.getFilesDir(), "push").mkdirs();
	}

	public static String getMessageDir(Context context, String msgId) {
		File dir = new File(new File(context.getFilesDir(), "push"), msgId);
		dir.mkdirs();
		return dir.getPath() + File.separator;
	}
}
