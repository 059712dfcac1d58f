/*
 * Robolectric tests of the article screen (WebViewActivity) and its comment list. The helpers open
 * the article with id, commintid and title extras, wait for ll_webview to show, and read which
 * drawable the star icon came from. The tests cover opening from a tapped row, failure and retry,
 * saving, sharing, and paging comments.
 */
package com.cylanor.zdrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ArticleTest extends ServedTestBase {

	/**
	 * setup() runs the activity through create, start and resume, so its loading has begun before
	 * the test acts.
	 */
	static WebViewActivity open(String id, String commintid, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("id", id).putExtra("commintid", commintid).putExtra("title", title);
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	static void waitForArticle(Activity web) {
		waitFor("the article", () -> web.findViewById(R.id.ll_webview).getVisibility() == View.VISIBLE);
	}

	static int star(Activity web) {
		// getCreatedFromResId tells iv_wsc_bg from iv_ysc_bg, so the star's state can be read.
		return shadowOf(((ImageView) web.findViewById(R.id.iv_sc)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aTappedRowOpensItsArticle() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.lv_zdrb);
		waitFor("page one", () -> rows(list) == 10);
		list.performItemClick(list.getChildAt(2), 2, 0);
		// Robolectric only records started intents, so the article activity is then built from the
		// recorded Intent by hand.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("猫咪为什么喜欢钻纸箱", intent.getStringExtra("title"));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals("猫咪为什么喜欢钻纸箱", web.getActionBar().getTitle());
		waitForArticle(web);
		WebView webview = (WebView) web.findViewById(R.id.webview);
		// The page is checked through the HTML given to loadDataWithBaseURL, which must carry the
		// title as an h2.
		assertTrue(shadowOf(webview).getLastLoadDataWithBaseURL().data.contains("<h2>猫咪为什么喜欢钻纸箱</h2>"));
	}

	@Test
	public void aFailedArticleShowsTheFailureViewAndATapRetries() throws Exception {
		serverDown();
		WebViewActivity web = open("1002", "2002", "猫咪为什么喜欢钻纸箱");
		View failure = web.findViewById(R.id.ll_loading);
		waitFor("the failure view", () -> failure.getVisibility() == View.VISIBLE);
		// After proxyTo routes requests back to the server, a click on the failure view must load
		// the article.
		proxyTo(server.getPort());
		failure.performClick();
		waitForArticle(web);
	}

	@Test
	public void theStarSavesTheArticleNewestFirst() {
		WebViewActivity first = open("1001", "2001", "A");
		assertEquals(R.drawable.iv_wsc_bg, star(first));
		first.findViewById(R.id.iv_sc).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.iv_ysc_bg, star(first));
		open("1005", "2005", "B").findViewById(R.id.iv_sc).performClick();
		// Saved ids live as one comma-joined string in the myids preferences, newest first, so
		// saving 1005 after 1001 gives "1005,1001".
		assertEquals("1005,1001", first.getSharedPreferences("myids", Context.MODE_PRIVATE).getString("ids", ""));
		// A newly opened activity for an id that is already saved must start with the filled star.
		assertEquals(R.drawable.iv_ysc_bg, star(open("1001", "2001", "A")));
	}

	@Test
	public void shareOffersTheTitleAndTheLink() {
		WebViewActivity web = open("1001", "2001", "A");
		web.findViewById(R.id.iv_share).performClick();
		Intent chooser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text joins a title line and a link line with CRLF, and the link uses
		// commintid (2001), not id.
		assertEquals("标题：A\r\n链接：http://news-daily.example/ZdrbInfo?id=2001", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void commentsOpenOnPageOneLoadMoreAndReloadOnAPull() {
		WebViewActivity web = open("1001", "2001", "A");
		web.findViewById(R.id.iv_commint).performClick();
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
				shadowOf(web).getNextStartedActivity()).setup().get();
		assertEquals("A", comments.getActionBar().getTitle());
		ListView list = (ListView) comments.findViewById(R.id.lv_list);
		waitFor("page one", () -> rows(list) == 50);
		// The footer shows while more pages remain. Once page two raises the count to 60, it is
		// removed.
		assertEquals(1, list.getFooterViewsCount());
		comments.findViewById(R.id.bt_load).performClick();
		waitFor("page two", () -> rows(list) == 60);
		assertEquals(0, list.getFooterViewsCount());
		pull(list);
		waitFor("page one again", () -> rows(list) == 50);
	}

	@Test
	public void aFailedCommentLoadToastsTheReason() throws Exception {
		serverDown();
		// With only a title given and the server down, ObjectList's fixed failure message must
		// appear as a toast.
		Intent intent = new Intent().putExtra("title", "A");
		Robolectric.buildActivity(CommentActivity.class, intent).setup();
		waitFor("the toast", () -> "评论加载失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
	}
}
