/*
 * Returns a bitmap for a URL from a soft-reference memory map, else from a file in the app cache
 * directory, else downloads it on a new thread. A null return means the bitmap, or null on
 * failure, arrives later through ImageCallback on the main looper, which also records it in the
 * map.
 */
package com.cylanor.zdrb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 异步加载图片：先查内存，再查缓存目录中的文件，都没有时在后台下载
 */
public class AsyncImageLoader {
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public Bitmap loadDrawable(Context context, final String imageUrl, final ImageCallback imageCallback) {
		SoftReference<Bitmap> reference = imageCache.get(imageUrl);
		// The collector may clear soft references under memory pressure, so a key whose referent
		// is gone falls through to the disk and network paths.
		if (reference != null && reference.get() != null) {
			return reference.get();
		}
		// The file name is the hex of the URL's hashCode, so it is the same on every call for one
		// URL.
		final File file = new File(context.getCacheDir(), "img_" + Integer.toHexString(imageUrl.hashCode()));
		if (file.isFile()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				return bitmap;
			}
		}
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = Network.getResponse(imageUrl);
					FileOutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[4096];
					int count;
					while ((count = in.read(buf)) != -1) {
						out.write(buf, 0, count);
					}
					out.close();
					in.close();
					bitmap = BitmapFactory.decodeFile(file.getPath());
				} catch (IOException e) {
					e.printStackTrace();
					// Removing the partial file keeps the next call from decoding a truncated
					// image. The callback still fires, with null.
					file.delete();
				}
				final Bitmap loaded = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (loaded != null) {
							imageCache.put(imageUrl, new SoftReference<Bitmap>(loaded));
						}
						imageCallback.imageLoaded(loaded, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	public void clear() {
		imageCache.clear();
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String imageUrl);
	}
}
