/*
 * Answers whether the device has a network that is connected right now.
 */
package com.talrator.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** What the SDK asks about the phone. */
public final class MyPhoneInfo {

	public static boolean hasInternetConnection(final Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as offline.
		return network != null && network.isConnected();
	}
}
