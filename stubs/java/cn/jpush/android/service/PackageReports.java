package cn.jpush.android.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push SDK's PackageReports: the report of a package installed or removed.
 */
public class PackageReports {
	public static String build(String packageName) {
		return report("installed", packageName);
	}

	public static String buildRemoval(String packageName) {
		return report("removed", packageName);
	}

	private static String report(String event, String packageName) {
		try {
			return new JSONObject().put("event", event).put("package", packageName).toString();
		} catch (JSONException e) {
			return "";
		}
	}
}
