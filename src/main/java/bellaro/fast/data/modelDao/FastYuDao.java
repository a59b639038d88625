/*
 * Owns the app's SQLite file as a SQLiteOpenHelper. It creates the contact, contactItem, usercard,
 * message, user and userthing tables, adds missing usercard columns on upgrade, and hands out
 * cached read and write connections. getFastyuDao keeps one shared instance that the DAOs use,
 * while getSingleDao builds an uncached one. closeDB closes both connections and clears the shared
 * instance, so the next getFastyuDao call builds a new helper.
 */
package bellaro.fast.data.modelDao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import bellaro.fast.util.Config;

import java.util.Arrays;
import java.util.List;

public class FastYuDao extends SQLiteOpenHelper {
	/**
	 * The shared instance, created with the first non-null context passed to getFastyuDao.
	 */
	private static FastYuDao fastyuDao = null;

	private SQLiteDatabase readDb = null;
	private SQLiteDatabase writeDb = null;

	private FastYuDao(Context context) {
		super(context, Config.dbName, null, Config.dbVersion);
	}

	private FastYuDao(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * A null context is reported by printing the exception, and the method returns null instead of
	 * throwing.
	 */
	public static FastYuDao getFastyuDao(Context context) {

		try {
			if (context == null) {
				throw new Exception("nullllll");
			}
			if (fastyuDao == null) {
				fastyuDao = new FastYuDao(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return fastyuDao;
	}

	/**
	 * Each call builds a new helper on the same database name and version, separate from the
	 * shared instance and its cached connections.
	 */
	public static FastYuDao getSingleDao(Context context) {

		return new FastYuDao(context);
	}

	public void closeDB() {
		if (readDb != null) {
			readDb.close();
		}
		if (writeDb != null) {
			writeDb.close();
		}
		readDb = null;
		writeDb = null;
		// Clearing the static field makes the next getFastyuDao create a fresh helper instead of
		// returning this closed one.
		fastyuDao = null;
		this.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e("database", "create");
		// contact.itemid holds a contactItem id, as the joins in ContactDao assume; no foreign key
		// is declared.
		db.execSQL("create table if not exists contact(id integer primary key autoincrement,"
				+ "username text,uid text,address text,ip text,lastMsg text,"
				+ "finalTime integer,itemid  integer,noReadNum integer,"
				+ "logo text,online integer,addtime integer,islooked integer,userid text);");

		db.execSQL("create table if not exists contactItem(id integer primary key autoincrement,"
				+ "name text,userid text,count integer,referuserid text);");
		
		db.execSQL("create table if not exists usercard(id integer primary key autoincrement,"
				+ "cardid integer,name text,mphone text,yixiang integer,area text,userid text,mainuid text," +
				"company text,referuid text,addtime integer,phone varcher(30),forever varcher(30),fax varcher(30)," +
				"email varcher(30),qq varcher(30),zhiwei varcher(30),beizhu varcher(30));");

		db.execSQL("create table if not exists message(id integer primary key autoincrement,"
				+ "sendid text,userid text,mid integer,"
				+ "uid text,fromuid text, msg text,"
				+ "receivetime integer,status integer,showdiy integer);");

		db.execSQL("create table if not exists user(id integer primary key autoincrement,"
				+ "username text,nickname text,password text,logo text,"
				+ "defaultLogin integer,fangBother integer,msgSound integer,"
				+ "msgShake integer,visitSound integer,visitShake integer,"
				+ "lastssid text,gonghao text,dataV text,ismain integer,"
				+ "logintime integer,loginstate integer);");

		db.execSQL("create table if not exists userthing(id integer primary key autoincrement,"
				+ "tid integer,name text,content text,url text,size text,"
				+ "type integer,userid text);");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Adds whichever of the seven usercard columns the table lacks; oldVersion and newVersion
		// are only logged.
		Log.e("db", "update=" + oldVersion + "---" + newVersion);
		// limit 0 returns no rows, but the cursor still reports every column name.
		Cursor c = db.rawQuery("select * from usercard limit 0", null);
		List<String> has = Arrays.asList(c.getColumnNames());
		c.close();
		if (!has.contains("phone")) db.execSQL("alter table usercard add column phone varchar(30)");
		if (!has.contains("forever")) db.execSQL("alter table usercard add column forever varchar(30)");
		if (!has.contains("fax")) db.execSQL("alter table usercard add column fax varchar(30)");
		if (!has.contains("email")) db.execSQL("alter table usercard add column email varchar(30)");
		if (!has.contains("qq")) db.execSQL("alter table usercard add column qq varchar(30)");
		if (!has.contains("zhiwei")) db.execSQL("alter table usercard add column zhiwei varchar(30)");
		if (!has.contains("beizhu")) db.execSQL("alter table usercard add column beizhu varchar(30)");
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		// Reopens the connection when the cached one was closed elsewhere; otherwise reuses it.
		if (readDb == null || !readDb.isOpen()) {
			readDb = super.getReadableDatabase();
		}
		return readDb;
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		if (writeDb == null || !writeDb.isOpen()) {
			writeDb = getWDb();
		}
		return writeDb;
	}

	/**
	 * Synchronized on this helper, so concurrent first calls open the writable database one at a
	 * time.
	 */
	private synchronized SQLiteDatabase getWDb() {
		return super.getWritableDatabase();
	}
}
