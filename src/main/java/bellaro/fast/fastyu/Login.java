/*
 * Login screen that prefills the fields from stored users, checks the input, shows a progress
 * dialog and submits the credentials through the shared FastYuAction, opening MainActivity on
 * success. The result arrives in a callback: state 0 toasts the returned message or a default, and
 * a negative state retries by calling login again until five attempts have failed, counted in
 * loginFaildTime. The remaining listeners drive the UI: clear buttons beside each field follow
 * whether it has text, login_uid_up toggles the stored-account dropdown login_layout, and a layout
 * listener hides the title and dropdown while the keyboard is up.
 */
package bellaro.fast.fastyu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bellaro.fast.common.AdapterLogin;
import bellaro.fast.data.FastYuAction;
import bellaro.fast.data.FastYuCallBack;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.model.User;
import bellaro.fast.util.FastYuUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Login extends Activity {
			public   Button login_active =  null;
	   public EditText login_uid = null;
	   public EditText login_password = null;	
	   public TextView login_password_cc = null;	
	   public TextView login_uid_up = null;
	   public LinearLayout login_layout = null;
	   public LinearLayout login_ly = null;
	   public ImageView login_imageview = null;
	   public TextView  login_uid_cc = null;
	   private RelativeLayout content = null;
	   private LinearLayout toastView = null;
	   private FastYuAction action;
	   public ProgressDialog  mpDialog ;
	   /**
	    * Network failures in the current press; reset in the button handler and raised only inside
	    * posted runnables, so it is touched on the UI thread.
	    */
	   private int loginFaildTime = 0;
	   private TextView loginTop = null;
	/**
	 * Public access to findViewById, returning Object so callers cast to the view type.
	 */
	public Object getByID(int rid){
		return super.findViewById(rid);
	}
	public void onStart() {
		super.onStart();
	}
	@SuppressLint("HandlerLeak") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.login);
		login_active = (Button) super.findViewById(R.id.login_active);
		login_uid = (EditText) super.findViewById(R.id.login_uid);
		login_password = (EditText) super.findViewById(R.id.login_password);
		login_password_cc = (TextView) super.findViewById(R.id.login_password_cc);
		login_uid_up = (TextView) super.findViewById(R.id.login_uid_up);
		login_layout = (LinearLayout) super.findViewById(R.id.login_layout);
		login_uid_cc = (TextView) super.findViewById(R.id.login_uid_cc);
		login_ly = (LinearLayout) super.findViewById(R.id.login_ly);
		content = (RelativeLayout) super.findViewById(R.id.content);
		toastView = (LinearLayout)super.findViewById(R.id.toastView);
		action = FastYuActionImpl.getSingleAction(this);
		loginTop = (TextView) super.findViewById(R.id.login_top);
		action.initUserInfo();
		setHisUser(action.getUserList());
		 content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			 
			    @Override  
			    public void onGlobalLayout() {  
			    	// 根视图与内容高度差较大时视为软键盘已弹出
			    	int heightDiff = content.getRootView().getHeight()-content.getHeight();
			        // Heights are pixels, e.g. a 1920 root over a 1100 content view gives 820,
			        // taken as keyboard up. Closing the keyboard brings back only the title; the
			        // dropdown stays closed.
			        if(heightDiff>100){
			        	loginTop.setVisibility(View.GONE);
			        	login_layout.setVisibility(View.GONE);
			        	login_uid_up.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.login_down), null);
			        }else{
			        	loginTop.setVisibility(View.VISIBLE);
			        }
			    }  
			});
		 
		// A press on the content closes an open dropdown and resets its arrow; returning false
		// leaves the event unconsumed.
		content.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction()==MotionEvent.ACTION_DOWN){
					if(login_layout.getVisibility()==View.VISIBLE){
						login_layout.setVisibility(View.GONE);
						login_uid_up.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.login_down), null);					
					}
				}
				return false;
			}
		});
		// Swaps the button background on press and release; a release with a non-empty id and
		// password starts a login.
		login_active.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.login_ipta);					
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.login_ipt);
					String uid = login_uid.getText().toString();
					String password = login_password.getText().toString();
					// An id equal to the literal compared here is rejected like an empty one.
					if(uid.equals("") ||uid.equals("飞语工号/谷瀑账号"))
					{
						FastYuUtil.showTips(Login.this, "用户名不能为空！", toastView);
					}else if(password.equals(""))
					{
						FastYuUtil.showTips(Login.this, "密码不能为空！", toastView);
					}else{
						// Resetting here gives each press a fresh budget of five attempts.
						loginFaildTime = 0;
						// mpDialog exists before login() starts, since the success path dismisses
						// it on the request's thread.
						 mpDialog = new ProgressDialog(Login.this); 
						 mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
						 // Not cancelable, so the dialog stays until a callback dismisses it.
						 mpDialog.setCancelable(false);
						 mpDialog.setMessage("正在登陆...."); 
						 mpDialog.show();
						login(uid,password);
					}
					
				}
				else if(event.getAction()==MotionEvent.ACTION_CANCEL)
					v.setBackgroundResource(R.drawable.login_ipt);
				return false;
				}});
		login_uid.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{   
					// Gaining focus shows the id clear button only above one character, so a
					// single character hides it, while the text watcher below shows it from one;
					// focus also hides the password's clear button.
					if(String.valueOf(login_uid.getText()).length()>1)
						login_uid_cc.setVisibility(View.VISIBLE);
					else
						login_uid_cc.setVisibility(View.GONE);					
					login_password_cc.setVisibility(View.GONE);
				}		
				else{
					// Losing focus with an empty id restores the hint.
					if(String.valueOf(login_uid.getText()).equals("") || login_uid.getText()==null){
						login_uid.setHint("谷瀑账号/飞语工号");
					}
				}
			}		
		});
		
		login_uid.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {
				if(login_uid.getText().length()>0)
				{                         
					if(login_uid_cc.getVisibility()==View.GONE)
						login_uid_cc.setVisibility(View.VISIBLE);
				}
				else if(login_uid.getText().length()<1)
				{
					if(login_uid_cc.getVisibility()==View.VISIBLE)
						login_uid_cc.setVisibility(View.GONE);					
				}
				// Every id edit, including clearing it, empties the password so a stored password
				// isn't kept for another account.
				login_password.setText("");
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {				
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {}			
		});
		login_uid_cc.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Clears the id, which through the watcher also clears the password, and hides
				// this button.
				if(arg1.getAction() == MotionEvent.ACTION_DOWN)
				{	login_uid.setText("");											
					login_uid.setHint("谷瀑账号/飞语工号");
					login_uid_cc.setVisibility(View.GONE);	
				}
				return false;
				}});
		
		login_password.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					if(String.valueOf(login_password.getHint()).equals(""))
					{
						 login_password.setHint("");	
						 login_password.setFocusable(true);
						 login_password.requestFocus();
						 login_password.setFocusableInTouchMode(true);
					}
					// Focusing the password hides the id's clear button and shows its own if there
					// is text.
					login_uid_cc.setVisibility(View.GONE);
					if(login_password.getText().length()>0)
							login_password_cc.setVisibility(View.VISIBLE);
				}		
				else
				{
					// On losing focus the clear button stays visible only if a password remains.
					if(String.valueOf(login_password.getText()).equals(""))
						login_password_cc.setVisibility(View.GONE);
				}
				}		
			});		
		login_password_cc.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction() == MotionEvent.ACTION_DOWN)
				{	login_password.setText("");											
					login_password_cc.setVisibility(View.GONE);
					login_password.setFocusable(true);
					login_password.requestFocus();
				}
				return false;
				}});
		
		// The password clear button follows the text length: visible from one character, hidden
		// when empty.
		login_password.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {
				if(login_password.getText().length()>0)
				{                         
					login_password_cc.setVisibility(View.VISIBLE);
				}
				else if(login_password.getText().length()<1)
				{
					login_password_cc.setVisibility(View.GONE);				
				}				
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {				
				}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {				
				}			
			});
		// Returning true consumes every event on the toggle; only ACTION_DOWN does anything,
		// opening or closing the dropdown.
		login_uid_up.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP)
				{					
					
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){					
					login_uid_upAction();
				}else if(event.getAction()==MotionEvent.ACTION_MOVE){
				
				}	
				return true;
			}				
		});
	}	
	/**
	 * Hides the keyboard first, then flips login_layout and the arrow icon between open (login_up)
	 * and closed (login_down).
	 */
	public void login_uid_upAction()
	{   InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(login_uid.getWindowToken(),0);	
		if(login_layout.getVisibility()==View.GONE)
		{
			login_layout.setVisibility(View.VISIBLE);
			login_uid_up.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.login_up), null);
		}
		else
		{
			login_layout.setVisibility(View.GONE);
			login_uid_up.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.login_down), null);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
		}
	
	/**
	 * With stored users, builds one map per user holding logo, username and password for
	 * AdapterLogin, prefills the fields from the first user and shows the adapter; with none, the
	 * dropdown toggle is hidden.
	 */
	private void setHisUser(List<User> userList){
		if(userList.size()>=1){
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
			Map<String,Object> map;
			for(User user : userList){
				map = new HashMap<String,Object>();
				map.put("logo", user.getLogo());
				map.put("username", user.getUserid());
				map.put("password", user.getPassword());
				list.add(map);
			}
			User user = userList.get(0);//自动带出之前登录的用户名和密码
			// The id must be set before the password, because the id watcher clears the password
			// on every change.
			login_uid.setText(user.getUserid());
			login_password.setText(user.getPassword());
			AdapterLogin accountAdapter = new AdapterLogin(this, list, action);
			accountAdapter.show();
		}else{
			login_uid_up.setVisibility(View.GONE);
		}
	}
	/**
	 * Sends one login request; the callback distinguishes state 1 (success), 0 (rejected) and any
	 * negative value (network failure), and other states do nothing.
	 */
	private void login(final String username,final String pwd){
		FastYuCallBack loginCallback = new FastYuCallBack() {//网络不好的时候自动重连5次		
			@Override
			public void callBack(final int state, String msg, final Object ret) {//登录回调
						if(state == 1){
						mpDialog.dismiss();
						Intent intent =new  Intent();
						intent.setClass(Login.this, MainActivity.class);					
						startActivity(intent);
						Login.this.finish();
				}else if(state == 0){
					login_active.post(new Runnable() {					
						@Override
						public void run() {
							mpDialog.dismiss();
							String tip = "用户名或密码有误，请重试!";
							// A non-empty ret replaces the default text, so the returned reason is
							// shown instead.
							if(ret!=null && !ret.toString().equals("")){
								tip = ret.toString();
							}
									Toast toast = Toast.makeText(Login.this, tip, Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER,0, 0);
									toast.show();
						}
					});	
				}else if(state < 0){
					login_active.post(new Runnable() {						
						public void run() {
							// Traced: the first failure makes it 1 and calls login again; the
							// fifth makes it 5, dismisses the dialog and toasts, so one press
							// sends at most five requests.
							loginFaildTime++;
							if(loginFaildTime>=5){
								mpDialog.dismiss();
								Toast toast = 
					            		 Toast.makeText(Login.this, "网络连接失败，请重试!", Toast.LENGTH_SHORT);
					             toast.setGravity(Gravity.CENTER,0, 0);
					             toast.show();
							}else{
								// A retry reuses the same username and password and keeps the
								// dialog showing.
								login(username,pwd);
							}
						}
						});					
					}				
				}
			};
			// A stored user found by this username supplies its stored userid for the request;
			// otherwise the typed text is sent as is.
			User loginUser = action.getUserDao().getByUsername(username);
			if(loginUser!=null){
				action.login(loginUser.getUserid(), pwd, false, loginCallback);
			}else{
				action.login(username, pwd, false, loginCallback);
			}
		}
	}
