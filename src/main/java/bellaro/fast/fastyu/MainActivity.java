package bellaro.fast.fastyu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import bellaro.fast.common.Notifcation;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.model.User;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;
import bellaro.fast.web.PollingService;

public class MainActivity extends FragmentActivity {

	private FastYuAndrdView fastView;
	private FragmentTabHost mTabHost;
	private LayoutInflater layoutInflater;
	private int currentFragIndex = -1;
	private TextView msgNumview = null;
	private TextView visitNumview = null;

	public FragmentTabHost getmTabHost() {
		return mTabHost;
	}

	private Class fragmentArray[] = { SessionList.class, VisitorList.class,
			BusinessCard.class };

	private int mImageViewArray[] = { R.drawable.tab_session,
			R.drawable.tab_contact, R.drawable.tab_card };
	private String mTextviewArray[] = { "会话", "访客", "意向" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// we were killed, restore state
			PollingService.setLoginUser((User) savedInstanceState
					.getSerializable("loginUser"));
		}

		FastYuAndrdView.currentContext = this;
		FastYuAndrdView.mainActivity = this;
		fastView = FastYuAndrdView.getAndView();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_tab_layout);
		initView();
	}

	protected void onPause() {
		fastView.setCurentActivity(Config.Activity.Other);
		super.onPause();
		setPauseTime(FastYuUtil.getNowTime());
	}

	private void setPauseTime(long t) {
		SharedPreferences setting = getSharedPreferences(
				Config.localFile, MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putLong(Config.localOnPauseTime, t);
		editor.commit();
	}

	protected void onResume() {
		setPauseTime(0);
		if (Notifcation.mNotificationManager != null)
			Notifcation.mNotificationManager.cancelAll();
		if (PollingService.getLoginUser().getLoginState() == Config.loginstate_right)
			fastView.getAction().getWebManage()
					.startService(Config.heartBeatFreq);
		FastYuAndrdView.mainActivity = this;
		if (currentFragIndex != -1 && mTabHost != null) {
			mTabHost.setCurrentTabByTag(mTextviewArray[currentFragIndex]);
			currentFragIndex = -1;
		}
		setBottomVisitNum();
		super.onResume();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("loginUser", PollingService.getLoginUser());
		super.onSaveInstanceState(outState);
	}

	protected void onRestart() {
		FastYuAndrdView.mainActivity = this;
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		FastYuAndrdView.mainActivity = this;
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onStart() {
		FastYuAndrdView.mainActivity = this;
		super.onStart();
	}

	private void initView() {

		layoutInflater = LayoutInflater.from(this);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);

		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		int count = fragmentArray.length;

		for (int i = 0; i < count; i++) {

			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i])
					.setIndicator(getTabItemView(i));
			mTabHost.addTab(tabSpec, fragmentArray[i], null);
			mTabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.selector_tab_background);
		}
	}

	public void showTabHost() {
		if (getmTabHost() != null)
			if (getmTabHost().getVisibility() == View.GONE)
				mTabHost.post(new Runnable() {
					public void run() {
						FastYuAndrdView.mainActivity.getmTabHost().setVisibility(View.VISIBLE);
					}
				});
	}

	private View getTabItemView(int index) {
		View view = layoutInflater.inflate(R.layout.tab_item_view, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.imageview);

		imageView.setImageResource(mImageViewArray[index]);

		TextView textView = (TextView) view.findViewById(R.id.textview);

		textView.setText(mTextviewArray[index]);

		final TextView numView = (TextView) view.findViewById(R.id.bottomMsgnum);

		if (index == 0) {
			msgNumview = numView;
			msgNumview.setVisibility(View.GONE);
			setBottomMsgNum();
		} else {
			if (index == 1) {
				visitNumview = numView;
				visitNumview.setVisibility(View.GONE);
				setBottomVisitNum();
			}else{
				numView.setVisibility(View.GONE);
			}
		}
		return view;
	}

	public void setBottomMsgNum() {

		final int noNum = fastView.getAction().getTotalNum();
		if (noNum > 0) {
			final String showNum = noNum > 99 ? "99+" : String
					.valueOf(noNum);
			msgNumview.post(new Runnable() {
				public void run() {

					msgNumview.setText(showNum);
				}
			});
			msgNumview.setVisibility(View.VISIBLE);
		} else {
			msgNumview.setVisibility(View.GONE);
		}

	}
	public void setBottomVisitNum() {
		final int num = fastView.getAction().getContactDao().getVisitTotalNum();
		if (num>0) {
			visitNumview.setVisibility(View.VISIBLE);
			visitNumview.post(new Runnable() {
				public void run() {
					visitNumview.setText(String.valueOf(num));
				}
			});
		} else {
			visitNumview.setVisibility(View.GONE);
		}
		
	}


	public TextView getMsgView() {
		return msgNumview;
	}
	public TextView getVisitNumView(){
		return visitNumview;
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			boolean out = true;
			if (SessionList.layout != null)
				if (SessionList.layout.getVisibility() == View.VISIBLE) {
					SessionList.layout.setVisibility(View.GONE);
					out = false;
				}
			if (VisitorList.visitor_mask != null) {
				if (VisitorList.visitor_mask.getVisibility() == View.VISIBLE) {
					VisitorList.visitor_mask.setVisibility(View.GONE);
					out = false;
				}
			}
			if (BusinessCard.business_mask != null) {
				if (BusinessCard.business_mask.getVisibility() == View.VISIBLE) {
					BusinessCard.business_mask.setVisibility(View.GONE);
					out = false;
				}
			}
			if (out) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			}
		}
		return false;
	}

	public int getCurrentFragIndex() {
		return currentFragIndex;
	}

	public void setCurrentFragIndex(int currentFragIndex) {
		this.currentFragIndex = currentFragIndex;
	}

}
