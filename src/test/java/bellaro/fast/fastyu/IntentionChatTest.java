/*
 * Drives the chat partner's intention card against the test server, from a visitor's chat through
 * adding, editing and deleting it. Each test opens the card screen from the chat's card button. It
 * types into rows found by their label and presses save or delete. It then waits for that button's
 * toast before reading the local user-card store and the card list the server returns. The write
 * happens off the test thread and only the toast marks its end, so `save` must come before any
 * store or server check.
 */
package bellaro.fast.fastyu;

import static bellaro.fast.fastyu.Chat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bellaro.fast.AppTest;
import bellaro.fast.TestServer;
import bellaro.fast.model.UserCard;
import bellaro.fast.web.Remote;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 17: the intention card of the chat's partner, added, edited and deleted from the chat. */
public class IntentionChatTest extends AppTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Test
	public void aCardIsAddedEditedAndDeletedOnTheServerAndInTheStore() throws Exception {
		String uid = visitor("http://www.company.example/");
		login();
		SessionDetail chat = open(uid);
		// With no card stored for this visitor the screen opens in add mode, so the title reads as
		// adding and the delete button is hidden.
		IntentionShow add = card(chat);
		assertEquals("添加意向", text(add.getWindow().getDecorView(), R.id.topyxid));
		assertEquals(View.GONE, add.findViewById(R.id.del).getVisibility());
		assertEquals(uid, text(add.getWindow().getDecorView(), R.id.userid));
		edit(add, "姓名", "钱先生");
		edit(add, "手机", "13900001111");
		save(add, R.id.allSave, "保存成功！");
		assertEquals("钱先生", action().getUserCardDao().getByReferUid(uid).getName());
		assertEquals("13900001111", serverCard(uid).getString("mphone"));

		// Opening the card again after a save finds the stored card, so it opens in edit mode with
		// delete visible and the saved name already in its row.
		IntentionShow edit = card(chat);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.del).getVisibility());
		assertEquals("钱先生", row(edit, "姓名").getText().toString());
		((View) row(edit, "意向").getParent()).performClick();
		edit.findViewById(R.id.yx3).performClick();
		edit.findViewById(R.id.yxSave).performClick();
		assertEquals("没有意向", row(edit, "意向").getText().toString());
		edit(edit, "手机", "13900002222");
		((View) row(edit, "意向").getParent()).performClick();
		edit.findViewById(R.id.yx1).performClick();
		edit.findViewById(R.id.yxCancel).performClick();
		save(edit, R.id.allSave, "保存成功！");
		UserCard stored = action().getUserCardDao().getByReferUid(uid);
		assertEquals("13900002222", stored.getMphone());
		assertEquals(-1, stored.getYixiang());
		assertEquals(-1, serverCard(uid).getInt("yixiang"));
		// The server keeps the name under `contacter` and the phone under `mphone`, so its field
		// names differ from the row labels.
		assertEquals("钱先生", serverCard(uid).getString("contacter"));

		save(edit, R.id.del, "删除成功！");
		assertNull(action().getUserCardDao().getByReferUid(uid));
		assertNull(serverCard(uid));
		// Idles the main looper for 300 ms so that the main screen, started after the delete, has
		// been started before it is checked.
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		started(edit, MainActivity.class);
	}

	@Test
	public void aCardFromTheSiteShowsItsPhoneAndEmailAndAnEditOfItsIntentionKeepsThem() throws Exception {
		String uid = visitor("http://www.company.example/");
		// Sets the card on the server through the site's ajax handler while logged in as staff,
		// before this app logs in, so the card can only reach the app through its own login and
		// polling.
		Remote.call(SITE + "/chat/win/win_ajax_handler.php?inajax=1&SS_ID=a." + Remote.login("staff", "staff123"), "act=setcard&uid=" + uid
				+ "&contacter=Sun&mphone=13900003333&yixiang=1&phone=010-66668888&email=sun@buyer.example&myuid=10001&forever=0");
		login();
		// Waits until the card the server holds has been written to the local store.
		waitFor(() -> action().getUserCardDao().getByReferUid(uid) != null);
		IntentionShow edit = card(open(uid));
		assertEquals("010-66668888", row(edit, "电话").getText().toString());
		assertEquals("sun@buyer.example", row(edit, "邮箱").getText().toString());
		((View) row(edit, "意向").getParent()).performClick();
		edit.findViewById(R.id.yx3).performClick();
		edit.findViewById(R.id.yxSave).performClick();
		save(edit, R.id.allSave, "保存成功！");
		// Saving only a new intention must keep the phone and email the card came with on the
		// server.
		assertEquals(-1, serverCard(uid).getInt("yixiang"));
		assertEquals("010-66668888", serverCard(uid).getString("phone"));
		assertEquals("sun@buyer.example", serverCard(uid).getString("email"));
	}

	/** The chat's card button, as a person taps it. */
	static IntentionShow card(SessionDetail chat) {
		tap(chat.findViewById(R.id.addcard));
		// The tap only records the started intent, so the test builds and sets up the card
		// activity from that intent itself.
		return Robolectric.buildActivity(IntentionShow.class, shadowOf(chat).getNextStartedActivity()).setup().get();
	}

	/**
	 * Finds a row in `editContent` whose `attrId` text equals the label and returns its value
	 * view, or null when no row matches.
	 */
	static TextView row(IntentionShow show, String label) {
		ViewGroup rows = (ViewGroup) show.findViewById(R.id.editContent);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (text(rows.getChildAt(i), R.id.attrId).equals(label)) {
				return (TextView) rows.getChildAt(i).findViewById(R.id.valueId);
			}
		}
		return null;
	}

	/** Taps the row, types the value and confirms it. */
	static void edit(IntentionShow show, String label, String value) {
		((View) row(show, label).getParent()).performClick();
		((TextView) show.findViewById(R.id.valueEditId)).setText(value);
		// `yxSave` also confirms the single-value editor. The check after it shows the row has the
		// typed value before anything is saved.
		show.findViewById(R.id.yxSave).performClick();
		assertEquals(value, row(show, label).getText().toString());
	}

	static void save(IntentionShow show, int button, String tip) throws Exception {
		// Clears earlier toasts so that a toast left from an earlier save with the same text
		// cannot end the wait.
		ShadowToast.reset();
		show.findViewById(button).performClick();
		waitFor(() -> tip.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Reads the server's data through `myData`, walks `myinfo.card.cards` and returns the card
	 * whose `uid` matches, or null, which is how a delete is checked.
	 */
	static JSONObject serverCard(String uid) throws Exception {
		JSONArray cards = myData().getJSONObject("myinfo").getJSONObject("card").getJSONArray("cards");
		for (int i = 0; i < cards.length(); i++) {
			if (cards.getJSONObject(i).getString("uid").equals(uid)) {
				return cards.getJSONObject(i);
			}
		}
		return null;
	}
}
