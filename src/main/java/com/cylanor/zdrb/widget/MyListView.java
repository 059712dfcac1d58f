/*
 * Adds a pull-to-refresh header to a ListView. onTouchEvent tracks a drag from the list's top and
 * moves state among DONE, PULL_To_REFRESH, RELEASE_To_REFRESH and REFRESHING, and
 * changeHeaderViewByState redraws the header from that state. Touches are tracked only after
 * setonRefreshListener, and the header stays shown until onRefreshComplete.
 */
package com.cylanor.zdrb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylanor.zdrb.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 带下拉刷新头部的ListView，头部是列表唯一的header
 */
public class MyListView extends ListView {
	// 列表中第一个可见项的位置，为0时才能下拉刷新
	public static int firstItemIndex;
	// 手指移动距离与头部下移距离之比
	private final static int RATIO = 3;
	private final static int RELEASE_To_REFRESH = 0;
	private final static int PULL_To_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;

	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private int headContentHeight;
	private boolean isRecored;
	private int startY;
	private int state = DONE;
	private OnRefreshListener refreshListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measuring with unspecified specs gives the header's natural height. A top padding of
		// minus that height then hides the header above the list.
		headView.measure(0, 0);
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		// The header is added as non-selectable, so it takes adapter position 0 and data rows
		// start at 1.
		addHeaderView(headView, null, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshListener != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				firstItemIndex = getFirstVisiblePosition();
				if (firstItemIndex == 0) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				// Starts tracking on a move when no down was recorded, using the last stored
				// firstItemIndex, and takes this point as the start.
				if (!isRecored && firstItemIndex == 0) {
					isRecored = true;
					startY = tempY;
				}
				if (isRecored && state != REFRESHING) {
					// Finger travel is divided by RATIO. With a 60 px header, a 240 px drag gives
					// 80, which reaches 60 and arms release-to-refresh, while a 90 px drag gives
					// 30 and only pulls.
					int distance = (tempY - startY) / RATIO;
					if (distance >= headContentHeight) {
						state = RELEASE_To_REFRESH;
					} else if (distance > 0) {
						state = PULL_To_REFRESH;
					} else {
						state = DONE;
					}
					changeHeaderViewByState();
					if (distance > 0) {
						// The header is revealed gradually: a distance of 30 with a 60 px header
						// gives padding -30, so half shows.
						headView.setPadding(0, distance - headContentHeight, 0, 0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Only a release in RELEASE_To_REFRESH starts a refresh. A release while pulling
				// hides the header again, and a release while refreshing changes nothing.
				if (state == RELEASE_To_REFRESH) {
					state = REFRESHING;
					changeHeaderViewByState();
					refreshListener.onRefresh();
				} else if (state == PULL_To_REFRESH) {
					state = DONE;
					changeHeaderViewByState();
				}
				isRecored = false;
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	// 根据状态改变头部的显示
	private void changeHeaderViewByState() {
		arrowImageView.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case RELEASE_To_REFRESH:
			tipsTextview.setText("松开刷新");
			break;
		case PULL_To_REFRESH:
			tipsTextview.setText("下拉刷新");
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			tipsTextview.setText("正在刷新...");
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			tipsTextview.setText("下拉刷新");
			break;
		}
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * Call this after each onRefresh finishes, or the state stays REFRESHING and later pulls are
	 * ignored. It also stamps the current time as yyyy-MM-dd HH:mm.
	 */
	public void onRefreshComplete() {
		state = DONE;
		lastUpdatedTextView.setText("最近更新:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		changeHeaderViewByState();
	}
}
