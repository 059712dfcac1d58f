/*
 * Shows a paged list of image items loaded as JSON, with pull-to-refresh, automatic loading of the
 * next page when scrolling stops at the end, and a full-screen dialog with the large image of a
 * tapped item. AddItemToContainer builds the request URL for a page and starts a ContentTask,
 * which downloads and parses off the UI thread, updates totalNum and totalPage, then either
 * replaces the adapter (type 1) or appends to it (type 2). The footer moreView, with its button
 * and progress bar, is added or removed by comparing currentPage with totalPage. newInstance must
 * run before the view is created, because tasks, image loads and the dialog all use the static
 * context it sets.
 */
package com.cylanor.zdrb;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cylanor.zdrb.model.DuitangInfo;
import com.cylanor.zdrb.util.AsyncImageLoader;
import com.cylanor.zdrb.util.Helper;
import com.cylanor.zdrb.widget.MyListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QSYKFragment extends Fragment {

	private static final String TAG = "QSYKFragment";
    
	/**
	 * Filled in onCreate from the arguments bundle; defaultHello is used only when there is no
	 * bundle.
	 */
	private String hello;
	private String defaultHello = "default value";


	private MyListView myListview;
	private boolean isRefresh = false;
	private boolean isLoadMore = false;
	private StaggeredAdapter mAdapter = null;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * currentPage is a zero-based page index; totalNum and currentNum come from the response;
	 * totalPage is totalNum divided by the page size of 10, rounded up.
	 */
	private int currentPage = 0, currentNum = 0, totalPage = 0, totalNum = 0;
	public boolean isFinishMore = true;
	private Handler mHandler = new Handler();
	

	private View dialog_imageview;
	private ProgressBar pg_loding;
	private ScrollView sv_image;
	private LinearLayout ll_progress;
	
	/**
	 * Set in onScroll and compared with mAdapter.getCount() to tell that scrolling stopped at the
	 * end of the data.
	 */
	private int lastVisibleIndex;
	public View moreView;
	public Button bt;
	public RelativeLayout pg;
	/**
	 * Static, so it is shared by every instance and replaced by each newInstance call.
	 */
	private static Context context;
	/**
	 * Kept across onCreateView calls so the inflated list and its loaded items are reused instead
	 * of rebuilt.
	 */
	View view;

	/**
	 * The string goes into the arguments bundle, so it is still there when the framework recreates
	 * the fragment; the context does not survive that way.
	 */
	static QSYKFragment newInstance(Context context,String hello) {
		QSYKFragment f = new QSYKFragment();
        Bundle args = new Bundle();
        args.putString("hello", hello);
        f.setArguments(args);
        QSYKFragment.context = context;
        return f;
    }
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "TestFragment-----onCreate");
        
        Bundle args = getArguments();
        hello = args != null ? args.getString("hello") : defaultHello;
        
    }
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "TestFragment-----onCreateView");
        // Inflation, listener setup and the first load happen only on the first call; later calls
        // return the cached view.
        if(view == null) {
        view = inflater.inflate(R.layout.lay3, container, false);
        myListview = (MyListView) view.findViewById(R.id.myListview);
        ll_progress = (LinearLayout) view.findViewById(R.id.ll_progress);
        // Inflated without a parent because it is only ever attached as a list footer, added and
        // removed by ContentTask and the scroll listener.
        moreView = inflater.inflate(R.layout.moredata, null);
		bt = (Button) moreView.findViewById(R.id.bt_load);
		pg = (RelativeLayout) moreView.findViewById(R.id.pg);
		myListview.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				isRefresh = true;
				// A refresh always asks for page 0 as type 1, so the adapter is rebuilt rather
				// than appended to.
				AddItemToContainer(0, 1);
			}
		});
		myListview.setOnScrollListener(new onScrollListner());
		myListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageView imageview = (ImageView) view
						.findViewById(R.id.iv_image);
				// List positions are one ahead of adapter indices, so position 1 opens item 0; a
				// position equal to count plus one, such as the footer, fails the check and is
				// ignored.
				if (mAdapter.getCount() > (position - 1)) {
					DuitangInfo list = (DuitangInfo) mAdapter
							.getItem(position - 1);
					// The thumbnail already shown is handed to the dialog as a placeholder while
					// the large image loads.
					Drawable bm = imageview.getDrawable();
					loadImageLarge(list.getIsLargeSrc(), bm);
				}
			}
		});
		// Created but not executed so AddItemToContainer has a non-null task to check; a task that
		// never ran is not RUNNING, so the first load goes ahead.
		task = new ContentTask(context, 1);
		 AddItemToContainer(currentPage, 1);
        
        
        }
        // The cached view may still be attached to the previous container, and returning a view
        // that already has a parent would make the framework throw when it adds it.
        ViewGroup v = (ViewGroup)view.getParent();
        if(v != null) {
        	v.removeView(view);
        }
        
        return view;
	}
	
