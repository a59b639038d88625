/*
 * Tests the settings screen, opened from the session tab menu of a boss logged in to the test
 * server. `openSettings` first waits for the update info and the `yxsetting` company settings that
 * login fetches. The version line and the shop and site links are built from them when the screen
 * is created. The switch tests compare against the login user held by `PollingService`. The last
 * test builds the screen directly, with a hand-written or removed `yxsetting`, to show the lines
 * when that data is missing.
 */
package bellaro.fast.fastyu;

import static bellaro.fast.common.SystemMenuTest.loginAsBoss;
import static bellaro.fast.common.SystemMenuTest.menu;
import static bellaro.fast.common.SystemMenuTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import bellaro.fast.AppTest;
import bellaro.fast.TestServer;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.model.User;
import bellaro.fast.web.PollingService;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 22: the settings screen, opened from the menu of a logged-in boss. */
public class SystemSetTest extends AppTest {

	/**
	 * The order here matches `flags`, so index i pairs a switch view with one `User` field.
	 */
	private static final int[] SWITCHES = { R.id.fangBother, R.id.msgSound, R.id.msgShake, R.id.visitSound, R.id.visitShake };

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Test
	public void switchesFlipAndSaveKeepsThemForTheAccount() throws Exception {
		SystemSet set = openSettings();
		int[] before = flags(PollingService.getLoginUser());
		for (int i = 0; i < SWITCHES.length; i++) {
			View sw = set.findViewById(SWITCHES[i]);
			// Each switch's background shows its state: the open drawable for 1 and the close
			// drawable for 0.
			assertEquals(before[i] == 1 ? R.drawable.setting_open : R.drawable.setting_close, background(sw));
			tap(sw);
			assertEquals(before[i] == 1 ? R.drawable.setting_close : R.drawable.setting_open, background(sw));
			// A tap changes the login user in memory at once, before anything is saved.
			assertEquals(1 - before[i], flags(PollingService.getLoginUser())[i]);
		}
		tap(set.findViewById(R.id.systemSubmit));
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		// the account as the app loads it again from its store
		PollingService.loginUser = null;
		User stored = PollingService.getLoginUser();
		assertEquals("boss", stored.getUserid());
		for (int i = 0; i < SWITCHES.length; i++) {
			assertEquals(1 - before[i], flags(stored)[i]);
		}
	}

	@Test
	public void aNewerVersionShowsOnTheLineAndItsDialogOpensTheUrl() throws Exception {
		SystemSet set = openSettings();
		TextView version = (TextView) set.findViewById(R.id.version);
		// This text replaces the current version only when the update info is newer.
		assertEquals("系统检测到有新版本发布，请更新！", version.getText().toString());
		tap(version);
		AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog text joins the new version and its notes from the update info with a line
		// break.
		assertEquals("发现新版本 1.0.0.1.1031\n修复消息提醒，文件发送更稳定",
				((TextView) update.findViewById(R.id.dialog_content)).getText().toString());
		// The positive button opens the download address with an `ACTION_VIEW` intent.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent open = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://www.chat-site.example/download/fastyu-1.0.0.1.1031.apk", open.getDataString());
	}

