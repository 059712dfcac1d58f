/*
 * Tests the saved-articles tab, which lists the ids stored as a comma-separated string under "ids"
 * in the myids preferences. openSaved writes that string before opening the tab, so the order of
 * the ids sets the order of the rows. Deletion, the empty message, failure retries and pulls are
 * checked against both the rows and the stored string.
 */
package com.cylanor.zdrb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class FavouritesTest extends ServedTestBase {
	MainActivity main;
	ListView list;

	private SharedPreferences saved() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("myids", Context.MODE_PRIVATE);
	}

	private void openFavourites() {
		main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.tv_smwd).performClick();
		list = (ListView) main.findViewById(R.id.lv_sczdrb);
	}

	/** Saves the ids, opens the tab and waits for their rows. */
	private void openSaved(String ids) {
		saved().edit().putString("ids", ids).commit();
		openFavourites();
		// For example, "1003,1010,1001" must produce 3 rows.
		waitFor("the saved articles", () -> rows(list) == ids.split(",").length);
	}

	private View failureView() {
		// The failure view is found through the list's parent view.
		return ((View) list.getParent()).findViewById(R.id.ll_loading);
	}

	@Test
	public void withNothingSavedItAsksToSaveFirst() {
		openFavourites();
		assertEquals(View.VISIBLE, failureView().getVisibility());
		assertEquals("您还没有收藏任何日报，点击刷新", ((TextView) failureView().findViewById(R.id.tv_result)).getText().toString());
	}

	@Test
	public void savedArticlesAreListedInSavedOrderAndATapOpensOne() {
		openSaved("1003,1010,1001");
		assertEquals("人为什么会打哈欠", title(list, 1));
		assertEquals("北极熊的毛其实是透明的吗", title(list, 2));
		// In saved order, position 3 holds the third id, 1001, and the test checks the title that
		// row starts.
		list.performItemClick(list.getChildAt(3), 3, 0);
		assertEquals("为什么冬天的早晨特别难起床", shadowOf(main).getNextStartedActivity().getStringExtra("title"));
	}

	private void delete(int position) {
		// The long-click listener is called directly, and the delete prompt ("delete this
		// record?") is then confirmed with its positive button.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否删除该条记录？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the dialog to close", () -> !dialog.isShowing());
	}

	@Test
	public void aLongPressDeletesThatArticle() {
		openSaved("1003,1010,1001");
		delete(2);
		// Deleting row 2 drops the second id, 1010, and the last row moves up to position 2.
		assertEquals("1003,1001", saved().getString("ids", null));
		assertEquals(2, rows(list));
		assertEquals("为什么冬天的早晨特别难起床", title(list, 2));
	}

	@Test
	public void deletingTheLastOneShowsTheEmptyView() {
		openSaved("1003");
		delete(1);
		// Removing the only id leaves an empty string, not a missing key, and the list is hidden
		// behind the empty view.
		assertEquals("", saved().getString("ids", null));
		assertEquals(View.VISIBLE, failureView().getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void aTapOnTheFailureViewAndAPullLoadAgain() throws Exception {
		saved().edit().putString("ids", "1001").commit();
		serverDown();
		openFavourites();
		// A null adapter shows that the failed first load left no list behind.
		waitFor("the failure view", () -> failureView().getVisibility() == View.VISIBLE && list.getAdapter() == null);
		proxyTo(server.getPort());
		failureView().performClick();
		waitFor("the saved article", () -> rows(list) == 1);
		saved().edit().putString("ids", "1002,1001").commit();
		pull(list);
		waitFor("both saved articles", () -> rows(list) == 2);
		assertEquals("猫咪为什么喜欢钻纸箱", title(list, 1));
		serverDown();
		pull(list);
		// A pull with the server down shows the failure view without any wait. A tap then brings
		// the two rows back.
		assertEquals(View.VISIBLE, failureView().getVisibility());
		proxyTo(server.getPort());
		failureView().performClick();
		waitFor("the retried list", () -> failureView().getVisibility() == View.GONE && list.getVisibility() == View.VISIBLE);
		assertEquals(2, rows(list));
	}
}
