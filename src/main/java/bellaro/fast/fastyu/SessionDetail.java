/*
 * Runs a one-to-one chat screen. onCreate finds the views and attaches their listeners, then takes
 * the peer uid from the intent or, failing that, from saved state. It builds a SessionMessage that
 * draws each message into the scrolling content, and loads the newest history through showMsg.
 * showMsg is called again to page older history, with firstmid as its cursor. LayoutShow keeps at
 * most one of the four bottom panels open. A layout listener tracks whether the soft keyboard is
 * up in `input`, and the bottom tabs read that flag. A side layer slides in only after the looking
 * callback has reported at least one url. Picked files come back through onActivityResult and are
 * either previewed as an image or sent as a file message.
 */
package bellaro.fast.fastyu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bellaro.fast.common.AdapterHistory;
import bellaro.fast.common.AdapterSessionDetail;
import bellaro.fast.common.AdapterSessionDetailFile;
import bellaro.fast.common.CopyAndTranspond;
import bellaro.fast.common.MyGridView;
import bellaro.fast.common.Notifcation;
import bellaro.fast.common.SessionMessage;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.FastYuCallBack;
import bellaro.fast.fastyu.parent.FastyuContext;
import bellaro.fast.img.ImageLoader;
import bellaro.fast.img.TypegifView;
import bellaro.fast.model.ContactLooking;
import bellaro.fast.model.Message;
import bellaro.fast.model.UserThing;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionDetail extends FastyuContext{
	
	/**
	 * Static, so gifshow and gifhide act on one spinner layer at class level rather than on a view
	 * per instance.
	 */
	public  static LinearLayout        giflayout=null;
	/**
	 * Static, and findComponent reassigns it on every onCreate, so it always points at the gif
	 * view of the most recently created screen.
	 */
	public  static TypegifView         loading=null;
	
	public  ListView                   listview=null;
	public  ListView                   lvfile=null;
	public  LinearLayout               con1=null;
	public  LinearLayout               con2=null;
	public  LinearLayout               con3=null;
	public  LinearLayout               con4=null;
	public  TextView                   text1=null;
	public  TextView                   text2=null;
	public  TextView                   sessdetail_bottom_file = null;
	public  TextView                   bottom_message = null;
	public  Button                     send=null;
	public  LinearLayout               sessdetail_content=null;//滑动数据层
	public  SessionMessage             msgAction=null;         //用户聊天行为
	public  ScrollView                 sessiondetail_scrollid=null;//消息滚动层
	public  EditText                   editText=null;              //用户输入框
	public  TextView                   buttonNewnum=null;          //左上角消息（0）按钮
	protected  Button                  addcard=null;               //添加名片
	protected  TextView                topCenter=null;             //顶部中间的文字
	protected  TextView                addCommon=null;             //添加消息
	private    MyGridView              mGrid=null;                 //表情GridView控件
	/**
	 * showMsg stores a message receivetime here, not a mid, and passes it to getChatHisty as the
	 * paging cursor; onDestroy resets it to 0.
	 */
	private    Long                    firstmid=0L;                //加载消息时的第一条消息的MID值
	public     String                  touidnow;
	private RefreshView refresh;
	/**
	 * Set by showMsg from the last message of each loaded batch and reset to 0 in onDestroy.
	 */
	public      long                   lasttime=0l;                //最后一条消息的时间
	private     TextView               actionImage=null;           //选择图片按钮
	protected   ImageView              uploadImage=null;           //上传图片
	protected   LinearLayout           yulan=null;                 //预览层
	protected   Button                 localImage=null;            //重新选择图片
	protected   Button                 achieve=null;               //完成从相册选择图片
	private     Button                 looking=null;               //看了又看
	protected   TextView               fileSize=null;              //文件大小
	public      String                 filePath="";                //文件路径
	private     Bitmap                 bitmap=null;                //点击完成的bitmap回传给消息
	private     LinearLayout           detailBack=null;            //返回
	public      RelativeLayout         rootDir=null;               //最大层
	/**
	 * Written only by the global layout listener in registerButton. The text1 and text2 tabs read
	 * it to decide whether to hide the keyboard first and open their panel 200 ms later.
	 */
	private     boolean                input=false;                //是否点击了输入框（软键盘）
	public      int                    startX=0;                   //从左往右移动的坐标X
	public      boolean                historyshow=false;          //是否显示历史消息
	public      ListView               historylistview=null;       //历史消息列表
	public      ImageView              historyLogo=null;           //历史消息头像 
	private     TranslateAnimation     anim=null;                  //移动动画
	/**
	 * Set from the looking callback's url count. setPosition does nothing in either direction
	 * while this is 0.
	 */
	private     int                    lookurlnum=0;               //为你推荐的数目
	private     int                    lookStartX=0;               //历史界面移动开始位置x
	/**
	 * True only between sliding the side layer in and sliding it out; the swipe handler on
	 * historylayout closes the layer only while it is true.
	 */
	private     boolean                lookStatus=false;           //历史原始的界面显示状态
	private     Button                 addcard2=null;              //is addcard
	
	
	/**
	 * Opens any app that can return image content. The chosen item is delivered to
	 * onActivityResult.
	 */
	private void uploadImage(){
		Intent intent = new Intent();  
	    intent.setType("image/*");  
	    intent.setAction(Intent.ACTION_GET_CONTENT);  
		startActivityForResult(intent,100);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		if(listview!=null){
			List<UserThing> common = fastView.getAction().getUserThing(Config.user_wordType);//常用短语
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
			// Numbering starts at 1, so three phrases "hi", "ok", "bye" become the titles "1. hi",
			// "2. ok", "3. bye".
			int index=1;
			for(UserThing com:common){
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("title", String.valueOf(index)+". "+com.getContent());
				list.add(map);
				index++;
			}
			listview = (ListView) super.findViewById(R.id.sessdetail_message);
			AdapterSessionDetail adapter = new AdapterSessionDetail(this,list,this);
			listview.setAdapter(adapter);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView; here the request
		// also comes before super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sessiondetail);
		doinit(Config.Activity.SessionDetail,this);
		// findComponent must run before registerButton, because every listener is attached to a
		// view that findComponent assigns.
		findComponent();
		registerButton();
		
		InputMethodManager imm = (InputMethodManager)this.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		
		// Users who are not main lose the add-phrase entry, and their phrase list is given a fixed
		// height of 240 px with 20/10 margins.
		if(!fastView.getAction().getLoginUser().isMain()){
			addCommon.setVisibility(View.GONE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 240);
			lp.setMargins(20, 10,20, 10);
			listview.setLayoutParams(lp);
		}
		
		// The map carries both parties' uid and logo into SessionMessage, which uses them when
		// drawing each bubble.
		Map<String,Object> info=new HashMap<String,Object>();
		String sendUid=fastView.getAction().getLoginUser().getGonghao();
		String receiveUid=getIntent().getStringExtra("receiveUid");
		// The saved touid is used only when the intent carried no usable receiveUid.
		if((receiveUid==null || receiveUid.equals("") || receiveUid.equals("null")) && savedInstanceState!=null){
			receiveUid=savedInstanceState.getString("touid");
		}
		touidnow=receiveUid;
		String receiveLogo=fastView.getAction().getLogo(receiveUid);
		String sendLogo=fastView.getAction().getLogo(null);
		info.put("sendUid", sendUid);
		info.put("sendLogo",sendLogo);
		info.put("receiveUid",touidnow);
		info.put("receiveLogo", receiveLogo);
		FastYuAndrdView.setUidNow(touidnow);
		// The notification id is the peer uid parsed as an int, so receiveUid must be an integer
		// string when a manager exists.
		if(Notifcation.mNotificationManager!=null){
			Notifcation.mNotificationManager.cancel(Integer.valueOf(receiveUid));
		}
		// Clears unread counts before msgAction is built. msgAction has to exist before
		// setUserThing, which hands it to the file adapter, and before showMsg, whose posted
		// runnables call into it.
		initMsgParam(receiveUid);
		msgAction=new SessionMessage(this,sessdetail_content,sessiondetail_scrollid,info,this);
		fastView.setMsgAction(msgAction);
		showTitileText();
		setUserThing();
		// The RefreshView is created only once per instance, even though onCreate wires everything
		// else.
		if(refresh==null){
			refresh=new RefreshView(this,sessiondetail_scrollid);
			refresh.init(1);
		}
		showMsg(false,false);
		// Text staged for forwarding is put in the input box once. The flag is then cleared, so
		// the next screen opened does not prefill it again.
		if(CopyAndTranspond.tranSpondType && !SessionMessage.msgContent.equals("")){
			editText.setText(SessionMessage.msgContent);
			CopyAndTranspond.tranSpondType=false;
			editText.setSelection(editText.getText().length());
		}
		// Posted so that the scroll runs after the first layout pass, when the content has a
		// height.
		Handler handler = new Handler();
		handler.post(new Runnable(){
			public void run() {
				sessiondetail_scrollid.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
		
		
		// The callback touches views only inside listview.post, so all view changes run on the UI
		// thread. Results are handled only when state is 1.
		fastView.getAction().getWebManage().getLooking(new FastYuCallBack(){
			public void callBack(int state, String msg, Object ret) {
				if(state==1){
					listview.post(new Runnable(){
						public void run() {
							ContactLooking history=(ContactLooking)ret;
							lookurlnum=history.getUrls().size();
							// When at least one url exists, addcard is swapped for addcard2 and
							// the looking button; lookurlnum also enables setPosition.
							if(lookurlnum>0){
								addcard2.setVisibility(View.VISIBLE);
								looking.setVisibility(View.VISIBLE);
								addcard.setVisibility(View.GONE);
							}
							AdapterHistory his=new AdapterHistory(SessionDetail.this,history);
							historylistview.setAdapter(his);
							ImageLoader imageLoader = new ImageLoader(SessionDetail.this, R.drawable.morenbg);
							imageLoader.DisplayImage(history.getLogo(), historyLogo);
						}
					});
				}
			}
		}, receiveUid);
		
		// The last mid is synced both when the chat opens and again in onDestroy.
		fastView.getAction().synchLastMid(fastView.getAction().getLoginUser().getGonghao(),FastYuAndrdView.getUidNow());
	}
	
	
	/**
	 * @功能 显示联系人的名字以及联系人的在线状态
	 */
	public void showTitileText(){
		// The title is set only when a peer uid is known. An "online" extra that is 0 or missing
		// gives the offline label. Any uid above Config.gp_sys_uidlmt gets no label. For example,
		// online=1 with a uid below the limit shows "<name>(在线)".
		if(touidnow!=null && !touidnow.equals("")){
			String lineText;
			if(this.getIntent().getIntExtra("online", 0)==0){
				lineText="(离线)";
			}else{
				lineText="(在线)";
			}
			if(Integer.valueOf(touidnow)>Config.gp_sys_uidlmt){
				lineText="";
			}
			final String temp=lineText;
			// Posted, so that the contact-name lookup and setText run on the UI thread.
			topCenter.post(new Runnable(){
				public void run() {
					topCenter.setText(fastView.getAction().getContactDao().getName(touidnow)+temp);
				}
			});
		}
	}
	
	/**
	 * @param receiveUid:收获消息的用户的ID
	 * @功能:初始化参数
	 */
	private void initMsgParam(String receiveUid){
		// Zeroes the in-memory newMsg count for this uid and clears the stored unread count. It
		// then refreshes this screen's top-left label and, when the main activity exists, its
		// bottom badge.
		touidnow=receiveUid;
		FastYuAndrdView.newMsg.put(receiveUid, 0);
		fastView.getAction().getMessageDao().getWirteDao().clearNoReadNum(receiveUid);
		setNewMsgNum();
		if(FastYuAndrdView.mainActivity!=null){
			FastYuAndrdView.mainActivity.setBottomMsgNum();
		}
	}
	
	/**
	 * @功能说明:显示消息
	 * @refreshaction true加载以前的消息      false:直接显示最新的消息
	 */
	public void showMsg(final boolean directionUp,final boolean refreshaction){
		// Fetches a page with firstmid as the cursor. A null result only ends the pull-refresh
		// step. A non-null result is reversed on the initial load but kept in its order on
		// refresh. For [A,B,C], the initial load reverses to [C,B,A], marks A with timeshow, sets
		// lasttime to A's time and firstmid to C's time. A refresh keeps [A,B,C], marks C, and
		// sets both lasttime and firstmid to C's time.
		fastView.getAction().getChatHisty(firstmid, new FastYuCallBack(){
			public void callBack(int state,String msg,Object ret) {
				if(ret==null){
					// refresh.step runs whenever refreshaction is set, whether or not data came
					// back, so a pull never stays pending.
					if(refreshaction){
						refresh.step(4,false);
					}
					return;
				}else{
					if(refreshaction){
						refresh.step(4,false);
					}
					List<Message> msglist=(refreshaction?(List<Message>)ret:FastYuUtil.ArrayReverse((List<Message>)ret));
					// An empty page returns before firstmid is updated, so the next refresh asks
					// again with the same cursor.
					if(msglist.size()>=1){
						if(msglist!=null && msglist.size()>0){
							msglist.get(msglist.size()-1).setTimeshow(true);
						}
						for(final Message msgtemp:msglist){
							// Only messages whose fromuid equals the peer are drawn as received;
							// every other message, including the user's own, goes through sendMsg.
							// Extra messages from showMsgFilter are drawn before the message
							// itself.
							if(touidnow!=null && touidnow.equals(msgtemp.getFromuid())){
								if(msgAction!=null){
									topCenter.post(new Runnable(){
										public void run() {
											List<Message> imsgList=FastYuUtil.showMsgFilter(msgtemp);
											for(Message imgMsg:imsgList){
												msgAction.recevieMsg(imgMsg,directionUp);
											}
											msgAction.recevieMsg(msgtemp,directionUp);
										}
									});
								}
							}else{
								topCenter.post(new Runnable(){
									public void run() {
										String sendId=null;
										List<Message> imsgList=FastYuUtil.showMsgFilter(msgtemp);
										for(Message imgMsg:imsgList){
											msgAction.sendMsg(imgMsg,null,directionUp);
										}
										if(msgAction!=null){
											// A sendid is passed only for messages still in
											// Config.msg_sending status; all others get null
											// because sendId is never reassigned.
											msgAction.sendMsg(msgtemp,(msgtemp.getStatus()==Config.msg_sending?msgtemp.getSendid():sendId),directionUp);
										}
									}
								});
							}
						}
						if(msglist!=null && msglist.size()>0){
							lasttime=msglist.get(msglist.size()-1).getReceivetime();
						}else{
							lasttime=1;
						}
						// These posts are queued after the rendering runnables above, so the
						// scroll and focus change happen once the rows have been added.
						listview.post(new Runnable(){
							public void run() {
								Handler handler = new Handler();
								handler.post(new Runnable() {
									public void run() {
										// Loading older messages scrolls to the top, and again 100
										// ms later, after the added rows have had a layout pass. A
										// normal load scrolls to the bottom instead.
										if(directionUp){
											sessiondetail_scrollid.fullScroll(ScrollView.FOCUS_UP);
											Handler handler = new Handler();
											handler.postDelayed(new Runnable(){
												public void run() {
													sessiondetail_scrollid.fullScroll(ScrollView.FOCUS_UP);
												}
											}, 100);
										}else{
											sessiondetail_scrollid.fullScroll(ScrollView.FOCUS_DOWN);
										}
										editText.setFocusable(true);
										editText.setFocusableInTouchMode(true);
										editText.requestFocus();
									}
								});
							}
						});
					}else{
						return;
					}
					if(msglist.size()>0){
						firstmid=(refreshaction?msglist.get(msglist.size()-1).getReceivetime():msglist.get(0).getReceivetime());
					}
				}
			}
		} ,refreshaction);
	}
	
	
	
	/**
	 * @功能 设置常用语、文件、表情等用户数据的显示
	 */
	private void setUserThing(){
		// Fills three adapters: numbered phrases (as in onStart), the file list, and the face
		// grid.
		List<UserThing> common = fastView.getAction().getUserThing(Config.user_wordType);//常用短语
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		int index=1;
		for(UserThing com:common){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("title", String.valueOf(index)+". "+com.getContent());
			list.add(map);
			index++;
		}
		AdapterSessionDetail adapter = new AdapterSessionDetail(this,list,this);
		listview.setAdapter(adapter);
		
		List<UserThing> fileuser = fastView.getAction().getUserThing(Config.user_FileType);//文件
		List<Map<String,Object>> filelist = new ArrayList<Map<String,Object>>();
		for(UserThing file:fileuser){
			Map<String,Object> map = new HashMap<String,Object>();
			// The icon is the text after the last dot in the url. For a url ending "report.pdf"
			// with name "report", the title is "report.pdf" and the icon is "pdf". A url without a
			// dot gives -1+1=0, so the whole url becomes the icon.
			String icon=file.getUrl().substring(file.getUrl().lastIndexOf(".")+1);
			map.put("title", file.getName()+"."+icon);
			map.put("url", file.getUrl());
			map.put("size", file.getSize());
			map.put("icon", icon);
			filelist.add(map);
		}
		AdapterSessionDetailFile adapterfile = new AdapterSessionDetailFile(this,filelist,this,fastView,msgAction);
		lvfile.setAdapter(adapterfile);
		ArrayList<HashMap<String, Object>> lstGridItem = new ArrayList<HashMap<String, Object>>();// 存放表情数据
	    // Each Config.face row supplies the image in column 0 and the text in column 1.
	    // ItemClickListener appends that text to the input.
	    for (int i = 0; i < Config.face.length; i++)
	        {
	            HashMap<String, Object> map = new HashMap<String, Object>();
	            map.put("image", Config.face[i][0]);
	            map.put("text", Config.face[i][1]);
	            lstGridItem.add(map);
	        }
	        SimpleAdapter saImageItems = new SimpleAdapter(this, lstGridItem,
	        		R.layout.sessdetail_gridview, new String[] { "image", "text" }, new int[] {
	        		R.id.sessdetail_bottom_gv, R.id.sessdetail_bottom_text });
	        mGrid.setAdapter(saImageItems);
	        mGrid.setOnItemClickListener(new ItemClickListener());
	}
	
	/**
	 * @param con
	 * @功能说明:点击文件、推荐内容、经典范例的显示
	 */
	public void LayoutShow(int con){
		// Every panel is hidden first, so at most one of con1 to con4 is visible afterwards.
		// msgAction is dereferenced, so this must not run before onCreate has built it.
		con1.setVisibility(View.GONE);
		con2.setVisibility(View.GONE);
		con3.setVisibility(View.GONE);
		con4.setVisibility(View.GONE);
		if(msgAction.copyAndTranspond!=null && msgAction.copyAndTranspond.view.getVisibility()==View.VISIBLE){
			msgAction.copyAndTranspond.display(false);
		}
		switch(con){
			case 1:
				con1.setVisibility(View.VISIBLE);
				break;
			case 2:
				con2.setVisibility(View.VISIBLE);
				break;
			case 3:
				con3.setVisibility(View.VISIBLE);
				break;
			case 4:
				con4.setVisibility(View.VISIBLE);
				break;
			// Opens no panel. It only puts text1 and text2 back on their plain drawables, not the
			// "a" variants that the tab handlers set when a panel opens.
			case 100:
				text1.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.sessdetail_bottom6),null,null);
				text2.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.sessdetail_bottom5),null,null);
				break;
		}
	}
	
	/**
	 * @功能说明:显示等待的旋转gif图片
	 */
	public void gifshow(){
		giflayout.setVisibility(View.VISIBLE);
		loading.setStart();
	}
	
	/**
	 * @功能说明:滚动到顶部并隐藏等待的旋转gif图片
	 */
	public void gifhide(){
		// The scroll is posted to run on the next pass, and the spinner is stopped and hidden 200
		// ms later.
		sessiondetail_scrollid.post(new Runnable() {
			public void run() {
				sessiondetail_scrollid.fullScroll(ScrollView.FOCUS_UP);
			}
		});
		Handler handler = new Handler();
		Runnable runnable = new Runnable(){
			public void run() {
				giflayout.setVisibility(View.GONE);
				loading.setStop();
			}
		};
		handler.postDelayed(runnable, 200);	
	}
	
	
	/**
	 * @功能说明:为每个控件赋值
	 */
	private void findComponent(){
		con1=(LinearLayout)super.findViewById(R.id.sess_bottom_con1);
		con2=(LinearLayout)super.findViewById(R.id.sess_bottom_con2);
		con3=(LinearLayout)super.findViewById(R.id.sess_bottom_con3);
		con4=(LinearLayout)super.findViewById(R.id.sess_bottom_con4);
		editText=(EditText)super.findViewById(R.id.editText);
		buttonNewnum=(TextView)super.findViewById(R.id.buttonNewnum);
		topCenter=(TextView)super.findViewById(R.id.topCenter);
		addCommon=(TextView)super.findViewById(R.id.addCommon);
		sessdetail_content=(LinearLayout)findViewById(R.id.sessdetail_content);
		loading = (TypegifView)super.findViewById(R.id.gifView1);
		sessiondetail_scrollid=(ScrollView)super.findViewById(R.id.sessiondetail_scrollid);
		send=(Button)super.findViewById(R.id.send);
		text1=(TextView)super.findViewById(R.id.sess_bottom1);
		// listview is assigned here, so the null check in onStart passes on every start after
		// onCreate.
		listview = (ListView) super.findViewById(R.id.sessdetail_message);
		addcard = (Button) super.findViewById(R.id.addcard);
		lvfile = (ListView) super.findViewById(R.id.sessdetail_filelist);
		text2=(TextView)super.findViewById(R.id.sess_bottom2);
		mGrid = (MyGridView)findViewById(R.id.sessdetail_gridview);
		sessdetail_bottom_file = (TextView)super.findViewById(R.id.sessdetail_bottom_file);
		bottom_message = (TextView)super.findViewById(R.id.bottom_message);
		actionImage=(TextView)super.findViewById(R.id.actionImage);
		yulan=(LinearLayout)super.findViewById(R.id.yulan);
		uploadImage=(ImageView)super.findViewById(R.id.uploadImage);
		localImage=(Button)super.findViewById(R.id.localImage);
		achieve=(Button)super.findViewById(R.id.achieve);
		fileSize=(TextView)super.findViewById(R.id.fileSize);
		detailBack=(LinearLayout)super.findViewById(R.id.detailBack);
		rootDir=(RelativeLayout)super.findViewById(R.id.rootDir);
		// historylayout is assigned here; several listeners, setPosition and onKeyDown read it.
		historylayout=(LinearLayout)super.findViewById(R.id.historylayout);
		historylistview=(ListView)super.findViewById(R.id.historylistview);
		historyLogo=(ImageView)super.findViewById(R.id.historyLogo);
		looking=(Button)super.findViewById(R.id.looking);
		addcard2=(Button)super.findViewById(R.id.addcard2);
	}
	
	/**
	 * @param layout
	 * @param left
	 * @功能说明: 设置layout的左边距
	 */
	public void setMarginLeft(LinearLayout layout,int left){
		// Replaces the layout's params with RelativeLayout params, so the layout passed in must be
		// a child of a RelativeLayout. The new params fill the parent except for the left margin.
		RelativeLayout.LayoutParams lplayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lplayout.setMargins(left, 0, 0, 0);
		layout.setLayoutParams(lplayout);
	}
	
	/**
	 * @功能说明: 设置滑动动画
	 */
	@SuppressLint("NewApi")
	public void setPosition(boolean show){
		// Showing hides the keyboard and slides the layer in from the right screen edge over 300
		// ms, then sets its left margin to 100. Hiding slides it out over the same 300 ms and sets
		// it GONE only after 300 ms, so it stays visible until the animation ends.
		int screenWidth=this.getWindowManager().getDefaultDisplay().getWidth();
		if(show && lookurlnum>0){//移动到中间
			 InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				  imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			anim=new TranslateAnimation(screenWidth, 0, 0, 0);
			anim.setDuration(300);
			lookStatus=true;
			historylayout.setVisibility(View.VISIBLE);
			historylayout.startAnimation(anim);
			setMarginLeft(historylayout,100);
		}else if(!show && lookurlnum>0){
			anim=new TranslateAnimation(0, screenWidth, 0, 0);
			anim.setDuration(300);
			historylayout.startAnimation(anim);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				public void run() {
					historylayout.setVisibility(View.GONE);
				}
			}, 300);
			lookStatus=false;
		}
	}
	
	/**
	 * @功能说明:注册按钮事件
	 */
	private void registerButton(){
		// Returns false so the touch still reaches the content; a press only closes the side layer
		// if it is open.
		sessdetail_content.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					if(historylayout.getVisibility()==View.VISIBLE){
						setPosition(false);
					}
				}
				return false;
			}
		});
		
		// On release, this sends the bitmap that onActivityResult stored as a diy image message
		// under a fresh sendid. The message is drawn through msgAction.sendMsg only; this handler
		// does not call fastView.getAction().sendMsg.
		achieve.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.sessdetail_wc4a);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					yulan.setVisibility(View.GONE);
					LayoutShow(100);
					v.setBackgroundResource(R.drawable.sessdetail_wc);
					String sendid=String.valueOf(FastYuUtil.produceSendMid());
					Message message=new Message();
					message.setShowdiy(Config.msg_diy);
					message.setFujian(bitmap);
					message.setMsg(FastYuUtil.setUserThing("image", "", "", ""));
					message.setReceivetime(FastYuUtil.getNowTime());
					message.setSendid(sendid);
					msgAction.sendMsg(message,sendid,false);
				}else if(event.getAction()==MotionEvent.ACTION_CANCEL){
					v.setBackgroundResource(R.drawable.sessdetail_wc);
				}
				return false;
			}
		});
		
		
		localImage.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view) {
				yulan.setVisibility(View.GONE);
			}
		});
		
		actionImage.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view) {
				uploadImage();
			}
		});
		
		// Both card buttons share AddCardAction, which changes drawables only for addcard2.
		addcard.setOnTouchListener(new AddCardAction());
		
		addcard2.setOnTouchListener(new AddCardAction());
		
		// Opens ContentAdd on touch down; onStart rebuilds the phrase list when the screen is
		// shown again.
		addCommon.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					Intent intent=new Intent(SessionDetail.this,ContentAdd.class);
					Bundle data=new Bundle();
					data.putString("type", "commonphrase");
					intent.putExtras(data);
					startActivity(intent);  
				}
				return false;
			}
		});
		
		// Returns true so this view receives the UP and CANCEL events that restore the drawables.
		// It expects at least three children. On release it closes an open side layer, or else
		// goes back.
		detailBack.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					detailBack.getChildAt(0).setBackgroundResource(R.drawable.session_top_lefta1);
					detailBack.getChildAt(1).setBackgroundResource(R.drawable.session_top_lefta2);
					detailBack.getChildAt(2).setBackgroundResource(R.drawable.session_top_lefta3);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					detailBack.getChildAt(0).setBackgroundResource(R.drawable.session_top_left1);
					detailBack.getChildAt(1).setBackgroundResource(R.drawable.session_top_left2);
					detailBack.getChildAt(2).setBackgroundResource(R.drawable.session_top_left3);
					if(historylayout.getVisibility()==View.VISIBLE){
						setPosition(false);
					}else{
						FastYuUtil.goBack();
					}
				}else if(event.getAction()==MotionEvent.ACTION_CANCEL){
					detailBack.getChildAt(0).setBackgroundResource(R.drawable.session_top_left1);
					detailBack.getChildAt(1).setBackgroundResource(R.drawable.session_top_left2);
					detailBack.getChildAt(2).setBackgroundResource(R.drawable.session_top_left3);
				}
				return true;
			}
		});
		
		// Empty text is ignored. The message is drawn locally first, the input is cleared, and
		// then it is handed to fastView.getAction().sendMsg. Its receivetime comes from a second
		// produceSendMid call plus Config.timeToServer, separate from the sendid.
		send.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.sessdetail_bottom4a);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.sessdetail_bottom4);
					String text=String.valueOf(editText.getText());
					if(!text.equals("")){
						String sendid=String.valueOf(FastYuUtil.produceSendMid());
						final Message message=new Message();
						message.setMsg(text);
						message.setReceivetime(FastYuUtil.produceSendMid()+Config.timeToServer);
						message.setJustSent(true);
						message.setSendid(sendid);
						message.setTouid(touidnow);
						msgAction.sendMsg(message,sendid,false);
						editText.setText("");
						Handler handler = new Handler();
						handler.postDelayed(new Runnable(){
							public void run() {
								sessiondetail_scrollid.fullScroll(ScrollView.FOCUS_DOWN); 
								editText.setFocusable(true);
								editText.setFocusableInTouchMode(true);
								editText.requestFocus();
							}
						}, 100);
						fastView.getAction().sendMsg(message);
					}
				}else if(event.getAction()==MotionEvent.ACTION_CANCEL){
					v.setBackgroundResource(R.drawable.sessdetail_bottom4);
				}
				return false;
			}
		});
		
		// With the keyboard up, it toggles the keyboard away and opens con1 200 ms later, without
		// toggling. Otherwise, it resets text2's icon and toggles con1 open or closed.
		text1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					if(input){
						((InputMethodManager) getApplicationContext()
			 			 		.getSystemService(INPUT_METHOD_SERVICE))  
			 					.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
			 			 		Handler handler = new Handler();
						 		handler.postDelayed(new Runnable(){
						 			public void run() {
						 				LayoutShow(1);
							 			text1.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.sessdetail_bottom6a),null,null);
						 			}
						 		}, 200);
					}else{
						text2.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.sessdetail_bottom5),null,null);
						if(con1.getVisibility()==View.VISIBLE){
							con1.setVisibility(View.GONE);
							text1.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.sessdetail_bottom6),null,null);
						}else{
							LayoutShow(1);
							text1.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.sessdetail_bottom6a),null,null);
						}
					}
				}
				return false;
			}
		});
		
		// Mirrors text1 for con4. The delayed branch always opens, and the other branch toggles.
		text2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					if(input){
						((InputMethodManager) getApplicationContext()
			 			 		.getSystemService(INPUT_METHOD_SERVICE))  
			 					.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
			 			 		Handler handler = new Handler();
						 		handler.postDelayed(new Runnable(){
						 			public void run() {
						 				text2.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.sessdetail_bottom5a),null,null);
					 					LayoutShow(4);
						 			}
						 		}, 200);
					}else{
						if(con4.getVisibility()==View.VISIBLE){
							con4.setVisibility(View.GONE);
							text2.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.sessdetail_bottom5),null,null);
						}else{
							text2.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.sessdetail_bottom5a),null,null);
							LayoutShow(4);
						}
					}
				}
				return false;
			}
		});
		
		// These two tabs toggle con3 and con2 without changing any tab icon.
		sessdetail_bottom_file.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(con3.getVisibility()==View.VISIBLE){
					con3.setVisibility(View.GONE);
				}else{
					LayoutShow(3);
				}
			}
		});
		
		bottom_message.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(con2.getVisibility()==View.VISIBLE){
					con2.setVisibility(View.GONE);
				}else{
					LayoutShow(2);
				}
			}
		});
		
		looking.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					setPosition(true);
				}
				return false;
			}
		});
		
		//从左向右滑触发返回事件
		historylayout.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_MOVE){
					int nowX=(int)event.getX();
					// Pressing at x=10 and moving to x=55 gives 45 > 40, so the layer closes. The
					// handler returns true so that MOVE events keep arriving after DOWN.
					if((nowX-lookStartX)>40 && lookStatus){
						setPosition(false);
					}
				}else if(event.getAction()==MotionEvent.ACTION_DOWN){
					lookStartX=(int)event.getX();
				}
				return true;
			}
		});
		
		//点击消息界面时检测是否需要关闭软键盘
		sessiondetail_scrollid.getChildAt(0).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					// Also closes any open bottom panel when the message area is tapped.
					LayoutShow(100);
				}
				return false;
			}
		});
		
		
		rootDir.getViewTreeObserver().addOnGlobalLayoutListener(      
				new ViewTreeObserver.OnGlobalLayoutListener(){   
				   @Override  
				   public void onGlobalLayout() {  
				        int heightDiff = rootDir.getRootView().getHeight()-rootDir.getHeight(); 
				        if(heightDiff>100){//软键盘是显示出来了
				        	// The scroll and focus run only on the change from hidden to shown.
				        	// Every later layout pass while the keyboard is up still closes the
				        	// panels.
				        	if(!input){
						        Handler handler = new Handler();
						 	    handler.post(new Runnable(){
						          public void run() {
						        	  sessiondetail_scrollid.fullScroll(ScrollView.FOCUS_DOWN);
								        	editText.setFocusable(true);
								        	editText.setFocusableInTouchMode(true);
								        	editText.requestFocus();
						          }
						      }); 
				        	}
						     input=true;
						     LayoutShow(100);
				        }else{//软键盘收缩了
				        	input=false;
				        }
				   }      
				});  
	}
	
	
	
	/**
	 * @功能说明:设置收接到的消息的数目
	 */
	public void setNewMsgNum(){
		// A total of 3 shows "消息(3)"; a total of 0 or less shows "返回".
		if(fastView.getAction().getTotalNum()>0){
			buttonNewnum.setText("消息("+fastView.getAction().getTotalNum()+")");
		}else{
			buttonNewnum.setText("返回");
		}
	}
	
	
	
	@Override
	protected void onDestroy() {
		// getUidNow is read for the sync before setUidNow("") clears it, so this order has to
		// stay.
		fastView.getAction().synchLastMid(fastView.getAction().getLoginUser().getGonghao(),FastYuAndrdView.getUidNow());
		if(FastYuAndrdView.mainActivity!=null){
			FastYuAndrdView.mainActivity.setBottomMsgNum();
		}
		FastYuAndrdView.setUidNow("");
		touidnow="";
		firstmid=(long) 0;
		lasttime=0;
		super.onDestroy();
	}
	
	
	/**
	 * @param filePath
	 * @return
	 * @功能 验证打开文件的格式
	 */
	private boolean chackFile(String filePath){
		String[] arrs={"gif","jpg","jpeg","png","tif","doc","docx","xls","ppt","pps","xls","pdf","txt","wps","rar","zip","bmp","xlsx","et","dps","pptx","swf"};
		// The text after the last dot is compared exactly and case-sensitively, so "a.JPG" is
		// rejected while "a.jpg" passes. A path without a dot compares the whole path.
		String suffix=filePath.substring(filePath.lastIndexOf(".")+1);
		boolean b=false;
		for(int i=0;i<arrs.length;i++){
			if(arrs[i].equals(suffix)){
				b=true;
				break;
			}else{
				b=false;
			}
		}
		return b;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back closes an open side layer instead of leaving the screen.
		if(keyCode==KeyEvent.KEYCODE_BACK && historylayout.getVisibility()==View.VISIBLE){
			setPosition(false);
			ret=true;
		}else{
			ret=super.onKeyDown(keyCode, event);
		}
		return ret;
	 }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When storage is not mounted, the toast shows for every result, including cancelled ones.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			// The request code is not checked, so any OK result is
			// treated as a picked file.
			if(resultCode == RESULT_OK){
				Uri uri=data.getData();
				// Stored in the field filePath; data is dereferenced only for OK results.
				filePath=FastYuUtil.getFilePath(data.getData(),this);
				String fileName=filePath.substring(filePath.lastIndexOf("/")+1);
				if(!chackFile(filePath)){
					Toast tiast=Toast.makeText(this,"该文件不可上传！",Toast.LENGTH_SHORT);
					tiast.setGravity(Gravity.CENTER, 0, 0);
					tiast.show();
				}
				else{
					// Images are only previewed here. The scaled bitmap stays in the field bitmap
					// until achieve sends it.
					if(FastYuUtil.isImageFile(filePath)){
						bitmap=FastYuUtil.getSmallImage(this,uri,uploadImage,fileName);
						yulan.setVisibility(View.VISIBLE);
					}else{
						File dataFile = new File(Uri.decode(filePath));
					    FileInputStream fis = null;
					    String fileLen="";
						try {
							fis = new FileInputStream(dataFile);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						try {
							if(fis!=null){
								// Sizes are bytes from available() divided by 1024. Five bytes
								// give "0.005KB" with three decimals, and 2048 bytes give
								// "2.00KB". If the stream cannot open, fileLen stays "" and the
								// message is still sent.
								if(fis.available()<=10){
									fileLen=String.format("%.3f", ((double)fis.available())/1024)+"KB";
								}else{
									fileLen=String.format("%.2f", ((double)fis.available())/1024)+"KB";
								}
								fis.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
				        // The file message is drawn locally with the path, the size text and the
				        // decoded file name.
				        Message message = new Message();
				        message.setShowdiy(Config.msg_diy);
				        LayoutShow(100);
				        String sendid=String.valueOf(FastYuUtil.produceSendMid());
				        message.setSendid(sendid);
				        message.setFujian("file");
				        message.setTouid(touidnow);
				        message.setFilepath(filePath);
				        message.setMsg(FastYuUtil.setUserThing("file", filePath, fileLen, Uri.decode(fileName)));
				        message.setReceivetime(FastYuUtil.getNowTime());
				        msgAction.sendMsg(message,sendid,false);
					}
				}
			}
		}else{
			Toast tiast=Toast.makeText(this,"SD卡不可用！",Toast.LENGTH_SHORT);
			tiast.setGravity(Gravity.CENTER, 0, 0);
			tiast.show();
		}
		// super runs on every path, whatever the storage state or result.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * @功能说明:点击表情则直接追加到文本框以供继续编辑发送
	 */
	public class ItemClickListener implements AdapterView.OnItemClickListener{
		/**
		 * The item is a map built in setUserThing. Its "text" is appended at the cursor's end, and
		 * the panels close.
		 */
		public void onItemClick(AdapterView<?> parent, View view,int position, long id){
			HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
			editText.append(item.get("text").toString());
			LayoutShow(100);
	    }
	}
	
	
	public Long getFirstmid() {
		return firstmid;
	}
	public void setFirstmid(Long firstmid) {
		this.firstmid = firstmid;
	}
	

	@Override
	protected void onPause() {
		// Marks this screen as paused in fastView until the next onResume.
		fastView.setCurentActivity(Config.Activity.SessionDetaiOnPause);
		super.onPause();
	}
	
	/**
	 * @功能说明:看大图返回时不滚动到底部
	 */
	public static boolean lookBigImg=false;
	@Override
	protected void onResume() {
		if(!lookBigImg){
			sessiondetail_scrollid.fullScroll(ScrollView.FOCUS_DOWN);
		}
		lookBigImg=false;
		FastYuAndrdView.setUidNow(touidnow);
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate when the relaunch intent carries no usable receiveUid.
		outState.putString("touid", touidnow);
		super.onSaveInstanceState(outState);
	}
	
	public static String movedirection="";
	/**
	 * Only addcard2 swaps pressed drawables. Either button, on release, opens IntentionShow with
	 * touidnow as both referuid and receiveUid and contentView set to "intentionEdit". It returns
	 * false, so other handling of the event continues.
	 */
	private class AddCardAction implements View.OnTouchListener{
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				if(v.getId()==R.id.addcard2){
					v.setBackgroundResource(R.drawable.sessdetail_top_righta);
				}
			}else if(event.getAction()==MotionEvent.ACTION_UP){
				if(v.getId()==R.id.addcard2){
					v.setBackgroundResource(R.drawable.sessdetail_top_right);
				}
				Intent intent=new Intent(SessionDetail.this,IntentionShow.class);
				Bundle data=new Bundle();
				data.putString("referuid", touidnow);
				data.putString("receiveUid", touidnow);
				data.putString("contentView", "intentionEdit");
				intent.putExtras(data);
				startActivity(intent);
			}else if(event.getAction()==MotionEvent.ACTION_CANCEL){
				if(v.getId()==R.id.addcard2){
					v.setBackgroundResource(R.drawable.sessdetail_top_right);
				}
			}
			return false;
		}
	}
	
	/**
	 * Each chat screen has its own, set by its findComponent.
	 */
	public LinearLayout historylayout=null;         //历史界面层
}
