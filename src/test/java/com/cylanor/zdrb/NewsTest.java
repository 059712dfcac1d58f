/*
 * Tests the first tab's lv_zdrb list: thumbnails, the failure view and its retry, paging on
 * scroll, and reloading by pull. openNews waits for page one's 10 rows before each check.
 */
package com.cylanor.zdrb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NewsTest extends ServedTestBase {
	MainActivity main;
	ListView list;

	private void openNews() {
		main = Robolectric.setupActivity(MainActivity.class);
		list = (ListView) main.findViewById(R.id.lv_zdrb);
		waitFor("page one", () -> rows(list) == 10);
	}

	@Test
	public void rowsGetTheirThumbnails() {
		openNews();
		ImageView image = (ImageView) list.getChildAt(1).findViewById(R.id.image);
		// loading_image is the placeholder, so any other source resource means the thumbnail has
		// arrived.
		waitFor("the thumbnail", () -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.loading_image);
		assertEquals("2013-08-20", ((TextView) list.getChildAt(1).findViewById(R.id.tv_time)).getText().toString());
	}

	@Test
	public void aFailedLoadShowsTheFailureViewAndATapLoadsAgain() throws Exception {
		serverDown();
		main = Robolectric.setupActivity(MainActivity.class);
		View failure = main.findViewById(R.id.ll_loading);
		waitFor("the failure view", () -> failure.getVisibility() == View.VISIBLE);
		// A failed first load both shows the failure view and toasts "加载失败" (load failed).
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
		proxyTo(server.getPort());
		failure.performClick();
		list = (ListView) main.findViewById(R.id.lv_zdrb);
		waitFor("page one", () -> rows(list) == 10);
	}

	@Test
	public void aFailedPageTwoThenATapShowsPageOneOnce() throws Exception {
		openNews();
		serverDown();
		scrollToEnd(list);
		View failure = main.findViewById(R.id.ll_loading);
		waitFor("the failure view", () -> failure.getVisibility() == View.VISIBLE);
		proxyTo(server.getPort());
		ListAdapter before = list.getAdapter();
		// After page two fails, a tap must rebuild the list from page one once: a new adapter with
		// 10 rows, not page one appended again.
		failure.performClick();
		waitFor("page one again", () -> list.getAdapter() != before);
		assertEquals(10, rows(list));
		assertEquals("为什么冬天的早晨特别难起床", title(list, 1));
		// The footer returns because page one is followed by more pages.
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void scrollingToTheEndAppendsTheLastPageAndAPullReloadsPageOne() {
		openNews();
		assertEquals(1, list.getFooterViewsCount());
		scrollToEnd(list);
		waitFor("page two", () -> rows(list) == 20);
		// Page two is the last page, so the footer is removed and row 20 is its final item.
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("打喷嚏时为什么会闭眼", title(list, 20));
		pull(list);
		waitFor("page one again", () -> rows(list) == 10);
		assertEquals(1, list.getFooterViewsCount());
	}
}
