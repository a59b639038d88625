/*
 * Builds a drop-down menu of three TextViews inside layout, which button shows and hides. The
 * first item opens SystemSet, the second logs out and opens Login, and the third asks for
 * confirmation and then goes to the home screen and kills the process. Each item shows a pressed
 * background on ACTION_DOWN and acts on ACTION_UP. Logout and close both run doBeforeQuit() first.
 * init() must be called after construction, and a second call adds three more items.
 */
package bellaro.fast.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.fastyu.Login;
import bellaro.fast.fastyu.R;
import bellaro.fast.fastyu.SystemSet;
import bellaro.fast.util.FastYuUtil;
import bellaro.fast.web.WebManage;

public class SystemMenu{
	public Button button=null;
	public LinearLayout layout=null;
	public FastYuAndrdView fastView=null;
	/**
	 * The array is fixed at three entries; init() fills indexes 0 to 2 by position.
	 */
	public TextView[] textview=new TextView[3];
	private Activity activity=null;
	public LinearLayout contentLayout=null;
	
	public SystemMenu(Activity activity,LinearLayout layout,Button button,FastYuAndrdView fastView,LinearLayout contentLayout){
		this.layout=layout;
		this.button=button;
		this.fastView=fastView;
		this.activity=activity;
		this.contentLayout=contentLayout;
	}
	
	public void init(){
		// When the update info has a url, the button switches to its "new" background.
		if(FastYuAndrdView.sessionList!=null){
			if(FastYuAndrdView.sessionList.getVerUpdateInfo()!=null && !FastYuAndrdView.sessionList.getVerUpdateInfo().isNull("url")){
				button.setBackgroundResource(R.drawable.session_top_rightnew);
			}
		}
		button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// Each tap switches the menu between GONE and VISIBLE.
				if(layout.getVisibility()==View.GONE){
					layout.setVisibility(View.VISIBLE);
				}else{
					layout.setVisibility(View.GONE);
				}
				
			}
			
		});
		for(int i=0;i<textview.length;i++){
			textview[i]=new TextView(activity);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			switch(i){
			case 0:
				textview[i].setBackgroundResource(R.drawable.mp_shezhi2);
				textview[i].setText("设置");
				// The first item's top margin is 50 pixels below Honeycomb (API 11) and 73 pixels
				// from Honeycomb on.
				int x=50;
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
					
				}else{
					x=73;
				}
				lp.setMargins(0, x, 0, 0);
				break;
			case 1:
				textview[i].setBackgroundResource(R.drawable.mp_shezhi1);
				textview[i].setText("退出登录");
				textview[i].setPadding(40, 0, 0, 0);
				// A margin of -2 pulls the second item up against the first.
				lp.setMargins(0, -2, 0, 0);
				break;
			case 2:
				textview[i].setBackgroundResource(R.drawable.mp_shezhi3);
				textview[i].setText("关闭飞语");
				textview[i].setPadding(40, -3, 0, 0);
				break;
			}
			textview[i].setGravity(Gravity.CENTER);
			textview[i].setTextColor(activity.getResources().getColor(R.color.white));
			textview[i].setLayoutParams(lp);
			textview[i].setTextSize(16);
			// Items are appended, so they appear in index order after anything already in layout.
			layout.addView(textview[i]);
		}
		// Returning true claims
		// the gesture so the UP event arrives, and cancel only restores the background.
		textview[0].setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.mp_shezhi2a);
				}else
				if(event.getAction()==MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.mp_shezhi2);
					Intent intent=new Intent(activity,SystemSet.class);
					// The menu is hidden before SystemSet starts, so it is closed when the user
					// comes back.
					layout.setVisibility(View.GONE);
					activity.startActivity(intent);
				}else
				if(event.getAction()==MotionEvent.ACTION_CANCEL){
					v.setBackgroundResource(R.drawable.mp_shezhi2);
				}
				return true;
			}
		});
		textview[1].setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.mp_shezhi1a);
				}else
				if(event.getAction()==MotionEvent.ACTION_UP){
					// doBeforeQuit() runs before Login starts, so the session is already ended
					// when Login opens.
					doBeforeQuit();
					v.setBackgroundResource(R.drawable.mp_shezhi1);
					Intent intent=new Intent(activity,Login.class);
					layout.setVisibility(View.GONE);
					activity.startActivity(intent);					
				}else
				if(event.getAction()==MotionEvent.ACTION_CANCEL){
					v.setBackgroundResource(R.drawable.mp_shezhi1);
				}
				return true;
			}
		});
		textview[2].setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.mp_shezhi3a);
				}else
				if(event.getAction()==MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.mp_shezhi3);
					// dv supplies only the title view; the body is inflated here with white text
					// rather than through dv.show().
					DialogView dv=new DialogView(activity,"关闭飞语","关闭后您将不会收到新的飞语消息");
					TextView tv=dv.init();
					View view=LayoutInflater.from(activity).inflate(R.layout.dialog_content, null);
					TextView tv2=(TextView)view.findViewById(R.id.dialog_content);
					tv2.setTextColor(activity.getResources().getColor(R.color.white));
					tv2.setText("关闭后您将不会收到新的飞语消息");
					new AlertDialog.Builder(activity).setCustomTitle(tv).setView(view)
					.setPositiveButton("确定",new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							doBeforeQuit();
							Intent intent=new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_HOME);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							activity.startActivity(intent);
							// startActivity has already queued the home screen; killProcess then
							// ends the app at once.
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}).setNegativeButton("取消", null).show();
				}else
				if(event.getAction()==MotionEvent.ACTION_CANCEL){
					v.setBackgroundResource(R.drawable.mp_shezhi3);
				}
				
				return true;
			}
		});
		
	}

	/**
	 * Runs in this order: contacts are marked as looked, a logout is sent with the user's last
	 * ssid, the web manager quits, userQuit is set, and FastYuUtil switches to the login view.
	 */
	private void  doBeforeQuit(){
		fastView.getAction().getContactDao().setAllLooked();
		fastView.getAction().loginOut(fastView.getAction().getLoginUser().getLastSsid());
		fastView.getAction().getWebManage().quit();
		WebManage.userQuit=true;
		FastYuUtil.gotoLoginView();
	}
	
}
