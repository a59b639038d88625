/*
 * Stores chat messages in the local message table and keeps each conversation's contact row in
 * step with them. That row holds the unread count, the last message preview, the last time and the
 * online flag. Reads build a conversation query and pass the rows through getByCursor and
 * setTimeShow. Writes go through the inner MessageUpdate, reached via getWirteDao. Both of its
 * insert paths call insert, which skips messages already stored under the same mid or sendid. add
 * then updates the matching contact and refreshes the chat list, while addDirectly hands only the
 * new rows to a callback.
 */
package bellaro.fast.data.modelDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import bellaro.fast.data.FastYuAction;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.FastYuCallBack;
import bellaro.fast.model.Contact;
import bellaro.fast.model.Message;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 消息记录操作类
 */
public class MessageDao {
	/**
	 * Column order here fixes the indexes read in getByCursor, so reordering it means changing
	 * both together.
	 */
	private final static String sel_sql = "id,mid ,uid , msg ,receivetime ,status,userid,fromuid,showdiy,sendid";

	private FastYuDao fastDao = null;

	/**
	 * Created on first use by getWirteDao and reused after that, so every caller of this DAO
	 * shares one MessageUpdate.
	 */
	private MessageUpdate wiretDao = null;

	private FastYuAction fastAction;

	public MessageDao(FastYuAction fastAction) {
		fastDao = FastYuDao.getFastyuDao(fastAction.getContext());
		this.fastAction = fastAction;
	}

	public MessageUpdate getWirteDao() {
		if (wiretDao == null) {
			wiretDao = new MessageUpdate();
		}
		return wiretDao;
	}

	/**
	 * 获取总的未读消息数
	 */
	public int getTotalNoRead(String userid) {
		int num = 0;
		SQLiteDatabase db = fastDao.getReadableDatabase();
		// Sums unread counts over the contacts whose itemid is the chat item group of the given
		// user, which the contact item DAO resolves from Config.S_chat and the userid.
		Cursor cursor = db.rawQuery(
				"select sum(noReadNum) from contact where itemid = ?",
				new String[] { String.valueOf(fastAction.getContactItemDao()
						.getItemId(Config.S_chat, userid)) });
		if (cursor.moveToFirst()) {
			num = cursor.getInt(0);
		}
		cursor.close();
		return num;
	}

	/**
	 * 获取本地数据库最大的mid
	 */
	public int getLastMid(String touid, String gonghao) {
		int lastmid = 0;
		SQLiteDatabase db = fastDao.getReadableDatabase();
		// Matches the conversation in both directions, so the highest mid covers messages sent to
		// touid as well as messages received from it.
		Cursor cursor = db
				.rawQuery(
						"select max(mid) from message where (uid = ? and fromuid = ?) or (fromuid = ? and uid = ?)",
						new String[] { touid, gonghao, touid, gonghao });
		if (cursor.moveToFirst()) {
			lastmid = cursor.getInt(0);
		}
		cursor.close();
		return lastmid;
	}

	private boolean isExsits(Message msg, SQLiteDatabase db) {
		boolean ishaving = false;
		// With neither identifier set there is nothing to match on, and the message counts as not
		// stored. Otherwise a row matching either id is enough, so a message first saved under its
		// local sendid is still found when it comes back with a server mid.
		if (msg.getMid() != null || msg.getSendid() != null) {
			Cursor cursor = db
					.rawQuery(
							"select id from message where mid = ? or sendid = ? limit 1",
							new String[] {
									msg.getMid() == null ? "" : msg.getMid(),
									msg.getSendid() == null ? "" : msg
											.getSendid() });
			ishaving = cursor.moveToFirst();
			cursor.close();
		}
		return ishaving;
	}

	public boolean isExsits(Message msg) {
		SQLiteDatabase db = fastDao.getReadableDatabase();
		return this.isExsits(msg, db);
	}

	/**
	 * 根据用户标识获取记录
	 * 
	 * @param uid
	 */
	public List<Message> getListByUserid(String userid, String uid, int size) {
		StringBuffer sql = new StringBuffer("select ");
		// Newest first, with id breaking ties between equal receive times; the size limit is bound
		// as a string parameter like the other values.
		sql.append(sel_sql).append(
				" from message where userid = ? and (uid = ? or fromuid = ?) order by receivetime desc, id desc limit ?");
		String[] tjValues = new String[] { userid, uid, uid,
				String.valueOf(size) };
		return getList(sql.toString(), tjValues);
	}

