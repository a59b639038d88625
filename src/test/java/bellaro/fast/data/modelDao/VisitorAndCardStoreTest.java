/*
 * Tests the visitor and card DAOs directly, with no server or screen. Before each test, boss()
 * puts a main-account user into PollingService.loginUser, takes the DAOs from the service action
 * and sets the visitor new-time to one day. Each test adds rows through the DAOs and reads them
 * back, starting from the empty store that AppTest leaves.
 */
package bellaro.fast.data.modelDao;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import bellaro.fast.AppTest;
import bellaro.fast.common.AdapterItem;
import bellaro.fast.data.FastYuAction;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.fastyu.R;
import bellaro.fast.model.Contact;
import bellaro.fast.model.ContactItem;
import bellaro.fast.model.User;
import bellaro.fast.model.UserCard;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;
import bellaro.fast.web.PollingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The store rules the visitors and cards tabs rest on: visitor new-time, group paging, card grouping and search. */
public class VisitorAndCardStoreTest extends AppTest {
	/**
	 * Set afresh by boss() before each test, since AppTest clears the shared service action.
	 */
	private FastYuAction action;
	private ContactDao contacts;
	private ContactItemDao items;

	@Before
	public void boss() {
		// The DAO queries read the owner from the login user, so these three fields decide whose
		// rows are seen.
		User boss = new User();
		boss.setUserid("boss");
		boss.setGonghao("10001");
		boss.setMain(true);
		PollingService.loginUser = boss;
		action = FastYuActionImpl.getServiceAction();
		contacts = action.getContactDao();
		items = action.getContactItemDao();
		// With one day as the new-time, a visitor from an hour ago is new and one from two days
		// ago is not.
		Config.visitorNewTime = Config.day;
	}

	@Test
	public void aVisitorIsNewUntilLookedAtOrOlderThanTheNewTime() {
		// getItemId finds or creates the group; passing a member number makes it a visitor group
		// received by that member.
		int group = items.getItemId("张经理接待的访客", "boss", "10001");
		int chat = items.getItemId("会话", "boss");
		long now = FastYuUtil.getNowTime();
		// Of the four visitors, 101 and 103 are in the visitor group and recent enough to count.
		// 102 is two days old and 104 is in the chat group, so the total is 2.
		contacts.add(Arrays.asList(visitor("101", group, now - Config.hour), visitor("102", group, now - 2 * Config.day),
				visitor("103", group, now - Config.minute), visitor("104", chat, now)));
		assertEquals(2, contacts.getVisitTotalNum());
		// Once marked looked, 103 no longer counts even though it is only a minute old.
		contacts.setLooked("103", String.valueOf(group));
		assertEquals(1, contacts.getVisitTotalNum());

		// Type 4 lists the visitor groups; this store holds only the one.
		ContactItem item = items.getUserContacts("boss", 4).get(0);
		AdapterItem adapter = new AdapterItem(Robolectric.buildActivity(Activity.class).get(), item, true, true);
		// Only the first row shows the new mark, matching the single new visitor counted above.
		assertEquals(View.VISIBLE, adapter.getView(0, null, null).findViewById(R.id.visitor_show2).getVisibility());
		assertEquals(View.GONE, adapter.getView(1, null, null).findViewById(R.id.visitor_show2).getVisibility());
		assertEquals(View.GONE, adapter.getView(2, null, null).findViewById(R.id.visitor_show2).getVisibility());

		// a visitor counts as arrived again (notified, moved to the top) only after 8 minutes away
		List<Contact> again = contacts.add(Arrays.asList(visitor("101", group, now - Config.hour + Config.minute),
				visitor("102", group, now)));
		// 101 comes back one minute after its last time, under the eight minutes, so add returns
		// only 102, which was away two days.
		assertEquals(1, again.size());
		assertEquals("102", again.get(0).getUid());
	}

