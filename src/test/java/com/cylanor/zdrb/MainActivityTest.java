package com.cylanor.zdrb;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends ServedTestBase {

	@Test
	public void startsOnTheNewsTabWithPageOne() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.lv_zdrb);
		waitFor("news rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
		TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_titile);
		assertEquals("为什么冬天的早晨特别难起床", title.getText().toString());
	}
}
