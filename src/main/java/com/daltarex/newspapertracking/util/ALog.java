/*
 * Sends log lines to android.util.Log under one static tag, "ALog" until setTag replaces it for
 * every caller.
 */
package com.daltarex.newspapertracking.util;

import android.util.Log;

/**
 * Static wrapper over android.util.Log that writes under one app-wide tag, set once at start.
 * The one-string forms log the text as it is; the forms with arguments format it first, as
 * String.format does.
 */
public class ALog {

	private static String tag = ALog.class.getSimpleName();

	public static void setTag(String tag) {
		ALog.tag = tag;
	}

	public static void e(String message) {
		Log.e(tag, message);
	}

	/**
	 * Logs under the given tag instead of the app-wide one.
	 */
	public static void e(String tag, String message) {
		// A call with exactly two strings, such as e("%s", name), resolves here rather than to the
		// format form, because Java prefers a fixed-arity match over varargs.
		Log.e(tag, message);
	}

	public static void e(String format, Object... args) {
		Log.e(tag, String.format(format, args));
	}

	public static void d(String format, Object... args) {
		Log.d(tag, String.format(format, args));
	}
}
