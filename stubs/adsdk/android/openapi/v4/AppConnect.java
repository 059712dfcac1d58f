/*
 * Stand-in for the ad SDK's AppConnect (no ad network is rebuilt): reads the ad list
 * from the stand-in server at http://ads.example/ads.json.
 */
package android.openapi.v4;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConnect {
	private static AppConnect instance;

	public static AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	/** The ads the server lists; null when it can't be reached. */
	public List<AdInfo> getAdInfoList() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://ads.example/ads.json").openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			JSONArray ja = new JSONArray(out.toString("UTF-8"));
			List<AdInfo> list = new ArrayList<AdInfo>();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				list.add(new AdInfo(jo.getString("name"), jo.getString("text")));
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
