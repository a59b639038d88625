package bellaro.fast.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bellaro.fast.AppTest;
import bellaro.fast.TestServer;
import bellaro.fast.data.FastYuAction;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.data.modelDao.FastYuDao;
import bellaro.fast.fastyu.Login;
import bellaro.fast.fastyu.LoginTest;
import bellaro.fast.fastyu.MainActivity;
import bellaro.fast.fastyu.R;
import bellaro.fast.fastyu.SessionDetail;
import bellaro.fast.model.Contact;
import bellaro.fast.model.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 7: background polling (PollingUtils alarm -> PollingService -> WebManage.dealThePolling). */
public class PollingTest extends AppTest {
	private static int startId = 0;

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Test
	public void aMessageFromAnotherAccountReachesTheStoreAndTheSessionList() throws Exception {
		LoginTest.logIn("boss", "boss123");
		String text = "hi boss " + System.nanoTime();
		Remote.send(Remote.login("buyer", "buyer123"), "10001", text);
		poll();
		final ListView list = (ListView) FastYuAndrdView.sessionList.getView().findViewById(R.id.session_listview);
		Contact row = waitFor(() -> list.getCount() > 0 && text.equals(((Contact) list.getItemAtPosition(0)).getLastMsg())
				? (Contact) list.getItemAtPosition(0) : null);
		assertEquals("20001", row.getUid());
		Message stored = action().getMessageDao().getListByUserid("boss", "20001", 1).get(0);
		assertEquals(text, stored.getMsg());
	}

	@Test
	public void aSecondLoginElsewhereGetsTheDialogAndLogin() throws Exception {
		MainActivity main = LoginTest.logIn("boss", "boss123");
		Remote.login("boss", "boss123");
		poll();
		AlertDialog dialog = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null : ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("已在其他终端登录"));
		assertEquals(null, alarm());
		assertEquals(main.getString(R.string.networktip6), networkTip());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent login = waitFor(() -> shadowOf(main).getNextStartedActivity());
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void aSecondLoginElsewhereWithOnlyAChatOpenLeadsToLogin() throws Exception {
		LoginTest.logIn("boss", "boss123");
		SessionDetail chat = Robolectric.buildActivity(SessionDetail.class, new Intent().putExtra("receiveUid", "20001")).setup().get();
		FastYuAndrdView.mainActivity = null;
		Remote.login("boss", "boss123");
		poll();
		AlertDialog dialog = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null : ShadowAlertDialog.getLatestAlertDialog());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Login.class.getName(), waitFor(() -> shadowOf(chat).getNextStartedActivity()).getComponent().getClassName());
	}

	@Test
	public void anEndedSessionLogsInAgainByItself() throws Exception {
		LoginTest.logIn("boss", "boss123");
		final String old = action().getLoginUser().getLastSsid();
		Remote.logout(old);
		FastYuAndrdView.mainActivity = null; // the main screen gone: polling stops and starts through the service
		poll();
		waitFor(() -> action().getLoginUser().getLoginState() == 1 && !old.equals(action().getLoginUser().getLastSsid()));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		waitFor(() -> alarm());
		assertEquals(null, networkTip());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void onlyANewDataVersionIsParsedAndOnlyUnreadMessagesToMeCount() throws Exception {
		LoginTest.logIn("boss", "boss123");
		WebManage web = action().getWebManage();
		web.parseServerData(answer("v1000", msg(901, "20001", "0"), msg(902, "20001", "2026-01-01 10:00:00"), msg(903, "10001", "0")));
		assertEquals(1, action().getTotalNum());
		assertEquals("v1000", action().getUserDao().getByUsername("boss").getDataV());
		web.parseServerData(answer("v1000", msg(904, "20001", "0")));
		web.parseServerData(answer("v1", msg(905, "20001", "0")));
		FastYuAndrdView.setUidNow("20001");
		web.parseServerData(answer("v1001", msg(906, "20001", "0")));
		assertEquals(1, action().getTotalNum());
		assertEquals(Arrays.asList("m906", "m903", "m902", "m901"), texts(action().getMessageDao().getListByUserid("boss", "20001", 9)));
		try { // a message without a sender fails its batch and leaves the store to the other threads
			action().getMessageDao().getWirteDao().add(Arrays.asList(new Message()));
			fail();
		} catch (NullPointerException e) {
			assertFalse(FastYuDao.getFastyuDao(RuntimeEnvironment.getApplication()).getWritableDatabase().inTransaction());
		}
	}

	private static String answer(String v, String... msgs) {
		return "{\"v\":\"" + v + "\",\"recent\":[{\"uid\":\"20001\",\"namec\":\"赵采购\"}],\"msg\":{" + String.join(",", msgs) + "}}";
	}

	private static String msg(int id, String from, String read) {
		return String.format("\"%d\":{\"uid\":\"%s\",\"touid\":\"%s\",\"msg\":\"m%d\",\"time\":\"2026-01-01 10:%02d:00\",\"receivetime\":\"%s\"}",
				id, from, from.equals("10001") ? "20001" : "10001", id, id - 900, read);
	}

	private static List<String> texts(List<Message> list) {
		List<String> texts = new ArrayList<String>();
		for (Message m : list) {
			texts.add(m.getMsg());
		}
		return texts;
	}

	/** The session list's network tip, null while the bar is hidden. */
	public static String networkTip() {
		View bar = FastYuAndrdView.sessionList.network;
		return bar.getVisibility() == View.VISIBLE ? ((TextView) bar.findViewById(R.id.networkText)).getText().toString() : null;
	}

	static FastYuAction action() {
		return FastYuActionImpl.getServiceAction();
	}

	public static ShadowAlarmManager.ScheduledAlarm alarm() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(am).peekNextScheduledAlarm();
	}

	/** Once the last poll is answered, fires the polling alarm as the host would: starts the service its PendingIntent names. */
	@SuppressWarnings("unchecked")
	public static void poll() throws Exception {
		waitFor(() -> !new WebManage(null).isReqSend()); // a static flag: no app made before the service

		Intent intent = shadowOf(alarm().operation).getSavedIntent();
		Class<PollingService> service = (Class<PollingService>) Class.forName(intent.getComponent().getClassName());
		Robolectric.buildService(service, intent).create().startCommand(0, ++startId);
	}

	/** Runs the main looper, its clock on with the real one, until what returns neither null nor false (10 s at most). */
	public static <T> T waitFor(Callable<T> what) throws Exception {
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			T t = what.call();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("waited 10 s in vain");
	}
}
