/*
 * Opens the system chooser for a plain-text ACTION_SEND, with the message title as subject, the
 * text as body and activityTitle as the chooser heading.
 */
package com.cylanor.zdrb.util;

import android.app.Activity;
import android.content.Intent;

public class ShareMessage {

	/**
	 * 分享文字：标题和内容放入选择器
	 */
	public static void shareMsg(Activity activity, String activityTitle, String msgTitle, String msgText, String imgPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
		intent.putExtra(Intent.EXTRA_TEXT, msgText);
		activity.startActivity(Intent.createChooser(intent, activityTitle));
	}
}
