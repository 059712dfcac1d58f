package com.cylanor.zdrb.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

public class Helper {

	/**
	 * 判断是否有可用的网络连接
	 */
	public static boolean checkConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getStringFromUrl(String url) throws IOException {
		return Network.inputStreamTOString(Network.getResponse(url), "utf-8");
	}
}