	/**
	 * 根据用户标识获取记录
	 * 
	 * @param uid
	 */
	public List<Message> getListByUserid(String userid, String uid, int size,
			Long minTime) {
		StringBuffer sql = new StringBuffer("select ");
		// Same query as the overload above, but only for rows strictly older than minTime. A
		// caller can page backwards by passing the oldest receive time it already shows.
		sql.append(sel_sql)
				.append(" from message where userid = ? and (uid = ? or fromuid = ?) and receivetime < ? order by receivetime desc, id desc limit ?");
		String[] tjValues = new String[] { userid, uid, uid,
				String.valueOf(minTime), String.valueOf(size) };
		return getList(sql.toString(), tjValues);
	}

	public String getMinMid(String myUid, String uid) {
		String mid = "0";
		String sql = "SELECT min(mid) from message  where (uid=? and fromuid=?) or (uid=? and fromuid=?)";
		SQLiteDatabase db = fastDao.getReadableDatabase();
		// The parameter order matches uid to myUid and myUid to uid, covering both directions. min
		// always yields one row, which holds NULL for an empty conversation, so the null check
		// keeps the "0" default.
		Cursor cursor = db.rawQuery(sql, new String[] { uid, myUid, myUid, uid });
		if (cursor.moveToFirst() && !cursor.isNull(0)) {
			mid = cursor.getString(0);
		}
		cursor.close();
		return mid;
	}

	/**
	 * Reads columns by position in sel_sql order; index 2 is the uid column, which is stored on
	 * the message as its touid.
	 */
	private Message getByCursor(Cursor cursor) {
		Message msg = new Message();
		msg.setId(cursor.getInt(0));
		msg.setMid(cursor.getString(1));
		msg.setTouid(cursor.getString(2));
		msg.setMsg(cursor.getString(3));
		msg.setReceivetime(cursor.getLong(4));
		msg.setStatus(cursor.getInt(5));
		msg.setUserid(cursor.getString(6));
		msg.setFromuid(cursor.getString(7));
		msg.setShowdiy(cursor.getInt(8));
		msg.setSendid(cursor.getString(9));
		return msg;
	}

	private List<Message> getList(String sql, String[] valueS) {
		List<Message> msgList = new ArrayList<Message>();
		SQLiteDatabase db = fastDao.getReadableDatabase();
		Cursor rs = db.rawQuery(sql, valueS);
		Message msg = null;
		while (rs.moveToNext()) {
			msg = getByCursor(rs);
			msgList.add(msg);
		}
		rs.close();
		// setTimeShow compares each row with the next one, so it needs the newest-first order
		// these queries produce.
		return setTimeShow(msgList);
	}

	/**
	 * 条件设置时间显示
	 * 
	 * @param msgList
	 */
	public List<Message> setTimeShow(List<Message> msgList) {
		Message msg = null;
		// A lone message always shows its time.
		if (msgList.size() == 1) {
			msg = msgList.get(0);
			msg.setTimeshow(true);
			return msgList;
		}
		// Rows are newest first. A message shows its time only when it is more than
		// Config.msgInterval newer than the next, older one, and the oldest always shows it. For
		// receive times 1000, 900, 100 and a threshold between 100 and 800, the flags come out
		// false, true, true. An empty list is returned unchanged.
		for (int i = 0; i < msgList.size(); i++) {
			if (i == msgList.size() - 1) {
				msgList.get(i).setTimeshow(true);
				return msgList;
			}
			long dif = msgList.get(i).getReceivetime()
					- msgList.get(i + 1).getReceivetime();
			if (dif > Config.msgInterval) {
				msgList.get(i).setTimeshow(true);
			} else {
				msgList.get(i).setTimeshow(false);
			}
		}
		return msgList;
	}

