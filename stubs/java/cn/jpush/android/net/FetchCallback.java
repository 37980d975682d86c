package cn.jpush.android.net;

/**
 * Stand-in for the push SDK's FetchCallback: the result of HttpUtil.fetchAsync.
 */
public interface FetchCallback {
	void onResult(boolean success, String content);
}
