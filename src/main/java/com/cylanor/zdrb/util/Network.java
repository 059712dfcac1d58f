/*
 * Sends GET requests over HttpURLConnection with 10-second connect and read timeouts, reads whole
 * responses into strings, and parses the update-check JSON into a Bundle. getResponse hands an
 * open stream to its caller, and inputStreamTOString reads that stream to the end and closes it.
 */
package com.cylanor.zdrb.util;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Network {

	/**
	 * 发送GET请求，返回响应内容；响应码不是200时抛出异常
	 */
	public static InputStream getResponse(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		// getResponseCode sends the request. Any status but 200, such as 204 or 404, becomes an
		// IOException naming the code and URL.
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + code + ": " + url);
		}
		return conn.getInputStream();
	}

	public static String inputStreamTOString(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int count;
		try {
			while ((count = in.read(buf)) != -1) {
				out.write(buf, 0, count);
			}
		} finally {
			in.close();
		}
		// Decoding waits until the whole body is buffered, so a multi-byte character split across
		// two 4096-byte reads stays intact.
		return new String(out.toByteArray(), charset);
	}

	/**
	 * 获取服务器上的最新版本：Result为"0"表示获取失败，否则versionInfo为{版本号, apk地址, 更新内容[, isOpenCp]}
	 */
	public static Bundle getSoftVersion(String url) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jo = new JSONObject(inputStreamTOString(getResponse(url), "utf-8"));
			String[] versionInfo;
			// The fourth entry exists only when the JSON has isOpenCp, so readers must check the
			// array length. A network error, bad JSON or a missing key sets Result to "0" instead.
			if (jo.has("isOpenCp")) {
				versionInfo = new String[] { jo.getString("version"), jo.getString("url"), jo.getString("content"), jo.getString("isOpenCp") };
			} else {
				versionInfo = new String[] { jo.getString("version"), jo.getString("url"), jo.getString("content") };
			}
			bundle.putString("Result", "1");
			bundle.putStringArray("versionInfo", versionInfo);
		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("Result", "0");
		}
		return bundle;
	}
}
