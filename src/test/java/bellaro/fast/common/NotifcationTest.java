/*
 * Tests that the polling service posts notifications on its own once no screen is left. Each test
 * goes through serviceAlone, which logs in, lets one poll finish and then resets the app's
 * statics, so only the store on disk and the polling alarm carry over. The test then sends a
 * message or visit through Remote and sets the local hour with hourNow. It runs PollingTest.poll
 * and reads what the shadow NotificationManager holds. The server is started once for the class,
 * and zone() puts back the default time zone that hourNow changes.
 */
package bellaro.fast.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import bellaro.fast.AppTest;
import bellaro.fast.TestServer;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.fastyu.LoginTest;
import bellaro.fast.fastyu.R;
import bellaro.fast.util.Config;
import bellaro.fast.web.PollingService;
import bellaro.fast.web.PollingTest;
import bellaro.fast.web.Remote;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 24: notifications of the polling service while no screen of the app is alive. */
public class NotifcationTest extends AppTest {
	/**
	 * Read when the class loads, before any test shifts the default zone, so zone() can restore it
	 * and later tests in the same JVM keep the real clock.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@After
	public void zone() {
		TimeZone.setDefault(ZONE);
	}

	@Test
	public void aNewMessagePostsANotificationWithTheUsersSound() throws Exception {
		// The manager comes from the application context, which is still there after the reset
		// that serviceAlone ends with.
		NotificationManager manager = serviceAlone("adviser", "adviser123");
		String text = "hello adviser " + System.nanoTime();
		// Two different senders write to the same account, so two notifications are expected: each
		// has the sender's number as its id and as its receiveUid extra (buyer 20001, boss 10001).
		Remote.send(Remote.login("buyer", "buyer123"), "30001", text);
		Remote.send(Remote.login("boss", "boss123"), "30001", "hello from boss");
		// Noon, so the quiet-hours rule that the next test checks at three o'clock does not hold
		// back this notification.
		hourNow(12);
		PollingTest.poll();
		// The notification is posted from the polling thread, so the test waits for it rather than
		// reading it once.
		Notification n = PollingTest.waitFor(() -> shadowOf(manager).getNotification(20001));
		PollingTest.waitFor(() -> !FastYuActionImpl.getServiceAction().getWebManage().isReqSend()); // the polling thread goes on
		Notification boss = PollingTest.waitFor(() -> shadowOf(manager).getNotification(10001));
		assertEquals("20001", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("receiveUid"));
		assertEquals("10001", shadowOf(boss.contentIntent).getSavedIntent().getStringExtra("receiveUid"));
		// The notification was posted while no main screen existed, and posting it did not bring
		// one back.
		assertNull(FastYuAndrdView.mainActivity);
		assertEquals(text, shadowOf(n).getContentText().toString());
		// The title counts one message, because this sender sent only one since login.
		assertEquals("您的账号adviser有1条新信息", shadowOf(n).getContentTitle().toString());
		assertEquals(Uri.parse("android.resource://bellaro.fast.fastyu/" + R.raw.newmsg), n.sound);
		assertNull(n.vibrate);
	}

	@Test
	public void noneInQuietHoursWhenTheUserAskedForThem() throws Exception {
		NotificationManager manager = serviceAlone("adviser", "adviser123");
		// This setting comes from the login answer, and the test name ties it to the user asking
		// for quiet hours.
		assertEquals(1, PollingService.getLoginUser().getFangBother());
		Remote.send(Remote.login("buyer", "buyer123"), "30001", "at night " + System.nanoTime());
		hourNow(3);
		PollingTest.poll();
		// The message reaching newMsg proves the poll fetched it; the short sleep then gives a
		// notification time to appear before checking that none did.
		PollingTest.waitFor(() -> FastYuAndrdView.newMsg.get("20001"));
		Thread.sleep(300);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void aNewVisitorPostsTheVisitorNotificationVibratingWithoutSound() throws Exception {
		NotificationManager manager = serviceAlone("boss", "boss123");
		// The login user object is the one the service reads when it builds the visitor
		// notification, so changing it here changes the sound and vibration chosen.
		PollingService.getLoginUser().setVisitSound(0);
		PollingService.getLoginUser().setVisitShake(1);
		// nanoTime modulo 10^9 gives a visitor id of at most nine digits that differs between
		// runs, so the visit counts as new.
		Remote.visit("10001", String.valueOf(System.nanoTime() % 1000000000), "苏州");
		PollingTest.poll();
		Notification n = PollingTest.waitFor(() -> shadowOf(manager).getNotification(1));
		PollingTest.waitFor(() -> !FastYuActionImpl.getServiceAction().getWebManage().isReqSend()); // the polling thread goes on
		assertEquals("苏州", shadowOf(n).getContentText().toString());
		assertNull(n.sound);
		assertArrayEquals(Config.vibrate, n.vibrate);
	}

	/**
	 * Logs in through the Login screen, polls once with the main screen alive, then the app's process
	 * ends: no screen alive, the store and the polling alarm stay.
	 */
	private static NotificationManager serviceAlone(String uid, String password) throws Exception {
		// After login the main screen is alive, and it is discarded by the reset below.
		LoginTest.logIn(uid, password);
		PollingTest.poll();
		// dataV stays "0" until the first poll has answered, so this waits for the store to be
		// filled.
		PollingTest.waitFor(() -> !"0".equals(PollingService.getLoginUser().getDataV()));
		// Waiting until no request is in flight keeps the reset from cutting a poll short.
		PollingTest.waitFor(() -> !FastYuActionImpl.getServiceAction().getWebManage().isReqSend());
		// resetApp is an instance method, so a throwaway instance runs it; it closes the database
		// handle and clears the statics the way a process end would.
		new NotifcationTest().resetApp();
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Sets the default time zone so that the local hour now is the given one. */
	private static void hourNow(int hour) {
		// Current UTC hour, so the zone offset can be picked from it.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Java's % keeps the sign, so adding 24 and taking % again makes the shift 0..23; e.g.
		// hour 3 at UTC 20 gives (−17 % 24 + 24) % 24 = 7.
		int shift = ((hour - utc) % 24 + 24) % 24;
		// Shifts over 12 are taken the other way, keeping the offset in −11..+12 hours; e.g. hour
		// 12 at UTC 22 gives shift 14, used as −10, so 22 − 10 = 12.
		TimeZone.setDefault(new SimpleTimeZone((shift > 12 ? shift - 24 : shift) * 3600000, "hour" + hour));
	}
}
