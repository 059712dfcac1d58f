package com.cylanor.zdrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.StandInServer;

/** Runs each test against the stand-in server on the sample data, set as the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServedTestBase {
	StandInServer server;

	@Before
	public void startServer() throws IOException {
		server = new StandInServer(0, new File("stubs/data"));
		proxyTo(server.getPort());
		// a person drives the app by touch
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void stopServer() throws IOException {
		server.stop();
	}

	static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Points the app at a port where nothing answers. */
	static void serverDown() throws IOException {
		try (ServerSocket closed = new ServerSocket(0)) {
			proxyTo(closed.getLocalPort());
		}
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits without running the main looper, so no answer is applied meanwhile. */
	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The data rows a list shows, without its header and footer. */
	static int rows(ListView list) {
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * Pulls the list down from its top and waits for the refresh to end. The rows shown stay until
	 * the answer comes, also past the two seconds that the news and favourites refreshes wait in
	 * the background.
	 */
	static void pull(ListView list) {
		int shown = rows(list);
		drag(list);
		sleep(2500);
		assertEquals("rows during the refresh", shown, rows(list));
		View spinner = list.findViewById(R.id.head_progressBar);
		waitFor("the refresh", () -> spinner.getVisibility() == View.GONE);
	}

	/** Scrolls the list to its top, drags it down and lets go. */
	static void drag(ListView list) {
		list.setSelection(0);
		waitFor("the top", () -> list.getFirstVisiblePosition() == 0);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** Scrolls to the list's last row and ends the scroll there. */
	static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		waitFor("the scroll", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The title a list row shows. */
	static String title(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.tv_titile)).getText().toString();
	}
}
