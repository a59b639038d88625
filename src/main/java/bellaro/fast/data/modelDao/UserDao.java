/*
 * Saves accounts in the local user table and reads them back as User objects. Before inserting,
 * add deletes the row found under the same username, so saving an account again replaces its row
 * instead of adding another. The new row gets a higher id, and getList uses that to return the
 * latest saved accounts first. Smaller setters change dataV or the login state of a stored row in
 * place.
 */
package bellaro.fast.data.modelDao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bellaro.fast.data.FastYuAction;
import bellaro.fast.model.User;
import bellaro.fast.web.PollingService;

import java.util.ArrayList;
import java.util.List;

public class UserDao {

	/**
	 * getByRs reads columns by their position in this list.
	 */
	private final static String sel_sql = "id,defaultLogin,fangBother,logo,msgShake,msgSound,password,username,visitShake,visitSound,nickname,lastssid,gonghao,dataV,ismain,logintime,loginstate";

	private FastYuDao fastDao = null;

	public UserDao(Context context) {
		fastDao = FastYuDao.getSingleDao(context);
	}

	public UserDao(FastYuAction fastAction) {
		fastDao = FastYuDao.getFastyuDao(fastAction.getContext());
	}

	public void closeDao() {
		fastDao.close();
	}

	public void add(final User user) {
		SQLiteDatabase db = fastDao.getWritableDatabase();
		// The user's userid is stored in the username column, so it is also the key used to find a
		// previous row. Deleting and reinserting gives the account a new, higher id, which moves
		// it to the front of getList.
		User existing = getByUsername(user.getUserid());
		if (existing != null) {
			db.execSQL("delete from user where id = ?",
					new Object[] { existing.getId() });
		}
		String sql = "insert into user(defaultLogin,fangBother,logo,msgShake,msgSound,password,username,visitShake,visitSound,nickname,lastssid,gonghao,dataV,ismain,logintime,loginstate) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// isMain is stored as 1 or 0, and getByRs turns it back into a boolean.
		db.execSQL(sql, new Object[] { user.getDefaultLogin(),
				user.getFangBother(), user.getLogo(), user.getMsgShake(),
				user.getMsgSound(), user.getPassword(), user.getUserid(),
				user.getVisitShake(), user.getVisitSound(),
				user.getNickname(), user.getLastSsid(), user.getGonghao(),
				user.getDataV(), user.isMain() ? 1 : 0,
				user.getLastLoginTime(), user.getLoginState() });
	}

	public void delete(String username) {
		fastDao.getWritableDatabase().execSQL(
				"delete from user where username = ?",
				new Object[] { username });
	}

	/**
	 * 根据用户名获取用户
	 * 
	 * @param username
	 */
	public User getByUsername(String username) {
		if (username == null)
			return null;
		SQLiteDatabase db = fastDao.getReadableDatabase();
		String sql = "select " + sel_sql
				+ " from user where username = ? limit 1";
		Cursor cursor = db.rawQuery(sql, new String[] { username });
		User user = null;
		if (cursor.moveToFirst()) {
			user = this.getByRs(cursor);
		}
		cursor.close();
		return user;
	}

	public void setDataV(String dataV, String username) {
		fastDao.getWritableDatabase().execSQL(
				"update user set dataV = ? where username = ?",
				new String[] { dataV, username });
	}

	public void setLoginState() {
		// Both the state and the username come from PollingService's current login user, not from
		// arguments, so that user must be set before this call.
		fastDao.getWritableDatabase().execSQL(
				"update user set loginstate = ? where username = ?",
				new String[] {
						String.valueOf(PollingService.getLoginUser()
								.getLoginState()),
						PollingService.getLoginUser().getUserid() });
	}

	public List<User> getList() {
		List<User> list = new ArrayList<User>();
		SQLiteDatabase db = fastDao.getReadableDatabase();
		StringBuffer sql = new StringBuffer("select ");
		// Returns at most ten rows, the most recently saved account first.
		sql.append(sel_sql).append(" from user order by id desc limit 10");
		Cursor rs = db.rawQuery(sql.toString(), null);
		User user = null;
		while (rs.moveToNext()) {
			user = getByRs(rs);
			list.add(user);
		}
		rs.close();
		return list;
	}

	public User getByRs(Cursor rs) {
		User user = new User();
		user.setId(rs.getInt(0));
		user.setDefaultLogin(rs.getInt(1));
		user.setFangBother(rs.getInt(2));
		user.setLogo(rs.getString(3));
		user.setMsgShake(rs.getInt(4));
		user.setMsgSound(rs.getInt(5));
		user.setPassword(rs.getString(6));
		// The username column is read back into userid, mirroring how add stores it.
		user.setUserid(rs.getString(7));
		user.setVisitShake(rs.getInt(8));
		user.setVisitSound(rs.getInt(9));
		user.setNickname(rs.getString(10));
		user.setLastSsid(rs.getString(11));
		user.setGonghao(rs.getString(12));
		user.setDataV(rs.getString(13));
		// Only a stored 1 reads as a main account; any other value reads as not main.
		user.setMain(rs.getInt(14) == 1 ? true : false);
		user.setLastLoginTime(rs.getLong(15));
		user.setLoginState(rs.getInt(16));
		return user;
	}

}