	/**
	 * 插入消息
	 * 
	 * @param msg
	 */
	private boolean insert(Message msg) {
		SQLiteDatabase db = fastDao.getWritableDatabase();
		boolean needDeal = true;
		// Returns true only when a new row is written. A message that is already stored returns
		// false; if someone else sent it, its receivetime is refreshed by mid, while the user's
		// own sent copies keep their stored time. fromuid must be non-null to reach this
		// comparison.
		if (this.isExsits(msg, db)) {
			needDeal = false;
			// 自己发送的~~
			boolean isSend = msg.getFromuid().equals(
					fastAction.getLoginUser().getGonghao());
			if (!isSend) {
				db.execSQL("update message set receivetime = ? where mid = ?",
						new Object[] { msg.getReceivetime(), msg.getMid() });
			}
		} else {
			// The column list is spelled out, so its order does not have to match sel_sql.
			String sql = "insert into message(mid ,uid,sendid, fromuid ,msg,receivetime ,status,userid,showdiy) values(?,?,?,?,?,?,?,?,?)";
			db.execSQL(sql,
					new Object[] { msg.getMid(), msg.getTouid(),
							msg.getSendid(), msg.getFromuid(), msg.getMsg(),
							msg.getReceivetime(), msg.getStatus(),
							msg.getUserid(), msg.getShowdiy() });
		}
		return needDeal;
	}

	/**
	 * Not static: its methods use the enclosing DAO's fastDao and fastAction, so it only exists
	 * through a MessageDao instance.
	 */
	public class MessageUpdate {

		public void clearNoReadNum(String touid) {
			SQLiteDatabase db = fastDao.getWritableDatabase();
			// Resets the unread count only on the logged-in user's contact row for touid. After
			// that, the session list, if one is open, is told to redraw that contact.
			db.execSQL(
					"update contact set noReadNum = ? where uid = ? and userid= ?",
					new Object[] { 0, touid,
							fastAction.getLoginUser().getUserid() });
			if (FastYuAndrdView.sessionList != null) {
				FastYuAndrdView.sessionList.updateContact(touid, false);
			}
		}

		public void alterMsg(String mid, String sendid, int status) {
			SQLiteDatabase db = fastDao.getWritableDatabase();
			// If a row already carries this server mid, only its status changes. Otherwise the row
			// found by its local sendid also receives the mid, which links the locally sent copy
			// to the server's id. Without a mid, the status is set by sendid alone.
			if (mid != null) {
				Cursor cursor = db.rawQuery(
						"select id from message where mid = ?",
						new String[] { mid });
				if (cursor.moveToFirst()) {
					db.execSQL("update message set status = ? where id =?",
							new Object[] { status, cursor.getInt(0) });
					cursor.close();
				} else {
					cursor.close();
					db.execSQL(
							"update message set mid = ?,status = ? where sendid =?",
							new Object[] { mid, status, sendid });
				}
			} else {
				db.execSQL("update message set status = ? where sendid =?",
						new Object[] { status, sendid });
			}
		}

		/**
		 * 单条添加  
		 * @param msg
		 */
		public boolean add(Message msg) {
			SQLiteDatabase db = fastDao.getWritableDatabase();
			// addToDb returns the updated contact's id, or -1 for a duplicate or an unknown peer;
			// only a positive id refreshes the chat list with that one contact. The method returns
			// true either way.
			int id = addToDb(db, msg);
			if (id > 0) {
				List<Contact> contacts = new ArrayList<Contact>();
				contacts.add(fastAction.getContactDao().getById(
						String.valueOf(id)));
				fastAction.getAndrdView().setChatList(contacts, true);
			}
			return true;
		}

