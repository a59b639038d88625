/*
 * Covers the text side of a chat: history and unread counts, sending and receiving, the read mark
 * sent back to the server, loading older messages by pulling, refused sends, quick phrases, faces,
 * the long-press menu, number and link spans and the visitor page panel. Each test logs in, opens
 * a SessionDetail through Chat.open and checks up to three places: the rows of sessdetail_content,
 * the local message store through stored, and the server's session data through myData. Other
 * users act over HTTP through say, Remote.send and visitor, and Chat.poll then runs the polling
 * service once to bring their messages in. Timestamps in the texts keep each run apart on the
 * shared server.
 */
package bellaro.fast.fastyu;

import static bellaro.fast.fastyu.Chat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import bellaro.fast.AppTest;
import bellaro.fast.TestServer;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.modelDao.FastYuDao;
import bellaro.fast.model.Message;
import bellaro.fast.model.UserThing;
import bellaro.fast.web.Remote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9, 10, 11, 14, 15 and 16: the chat with the buyer. */
public class ChatTest extends AppTest {

	/**
	 * Runs once before all tests of the class, so they share one server and the data earlier tests
	 * left there.
	 */
	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Test
	public void chatShowsHistorySendsReceivesAndSyncsTheReadMark() throws Exception {
		// The base-36 timestamp makes a short tag unique to this run.
		String tag = Long.toString(System.nanoTime(), 36);
		say("早上好 " + tag);
		loginAndPoll();
		// The message said before login arrives unread on the first poll; opening the chat marks
		// it read locally, so the total drops to 0.
		assertTrue(action().getTotalNum() > 0);
		SessionDetail chat = open(BUYER);
		assertNotNull(row(chat, R.id.receiveContent, "早上好 " + tag));
		assertEquals(0, action().getTotalNum());

		// The text holds a bare domain and a face code; the sent HTML must turn the domain into an
		// anchor and the code into a face image.
		chat.editText.setText("看 www.example.com /微笑 s" + tag);
		tap(chat.send);
		assertEquals("", chat.editText.getText().toString());
		// Waits for stored status 8, the value seen with sendIng and resend both hidden; the
		// refused send in a later test stores -8 instead.
		waitFor(() -> row(chat, R.id.sendContent, "s" + tag) != null && Integer.valueOf(8).equals(stored("s" + tag)));
		View sent = row(chat, R.id.sendContent, "s" + tag);
		assertEquals(View.GONE, sent.findViewById(R.id.sendIng).getVisibility());
		assertEquals(View.GONE, sent.findViewById(R.id.resend).getVisibility());
		String got = message(myData(), "s" + tag);
		assertTrue(got.contains("<a href='http://www.example.com' target='_blank'>www.example.com</a>"));
		assertTrue(got.contains("images/face/feiyu_01.gif"));

		String mid = say("又一条 " + tag);
		poll();
		waitFor(() -> row(chat, R.id.receiveContent, "又一条 " + tag) != null);
		// A message received while the chat is open is appended as the last row.
		assertEquals(chat.sessdetail_content.getChildCount() - 1, chat.sessdetail_content.indexOfChild(row(chat, R.id.receiveContent, "又一条 " + tag)));
		// While the chat stays open the server still has receivetime "0" for the new message.
		assertEquals("0", myData().getJSONObject("msg").getJSONObject(mid).getString("receivetime"));
		FastYuAndrdView.mainActivity = null; // the chat opened with no main screen: a message from someone else counts
		Remote.send(Remote.login("staff", "staff123"), "10001", "在吗 " + tag);
		poll();
		// A message from another user while the chat is open shows as a count of one on
		// buttonNewnum.
		waitFor(() -> chat.buttonNewnum.getText().toString().equals("消息(1)"));
		// Destroying the chat sends the read mark, so the server's receivetime for mid turns
		// non-zero.
		controller.pause().stop().destroy();
		waitFor(() -> !myData().getJSONObject("msg").getJSONObject(mid).getString("receivetime").equals("0"));
	}

