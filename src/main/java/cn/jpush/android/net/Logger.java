/*
 * Logging helpers. The no-argument hooks have empty bodies and do nothing. Each key/value method
 * writes to android.util.Log only while PushService.pushEnabled is true and the level passes
 * isLoggable. It joins key, the separator strings[1] and value, and logs under the tag strings[0].
 * The static initializer fills the two-entry strings table and the other static fields.
 */
package cn.jpush.android.net;

import android.util.Log;

import cn.jpush.android.service.PushService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public final class Logger
{
	private static final SimpleDateFormat formatter;

	 private static ArrayList logs;

	 private static boolean enabled = false;
	 private static boolean debugMode = false;

	/**
	 * Like the other no-argument hooks below, this has an empty body, so calls such as those in
	 * HttpUtil produce no output.
	 */
	public static void logStart()
	{

	}

	public static void logFailure()
	{

	}

	public static void logReset()
	{

	}

	public static void logSkip()
	{

	}

	public static void logFinish()
	{

	}

	public static void logEmpty()
	{

	}

	public static void logError()
	{
	}

	public static void logIOError()
	{
	}

	public static void logStop()
	{

	}

	/**
	 * Both checks must pass before any string is built. With push disabled, nothing is logged at
	 * any level.
	 */
	public static void logVerbose(final String key, final String val)
	{
		if (PushService.pushEnabled)
		{
			if (isLoggable(Log.VERBOSE))
			{
				final StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(key).append(strings[1]).append(val).toString();
				Log.v(strings[0], stringBuilder.toString());
			}
		}
	}

	public static void logDebug(final String key, final String val)
	{
		if (PushService.pushEnabled)
		{
			if (isLoggable(Log.DEBUG))
			{
				final StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(key).append(strings[1]).append(val).toString();
				Log.d(strings[0], stringBuilder.toString());
			}
		}
	}

	public static void logInfo(final String key, final String val)
	{
		if (PushService.pushEnabled)
		{
			if (isLoggable(Log.INFO))
			{
				final StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(key).append(strings[1]).append(val).toString();
				Log.i(strings[0], stringBuilder.toString());
			}
		}
	}

	public static void logWarn(final String key, final String val)
	{
		if (PushService.pushEnabled)
		{
			if (isLoggable(Log.WARN))
			{
				final StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(key).append(strings[1]).append(val).toString();
				Log.w(strings[0], stringBuilder.toString());
			}
		}
	}

	/**
	 * Same gating as the two-argument form, but the throwable's stack trace is passed to Log.w.
	 */
	public static void logWarn(final String key, final String val, final Throwable tr)
	{
		if (PushService.pushEnabled)
		{
			if (isLoggable(Log.WARN))
			{
				final StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(key).append(strings[1]).append(val).toString();
				Log.w(strings[0], stringBuilder.toString(), tr);
			}
		}
	}

	public static void logError(final String key, final String val)
	{
		if (PushService.pushEnabled)
		{
			if (isLoggable(Log.ERROR))
			{
				final StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(key).append(strings[1]).append(val).toString();
				Log.e(strings[0], stringBuilder.toString());
			}
		}
	}

	public static void logError(final String key, final String val, final Throwable tr)
	{
		if (PushService.pushEnabled)
		{
			if (isLoggable(Log.ERROR))
			{
				final StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(key).append(strings[1]).append(val).toString();
				Log.e(strings[0], stringBuilder.toString(), tr);
			}
		}
	}

	/**
	 * Compares against PushService.logLevel using the android.util.Log constants. With logLevel
	 * set to Log.WARN, logDebug is suppressed while logWarn and logError pass.
	 */
	private static boolean isLoggable(final int level)
	{
		return level >= PushService.logLevel;
	}

	/**
	 * Index 0 is the log tag and index 1 is the separator between key and value.
	 */
	private static final String[] strings;

	static
	{
		// The string table is stored XOR-encoded and decoded once when the class loads.
		final String[] tmpStrings = new String[2];
		for (int index = 0; index < tmpStrings.length; index++)
		{
			tmpStrings[index] = decode("");
		}
		strings = tmpStrings;
		formatter = new SimpleDateFormat();

		logs = new ArrayList();

		enabled = false;
		debugMode = false;
	}

	/**
	 * Uses the same five-key cycling XOR as HttpUtil.decode, but with this class's own keys, and
	 * interns the result.
	 */
	private static String decode(final String str)
	{
		final char[] chars = str.toCharArray();
		int currentCharIndex = 0;
		while (currentCharIndex < chars.length)
		{
			int decodeKey;
			switch (currentCharIndex % 5)
			{
			case 0:
				decodeKey = 98;
				break;
			case 1:
				decodeKey = 74;
				break;
			case 2:
				decodeKey = 73;
				break;
			case 3:
				decodeKey = 71;
				break;
			default:
				decodeKey = 8;
			}
			chars[currentCharIndex] = (char) (chars[currentCharIndex] ^ decodeKey);
			currentCharIndex++;
		}
		return new String(chars).intern();
	}
}
