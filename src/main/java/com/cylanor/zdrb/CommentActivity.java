/*
 * Shows a paged list of comments, 50 per page, fetched with ObjectList.GetCommentList on
 * background threads. The initial load, the load-more footer button and activity results run
 * AsyncGetNewsList, while pull-to-refresh runs an inline task that always asks for page 1. Both
 * tasks write the shared paging fields (newCurrentP, newCountP, newCount) and newslist, then hand
 * the page to loadNewVideoData on the UI thread. loadNewVideoData rebuilds the adapter for page 1
 * and appends rows for later pages. It also shows or removes the moreView footer depending on
 * whether the last page has been reached.
 */
package com.cylanor.zdrb;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cylanor.zdrb.model.CommentListParcelable;
import com.cylanor.zdrb.util.ObjectList;
import com.cylanor.zdrb.widget.MyListView;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentActivity extends Activity implements View.OnClickListener {
	private MyListView lv_list;

	private LinearLayout ll_writepl;

	private TextView tv_nopl;

	private ProgressBar pb_load;
	// 下一页listview的底部
	public View moreView;

	private ArrayList<HashMap<String, Object>> newArrayList;
	/**
	 * Page number last reported by the server in "p"; load-more asks for the page after it.
	 */
	private int newCurrentP = 1;
	/**
	 * Total page count, rounded up from count / psize; it stays 0 until a response with a parsable
	 * count arrives.
	 */
	private int newCountP = 0;
	private int newCount = 0;

	/**
	 * Page size sent with every request.
	 */
	private int psize = 50;

	AsyncGetNewsList asyncGetNewsList;

	// 批量获取资讯数据
	public ArrayList<CommentListParcelable> newslist;

	SimpleAdapter simpleAdapter;

	public Button bt;
	public RelativeLayout pg;
	ActionBar actionBar;

	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_activity);
		// findViewId must run before setEvents, because setEvents attaches a listener to bt, which
		// only exists once moreView is inflated.
		findViewId();
		setEvents();
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			title = bundle.getString("title");
		}
		// InitActionBar reads the title extra again without null checks, so the starting intent
		// must carry a non-null "title" extra.
		InitActionBar();
		tv_nopl.setVisibility(View.VISIBLE);
		lv_list.setVisibility(View.GONE);
		pb_load.setVisibility(View.GONE);
		asyncGetNewsList = new AsyncGetNewsList();
		// The first load passes page 1, so loadNewVideoData builds a new adapter rather than
		// appending.
		asyncGetNewsList.execute("" + newCurrentP);
	}

	private void InitActionBar() {
		title = this.getIntent().getExtras().get("title").toString();
		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(title);
		actionBar.setIcon(R.drawable.icon_h);
	}

	private void findViewId() {
		pb_load = (ProgressBar) findViewById(R.id.pb_load);
		lv_list = (MyListView) findViewById(R.id.lv_list);
		tv_nopl = (TextView) findViewById(R.id.tv_nopl);
		ll_writepl = (LinearLayout) findViewById(R.id.ll_writepl);

		// Inflated with no parent so loadNewVideoData can attach and remove it as a list footer.
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		bt = (Button) moreView.findViewById(R.id.bt_load);
		pg = (RelativeLayout) moreView.findViewById(R.id.pg);

		// 下拉刷新
		lv_list.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				new AsyncTask<Void, Void, Boolean>() {

					// 批量获取数据的数据包
					Bundle bundle;
					// 当前页
					private int currentp = 1;

					protected Boolean doInBackground(Void... params) {
						// 模拟一个下载任务
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Refresh always restarts from page 1, which makes onPostExecute rebuild
						// the list instead of appending to it.
						currentp = 1;
						bundle = ObjectList.GetCommentList(currentp, psize);
						boolean result = false;
						// A Result of "0" marks a failed request; any other value is treated as
						// success, and Reason is only shown on failure.
						if (!bundle.getString("Result").equals("0")) {
							try {
								// Pages are counted by rounding up: a count of 120 gives 120 / 50
								// = 2, plus 1 for the remainder of 20, so 3 pages, while 100 gives
								// exactly 2.
								newCountP = Integer.parseInt(bundle
										.getString("count"))
										/ psize
										+ (Integer.parseInt(bundle
												.getString("count")) % psize == 0 ? 0
												: 1);
								newCount = Integer.parseInt(bundle.getString("count"));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							// Parsed in its own try block so that a bad count does not stop the
							// page number from being updated.
							try {
								newCurrentP = Integer.parseInt(bundle
										.getString("p"));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							newslist = bundle.getParcelableArrayList("commentlist");
							result = true;
						}
						return result;
					}

					protected void onPostExecute(Boolean result) {
						if (result) {
							loadNewVideoData(newslist, currentp);
						} else {
							Toast.makeText(CommentActivity.this,
									bundle.getString("Reason"),
									Toast.LENGTH_SHORT).show();
						}
						// Called on both outcomes so the pull-to-refresh header is always reset.
						lv_list.onRefreshComplete();
					}
				}.execute((Void) null);
			}
		});
	}

	private void setEvents() {
		bt.setOnClickListener(loadmore);
		ll_writepl.setOnClickListener(this);
		tv_nopl.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// No view ids are handled, so clicks on ll_writepl and tv_nopl do nothing.
		switch (v.getId()) {
		default:
			break;
		}
	}

	private View.OnClickListener loadmore = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button is swapped for the progress indicator until AsyncGetNewsList's
			// onPostExecute restores it, so it cannot be tapped again meanwhile.
			pg.setVisibility(View.VISIBLE);
			bt.setVisibility(View.GONE);
			// moreHandler is declared after this field but is only read when a click happens, by
			// which time all field initializers have run.
			moreHandler.postDelayed(new Runnable() {
				public void run() {
					asyncGetNewsList = new AsyncGetNewsList();
					// Requests one page past the last page the server reported, e.g. after page 2
					// this fetches page 3.
					asyncGetNewsList.execute("" + (newCurrentP + 1));
				}
			}, 1000);
		}
	};
	private Handler moreHandler = new Handler();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishes on the action-bar home/up button; the call still falls through to the
			// superclass.
			this.finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * 批量获取数据异步
	 */
	private class AsyncGetNewsList extends AsyncTask<String, Void, Boolean> {

		// 索取的当前页
		private int currentp = 1;
		// 返回来的消息包
		Bundle bundle;

		protected void onPreExecute() {
			super.onPreExecute();
			if (newslist == null) {
				pb_load.setVisibility(View.VISIBLE);
			} else {
				pb_load.setVisibility(View.VISIBLE);
			}
		};

		protected Boolean doInBackground(String... params) {
			boolean result = false;
			if (params.length > 0) {
				// The page number arrives as a decimal string, e.g. "3".
				currentp = Integer.parseInt(params[0]);
				bundle = ObjectList.GetCommentList(currentp, psize);
				if (!bundle.getString("Result").equals("0")) {
					try {
						newCountP = Integer.parseInt(bundle.getString("count"))
								/ psize
								+ (Integer.parseInt(bundle.getString("count"))
										% psize == 0 ? 0 : 1);
						newCount = Integer.parseInt(bundle.getString("count"));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					try {
						newCurrentP = Integer.parseInt(bundle.getString("p"));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					newslist = bundle
							.getParcelableArrayList("commentlist");
					result = true;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Resets every loading indicator and re-shows the load-more button whatever the
			// outcome, so the footer is usable again after a failure.
			pb_load.setVisibility(View.GONE);
			lv_list.setVisibility(View.VISIBLE);
			pg.setVisibility(View.GONE);
			bt.setVisibility(View.VISIBLE);
			if (result) {
				// currentp is the page that was requested, not the one the server returned in "p",
				// and it decides between rebuilding and appending.
				loadNewVideoData(newslist, currentp);
			} else {
				Toast.makeText(CommentActivity.this, bundle.getString("Reason"),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	private void loadNewVideoData(ArrayList<CommentListParcelable> videolist,
			int ncurrentp) {
		// A missing commentlist leaves the current rows and footer untouched.
		if (videolist == null) {
			return;
		}
		if (ncurrentp == 1) {

			// Page 1 replaces all rows with a new list and adapter. The "id" key is stored but not
			// bound, since only content, createtime and username map to the row's three TextViews.
			newArrayList = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < videolist.size(); i++) {
				CommentListParcelable list = videolist.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", list.id);
				map.put("username", list.username);
				map.put("content", list.content);
				map.put("createtime", list.createtime);
				newArrayList.add(map);
			}
			simpleAdapter = new SimpleAdapter(CommentActivity.this,
					newArrayList, R.layout.commentlist_item, new String[] {
							"content", "createtime", "username" }, new int[] {
							R.id.tv_titile, R.id.tv_time, R.id.tv_user });

			// newCountP is 0 when no count was parsed or the total is zero; the footer is then
			// removed only if rows exist.
			if (newCountP == 0) {
				// 没有而外的信息了,去除下面更多dtai
				if (lv_list != null && newArrayList.size() > 0) {
					lv_list.removeFooterView(moreView);
				}
			} else {
				// On the last page the footer is removed, e.g. with 3 pages it stays after pages 1
				// and 2 and goes after page 3; otherwise it is added once if no footer is present.
				if (newCurrentP == newCountP) {
					lv_list.removeFooterView(moreView);
				} else {
					if (lv_list.getFooterViewsCount() == 0) {
						lv_list.addFooterView(moreView);
					}
				}
			}
			// The adapter is set after the footer may have been added, because older Android
			// versions require addFooterView to come before setAdapter.
			lv_list.setAdapter(simpleAdapter);
		} else {
			if (newArrayList == null) {
				newArrayList = new ArrayList<HashMap<String, Object>>();
			}
			// Later pages are appended to the existing rows, and the adapter created for page 1 is
			// notified instead of replaced.
			for (int i = 0; i < videolist.size(); i++) {
				CommentListParcelable list = videolist.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", list.id);
				map.put("username", list.username);
				map.put("content", list.content);
				map.put("createtime", list.createtime);
				newArrayList.add(map);
			}
			if (newCountP == 0) {
				// 没有而外的信息了,去除下面更多dtai
				if (lv_list != null && newArrayList.size() > 0) {
					lv_list.removeFooterView(moreView);
				}
			} else {
				if (newCurrentP == newCountP) {
					lv_list.removeFooterView(moreView);
				} else {
					if (lv_list.getFooterViewsCount() == 0) {
						lv_list.addFooterView(moreView);
					}
				}
			}
			simpleAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 处理Activity返回结果
		super.onActivityResult(requestCode, resultCode, data);
		// A successful result for request code 2 reloads from page 1, discarding the appended
		// pages.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			newCurrentP = 1;
			asyncGetNewsList = new AsyncGetNewsList();
			asyncGetNewsList.execute("" + newCurrentP);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
}
