/*
 * Shows a list of saved daily-report items whose ids are kept as one comma-separated string under
 * key "ids" in the "myids" SharedPreferences. The ids are appended to the request URL, and the
 * JSON reply is parsed into arraylist, which ZDRBAdapter draws. The first load runs on
 * GetZDRBThread and hands its result to the main-thread handler, while pull-to-refresh uses an
 * AsyncTask. Tapping a row opens WebViewActivity for that item. Long-pressing a row removes its id
 * from the preferences and its entry from arraylist.
 */
package com.cylanor.zdrb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylanor.zdrb.util.AsyncImageLoader;
import com.cylanor.zdrb.util.Network;
import com.cylanor.zdrb.widget.MyListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SMWDFragment extends Fragment
{

	private static final String TAG = "TestFragment";

	View view;

	/**
	 * Static and set only by newInstance, so the fragment must be built through newInstance before
	 * onCreateView runs, which reads preferences through it.
	 */
	private static Context context;

	private MyListView lv_sczdrb;

	private LinearLayout ll_progress;

	private LinearLayout ll_loading;

	private TextView tv_result;

	private SharedPreferences spf;

	private SharedPreferences.Editor editor;

	private String hello;

	private String defaultHello = "default value";

	private String moren = "";

	private String ids = "";

	/**
	 * Always asks for page 1 with a page size of 10; the saved comma-separated ids are
	 * concatenated directly onto the end.
	 */
	String url = "http://zdrb.example/ZdrbList?p=1&psize=10&ids=";

	GetZDRBThread getZDRBThread;

	/**
	 * These paging fields are only written by LoadData from the reply's "p" and "count" values.
	 */
	private int currentPage = 0;// 当前页码数，含数字

	private int totalPage = 0; // 总页码数

	private int totalNum = 0; // 共多少条新闻

	/**
	 * Each map holds the keys imageurl, title, time, id, commintid and href for one row; callers
	 * set it to null before LoadData so a fresh list replaces the old one.
	 */
	ArrayList<HashMap<String, String>> arraylist;

	ZDRBAdapter zAdapter;

	static SMWDFragment newInstance(Context ctx, String str)
	{
		SMWDFragment f = new SMWDFragment();

		// Supply the string as an argument.
		Bundle args = new Bundle();
		args.putString("hello", str);
		f.setArguments(args);
		context = ctx;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "TestFragment-----onCreate");

		Bundle args = getArguments();
		hello = (args != null ? args.getString("hello") : defaultHello);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(TAG, "TestFragment-----onCreateView");

		// The inflated view is kept in a field, so listeners and the first fetch are set up only
		// once even if onCreateView is called again.
		if (view == null)
		{
			view = inflater.inflate(R.layout.lay2, container, false);

			lv_sczdrb = (MyListView) view.findViewById(R.id.lv_sczdrb);
			ll_progress = (LinearLayout) view.findViewById(R.id.ll_progress);
			ll_loading = (LinearLayout) view.findViewById(R.id.ll_loading);
			tv_result = (TextView) view.findViewById(R.id.tv_result);

			spf = context.getSharedPreferences("myids", Context.MODE_PRIVATE);
			editor = spf.edit();

			// When no ids are stored yet, the stored value is seeded with moren.
			if (spf.getString("ids", "").equals(""))
			{
				editor.putString("ids", moren);
				editor.commit();
			}

			ids = spf.getString("ids", "");

			ll_loading.setOnClickListener(onClickListener);
			lv_sczdrb.setOnItemLongClickListener(onItemLongClickListener);
			lv_sczdrb.setOnItemClickListener(onItemClickListener);

			lv_sczdrb.setonRefreshListener(new MyListView.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					// The background step waits two seconds, then re-reads the ids so deletions
					// made since the last load are honoured. Any network failure leaves the result
					// as an empty string.
					new AsyncTask<Void, Void, String>()
					{

						@Override
						protected String doInBackground(Void... params)
						{
							try
							{
								// 暂停2秒
								Thread.sleep(2000);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							String result = "";

							ids = spf.getString("ids", "");

							try
							{
								result = Network.inputStreamTOString(Network.getResponse(url + ids), "gb2312");
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							return result;
						}

						@Override
						protected void onPostExecute(String result)
						{
							super.onPostExecute(result);
							// An empty result counts as a failure, because every exception path
							// above returns "".
							if (!result.equals("") && result != null)
							{
								// Resetting arraylist before LoadData makes the refreshed reply
								// replace the rows rather than append to them.
								MyListView.firstItemIndex = 0;
								ll_loading.setVisibility(View.GONE);
								arraylist = null;
								LoadData(result);

								if (zAdapter != null)
								{
									zAdapter.notifyDataSetChanged();
								}

							}
							else
							{
								ll_loading.setVisibility(View.VISIBLE);
								Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show();
							}

							// Runs on both success and failure so the list's pull header always
							// finishes.
							lv_sczdrb.onRefreshComplete();

						}
					}.execute((Void) null);
				}
			});

			if (!ids.equals(""))
			{
				getZDRBThread = new GetZDRBThread(ids);
				getZDRBThread.start();
			}
			else
			{
				ll_loading.setVisibility(View.VISIBLE);
				ll_progress.setVisibility(View.GONE);
				tv_result.setText("您还没有收藏任何日报，点击刷新");
				lv_sczdrb.setVisibility(View.GONE);
			}

		}

		// Detach the cached view from its previous parent before returning it.
		ViewGroup parent = (ViewGroup) view.getParent();
		// A View that still has a parent cannot be added to another container, so the cached view
		// is removed first.
		if (parent != null)
		{
			parent.removeView(view);
		}
		return view;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread constructing the fragment, so
	 * handleMessage can touch views. Message 0 shows the progress bar. Message 1 carries the
	 * fetched JSON under "json", and an empty string means the fetch failed.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				ll_loading.setVisibility(View.GONE);
				lv_sczdrb.setVisibility(View.GONE);
				ll_progress.setVisibility(View.VISIBLE);
				break;
			case 1:
				ll_loading.setVisibility(View.GONE);
				lv_sczdrb.setVisibility(View.VISIBLE);
				ll_progress.setVisibility(View.GONE);

				Bundle b = msg.getData();

				if (b.getString("json").equals("") || b.getString("json") == null)
				{
					ll_loading.setVisibility(View.VISIBLE);
					lv_sczdrb.setVisibility(View.GONE);
					Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show();
					return;
				}
				else
				{
					ll_loading.setVisibility(View.GONE);
					arraylist = null;
					LoadData(b.getString("json"));

					// A new adapter is created on each successful first load; refreshes instead
					// reuse it through notifyDataSetChanged.
					zAdapter = new ZDRBAdapter();

					lv_sczdrb.setAdapter(zAdapter);
				}

				break;
			}

		}
	};

	/**
	 * Removes entry i from both the id list and arraylist, assuming row i matches the i-th stored
	 * id. The first loop walks backwards and the second walks arraytmp backwards, so the surviving
	 * ids keep their original order. For example, "a,b,c" with i=1 gives arraytmp [c,a], then
	 * "a,c," and finally "a,c".
	 */
	private void deleteRepValue(String[] idslist, int i)
	{
		ArrayList<String> arraytmp = new ArrayList<String>();

		for (int j = idslist.length - 1; j >= 0; j--)
		{
			if (i != j)
			{
				arraytmp.add(idslist[j]);
			}
			else
			{
				arraylist.remove(i);
			}
		}

		ids = "";

		for (int j = arraytmp.size() - 1; j >= 0; j--)
		{
			ids += arraytmp.get(j) + ",";
		}

		// This trims the trailing comma; when the last id is removed, ids stays "" and the
		// empty-state panel is shown.
		if (ids.length() > 0)
		{
			ids = ids.substring(0, ids.length() - 1);
		}

		editor.putString("ids", ids);
		editor.commit();

		if (ids.equals(""))
		{
			ll_loading.setVisibility(View.VISIBLE);
			lv_sczdrb.setVisibility(View.GONE);
		}

	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Position 0 is ignored, and position n maps to arraylist entry n-1.
			if (position <= 0)
			{

			}
			else
			{
				// ---点击-----
				if (arraylist.size() > position - 1)
				{
					Intent it = new Intent(context, WebViewActivity.class);
					it.putExtra("id", arraylist.get(position - 1).get("id").toString());
					it.putExtra("commintid", arraylist.get(position - 1).get("commintid").toString());
					it.putExtra("title", arraylist.get(position - 1).get("title").toString());
					startActivity(it);
				}
			}

		}
	};

	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener()
	{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
		{
			// Position 0 is skipped here too, but the method still returns true, which consumes
			// the long press so no click is also delivered.
			if (position == 0)
			{

			}
			else
			{
				// ---长按删除-----
				ids = spf.getString("ids", "");
				// The ids are re-read and split at press time; the dialog's button later deletes
				// index position-1 from this snapshot.
				final String[] idslist = ids.split(",");
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle("温馨提示");
				dialog.setMessage("是否删除该条记录？");
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						deleteRepValue(idslist, position - 1);
						if (zAdapter != null)
						{
							zAdapter.notifyDataSetChanged();
						}
					}
				});
				dialog.setNegativeButton("取消", null);
				AlertDialog ad = dialog.create();
				ad.show();
			}

			return true;
		}
	};

	private void LoadData(String result)
	{
		JSONArray aryZdrb;

		JSONArray aryNews;

		// The list is created only when null, so callers that want a replacement must null it
		// first; otherwise rows are appended.
		if (arraylist == null)
		{
			arraylist = new ArrayList<HashMap<String, String>>();
		}

		try
		{
			// The expected shape is an object whose "zdrb" array has a paging object at index 0
			// and an object holding a "news" array at index 1.
			JSONObject jso = (JSONObject) new JSONTokener(result).nextValue();
			aryZdrb = jso.getJSONArray("zdrb");

			JSONObject jopage = (JSONObject) aryZdrb.opt(0);

			totalNum = jopage.getInt("count");
			currentPage = jopage.getInt("p");

			try
			{
				// This rounds count/10 up: a count of 23 gives 3 pages and a count of 20 gives 2.
				if (totalNum % 10 == 0)
				{
					totalPage = totalNum / 10;
				}
				else
				{
					totalPage = totalNum / 10 + 1;
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}

			JSONObject joNews = (JSONObject) aryZdrb.opt(1);
			aryNews = joNews.getJSONArray("news");

			// Items are added from the last element of "news" to the first, so rows appear in
			// reverse of the reply's order.
			for (int i = aryNews.length() - 1; i >= 0; i--)
			{
				JSONObject jo = (JSONObject) aryNews.opt(i);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("imageurl", jo.getString("imagesrc_small"));
				// The source key "titile" is stored under "title", which the adapter and click
				// handler read.
				map.put("title", jo.getString("titile"));
				map.put("time", jo.getString("createtime"));
				map.put("id", jo.getString("id"));
				map.put("commintid", jo.getString("commintid"));
				map.put("href", jo.getString("href"));
				arraylist.add(map);
			}
		}
		catch (JSONException e)
		{
			// On a malformed reply, rows parsed before the failure stay in arraylist and the rest
			// are dropped.
			e.printStackTrace();
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.ll_loading:
				// Unlike the other reads of "ids", this one falls back to moren when the key is
				// missing.
				ids = spf.getString("ids", moren);

				if (!ids.equals(""))
				{
					getZDRBThread = new GetZDRBThread(ids);
					getZDRBThread.start();
				}
				else
				{
					ll_loading.setVisibility(View.VISIBLE);
					ll_progress.setVisibility(View.GONE);
					tv_result.setText("您还没有收藏任何日报，点击刷新");
					lv_sczdrb.setVisibility(View.GONE);
				}

				break;
			}

		}
	};

	public class ZDRBAdapter extends BaseAdapter
	{
		private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

		public void clearImageCache()
		{
			if (asyncImageLoader != null)
			{
				asyncImageLoader.clear();
			}
		}

		@Override
		public int getCount()
		{
			// A null list is treated as empty so the adapter can exist before any data arrives.
			return arraylist != null ? arraylist.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			// 缓存
			if (view == null)
			{
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_zdrb_items, null);
				ViewHolder holder = new ViewHolder();

				holder.iv_image = (ImageView) view.findViewById(R.id.image);
				holder.tv_title = (TextView) view.findViewById(R.id.tv_titile);
				holder.tv_time = (TextView) view.findViewById(R.id.tv_time);

				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();

			holder.tv_title.setText(arraylist.get(position).get("title").toString());
			holder.tv_time.setText(arraylist.get(position).get("time").toString());

			String url = arraylist.get(position).get("imageurl");

			if (url == null || url.equals(""))
			{
				holder.iv_image.setImageResource(R.drawable.loading_image);
			}
			else
			{
				// The ImageView is tagged with its URL so the async callback can find it through
				// findViewWithTag. If the row has since been recycled for another URL, the lookup
				// misses and the stale bitmap is not shown.
				holder.iv_image.setTag(url);
				Bitmap bitmap = asyncImageLoader.loadDrawable(context, url, new AsyncImageLoader.ImageCallback()
				{
					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl)
					{
						ImageView imageViewByTag = (ImageView) lv_sczdrb.findViewWithTag(imageUrl);
						if (imageViewByTag != null && bitmap != null)
						{
							imageViewByTag.setImageBitmap(bitmap);
						}
					}
				});
				// loadDrawable returns a bitmap right away only when one is already available;
				// otherwise the placeholder shows until the callback fires.
				if (bitmap == null)
				{
					holder.iv_image.setImageResource(R.drawable.loading_image);
				}
				else
				{
					holder.iv_image.setImageBitmap(bitmap);
				}
			}

			return view;
		}

		class ViewHolder
		{
			ImageView iv_image;
			TextView tv_title;
			TextView tv_time;
		}

	}

	private class GetZDRBThread extends Thread
	{
		String ids;

		public GetZDRBThread(String ids)
		{
			this.ids = ids;
		}

		@Override
		public void run()
		{
			// Switches the screen to the progress state before the blocking network call.
			handler.sendEmptyMessage(0);
			String result = "";
			try
			{
				result = Network.inputStreamTOString(Network.getResponse(url + ids), "gb2312");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The result is always posted, even when empty, so the handler can show the failure
			// state.
			Message msg = new Message();
			msg.what = 1;
			Bundle b = new Bundle();
			b.putString("json", result);
			msg.setData(b);
			handler.sendMessage(msg);

		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "TestFragment-----onDestroy");
	}

}
