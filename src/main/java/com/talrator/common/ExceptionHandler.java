/*
 * Logs a caught exception as an error naming where it was caught and, on request, prints its stack
 * trace to standard error.
 */
package com.talrator.common;

/** Reports a caught exception with the class and method where it was caught. */
public final class ExceptionHandler {

	public static void HandleException(final String className, final String methodName, final Exception e, final boolean printStackTrace) {
		Log.e("MySDK Billing Java", "Exception in " + className + "." + methodName + ": " + e);
		if (printStackTrace) {
			e.printStackTrace();
		}
	}
}