	@Test
	public void pullingDownLoadsOlderMessagesFromTheServerWhenTheStoreHasNone() throws Exception {
		String tag = Long.toString(System.nanoTime(), 36);
		say("一 " + tag);
		say("二 " + tag);
		login();
		SessionDetail chat = open(BUYER);
		// No poll has run since login, so the store holds nothing for this chat and it opens
		// empty.
		assertEquals(0, chat.sessdetail_content.getChildCount());
		pull(chat);
		waitFor(() -> row(chat, R.id.receiveContent, "二 " + tag) != null);
		View one = row(chat, R.id.receiveContent, "一 " + tag), two = row(chat, R.id.receiveContent, "二 " + tag);
		// The pulled history keeps the server's order: the older message sits directly above the
		// newer.
		assertEquals(chat.sessdetail_content.indexOfChild(one) + 1, chat.sessdetail_content.indexOfChild(two));
		assertNotNull(stored("二 " + tag));
		// the pulled history is stored before the chat gets it, and a failing row leaves the store open
		SQLiteDatabase db = FastYuDao.getFastyuDao(chat).getWritableDatabase();
		Message m = action().getMessageDao().getListByUserid("boss", BUYER, 1).get(0);
		boolean[] inTransaction = { true };
		// The callback records whether the database is still in a transaction when it runs; false
		// means the rows are committed before the caller hears back.
		action().getMessageDao().getWirteDao().addDirectly(Arrays.asList(m), (state, s, ret) -> inTransaction[0] = db.inTransaction());
		assertFalse(inTransaction[0]);
		// A null fromuid makes addDirectly throw NullPointerException, after which the transaction
		// must be closed.
		m.setFromuid(null);
		try {
			action().getMessageDao().getWirteDao().addDirectly(Arrays.asList(m), null);
			fail();
		} catch (NullPointerException e) {
			assertFalse(db.inTransaction());
		}

		// a chat the server has no history of: the pull ends
		SessionDetail empty = open(visitor());
		// A new visitor has no history, so the pull hides refreshIng and adds no rows.
		pull(empty);
		waitFor(() -> empty.findViewById(R.id.refreshIng).getVisibility() == View.GONE);
		assertEquals(0, empty.sessdetail_content.getChildCount());
	}

