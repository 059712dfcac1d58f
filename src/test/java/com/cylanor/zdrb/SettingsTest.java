package com.cylanor.zdrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class SettingsTest extends ServedTestBase {

	private static ListView appWall(MainActivity main) {
		main.findViewById(R.id.tv_rmtj).performClick();
		waitFor("the apps tab", () -> main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vPager + ":3") != null);
		Fragment wall = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vPager + ":3");
		return (ListView) ((ViewGroup) ((ViewGroup) wall.getView()).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void theAppsTabListsTheAdsByNameAndText() {
		ListView list = appWall(Robolectric.setupActivity(MainActivity.class));
		waitFor("the ads", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertEquals("每日天气", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("精准天气预报，出门不再淋雨", ((TextView) row.getChildAt(1)).getText().toString());
	}

	@Test
	public void withoutAConnectionTheAppsTabToastsAndCloses() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		appWall(main);
		waitFor("the activity to close", main::isFinishing);
		assertTrue(ShadowToast.shownToastCount() > 0);
	}

	@Test
	public void theMenuOpensSettingsAndAbout() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.menu_set);
		assertEquals(SetActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_about);
		assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Taps the positive button of the shown dialog that says the message. */
	private static void confirm(String message) {
		AlertDialog[] found = new AlertDialog[1];
		waitFor("the dialog: " + message, () -> {
			for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
				if (dialog instanceof AlertDialog && dialog.isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
					found[0] = (AlertDialog) dialog;
				}
			}
			return found[0] != null;
		});
		found[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void clearCacheAsksThenEmptiesTheImageCache() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		File cache = main.getCacheDir();
		waitFor("cached thumbnails", () -> cache.list().length > 0);
		SetActivity set = Robolectric.setupActivity(SetActivity.class);
		set.findViewById(R.id.rl_qchc).performClick();
		confirm("是否清除所有缓存？");
		waitFor("the toast", () -> "缓存清理完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, cache.list().length);
	}

	@Test
	public void rateOpensTheMarketAndAboutClosesFromHome() {
		SetActivity set = Robolectric.setupActivity(SetActivity.class);
		set.findViewById(R.id.rl_pingjia).performClick();
		assertEquals("market://details?id=com.cylanor.zdrb", shadowOf(set).getNextStartedActivity().getDataString());
		set.findViewById(R.id.rl_about).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	@Test
	public void aNewerVersionDownloadsAndTheSignatureCheckRefusesAForeignPackage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SetActivity set = Robolectric.setupActivity(SetActivity.class);
		set.findViewById(R.id.rl_checknew).performClick();
		confirm("当前版本:1.0.0, 有新版本:1.0.1, 是否更新？\r\n1. 新增趣图大图浏览\n2. 修复已知问题");
		confirm("下载完成，已保存为sdcard/知道日报+1.0.1.apk，是否安装?");
		waitFor("the refusal", () -> "安装包校验失败，请重新下载".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(122880, new File("/sdcard/知道日报+1.0.1.apk").length());
	}

	/** Answers the update check with the given version. */
	private void serveVersion(String version) throws Exception {
		File data = Files.createTempDirectory("update").toFile();
		new File(data, "files").mkdir();
		Files.write(new File(data, "files/update.json").toPath(),
				("{\"version\":\"" + version + "\",\"url\":\"http://app.example/zdrb.apk\",\"content\":\"\"}").getBytes());
		server.stop();
		server = new StandInServer(0, data);
		proxyTo(server.getPort());
	}

	@Test
	public void theSameOrAnOlderVersionIsTheLatestAndANewerMinorOneIsOffered() throws Exception {
		SetActivity set = Robolectric.setupActivity(SetActivity.class);
		for (String version : new String[] { "1.0.0", "0.9.9" }) {
			serveVersion(version);
			ShadowToast.reset();
			set.findViewById(R.id.rl_checknew).performClick();
			waitFor("the toast for " + version, () -> "您的版本已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		}
		serveVersion("1.1.0");
		set.findViewById(R.id.rl_checknew).performClick();
		confirm("当前版本:1.0.0, 有新版本:1.1.0, 是否更新？\r\n");
	}

	@Test
	public void aFailingUpdateServerLeavesTheAppRunning() throws Exception {
		serverDown();
		SetActivity set = Robolectric.setupActivity(SetActivity.class);
		set.findViewById(R.id.rl_checknew).performClick();
		waitFor("the check", () -> ShadowDialog.getLatestDialog() != null);
		Thread.sleep(500);
		waitFor("the app", () -> true);
		assertFalse(set.isFinishing());
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
