/*
 * End-to-end tests of the cards tab against the local chat server. Cards are set on the server
 * with setCard; a user logs in and polls so the store and tabs fill, and then the tests drive the
 * screens with touches and read the views. cards() finds a member's list under its header in the
 * tab's layout, and names() reads the card names out of such a list. Contacts is registered as the
 * phone's contacts provider, so saving a number can be counted.
 */
package bellaro.fast.fastyu;

import static bellaro.fast.fastyu.VisitorListTest.newUid;
import static bellaro.fast.fastyu.VisitorListTest.tab;
import static bellaro.fast.web.PollingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bellaro.fast.AppTest;
import bellaro.fast.TestServer;
import bellaro.fast.common.AdapterBusinessCard;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.model.Contact;
import bellaro.fast.model.UserCard;
import bellaro.fast.web.PollingService;
import bellaro.fast.web.PollingTest;
import bellaro.fast.web.Remote;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 19 (cards tab), 20 (a sub-account's cards) and 21 (add a card from a number). */
public class BusinessCardTest extends AppTest {
	/**
	 * Base of the chat server calls; setCard and the session calls add a path, inajax and the
	 * SS_ID of a login.
	 */
	static final String CHAT = "http://www.chat-site.example/chat/";

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Test
	public void cardsAreListedPerMemberSwitchedSearchedAndOpenIntentionShow() throws Exception {
		// y is x plus one, giving two fresh visitor ids in one call to newUid.
		String x = newUid(), y = String.valueOf(Long.parseLong(x) + 1);
		Remote.visit("10001", x, "杭州");
		Remote.visit("10001", y, "杭州");
		String ss = Remote.login("boss", "boss123");
		// Card one is owned by 10002 and not kept forever; card two is owned by 10001 and kept
		// forever. The toggle below tells them apart by this.
		setCard(ss, x, "卡甲" + x, "13900000001", "10002", 0);
		setCard(ss, y, "卡乙" + y, "13900000002", "10001", 1);
		// Logging in and polling brings both cards into the store before the tab is opened.
		MainActivity main = loginAndPoll();
		tab(main, 2);
		assertTrue(names(cards("李客服")).contains("卡甲" + x));
		assertTrue(names(cards("张经理")).contains("卡乙" + y));

		// A down on this button switches the tab to its forever view: the card kept forever stays,
		// and the other one disappears along with its member's list. A second down switches back.
		down(main.findViewById(R.id.business_button));
		assertEquals("永久", ((TextView) main.findViewById(R.id.foreverId)).getText().toString());
		assertTrue(names(cards("张经理")).contains("卡乙" + y));
		assertTrue(cards("李客服") == null || !names(cards("李客服")).contains("卡甲" + x));
		down(main.findViewById(R.id.business_button));
		assertTrue(names(cards("李客服")).contains("卡甲" + x));

		// The two cards open the same screen with different content: intentionEdit for card one,
		// intentionShow for card two.
		assertEquals("intentionEdit", open(main, cards("李客服"), "卡甲" + x).getStringExtra("contentView"));
		Intent show = open(main, cards("张经理"), "卡乙" + y);
		assertEquals("intentionShow", show.getStringExtra("contentView"));
		// The screen is built only after the yxsetting preference has been saved, and then the
		// card's name is checked among its shown texts.
		waitFor(() -> !main.getSharedPreferences("bellaroConfig", 0).getString("yxsetting", "").isEmpty());
		IntentionShow card = Robolectric.buildActivity(IntentionShow.class, show).setup().get();
		assertTrue(texts(card.getWindow().getDecorView()).contains("|卡乙" + y + "|"));

		BusinessCard.editText.setText("卡甲" + x);
		down(main.findViewById(R.id.searchAct));
		// With a name typed, a search leaves no list under that member's header.
		assertNull(cards("李客服"));
		// A down on the member field opens the dropdown of members, which must then be visible.
		down(BusinessCard.searchfz);
		assertEquals(View.VISIBLE, BusinessCard.listview.getVisibility());
		for (int i = 0; i < BusinessCard.listview.getAdapter().getCount(); i++) {
			if ("李客服".equals(((Contact) BusinessCard.listview.getAdapter().getItem(i)).getUsername())) {
				View row = BusinessCard.listview.getAdapter().getView(i, null, BusinessCard.listview);
				String uid = BusinessCard.uid;
				down(row); // the dropdown scrolls: no pick
				// Down then cancel is how a scroll ends, so the dropdown stays open and the chosen
				// uid is unchanged; only the full tap that follows picks the row.
				row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
				assertEquals(View.VISIBLE, BusinessCard.listview.getVisibility());
				assertEquals(uid, BusinessCard.uid);
				LoginTest.tap(row);
			}
		}
		assertEquals("李客服", BusinessCard.searchfz.getText().toString());
		down(main.findViewById(R.id.searchAct));
		// Searching again with the member picked lists exactly that member's matching card.
		assertEquals("[卡甲" + x + "]", names(cards("李客服")).toString());
	}

	@Test
	public void aSubAccountsSearchIsOfTheirOwnCards() throws Exception {
		String x = newUid();
		setCard(Remote.login("boss", "boss123"), x, "卡戊" + x, "13900000003", "10002", 0);
		MainActivity main = LoginTest.logIn("staff", "staff123");
		poll();
		tab(main, 2);
		// A sub-account's member field starts on its own member, so its search finds its own card
		// without picking one.
		assertEquals("李客服", BusinessCard.searchfz.getText().toString());
		BusinessCard.editText.setText("卡戊" + x);
		down(main.findViewById(R.id.searchAct));
		assertEquals("[卡戊" + x + "]", names(cards("李客服")).toString());
	}

	@Test
	public void callAsksToDialAndSaveNumberAddsTheContactOnce() throws Exception {
		// Registers the Contacts class below under the contacts authority, so saving a number
		// writes into its rows.
		Contacts contacts = Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// The number is built from the fresh uid, so it is new in each run and no earlier save
		// makes it exist already.
		String x = newUid(), phone = "139" + x.substring(1);
		setCard(Remote.login("boss", "boss123"), x, "卡丙" + x, phone, "10001", 0);
		MainActivity main = loginAndPoll();
		tab(main, 2);
		ListView list = cards("张经理");
		// The row's tag is its ViewHolder, which gives the call and save buttons.
		AdapterBusinessCard.ViewHolder row = (AdapterBusinessCard.ViewHolder) list.getAdapter()
				.getView(names(list).indexOf("卡丙" + x), null, list).getTag();
		row.telephone.performClick();
		AlertDialog dial = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定给 " + phone + " 拨打电话吗？", shadowOf(dial).getMessage().toString());
		// Confirming the question starts a call to the card's number.
		ok(dial);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + phone, call.getDataString());

		// Each save confirms two dialogs. The first round adds the contact; in the second round
		// the number is found, so the last dialog says that it exists.
		for (int i = 0; i < 2; i++) {
			row.savephone.performClick();
			ok(ShadowAlertDialog.getLatestAlertDialog());
			ok(ShadowAlertDialog.getLatestAlertDialog());
		}
		assertEquals("添加联系人成功，可以去联系人列表查看", ShadowToast.getTextOfLatestToast());
		assertEquals("该号码已存在！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// One save leaves two rows, the name row and the number row, because empty inserts are not
		// kept.
		assertEquals(2, contacts.rows.size());
		// The saved display name is the card's name followed by a fixed suffix.
		assertEquals("卡丙" + x + "（云溪科技）", contacts.rows.get(0).getAsString(StructuredName.DISPLAY_NAME));
		assertEquals(phone, contacts.rows.get(1).getAsString(Phone.NUMBER));
	}

	@Test
	public void aMembersMoreRowOpensBusinessDetailWithTheirCards() throws Exception {
		String ss = Remote.login("boss", "boss123");
		// 26 cards for one member, one more than the tab lists before its more row.
		for (int i = 0; i < 26; i++) {
			setCard(ss, String.valueOf(660000000 + i), "多" + i, "13911110000", "10002", 0);
		}
		MainActivity main = loginAndPoll();
		tab(main, 2);
		ListView list = cards("李客服");
		int n = list.getAdapter().getCount();
		// The last adapter item is not one of the cards: it is an extra row whose name is "25".
		assertEquals("25", ((UserCard) list.getAdapter().getItem(n - 1)).getName());
		// Row 0's view is passed back as the recycled view, to check that the more row hides the
		// card layout even when it reuses a card row.
		View row = list.getAdapter().getView(n - 1, list.getAdapter().getView(0, null, list), list);
		assertEquals(View.GONE, row.findViewById(R.id.layout1).getVisibility());
		LoginTest.tap(row);
		// When reused the other way, a card row hides the more part again.
		assertEquals(View.GONE, list.getAdapter().getView(0, row, list).findViewById(R.id.more).getVisibility());
		Intent more = shadowOf(main).getNextStartedActivity();
		assertEquals("10002", more.getStringExtra("uid"));
		BusinessDetail detail = Robolectric.buildActivity(BusinessDetail.class, more).setup().get();
		assertEquals("李客服", ((TextView) detail.findViewById(R.id.userid)).getText().toString());
		// The detail screen lists the same cards as the tab, without the extra row.
		assertEquals(names(list).subList(0, n - 1), names(detail.listview));
	}

	@Test
	public void aCardAddedFromANumberRenamesTheVisitorEverywhere() throws Exception {
		String x = newUid(), name = "卡丁" + x;
		Remote.visit("10001", x, "杭州");
		MainActivity main = LoginTest.logIn("boss", "boss123");
		String ss = PollingService.getLoginUser().getLastSsid();
		// A message from the boss to the visitor starts a session, so the visitor gets a chat to
		// open.
		Remote.call(CHAT + "?inajax=1&SS_ID=a." + ss, "v=0&uidnow=" + x + "&msg=hi");
		poll();
		tab(main, 1);
		LoginTest.tap(VisitorListTest.row(VisitorListTest.group("张经理接待的访客"), "访客" + x));
		SessionDetail chat = Robolectric.buildActivity(SessionDetail.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// what CopyAndTranspond's "add a card" starts for a number in the chat
		Intent intent = new Intent(chat, BusinessCardAdd.class).putExtra("referuid", FastYuAndrdView.getUidNow()).putExtra("mphone", "13912345678");
		BusinessCardAdd add = Robolectric.buildActivity(BusinessCardAdd.class, intent).setup().get();
		// Saving with no name is refused with a dialog; after that an empty phone is refused too,
		// and only the third tap saves.
		LoginTest.tap(add.mpadd_save);
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("请输入姓名！"));
		add.mpadd_name.setText(name);
		add.mpadd_phone.setText("");
		LoginTest.tap(add.mpadd_save);
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("请输入联系电话！"));
		add.mpadd_phone.setText("13912345678");
		LoginTest.tap(add.mpadd_save);
		// The save answers on another thread, so the test waits for its toast.
		waitFor(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));

		// The server's next session answer already carries the new contacter name.
		assertTrue(Remote.call(CHAT + "?inajax=1&SS_ID=a." + ss, "v=").contains("\"contacter\":\"" + name + "\""));
		// The open chat's title, the visitor row, the session list and the cards tab all show the
		// new name.
		assertTrue(chat.topCenter.getText().toString().startsWith(name + "("));
		assertNotNull(VisitorListTest.row(VisitorListTest.group("张经理接待的访客"), name));
		tab(main, 0);
		ListView sessions = (ListView) FastYuAndrdView.sessionList.getView().findViewById(R.id.session_listview);
		boolean found = false;
		for (int i = 0; i < sessions.getCount(); i++) {
			Contact c = (Contact) sessions.getItemAtPosition(i);
			// The session row must pair this visitor's uid with the new name, not just contain
			// either one.
			found |= x.equals(c.getUid()) && name.equals(c.getUsername());
		}
		assertTrue(found);
		tab(main, 2);
		assertTrue(names(cards("张经理")).contains(name));
	}

	static MainActivity loginAndPoll() throws Exception {
		MainActivity main = LoginTest.logIn("boss", "boss123");
		poll();
		return main;
	}

	/**
	 * Waits until the first answer has come (dataV no longer "0") and no request is still in
	 * flight, so the views read afterwards are complete.
	 */
	static void poll() throws Exception {
		PollingTest.poll();
		waitFor(() -> !"0".equals(PollingService.getLoginUser().getDataV()) && !FastYuActionImpl.getServiceAction().getWebManage().isReqSend());
	}

	/** The card list under the cards tab's header for this member, or null. */
	static ListView cards(String member) {
		// The tab's layout goes header, list, header, list and so on.
		ViewGroup layout = FastYuAndrdView.bussinessCard.layout;
		// Starting at 1, so child i−1 is the header above list i.
		for (int i = 1; i < layout.getChildCount(); i++) {
			TextView t = (TextView) layout.getChildAt(i - 1).findViewById(R.id.title);
			if (t != null && member.equals(t.getText().toString())) {
				return (ListView) layout.getChildAt(i);
			}
		}
		// Null when no header carries that member's name, which the tests use to check that a
		// member's list is gone.
		return null;
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((UserCard) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private static Intent open(MainActivity main, ListView list, String name) {
		// Taps the row with that name and checks that the screen it starts is IntentionShow.
		LoginTest.tap(list.getAdapter().getView(names(list).indexOf(name), null, list));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(IntentionShow.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click handlers that the button posted on the main looper.
		ShadowLooper.idleMainLooper();
	}

	private static void down(View v) {
		// Sends only a down at (0,0), for the views that act on the down itself.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// Only shown text views count, and each is wrapped in bars, so a contains check on
		// "|text|" matches a whole text.
		if (v instanceof TextView && v.isShown()) {
			sb.append('|').append(((TextView) v).getText()).append('|');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	static void setCard(String ss, String uid, String name, String mphone, String owner, int forever) throws Exception {
		// The name is URL-encoded for the form body; the other values are ASCII.
		Remote.call(CHAT + "win/win_ajax_handler.php?inajax=1&SS_ID=a." + ss, "act=setcard&uid=" + uid + "&contacter="
				+ URLEncoder.encode(name, "UTF-8") + "&mphone=" + mphone + "&yixiang=1&myuid=" + owner + "&forever=" + forever);
	}

	/** The phone's contacts, as far as SavaPhone uses them: inserted rows, looked up by number. */
	public static class Contacts extends ContentProvider {
		/**
		 * Each insert keeps a copy of its values.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : rows) {
				// The number is the last segment of the lookup URI; each saved number that matches
				// it gives one row.
				if (uri.getLastPathSegment().equals(row.getAsString(Phone.NUMBER))) {
					// The row's value is empty; only the count of rows tells the caller that the
					// number exists.
					cursor.addRow(new Object[] { "" });
				}
			}
			return cursor;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// Empty inserts are not kept, so only rows carrying a name or a number count.
			if (values.size() > 0) {
				rows.add(new ContentValues(values));
			}
			// The id returned is the row count plus one; e.g. after the first saved row it is 2.
			return ContentUris.withAppendedId(uri, rows.size() + 1);
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
