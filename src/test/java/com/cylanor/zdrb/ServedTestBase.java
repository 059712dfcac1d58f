package com.cylanor.zdrb;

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
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The data rows a list shows, without its header and footer. */
	static int rows(ListView list) {
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * Scrolls the list to its top, drags it down, lets go and waits for the refresh to end; the
	 * rows are not read meanwhile, since the news and favourites refreshes empty them in the
	 * background.
	 */
	static void pull(ListView list) {
		list.setSelection(0);
		waitFor("the top", () -> list.getFirstVisiblePosition() == 0);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
		View spinner = list.findViewById(R.id.head_progressBar);
		waitFor("the refresh", () -> spinner.getVisibility() == View.GONE);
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
