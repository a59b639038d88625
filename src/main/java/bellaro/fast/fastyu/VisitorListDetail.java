/*
 * Shows one contact list chosen by the intent's "type" extra. Type 1 shows the team group, type 2
 * the advisers group, and type 100 fetches more visitors for the "itemid" group through
 * getMoreVisit. Types 1 and 2 get an adapter at once from the first loaded group, or null if none
 * was loaded. Type 100 sets its adapter and title only when the callback delivers a result. The
 * back button always calls FastYuUtil.goBack.
 */
package bellaro.fast.fastyu;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import bellaro.fast.common.AdapterItem;
import bellaro.fast.data.FastYuCallBack;
import bellaro.fast.fastyu.parent.FastyuContext;
import bellaro.fast.model.Contact;
import bellaro.fast.model.ContactItem;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

import java.util.ArrayList;
import java.util.List;

// 我的商务顾问  我的团队  
public class VisitorListDetail extends FastyuContext {
	public Button business_button = null;
	public ListView visitor_detail_listview = null;
	private Button back = null;
	private TextView userid = null;
	/**
	 * Never changed here, so getMoreVisit is always asked for page 1.
	 */
	private int page = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 调用父类
		super.onCreate(savedInstanceState);

		// 初始化参数
		doinit(Config.Activity.visitorListDetail, this);
		setContentView(R.layout.visitorlist_detail);
		// 菜单xml
		visitor_detail_listview = (ListView) super.findViewById(R.id.visitor_detail_listview);
		business_button = (Button) super.findViewById(R.id.visitor_button);
		back = (Button) super.findViewById(R.id.back);
		userid = (TextView) super.findViewById(R.id.userid);

		// A missing or unknown type falls to default and sets no adapter; only the back button is
		// wired.
		int type = getIntent().getIntExtra("type", 0);
		switch (type) {
		case 1:
			List<ContactItem> conitemList1 = fastView.getAction().getContactList(Config.I_ourTeam);
			// Only the first group is shown; an empty result passes null to the adapter.
			AdapterItem itemAdapter1 = new AdapterItem(this, (conitemList1.size() > 0 ? conitemList1.get(0) : null), false, false);
			visitor_detail_listview.setAdapter(itemAdapter1);
			userid.setText("我的团队");
			break;
		case 2:
			List<ContactItem> conitemList2 = fastView.getAction().getContactList(Config.I_guWen);
			AdapterItem itemAdapter2 = new AdapterItem(this, (conitemList2.size() > 0 ? conitemList2.get(0) : null), false, false);
			visitor_detail_listview.setAdapter(itemAdapter2);
			userid.setText("星河商务顾问");
			break;
		case 100: // 更多访客
			final int itemid = getIntent().getIntExtra("itemid", 0);
			final ContactItem item = fastView.getAction().getContactItemDao().getById(itemid);

			fastView.getAction().getWebManage().getMoreVisit(new FastYuCallBack() {

				@Override
				public void callBack(int state, String msg, Object ret) {
					// Only state 1 with a non-null result is used. The returned list replaces the
					// group's contacts, then the adapter and the title, which is the group name,
					// are set.
					if (state != 1) {
						return;
					}

					if (ret == null)
						return;
					List<ContactItem> conitemListMore = new ArrayList<ContactItem>();
					item.setContacts((List<Contact>) ret);
					conitemListMore.add(item);

					AdapterItem itemAdapter = new AdapterItem(VisitorListDetail.this, (conitemListMore.size() > 0 ? conitemListMore.get(0) : null), false, true);

					visitor_detail_listview.setAdapter(itemAdapter);
					userid.setText(item.getName());
				}

			}, item.getReferUserid(), page);

			break;
		default:
			break;

		}

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FastYuUtil.goBack();
			}
		});
	}

}
