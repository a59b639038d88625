/*
 * Stores and reads rows of the userthing table through the shared FastYuDao helper taken from the
 * action's context. add writes a batch inside one transaction and skips records that already
 * exist. Word-type records count as existing when content and type match, and file-type records
 * when tid and type match; records of any other type are always inserted. getList reads one user's
 * rows of one type, delete removes a user's word and file rows, and getNextWordXuehao returns the
 * user's word-row count plus one.
 */
package bellaro.fast.data.modelDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bellaro.fast.data.FastYuAction;
import bellaro.fast.model.UserThing;
import bellaro.fast.util.Config;

import java.util.ArrayList;
import java.util.List;

public class UserThingDao {
	
	private FastYuDao fastDao = null;
	
	public UserThingDao(FastYuAction fastYuAction){
		fastDao = FastYuDao.getFastyuDao(fastYuAction.getContext());
	}
	
	/**
	 * The existence queries run on the same connection inside the open transaction, so they also
	 * see rows inserted earlier in this same call; a repeated word in one list is stored once.
	 */
	public void add(List<UserThing> things){
		SQLiteDatabase db = fastDao.getWritableDatabase();
		db.beginTransaction();
		for (UserThing thing : things) {
			boolean exists = false;
			// The word check does not filter by userid, so a content already stored for any user
			// is skipped.
			if(thing.getType() == Config.user_wordType){
				String selSql = "select id from userthing where content = ? and type = ?";
				Cursor cursor = db.rawQuery(selSql, new String[]{thing.getContent(),String.valueOf(Config.user_wordType)});
				exists = cursor.moveToFirst();
				cursor.close();
				if(exists)
					continue;
			}else if(thing.getType() == Config.user_FileType){
				String selSql = "select id from userthing where tid = ? and type = ?";
				Cursor cursor = db.rawQuery(selSql, new String[]{String.valueOf(thing.getTid()),String.valueOf(Config.user_FileType)});
				exists = cursor.moveToFirst();
				cursor.close();
				if(exists)
					continue;
			}
			
			String sql = "insert into userthing (tid ,name ,content,url ,type ,userid,size) values (?,?,?,?,?,?,?)";
			db.execSQL(sql, new Object[]{thing.getTid(),thing.getName(),thing.getContent(),thing.getUrl(),thing.getType(),thing.getUserid(),thing.getSize()});
		}
		// Marking success before endTransaction makes it commit; without this call endTransaction
		// rolls the whole batch back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}	
	
	/**
	 * Cursor indexes follow the select column order; userid is not selected and is copied from the
	 * argument instead.
	 */
	public List<UserThing> getList(int type,String userid){
		List<UserThing> list = new ArrayList<UserThing>();
		SQLiteDatabase db = fastDao.getReadableDatabase();
		Cursor cursor = db.rawQuery("select id,tid,name,content,url,type,size from userthing where type =? and userid = ?", new String[]{String.valueOf(type),userid});
		while (cursor.moveToNext()) {
			UserThing thing = new UserThing();
			thing.setId(cursor.getInt(0));
			thing.setTid(cursor.getInt(1));
			thing.setName(cursor.getString(2));
			thing.setContent(cursor.getString(3));
			thing.setUrl(cursor.getString(4));
			thing.setType(cursor.getInt(5));
			thing.setSize(cursor.getString(6));
			thing.setUserid(userid);
			list.add(thing);
		}
		cursor.close();
		return list;
	}
	
	public void delete(String usergonghao){
		fastDao.getWritableDatabase().execSQL("delete from userthing where (type = ? or type = ?) and userid = ?",new Object[]{String.valueOf(Config.user_wordType),String.valueOf(Config.user_FileType),usergonghao});
	}
	
	/**
	 * Example: a user with 3 word rows gets 4, and a user with none gets 1.
	 */
	public int getNextWordXuehao(String userid){
		int count = 0;
		SQLiteDatabase db = fastDao.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from  userthing where type = ? and userid = ?", new String[]{String.valueOf(Config.user_wordType),userid});
		while (cursor.moveToFirst()) {
			count = cursor.getInt(0);
			break;
		}
		cursor.close();
		return count+1;
	}
	
	
	
}
