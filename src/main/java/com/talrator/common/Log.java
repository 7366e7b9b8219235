/*
 * Static wrappers that pass tag and message unchanged to android.util.Log at info, warning and
 * error level.
 */
package com.talrator.common;

/** Hands the SDK's log lines on to android.util.Log. */
public final class Log {

	public static void i(final String tag, final String message) {
		android.util.Log.i(tag, message);
	}

	public static void w(final String tag, final String message) {
		android.util.Log.w(tag, message);
	}

	public static void e(final String tag, final String message) {
		android.util.Log.e(tag, message);
	}
}