	@Test
	public void aRefusedMessageShowsFailedAndCanBeSentAgain() throws Exception {
		login();
		// The server refuses messages to this uid, so the send always fails.
		SessionDetail chat = open("29999");
		chat.editText.setText("有人吗");
		tap(chat.send);
		waitFor(() -> row(chat, R.id.sendContent, "有人吗") != null && Integer.valueOf(-8).equals(stored("有人吗")));
		View row = row(chat, R.id.sendContent, "有人吗");
		assertEquals(View.VISIBLE, row.findViewById(R.id.sendError).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.resend).getVisibility());
		// A down touch alone restarts the send: sendIng shows and resend hides at once, and resend
		// returns when the send fails again.
		touch(row.findViewById(R.id.resend), MotionEvent.ACTION_DOWN, 0, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.sendIng).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.resend).getVisibility());
		waitFor(() -> row.findViewById(R.id.resend).getVisibility() == View.VISIBLE);
	}

	@Test
	public void quickPhrasesAreListedInsertedAndAddedButNotEmptyOrAnEleventh() throws Exception {
		login();
		// the stand-in may hold many phrases by now: make room in the store
		action().getUserThingDao().delete("10001");
		SessionDetail chat = open(BUYER);
		tap(chat.addCommon);
		ContentAdd add = Robolectric.buildActivity(ContentAdd.class, started(chat, ContentAdd.class)).setup().get();
		tap(add.opin_add);
		// Empty content is refused with a toast before anything is stored or sent.
		assertEquals("请输入内容！", ShadowToast.getTextOfLatestToast());
		String phrase = "稍等 " + System.nanoTime();
		add.content.setText(phrase);
		tap(add.opin_add);
		waitFor(() -> "添加成功！".equals(ShadowToast.getTextOfLatestToast()));
		// The phrase must reach both the server's myquickw list and the local store.
		assertTrue(myData().getJSONObject("myinfo").getJSONArray("myquickw").toString().contains(phrase));
		assertEquals(phrase, action().getUserThing(2).get(0).getContent());

		// The chat is cycled through restart before the phrase panel opens, and the panel must
		// then list exactly this one phrase.
		controller.pause().stop().restart().start().resume();
		tap(chat.text1);
		chat.findViewById(R.id.bottom_message).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, chat.listview.getAdapter().getCount());
		tap(chat.listview.getChildAt(0));
		// Tapping a phrase copies it into the edit text.
		assertEquals(phrase, chat.editText.getText().toString());

		List<UserThing> nine = new ArrayList<UserThing>();
		for (int i = 0; i < 9; i++) {
			nine.add(new UserThing());
			nine.get(i).setType(2);
			nine.get(i).setContent("短语" + i);
			nine.get(i).setUserid("10001");
		}
		// Nine more stored phrases plus the one added make ten, the limit, so the next add is
		// refused with the limit toast.
		action().getUserThingDao().add(nine);
		add.content.setText("第十一条");
		tap(add.opin_add);
		assertEquals("最多只能添加10条常用短语", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFaceFromTheGridIsSentAndShownAsItsPicture() throws Exception {
		login();
		SessionDetail chat = open(BUYER);
		tap(chat.text2);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, chat.con4.getVisibility());
		GridView grid = (GridView) chat.findViewById(R.id.sessdetail_gridview);
		// The item at position 1 puts its face code into the edit text.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("/卖萌", chat.editText.getText().toString());
		chat.editText.append(" 好的");
		tap(chat.send);
		ShadowLooper.idleMainLooper();
		Spanned shown = (Spanned) ((TextView) row(chat, R.id.sendContent, "好的").findViewById(R.id.sendContent)).getText();
		// The face code is the first three characters of the shown text and must be replaced by
		// one ImageSpan starting at 0.
		ImageSpan[] face = shown.getSpans(0, 3, ImageSpan.class);
		assertEquals(1, face.length);
		assertEquals(0, shown.getSpanStart(face[0]));

		// a custom entry neither file nor image, as an emoticon sent from the site: shown as text
		Message site = new Message();
		site.setShowdiy(1);
		site.setMsg("{\"msgtype\":\"emoticon\",\"emoticonid\":3}");
		// A custom entry that is neither a file nor an image is shown as its raw JSON text, so the
		// row holds the word emoticon.
		chat.msgAction.sendMsg(site, null, false);
		ShadowLooper.idleMainLooper();
		assertNotNull(row(chat, R.id.sendContent, "emoticon"));
	}

	@Test
	public void longPressCopiesAndForwardFillsTheNextChat() throws Exception {
		String text = "报价已发 " + System.nanoTime();
		say(text);
		loginAndPoll();
		SessionDetail chat = open(BUYER);
		View bubble = row(chat, R.id.receiveContent, text).findViewById(R.id.receiveParent);
		// A down event comes before the long click, as a finger's would, before the copy and
		// forward menu shows.
		touch(bubble, MotionEvent.ACTION_DOWN, 200, 300);
		bubble.performLongClick();
		View menu = chat.msgAction.copyAndTranspond.view;
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Copy puts the message text on the clipboard and hides the menu.
		tap(menu.findViewById(R.id.copy));
		assertEquals(text, clipboard(chat));
		assertEquals(View.GONE, menu.getVisibility());

		touch(bubble, MotionEvent.ACTION_DOWN, 200, 300);
		bubble.performLongClick();
		tap(menu.findViewById(R.id.transpond));
		ShadowLooper.idleMainLooper();
		// Forward starts MainActivity and finishes the chat; the next chat opened has the text
		// ready in its edit box.
		started(chat, MainActivity.class);
		assertTrue(chat.isFinishing());
		assertEquals(text, open("10002").editText.getText().toString());
	}

	@Test
	public void aNumberInAMessageOpensTheSheetToCallCopyOrAddACard() throws Exception {
		login();
		SessionDetail chat = open(BUYER);
		chat.editText.setText("电话 13812345678 www.example.com/Q?k=AbC");
		tap(chat.send);
		ShadowLooper.idleMainLooper();
		TextView shown = (TextView) row(chat, R.id.sendContent, "13812345678").findViewById(R.id.sendContent);
		Spanned s = (Spanned) shown.getText();
		// The first clickable span is the phone number; tapping it shows the sheet holding that
		// number.
		s.getSpans(0, s.length(), ClickableSpan.class)[0].onClick(shown);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.digContent).getVisibility());
		assertEquals("13812345678", text(chat.findViewById(R.id.digContent), R.id.mphoneNumber));
		tap(chat.findViewById(R.id.mphone));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		tap(chat.findViewById(R.id.copy));
		assertEquals("13812345678", clipboard(chat));
		tap(chat.findViewById(R.id.addbusiness));
		// Adding a card passes the number and the chat's uid on to BusinessCardAdd.
		Intent card = started(chat, BusinessCardAdd.class);
		assertEquals("13812345678", card.getStringExtra("mphone"));
		assertEquals(BUYER, card.getStringExtra("referuid"));
		s.getSpans(0, s.length(), ClickableSpan.class)[1].onClick(shown);
		// The second span is the link; it opens with http prefixed and its path and query keep
		// their letter case.
		assertEquals("http://www.example.com/Q?k=AbC", shadowOf(chat).getNextStartedActivity().getDataString());
	}

	@Test
	public void theLookingPanelListsTheVisitorsPages() throws Exception {
		String uid = visitor("http://www.company.example/a.html", "http://www.company.example/b.html");
		login();
		SessionDetail chat = open(uid);
		// The looking panel button shows once the visitor's pages arrive, and addcard stays hidden
		// for a visitor.
		waitFor(() -> chat.findViewById(R.id.looking).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, chat.findViewById(R.id.addcard).getVisibility());
		open(BUYER); // a second chat screen keeps its own panel
		tap(chat.findViewById(R.id.looking));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.historylayout).getVisibility());
		ShadowLooper.idleMainLooper();
		// The panel lists both pages with the page visited last at the top.
		assertEquals(2, chat.historylistview.getAdapter().getCount());
		assertEquals("http://www.company.example/b.html", text(chat.historylistview.getChildAt(0), R.id.history_url));
		assertEquals("http://www.company.example/a.html", text(chat.historylistview.getChildAt(1), R.id.history_url));
	}

	/** The status of the open chat's stored message holding text, or null. */
	static Integer stored(String text) {
		// Only the latest 15 messages of the chat open now are scanned; anything older gives null.
		for (Message m : action().getMessageDao().getListByUserid("boss", FastYuAndrdView.getUidNow(), 15)) {
			if (m.getMsg().contains(text)) {
				return m.getStatus();
			}
		}
		return null;
	}

	static String clipboard(Context c) {
		// Reads the clipboard's text, which the copy buttons set.
		return ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}
}
