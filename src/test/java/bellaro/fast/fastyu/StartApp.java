/*
 * Runs the launcher `EnterPage` under Robolectric and follows each screen it starts. With no
 * `firstlogin` preference it goes to the intro gallery, whose start button leads to Login. With
 * `firstlogin` set to "1", the choice between the main screen and Login depends on the stored
 * account and its login state. Each `EnterPage` is given 500 ms of main-looper time so its delayed
 * start happens before `started` reads the intent.
 */
package bellaro.fast.fastyu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import bellaro.fast.AppTest;
import bellaro.fast.model.User;
import bellaro.fast.data.modelDao.UserDao;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 1, and the README's start command: the launcher EnterPage under Robolectric, printing each
 * screen it reaches.
 */
public class StartApp extends AppTest {

	@Test
	public void firstLaunchShowsTheIntroThenLogin() {
		EnterPage enter = Robolectric.buildActivity(EnterPage.class).setup().get();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Intent intro = started(enter, GralleryShow.class);
		// The gallery is told through its `nextpage` extra which screen to start once the intro
		// ends.
		assertEquals("Login", intro.getStringExtra("nextpage"));

		GralleryShow gallery = Robolectric.buildActivity(GralleryShow.class, intro).setup().get();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewpager);
		// Moves to page 2, and the last child the pager holds is the page with the start button.
		pager.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		View last = pager.getChildAt(pager.getChildCount() - 1);
		last.findViewById(R.id.start).performClick();
		Robolectric.buildActivity(Login.class, started(gallery, Login.class)).setup();
	}

	@Test
	public void laterLaunchesOpenMainForAStoredAccountElseLogin() {
		getSharedPreferences().edit().putString("firstlogin", "1").commit();
		EnterPage enter = Robolectric.buildActivity(EnterPage.class).setup().get();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// With no stored account a later launch goes to Login.
		started(enter, Login.class);

		User user = new User();
		user.setUserid("boss");
		user.setGonghao("10001");
		// A stored account with login state 0 sends `EnterPage` to the main screen.
		user.setLoginState(0);
		new UserDao(enter).add(user);
		enter = Robolectric.buildActivity(EnterPage.class).setup().get();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		started(enter, MainActivity.class);

		// The same account stored with login state -200090 sends `EnterPage` back to Login.
		user.setLoginState(-200090);
		new UserDao(enter).add(user);
		enter = Robolectric.buildActivity(EnterPage.class).setup().get();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		started(enter, Login.class);
	}

	private static android.content.SharedPreferences getSharedPreferences() {
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("bellaroConfig", 0);
	}
}
