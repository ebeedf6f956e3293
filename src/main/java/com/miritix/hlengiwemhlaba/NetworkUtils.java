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
		// isConnected is false while a network is still connecting, so such a network counts as
		// offline.
		final NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	} // isOnline().

	/** True when the active network is a connected Wi-Fi network, where the cache may download. */
	public static boolean isCacheEnabled() {
		final NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	} // isCacheEnabled().

	/** True when the active network is a connected cellular network. */
	public static boolean isCellularConnected() {
		final NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	} // isCellularConnected().

	private static NetworkInfo activeNetwork() {
		// Without an application context every check reports no network.
		final Context context = AndromoApplication.getAppContext();
		if (context == null)
			return null;
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when no network is active.
		return manager != null ? manager.getActiveNetworkInfo() : null;
	} // activeNetwork().
} // class NetworkUtils.
