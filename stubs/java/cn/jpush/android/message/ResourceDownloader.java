package cn.jpush.android.message;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/**
 * Stand-in for the push SDK's ResourceDownloader: checks on a thread of its own that a message's
 * resource files are on this device, then tells its listener.
 */
public class ResourceDownloader extends Thread {
	public interface Listener {
		void onResourcesReady(boolean complete);
	}

	private ArrayList paths;
	private Listener listener;

	public ResourceDownloader(Context context, ArrayList paths, boolean cacheable, boolean isDialog) {
		this.paths = paths;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		boolean complete = true;
		for (Object path : paths) {
			complete &= new File(String.valueOf(path)).exists();
		}
		listener.onResourcesReady(complete);
	}
}
