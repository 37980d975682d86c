package cn.jpush.android.net;

/**
 * Stand-in for the push SDK's StringUtils.
 */
public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** An id in plain form: letters and digits only, lower case. */
	public static String normalize(String s) {
		return s.replaceAll("[^0-9A-Za-z]", "").toLowerCase();
	}
}
