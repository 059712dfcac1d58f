package com.cylanor.zdrb.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ShareMessage {

	/**
	 * 分享文字，imgPath指向一个文件时一并分享该图片
	 */
	public static void shareMsg(Activity activity, String activityTitle, String msgTitle, String msgText, String imgPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		File file = imgPath == null ? null : new File(imgPath);
		if (file != null && file.isFile()) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		} else {
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
		intent.putExtra(Intent.EXTRA_TEXT, msgText);
		activity.startActivity(Intent.createChooser(intent, activityTitle));
	}
}