	@Test
	public void feedbackReachesTheServerAndEmptyOr200CharactersAreRefused() throws Exception {
		SystemSet set = openSettings();
		tap(set.findViewById(R.id.fankui));
		Intent intent = started(set, ContentAdd.class);
		assertEquals("fankui", intent.getStringExtra("type"));
		ContentAdd add = Robolectric.buildActivity(ContentAdd.class, intent).setup().get();
		assertEquals("意见反馈", add.opin_top.getText().toString());

		tap(add.opin_add);
		assertEquals("请输入内容！", ShadowToast.getTextOfLatestToast());
		// Exactly 200 characters make the counter hint read 0 over, yet submitting is still
		// refused.
		add.content.setText(new String(new char[200]).replace('\0', '字'));
		assertEquals("超出 0", ((TextView) add.findViewById(R.id.tips)).getHint().toString());
		tap(add.opin_add);
		assertEquals("内容不能超过200个字！", ShadowToast.getTextOfLatestToast());
		// No progress dialog was created, so the refused text never went to the server.
		assertNull(add.mpDialog);

		add.content.setText("反馈 " + System.nanoTime());
		tap(add.opin_add);
		assertNotNull(add.mpDialog);
		// Waits up to 50 × 100 ms = 5 s while the progress dialog shows, idling the main looper so
		// the server's reply is handled.
		for (int i = 0; i < 50 && add.mpDialog.isShowing(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearImagesEmptiesTheStorageFolder() throws Exception {
		SystemSet set = openSettings();
		File dir = new File(Environment.getExternalStorageDirectory(), "fastyu");
		new File(dir, "local").mkdirs();
		File cached = new File(dir, "1375673203_9971.jpg"), saved = new File(dir, "local/saved.jpg");
		assertTrue(cached.createNewFile() && saved.createNewFile());
		tap(set.findViewById(R.id.clearImage));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您确定清理？", ((TextView) ask.findViewById(R.id.dialog_content)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The images are deleted in the background, so this checks for up to 20 × 50 ms = 1 s.
		for (int i = 0; i < 20 && cached.exists(); i++) {
			Thread.sleep(50);
		}
		assertFalse(cached.exists());
		// pictures saved from BigImage, in a sub-folder, are kept
		assertTrue(saved.exists());
		// The progress dialog closes only after a delay, so two seconds of main-looper time pass
		// first.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(progress.isShowing());
	}

	@Test
	public void shopAndSiteLinksOpenTheCompanySettingsUrls() throws Exception {
		SystemSet set = openSettings();
		tap(set.findViewById(R.id.setShop));
		// The shop link adds the account's work number to the shop address from the company
		// settings.
		assertEquals("http://shop.company.example/10001", shadowOf(set).getNextStartedActivity().getDataString());
		tap(set.findViewById(R.id.setWeb));
		assertEquals("http://www.company.example", shadowOf(set).getNextStartedActivity().getDataString());
		tap(set.findViewById(R.id.setBellaro));
		assertEquals("http://m.company.example", shadowOf(set).getNextStartedActivity().getDataString());
	}

	@Test
	public void withoutUpdateInfoOrAShopUrlTheirLinesDoNothing() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bellaroConfig", 0);
		// Stores company settings holding only a domain, with no shop address, before the screen
		// is built.
		prefs.edit().putString("yxsetting", "{\"domain\":\"http://www.company.example\"}").commit();
		SystemSet set = Robolectric.buildActivity(SystemSet.class).setup().get();
		TextView version = (TextView) set.findViewById(R.id.version);
		// Without update info the version line shows the current version and tapping it opens no
		// dialog.
		assertEquals("当前版本 Fastyu1.0.0.1.1030", version.getText().toString());
		tap(version);
		assertNull(ShadowDialog.getLatestDialog());
		tap(set.findViewById(R.id.setShop));
		assertNull(shadowOf(set).getNextStartedActivity());
		tap(set.findViewById(R.id.setWeb));
		assertEquals("http://www.company.example", shadowOf(set).getNextStartedActivity().getDataString());

		// no company settings stored at all: neither link opens anything
		prefs.edit().remove("yxsetting").commit();
		set = Robolectric.buildActivity(SystemSet.class).setup().get();
		tap(set.findViewById(R.id.setShop));
		tap(set.findViewById(R.id.setWeb));
		assertNull(shadowOf(set).getNextStartedActivity());
	}

	/**
	 * Logs in, waits for the update check and the company settings that login fetches, then opens
	 * the settings from the session tab's menu.
	 */
	private SystemSet openSettings() throws Exception {
		MainActivity main = loginAsBoss();
		SharedPreferences prefs = main.getSharedPreferences("bellaroConfig", 0);
		// Waits up to 50 × 100 ms = 5 s, since both values arrive from requests the login starts.
		for (int i = 0; i < 50 && (FastYuAndrdView.sessionList.getVerUpdateInfo() == null || !prefs.contains("yxsetting")); i++) {
			Thread.sleep(100);
		}
		// Item 0 of the session tab's menu starts the settings screen.
		menu(main, R.id.sessionlist_button, SessionList.layout, 0);
		SystemSet set = Robolectric.buildActivity(SystemSet.class, started(main, SystemSet.class)).setup().get();
		ShadowLooper.idleMainLooper();
		return set;
	}

	private static int[] flags(User u) {
		return new int[] { u.getFangBother(), u.getMsgSound(), u.getMsgShake(), u.getVisitSound(), u.getVisitShake() };
	}

	private static int background(View v) {
		// Returns the resource id the view's background drawable was created from, which tells the
		// open drawable from the close one.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}
}
