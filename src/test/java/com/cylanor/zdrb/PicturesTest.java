/*
 * Tests the tv_qsyk pictures tab: captions and thumbnails, paging on scroll, pulls, the
 * full-screen large-image dialog, and how an overlapping pull and page load run one at a time.
 * openPictures waits for the tab's myListview to be built and for its 10 rows.
 */
package com.cylanor.zdrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PicturesTest extends ServedTestBase {
	MainActivity main;
	ListView list;

	private void openPictures() {
		main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.tv_qsyk).performClick();
		waitFor("the pictures tab", () -> main.findViewById(R.id.myListview) != null);
		list = (ListView) main.findViewById(R.id.myListview);
		waitFor("page one without its empty last item", () -> rows(list) == 10);
	}

	private String caption(int position) {
		// Builds a fresh row view from the adapter, so captions can be read at positions that are
		// off screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void pageOneListsCaptionsAndThumbnails() {
		openPictures();
		assertEquals("这只猫的表情亮了（1）", caption(1));
		ImageView image = (ImageView) list.getChildAt(1).findViewById(R.id.iv_image);
		waitFor("the thumbnail", () -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.loading_image);
	}

	@Test
	public void scrollingToTheEndAppendsTheLastPageAndAPullReloadsPageOne() {
		openPictures();
		assertEquals(1, list.getFooterViewsCount());
		scrollToEnd(list);
		waitFor("page two", () -> rows(list) == 20);
		assertEquals("这才是真正的自拍（11）", caption(11));
		assertEquals(0, list.getFooterViewsCount());
		ListAdapter before = list.getAdapter();
		pull(list);
		// A new adapter proves the pull replaced the list rather than trimming it back to 10.
		waitFor("a new list", () -> list.getAdapter() != before);
		assertEquals(10, rows(list));
		assertEquals("这只猫的表情亮了（1）", caption(1));
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void aPullAndAPageLoadThatOverlapRunOneAtATime() {
		openPictures();
		PausedExecutorService tasks = new PausedExecutorService();
		// A paused executor holds AsyncTask work, so the test decides when each queued load runs.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		View spinner = list.findViewById(R.id.head_progressBar);
		// page two asked for while a pull loads is dropped, and the next scroll to the end loads it
		drag(list);
		scrollToEnd(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		tasks.runAll();
		waitFor("the refresh", () -> spinner.getVisibility() == View.GONE);
		// The page-two request dropped during the refresh is made by this next scroll, which shows
		// up as a queued task.
		scrollToEnd(list);
		waitFor("the page two request", tasks::hasQueuedTasks);
		tasks.runAll();
		waitFor("page two", () -> rows(list) == 20);
		drag(list);
		tasks.runAll();
		waitFor("page one again", () -> rows(list) == 10);
		// a pull while page two loads ends with page two
		scrollToEnd(list);
		waitFor("the page two request", tasks::hasQueuedTasks);
		// This pull comes while the page-two request is queued. After both run the list has 20
		// rows, so page two is kept.
		drag(list);
		tasks.runAll();
		waitFor("the refresh", () -> spinner.getVisibility() == View.GONE);
		assertEquals(20, rows(list));
	}

	@Test
	public void aTapShowsTheThumbnailThenTheLargeImageFullScreen() {
		openPictures();
		ImageView thumbnail = (ImageView) list.getChildAt(1).findViewById(R.id.iv_image);
		waitFor("the thumbnail", () -> shadowOf(thumbnail.getDrawable()).getCreatedFromResId() != R.drawable.loading_image);
		list.performItemClick(list.getChildAt(1), 1, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(R.style.Dialog_Fullscreen, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());
		ImageView large = (ImageView) dialog.findViewById(R.id.iv_largeimage);
		// The dialog first shows the thumbnail's own drawable, then swaps in a separate
		// 480-pixel-wide bitmap once its progress bar is hidden.
		assertSame(thumbnail.getDrawable(), large.getDrawable());
		waitFor("the large image", () -> dialog.findViewById(R.id.pg_loding).getVisibility() == View.GONE);
		assertNotSame(thumbnail.getDrawable(), large.getDrawable());
		assertEquals(480, ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth());
		// Tapping the large image closes the dialog.
		large.performClick();
		assertFalse(dialog.isShowing());
	}
}