		/**
		 * 批量添加
		 * 
		 * @param msgL
		 */
		public void add(List<Message> msgL) {
			SQLiteDatabase db = fastDao.getWritableDatabase();
			List<Integer> needShow = new ArrayList<Integer>();
			db.beginTransaction();
			try {
				for (Message msg : msgL) {
					int tempId = addToDb(db, msg);
					// A contact that gets several messages in one batch is listed once.
					if (tempId > 0 && !needShow.contains(tempId)) {
						needShow.add(tempId);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// 需要显示，那么更新界面
			if (needShow.size() > 0) {
				// The contacts are loaded after the commit, so they carry the summaries written in
				// the loop.
				List<Contact> contacts = fastAction.getContactDao().getByIds(
						needShow);
				// 按最后消息时间排，最新的会话最后放到最前面
				Collections.sort(contacts, new Comparator<Contact>() {
					public int compare(Contact a, Contact b) {
						return a.getFinalTime().compareTo(b.getFinalTime());
					}
				});
				fastAction.getAndrdView().setChatList(contacts, true);
			}
		}

		/**
		 * 直接处理，新插入的消息直接交给回调显示
		 * 
		 * @param msgL
		 * @param callBack
		 */
		public void addDirectly(List<Message> msgL, FastYuCallBack callBack) {
			SQLiteDatabase db = fastDao.getWritableDatabase();
			db.beginTransaction();
			List<Message> outList = new ArrayList<Message>();
			try {
				for (Message msg : msgL) {
					// Only messages that were not stored before are collected; the contact table
					// is not touched on this path.
					if (insert(msg)) {
						outList.add(msg);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// The callback gets code 1, an empty text and the new messages with their time-display
			// flags set.
			callBack.callBack(1, "", setTimeShow(outList));
		}

		private int addToDb(SQLiteDatabase db, Message msg) {
			// A duplicate stops here with -1, so its contact is not counted or updated a second
			// time.
			if (!MessageDao.this.insert(msg)) {
				return -1;
			}
			boolean isChattingNow = false;
			// 自己发送的~~
			boolean isSend = msg.getFromuid().equals(
					fastAction.getLoginUser().getGonghao());
			// 判断接收的消息是否正在聊天
			if (!isSend
					&& FastYuAndrdView.getUidNow() != null
					&& FastYuAndrdView.getUidNow().equals(msg.getFromuid())) {
				isChattingNow = true;
			}
			String contactSql = "select id,noReadNum,online from contact where uid = ? and itemId = ?";
			int itemid = fastAction.getContactItemDao().getItemId(Config.S_chat,
					fastAction.getLoginUser().getUserid());
			// The peer is touid for the user's own messages and fromuid for received ones; without
			// a peer no contact row can be found, so the message is logged and skipped.
			if ((isSend ? msg.getTouid() : msg.getFromuid()) == null) {
				FastYuUtil.writeLog("错误的消息", "没有消息对象!!" + msg.getMsg(), "");
				return -1;
			}
			// The contact is looked up by the peer's uid within the logged-in user's chat item
			// group.
			Cursor cursor = db.rawQuery(
					contactSql,
					new String[] {
							isSend ? msg.getTouid() : msg.getFromuid(),
							String.valueOf(itemid) });
			int id = -1;
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
				int noNum = cursor.getInt(1);
				int online = cursor.getInt(2);
				String up_sql = "update contact set noReadNum = ?,lastMsg=?,finalTime=?,online = ? where id =?";
				Object[] os = new Object[5];

				// The unread count grows only for incoming messages that are neither in the open
				// chat nor already marked read.
				if (!isSend && !isChattingNow) {
					if (!msg.isRead()) {
						noNum = noNum + 1;
					}
				}
				os[0] = noNum;
				// Preview text: diy messages show "[文件]", messages with a cut picture show "[图片]",
				// and all others show the text with its HTML nodes removed.
				os[1] = msg.getShowdiy() == Config.msg_diy ? "[文件]" : msg.isHasCutPic() ? "[图片]"
						: FastYuUtil.cleanAllHtmlNode(msg.getMsg());

				os[2] = msg.getReceivetime();
				// The online flag is only ever raised here. This happens for incoming messages
				// received within Config.msgContactOnlieTime of now; the user's own messages keep
				// the stored flag.
				if (!isSend) {
					if ((FastYuUtil.getNowTime() - msg.getReceivetime()) < Config.msgContactOnlieTime) {
						online = 1;
					}
				}
				os[3] = online;

				os[4] = id;
				db.execSQL(up_sql, os);

			} else {
				// With no contact row, id stays -1, so the caller refreshes nothing for this
				// message.
				Log.e("没有该联系人,消息提醒失败", "== == = = =");
				FastYuUtil.writeLog("错误的消息", "没有消息对象!!" + msg.getMsg(), "");
			}
			cursor.close();
			return id;
		}
	}
}
