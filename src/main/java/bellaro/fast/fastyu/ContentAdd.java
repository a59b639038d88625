/*
 * Takes up to 199 characters of text and, depending on the "type" intent extra, sends it as
 * feedback or saves it as a common phrase. All behavior is wired in onCreate: a TextWatcher keeps
 * a remaining or excess count in tips, and the add button's ACTION_UP validates the text, hides
 * the keyboard and calls the matching method on fastView.getAction() with a callback. Each
 * callback posts its work through opin_back to dismiss the shared mpDialog and toast the result.
 * The other touch listeners swap pressed and released backgrounds and hide the keyboard.
 */
package bellaro.fast.fastyu;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bellaro.fast.data.FastYuCallBack;
import bellaro.fast.fastyu.parent.FastyuContext;
import bellaro.fast.model.UserThing;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

import java.util.List;

public class ContentAdd extends FastyuContext {
	protected TextView opin_back =  null;	
	protected TextView opin_add =  null;
	protected TextView opin_top =  null;
	protected EditText content = null;
	/**
	 * Shared by every toast on this screen; each message overwrites it with a new Toast.
	 */
	Toast  tiast = null;
	/**
	 * Set from the "type" extra; only "commonphrase" and "fankui" set a title or lead to a
	 * submission, other values leave both untouched.
	 */
	String  type = "";
	private TextView tips = null;	
	private LinearLayout layout = null;
	private InputMethodManager imm = null;
	
	/**
	 * Each submission creates and shows a new dialog here; the callback dismisses whatever
	 * instance the field holds when it runs.
	 */
	public ProgressDialog  mpDialog ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features can't be requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.opinionfankui);	
		super.doinit(Config.Activity.Other,this);
		opin_back = (TextView) super.findViewById(R.id.opin_back);
		opin_add = (TextView) super.findViewById(R.id.opin_add);
		opin_top = (TextView) super.findViewById(R.id.opin_top);
		content = (EditText) super.findViewById(R.id.content);	
		tips = (TextView) super.findViewById(R.id.tips);	
		layout = (LinearLayout)super.findViewById(R.id.layout);
		type=getIntent().getStringExtra("type");
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(content.getWindowToken(),0);
		  
		if(type.equals("commonphrase")){
		 opin_top.setText("新添常用短语");
		}
		else if(type.equals("fankui")){
			opin_top.setText("意见反馈");
		}
		// Lifting or cancelling a touch on the background hides the keyboard; returning false
		// leaves the event to other handlers.
		layout.setOnTouchListener(new OnTouchListener(){  
            public boolean onTouch(View v, MotionEvent event) {  
                if(event.getAction()==MotionEvent.ACTION_CANCEL){  
                 imm.hideSoftInputFromWindow(content.getWindowToken(),0);                      
                }  
                else if(event.getAction()==MotionEvent.ACTION_UP){
                	imm.hideSoftInputFromWindow(content.getWindowToken(),0); 
                }  
                return false;  
            }  
        }); 
		
		opin_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {	
				FastYuUtil.goBack();
			}});
		content.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {
				// Counts against a 200 limit: 150 characters show 50, 200 show an excess of 0, 205
				// show an excess of 5. The value goes in as a hint, so it appears only while tips
				// has no text of its own.
				int len = content.getText().length();
				if(len >= 200)
				{
					tips.setHint("超出 " + (len-200));
				}
				else
				{
					tips.setHint("" + (200-len));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {				
			}			
		});
		// Darkens on press and restores on release or cancel, and the release also goes back;
		// returning false leaves the event unconsumed.
		opin_back.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.session_top_lefta);		
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.session_top_left);
				  FastYuUtil.goBack();
				}else if(event.getAction()==MotionEvent.ACTION_CANCEL){
					v.setBackgroundResource(R.drawable.session_top_left);
				}				
				return false;
			}		
		});
		opin_add.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.zjdy_bca);		
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.zjdy_bc);				
					// Empty input only gets a toast; nothing is sent.
					if(String.valueOf(content.getText()).equals(""))
					{						 
						tiast = Toast.makeText(ContentAdd.this, "请输入内容！", Toast.LENGTH_SHORT);
						tiast.setGravity(Gravity.CENTER, 0, 0);
						tiast.show();
					}
					else if(content.getText().length()>=200)
					{
						tiast = Toast.makeText(ContentAdd.this, "内容不能超过200个字！", Toast.LENGTH_SHORT);
						tiast.setGravity(Gravity.CENTER, 0, 0);
						tiast.show();								
					}
					else
					{
						imm.hideSoftInputFromWindow(content.getWindowToken(),0); //收回软键盘
						
						 if(type.equals("fankui"))
						 {
							 fastView.getAction().feedBack(String.valueOf(content.getText()), new FastYuCallBack(){									
									@Override
									public void callBack(final int state, String msg, Object ret) {
										// The callback's work is posted through opin_back so the
										// dialog and toast are handled on the UI thread; state 1
										// means success, any other value failure.
										opin_back.post(new Runnable(){
											@Override
											public void run() {
												mpDialog.dismiss();
												String tips = "提交成功！";
												if(state!=1)
												{
													tips = "提交失败，请重试！";												
												}														
												tiast = Toast.makeText(ContentAdd.this, tips, Toast.LENGTH_SHORT);
												tiast.setGravity(Gravity.CENTER, 0, 0);
												tiast.show();
											}										
										});										
									}
						      });
							 	mpDialog = new ProgressDialog(ContentAdd.this);  
								mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								mpDialog.setMessage("正在提交....");
								mpDialog.setCancelable(false);//设置进度条是否可以按退回键取消
								mpDialog.show();
								
						 }else if(type.equals("commonphrase"))
						 {
							 // Reads the stored phrases of type Config.user_wordType: with 9
							 // stored a tenth may be added, with 10 or more the add is refused
							 // before any request.
							 List<UserThing> common = fastView.getAction().getUserThing(Config.user_wordType);
							 if(common.size()>=10)
							 {
										tiast = Toast.makeText(ContentAdd.this, "最多只能添加10条常用短语", Toast.LENGTH_SHORT);
										tiast.setGravity(Gravity.CENTER, 0, 0);
										tiast.show();	 
							 }
							 else
							 {
								 fastView.getAction().addQuickWord(String.valueOf(content.getText()), new FastYuCallBack(){									
										@Override
										public void callBack(final int state, String msg, Object ret) {
											opin_back.post(new Runnable(){
												@Override
												public void run() {
													mpDialog.dismiss();
													String tips = "添加成功！";
													// Only success clears the input, so after a failure
													// the text stays for another try.
													if(state==1)
													{
														content.setText("");													
													}
													else				
													{
														tips = "添加失败，请重试！";												
													}														
													tiast = Toast.makeText(ContentAdd.this, tips, Toast.LENGTH_SHORT);
													tiast.setGravity(Gravity.CENTER, 0, 0);
													tiast.show();
												}										
											});										
										}
							      });
								 	mpDialog = new ProgressDialog(ContentAdd.this);  
									mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									mpDialog.setMessage("正在提交....");
									mpDialog.setCancelable(false);//设置进度条是否可以按退回键取消
									mpDialog.show();
							 }
						 }	
					}
				}
				else if(event.getAction()==MotionEvent.ACTION_CANCEL){					
					v.setBackgroundResource(R.drawable.zjdy_bc);
				}
					
				return false;
			}});		
	}
}
