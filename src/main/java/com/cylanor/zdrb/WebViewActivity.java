/*
 * Shows one article in a WebView and lets the user favorite it, share it or open its comments,
 * using the id, commintid and title extras from the launching intent. Favorited ids live in the
 * "myids" preferences as one comma-separated string, parsed into idslist to pick the favorite
 * icon. The LoadInfoHtml thread fetches the page and talks to the UI only through handler: message
 * 0 shows the progress panel, and message 1 carries either the HTML or the failure marker "0". The
 * handler then shows the WebView or a retry panel whose click starts a new fetch.
 */
package com.cylanor.zdrb;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylanor.zdrb.util.Network;
import com.cylanor.zdrb.util.ShareMessage;

import java.util.Calendar;

public class WebViewActivity extends Activity {
	private LinearLayout ll_progress;
	private WebView webview;
	private LinearLayout ll_loading;
	private LinearLayout ll_webview;
	LoadInfoHtml loadInfoHtml;
	private SharedPreferences spf;
	private SharedPreferences.Editor editor;
	private String id;
	private ImageView iv_sc;
	private ImageView iv_share;
	private ImageView iv_commint;
	private LinearLayout ll_commint;

	private String ids;
	private String title;
	private TextView tv_count;
	private String commintid;
	/**
	 * Parsed copy of the saved ids string; it stays null until at least one id has been saved,
	 * which isContain treats as an empty list.
	 */
	private String[] idslist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);
		InitActionBar();
		spf = getSharedPreferences("myids", MODE_PRIVATE);
		editor = spf.edit();
		ids = spf.getString("ids", "");
		if (!ids.equals("")) {
			idslist = ids.split(",");
		}

		ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
		webview = (WebView) findViewById(R.id.webview);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		ll_webview = (LinearLayout) findViewById(R.id.ll_webview);
		iv_sc = (ImageView) findViewById(R.id.iv_sc);
		iv_share = (ImageView) findViewById(R.id.iv_share);
		iv_commint = (ImageView) findViewById(R.id.iv_commint);
		tv_count = (TextView) findViewById(R.id.tv_count);
		ll_commint = (LinearLayout) findViewById(R.id.ll_commint);
		iv_sc.setOnClickListener(onClickListener);
		iv_share.setOnClickListener(onClickListener);
		iv_commint.setOnClickListener(onClickListener);
		ll_commint.setOnClickListener(onClickListener);
		tv_count.setOnClickListener(onClickListener);
		// The launching intent must carry both id and commintid extras; the page URL, share link
		// and comment screen all use commintid, while id is what gets favorited.
		id = getIntent().getExtras().get("id").toString();
		commintid = getIntent().getExtras().get("commintid").toString();

		if (isContain(idslist, id)) {
			iv_sc.setImageResource(R.drawable.iv_ysc_bg);
		} else {
			iv_sc.setImageResource(R.drawable.iv_wsc_bg);
		}

		loadInfoHtml = new LoadInfoHtml();
		loadInfoHtml.start();
		ll_loading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadInfoHtml = new LoadInfoHtml();
				loadInfoHtml.start();
			}
		});
	}

	/**
	 * Linear scan with exact string equality, so "12" does not match a saved "123"; a null list
	 * returns false.
	 */
	private boolean isContain(String[] list, String id) {
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i].equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@SuppressWarnings("static-access")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_sc:
				// Rereads the preference so the check sees ids saved since onCreate.
				ids = spf.getString("ids", "");
				if (!ids.equals("")) {
					idslist = ids.split(",");
				}

				if (!isContain(idslist, id)) {

					if (spf.getString("ids", "").equals("")) {
						editor.putString("ids", id);
					} else {
						// New ids go to the front: with "7,3" saved and id 9, the stored value
						// becomes "9,7,3". Clicking an id that is already saved changes nothing.
						editor.putString("ids", id + "," + spf.getString("ids", ""));
					}
					editor.commit();
					iv_sc.setImageResource(R.drawable.iv_ysc_bg);
					Toast.makeText(WebViewActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.iv_share:
				//分享
				String path = getDir("assets", MODE_PRIVATE).toString() +"/logo.png";
				
				// The shared text holds the article title and a link built from commintid, not
				// from id.
				ShareMessage.shareMsg(WebViewActivity.this, "分享", "通过#知道日报#分享", "标题："+title+"\r\n链接：http://news-daily.example/ZdrbInfo?id="+commintid, "");
				break;
			// All three comment views open the same screen, passing title and commintid.
			case R.id.ll_commint:
			case R.id.iv_commint:
			case R.id.tv_count:
				Intent intent = new Intent(WebViewActivity.this, CommentActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("commintid", commintid);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there and the views may be changed safely from the background fetch.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				ll_progress.setVisibility(View.VISIBLE);
				ll_loading.setVisibility(View.GONE);
				ll_webview.setVisibility(View.GONE);
				break;
			case 1:
				ll_progress.setVisibility(View.GONE);
				String html = msg.getData().getString("html");
				// The fetch thread puts "0" here when the request or decoding threw, so this
				// branch shows the tap-to-retry panel.
				if (html.equals("0")) {
					ll_webview.setVisibility(View.GONE);
					ll_loading.setVisibility(View.VISIBLE);
				} else {
					ll_webview.setVisibility(View.VISIBLE);
					ll_loading.setVisibility(View.GONE);
					loadWebView(html);
				}
				break;
			}
		};
	};

	private void loadWebView(String html) {
		WebSettings webSettings = webview.getSettings();
		webSettings.setTextSize(WebSettings.TextSize.NORMAL);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// The page is loaded from a string with an empty base URL, so relative links in it have no
		// host to resolve against.
		webview.loadDataWithBaseURL("", html, "text/html", "utf-8", "");

	}

	ActionBar actionBar;

	private void InitActionBar() {
		// Reads the title extra before the layout code uses it; share and comment clicks reuse
		// this field.
		title = getIntent().getExtras().get("title").toString();
		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);// 设置导航模式：标准
		actionBar.setDisplayShowHomeEnabled(true);

		actionBar.setDisplayHomeAsUpEnabled(true);// 左侧添加一个默认的返回图标

		actionBar.setTitle(title);
		actionBar.setIcon(R.drawable.icon_h);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class LoadInfoHtml extends Thread {
		@Override
		public void run() {
			// Shows the progress panel before the network call, which blocks this thread.
			handler.sendEmptyMessage(0);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			try {
				msg.what = 1;
				// The response body is decoded as GB2312; any exception here turns into the "0"
				// marker below.
				String html = Network.inputStreamTOString(Network.getResponse("http://news-daily.example/ZdrbInfo?id=" + commintid), "gb2312");
				bundle.putString("html", html);
			} catch (Exception e) {
				e.printStackTrace();
				bundle.putString("html", "0");
			}
			msg.setData(bundle);
			handler.sendMessage(msg);

		}
	}

	/**
	 * Returns the first and last dates of the month num months before the current one. For
	 * example, in March with num 1 it yields "year-2-01" and "year-2-28" (29 in a leap year).
	 * Months are one-based and not zero-padded.
	 */
	public String[] getLastDay(int num) {
		String[] date = new String[2];
		Calendar ca = Calendar.getInstance();
		ca.set(Calendar.YEAR, ca.get(Calendar.YEAR));// 年
		ca.set(Calendar.MONTH, ca.get(Calendar.MONTH));// 月

		ca.add(Calendar.MONTH, -num);

		// Read after the month shift, so the day count belongs to the target month.
		int end = ca.getActualMaximum(Calendar.DAY_OF_MONTH);
		date[0] = ca.get(Calendar.YEAR) + "-" + (ca.get(Calendar.MONTH) + 1) + "-01";
		date[1] = ca.get(Calendar.YEAR) + "-" + (ca.get(Calendar.MONTH) + 1) + "-" + end;

		return date;
	}

	class MyWebviewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from following any link the user taps.
			return true;
		}

	}
}