/**
 * Holds items in insertion order; addItemLast does not notify, so callers follow it with
 * setAdapter or notifyDataSetChanged.
 */
public class StaggeredAdapter extends BaseAdapter {
		
		private Context mContext;
		private LinkedList<DuitangInfo> mInfos;
		private AsyncImageLoader asyncImageLoader;

		public StaggeredAdapter(Context context) {
			mContext = context;
			mInfos = new LinkedList<DuitangInfo>();
			// Each adapter has its own loader, and a type-1 load creates a new adapter, so a
			// refresh also starts with a fresh loader.
			asyncImageLoader = new AsyncImageLoader();
		}

		public void clearImageCache() {
			if(asyncImageLoader!=null) {
				asyncImageLoader.clear();
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			DuitangInfo duitangInfo = mInfos.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.list_qutu_items, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.iv_image = (ImageView) convertView
						.findViewById(R.id.iv_image);
				viewHolder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				convertView.setTag(viewHolder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.tv_title.setText(duitangInfo.getMsg());
			String uri = duitangInfo.getIsrc();
			if (uri != null && !uri.equals("")) {
				// The URL tag lets the callback find the row still showing this URL; if the row
				// was recycled for another item its tag changed, findViewWithTag does not match,
				// and the late bitmap is not applied.
				holder.iv_image.setTag(uri);
				Bitmap bitmap = asyncImageLoader
						.loadDrawable(context, uri, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Bitmap bitmap,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) myListview
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null && bitmap != null) {
									imageViewByTag.setImageBitmap(bitmap);
								}
							}
						});
				// A bitmap returned at once is shown immediately; otherwise the placeholder stays
				// until the callback delivers the image.
				if (bitmap == null) {
					holder.iv_image.setImageResource(R.drawable.loading_image);
				} else {
					holder.iv_image.setImageBitmap(bitmap);
				}
			} else {
				holder.iv_image.setImageResource(R.drawable.loading_image);
			}
			return convertView;
		}
		class ViewHolder {
			ImageView iv_image;
			TextView tv_title;
		}

		public int getCount() {
			return mInfos.size();
		}

		public Object getItem(int position) {
			return mInfos.get(position);
		}

		public long getItemId(int position) {
			// Every item reports id 0; the click handler works from position, not id.
			return 0;
		}

		public void addItemLast(List<DuitangInfo> datas) {
			mInfos.addAll(datas);
		}
	}
	
	/**
	 * Type 1 replaces the whole list with page 0; type 2 appends the fetched page to the current
	 * adapter.
	 */
	private class ContentTask extends AsyncTask<String, Integer, List<DuitangInfo>> {

		private Context mContext;
		private int mType = 1;

		public ContentTask(Context context, int type) {
			super();
			mContext = context;
			mType = type;
		}

		@Override
		protected List<DuitangInfo> doInBackground(String... params) {
			try {
				return parseNewsJSON(params[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<DuitangInfo> result) {
			// Hides the progress shown before the first load.
			ll_progress.setVisibility(View.GONE);

			if (mType == 1) {
				// Resets scroll tracking and the page counter, since the new adapter starts again
				// from page 0.
				MyListView.firstItemIndex = 0;
				currentPage = 0;
				mAdapter = new StaggeredAdapter(mContext);
				if (result.size() > 0) {
					// Only the last item is checked; when it has an empty thumbnail URL it is
					// dropped, so 11 parsed items with a bare last one show as 10.
					DuitangInfo duitangInfo = result.get(result.size() - 1);
					if (duitangInfo.getIsrc().equals("")) {
						result.remove(result.size() - 1);
					}
				}
				mAdapter.addItemLast(result);

				// totalPage 0 means no count was parsed or the count was 0: the footer is removed
				// if items came back. On the last page it is removed. Otherwise it is added once,
				// guarded by the footer count.
				if (totalPage == 0) {
					if (myListview != null && result.size() > 0) {
						myListview.removeFooterView(moreView);
					}
				} else if (currentPage == totalPage) {
					myListview.removeFooterView(moreView);
				} else if (myListview.getFooterViewsCount() == 0) {
					myListview.addFooterView(moreView);
				}

				myListview.setAdapter(mAdapter);
			} else if (mType == 2) {
				if (result.size() > 0) {
					DuitangInfo duitangInfo = result.get(result.size() - 1);
					if (duitangInfo.getIsrc().equals("")) {
						result.remove(result.size() - 1);
					}
				}
				mAdapter.addItemLast(result);

				if (totalPage == 0) {
					if (myListview != null && result.size() > 0) {
						myListview.removeFooterView(moreView);
					}
				} else if (currentPage == totalPage) {
					myListview.removeFooterView(moreView);
				} else if (myListview.getFooterViewsCount() == 0) {
					myListview.addFooterView(moreView);
				}
				// Needed because addItemLast only changes the list and does not notify.
				mAdapter.notifyDataSetChanged();
			}
			// Only a scroll-triggered load sets isLoadMore; its end restores the footer button and
			// allows the next queued load.
			if (isLoadMore) {
				isFinishMore = true;
				isLoadMore = false;
				pg.setVisibility(View.GONE);
				bt.setVisibility(View.VISIBLE);
			}
			// Ends the pull-to-refresh state once a refresh was asked for; a pull that came while
			// another load ran ends with that load.
			if (isRefresh) {
				myListview.onRefreshComplete();
				isRefresh = false;
			}
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * With no connection json stays empty, so new JSONObject throws JSONException, which is
		 * caught, and an empty list comes back; a failed download returns the empty list directly.
		 */
		public List<DuitangInfo> parseNewsJSON(String url) throws IOException {
			List<DuitangInfo> duitangs = new ArrayList<DuitangInfo>();
			String json = "";
			if (Helper.checkConnection(mContext)) {
				try {
					json = Helper.getStringFromUrl(url);
				} catch (IOException e) {
					Log.e("IOException is : ", e.toString());
					e.printStackTrace();
					return duitangs;
				}
			}
			Log.d("MainActiivty", "json:" + json);
			if (json != null) {
				try {
					JSONObject newsObject = new JSONObject(json);
					JSONArray blogsJson = newsObject.getJSONArray("data");
					try {
						totalNum = Integer.parseInt(newsObject
								.getString("totalNum"));
						currentNum = Integer.parseInt(newsObject
								.getString("return_number"));
						// Rounds up to whole pages of 10: 25 gives 3, 30 gives 3, 0 gives 0.
						if (totalNum % 10 == 0) {
							totalPage = totalNum / 10;
						} else {
							totalPage = (totalNum / 10 + 1);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					for (int i = 0; i < blogsJson.length(); i++) {
						JSONObject newsInfoLeftObject = blogsJson
								.getJSONObject(i);
						DuitangInfo newsInfo1 = new DuitangInfo();
						// Null fields become empty strings, so the later equals("") tests never
						// meet null; a missing thumbnail_url yields "", and a last item like that
						// is dropped in onPostExecute.
						newsInfo1
								.setAlbid(newsInfoLeftObject.isNull("id") ? ""
										: newsInfoLeftObject.getString("id"));
						newsInfo1
								.setIsrc(newsInfoLeftObject
										.isNull("thumbnail_url") ? ""
										: newsInfoLeftObject
												.getString("thumbnail_url"));
						newsInfo1
								.setIsLargeSrc(newsInfoLeftObject
										.isNull("image_url") ? ""
										: newsInfoLeftObject
												.getString("image_url"));
						newsInfo1.setMsg(newsInfoLeftObject.isNull("abs") ? ""
								: newsInfoLeftObject.getString("abs"));

						duitangs.add(newsInfo1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return duitangs;
		}
	}
	
	 public class onScrollListner implements AbsListView.OnScrollListener {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				MyListView.firstItemIndex = firstVisibleItem;
				lastVisibleIndex = firstVisibleItem + visibleItemCount - 2;
				// totalItemCount runs two rows above the data count, so with totalNum 25 the
				// footer is removed once the list reports 27 rows, meaning everything has loaded.
				if (totalItemCount == totalNum + 2) {
					if (bt.getVisibility() == View.VISIBLE
							|| pg.getVisibility() == View.VISIBLE) {
						myListview.removeFooterView(moreView);
					}
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A load is considered only when scrolling has stopped with lastVisibleIndex equal
				// to the item count.
				if (mAdapter != null && scrollState == SCROLL_STATE_IDLE
						&& lastVisibleIndex == mAdapter.getCount()) {
					if (currentPage != totalPage) {
						pg.setVisibility(View.VISIBLE);
						bt.setVisibility(View.GONE);
						// isFinishMore lets only one delayed page load be queued at a time. It is
						// set back to true in onPostExecute while isLoadMore is set.
						if (isFinishMore) {
							isFinishMore = false;
							mHandler.postDelayed(new Runnable() {
								public void run() {
									isLoadMore = true;
									// The page is incremented before the call, so currentPage
									// already holds the requested page while it loads.
									AddItemToContainer(++currentPage, 2);
								}
							}, 1000);
						}
					} else {
						// On the last page there is nothing more to load, so the footer goes away
						// instead of showing progress.
						myListview.removeFooterView(moreView);
					}
				}
			}
		}
		
		/**
		 * The most recent load; while it is RUNNING, AddItemToContainer drops new requests instead
		 * of queueing them.
		 */
		ContentTask task;

		/**
		 * Pages are requested 10 at a time with offset pn = pageindex × 10, so page 2 asks for
		 * pn=20; page 0, or totalPage 0 before any count is known, uses pn=0. totalPage is
		 * recomputed from totalNum before choosing.
		 */
		private void AddItemToContainer(int pageindex, int type) {
			if (task.getStatus() != AsyncTask.Status.RUNNING) {

				String tag1 = "搞笑";
				String tag2 = "全部";
				String url = "http://image.baidu.com/channel/listjson?fr=channel&tag1="
						+ tag1
						+ "&tag2="
						+ tag2
						+ "&sorttype=0&pn=0&rn=10&ie=utf8&oe=utf-8&1375246617957";
				if (totalNum % 10 == 0) {
					totalPage = totalNum / 10;
				} else {
					totalPage = (totalNum / 10 + 1);
				}
				if (totalPage == 0) {
					url = "http://image.baidu.com/channel/listjson?fr=channel&tag1="
							+ tag1
							+ "&tag2="
							+ tag2
							+ "&sorttype=0&pn=0&rn=10&ie=utf8&oe=utf-8&1375246617957";
					task = new ContentTask(context, type);
					task.execute(url);
				} else {
					if (pageindex == 0) {
						url = "http://image.baidu.com/channel/listjson?fr=channel&tag1="
								+ tag1
								+ "&tag2="
								+ tag2
								+ "&sorttype=0&pn=0&rn=10&ie=utf8&oe=utf-8&1375246617957";
					} else {
						url = "http://image.baidu.com/channel/listjson?fr=channel&tag1="
								+ tag1
								+ "&tag2="
								+ tag2
								+ "&sorttype=0&pn="
								+ (pageindex * 10)
								+ "&rn=10&ie=utf8&oe=utf-8&1375246617957";
					}
					task = new ContentTask(context, type);
					task.execute(url);
				}

				Log.d("MainActivity", "current url:" + url);
			}
		}
		
		/**
		 * Opens a full-screen dialog for the large image; tapping the image dismisses it.
		 */
		private void loadImageLarge(String imagesrc, Drawable bm) {
			final Dialog dialog = new Dialog(context, R.style.Dialog_Fullscreen);
			dialog_imageview = LayoutInflater.from(context).inflate(
					R.layout.dialog_imageview, null);
			final ImageView imageView = (ImageView) dialog_imageview
					.findViewById(R.id.iv_largeimage);
			pg_loding = (ProgressBar) dialog_imageview
					.findViewById(R.id.pg_loding);
			sv_image = (ScrollView) dialog_imageview.findViewById(R.id.sv_image);
			dialog.setContentView(dialog_imageview);
			dialog.setTitle("");
			// A separate loader for large images, created on first use and kept for later dialogs.
			if (asyncImageLoader == null) {
				asyncImageLoader = new AsyncImageLoader();
			}
			Bitmap bitmap = asyncImageLoader.loadDrawable(context, imagesrc,
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							if (imageView != null && bitmap != null) {
								imageView.setImageBitmap(bitmap);
								pg_loding.setVisibility(View.GONE);
								sv_image.setVisibility(View.VISIBLE);
							}
						}
					});
			// Without a ready bitmap the progress shows, along with the passed thumbnail when
			// there is one; the scroll area stays hidden when there is nothing to display yet.
			if (bitmap == null) {
				pg_loding.setVisibility(View.VISIBLE);
				if (bm == null) {
					sv_image.setVisibility(View.GONE);
				} else {
					sv_image.setVisibility(View.VISIBLE);
					imageView.setImageDrawable(bm);
				}
			} else {
				pg_loding.setVisibility(View.GONE);
				sv_image.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bitmap);
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (dialog != null)
						dialog.dismiss();
				}
			});
			dialog.show();
		}
	
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "TestFragment-----onDestroy");
    }
	
	
	
}
