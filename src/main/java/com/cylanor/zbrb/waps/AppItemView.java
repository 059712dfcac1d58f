/*
 * Builds one ad's list row as a vertical LinearLayout, with the ad name above the ad text. A
 * single shared instance is created on first use and serves every caller.
 */
package com.cylanor.zbrb.waps;

import android.content.Context;
import android.graphics.Color;
import android.openapi.v4.AdInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 广告列表中的一行：应用名称和广告语
 */
public class AppItemView {
	private static AppItemView instance;

	public static AppItemView getInstance() {
		if (instance == null) {
			instance = new AppItemView();
		}
		return instance;
	}

	/**
	 * Each call builds new views, so nothing is recycled between rows. Padding is 20 px at the
	 * sides and 12 px above and below, and the name is 17 sp black over 14 sp gray text.
	 */
	public View getAdapterView(Context context, AdInfo info, int width, int height) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 12, 20, 12);
		TextView name = new TextView(context);
		name.setText(info.getAdName());
		name.setTextSize(17);
		name.setTextColor(Color.BLACK);
		layout.addView(name);
		TextView text = new TextView(context);
		text.setText(info.getAdText());
		text.setTextSize(14);
		text.setTextColor(Color.GRAY);
		layout.addView(text);
		return layout;
	}
}
