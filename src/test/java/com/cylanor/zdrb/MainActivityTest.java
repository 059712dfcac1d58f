/*
 * Checks the tab MainActivity starts on, that tapping a tab switches pages, and that the selected
 * tab survives the activity being recreated.
 */
package com.cylanor.zdrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends ServedTestBase {

	@Test
	public void startsOnTheNewsTabWithPageOne() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.lv_zdrb);
		waitFor("page one", () -> rows(list) == 10);
		// Position 1 is the first data row of the 10 on page one.
		assertEquals("为什么冬天的早晨特别难起床", title(list, 1));
	}

	@Test
	public void tappingATabShowsItsPage() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.tv_qsyk).performClick();
		// tv_qsyk is the third tab, so its click moves the pager to index 2 and marks only that
		// tab as selected.
		assertEquals(2, ((ViewPager) main.findViewById(R.id.vPager)).getCurrentItem());
		assertTrue(main.findViewById(R.id.tv_qsyk).isSelected());
		assertFalse(main.findViewById(R.id.tv_zdrb).isSelected());
	}

	@Test
	public void leavingThePicturesTabAndComingBackStaysOnIt() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.tv_qsyk).performClick();
		// The test waits until myListview exists, so the page's view is built before recreate().
		// The restored pager and tab selection must still be on index 2 afterwards.
		waitFor("the pictures tab", () -> controller.get().findViewById(R.id.myListview) != null);
		MainActivity main = controller.recreate().get();
		assertEquals(2, ((ViewPager) main.findViewById(R.id.vPager)).getCurrentItem());
		assertTrue(main.findViewById(R.id.tv_qsyk).isSelected());
	}
}
