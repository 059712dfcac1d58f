/*
 * Stand-in for the ad SDK's SDKUtils (no ad network is rebuilt): connectivity and screen width.
 */
package android.openapi.v4;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SDKUtils {
	private Context context;

	public SDKUtils(Context context) {
		this.context = context;
	}

	public boolean isConnect() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The screen width in pixels. */
	public static int getDisplaySize(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
