/*
 * Runs the settings screen, whose rows clear the cache directory, open the store listing, show the
 * about screen and check for an update. The update check runs on a GetSoftVersion worker thread,
 * which compares the server version with the installed one and posts numbered messages to
 * mHandler. On the main thread mHandler shows progress dialogs or the update prompt from
 * updateVersion. Accepting that prompt starts runnable, which downloads the APK to external
 * storage and reports progress through mHandler. When the download ends, isAnZhang offers to
 * install the file after checking its signature. The fields for version text, download address,
 * file name, file1 and df are written on one thread and read on another, so updateVersion must run
 * before runnable starts.
 */
package com.cylanor.zdrb;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylanor.zdrb.util.Network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;

public class SetActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl_qchc;
	private RelativeLayout rl_about;
	private RelativeLayout rl_yjfk;
	private RelativeLayout rl_jptj;
	private RelativeLayout rl_pingjia; //去评价
	private RelativeLayout rl_checknew;
	/**
	 * Assigned the app's cache directory in onCreate; the clear-cache confirmation deletes
	 * everything inside it.
	 */
	File file = null;
	ActionBar actionBar;
	/**
	 * Created only in updateVersion; the download thread formats progress with it, so a download
	 * must start from that dialog.
	 */
	private DecimalFormat df; //设置浮点数的格式
	private File file1;
	String fileName;
	/**
	 * APK download address taken from versionInfo[1] by GetSoftVersion and opened by runnable.
	 */
	private String URL;
	/**
	 * Server fields by index: 0 is the version, 1 the download address, 2 the change notes and an
	 * optional 3 a flag.
	 */
	private String[] versionInfo;
	private String version = ""; //版本
	private String txtcontent;
	private String isOpenCp;
	private String current_version = ""; //当前版本
	private Thread mthread; //下载新版本apk，新开线程
	private TextView tv_imagesize; //图片缓存大小
	private Handler mhanlder = new Handler(){
		public void handleMessage(android.os.Message msg) {
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_activity);
		file = getCacheDir();
		findViewId();
		// Must follow findViewId, since it dereferences the row fields that findViewId fills.
		setStup();
		InitActionBar();
	}

	private void InitActionBar() {
		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setNavigationMode(actionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.icon_h);
		actionBar.setTitle("设置");
	}

	private void findViewId() {
		rl_qchc = (RelativeLayout) findViewById(R.id.rl_qchc);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		rl_yjfk = (RelativeLayout) findViewById(R.id.rl_yjfk);
		rl_jptj = (RelativeLayout) findViewById(R.id.rl_jptj);
		rl_pingjia = (RelativeLayout) findViewById(R.id.rl_pingjia);
		rl_checknew = (RelativeLayout) findViewById(R.id.rl_checknew);
		tv_imagesize = (TextView) findViewById(R.id.tv_imagesize);
	}

	private void setStup() {
		rl_qchc.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		rl_yjfk.setOnClickListener(this);
		rl_jptj.setOnClickListener(this);
		rl_pingjia.setOnClickListener(this);
		rl_checknew.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Ids with no case here fall through and do nothing.
		switch (v.getId()) {
		case R.id.rl_qchc: // 清除缓存
			AlertDialog alertDialog = new AlertDialog.Builder(SetActivity.this).setTitle("温馨提示").setMessage("是否清除所有缓存？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes each child of the cache directory but keeps the directory
							// itself; any exception, including a null result from listFiles, shows
							// the failure toast instead.
							if(file.exists()){
								try {
									for (File child : file.listFiles()) {
										deleteFile(child);
									}
									Toast.makeText(SetActivity.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(SetActivity.this, "缓存清理失败", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}).setNegativeButton("取消", null).create();
			alertDialog.show();
			break;
		case R.id.rl_pingjia: //评价
			// The market scheme asks an installed store app to open this package's listing.
			Uri uri = Uri.parse("market://details?id=com.cylanor.zdrb");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
			startActivity(intent);  
			break;
		case R.id.rl_about: //关于
			Intent intent_about = new Intent(this, AboutActivity.class);
			startActivity(intent_about);
			break;
		case R.id.rl_checknew: //检查更新
			// The check runs on its own thread because the network call blocks, and results return
			// through mHandler.
			GetSoftVersion getSoftVersion = new GetSoftVersion();
			getSoftVersion.start();
			break;
		}
	}
	
	/** * 递归删除文件和文件夹 
	 * @param file 要删除的根目录 
	 * */  
	public void deleteFile(File file) {  
	 // Files are deleted directly, and directories are emptied depth-first before removal; for
	 // cache/a/b.txt, b.txt goes first and then a. Paths that do not exist are skipped.
	 if (file.exists()) { // 判断文件是否存在  
	  if (file.isFile()) { // 判断是否是文件  
	   file.delete(); // 删除文件  
	  } else if (file.isDirectory()) { // 否则如果它是一个目录  
	   File[] files = file.listFiles(); // 声明目录下所有的文件 files[];  
	   for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件  
		deleteFile(files[i]); // 把每个文件用这个方法进行迭代  
	   }  
	  }  
	  // Runs in both branches and removes the now-empty directory; for a plain file the second
	  // delete just returns false.
	  file.delete();
	 }  
	}
	
	/**
	 * 判断sd卡是否可用
	 * 返回true 可用 false不可用
	 * */
	private boolean ExistSDCard() {
		// True only for the MEDIA_MOUNTED state, so storage mounted read-only counts as
		// unavailable.
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}
	
	private void updateVersion(String currentVersion, String newVersion){
		// The pattern "#.#" keeps at most one decimal, so 42.857 becomes "42.9" and 50.0 becomes
		// "50".
		df = new DecimalFormat("#.#");
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("当前版本:" + currentVersion + ", " + "有新版本:" + newVersion + ", 是否更新？\r\n" + txtcontent)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The download starts only when external storage is mounted, because the
						// APK is written under /sdcard.
						if (ExistSDCard()) {
							mthread = new Thread(runnable);
							mthread.start();
						} else {
							Toast.makeText(SetActivity.this, "尚未发现sd卡，请插入sd卡后再进行更新", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		alertDialog.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * The copy loop below resets this to 0 and never raises it, so the loop ends only when read
	 * returns 0 or less or an exception is thrown.
	 */
	double count = 0;
	/**
	 * Read in the finally block to choose between the install dialog and the failure dialog.
	 */
	boolean ifTrue = false; //线程下载结束标志。
	/**
	 * 从服务器端获取文件;
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			// Prepares a Looper for this worker thread, and the Looper.loop in finally keeps the
			// thread running after the result dialog is built.
			Looper.prepare();
			// Code 5 makes the main thread show the download progress dialog.
			mHandler.sendEmptyMessage(5); //下载软件

			ifTrue = false;
			// Builds the name from a fixed prefix, "+" and the server version, so version 1.2.0
			// gives a name ending in "+1.2.0.apk".
			fileName = "知道日报" + "+" + version + ".apk";
			File mfile = new File("//sdcard");
			if (!mfile.exists()) {
				mfile.mkdir(); // 创建sd目录
			}
			file1 = new File("//sdcard//" + fileName);
			
			URL mURL;
			try {
				mURL = new URL(URL);
				try {
					HttpURLConnection conection = (HttpURLConnection) mURL.openConnection();
					InputStream is = conection.getInputStream();
					FileOutputStream fos = new FileOutputStream(file1);
					// The total byte count reported by the server, used as the denominator for the
					// percentage.
					int length = conection.getContentLength(); //文件的大小
					float countLoadFile = 0f;
					int j = 0;
					int numread = 0; // 每次读取的字节数
					byte buf[] = new byte[1024];
					conection.connect();
					count = 0;
					// Status codes of 400 or above skip the copy loop.
					if (conection.getResponseCode() >= 400) {
						Toast.makeText(SetActivity.this, "连接超时", Toast.LENGTH_SHORT).show();
						Log.i("time", "time exceed");
					} else {
						while ((count <= 100) && (is != null)) {
							numread = is.read(buf);
							if (numread <= 0) {
								break;
							} else {
								fos.write(buf, 0, numread); // 安照字节数写入文件。
								countLoadFile = countLoadFile + numread; // 已经下载的大小
								j++;
								// Sends an update every 100 reads of up to 1024 bytes each; for
								// example, 300000 of 700000 bytes gives 42.857, shown as "42.9".
								if (j == 100) { // 计算对应百分比。每读取100次更新一次UI
									j = 0; // 重置记录次数
									Message msg = new Message();
									msg.what = 10; //更新进度
									Bundle bundle = new Bundle();
									float value = countLoadFile / length * 100f;
									bundle.putString("size", df.format(value));
									msg.setData(bundle);
									mHandler.sendMessage(msg);// 通知UI线程更新进度
								}
							}
						}
					}
					conection.disconnect();
					fos.close();
					is.close();
					// Reaching this line without an IOException marks the download as complete.
					ifTrue = true; //下载完成改为true
				} catch (IOException e) {
					e.printStackTrace();
					ifTrue = false; //下载时发生异常，认为文件下载不完整，改为false
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				ifTrue = false;
			} finally{
				// Code 2 dismisses the progress dialog before the result dialog appears.
				mHandler.sendEmptyMessage(2); //软件下载结束
				isAnZhang(ifTrue);
				Looper.loop();
			}
		}
	};

	/**
	 * Created on the main thread as a field initializer, so its messages run on the UI thread.
	 * Codes: 1 checking, 2 dismiss, 3 up to date, 4 new version, 5 downloading, 10 progress.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
			case 1: //获取网络最新版本号
				// An indeterminate, cancelable dialog; every case below shares this one
				// progressDialog field.
				progressDialog = ProgressDialog.show(SetActivity.this, "提示", "正在检测最新版本...", true, true);
				progressDialog.setCanceledOnTouchOutside(false);
				break;
			case 2: //取消进度框
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;
			case 3: //最新版本
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Toast.makeText(SetActivity.this, "您的版本已经是最新版本", Toast.LENGTH_SHORT).show();
				break;
			case 4: //有新版本
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// GetSoftVersion sets both versions before it sends code 4.
				updateVersion(current_version, version);
				break;
			case 5: //下载新版本
				progressDialog = ProgressDialog.show(SetActivity.this, "提示", "正在下载新版本...", true, true);
				progressDialog.setCanceledOnTouchOutside(false);
				break;
			case 10: //进度提示
				// The "size" string was already formatted by df on the download thread.
				String value = msg.getData().getString("size");
					if (progressDialog != null) {
						progressDialog.setMessage("正在下载新版本..." + "(" + value + "%)");
					}
					break;
			}
		}
	};

	private ProgressDialog progressDialog;

	
	private class GetSoftVersion extends Thread{

		@Override
		public void run() {
			Looper.prepare();
			mHandler.sendEmptyMessage(1);
			// Returns a Bundle whose "Result" is "0" when no update data is available; otherwise
			// "versionInfo" holds the server fields.
			Bundle bundle = Network.getSoftVersion(MainActivity.url);
			if (bundle != null){
				if (bundle.getString("Result").equals("0")){
					// With no data, the code only dismisses the checking dialog and ends the
					// thread.
					mHandler.sendEmptyMessage(2);
					return;
				} else {
					versionInfo = bundle.getStringArray("versionInfo");
					URL = versionInfo[1]; // apk下载的地址
					version = versionInfo[0]; //获取网络最新版本号
					txtcontent = versionInfo[2]; //更新内容说明
					if(versionInfo.length>3){
						isOpenCp = versionInfo[3];
						if(isOpenCp.equals("1")){
							mhanlder.sendEmptyMessage(0);
						}
					}
					// 获取当前软件版本
					PackageManager packageManager = SetActivity.this.getPackageManager();
					PackageInfo packInfo = null;
					try {
						packInfo = packageManager.getPackageInfo(SetActivity.this.getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					
					current_version = packInfo.versionName;
					// Both versions are split on literal dots, since split takes a regex and an
					// unescaped dot would match any character.
					String[] array_current_version = current_version.split("\\."); //当前版本
					String[] array_version = version.split("\\."); //最新版本
					
					int version_one = 0;
					int version_two = 0;
					int version_three = 0;
					
					// Each part is parsed separately, and a part that is not numeric stays 0, so
					// "1.2.beta" compares as 1, 2, 0.
					try {
						version_one = Integer.valueOf(array_current_version[0]);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					try {
						version_two = Integer.valueOf(array_current_version[1]);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					try {
						version_three = Integer.valueOf(array_current_version[2]);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					
					// Compares part by part from the left; current 1.2.3 against server 1.3.0 ties
					// on 1, then 2 is less than 3, so code 4 offers the update.
					if (version_one < Integer.valueOf(array_version[0])){
						mHandler.sendEmptyMessage(4);
						return;
					} else if (version_one > Integer.valueOf(array_version[0])){
						mHandler.sendEmptyMessage(3);
						return;
					} else {
						if (version_two < Integer.valueOf(array_version[1])){
							mHandler.sendEmptyMessage(4);
							return;
						} else if (version_two > Integer.valueOf(array_version[1])){
							mHandler.sendEmptyMessage(3);
							return;
						} else {
							if (version_three < Integer.valueOf(array_version[2])){
								mHandler.sendEmptyMessage(4);
								return;
							} else {
								// An equal or higher third part counts as up to date, so identical
								// versions post code 3.
								mHandler.sendEmptyMessage(3);
								return;
							}
						}
					}
				}
			}
			// Reached only when the bundle is null, since every other branch returns first.
			Looper.loop();
		}
		
	}

	/**
	 * 根据下载结果提示安装或重新下载
	 * 
	 */

	private void isAnZhang(boolean b) {
		// The non-short-circuit & still evaluates both operands, and either dialog appears only
		// while the activity is not finishing.
		if (!isFinishing() & b) {
			System.out.print("OK");
			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("下载完成，已保存为sdcard/" + fileName + "，是否安装?")
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The installer opens only when the downloaded archive passes
							// hasSameSignature.
							if (hasSameSignature(file1)) {
								openFile(file1);
							} else {
								Toast.makeText(SetActivity.this, "安装包校验失败，请重新下载", Toast.LENGTH_SHORT).show();
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			System.out.print("NO");

		} else if (!isFinishing()){
			new AlertDialog.Builder(this)
			.setTitle("提示").setMessage("下载失败，请重新下载")
			.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
		}
	}

	/**
	 * 判断安装包是否与当前应用的包名及签名一致
	 */
	private boolean hasSameSignature(File apk) {
		// The APK must be a regular file, parse as an archive with signatures, carry this app's
		// package name and match this app's signature array.
		if (apk == null || !apk.isFile()) {
			return false;
		}
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares element by element, so the count and order of signatures must
			// match too.
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 打开下载文件
	 * 
	 * @param file
	 */
	public void openFile(File file) {
		Log.e("OpenFile", file.getName());
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up button closes this screen and returns to the previous one.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
