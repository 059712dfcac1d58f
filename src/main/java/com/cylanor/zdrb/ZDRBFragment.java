/*
 * Shows a paged list of news items fetched as JSON from a server and opens a web view for a tapped
 * row. The first page is fetched on a worker thread that posts messages to a handler,
 * pull-to-refresh refetches it with an AsyncTask, and scrolling to the bottom starts a next-page
 * thread after a one-second delay. Every path parses through LoadData into the shared arraylist
 * and paging fields. It then shows or removes the "more" footer and updates the adapter.
 */
package com.cylanor.zdrb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylanor.zdrb.util.AsyncImageLoader;
import com.cylanor.zdrb.util.Network;
import com.cylanor.zdrb.widget.MyListView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ZDRBFragment extends Fragment {
	/**
	 * Static, so it holds the context from the most recent newInstance call for every instance;
	 * toasts, intents and image loading use it.
	 */
	private static Context context;
	private static final String TAG = "TestFragment";
	private String hello;
	private String defaultHello = "default value";
	private View view;
	private MyListView lv_zdrb;
	private LinearLayout ll_progress;
	private LinearLayout ll_loading;
	/**
	 * First-page address, page 1 with ten items; later pages are built in GetMOREZDRBThread from
	 * currentPage.
	 */
	String url = "http://app.example/ZdrbList?p=1&psize=10&ids=";
	ArrayList<HashMap<String, String>> arraylist;
	/**
	 * currentPage, totalPage and totalNum are set by LoadData from the server reply; currentNum is
	 * never read in this class.
	 */
	private int currentPage = 0;
	private int currentNum = 0;
	private int totalPage = 0;
	private int totalNum = 0;

	/**
	 * Stores the argument under "hello", which onCreate reads back, falling back to defaultHello
	 * when no arguments were set.
	 */
	static ZDRBFragment newInstance(Context context, String v) {
		ZDRBFragment newFragment = new ZDRBFragment();
		Bundle args = new Bundle();
		args.putString("hello", v);
		newFragment.setArguments(args);
		ZDRBFragment.context = context;
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, TAG + "-----onCreate");
		Bundle args = getArguments();
		hello = args != null ? args.getString("hello") : defaultHello;
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			// Row positions are shifted by one, so position 0 is ignored and position 1 maps to
			// index 0. With ten items the footer sits at position 11, fails the size check and
			// opens nothing.
			if (position > 0 && arraylist.size() > position - 1) {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("id", arraylist.get(position - 1).get("id")
						.toString());
				intent.putExtra("commintid",
						arraylist.get(position - 1).get("commintid").toString());
				intent.putExtra("title", arraylist.get(position - 1)
						.get("title").toString());
				startActivity(intent);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, TAG + "-----onCreateView");
		// The inflated view is kept across calls, so listener setup and the first fetch happen
		// only once per fragment instance.
		if (view == null) {
			view = inflater.inflate(R.layout.lay1, container, false);
			lv_zdrb = (MyListView) view.findViewById(R.id.lv_zdrb);
			ll_progress = (LinearLayout) view.findViewById(R.id.ll_progress);
			ll_loading = (LinearLayout) view.findViewById(R.id.ll_loading);
			// Footer with the load button bt and the progress area pg; it is added and removed as
			// paging state changes.
			moreView = inflater.inflate(R.layout.moredata, null);
			bt = (Button) moreView.findViewById(R.id.bt_load);
			pg = (RelativeLayout) moreView.findViewById(R.id.pg);
			ll_loading.setOnClickListener(onClickListener);
			lv_zdrb.setonRefreshListener(new MyListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Refresh task: waits two seconds, then fetches page 1; any failure leaves the
					// result as the empty string.
					new AsyncTask<Void, Void, String>() {

						@Override
						protected String doInBackground(Void... params) {
							try {
								Thread.sleep(2000);
							} catch (final Exception e) {
								e.printStackTrace();
							}
							InputStream input = null;
							String json = "";
							try {
								input = Network.getResponse(url);
								json = Network.inputStreamTOString(input,
										"gb2312");

							} catch (Exception e) {
								e.printStackTrace();
							}
							return json;
						}

						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							// The empty string from a failed fetch takes the error branch, showing
							// the retry area and a toast.
							if (result.equals("") || result == null) {
								ll_loading.setVisibility(View.VISIBLE);
								Toast.makeText(context, "加载失败",
										Toast.LENGTH_SHORT).show();
							} else {
								// 设置listview索引
								MyListView.firstItemIndex = 0;
								ll_loading.setVisibility(View.GONE);
								// Clearing the list makes LoadData start a new one, so a refresh
								// replaces items instead of appending.
								arraylist = null;
								LoadData(result);
								// Removes the footer on the last page, and otherwise adds it only
								// when absent so it never appears twice.
								if (totalPage == 0) {
									if (lv_zdrb != null
											&& arraylist.size() > 0) {
										lv_zdrb.removeFooterView(moreView);
									}
								} else if (currentPage == totalPage) {
									lv_zdrb.removeFooterView(moreView);
								} else {
									if (lv_zdrb.getFooterViewsCount() == 0) {
										lv_zdrb.addFooterView(moreView);
									}
								}
								// If the first load has not created the adapter yet, the refreshed
								// list is not bound here.
								if (zAdapter != null) {
									zAdapter.notifyDataSetChanged();
								}
							}
							// Runs on success and failure alike so the refresh header always
							// finishes.
							lv_zdrb.onRefreshComplete();
						}

					}.execute((Void) null);
				}
			});
			lv_zdrb.setOnScrollListener(new onScrollListner());
			lv_zdrb.setOnItemClickListener(onItemClickListener);
			getZDRBThread = new GetZDRBThread();
			getZDRBThread.start();
		}
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}

		return view;
	}

	/**
	 * Sends message 0 to show the progress area, fetches page 1, then sends message 1 carrying the
	 * text, which is empty on failure.
	 */
	private class GetZDRBThread extends Thread {

		@Override
		public void run() {
			handler.sendEmptyMessage(0);
			InputStream input = null;
			String json = "";
			try {
				input = Network.getResponse(url);
				json = Network.inputStreamTOString(input, "gb2312");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Bundle类用作携带数据，它类似于Map，用于存放key－value名值对形式的值。
			Message msg = new Message();
			msg.what = 1;
			Bundle b = new Bundle();
			b.putString("json", json);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	// 加载更多线程
	private class GetMOREZDRBThread extends Thread {
		@Override
		public void run() {
			InputStream input = null;
			String json = "";
			// Reads currentPage from this worker thread; a last loaded page of 2 requests page 3.
			// The result goes out as message 2.
			String moreurl = "http://app.example/ZdrbList?p="
					+ (currentPage + 1) + "&psize=10&ids=";
			try {
				input = Network.getResponse(moreurl);
				json = Network.inputStreamTOString(input, "gb2312");

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Bundle类用作携带数据，它类似于Map，用于存放key－value名值对形式的值。
			Message msg = new Message();
			msg.what = 2;
			Bundle b = new Bundle();
			b.putString("json", json);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Expects an object whose "zdrb" array holds paging data at index 0 ("count", "p") and a
	 * "news" array at index 1. totalPage rounds up: count 23 gives 2 + 1 = 3 pages, and count 20
	 * gives exactly 2. A JSONException stops parsing, and items already added stay in the list.
	 */
	private void LoadData(String result) {
		if (arraylist == null)
			arraylist = new ArrayList<HashMap<String, String>>();
		try {
			JSONTokener jsonTokener1 = new JSONTokener(result);
			JSONObject jsonObject1 = (JSONObject) jsonTokener1.nextValue();
			JSONArray ja = jsonObject1.getJSONArray("zdrb");
			HashMap<String, String> map;
			JSONObject jo = (JSONObject) ja.opt(0);
			totalNum = jo.getInt("count");
			currentPage = jo.getInt("p");
			try {
				if (totalNum % 10 == 0)
					totalPage = totalNum / 10;
				else
					totalPage = totalNum / 10 + 1;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			jo = (JSONObject) ja.opt(1);
			ja = jo.getJSONArray("news");
			for (int i = 0; i < ja.length(); i++) {
				jo = (JSONObject) ja.opt(i);
				map = new HashMap<String, String>();
				map.put("imageurl", jo.getString("imagesrc_small"));
				map.put("title", jo.getString("titile"));
				map.put("time", jo.getString("createtime"));
				map.put("id", jo.getString("id"));
				map.put("commintid", jo.getString("commintid"));
				map.put("href", jo.getString("href"));

				// Items are appended, so a first load and each load-more page add to one list
				// until a refresh or another first-page load clears it.
				arraylist.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView iv_image;
		TextView tv_title;
		TextView tv_time;
	}

	/**
	 * Worker threads post here so that view changes run on the handler's thread rather than on the
	 * workers.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ll_progress.setVisibility(View.VISIBLE);
				break;
			// First-page result: clears the list, creates a fresh adapter and sets it, which
			// rebinds the whole list. It also resets the load-more flags if a load-more was
			// pending.
			case 1:
				ll_progress.setVisibility(View.GONE);
				if (isLoadMore) {
					isFinishMore = true;
					isLoadMore = false;
					pg.setVisibility(View.GONE);
					bt.setVisibility(View.VISIBLE);
				}
				Bundle bundle = msg.getData();
				// Checks for the empty string, which is what the worker sends when the fetch or
				// decode failed.
				if (bundle.getString("json").equals("")
						|| bundle.getString("json") == null) {
					ll_loading.setVisibility(View.VISIBLE);
					Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show();
				} else {
					ll_loading.setVisibility(View.GONE);
					arraylist = null;
					LoadData(bundle.getString("json"));
					zAdapter = new ZDRBAdapter();
					if (totalPage == 0) {
						if (lv_zdrb != null && arraylist.size() > 0) {
							lv_zdrb.removeFooterView(moreView);
						}
					} else if (currentPage == totalPage)
						lv_zdrb.removeFooterView(moreView);
					else {
						if (lv_zdrb.getFooterViewsCount() == 0)
							lv_zdrb.addFooterView(moreView);
					}
					lv_zdrb.setAdapter(zAdapter);
				}
				break;
			// Next-page result: appends to the existing list without clearing it and only notifies
			// the adapter, keeping the scroll position.
			case 2:
				pg.setVisibility(View.GONE);
				bt.setVisibility(View.VISIBLE);
				if (isLoadMore) {
					isFinishMore = true;
					isLoadMore = false;
					pg.setVisibility(View.GONE);
					bt.setVisibility(View.VISIBLE);
				}
				bundle = msg.getData();
				if (bundle.getString("json").equals("")
						|| bundle.getString("json") == null) {
					ll_loading.setVisibility(View.VISIBLE);
					Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show();
				} else {
					ll_loading.setVisibility(View.GONE);
					LoadData(bundle.getString("json"));
					// Creates an adapter when none exists, but this branch never sets it on the
					// list.
					if (zAdapter == null)
						zAdapter = new ZDRBAdapter();
					if (totalPage == 0) {
						if (lv_zdrb != null && arraylist.size() > 0) {
							lv_zdrb.removeFooterView(moreView);
						}
					} else if (currentPage == totalPage)
						lv_zdrb.removeFooterView(moreView);
					else {
						if (lv_zdrb.getFooterViewsCount() == 0)
							lv_zdrb.addFooterView(moreView);
					}
					zAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * Reads the fragment's arraylist directly, so any replacement or append shows up after notify
	 * or setAdapter.
	 */
	public class ZDRBAdapter extends BaseAdapter {

		private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

		public void clearImageCache() {
			if (asyncImageLoader != null)
				asyncImageLoader.clear();
		}

		@Override
		public int getCount() {
			return arraylist.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position and getItemId returns 0; the click listener reads
			// arraylist itself rather than these values.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.list_zdrb_items, null);
				viewHolder = new ViewHolder();
				viewHolder.iv_image = (ImageView) convertView
						.findViewById(R.id.image);
				viewHolder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_titile);
				viewHolder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				convertView.setTag(viewHolder);
			}
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.tv_title.setText(arraylist.get(position).get("title")
					.toString());
			viewHolder.tv_time.setText(arraylist.get(position).get("time")
					.toString());
			String imagestr = arraylist.get(position).get("imageurl");
			if (imagestr == null || imagestr.equals("")) {
				viewHolder.iv_image.setImageResource(R.drawable.loading_image);
			} else {
				// Tagging the view with its URL lets the callback find the view still showing that
				// URL. A recycled row gets a new tag, so a late image for its old URL finds no
				// view.
				viewHolder.iv_image.setTag(imagestr);
				Bitmap cachedImage = asyncImageLoader.loadDrawable(context,
						imagestr, new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Bitmap imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv_zdrb
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null
										&& imageDrawable != null) {
									imageViewByTag.setImageBitmap(imageDrawable);
								}
							}
						});

				// loadDrawable returns a cached bitmap or null; on null the placeholder shows
				// until the callback sets the image.
				if (cachedImage == null) {
					viewHolder.iv_image
							.setImageResource(R.drawable.loading_image);
				} else {
					viewHolder.iv_image.setImageBitmap(cachedImage);
				}
			}
			return convertView;
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Tapping the retry area hides it and restarts the first-page fetch.
			case R.id.ll_loading:
				ll_loading.setVisibility(View.GONE);
				getZDRBThread = new GetZDRBThread();
				getZDRBThread.start();
				break;
			}
		}
	};

	public View moreView;
	public Button bt;
	private int lastVisibleIndex;
	public RelativeLayout pg;
	/**
	 * Guards against parallel load-more requests: false from scheduling until message 1 or 2 sets
	 * it back.
	 */
	public boolean isFinishMore = true;
	private Handler mHandler = new Handler();

	public class onScrollListner implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// 设置listview索引
			MyListView.firstItemIndex = firstVisibleItem;
			// Subtracting 2 removes the header and footer rows. First visible 5 with 7 visible
			// gives 10, which equals getCount for ten items when the last item is on screen.
			lastVisibleIndex = firstVisibleItem + visibleItemCount - 2;
			// A total of totalNum + 2 means every item is loaded plus header and footer, so the
			// footer is removed.
			if (totalItemCount == totalNum + 2)
				if (bt.getVisibility() == View.VISIBLE
						|| pg.getVisibility() == View.VISIBLE)
					lv_zdrb.removeFooterView(moreView);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires only when scrolling stops with the last data row visible; the null check skips
			// it before the first adapter exists.
			if (zAdapter != null && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& lastVisibleIndex == zAdapter.getCount()) {
				if (currentPage != totalPage) {
					pg.setVisibility(View.VISIBLE);
					bt.setVisibility(View.GONE);
					if (isFinishMore) {
						isFinishMore = false;
						// Sets isLoadMore only after the one-second delay and starts the next-page
						// thread.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								isLoadMore = true;
								getMOREZDRBThread = new GetMOREZDRBThread();
								getMOREZDRBThread.start();
							}
						}, 1000);
					}
				} else
					lv_zdrb.removeFooterView(moreView);
			}
		}
	}

	/**
	 * True while a load-more request is pending; the handler uses it to restore the button and
	 * clear the guard.
	 */
	private boolean isLoadMore = false;
	GetZDRBThread getZDRBThread;
	GetMOREZDRBThread getMOREZDRBThread;
	ZDRBAdapter zAdapter;

	/**
	 * Only logs; running threads and posted callbacks are not cancelled here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, TAG + "-----onDestroy");
	}
}
