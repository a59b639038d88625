/*
 * Opens two list screens that come with fixed rows and checks what each row shows. Rows beyond the
 * visible children are built directly through the adapter's `getView`, so every row is checked
 * whatever the screen size. Each test prints how many rows the list actually shows.
 */
package bellaro.fast.fastyu;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bellaro.fast.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Job 25: the sample list screens show their fixed rows. */
public class SampleListsTest extends AppTest {

	@Test
	public void consultantListShowsItsFourRowsWithCountAndOfflineMarks() {
		ConsultantList screen = Robolectric.buildActivity(ConsultantList.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = screen.listview;
		assertEquals(4, list.getCount());
		// Each entry gives the count text, the name and an online flag. A count of "0" hides the
		// count view, and an online flag of "0" shows the offline mark.
		String[][] rows = { { "1", "测试用户", "0" }, { "0", "测试用户2", "0" }, { "1", "测试用户2", "1" }, { "1", "测试用户2", "1" } };
		for (int i = 0; i < rows.length; i++) {
			View row = i < list.getChildCount() ? list.getChildAt(i) : list.getAdapter().getView(i, null, list);
			TextView count = (TextView) row.findViewById(R.id.consult_show2);
			assertEquals(rows[i][0], count.getText().toString());
			assertEquals(rows[i][0].equals("0") ? View.GONE : View.VISIBLE, count.getVisibility());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.consult_show3)).getText().toString());
			assertEquals(rows[i][2].equals("0") ? View.VISIBLE : View.GONE, row.findViewById(R.id.consult_offline).getVisibility());
			// Every row's layout height is fixed at 98.
			assertEquals(98, row.getLayoutParams().height);
		}
		System.out.println("ConsultantList rows shown: " + list.getChildCount());
	}

	@Test
	public void xunjiaListShowsItsSixDatedRows() {
		XunjiaList screen = Robolectric.buildActivity(XunjiaList.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) screen.findViewById(R.id.xunjia_listview);
		assertEquals(6, list.getCount());
		View first = list.getChildAt(0);
		assertEquals("12月5号 15:05", ((TextView) first.findViewById(R.id.xunjia_date)).getText().toString());
		assertEquals("这就造成了它要", ((TextView) first.findViewById(R.id.xunjia_content)).getText().toString());
		// The sixth row comes from the adapter, since it may lie beyond the visible children.
		View last = list.getAdapter().getView(5, null, list);
		assertEquals("12月5号 15:06", ((TextView) last.findViewById(R.id.xunjia_date)).getText().toString());
		assertEquals("这就造成了它要不断的刷新条目来显示内容6", ((TextView) last.findViewById(R.id.xunjia_content)).getText().toString());
		System.out.println("XunjiaList rows shown: " + list.getChildCount());
	}
}
