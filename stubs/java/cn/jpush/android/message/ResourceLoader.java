package cn.jpush.android.message;

import android.content.Context;
import android.util.Log;
import android.webkit.URLUtil;

import org.json.JSONObject;

/**
 * Stand-in for the push SDK's ResourceLoader. Messages and their resources come from the push
 * server, which can't be had: a load or download request goes to the log and brings nothing.
 */
public class ResourceLoader {
	private static final String TAG = "ResourceLoader";

	public static BaseMessage load(Context context, String requestId, String appId, String senderId) {
		Log.i(TAG, "load message " + requestId + " from the push server");
		return null;
	}

	public static void download(Context context, BaseMessage message) {
		Log.i(TAG, "download resources of message " + message.msgId + " from the push server");
	}

	public static JSONObject extractContent(Context context, String msgId, JSONObject json, String key) {
		return json.optJSONObject(key);
	}

	public static boolean isValidUrl(String url) {
		return URLUtil.isNetworkUrl(url);
	}
}
