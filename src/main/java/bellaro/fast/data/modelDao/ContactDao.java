/*
 * Stores and reads rows of the contact table through the shared FastYuDao helper, scoping many
 * queries to the user from FastYuAction.getLoginUser(). add upserts a batch in one transaction and
 * reports which contacts are new or recently revisited. The getList and getBySql helpers turn
 * query results into Contact objects through getByRs, which relies on a fixed column order.
 * Display names come from the user card with the same uid when one exists, falling back to the
 * stored username. The islooked flag and the referuserid of the owning contactItem together decide
 * which contacts count as unread visitors.
 */
package bellaro.fast.data.modelDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bellaro.fast.data.FastYuAction;
import bellaro.fast.model.Contact;
import bellaro.fast.model.UserCard;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactDao {
	private FastYuAction fastAtion;
	private FastYuDao fastDao = null;

	public ContactDao(FastYuAction fastyu) {
		this.fastAtion = fastyu;
		this.fastDao = FastYuDao.getFastyuDao(fastyu.getContext());
	}

    /**
     * 添加contact
     * @return 新增或距上次访问超过间隔的contact
     */
	public List<Contact> add(List<Contact> contacts) {
		SQLiteDatabase db = fastDao.getWritableDatabase();
		Cursor cursor = null;
		db.beginTransaction();
        List<Contact> newContacts = new ArrayList<Contact>();
		// Each contact is matched on uid and itemid only. A match is updated in place; anything
		// else is inserted with the login user's userid.
		for(Contact contact : contacts) {
			cursor = db.rawQuery("select id,finalTime from contact where uid = ? and itemid = ? limit 1", new String[]{contact.getUid(), String.valueOf(contact.getItemid())});
			if (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				long finalTime = cursor.getLong(1);
				// A matched contact is reported back only when its incoming finalTime exceeds the
				// stored one by more than 480000. For example, stored 1000000 and incoming 1500000
				// differ by 500000, so the contact is returned.
				if (contact.getFinalTime() - finalTime > 480000L) {
					newContacts.add(contact);
				}
				// Only username, address, ip and finalTime are refreshed here; lastMsg, noReadNum,
				// logo, online and islooked keep their stored values.
				String upsql = "update contact set username=?,address=?,ip=?,finalTime=? where id=?";
				db.execSQL(upsql,
						new Object[] { contact.getUsername(),
								contact.getAddress(), contact.getIp(), contact.getFinalTime(), id});
				// Copies the row id onto the caller's object so later calls such as getById or
				// delete can use it.
				contact.setId(cursor.getInt(0));
                cursor.close();
			} else {
                newContacts.add(contact);
                String sql =
                        "insert into contact(username,address,ip,lastMsg,finalTime,itemid,noReadNum,uid,logo,online,addtime,islooked,userid) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
                // finalTime is bound as text, and the column's integer affinity stores it as a
                // number again. addtime is set to the current time and islooked to 1 or 0.
                String time = String.valueOf(contact.getFinalTime());
                db.execSQL(
                        sql,
                        new Object[] { contact.getUsername(),
                                contact.getAddress(), contact.getIp(), contact.getLastMsg(),
                                time, contact.getItemid(), contact.getNoReadNum(),
                                contact.getUid(), contact.getLogo(), contact.getOnline(), FastYuUtil.getNowTime(), contact.isLooked()?1:0, fastAtion.getLoginUser().getUserid()});
            }
			cursor.close();
		}
		// Every update and insert of the batch commits together at endTransaction.
		db.setTransactionSuccessful();
		db.endTransaction();
		return newContacts;
	}

    /**
     * 判断contact是否存在
     * @param contact
     * @return contact的id，不存在时为-1
     */
    public int isExists(Contact contact) {
        // -1 marks absence, since autoincrement ids start at 1.
        int id = -1;
        SQLiteDatabase db = fastDao.getReadableDatabase();
        Cursor cursor = db.rawQuery("select id from contact where uid = ? and itemid = ? limit 1", new String[] {contact.getUid(), String.valueOf(contact.getItemid())});
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

	public String getLogo(String uid) {
		return getItemVal("logo", uid);
	}

	public String getName(String uid) {
	    // A user card whose referUid equals this uid overrides the stored username, matching what
	    // getByRs does for loaded contacts.
	    UserCard userCard = fastAtion.getUserCardDao().getByReferUid(uid);
	    if (userCard != null) {
	        return userCard.getName();
        }
		return getItemVal("username", uid);
	}

	public String getItemVal(String item, String uid) {
		// item is spliced in as the column name. Rows are limited to the login user's userid, and
		// the first row's value is returned, or null when no row matches.
		String sql = new String("select " + item + " from contact where uid = ? and userid = ?");
		SQLiteDatabase db = fastDao.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { uid, fastAtion.getLoginUser().getUserid()});
		String ret = null;
		if (cursor.moveToFirst()) {
			ret = cursor.getString(0);
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * itemid is given as a string. There is no userid filter, and the first match or null is
	 * returned.
	 */
	public Contact getContactByUid(String uid, String itemid){
		List<Contact> contacts = getList("select "
				+ "id,username,address,ip,lastMsg,finalTime,itemid,noReadNum,logo,uid,online,addtime,islooked,userid"
				+ " from contact where uid = ? " +
				"and itemid = ?", new String[]{uid,itemid});
		
		return contacts != null && !contacts.isEmpty() ? contacts.get(0) : null;
	}
	public void delete(int id) {
		SQLiteDatabase db = fastDao.getWritableDatabase();
		StringBuffer sql = new StringBuffer("delete from contact where id = ")
				.append(id);
		db.execSQL(sql.toString());
	}
	
	public Contact getByUid(String uid){
		return getByItem("uid", uid);
	}
	
	public Contact getById(String id){
		return getByItem("id", id);
	}
	
	private Contact getByItem(String item, String ItemVal){
		// The column order here must match the indices read in getByRs. item names the column to
		// match, and the result is null when no row of the login user matches.
		String sql = new StringBuffer("select ")
		.append("id,username,address,ip,lastMsg,finalTime,itemid,noReadNum,logo,uid,online,addtime,islooked,userid")
		.append(" from contact where " + item + " = ? and userid = ? limit 1").toString();
		return getBySql(sql, new String[]{ItemVal, fastAtion.getLoginUser().getUserid()});
	}
	
	public void updateOnLineState(Map<String, Integer> uidlineMap){
		
		// An empty map returns before any transaction is opened.
		if(uidlineMap.size() < 1){
			return;
		}
		Iterator<Map.Entry<String, Integer>> it = uidlineMap.entrySet().iterator();
		
		SQLiteDatabase db = fastDao.getWritableDatabase();
		db.beginTransaction();
		while(it.hasNext()){
			Map.Entry<String, Integer> entTry = it.next();
			// Entries with a null uid are skipped rather than bound into the query.
			if(entTry.getKey() == null){
				continue;
			}
			updateOnLineStateChild(db, entTry.getKey(),entTry.getValue());
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public void setLooked(String uid, String itemid){
	    SQLiteDatabase db = fastDao.getWritableDatabase();
	    StringBuffer sql = new StringBuffer("update contact set islooked = 1 where uid =?")
	    .append(" and itemid = ?");
	    // Matches uid and itemid across all users, with no userid filter.
	    db.execSQL(sql.toString(), new String[] { uid, itemid});
    }

    public void setAllLooked() {
        SQLiteDatabase db = fastDao.getWritableDatabase();
        // Marks only the login user's contacts whose contactItem has a referuserid other than
        // 'none', the same set getVisitTotalNum counts. Groups created through the two-argument
        // ContactItemDao.getItemId carry 'none' and are left alone.
        db.execSQL("update contact set islooked = 1 WHERE id in (SELECT C.id from contact C join contactItem I on C.itemid = I.id and I.referuserid <> 'none' where C.userid = ?)", new String[] { fastAtion.getLoginUser().getUserid() });
    }

	
	public void updateOnLineStateChild(SQLiteDatabase db, String uid,Integer val){
		// Every contact row with this uid is updated, whatever its itemid or userid. The caller
		// owns the transaction.
		db.execSQL("update contact set online =? where uid =?", new String[] { String.valueOf(val), uid });
		return;
	}
	 
	
	public List<Contact> getByIds(List<Integer> ids) {
		String sql = new StringBuffer("select ")
		.append("id,username,address,ip,lastMsg,finalTime,itemid,noReadNum,logo,uid,online,addtime,islooked,userid")
		.append(" from contact where id in (").append(FastYuUtil.join(",", ids.toArray())).append(")").toString();
		return getList(sql, null);
	}
	
	private Contact getBySql(String sql, String[] parsms){
		Contact contact = null;
		SQLiteDatabase db = fastDao.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, parsms);
		if(cursor.moveToNext()) {
			contact = getByRs(cursor);
		}
		cursor.close();
		return contact;
	}
	
	public List<Contact> getListByItem(int id){
	    // Defaults to the first page of Config.contactLimitCount rows.
	    return getListByItem(id, 1, Config.contactLimitCount);
	}
	
	public List<Contact> getListByItem(int id, boolean all){
		// Returns at most the first 100 rows of the group, sorted by username.
		return getList("select "
				+ "id,username,address,ip,lastMsg,finalTime,itemid,noReadNum,logo,uid,online,addtime,islooked,userid"
				+ " from contact where itemid = ? order by username asc limit ?,?", new String[] { String.valueOf(id), String.valueOf(0), String.valueOf(100) });
	}
	
	public List<Contact> getListByItem(int id, int page){
	    return getListByItem(id, page, Config.contactLimitCount);
	}
	
	public List<Contact> getListByItemAll(int id, int page){
		// Returns every row of the group with no limit, newest finalTime first.
		return getList("select "
				+ "id,username,address,ip,lastMsg,finalTime,itemid,noReadNum,logo,uid,online,addtime,islooked,userid"
				+ " from contact where itemid = ? order by finalTime desc " , new String[] { String.valueOf(id) });
	}
	
	public List<Contact> getListByItem(int id, int page, int limit){
		// The offset is (page - 1) * limit, so page is 1-based. For example, page 3 with limit 20
		// skips 40 rows and returns rows 41 to 60, sorted by uid as text.
		return getList("select "
                + "id,username,address,ip,lastMsg,finalTime,itemid,noReadNum,logo,uid,online,addtime,islooked,userid"
                + " from contact where itemid = ? order by uid asc limit ?,?", new String[] { String.valueOf(id), String.valueOf((page - 1) * limit), String.valueOf(limit) });
	}
	
	private List<Contact> getList(String sql, String[] params){
		SQLiteDatabase db = fastDao.getReadableDatabase();
		List<Contact> list = new ArrayList<Contact>();
		// params may be null, as it is from getByIds. An empty result gives an empty list, never
		// null.
		Cursor cursor = db.rawQuery(sql, params);
		while (cursor.moveToNext()) {
			Contact contact = getByRs(cursor);
			list.add(contact);
		}
		cursor.close();
		return list;
	}
	
	private Contact getByRs(Cursor cursor){
		Contact contact = new Contact();
		// The indices follow the select list shared by every caller: id, username, address, ip,
		// lastMsg, finalTime, itemid, noReadNum, logo, uid, online, addtime, islooked, userid.
		int rid = cursor.getInt(0);
		contact.setUid(cursor.getString(9));
		UserCard card = fastAtion.getUserCardDao().getByReferUid(contact.getUid());
		if (card != null) {
		    contact.setUsername(card.getName());
        } else {
            contact.setUsername(cursor.getString(1));
        }
		contact.setAddress(cursor.getString(2));
		contact.setIp(cursor.getString(3));
		contact.setLastMsg(cursor.getString(4));
		contact.setFinalTime(cursor.getLong(5));
		contact.setId(rid);
		contact.setItemid(cursor.getInt(6));
		contact.setNoReadNum(cursor.getInt(7));
		contact.setLogo(cursor.getString(8));
		contact.setOnline(cursor.getInt(10));
		contact.setAddtime(cursor.getLong(11));
		contact.setLooked(cursor.getInt(12)==1?true:false);
		contact.setUserid(cursor.getString(13));
		try {
			// A numeric uid above Config.gp_sys_uidlmt is always shown online, whatever the stored
			// flag. A uid that does not parse as a long, null included, throws
			// NumberFormatException; the exception is printed and the stored online value is kept.
			if(Long.valueOf(contact.getUid()) > Config.gp_sys_uidlmt){
				contact.setOnline(1);
			}
		} catch (Exception e) {
		  e.printStackTrace();
		}
		return contact;
	}
	
	public int getVisitTotalNum() {
	    int total = 0;
	    // Counts the login user's unlooked contacts in groups whose referuserid is not 'none' and
	    // whose finalTime lies within Config.visitorNewTime of the current time, which is inlined
	    // as a literal. For example, now 5000, visitorNewTime 1000 and finalTime 4500 give 500 <
	    // 1000, so the row counts.
	    Cursor cur = fastDao.getReadableDatabase().rawQuery("select count(C.id) from contact C  JOIN contactItem I on C.itemid = I.id and I.referuserid <> 'none'  where C.islooked = 0 and ("+String.valueOf(FastYuUtil.getNowTime())+" - C.finalTime< "+String.valueOf(Config.visitorNewTime)+") and C.userid = ?", new String[]{fastAtion.getLoginUser().getUserid()});
	    if (cur.moveToFirst()) {
	        total = cur.getInt(0);
	    }
	    cur.close();
	    return total;
	}

}
