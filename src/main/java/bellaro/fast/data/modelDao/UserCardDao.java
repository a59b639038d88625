/*
 * Keeps business cards in the local usercard table, identified by the card id cardid. New cards go
 * in through addToDb. A single card that is already stored has its editable fields overwritten
 * instead, while batch imports skip existing cards. Reads build a filtered query and hand it to
 * getList, which appends a newest-first order and maps each row with getByCursor. Whether a read
 * filters on the userid or the mainuid column depends on whether the logged-in user is a main
 * account, or on the arguments the caller passes.
 */
package bellaro.fast.data.modelDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bellaro.fast.data.FastYuAction;
import bellaro.fast.model.User;
import bellaro.fast.model.UserCard;

import java.util.ArrayList;
import java.util.List;

public class UserCardDao {

	/**
	 * getByCursor reads columns by their position in this list.
	 */
	private final static String dbItem = "id,name ,mphone ,yixiang ,area ,userid,cardid,mainuid,company,referuid,addtime,phone,forever,fax,email,qq,zhiwei,beizhu";

	/**
	 * getList appends this to every query, so all card lists come back with the newest addtime
	 * first.
	 */
	private final static String orderby = " order by addtime desc";

	private FastYuDao fastDao = null;
	private FastYuAction fastAction;

	public UserCardDao(FastYuAction fastAction) {
		fastDao = FastYuDao.getFastyuDao(fastAction.getContext());
		this.fastAction = fastAction;
	}

	public void add(UserCard card) {
		SQLiteDatabase db = fastDao.getWritableDatabase();
		// Upsert by cardid. An existing card gets only its editable fields replaced; userid,
		// mainuid, referuid and addtime keep their stored values.
		if (isExsits(card.getCardid())) {
			db.execSQL(
					"update usercard set name=?,mphone=?,yixiang=?,area=?,company=?,phone=?,forever=?,fax=?,email=?,qq=?,zhiwei=?,beizhu=? where cardid = ?",
					new Object[] { card.getName(), card.getMphone(),
							card.getYixiang(), card.getArea(),
							card.getCompany(), card.getPhone(),
							card.getForever(), card.getFax(), card.getEmail(),
							card.getQqmsn(), card.getZhiwei(),
							card.getBeizhu(), card.getCardid() });
		} else {
			addToDb(db, card);
		}
	}

	public void del(int cardid) {
		SQLiteDatabase db = fastDao.getWritableDatabase();
		// Ids of zero or below are ignored, and nothing is deleted for them.
		if (cardid > 0) {
			db.execSQL("delete from usercard where cardid = ? ",
					new Object[] { cardid });
		}
	}

