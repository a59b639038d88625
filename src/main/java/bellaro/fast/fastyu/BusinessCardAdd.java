/*
 * Lets the user create or edit a business card for the contact named by the referuid intent extra.
 * onCreate fills name, phone, company and rating from any stored card. It then wires touch, focus
 * and layout listeners that hide the upper fields while the soft keyboard is up and show them
 * again once it closes. The three rating labels set opinion through setOpinion. Releasing the save
 * button checks the fields, sends a UserCard to addCard under a modal spinner, and on success
 * pushes the new name into whichever other screens FastYuAndrdView currently holds.
 */
package bellaro.fast.fastyu;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bellaro.fast.common.DialogView;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.FastYuCallBack;
import bellaro.fast.fastyu.parent.FastyuContext;
import bellaro.fast.model.Contact;
import bellaro.fast.model.UserCard;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

public class BusinessCardAdd extends FastyuContext {
	/**
	 * Spinner shown while addCard runs; the save callback dismisses it on the UI thread.
	 */
	public  ProgressDialog mpDialog ;
	protected EditText mpadd_name = null;
	protected EditText mpadd_phone = null;
	protected TextView mpadd_rz1 = null;
	protected TextView mpadd_rz2 = null;
	protected TextView mpadd_rz3 = null;
	protected Button mpadd_save = null;
	protected Button cardback = null;
	/**
	 * Rating saved as the card's yixiang: 1, 0 or -1 from the labels, or a stored value passed
	 * through setOpinion. It starts at 1, but no label is highlighted until setOpinion runs.
	 */
	protected int opinion = 1;
	public Toast tiast = null;
	private LinearLayout content = null;
	private EditText mpadd_company = null;
	/**
	 * Contact id from the intent; used for the card lookup, saved into the new card, and compared
	 * with the current session uid after a successful save.
	 */
	private String referuid = "";
	private LinearLayout toucharea = null;
	private EditText mpadd_uid = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Has to come before setContentView, because Android rejects window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 设置无标题
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mpadd);
		doinit(Config.Activity.Other, this);

		mpadd_name = (EditText) super.findViewById(R.id.mpadd_name);
		mpadd_phone = (EditText) super.findViewById(R.id.mpadd_phone);
		mpadd_rz1 = (TextView) super.findViewById(R.id.mpadd_rz1);
		mpadd_rz2 = (TextView) super.findViewById(R.id.mpadd_rz2);
		mpadd_rz3 = (TextView) super.findViewById(R.id.mpadd_rz3);
		mpadd_save = (Button) super.findViewById(R.id.mpadd_save);
	    cardback = (Button) super.findViewById(R.id.cardback);
	    content   = (LinearLayout) super.findViewById(R.id.content);
	    mpadd_company = (EditText) super.findViewById(R.id.mpadd_company);
	    mpadd_uid = (EditText) super.findViewById(R.id.mpadd_uid);
	    toucharea = (LinearLayout) super.findViewById(R.id.toucharea);
		referuid = this.getIntent().getStringExtra("referuid");
		// A stored card for this contact fills the form; with none, the fields keep their layout
		// defaults and no rating label is highlighted.
		UserCard card = fastView.getAction().getUserCardDao().getByReferUid(referuid);
		if (card != null) {
			mpadd_name.setText(card.getName());
			mpadd_phone.setText(card.getMphone());
			mpadd_company.setText(card.getCompany());
			this.setOpinion(card.getYixiang());
			
		}
		mpadd_uid.setText("账号:" + FastYuAndrdView.getUidNow());
		String mphone = this.getIntent().getStringExtra("mphone");
		// A non-empty mphone extra wins over the stored phone, because it is applied after the
		// card values.
		if (mphone != null && !mphone.equals("")) {
			mpadd_phone.setText(mphone);
		}
		
		cardback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FastYuUtil.goBack();
				}
		});
		
	
		// Detect the soft keyboard by the height difference between root view and content
		this.content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        if (content.getRootView().getHeight() - content.getHeight() > 100) {
                        	keyboardShown = true ;
                        }
                        else {
                           // The fields are restored only on the change from open to closed,
                           // undoing what the phone and company listeners hid; resetting the flag
                           // keeps later layout passes from repeating it.
                           if (keyboardShown) {
                        	   mpadd_name.setVisibility(View.VISIBLE);
                           	   mpadd_phone.setVisibility(View.VISIBLE);
                        	   keyboardShown = false;
                           }
                          
                         }
                    }
        });
		
		// Touching the blank area hides the keyboard; returning false leaves the touch to normal
		// handling.
		toucharea.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						  InputMethodManager imm = (InputMethodManager) BusinessCardAdd.this.getSystemService(INPUT_METHOD_SERVICE);
					      if(imm.isActive()){
					         imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    					}
					}
					return false;
				}
		});
		
		// When the field loses focus with no text, the name hint is put back; the focus-gained
		// branch does nothing.
		mpadd_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        @Override
		        public void onFocusChange(View v, boolean hasFocus) {
		            if (hasFocus) {
		                // 此处为得到焦点时的处理内容
		            	if (mpadd_name.getHint().toString().equals("姓名")) {
		            	}
		            } else {
		                // 此处为失去焦点时的处理内容
		            	if (mpadd_name.getText().toString().equals("")) {
		            		mpadd_name.setHint("姓名");
		            	}
		                
		            }
		        }

		}); 
		
		// The first press on phone collapses the name field and moves focus to phone; the layout
		// listener shows name again when the keyboard closes. Returning false lets the EditText
		// still handle the touch.
		mpadd_phone.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (mpadd_name.getVisibility() == View.VISIBLE) {
							 mpadd_name.setVisibility(View.GONE);
							 mpadd_phone.setFocusable(true);
							 mpadd_phone.setFocusableInTouchMode(true);
							 mpadd_phone.requestFocus();
						}	
					}
					return false;
			}

		});
		
		// Same pattern for company, collapsing both name and phone. Because it checks phone
		// visibility, it runs once and not again until the keyboard closes and both fields return.
		mpadd_company.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (mpadd_phone.getVisibility() == View.VISIBLE) {
							 mpadd_name.setVisibility(View.GONE);
							 mpadd_phone.setVisibility(View.GONE);
							 mpadd_company.setFocusable(true);
							 mpadd_company.setFocusableInTouchMode(true);
							 mpadd_company.requestFocus();
						}	
					}
					return false;
			}

		});
		
		// Covers focus reaching company without a touch, hiding both upper fields if name is still
		// showing.
		mpadd_company.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (hasFocus) {
	                // 此处为得到焦点时的处理内容
	            	if (mpadd_name.getVisibility() == View.VISIBLE) {
	            		mpadd_name.setVisibility(View.GONE);
						mpadd_phone.setVisibility(View.GONE);
					}
	            }
	        }
	     });
		
		// Gaining focus hides only the name field; losing it with empty text puts the phone hint
		// back.
		mpadd_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (hasFocus) {
	                // 此处为得到焦点时的处理内容
	            	if (mpadd_phone.getHint().toString().equals("联系电话")) {
	            	}
	            	if (mpadd_name.getVisibility() == View.VISIBLE) {
	            		mpadd_name.setVisibility(View.GONE);
					}
	            } else {
	                // 此处为失去焦点时的处理内容
	            	if (mpadd_phone.getText().toString().equals("")) {
	            		mpadd_phone.setHint("联系电话");
	            	}
	            }
	        }

	    }); 
		
		// The three labels map to opinion 1, 0 and -1; setOpinion also repaints them.
		mpadd_rz1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setOpinion(1);
				}
		});
		mpadd_rz2.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {
						setOpinion(0);
					}
		});
		mpadd_rz3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setOpinion(-1);
				}
		});
		
		
	    // Uses a touch listener so the pressed drawable can be swapped by hand. Returning true
	    // consumes every event, so no click is ever delivered.
	    mpadd_save.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.zjdy_bca);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						v.setBackgroundResource(R.drawable.zjdy_bc);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.zjdy_bc);
					
						final String name  = String.valueOf(mpadd_name.getText());
						final String mphone = String.valueOf(mpadd_phone.getText()); 
						String company = String.valueOf(mpadd_company.getText());
						// Blank text or text equal to the hint string counts as missing. Name is
						// checked before phone, so only one prompt shows at a time.
						if (name.equals("") || name.equals("姓名")) {
							 new DialogView(BusinessCardAdd.this,"温馨提示","请输入姓名！",R.color.white).show() ; 
						} else {
							if (mphone.equals("") || mphone.equals("联系电话")) {
								 new DialogView(BusinessCardAdd.this,"温馨提示","请输入联系电话！",R.color.white).show() ; 
							} else {
								// Company is optional and may be saved empty.
								final UserCard card = new UserCard();
								card.setName(name);
								card.setMphone(mphone);
								card.setYixiang(opinion);
								card.setCompany(company);
								card.setReferuid(referuid);
								// Both userid and belongUid take the logged-in user's gonghao.
								card.setUserid(fastView.getAction().getLoginUser().getGonghao());
								card.setBelongUid(fastView.getAction().getLoginUser().getGonghao());
								
								fastView.getAction().addCard(card, new FastYuCallBack() {
										@Override
										public void callBack(int state, String msg, Object ret) {
											// Posting to the save button runs the result handling
											// on the UI thread, where the dialog and toast are
											// touched.
											mpadd_save.post(new Runnable() {
												public void run() {
													mpDialog.dismiss();
													String msgc = "保存失败，请重试！";
													// Only state 1 counts as success; any other state
													// shows the retry message. On success, each screen
													// held in FastYuAndrdView is refreshed if it is not
													// null. The session detail title is refreshed only
													// when its current uid is this contact.
													if (state == 1) {
														msgc = "保存成功！" ;
														if (FastYuAndrdView.sessionList != null) {
															FastYuAndrdView.sessionList.alterCardUserName(referuid, name);
														}
														if (FastYuAndrdView.bussinessCard != null) {
															FastYuAndrdView.bussinessCard.alterCardItem(card);
														}
														if (FastYuAndrdView.sessionDetail != null) {
															if (FastYuAndrdView.getUidNow() != null && FastYuAndrdView.getUidNow().equals(referuid)) {
																FastYuAndrdView.sessionDetail.showTitileText();
															}
														}
														
															if (FastYuAndrdView.visitorList != null) {
																FastYuAndrdView.visitorList.updateContact(new Contact(referuid, name));
															}
													}
													tiast = Toast.makeText(BusinessCardAdd.this, msgc, Toast.LENGTH_SHORT);
													tiast.setGravity(Gravity.CENTER, 0, 0);
													tiast.show();
												}
											});
										}
								});
									
								// The spinner is shown after addCard has been called and cannot be
								// cancelled by the user; only the callback closes it.
								mpDialog  = new  ProgressDialog(BusinessCardAdd.this);
								mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								mpDialog.setMessage("正在保存....");
								mpDialog.setCancelable(false);
								mpDialog.show();
							}
						}
					}
					 return true;
				}
		});
	}
	
	/**
	 * True while the last layout pass saw the keyboard open; read and reset by the global layout
	 * listener.
	 */
	private   boolean  keyboardShown  = false ;
    

	/**
	 * Stores value, then clears all three labels to gray with no background before highlighting
	 * one: positive selects rz1, zero selects rz2, negative selects rz3. A stored yixiang of 5
	 * therefore highlights rz1 and is saved back as 5, not 1.
	 */
	protected void setOpinion(int value) {
		opinion = value ;
		mpadd_rz1.setBackgroundResource(0);
		mpadd_rz2.setBackgroundResource(0);
		mpadd_rz3.setBackgroundResource(0);
		
		mpadd_rz1.setTextColor(this.getResources().getColor(R.color.gray));
		mpadd_rz2.setTextColor(this.getResources().getColor(R.color.gray));
		mpadd_rz3.setTextColor(this.getResources().getColor(R.color.gray));
		
		if (value > 0) {
			mpadd_rz1.setBackgroundResource(R.drawable.mp_yibg2);
			mpadd_rz1.setTextColor(this.getResources().getColor(R.color.white));
		}  else if (value == 0) {
			mpadd_rz2.setBackgroundResource(R.drawable.mp_yibg2);
			mpadd_rz2.setTextColor(this.getResources().getColor(R.color.white));
		}  else {
			mpadd_rz3.setBackgroundResource(R.drawable.mp_yibg2);
			mpadd_rz3.setTextColor(this.getResources().getColor(R.color.white));
		}
	}
	
}
