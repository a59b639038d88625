package bellaro.fast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.data.modelDao.FastYuDao;
import bellaro.fast.web.PollingService;
import bellaro.fast.web.WebManage;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run the app: each test starts on an empty store, with none of the
 * app's shared state left from an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void resetApp() throws Exception {
		FastYuDao.getFastyuDao(RuntimeEnvironment.getApplication()).closeDB();
		setStatic(FastYuActionImpl.class, "serviceAction", null);
		setStatic(FastYuAndrdView.class, "andView", null);
		setStatic(PollingService.class, "pollingService", null);
		PollingService.loginUser = null;
		new WebManage(null).setReqSend(false);
		FastYuAndrdView.setUidNow(null);
		FastYuAndrdView.newMsg.clear();
		FastYuAndrdView.clearCompoment();
		FastYuAndrdView.currentContext = RuntimeEnvironment.getApplication();
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The screen that activity started last, checked to be of the given class. */
	protected static Intent started(Activity from, Class<?> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
		System.out.println(from.getClass().getSimpleName() + " -> " + screen.getSimpleName());
		return next;
	}
}
