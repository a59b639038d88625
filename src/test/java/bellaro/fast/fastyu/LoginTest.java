/*
 * Exercises the Login screen and the launcher's login with a stored account, against the test
 * server. Tests type into the screen's fields and press its button with a synthetic touch. They
 * then wait on the started intent, the stored `User` row or `PollingService`'s login user, because
 * the login request runs off the main thread. Several tests idle the main looper for five seconds
 * so the polling alarm gets set, then poll once to see server data arrive. `logIn` and `tap` are
 * shared with other tests.
 */
package bellaro.fast.fastyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bellaro.fast.AppTest;
import bellaro.fast.TestServer;
import bellaro.fast.data.modelDao.UserDao;
import bellaro.fast.model.User;
import bellaro.fast.web.PollingService;
import bellaro.fast.web.PollingTest;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 (log in), 4 (saved accounts) and 5 (direct login of the stored account). */
public class LoginTest extends AppTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Test
	public void rightPasswordOpensMainStoresTheAccountAndStartsPolling() throws Exception {
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.login_uid.setText("boss");
		login.login_password.setText("boss123");
		tap(login.login_active);
		// `waitFor` is used to wait until the screen has started its next activity and to return
		// that intent.
		Intent main = PollingTest.waitFor(() -> shadowOf(login).getNextStartedActivity());
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		User stored = new UserDao(login).getByUsername("boss");
		assertEquals("10001", stored.getGonghao());
		// A successful login stores the account with login state 1 and the work number the server
		// returned.
		assertEquals(1, stored.getLoginState());
		// Five idle seconds let the main looper run the step that schedules the polling alarm.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		PollingTest.waitFor(() -> PollingTest.alarm());
		// the login's request thread ends
		PollingTest.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.toString(s).contains("doPolling")));
		// After one poll reaches the server, the login user's data version no longer reads "0".
		PollingTest.poll();
		PollingTest.waitFor(() -> !"0".equals(PollingService.getLoginUser().getDataV()));
	}

	@Test
	public void emptyFieldsShowTheirTipsAndAWrongPasswordTheServersText() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		tap(login.login_active);
		// The username is checked before the password, and both tips appear in the screen's own
		// `toastView` rather than as a system toast.
		assertEquals("用户名不能为空！", tip(login));
		login.login_uid.setText("boss");
		tap(login.login_active);
		assertEquals("密码不能为空！", tip(login));
		login.login_password.setText("boss124");
		tap(login.login_active);
		// The wrong-password text comes back from the server and is shown as a system toast, and
		// no screen is started.
		PollingTest.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void storedAccountsAreOfferedPickedAndDeleted() {
		UserDao users = new UserDao(RuntimeEnvironment.getApplication());
		users.add(user("staff", "token-s"));
		users.add(user("boss", "token-b"));
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// With two stored accounts, the one added last fills the fields, together with its stored
		// password.
		assertEquals("boss", login.login_uid.getText().toString());
		assertEquals("token-b", login.login_password.getText().toString());
		tap(login.login_uid_up);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, login.login_layout.getVisibility());
		// The account list holds one row per stored account, newest first: child 0 is boss and
		// child 1 is staff.
		assertEquals(2, login.login_layout.getChildCount());
		// Picking a row copies its account into the fields and hides the list.
		tap(login.login_layout.getChildAt(1));
		assertEquals("staff", login.login_uid.getText().toString());
		assertEquals("token-s", login.login_password.getText().toString());
		assertEquals(View.GONE, login.login_layout.getVisibility());
		((ViewGroup) login.login_layout.getChildAt(0)).getChildAt(2).performClick();
		assertNull(users.getByUsername("boss"));
		assertEquals(1, login.login_layout.getChildCount());
		assertEquals("staff", ((TextView) ((ViewGroup) login.login_layout.getChildAt(0)).getChildAt(1)).getText());
	}

	@Test
	public void theStoredAccountConnectsAtStartWithoutTyping() throws Exception {
		logIn("boss", "boss123");
		// A new session id after the restart shows that the stored account really logged in again
		// rather than reusing the old session.
		String before = PollingService.getLoginUser().getLastSsid();
		resetApp();
		launch();
		PollingTest.waitFor(() -> PollingService.getLoginUser().getLoginState() == 1);
		assertNotEquals(before, PollingService.getLoginUser().getLastSsid());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		PollingTest.waitFor(() -> PollingTest.alarm());
	}

	@Test
	public void aStoredPasswordTheServerRefusesIsShownInTheNetworkBar() throws Exception {
		User user = user("boss", "expired-token");
		user.setLoginState(1);
		new UserDao(RuntimeEnvironment.getApplication()).add(user);
		launch();
		// The stored password is refused at startup, and the login user's state becomes -200088.
		PollingTest.waitFor(() -> PollingService.getLoginUser().getLoginState() == -200088);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		PollingTest.waitFor(() -> PollingTest.alarm());
		PollingTest.poll();
		// The refusal is shown in the network bar only after a poll has run.
		PollingTest.waitFor(() -> "密码错误，请重新登录".equals(PollingTest.networkTip()));
	}

	/** A later launch from the launcher, for the stored account: EnterPage opens the main screen. */
	private static void launch() {
		// Marks the first launch as done so that `EnterPage` skips the intro gallery and chooses
		// between Login and the main screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("bellaroConfig", 0).edit().putString("firstlogin", "1").commit();
		EnterPage enter = Robolectric.buildActivity(EnterPage.class).setup().get();
		// `EnterPage` starts its next screen after a delay, so 500 ms of main-looper time pass
		// before the started intent is read.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Robolectric.buildActivity(MainActivity.class, started(enter, MainActivity.class)).setup();
	}

	/** Logs in through the Login screen's own button and opens the main screen it starts. */
	public static MainActivity logIn(String uid, String password) throws Exception {
		// Returns the `MainActivity` built from the intent Login starts, so callers begin on the
		// main screen of a logged-in account.
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.login_uid.setText(uid);
		login.login_password.setText(password);
		tap(login.login_active);
		Intent main = PollingTest.waitFor(() -> shadowOf(login).getNextStartedActivity());
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	private static String tip(Login login) {
		assertEquals(View.VISIBLE, login.findViewById(R.id.toastView).getVisibility());
		return ((TextView) login.findViewById(R.id.toastText)).getText().toString();
	}

	private static User user(String name, String password) {
		User user = new User();
		user.setUserid(name);
		user.setPassword(password);
		user.setLogo("");
		return user;
	}

	static void tap(View v) {
		// Sends a down and an up touch event at (0,0), so the view's touch handling runs as it
		// would for a finger, not only its click listener.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}
}
