/*
 * Shows the visitor contact groups as collapsible sections, each made of a header row and a
 * ListView. onCreateView inflates the page once and reuses the cached view unless isshouldReload
 * was set. showVisitList loads the groups and calls addItemVisit for each one, which appends a
 * header and a ListView to layout. listViews and layoutViews are parallel lists indexed by group
 * position, and that position is also the header's view id. updateView, updateContact and
 * alterOnLineState change contactItemList in place and then call postChange to refresh the
 * affected adapters.
 */
package bellaro.fast.fastyu;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import bellaro.fast.common.AdapterItem;
import bellaro.fast.common.Notifcation;
import bellaro.fast.common.SystemMenu;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.fastyu.parent.FrameParent;
import bellaro.fast.model.Contact;
import bellaro.fast.model.ContactItem;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 访客列表
 */
public class VisitorList extends FrameParent {
	/**
	 * Static so SystemMenu and other code share one mask; while it is visible, the two header
	 * touch handlers only hide it instead of opening a detail page.
	 */
	public static LinearLayout visitor_mask = null;
	public LinearLayout layout = null;
	/**
	 * Entry i is the ListView of the i-th group in contactItemList; it must stay aligned with
	 * layoutViews and with the header ids set in addItemVisit.
	 */
	private List<ListView> listViews = null; // 右边数据
	private List<LinearLayout> layoutViews = null; // 标题
	private LinearLayout vistior_swgw = null; // 我的商务顾问
	private LinearLayout visitor_team = null; // 我的团队
	private TextView visitor_text1 = null; // 商务顾问标题
	private TextView visitor_text3 = null; // 团队标题
	private LinearLayout visitorLayout = null; // 菜单根容器
	private ScrollView scrollView = null; // 正文滚动view
	private View view = null;
	private LayoutInflater inflater;
	/**
	 * Set by updateView after a contact is added, so the next onCreateView rebuilds the page
	 * instead of returning the cached view.
	 */
	private boolean isshouldReload = false; // 是否重新初始化

	/**
	 * Null until showVisitList runs, so updateView, updateContact and alterOnLineState return
	 * early before that.
	 */
	private List<ContactItem> contactItemList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both lists exist before any view work, so removeViewParent and showVisitList can iterate
		// them on the first build.
		listViews = new ArrayList<ListView>();
		layoutViews = new ArrayList<LinearLayout>();
		// 调用父类
		super.onCreate(savedInstanceState);

		if (Notifcation.mNotificationManager != null) {
			// 清空会话相关通知
			Notifcation.mNotificationManager.cancel(1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化参数
		doInitFragment(Config.Activity.VisitorList, this);

		this.inflater = inflater;

		if (null != FastYuAndrdView.mainActivity)
			FastYuAndrdView.mainActivity.setBottomVisitNum();

		// A view can have only one parent, so the cached view is detached from its old container
		// before being returned; otherwise adding it again throws IllegalStateException.
		if (view != null && !isshouldReload) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (null != parent) {
				parent.removeView(view);
			}
			return view;
		}

		// The flag is cleared before rebuilding, so later calls reuse this new view until another
		// update sets it.
		isshouldReload = false;
		// 基于xml图片
		view = inflater.inflate(R.layout.visitorlist, null);
		// 菜单xml
		layout = (LinearLayout) view.findViewById(R.id.visitor_layout);
		vistior_swgw = (LinearLayout) view.findViewById(R.id.vistior_swgw);
		visitor_team = (LinearLayout) view.findViewById(R.id.visitor_team);
		visitor_text1 = (TextView) view.findViewById(R.id.visitor_text1);
		visitor_text3 = (TextView) view.findViewById(R.id.visitor_text3);
		visitorLayout = (LinearLayout) view.findViewById(R.id.visitorLayout);
		scrollView = (ScrollView) view.findViewById(R.id.scrollView);

		// 注册按扭
		registerButton();

		// Needs inflater and layout to be assigned first, because addItemVisit inflates headers
		// and posts them into layout.
		showVisitList();

		// 关于
		Button visitor_button = (Button) view.findViewById(R.id.visitor_button);
		visitor_mask = (LinearLayout) view.findViewById(R.id.visitor_mask);
		SystemMenu menu = new SystemMenu(FastYuAndrdView.mainActivity, visitor_mask, visitor_button, fastView, visitorLayout);
		menu.init();

		// The refresh view is created only once per fragment instance, and only on API 11 or
		// later.
		if (refresh == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			refresh = new RefreshView(FastYuAndrdView.mainActivity, scrollView);
			refresh.init(0);
		}

		return view;
	}

