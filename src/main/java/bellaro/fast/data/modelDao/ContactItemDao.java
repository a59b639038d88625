/*
 * Finds, creates and loads contactItem rows, which group contacts per user by name, and fills each
 * loaded group with its contacts through ContactDao. getByCursor maps rows in the dbItem column
 * order. getUserContacts chooses which group names to load from a Config type code.
 */
package bellaro.fast.data.modelDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bellaro.fast.data.FastYuAction;
import bellaro.fast.model.Contact;
import bellaro.fast.model.ContactItem;
import bellaro.fast.util.Config;

import java.util.ArrayList;
import java.util.List;

public class ContactItemDao {
	private FastYuDao fastDao = null;
	private FastYuAction fastAction = null;

	/**
	 * This is the column order getByCursor reads. count, at index 3, is selected but not copied.
	 */
	private String dbItem = "id,name,userid,count,referuserid";

	public ContactItemDao(FastYuAction fastyu) {
		this.fastAction = fastyu;
		this.fastDao = FastYuDao.getFastyuDao(fastyu.getContext());
	}

    /**
     * 获取 contactItemId
     * @param item
     * @param userid
     * @return
     */
    public Integer getItemId(String item, String userid) {
        // Groups created this way get referuserid 'none', which ContactDao.setAllLooked and
        // getVisitTotalNum exclude.
        return getItemId(item, userid, "none");
    }

	/**
	 * 获取 contactItemId，不存在时新建
	 * @param item
	 * @return
	 */
	public Integer getItemId(String item, String userid, String referuserId) {
		// 0 is returned only if the new row id cannot be read. For an existing group the
		// referuserId argument is ignored and the stored value is kept.
		int retid = 0;
		SQLiteDatabase db = fastDao.getWritableDatabase();
		Cursor cursor = db.rawQuery("select id from contactItem where name=? and userid = ? limit 1", new String[] {item, userid});
		if (cursor.moveToNext()) {
			retid = cursor.getInt(0);
		} else {
			String insql = "insert into contactItem (name,userid,count,referuserid) values (?,?,?,?)";
			db.execSQL(insql, new Object[] {item, userid, 0, referuserId});
			// LAST_INSERT_ROWID() is per connection, so it must run on the same db that did the
			// insert. The query yields one row per table row, each with the same value, and the
			// first is taken.
			Cursor cur1 = db.rawQuery("select LAST_INSERT_ROWID() from contactItem", null);
			if (cur1.moveToFirst()) {
				retid = cur1.getInt(0);
			}
			cur1.close();
		}
		cursor.close();
		return retid;
	}

	/**
	 * 获取 contactItem
	 * @param id
	 * @return
	 */
	public ContactItem getById(int id) {
		SQLiteDatabase db = fastDao.getWritableDatabase();
		Cursor cursor = db.rawQuery("select " + dbItem + " from contactItem where id = ? limit 1", new String[] {String.valueOf(id)});
		ContactItem item = null;
		if (cursor.moveToFirst()) {
			item = getByCursor(cursor);
		}
		cursor.close();
		return item;
	}

	/**
	 * 获取列表
	 * @param itemid
	 * @return
	 */
	public ContactItem getContacts(String itemid) {
		SQLiteDatabase db = fastDao.getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + dbItem + " from contactItem where id = ?", new String[] { itemid });
		ContactItem item = null;
		if (cursor.moveToFirst()) {
			item = getByCursor(cursor);
			// Only the first page of contacts is attached, and itemid must parse as an int.
			List<Contact> contacts = fastAction.getContactDao().getListByItem(Integer.valueOf(itemid));
			item.setContacts(contacts);
		}
		cursor.close();
		return item;
	}
	
	/**
	 * 按类型获取分组列表：我的团队、商务顾问、会话或其他分组
	 * @param userid
	 * @param type
	 * @return
	 */
	public List<ContactItem> getUserContacts(String userid, int type) {
		String sql = "select " + dbItem + " from contactItem where userid = ? and name = ?";
		String param[] = new String[]{};
		switch (type) {
		case Config.I_ourTeam:
			param = new String[]{userid, Config.S_ourTeam};
			break;
		case Config.I_guWen:
			param = new String[]{userid, Config.S_guWen};
			break;
		case Config.I_chat:
			param = new String[]{userid, Config.S_chat};
			break;
		case Config.I_visit:
			// The visit type loads every group of the user except the three fixed names.
			sql = "select " + dbItem + " from contactItem where userid = ? and name <> ? and name <> ? and name <>?";
			param = new String[] { userid, Config.S_chat, Config.S_ourTeam, Config.S_guWen};
			break;
		}

		List<ContactItem> list = new ArrayList<ContactItem>();
		SQLiteDatabase db = fastDao.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql , param);
		while(cursor.moveToNext()) {
		    int id = cursor.getInt(0);
			ContactItem item = getByCursor(cursor);
			// The our-team group gets up to 100 contacts sorted by username; every other group
			// gets the first page.
			item.setContacts(Config.I_ourTeam == type ? fastAction.getContactDao().getListByItem(id, true):fastAction.getContactDao().getListByItem(id));
			list.add(item);
		}
		cursor.close();
		return list;
	}

    /**
     * 根据 cursor 获取 ContactItem
     * @param cursor
     * @return
     */
	private ContactItem getByCursor(Cursor cursor) {
		ContactItem item = new ContactItem();
		item.setId(cursor.getInt(0));
		item.setName(cursor.getString(1));
		item.setUserid(cursor.getString(2));
		item.setReferUserid(cursor.getString(4));
		return item;
	}
}
