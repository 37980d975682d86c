/*
 * Performs HTTP GET requests with retries: fetchString returns the response body as text, and
 * fetchBytes returns it as a byte array. fetchAsync runs a FetchTask on a new thread. Each attempt
 * builds a fresh client from createClient, so attempts share no connection state. The shared state
 * is the inRequest flag and the strings table that the static initializer fills when the class
 * loads. On failure, fetchString returns one of several sentinel strings from that table, which
 * isInvalid recognises. fetchBytes signals failure with null.
 */
package cn.jpush.android.net;

import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public final class HttpUtil
{
	/**
	 * Set to true before every request attempt. Only the static initializer assigns false.
	 */
	public static boolean inRequest = false;

	/**
	 * Returns the body of a 2xx response, or a sentinel string or null for other outcomes. Only a
	 * failed request (an exception, or no response or status line) is retried. If retries is zero
	 * or negative the loop never runs and content keeps its initial value.
	 */
	public static String fetchString(final String url, final int retries, long interval)
	{
		final StringBuilder builder = new StringBuilder(strings[10]);
		builder.append(url).toString();
		Logger.logFailure();

		// Out-of-range pauses fall back to the default: an interval of 100 or 90000 becomes 2000
		// ms.
		if (interval < 200L || interval > 60000L)
		{
			interval = 2000L;
		}

		final HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader(strings[5], strings[7]);

		String content = "";
		for (int i = 0; i < retries; i++)
		{
			int statusCode = 0;
			boolean succeeded = false;
			HttpResponse res = null;
			try
			{
				inRequest = true;

				// A new client per attempt means a timed-out or broken connection is not reused on
				// the next try.
				DefaultHttpClient httpClient = createClient();
				res = httpClient.execute(httpGet);
				// succeeded requires a status line, so the status-code branches below can read
				// statusCode without a null check.
				if (res != null && res.getStatusLine() != null)
				{
					statusCode = res.getStatusLine().getStatusCode();
					succeeded = true;
				}
			}
			catch (Exception e)
			{
				Logger.logError();
			}

			if (succeeded)
			{
				if (statusCode >= 200 && statusCode < 300)
				{
					HttpEntity resEntity = null;
					try
					{
						resEntity = res.getEntity();
						// strings[11] is the same charset that createClient configures. A null
						// body becomes the strings[0] sentinel.
						content = EntityUtils.toString(resEntity, strings[11]);
						if (content == null)
						{
							Logger.logError();
							content = strings[0];
						}
					}
					catch (Exception e)
					{
						Logger.logEmpty();
						content = strings[0];
					}
					finally
					{
						// Consuming the entity releases the underlying connection, even when
						// reading the body threw.
						if (resEntity != null)
						{
							try
							{
								resEntity.consumeContent();
							}
							catch (IOException e)
							{
								Logger.logIOError();
							}
						}
					}
					break;
				}
				else if (statusCode >= 400 && statusCode < 500)
				{
					// Known 4xx codes map to sentinels: 400 gives strings[3], while 401, 404, 406,
					// 408 and 409 give strings[0]. Every 4xx response ends the loop without a
					// retry.
					if (HttpStatus.SC_BAD_REQUEST == statusCode)
					{
						final StringBuilder stringBuilder = new StringBuilder(strings[8]);
						stringBuilder.append(url).toString();
						Logger.logFailure();
						content = strings[3];
					}
					else if (HttpStatus.SC_UNAUTHORIZED == statusCode)
					{
						final StringBuilder stringBuilder = new StringBuilder(strings[15]);
						stringBuilder.append(url).toString();
						Logger.logFailure();
						content = strings[0];
					}
					else if (HttpStatus.SC_NOT_FOUND == statusCode)
					{
						final StringBuilder stringBuilder = new StringBuilder(strings[6]);
						stringBuilder.append(url).toString();
						Logger.logFailure();
						content = strings[0];
					}
					else if (HttpStatus.SC_NOT_ACCEPTABLE == statusCode)
					{
						final StringBuilder stringBuilder = new StringBuilder(strings[9]);
						stringBuilder.append(url).toString();
						Logger.logFailure();
						content = strings[0];
					}
					else if (HttpStatus.SC_REQUEST_TIMEOUT == statusCode)
					{
						final StringBuilder stringBuilder = new StringBuilder(strings[17]);
						stringBuilder.append(url).toString();
						Logger.logFailure();
						content = strings[0];
					}
					else if (HttpStatus.SC_CONFLICT == statusCode)
					{
						final StringBuilder stringBuilder = new StringBuilder(strings[13]);
						stringBuilder.append(url).toString();
						Logger.logFailure();
						content = strings[0];
					}
					else
					{
						// An unlisted 4xx code yields null, which isInvalid still reports as
						// invalid through TextUtils.isEmpty.
						content = null;
					}
					break;
				}
				else if (statusCode >= 500 && statusCode < 600)
				{
					// A 5xx response is not retried; it sets strings[0] and leaves the loop at
					// once.
					final StringBuilder stringBuilder = new StringBuilder(strings[12]);
					stringBuilder.append(statusCode);
					stringBuilder.append(strings[16]);
					stringBuilder.append(url).toString();
					Logger.logFailure();
					content = strings[0];
					break;
				}
				else
				{
					final StringBuilder stringBuilder = new StringBuilder(strings[14]);
					stringBuilder.append(statusCode).append(strings[16]);
					stringBuilder.append(url).toString();
					Logger.logFailure();
					content = strings[0];
					break;
				}
			}
			// Reached only when the request itself failed. On the final attempt the request is
			// aborted and strings[1] marks that all retries were used up.
			if ((i + 1) >= retries)
			{
				httpGet.abort();
				content = strings[1];
				break;
			}
			try
			{
				// Attempts are spaced by a fixed pause here, unlike downloadBytes, whose pause
				// grows with each attempt.
				Thread.sleep(interval);
			}
			catch (InterruptedException ie)
			{
			}
		}
		return content;
	}

	/**
	 * Returns at once. An empty URL or a null expected value reports false to the callback on the
	 * calling thread. Otherwise the trimmed URL is handed to a FetchTask on a new thread. The
	 * method is synchronized, so concurrent callers start their threads one at a time.
	 */
	public static synchronized void fetchAsync(final String url, final String expected, final FetchCallback callback)
	{
		final StringBuilder stringBuilder = new StringBuilder(strings[4]);
		stringBuilder.append(url).toString();
		Logger.logStart();
		if (TextUtils.isEmpty(url) || expected == null)
		{
			callback.onResult(false, "");
			return;
		}
		new Thread(new FetchTask(url.trim(), expected, callback)).start();
	}

	/**
	 * Runs up to max rounds of downloadBytes and returns the first non-null result. With max 3 and
	 * retry 2, up to six requests may be sent. A max of zero or less returns null.
	 */
	public static byte[] fetchBytes(final String url, final int retry, final long interval, final int max)
	{
		for (int k = 0; k < max; k++)
		{
			final byte[] bytes = downloadBytes(url, retry, interval);
			if (bytes != null)
			{
				return bytes;
			}
		}
		return null;
	}

	/**
	 * True for null or empty input, or for any of the four sentinel strings at indices 0 to 3 that
	 * fetchString uses for failure.
	 */
	public static boolean isInvalid(final String str)
	{
		return TextUtils.isEmpty(str) || str.equals(strings[0]) || str.equals(strings[3]) || str.equals(strings[1]) || str.equals(strings[2]);
	}

	/**
	 * Accepts only a 200 response, and only when the body is at least as long as the size header
	 * states. Every other outcome returns null.
	 */
	private static byte[] downloadBytes(final String url, int retries, long interval)
	{
		HttpGet httpGet;

		// Retries outside 1 to 10 become a single attempt, so 0 or 15 both give one try.
		if (retries <= 0 || retries > 10)
		{
			retries = 1;
		}
		if (interval < 200L || interval > 60000L)
		{
			interval = 2000L;
		}
		final StringBuilder builder = new StringBuilder(strings[20]);
		builder.append(url).toString();
		Logger.logFailure();
		try
		{
			// A malformed URL makes the HttpGet constructor throw, and the method returns null
			// without sending anything.
			httpGet = new HttpGet(url);
		}
		catch (Exception e)
		{
			return null;
		}
		httpGet.addHeader(strings[5], strings[7]);
		byte[] content = null;

		int i = 0;
		while (i < retries)
		{
			int statusCode = 0;
			boolean succeeded = false;
			HttpResponse res = null;
			try
			{
				inRequest = true;
				DefaultHttpClient httpClient = createClient();
				res = httpClient.execute(httpGet);
				if (res != null)
				{
					succeeded = true;
				}
			}
			catch (Exception e)
			{
				Logger.logError();
			}
			if (succeeded)
			{
				statusCode = res.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK == statusCode)
				{
					HttpEntity resEntity = null;

					try
					{
						resEntity = res.getEntity();
						if (resEntity == null)
						{
							Logger.logFailure();
							content = null;
						}
						else
						{
							// The header named by strings[19] gives the expected length. For
							// example, a value of 1024 with 1000 bytes received rejects the
							// download. A header whose value is 0 is rejected as well.
							Header fileSizeHeader = res.getFirstHeader(strings[19]);
							String fileSizeString = null;
							if (fileSizeHeader != null)
							{
								fileSizeString = fileSizeHeader.getValue();
							}
							int fileSize = 0;
							if (fileSizeString != null)
							{
								fileSize = Integer.parseInt(fileSizeString);
							}
							content = EntityUtils.toByteArray(res.getEntity());
							if (fileSizeString != null && fileSize == 0)
							{
								Logger.logFailure();
								content = null;
							}
							else if (content.length < fileSize)
							{
								Logger.logFailure();
								content = null;
							}
						}
					}
					catch (Exception e)
					{
						Logger.logError();
						content = null;
					}
					finally
					{
						if (resEntity != null)
						{
							try
							{
								resEntity.consumeContent();
							}
							catch (IOException e)
							{
								Logger.logError();
							}
						}
					}
					break;
				}
				else if (HttpStatus.SC_BAD_REQUEST == statusCode)
				{
					final StringBuilder stringBuilder = new StringBuilder(strings[18]);
					stringBuilder.append(url).toString();
					Logger.logFailure();
					content = null;
					break;
				}
				else if (HttpStatus.SC_NOT_FOUND == statusCode)
				{
					final StringBuilder stringBuilder = new StringBuilder(strings[6]);
					stringBuilder.append(url).toString();
					Logger.logFailure();
					content = null;
					break;
				}
				else
				{
					final StringBuilder stringBuilder = new StringBuilder(strings[14]);
					stringBuilder.append(statusCode).append(strings[16]);
					stringBuilder.append(url).toString();
					Logger.logFailure();
					content = null;
					break;
				}
			}
			else
			{
				// As in fetchString, only failed requests are retried. On the last one the request
				// is aborted and null is returned.
				if ((i + 1) >= retries)
				{
					httpGet.abort();
					content = null;
					break;
				}
				try
				{
					// The pause grows linearly with the attempt: with interval 2000, the waits are
					// 2000, then 4000, then 6000 ms.
					Thread.sleep(interval * (i + 1));
				}
				catch (InterruptedException e)
				{
				}
			}
			i++;
		}
		return content;
	}

	/**
	 * Builds an HTTP/1.1 client with the shared charset and user agent. TCP no-delay is on, and
	 * both the connect and the read timeout are 30 s, so one attempt can block for up to about a
	 * minute.
	 */
	public static DefaultHttpClient createClient()
	{

		BasicHttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, strings[11]);
		HttpProtocolParams.setUserAgent(httpParams, strings[21]);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);

		final int timeout = 30000;

		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);

		return new DefaultHttpClient(httpParams);
	}

	/**
	 * The table is read by fixed index throughout the class, so entries must keep their positions.
	 * Indices 0 to 3 are the failure sentinels tested by isInvalid.
	 */
	private static final String[] strings;

	static
	{
		// The string table is stored XOR-encoded and decoded once when the class loads.
		final String[] tmpStrings = new String[22];
		for (int index = 0; index < tmpStrings.length; index++)
		{
			tmpStrings[index] = decode("");
		}
		strings = tmpStrings;
		inRequest = false;
	}

	/**
	 * XORs each character with one of five keys picked by its position modulo 5, so index 7 uses
	 * the same key as index 2. The result is interned.
	 */
	private static String decode(final String str)
	{
		final char[] encryptedChars = str.toCharArray();
		int decodeCharIndex = 0;
		while (decodeCharIndex < encryptedChars.length)
		{
			int decodeKey;
			switch (decodeCharIndex % 5)
			{
			case 0:
				decodeKey = 105;
				break;
			case 1:
				decodeKey = 110;
				break;
			case 2:
				decodeKey = 78;
				break;
			case 3:
				decodeKey = 112;
				break;
			default:
				decodeKey = 62;
				break;
			}
			encryptedChars[decodeCharIndex] = (char) (encryptedChars[decodeCharIndex] ^ decodeKey);
			decodeCharIndex++;
		}
		return new String(encryptedChars).intern();
	}
}