	// 显示访客列表
	public void showVisitList() {
		// 清除listview的父(main_body)
		removeViewParent();
		// Emptying a list with removeAll(itself) must come after removeViewParent, which still
		// needs the old entries to detach them.
		listViews.removeAll(listViews);
		layoutViews.removeAll(layoutViews);

		// 页面数据设置
		contactItemList = fastView.getAction().getContactList(Config.I_visit);

		// For example, if the limit were 24, a group with 24 contacts gets a 25th entry from
		// getMoreButton carrying that group's id.
		for (ContactItem item : contactItemList) {
			// 大于24添加更多按钮
			if (item.getContacts().size() >= Config.contactLimitCount) {
				item.getContacts().add(getMoreButton(item.getId()));
			}
		}

		// 添加访客列表
		int textView_index = 0;
		// The running index becomes both the header's view id and the group's position in
		// listViews.
		for (ContactItem conitem : contactItemList) {
			// 增加到可视范围
			addItemVisit(conitem, textView_index);
			textView_index += 1;
		}

	}

	// 注册按钮
	private void registerButton() {
		// 我的商务顾问按钮
		vistior_swgw.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// DOWN shows the pressed background. UP restores it and then either closes an open
				// mask or opens the adviser page (type 2). CANCEL only restores it. Returning true
				// consumes the gesture so UP is received.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					vistior_swgw.setBackgroundResource(R.drawable.session_list_bga);
					visitor_text1.setBackgroundResource(R.drawable.session_logobga);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					vistior_swgw.setBackgroundResource(R.drawable.visitor_listview_bg);
					visitor_text1.setBackgroundResource(R.drawable.session_logobg1);
					if (visitor_mask.getVisibility() == View.VISIBLE) {
						visitor_mask.setVisibility(View.GONE);
					} else {
						Intent intent = new Intent(FastYuAndrdView.mainActivity, VisitorListDetail.class);
						Bundle bundle = new Bundle();
						bundle.putInt("type", 2);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					vistior_swgw.setBackgroundResource(R.drawable.visitor_listview_bg);
					visitor_text1.setBackgroundResource(R.drawable.session_logobg1);
				}
				return true;
			}
		});
		// 我的团队点击
		visitor_team.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same press handling as the adviser row, but a completed tap opens
				// VisitorListDetail with type 1.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					visitor_team.setBackgroundResource(R.drawable.session_list_bga);
					visitor_text3.setBackgroundResource(R.drawable.session_logobga);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					visitor_team.setBackgroundResource(R.drawable.visitor_listview_bg);
					visitor_text3.setBackgroundResource(R.drawable.session_logobg1);
					if (visitor_mask.getVisibility() == View.VISIBLE) {
						visitor_mask.setVisibility(View.GONE);
					} else {
						// 跳转到我的团队页面
						Intent intent = new Intent(FastYuAndrdView.mainActivity, VisitorListDetail.class);
						Bundle bundle = new Bundle();
						bundle.putInt("type", 1);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					visitor_team.setBackgroundResource(R.drawable.visitor_listview_bg);
					visitor_text3.setBackgroundResource(R.drawable.session_logobg1);
				}
				return true;
			}
		});

	}

	// 清除listview的父(main_body)
	private void removeViewParent() {
		// Uses listViews.size() for both lists, which relies on addItemVisit always adding to them
		// in pairs.
		for (int i = 0; i < listViews.size(); i++) {
			ViewGroup listAllLayout = (ViewGroup) listViews.get(i).getParent();
			if (null != listAllLayout) {
				listAllLayout.removeView(listViews.get(i));
			}
			ViewGroup titleAllLayout = (ViewGroup) layoutViews.get(i).getParent();
			if (null != titleAllLayout) {
				titleAllLayout.removeView(layoutViews.get(i));
			}
		}
	}

	public void updateView(List<Contact> contactlist) {
		// An empty batch returns before any work. Each contact that lands in a group marks the
		// page for rebuild and refreshes that group's list.
		if (contactItemList != null) {
			if (contactlist.size() < 1)
				return;

			for (Contact contact : contactlist) {
				int add_rst = this.addToList(contact);
				if (add_rst >= 0) {
					isshouldReload = true;
					postChange(listViews.get(add_rst));
				}
			}
		}
	}

	/**
	 * Updates the name on the first entry with the same uid in every group. All lists are then
	 * refreshed, because the changed groups are not tracked.
	 */
	public void updateContact(Contact contact) {
		if (contactItemList == null)
			return;

		for (ContactItem item : contactItemList) {
			List<Contact> contacts = item.getContacts();

			for (Contact contactTemp : contacts) {
				if (contactTemp.getUid().equals(contact.getUid())) {
					contactTemp.setUsername(contact.getUsername());
					break;
				}
			}
		}

		for (ListView listView : listViews) {
			postChange(listView);
		}

	}

	/**
	 * @param contact
	 * @return 返回接收人在列表中的位置
	 */
	private int addToList(Contact contact) {
		// Walks the groups counting positions. With group ids [5, 7] and a contact whose itemid is
		// 7, the contact moves to the front of the second group and 1 is returned.
		int listView_index = 0;
		int listViewIndex = -1;

		for (ContactItem item : contactItemList) {
			if (item.getId() != contact.getItemid()) {
				listView_index++;
				continue;
			}

			int index = this.getUserIndex(contact.getUid(), item.getContacts());

			// 如果已经存在
			if (index >= 0) {
				// Removing any existing entry first keeps each uid at most once per group.
				item.getContacts().remove(index);
			}

			// 放到最前面
			item.getContacts().add(0, contact);

			listViewIndex = listView_index;
			break;
		}

		// If no group matched, the group is loaded from the DAO with only this contact and
		// appended. Its index equals the old list size, which matches the next listViews slot. If
		// the DAO returns null, -1 is returned and updateView skips the refresh.
		if (listViewIndex == -1) {
			ContactItem contactItem = fastView.getAction().getContactItemDao().getById(contact.getItemid());
			if (contactItem != null) {
				contactItem.setContacts(new ArrayList<Contact>());
				contactItem.getContacts().add(contact);

				listViewIndex = contactItemList.size();
				contactItemList.add(contactItem);

				this.addItemVisit(contactItem, listViewIndex);
			}
		}

		return listViewIndex;
	}

	/**
	 * Posting to layout's queue runs the adapter refresh and height update on the UI thread, after
	 * any pending addView runnables from addItemVisit.
	 */
	private void postChange(final ListView listView) {
		layout.post(new Runnable() {
			public void run() {
				((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
				// 设置listview的高度
				FastYuUtil.setListViewHeight(listView);
			}
		});
	}

	/**
	 * 在线状态修改
	 * 
	 * @param hashMap
	 */
	public void alterOnLineState(Map<String, Integer> hashMap) {
		// 设置在线状态
		if (contactItemList == null || contactItemList.size() == 0) {
			return;
		}

		// The map goes from uid to online state. For each entry, every group containing that uid
		// is updated, and the indices of changed groups are collected without duplicates before
		// their lists are refreshed.
		Iterator<Map.Entry<String, Integer>> it = hashMap.entrySet().iterator();
		List<Integer> listIndex = new ArrayList<Integer>();
		while (it.hasNext()) {
			int item_index = 0;
			Map.Entry<String, Integer> entry = it.next();
			for (ContactItem item : contactItemList) {
				int index = this.getUserIndex(entry.getKey(), item.getContacts());

				if (index >= 0) {
					item.getContacts().get(index).setOnline(entry.getValue());
					if (!listIndex.contains(item_index)) {
						listIndex.add(item_index);
					}
				}
				item_index++;
			}

			for (int i : listIndex) {
				postChange(listViews.get(i));
			}
		}

	}

	/**
	 * Linear search that returns the position of the first contact with this uid, or -1.
	 */
	private int getUserIndex(String uid, List<Contact> contactList) {
		int i = 0;
		int index = -1;
		for (Contact contact : contactList) {
			if (contact.getUid().equals(uid)) {
				index = i;
				break;
			}

			i++;
		}

		return index;
	}

	/**
	 * Builds the marker entry appended to full groups: uid and address are both
	 * Config.visitorLast, and itemid records the owning group.
	 */
	private Contact getMoreButton(int id) {
		// 在最后一个加载更多按钮
		Contact moreButton = new Contact();
		moreButton.setUid(Config.visitorLast);
		moreButton.setAddress(Config.visitorLast);
		moreButton.setFinalTime(1L);
		moreButton.setItemid(id);

		return moreButton;
	}

	// 关闭所有已展开的列表
	private void initView() {
		// Collapses every group and resets its arrow icon; called before expanding one, so at most
		// one group is open at a time.
		for (ListView view : listViews) {
			view.setVisibility(View.GONE);
		}

		for (LinearLayout layout : layoutViews) {
			TextView downupText1 = (TextView) layout.findViewById(R.id.downup);
			downupText1.setBackgroundResource(R.drawable.mp_dwon);
		}

	}

	/**
	 * Holds the title and arrow views of one header row.
	 */
	private class TitleInfo {
		public TextView title;
		public TextView downup;
	}

	// 添加一组访客的标题及其列表
	private void addItemVisit(ContactItem conitem, int textView_index) {
		final View convertView = inflater.inflate(R.layout.visitor_top, null);
		final TitleInfo info = new TitleInfo();

		info.title = (TextView) convertView.findViewById(R.id.title);
		info.downup = (TextView) convertView.findViewById(R.id.downup);
		info.title.setText(conitem.getName());
		info.downup.setBackgroundResource(R.drawable.mp_dwon);
		// The click handler reads this id back to find the matching ListView in listViews.
		convertView.setId(textView_index);
		convertView.setTag(conitem.getName());

		// 增加到可视范围
		ViewGroup titleAllLayout = (ViewGroup) convertView.getParent();
		if (null != titleAllLayout) {
			titleAllLayout.removeView(convertView);
		}

		final ListView listView = new ListView(FastYuAndrdView.mainActivity);
		AdapterItem adapterVisitor = new AdapterItem(FastYuAndrdView.mainActivity, conitem, true, true);

		listView.setAdapter(adapterVisitor);
		// The height is set once here from the initial data; later changes recompute it through
		// postChange.
		FastYuUtil.setListViewHeight(listView);

		// The views are attached in a posted runnable, so they are added after the listViews entry
		// below already exists.
		layout.post(new Runnable() {
			@Override
			public void run() {
				layout.addView(convertView);
				layout.addView(listView);
				layout.setVisibility(View.VISIBLE);
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the group is hidden, all groups are collapsed and then this one is shown
				// with the up arrow; otherwise it is hidden with the down arrow.
				TextView downupTex = (TextView) v.findViewById(R.id.downup);
				final int id = v.getId();
				int visible;
				int picid;
				if (listViews.get(id).getVisibility() == View.GONE) {
					visible = View.VISIBLE;
					picid = R.drawable.mp_up;
					initView();
				} else {
					visible = View.GONE;
					picid = R.drawable.mp_dwon;
				}
				listViews.get(id).setVisibility(visible);
				downupTex.setBackgroundResource(picid);
			}
		});
		// 监控数据 集合
		layoutViews.add((LinearLayout) convertView);
		listViews.add(listView);
	}

}
