package bellaro.fast.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import bellaro.fast.AppTest;
import bellaro.fast.TestServer;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.modelDao.ContactDao;
import bellaro.fast.fastyu.Login;
import bellaro.fast.fastyu.LoginTest;
import bellaro.fast.fastyu.MainActivity;
import bellaro.fast.fastyu.R;
import bellaro.fast.fastyu.SessionList;
import bellaro.fast.fastyu.SystemSet;
import bellaro.fast.fastyu.VisitorList;
import bellaro.fast.web.PollingService;
import bellaro.fast.web.Remote;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** Job 23: the menu (settings, log out, close) on the main tabs. */
public class SystemMenuTest extends AppTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Test
	public void settingsOpensSystemSetOnEachTab() throws Exception {
		MainActivity main = loginAsBoss();
		menu(main, R.id.sessionlist_button, SessionList.layout, 0);
		assertEquals(View.GONE, SessionList.layout.getVisibility());
		started(main, SystemSet.class);

		for (int i = 0; i < 50 && FastYuAndrdView.sessionList.getVerUpdateInfo() == null; i++) {
			Thread.sleep(100);
		}
		main.getmTabHost().setCurrentTab(1);
		ShadowLooper.idleMainLooper();
		View button = main.findViewById(R.id.visitor_button);
		// the update check has answered by now: this tab's menu button tells of the new version
		assertEquals(R.drawable.session_top_rightnew, shadowOf(button.getBackground()).getCreatedFromResId());
		menu(main, R.id.visitor_button, VisitorList.visitor_mask, 0);
		started(main, SystemSet.class);
	}

	@Test
	public void logOutEndsTheSessionMarksVisitorsLookedStopsPollingAndShowsLogin() throws Exception {
		MainActivity main = loginAsBoss();
		String ssid = PollingService.getLoginUser().getLastSsid();
		ContactDao contacts = FastYuAndrdView.getAndView().getAction().getContactDao();
		Remote.visit("10001", "m" + System.nanoTime(), "");
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// the alarm that polling set, fired by hand until the visitor is in the store
		for (int i = 0; i < 50 && contacts.getVisitTotalNum() == 0; i++) {
			if (i % 10 == 0 && shadowOf(alarms).peekNextScheduledAlarm() != null) {
				Intent poll = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
				Robolectric.buildService(PollingService.class, poll).create().startCommand(0, i);
			}
			Thread.sleep(200);
		}
		assertTrue(contacts.getVisitTotalNum() > 0);
		// let the poll finish before logging out
		for (int i = 0; i < 50 && FastYuAndrdView.getAndView().getAction().getWebManage().isReqSend(); i++) {
			Thread.sleep(100);
		}
		ShadowLooper.idleMainLooper();

		menu(main, R.id.sessionlist_button, SessionList.layout, 1);
		started(main, Login.class);
		assertTrue(main.isFinishing());
		assertEquals(0, contacts.getVisitTotalNum());
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(-200090, PollingService.getLoginUser().getLoginState());
		assertEquals("{\"offline\":-8}", endedAfterAWhile(ssid));
	}

	@Test
	public void closeAsksThenLeaves() throws Exception {
		MainActivity main = loginAsBoss();
		String ssid = PollingService.getLoginUser().getLastSsid();
		menu(main, R.id.sessionlist_button, SessionList.layout, 2);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("关闭后您将不会收到新的飞语消息", ((TextView) ask.findViewById(R.id.dialog_content)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(main.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		// the menu stays open behind the question
		tap(SessionList.layout.getChildAt(2));
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Robolectric only records killProcess; the JVM goes on
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		Intent home = shadowOf(main).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(main.isFinishing());
		assertEquals(0, shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		assertEquals("{\"offline\":-8}", endedAfterAWhile(ssid));
	}

	/** Opens the menu with its button and taps the entry (0 settings, 1 log out, 2 close). */
	public static void menu(Activity screen, int button, LinearLayout mask, int entry) {
		tap(screen.findViewById(button));
		assertEquals(View.VISIBLE, mask.getVisibility());
		assertEquals(3, mask.getChildCount());
		tap(mask.getChildAt(entry));
	}

	/** Logs in as boss through the Login screen, then opens the main tabs from its intent. */
	public static MainActivity loginAsBoss() throws Exception {
		MainActivity activity = LoginTest.logIn("boss", "boss123");
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * A finger's tap: down and up at the view's centre, sent to its window as a touch arrives
	 * (so only a view that takes the down gets the up), then the posted clicks run.
	 */
	public static void tap(View v) {
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		View root = v.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** What the stand-in answers a poll of that session, once the logout thread has had time. */
	static String endedAfterAWhile(String ssid) throws Exception {
		String answer = null;
		for (int i = 0; i < 30 && !"{\"offline\":-8}".equals(answer); i++) {
			Thread.sleep(100);
			answer = Remote.call("http://127.0.0.1/chat/?inajax=1&SS_ID=a." + ssid, "v=0");
		}
		return answer;
	}

}
