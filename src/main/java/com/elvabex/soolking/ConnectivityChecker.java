package com.elvabex.soolking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context when it is created.
 */
public final class ConnectivityChecker {
	private static Context context;

	private ConnectivityChecker() {
	}

	static void setContext(Context applicationContext) {
		context = applicationContext;
	}

	public static boolean isOnline() {
		// setContext must have run first. Before that, context is null and this throws
		// NullPointerException.
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Having no active network counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}
}