	@Test
	public void visitorGroupsShow25AndPageTheRest() {
		// These groups are not visitor groups, so type 4 below still returns just one group.
		items.getItemId("我的团队", "boss");
		items.getItemId("商务顾问", "boss");
		items.getItemId("会话", "boss");
		int group = items.getItemId("李客服接待的访客", "boss", "10002");
		List<Contact> list = new ArrayList<Contact>();
		for (int i = 0; i < 30; i++) {
			list.add(visitor(String.valueOf(100 + i), group, FastYuUtil.getNowTime()));
		}
		contacts.add(list);
		List<ContactItem> groups = items.getUserContacts("boss", 4);
		assertEquals(1, groups.size());
		assertEquals("10002", groups.get(0).getReferUserid());
		// The group shows the first 25 of its 30 visitors.
		assertEquals(25, groups.get(0).getContacts().size());
		// Page 2 starts with 125, the 26th visitor added (100 + 25), and holds the remaining 5.
		assertEquals("125", contacts.getListByItem(group, 2).get(0).getUid());
		assertEquals(5, contacts.getListByItem(group, 2).size());
		// getListByItemAll ignores the 25-row page and returns all 30.
		assertEquals(30, contacts.getListByItemAll(group, 1).size());
		contacts.delete(contacts.getListByItemAll(group, 1).get(0).getId());
		assertEquals(29, contacts.getListByItemAll(group, 1).size());
	}

	@Test
	public void cardsGoByOwnerAndForeverSearchByNameAndNameTheirContact() {
		UserCardDao cards = action.getUserCardDao();
		// One card is owned by 10001 and kept forever; two are owned by 10002 and are not.
		cards.add(Arrays.asList(card(1, "10001", "201", "王一", 1), card(2, "10002", "202", "王二", 0), card(3, "10002", "203", "李三", 0)));
		// For the main account, "0" returns every card and "1" returns only those kept forever.
		assertEquals(3, action.getCard("0").size());
		assertEquals("[王一]", names(action.getCard("1")));
		// An empty owner searches every owner's cards by name; giving 10002 keeps only that
		// owner's match.
		assertEquals("[王一, 王二]", names(cards.getSearchList("", "王")));
		assertEquals("[王二]", names(cards.getSearchList("10002", "王")));

		int chat = items.getItemId("会话", "boss");
		contacts.add(Arrays.asList(visitor("202", chat, FastYuUtil.getNowTime())));
		// A visitor with a card takes the card's name in place of its own, both when looked up and
		// when listed.
		assertEquals("王二", contacts.getName("202"));
		assertEquals("王二", contacts.getListByItem(chat).get(0).getUsername());

		PollingService.loginUser.setGonghao("10002");
		PollingService.loginUser.setMain(false);
		// As sub-account 10002 without the main flag, "0" returns only the cards that 10002 owns.
		assertEquals("[王二, 李三]", names(action.getCard("0")));
	}

	/**
	 * Each visitor gets a default name made from its uid, so a changed name shows that a card's
	 * name took over.
	 */
	private static Contact visitor(String uid, int itemid, long time) {
		Contact c = new Contact(uid, "访客" + uid);
		c.setItemid(itemid);
		c.setFinalTime(time);
		c.setLogo("http://img1.company.example/201308/1375673203_9971.jpg");
		return c;
	}

	private static UserCard card(int id, String owner, String uid, String name, int forever) {
		UserCard card = new UserCard();
		card.setCardid(id);
		// All cards belong to the login number 10001; the owner that the queries filter on is
		// belongUid.
		card.setUserid("10001");
		card.setBelongUid(owner);
		card.setReferuid(uid);
		card.setName(name);
		card.setForever(forever);
		// Gives each card a distinct add time, with lower ids later: card 1 gets 99 and card 3
		// gets 97.
		card.setServeAddTime(100 - id);
		return card;
	}

	/**
	 * Joins the card names in list order, so one string comparison checks both membership and
	 * order.
	 */
	private static String names(List<UserCard> cards) {
		List<String> names = new ArrayList<String>();
		for (UserCard card : cards) {
			names.add(card.getName());
		}
		return names.toString();
	}
}
