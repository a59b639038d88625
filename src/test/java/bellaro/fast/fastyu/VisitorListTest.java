package bellaro.fast.fastyu;

import static bellaro.fast.web.PollingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Job 18: the visitors tab, with visitors made at the stand-in's /visit and brought by a poll. */
public class VisitorListTest extends AppTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Test
	public void aVisitorShowsNewInItsAgentsGroupUntilLookedAtAndOpensTheChat() throws Exception {
		MainActivity main = LoginTest.logIn("boss", "boss123");
		tab(main, 1);
		final String uid = newUid();
		Remote.visit("10001", uid, "杭州");
		PollingTest.poll();
		View row = waitFor(() -> row(group("张经理接待的访客"), "访客" + uid));
		assertEquals(View.VISIBLE, row.findViewById(R.id.visitor_show2).getVisibility());
		int count = FastYuActionImpl.getServiceAction().getContactDao().getVisitTotalNum();
		assertTrue(count > 0);
		assertEquals(String.valueOf(count), main.getVisitNumView().getText().toString());

		ListView list = group("张经理接待的访客");
		View header = layout().getChildAt(layout().indexOfChild(list) - 1);
		header.performClick();
		assertEquals(View.GONE, list.getVisibility());
		header.performClick();
		assertEquals(View.VISIBLE, list.getVisibility());

		LoginTest.tap(row);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(SessionDetail.class.getName(), chat.getComponent().getClassName());
		assertEquals(uid, chat.getStringExtra("receiveUid"));
		assertEquals(View.GONE, row.findViewById(R.id.visitor_show2).getVisibility());
		tab(main, 0);
		tab(main, 1);
		assertEquals(count - 1, FastYuActionImpl.getServiceAction().getContactDao().getVisitTotalNum());
		if (count > 1) {
			assertEquals(String.valueOf(count - 1), main.getVisitNumView().getText().toString());
		}

		VisitorListDetail team = detail(main, R.id.visitor_team);
		assertEquals("我的团队", ((TextView) team.findViewById(R.id.userid)).getText().toString());
		assertEquals(2, team.visitor_detail_listview.getAdapter().getCount());
		VisitorListDetail kefu = detail(main, R.id.vistior_swgw);
		assertEquals("30001", ((Contact) kefu.visitor_detail_listview.getAdapter().getItem(0)).getUid());
	}

	@Test
	public void aGroupOf25GetsAMoreRowThatOpensThemAll() throws Exception {
		for (int i = 0; i < 25; i++) {
			Remote.visit("10002", String.valueOf(650000000 + i), "上海");
		}
		MainActivity main = LoginTest.logIn("boss", "boss123");
		// before the first poll no agent is a contact: more visitors still answers
		List<Object> page = new ArrayList<Object>();
		FastYuActionImpl.getServiceAction().getWebManage().getMoreVisit((s, m, ret) -> page.add(ret), "10001", 1);
		assertEquals(1, page.size());
		PollingTest.poll();
		waitFor(() -> !"0".equals(PollingService.getLoginUser().getDataV()) && !FastYuActionImpl.getServiceAction().getWebManage().isReqSend());
		tab(main, 1);
		ListView list = group("李客服接待的访客");
		assertEquals(26, list.getAdapter().getCount());
		assertEquals("lastnum", ((Contact) list.getAdapter().getItem(25)).getUid());
		View row = list.getAdapter().getView(25, list.getAdapter().getView(0, null, list), list);
		assertEquals("", ((TextView) row.findViewById(R.id.visitor_show3)).getText().toString());
		assertNull(((ImageView) row.findViewById(R.id.visitor_show1)).getDrawable());
		LoginTest.tap(row);
		Intent more = shadowOf(main).getNextStartedActivity();
		assertEquals(100, more.getIntExtra("type", 0));
		VisitorListDetail detail = Robolectric.buildActivity(VisitorListDetail.class, more).setup().get();
		assertEquals("李客服接待的访客", ((TextView) detail.findViewById(R.id.userid)).getText().toString());
		int itemid = more.getIntExtra("itemid", 0);
		assertEquals(FastYuActionImpl.getServiceAction().getContactDao().getListByItemAll(itemid, 1).size(),
				detail.visitor_detail_listview.getAdapter().getCount());
		assertTrue(detail.visitor_detail_listview.getAdapter().getCount() >= 25);
	}

	static String newUid() {
		return String.valueOf(600000000 + System.nanoTime() / 1000 % 50000000);
	}

	static void tab(MainActivity main, int i) {
		main.getmTabHost().setCurrentTab(i);
		ShadowLooper.idleMainLooper();
	}

	static ViewGroup layout() {
		return FastYuAndrdView.visitorList.layout;
	}

	/** The list under the visitor group header with this title, or null. */
	static ListView group(String title) {
		for (int i = 1; i < layout().getChildCount(); i++) {
			TextView t = (TextView) layout().getChildAt(i - 1).findViewById(R.id.title);
			if (t != null && title.equals(t.getText().toString())) {
				return (ListView) layout().getChildAt(i);
			}
		}
		return null;
	}

	/** The shown row of the list whose title starts with name, or null. */
	static View row(ListView list, String name) {
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.visitor_show3);
			if (title.getText().toString().startsWith(name + " ")) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static VisitorListDetail detail(MainActivity main, int button) {
		LoginTest.tap(main.findViewById(button));
		return Robolectric.buildActivity(VisitorListDetail.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}
}
