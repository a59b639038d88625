package bellaro.fast.data.modelDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FastYuDaoTest {

	@Test
	public void createsEveryTableTheDaosUseAndSharesOneHelper() {
		FastYuDao dao = FastYuDao.getFastyuDao(RuntimeEnvironment.getApplication());
		assertSame(dao, FastYuDao.getFastyuDao(RuntimeEnvironment.getApplication()));
		SQLiteDatabase db = dao.getWritableDatabase();
		Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name in"
				+ " ('contact','contactItem','usercard','message','user','userthing')", null);
		assertEquals(6, c.getCount());
		c.close();
		// the card columns that older stores get from onUpgrade are there on a fresh install
		db.execSQL("insert into usercard(cardid,name,qq,beizhu,forever) values(1,'a','2','3','1')");
		dao.onUpgrade(db, 5, 6); // a later schema version opens such a store
		dao.closeDB();
		assertEquals(null, FastYuDao.getFastyuDao(null));
	}
}
