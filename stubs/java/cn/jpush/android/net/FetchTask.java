package cn.jpush.android.net;

/**
 * Stand-in for the push SDK's FetchTask: fetches a url for HttpUtil.fetchAsync and tells the
 * callback whether the content came and holds the expected text.
 */
public class FetchTask implements Runnable {
	private String url;
	private String expected;
	private FetchCallback callback;

	public FetchTask(String url, String expected, FetchCallback callback) {
		this.url = url;
		this.expected = expected;
		this.callback = callback;
	}

	@Override
	public void run() {
		String content = HttpUtil.fetchString(url, 5, 2000L);
		callback.onResult(!HttpUtil.isInvalid(content) && content.contains(expected), content);
	}
}
