/*
 * Conversation list fragment: onCreateView binds the views and the menu, takes the chat list from
 * fastView's action, and may start a direct login and an update check. Every later change, from
 * updateSessionList to hideLoading, is posted to the list view so chatList and the adapter are
 * touched on the UI thread. The adapter reads chatList directly, so each change ends with
 * notifyDataSetChanged.
 */
package bellaro.fast.fastyu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bellaro.fast.common.SystemMenu;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.FastYuCallBack;
import bellaro.fast.fastyu.parent.FrameParent;
import bellaro.fast.img.ImageLoader;
import bellaro.fast.model.Contact;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话列表
 */
public class SessionList extends FrameParent {
	/**
	 * 菜单遮罩，MainActivity的返回键会隐藏它
	 */
	public static LinearLayout layout = null;
	/**
	 * 网络提示条，networkText显示提示文字
	 */
	public LinearLayout network = null;
	private View loading = null;
	private ListView listView = null;
	private List<Contact> chatList = null;
	private SessionAdapter adapter = null;
	/**
	 * 版本检查的结果，有新版本时含url
	 */
	private JSONObject verUpdateInfo = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		doInitFragment(Config.Activity.Session, this);
		View view = inflater.inflate(R.layout.sessionlist, null);
		network = (LinearLayout) view.findViewById(R.id.network);
		loading = view.findViewById(R.id.loading);
		listView = (ListView) view.findViewById(R.id.session_listview);
		// Static and set on each onCreateView, so it refers to the mask of the newest view.
		layout = (LinearLayout) view.findViewById(R.id.layout);
		SystemMenu menu = new SystemMenu(FastYuAndrdView.mainActivity, layout,
				(Button) view.findViewById(R.id.sessionlist_button), fastView,
				(LinearLayout) view.findViewById(R.id.sessionLayout));
		menu.init();

