/*
 * Splash screen that picks the next screen and starts it after 500 ms with a fade, then finishes.
 * It reads stored users through UserDao, initialises user info on the shared FastYuAction and
 * checks a "firstlogin" flag in shared preferences. On the first launch it stores the flag and
 * opens GralleryShow, passing in "nextpage" whether MainActivity or Login follows; later launches
 * go straight to one of those two.
 */
package bellaro.fast.fastyu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import bellaro.fast.data.FastYuAction;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.data.modelDao.UserDao;
import bellaro.fast.model.User;
import bellaro.fast.util.Config;
import bellaro.fast.web.PollingService;

import java.util.List;

public class EnterPage extends Activity {
	/**
	 * Kept as fields so onDestroy can cancel the delayed start.
	 */
	private Handler handler = null;
	private Runnable runnable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enterbg);
		final Intent intent = new Intent();
		UserDao userDao = new UserDao(this);
		List<User> userList = userDao.getList();
		userDao.closeDao();
		FastYuAction action = FastYuActionImpl.getSingleAction(this);
		action.initUserInfo();
		SharedPreferences sp = getSharedPreferences(Config.localFile, MODE_PRIVATE);
		String oldLogin = sp.getString("firstlogin", "");
		if(!oldLogin.equals("1")){
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("firstlogin", "1");
			// commit writes the flag synchronously, so even a quick exit leaves later launches on
			// the else branch.
			edit.commit();
			Bundle data = new Bundle();
			// The first stored user is logged in directly unless its login state is loginstate_logout;
			// otherwise the login screen follows.
			if(userList.size()>0 && userList.get(0).getLoginState()!=Config.loginstate_logout){
				action.setDirectLogin();
				PollingService.setLoginUser(userList.get(0));
				data.putString("nextpage", "MainActivity");
			}else{
				data.putString("nextpage", "Login");
			}
			intent.putExtras(data);
			intent.setClass(this, GralleryShow.class);
		}else{			
			// Same test as the first-launch branch, but this path also calls getShopInfo before
			// moving on.
			if(userList.size()>0 && userList.get(0).getLoginState()!=Config.loginstate_logout){
				/*添加直接登录过程  */		 
				action.setDirectLogin();
				PollingService.setLoginUser(userList.get(0));	
				intent.setClass(this, MainActivity.class);
				action.getShopInfo(EnterPage.this);//登陆成功后进去更新集团资料 
			}
			else{
				intent.setClass(this, Login.class);
			}
		}
		handler = new Handler();
		runnable = new Runnable(){
			public void run() {
				EnterPage.this.startActivity(intent);
				EnterPage.this.overridePendingTransition(R.anim.fade, R.anim.hold);
				EnterPage.this.finish();
			}
		};
		handler.postDelayed(runnable,500);
	}

	@Override
	protected void onDestroy() {
		// A splash closed within the delay starts no next screen.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
}
