package com.cylanor.zdrb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: the stand-in server on the sample data, then MainActivity under Robolectric.
 * Prints the texts the screen shows and saves target/screen.png. Run: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServedTestBase {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.lv_zdrb);
		waitFor("the first page", () -> rows(list) > 0);
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			waitFor("images", () -> true);
		}
		View screen = activity.getWindow().getDecorView();
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}

	private static void print(View view) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
