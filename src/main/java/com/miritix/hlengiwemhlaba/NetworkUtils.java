package com.miritix.hlengiwemhlaba;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network checks made with the application's context. */
public final class NetworkUtils {
	private NetworkUtils() {
	}

	/** True when the active network is connected. */
	public static boolean isOnline() {
		final Context context = AndromoApplication.getAppContext();
		if (context == null)
			return false;
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null)
			return false;
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	} // isOnline().
} // class NetworkUtils.
