package bellaro.fast.fastyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import bellaro.fast.AppTest;
import bellaro.fast.TestServer;
import bellaro.fast.web.PollingService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class LoginTest extends AppTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Test
	public void rightPasswordOpensMainAndStoresTheAccount() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.login_uid.setText("boss");
		login.login_password.setText("boss123");
		tap(login.login_active);
		Intent main = null;
		for (int i = 0; i < 100 && main == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			main = shadowOf(login).getNextStartedActivity();
		}
		assertNotNull(main);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("10001", PollingService.getLoginUser().getGonghao());
	}

	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}
}
