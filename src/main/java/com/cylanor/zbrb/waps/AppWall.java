/*
 * Shows a white, vertical list of ad entries inside a support Fragment. newInstance stores the
 * caller's Context in a static field, and onCreateView uses it to build the view tree once per
 * fragment and to start GetDiyAdTask. That task polls AppConnect on a background thread for an ad
 * list, retrying while the list is empty. Once it has entries, it posts back through mHandler so
 * MyAdapter is attached on the handler's thread. If no connection is reported, it instead shows a
 * toast and finishes the hosting activity.
 */
package com.cylanor.zbrb.waps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.openapi.v4.AdInfo;
import android.openapi.v4.AppConnect;
import android.openapi.v4.SDKUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;

public class AppWall extends Fragment {

	/**
	 * Shared by every AppWall instance and overwritten by each newInstance call; onCreateView and
	 * the task read it, so newInstance must run before the view is created.
	 */
	private static Context context;
	/**
	 * Built on the first onCreateView and reused on later calls, so the ad list is fetched only
	 * once per fragment instance.
	 */
	LinearLayout layout = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the background task posts
	 * its UI updates here.
	 */
	private final Handler mHandler = new Handler();

	public static AppWall newInstance(Context con, String content) {
		AppWall f = new AppWall();
		Bundle args = new Bundle();
		args.putString("hello", content);
		f.setArguments(args);
		context = con;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// 获取屏幕分辨率
		int displaySize = SDKUtils.getDisplaySize(context);
		// Only the first call builds the view; while layout is non-null, the previous tree and its
		// loaded list are returned as they are.
		if (layout == null) {
			layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.WHITE);
			try {
				layout.setOrientation(LinearLayout.VERTICAL);
				RelativeLayout.LayoutParams params_view = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params_view.addRule(RelativeLayout.CENTER_IN_PARENT);

				RelativeLayout.LayoutParams params_category = null;
				// The row height is picked from the reported display size, e.g. 720 gives 80, and
				// a size not listed here, such as 480, falls to the default of 60.
				if (displaySize == 320) {
					params_category = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, 36);
				} else if (displaySize == 240) {
					params_category = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, 28);
				} else if (displaySize == 720) {
					params_category = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, 80);
				} else if (displaySize == 1080) {
					params_category = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, 120);
				} else {
					params_category = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, 60);
				}
				params_category.addRule(RelativeLayout.CENTER_VERTICAL);
				params_category.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				ListView listView = new ListView(context);
				listView.setId(android.R.id.list);
				listView.setBackgroundColor(Color.WHITE);
				listView.setCacheColorHint(Color.TRANSPARENT);
				// The divider fades grey to white to grey and is 4 pixels high, or 2 when the
				// display size is 240.
				GradientDrawable gradient = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
								Color.parseColor("#cccccc"),
								Color.parseColor("#ffffff"),
								Color.parseColor("#cccccc") });
				listView.setDivider(gradient);
				int line_size = 4;
				if(displaySize==240){
					line_size = 2;
				}
				listView.setDividerHeight(line_size);
				// The fetch starts before the list is attached and the adapter is set later from
				// the task, so the list shows empty until then.
				new GetDiyAdTask(context, listView).execute();
				layout.addView(listView);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A View can have only one parent, so a cached layout still attached to an earlier
		// container is detached before being returned; adding it again while attached would throw
		// IllegalStateException.
		ViewGroup parent = (ViewGroup) layout.getParent();
		if (parent != null) {
			parent.removeView(layout);
		}

		return layout;
	}

	private class GetDiyAdTask extends AsyncTask<Void, Void, Boolean> {

		Context context;
		ListView listView;
		List<AdInfo> list;

		GetDiyAdTask(Context context, ListView lv) {
			this.context = context;
			this.listView = lv;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Makes up to eleven attempts (i from 0 to 10); a null or empty list waits one second
			// before the next try, so after roughly eleven seconds without data no adapter is ever
			// set.
			for (int i = 0; i <= 10; i++) {
				try {
					// Connectivity is checked on every attempt, and a disconnected result stops
					// the loop at once instead of retrying.
					if (new SDKUtils(context).isConnect()) {
						AppConnect connect = AppConnect.getInstance(context);
						list = connect.getAdInfoList();
						if (list == null || list.isEmpty()) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							// Views may only be touched on the UI thread, so the adapter is
							// attached through the handler using the list fetched on this attempt.
							mHandler.post(new Runnable() {
								public void run() {
									listView.setAdapter(new MyAdapter(context,
											list));
								}
							});
							break;
						}
					} else {
						mHandler.post(new Runnable() {
							public void run() {
								// Casts the context to Activity, so the context given to
								// newInstance must be an Activity for this branch to work.
								Toast.makeText(context, "\ufffd\ufffd\u077b\ufffd\u0221\u02a7\ufffd\ufffd,\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00bc\ufffd\ufffd\ufffd",
										Toast.LENGTH_LONG).show();
								((Activity) context).finish();
							}
						});
						break;
					}
				} catch (Exception e) {
					// Any other failure ends the polling after the first error.
					e.printStackTrace();
					break;
				}
			}
			return null;
		}
	}

	/**
	 * 批量广告-适配器
	 */
	private class MyAdapter extends BaseAdapter {

		Context context;
		List<AdInfo> list;

		public MyAdapter(Context context, List<AdInfo> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a fresh row for every position without reusing convertView; if AppItemView
			// throws, null is returned for that row.
			AdInfo info = list.get(position);
			View adatperView = null;
			try {
				adatperView = AppItemView.getInstance().getAdapterView(context,
						info, 0, 0);
				adatperView.setTag(adatperView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return adatperView;
		}
	}
}
