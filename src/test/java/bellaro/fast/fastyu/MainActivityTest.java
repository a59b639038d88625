/*
 * Checks the main screen's tabs, badges and session list against the test server. Each test logs
 * in through `LoginTest.logIn`. It uses `Remote` to send messages or visits as other accounts,
 * then calls `PollingTest.poll` and waits until the list or badges show them, because polling runs
 * on another thread. Rows are found by the contact uid of their adapter item. Message texts carry
 * `System.nanoTime()`, so a row is known to show this run's message and not one left by an earlier
 * test.
 */
package bellaro.fast.fastyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bellaro.fast.AppTest;
import bellaro.fast.TestServer;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.model.Contact;
import bellaro.fast.web.PollingService;
import bellaro.fast.web.PollingTest;
import bellaro.fast.web.Remote;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 6 (main tabs) and 8 (session list). */
public class MainActivityTest extends AppTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Test
	public void tabsSwitchBadgesCountWhatPollingStoredAndBackHidesTheMenu() throws Exception {
		final MainActivity main = LoginTest.logIn("staff", "staff123");
		PollingTest.poll();
		// Waits both for the login's data to arrive and for no request to be pending, so the
		// baseline badge counts come from a finished poll.
		PollingTest.waitFor(() -> !"0".equals(PollingService.getLoginUser().getDataV()) && !FastYuActionImpl.getServiceAction().getWebManage().isReqSend());
		ShadowLooper.idleMainLooper();
		// Baseline counts let the test hold when earlier tests have already left unread messages
		// or visits.
		final int messages = count(main.getMsgView()), visitors = count(main.getVisitNumView());
		Remote.send(Remote.login("buyer", "buyer123"), "10002", "badge " + System.nanoTime());
		Remote.visit("10002", String.valueOf(System.nanoTime() % 1000000000), "宁波");
		PollingTest.poll();
		PollingTest.waitFor(() -> count(main.getMsgView()) == messages + 1 && count(main.getVisitNumView()) == visitors + 1);

		// Clicks tabs 1, 2 and 0 and indexes the class array by tab, so tab 0 is `SessionList`,
		// tab 1 `VisitorList` and tab 2 `BusinessCard`.
		for (int tab : new int[] { 1, 2, 0 }) {
			main.getmTabHost().getTabWidget().getChildAt(tab).performClick();
			ShadowLooper.idleMainLooper();
			Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
			assertEquals(new Class[] { SessionList.class, VisitorList.class, BusinessCard.class }[tab], shown.getClass());
		}
		main.findViewById(R.id.sessionlist_button).performClick();
		assertEquals(View.VISIBLE, SessionList.layout.getVisibility());
		// With the session menu open, back closes the menu instead of leaving: nothing is started
		// and the activity does not finish.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, SessionList.layout.getVisibility());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}

	/** A tab's badge: its count, 0 while hidden. */
	private static int count(TextView badge) {
		// A hidden badge counts as 0, so a badge that appears for the first time is compared from
		// zero.
		return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
	}

	@Test
	public void theSessionListShowsRecentChatsLiveAndOpensOne() throws Exception {
		final MainActivity main = LoginTest.logIn("boss", "boss123");
		String buyer = Remote.login("buyer", "buyer123");
		Remote.send(buyer, "10001", "first " + System.nanoTime());
		PollingTest.poll();
		final ListView list = (ListView) main.findViewById(R.id.session_listview);
		PollingTest.waitFor(() -> list.getCount() > 0);
		final String text = "second " + System.nanoTime();
		Remote.send(buyer, "10001", text);
		PollingTest.poll();
		PollingTest.waitFor(() -> text.equals(((TextView) row(list, "20001").findViewById(R.id.sesslist_msg)).getText().toString()));
		View row = row(list, "20001");
		Contact chat = (Contact) list.getItemAtPosition(list.getPositionForView(row));
		assertEquals(String.valueOf(chat.getNoReadNum()), ((TextView) row.findViewById(R.id.sesslist_num)).getText().toString());
		// Both messages from the buyer are still unread, so the row's unread count is at least 2
		// and equals the number it shows.
		assertTrue(chat.getNoReadNum() >= 2);
		assertEquals(bellaro.fast.util.FastYuUtil.formatTime(chat.getFinalTime()), ((TextView) row.findViewById(R.id.sesslist_time)).getText().toString());
		assertEquals("赵采购", ((TextView) row.findViewById(R.id.sesslist_name)).getText().toString());
		assertEquals(1, chat.getOnline());
		// The contact is online, so the row's `sesslist_online` marker stays hidden.
		assertEquals(View.GONE, row.findViewById(R.id.sesslist_online).getVisibility());

		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent chatScreen = started(main, SessionDetail.class);
		assertEquals("20001", chatScreen.getStringExtra("receiveUid"));
		// By the time a chat is opened, the session list has received its update info.
		assertFalse(FastYuAndrdView.sessionList.getVerUpdateInfo() == null);
	}

	@Test
	public void afterAPollTheNewestChatIsOnTopAndOfOneSecondTheLaterMessageIsTheLast() throws Exception {
		final MainActivity main = LoginTest.logIn("staff", "staff123");
		final ListView list = (ListView) main.findViewById(R.id.session_listview);
		String buyer = Remote.login("buyer", "buyer123"), adviser = Remote.login("adviser", "adviser123");
		final String tag = " " + System.nanoTime();
		Remote.send(adviser, "10002", "您好" + tag); // the adviser's chat is the older one in the store
		PollingTest.poll();
		PollingTest.waitFor(() -> row(list, "30001") != null);
		// Sleeps to the next whole second, so the two buyer messages share one second. For
		// example, at x.300 it sleeps 700 ms to (x+1).000.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000); // both at the start of one second
		Remote.send(buyer, "10002", "请报价 A型阀门" + tag);
		Remote.send(buyer, "10002", "数量 300 个" + tag);
		// Sleeps to 100 ms into the following second. If the sends took 40 ms it sleeps 1060 ms to
		// (x+2).100, so the adviser's message falls in a later second.
		Thread.sleep(1100 - System.currentTimeMillis() % 1000); // and one in the next second
		Remote.send(adviser, "10002", "样品已寄出" + tag);
		PollingTest.poll();
		PollingTest.waitFor(() -> row(list, "20001") != null && ("样品已寄出" + tag).equals(((TextView) row(list, "30001").findViewById(R.id.sesslist_msg)).getText().toString()));
		// The adviser's chat, older in the store, is on top after the poll because its newest
		// message is the latest.
		assertEquals("30001", ((Contact) list.getItemAtPosition(0)).getUid());
		// Of the two buyer messages sent in the same second, the one sent later is shown as the
		// chat's last message.
		assertEquals("数量 300 个" + tag, ((TextView) row(list, "20001").findViewById(R.id.sesslist_msg)).getText().toString());

		list.performItemClick(row(list, "20001"), list.getPositionForView(row(list, "20001")), 0);
		SessionDetail chat = Robolectric.buildActivity(SessionDetail.class, started(main, SessionDetail.class)).setup().get();
		ShadowLooper.idleMainLooper();
		// In the opened chat the price request must come before the quantity message, so messages
		// of one second keep their sending order.
		int asked = chat.sessdetail_content.indexOfChild(Chat.row(chat, R.id.receiveContent, "请报价 A型阀门" + tag));
		assertTrue(asked >= 0 && asked < chat.sessdetail_content.indexOfChild(Chat.row(chat, R.id.receiveContent, "数量 300 个" + tag)));
	}

	private static View row(ListView list, String uid) {
		// Matches item i with child i, which only holds while the list is scrolled to its top.
		// Returns null when no visible row has the uid.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (uid.equals(((Contact) list.getItemAtPosition(i)).getUid())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