		chatList = fastView.getAction().getChatList();
		// With conversations already held, the loading mark goes at once; otherwise it waits for
		// updateSessionList or hideLoading.
		if (chatList.size() > 0) {
			loading.setVisibility(View.GONE);
		}
		adapter = new SessionAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// While the menu mask is open, a tap only closes it and opens no conversation.
				if (layout.getVisibility() == View.VISIBLE) {
					layout.setVisibility(View.GONE);
					return;
				}
				Contact contact = chatList.get(position);
				Intent intent = new Intent(getActivity(), SessionDetail.class);
				Bundle bundle = new Bundle();
				bundle.putString("receiveUid", contact.getUid());
				bundle.putInt("online", contact.getOnline());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// 存储的账号直接登录：还没连上时在这里连接
		if (fastView.getAction().isDirectLogin() && fastView.getAction().getLoginUser().getLoginState() != Config.loginstate_right) {
			fastView.getAction().directlyLogin(null);
		}
		// The result is kept on the fragment, so a recreated view asks again only while no valid
		// answer has been stored.
		if (verUpdateInfo == null) {
			fastView.getAction().checkUpdate(new FastYuCallBack() {
				public void callBack(int state, String message, Object result) {
					// Only state 1 counts; text that fails to parse leaves the field null, as a
					// failed check does.
					if (state == 1) {
						try {
							verUpdateInfo = new JSONObject(result.toString());
						} catch (JSONException e) {
							verUpdateInfo = null;
						}
					}
				}
			});
		}
		return view;
	}

	public JSONObject getVerUpdateInfo() {
		return verUpdateInfo;
	}

	/**
	 * 新的或更新的会话放到最前面，isUpdate为false时追加在后面
	 */
	public void updateSessionList(final List<Contact> contacts, final boolean isUpdate) {
		post(new Runnable() {
			public void run() {
				// Example: chatList [A, B, C], contacts [B] and isUpdate true gives [A, C] after
				// remove and then [B, A, C]; with isUpdate false it gives [A, C, B]. Null entries
				// are skipped.
				for (Contact contact : contacts) {
					if (contact == null) {
						continue;
					}
					remove(contact.getUid());
					if (isUpdate) {
						chatList.add(0, contact);
					} else {
						chatList.add(contact);
					}
				}
				// The mark is hidden even when contacts is empty, since the answer has arrived.
				loading.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 从库里重新读取该会话（如未读数清零）
	 */
	public void updateContact(final String uid, boolean isUpdate) {
		post(new Runnable() {
			public void run() {
				for (int i = 0; i < chatList.size(); i++) {
					// Only the first entry with this uid is reloaded, looked up by uid and by its
					// group id as text; an unknown uid changes nothing and skips the refresh.
					if (chatList.get(i).getUid().equals(uid)) {
						chatList.set(i, fastView.getAction().getContactDao().getContactByUid(uid,
								String.valueOf(chatList.get(i).getItemid())));
						adapter.notifyDataSetChanged();
						return;
					}
				}
			}
		});
	}

	public void alterOnLineState(final Map<String, Integer> hashMap) {
		post(new Runnable() {
			public void run() {
				for (Contact contact : chatList) {
					// Uids missing from the map keep their current state.
					if (hashMap.containsKey(contact.getUid())) {
						contact.setOnline(hashMap.get(contact.getUid()));
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void alterCardUserName(final String uid, final String name) {
		post(new Runnable() {
			public void run() {
				for (Contact contact : chatList) {
					// Unlike updateContact, every entry with the uid is renamed.
					if (contact.getUid().equals(uid)) {
						contact.setUsername(name);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 轮询返回后隐藏加载提示；会话数据本身经updateSessionList到达
	 */
	public void hideLoading(boolean hasRecent) {
		post(new Runnable() {
			public void run() {
				loading.setVisibility(View.GONE);
			}
		});
	}

	private void remove(String uid) {
		for (int i = 0; i < chatList.size(); i++) {
			// Only the first match is removed, so a uid listed twice keeps its second row.
			if (chatList.get(i).getUid().equals(uid)) {
				chatList.remove(i);
				return;
			}
		}
	}

	private void post(Runnable r) {
		// Calls made before onCreateView sets listView are dropped, not queued.
		if (listView != null) {
			listView.post(r);
		}
	}

	private class SessionAdapter extends BaseAdapter {
		/**
		 * Each row shows the online logo until its picture is loaded.
		 */
		private ImageLoader imageLoader = new ImageLoader(getActivity(), R.drawable.sesslist_logo_online);

		public int getCount() {
			return chatList.size();
		}

		public Object getItem(int position) {
			return chatList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row is reused as it is, and each bind looks its views up again.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.sessionlist_view, null);
			}
			Contact contact = chatList.get(position);
			imageLoader.DisplayImage(contact.getLogo(), (ImageView) convertView.findViewById(R.id.sesslist_logo));
			((TextView) convertView.findViewById(R.id.sesslist_name)).setText(contact.getUsername());
			((TextView) convertView.findViewById(R.id.sesslist_msg)).setText(contact.getLastMsg());
			((TextView) convertView.findViewById(R.id.sesslist_time)).setText(FastYuUtil.formatTime(contact.getFinalTime()));
			TextView num = (TextView) convertView.findViewById(R.id.sesslist_num);
			// For example, 150 unread shows "99+", 5 shows "5", and 0 hides the badge.
			num.setText(contact.getNoReadNum() > 99 ? "99+" : String.valueOf(contact.getNoReadNum()));
			num.setVisibility(contact.getNoReadNum() > 0 ? View.VISIBLE : View.GONE);
			// 0离线 1在线 2手机在线
			TextView online = (TextView) convertView.findViewById(R.id.sesslist_online);
			// PC online hides the mark; mobile online shows the phone background, and every other
			// state shows the offline one.
			online.setVisibility(contact.getOnline() == Config.ONLINE_PC ? View.GONE : View.VISIBLE);
			online.setBackgroundResource(contact.getOnline() == Config.ONLINE_MOBILE ? R.drawable.online_phone : R.drawable.offline_bg);
			return convertView;
		}
	}
}