	public void add(List<UserCard> cards) {
		SQLiteDatabase db = fastDao.getWritableDatabase();
		boolean exists = false;
		db.beginTransaction();
		for (UserCard card : cards) {
			// The batch only adds cards that are not stored yet; unlike the single add, existing
			// cards are left as they are.
			exists = isExsits(card.getCardid());
			if (exists) {
				continue;
			}
			addToDb(db, card);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * 加载名片
	 * 
	 * @param user
	 * @param forever
	 */
	public List<UserCard> getCards(User user, String forever) {
		String sql;
		String[] tjValues;
		String userid = user.getGonghao();
		// Main accounts see cards whose userid is their gonghao, and other accounts see cards
		// whose mainuid is it. A forever value of "0" means no filter on forever; any other value
		// must match exactly.
		if (this.fastAction.getLoginUser().isMain()) {
			if (forever.equals("0")) {
				sql = "select " + dbItem
						+ " from usercard where userid = ? ";
				tjValues = new String[] { userid };
			} else {
				sql = "select " + dbItem
						+ " from usercard where userid = ? and forever = ?";
				tjValues = new String[] { userid, forever };
			}

		} else {
			if (forever.equals("0")) {
				sql = "select " + dbItem
						+ " from usercard where mainuid = ? ";
				tjValues = new String[] { userid };
			} else {
				sql = "select " + dbItem
						+ " from usercard where mainuid = ? and forever = ?";
				tjValues = new String[] { userid, forever };
			}
		}

		return getList(sql, tjValues);
	}

	/**
	 * 加载附属账号的名片
	 * 
	 * @param userid
	 */
	public List<UserCard> getCardsMore(String userid) {
		String sql = "select " + dbItem + " from usercard where mainuid = ?";
		String[] tjValues = new String[] { userid };
		return getList(sql, tjValues);
	}

	/**
	 * 单条获取
	 * 
	 * @param referuid
	 */
	public UserCard getByReferUid(String referuid) {
		if (referuid == null)
			return null;
		SQLiteDatabase db = fastDao.getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + dbItem
				+ " from usercard where referuid= ? ", new String[] { referuid });
		UserCard card = null;
		if (cursor.moveToFirst()) {
			card = getByCursor(cursor);
		}
		cursor.close();
		return card;
	}

	/**
	 * 高级搜索
	 * 
	 * @param name
	 */
	public List<UserCard> getSearchList(String mainuid, String name) {
		String userItem;
		// A null or empty mainuid searches the logged-in user's own cards by userid; otherwise it
		// searches the cards under that main account.
		if (mainuid == null || mainuid.equals("")) {
			userItem = "userid";
			mainuid = fastAction.getLoginUser().getGonghao();
		} else {
			userItem = "mainuid";
		}
		String sql = "select " + dbItem + " from usercard where " + userItem
				+ " = ? and name like ?";
		// The name is wrapped in % on both sides, so it matches anywhere in the stored name: "li"
		// matches "Oliver".
		String[] tjValues = new String[] { mainuid, "%" + name + "%" };
		return this.getList(sql, tjValues);
	}

	private List<UserCard> getList(String sql, String[] tjValues) {
		List<UserCard> cards = new ArrayList<UserCard>();
		SQLiteDatabase db = fastDao.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql + orderby, tjValues);
		while (cursor.moveToNext()) {
			UserCard card = getByCursor(cursor);
			cards.add(card);
		}
		cursor.close();
		return cards;
	}

	private void addToDb(SQLiteDatabase db, UserCard card) {
		// The column list is explicit, so its order, with referuid before company, need not follow
		// dbItem. belongUid is stored in mainuid and serveAddTime in addtime.
		String sql = "insert into usercard(name ,mphone ,yixiang ,area ,userid,cardid,mainuid,referuid,company,addtime,phone,forever,fax,email,qq,zhiwei,beizhu) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		db.execSQL(
				sql,
				new Object[] { card.getName(), card.getMphone(),
						card.getYixiang(), card.getArea(), card.getUserid(),
						card.getCardid(), card.getBelongUid(),
						card.getReferuid(), card.getCompany(),
						card.getServeAddTime(), card.getPhone(),
						card.getForever(), card.getFax(), card.getEmail(),
						card.getQqmsn(), card.getZhiwei(), card.getBeizhu() });
	}

	private boolean isExsits(int cardid) {
		SQLiteDatabase db = fastDao.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"select id from usercard where cardid = ?  limit 1",
				new String[] { String.valueOf(cardid) });
		boolean ishaving = cursor.moveToFirst();
		cursor.close();
		return ishaving;
	}

	private UserCard getByCursor(Cursor cursor) {
		UserCard card = new UserCard();
		// Positions follow dbItem: 7 is mainuid, read into belongUid; 10 is addtime; 15 is qq,
		// read into qqmsn.
		card.setArea(cursor.getString(4));
		card.setId(cursor.getInt(0));
		card.setMphone(cursor.getString(2));
		card.setName(cursor.getString(1));
		card.setUserid(cursor.getString(5));
		card.setYixiang(cursor.getInt(3));
		card.setCardid(cursor.getInt(6));
		card.setBelongUid(cursor.getString(7));
		card.setCompany(cursor.getString(8));
		card.setReferuid(cursor.getString(9));
		card.setServeAddTime(cursor.getLong(10));
		card.setPhone(cursor.getString(11));
		card.setForever(cursor.getInt(12));
		card.setFax(cursor.getString(13));
		card.setEmail(cursor.getString(14));
		card.setQqmsn(cursor.getString(15));
		card.setZhiwei(cursor.getString(16));
		card.setBeizhu(cursor.getString(17));
		return card;
	}
}
