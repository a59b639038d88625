/*
 * Implements the chat client's action layer, which the UI and the polling service call to log in
 * and out, send messages, read history, and manage business cards, quick-reply words and file
 * transfers. Reads go straight to the local DAOs. Operations that need the server start a new
 * thread, call WebManage, FastYuHttpReq or FileManage there, and report back through a
 * FastYuCallBack; the int they return only means the work was started. Most methods read the
 * signed-in user from PollingService.getLoginUser(), so they expect a login to have filled it.
 * Every DAO and the WebManage are built with a reference to this object.
 */
package bellaro.fast.data.impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;

import bellaro.fast.data.FastYuAction;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.FastYuCallBack;
import bellaro.fast.data.modelDao.ContactDao;
import bellaro.fast.data.modelDao.ContactItemDao;
import bellaro.fast.data.modelDao.MessageDao;
import bellaro.fast.data.modelDao.UserCardDao;
import bellaro.fast.data.modelDao.UserDao;
import bellaro.fast.data.modelDao.UserThingDao;
import bellaro.fast.model.Contact;
import bellaro.fast.model.ContactItem;
import bellaro.fast.model.Message;
import bellaro.fast.model.User;
import bellaro.fast.model.UserCard;
import bellaro.fast.model.UserThing;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;
import bellaro.fast.web.FastYuHttpReq;
import bellaro.fast.web.FileManage;
import bellaro.fast.web.PollingService;
import bellaro.fast.web.WebManage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FastYuActionImpl implements FastYuAction{
	/**
	 * The DAOs and WebManage below are created once per instance in the constructor and exposed
	 * through getters, so helpers built with this instance reach the same objects.
	 */
	private UserDao userDao=null;
	private ContactDao contactDao=null;
	private ContactItemDao contactItemDao=null;
	private WebManage webManage=null;
	private MessageDao messageDao=null;
	private UserCardDao cardDao=null;
	private UserThingDao thingDao=null;
	private FileManage fileManage=null;
	private Context context=null;
	/**
	 * Lazily filled by getAndrdView when setAndrdView was never called.
	 */
	private FastYuAndrdView fastAndView;
	/**
	 * Shared instance returned by getServiceAction; it is created once and then kept, so a later
	 * change of context does not reach it.
	 */
	private static FastYuAction serviceAction = null;
	/**
	 * Static, so a value set by login or setDirectLogin on any instance is seen by isDirectLogin
	 * on every instance.
	 */
	private static boolean isDirectlyLogin=false;
	/**
	 * 
	 * @param context
	 */
	private FastYuActionImpl(Context context) {
		// Each DAO and the WebManage get this instance so they can call back into it, while
		// FileManage is built without one.
		this.context=context;
		userDao=new UserDao(this);
		contactDao=new ContactDao(this);
		contactItemDao=new ContactItemDao(this);
		webManage=new WebManage(this);
		messageDao=new MessageDao(this);
		cardDao=new UserCardDao(this);
		thingDao=new UserThingDao(this);
		fileManage = new FileManage();
	}
	/**
	 * 获得FastYuAction 主要用于Service和指定的Activity
	 * @return
	 */
	public static FastYuAction getServiceAction() {
		// The context is taken from the running PollingService first and only falls back to the
		// view's current context when the service has none.
		if(serviceAction==null){
			Context context= PollingService.get();
			if(context==null)
				context=FastYuAndrdView.currentContext;
			serviceAction=new FastYuActionImpl(context);
		}
		return serviceAction;
	}
	/**
	 * 获得FastYu实例，用于短时间内访问FastYU的操作
	 * @return
	 */
	public static FastYuAction getSingleAction(Context context){
		// Unlike getServiceAction, each call builds a fresh instance with its own DAOs.
		return new FastYuActionImpl(context);
	}
	/**
	 * 登录
	 * @param username
	 * @param pwd
	 * @return
	 */
	public int login(final String username, final String pwd,boolean isDirectlyLogin,final FastYuCallBack callback) {
		// The flag is stored before the thread starts, so isDirectLogin already reflects this
		// attempt while WebManage.login is still running.
		FastYuActionImpl.isDirectlyLogin=isDirectlyLogin;
		Thread thread=new Thread(){
			@Override
			public void run() {
				webManage.login(username, pwd,callback);
			}
		};
		thread.start();
		return 1;
	}

	/**
	 * 获取最近聊天记录
	 * @return
	 */
	public List<Contact> getChatList(){
		// Looks up the id of the user's chat contact item (category Config.S_chat), then loads the
		// contacts filed under it.
		List<Contact> conts=contactDao.getListByItem(contactItemDao.getItemId(Config.S_chat, PollingService.getLoginUser().getUserid()).intValue());
		return conts;
	}
	/**
	 * 发送信息
	 * @param msg
	 * @return
	 */
	public int sendMsg(final Message msg){
		//如果是重新发送的
		if(msg.isResend()){
			// For a resend, the stored message matched by its send id is switched back to the
			// sending status before the message is added again below.
			messageDao.getWirteDao().alterMsg(null, msg.getSendid(), Config.msg_sending);
		}
		// The sender is set to the user's gonghao while userid gets the login user id; other
		// queries in this class key on one or the other.
		msg.setFromuid(PollingService.getLoginUser().getGonghao());
		Long nowtime=FastYuUtil.getNowTime();
		msg.setReceivetime(nowtime);
		msg.setUserid(PollingService.getLoginUser().getUserid());
		msg.setStatus(Config.msg_sending);
		// The add call receives the message before its text is rewritten into HTML below.
		messageDao.getWirteDao().add(msg);
		if(msg.getShowdiy()==Config.msg_diy){
			// For a custom message the text carries the attachment description, which FastYuUtil
			// turns into a UserThing whose type selects image or file markup.
			UserThing thing=FastYuUtil.getFileFromMsg(msg.getMsg());
			if(thing.getType()==Config.msg_img){
				 String url=htmlText(thing.getUrl());
				 // The image URL is HTML-encoded once and used twice, as the link target and as
				 // the img src.
				 msg.setMsg(String.format("<div class=\"feiyu_box_img\"><a href=\"%s\" target=\"_blank\" style=\"color:#fff; text-decoration:none;outline:none;\"><div class=\"feiyu_fdj\"></div><img src=\"%s\" title=\"点击查看原图\"></a></div>", url,url));
			}
			if(thing.getType()==Config.msg_file){
				String icon=thing.getIcotype();
				// Every value put into the file link, including URL, icon, display size and name,
				// is HTML-encoded first so the markup stays well formed.
				msg.setMsg(String.format("<font>文件:<a href=\"%s\" ico=\"fastyu_ico_%s\" isfile = \"1\" size=\"%s\" target=\"_blank\" style=\"color:#00F; font-size:12px;\">%s</a></font>", htmlText(thing.getUrl()),htmlText(icon),htmlText(String.valueOf(thing.getSizeShow())),htmlText(thing.getName())));
			}
		}else
			msg.setMsg(FastYuUtil.sendMsgFormater(msg.getMsg()));
			// The thread is started for both custom and plain messages, since the else branch
			// covers only the formatter call.
			Thread itemThread = new Thread(new Runnable() {
				@Override
				public void run() {
					webManage.sendMessage(msg);
				}
			});
			itemThread.start();
		return 1;
	}
	private static String htmlText(String s){
		// A null string passes through as null instead of being encoded; for example "a&b" becomes
		// "a&amp;b".
		return s==null?null:TextUtils.htmlEncode(s);
	}
	/**
	 * 获得用户信息 如果user存在 则是指定user的信息 否则默认是登录用户信息
	 */
	public int getUserInfo(User user) {
		// With no user given, the signed-in user's row is read from the DAO and pushed to the
		// view; a given user is instead stored and nothing is shown.
		if(user==null){
			User loginUser=userDao.getByUsername(PollingService.getLoginUser().getUserid());
			getAndrdView().setUserInfo(loginUser);
		}
		else
			userDao.add(user);
		return 1;
	}
	/**
	 * 获取通讯录列表
	 * @param type
	 * @return
	 */
	public List<ContactItem> getContactList(int type){
		return contactItemDao.getUserContacts(PollingService.getLoginUser().getUserid(), type);
	}

	@Override
	public List<User> getUserList() {
		return userDao.getList();
	}

	@Override
	public int preventUser(String uid) {
		return 1;
	}

	@Override
	public int loginOut(final String ssid) {
		// The logout state is set on the in-memory user first and then persisted by the UserDao,
		// before the server request is even started.
		PollingService.getLoginUser().setLoginState(Config.loginstate_logout);
		this.getUserDao().setLoginState();
		Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				FastYuHttpReq fastReq=new FastYuHttpReq();
				fastReq.setUrl(String.format("http://www.chat-portal.example/?gp_action=member.mem_logout&SS_ID=a.%s", ssid));
				fastReq.httpPost(null);
				// The logged URL has the session id replaced by asterisks, so the log line does
				// not carry it.
				FastYuUtil.writeLog("logout", String.format("http://www.chat-portal.example/?gp_action=member.mem_logout&SS_ID=a.%s", "***"),"");
			}
		});
		thread.start();
		return 0;
	}

	@Override
	public int addQuickWord(final String word,final FastYuCallBack callback) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				FastYuHttpReq req=new FastYuHttpReq();
				req.setUrl(String.format("http://www.chat-portal.example/chat/win/sysset.php?SS_ID=a.%s&inajax=1", PollingService.getLoginUser().getLastSsid()));
				// The index sent to the server is the next sequence number the thing DAO gives for
				// this user's words.
				req.SetParam("index", String.valueOf(thingDao.getNextWordXuehao(PollingService.getLoginUser().getGonghao())));
				req.SetParam("act", "setmyquickw");
				req.SetParam("val", word);
				req.httpPost(new FastYuCallBack() {
					@Override
					public void callBack(int id, String message, Object result) {
						// The word is stored locally only after the server reports success; any
						// other id is forwarded to the caller unchanged.
						if(id==1){
							UserThing wordThing=new UserThing();
							wordThing.setContent(word);
							wordThing.setType(Config.user_wordType);
							wordThing.setUserid(PollingService.getLoginUser().getGonghao());
							List<UserThing> list=new ArrayList<UserThing>(1);
							list.add(wordThing);
							thingDao.add(list);
							callback.callBack(1,message,result);
						}else{
							callback.callBack(id,message,result);
						}
					}
				});
			}
		}).start();
		return 1;
	}
	/**
	 * 获取消息记录 匹配时间 等于0时 表示拉取首页   否则表示进行分页
	 * @param firstTime
	 */
	public void getChatHisty(Long firstTime,final FastYuCallBack callBack,boolean isPull){
		// With no open conversation the callback still receives success, with a null result, so
		// callers can clear their view.
		if(FastYuAndrdView.getUidNow()==null || FastYuAndrdView.getUidNow().equals("")){
			//设置为空
			if(callBack!=null)
				callBack.callBack(1,"",null);
		}
		else
		{
			List<Message> msgList = null;
			// Zero means the newest Config.lastMsgCount messages; any other value is passed to the
			// paging overload as the time boundary.
			if(firstTime==0){
				msgList=messageDao.getListByUserid(PollingService.getLoginUser().getUserid(),FastYuAndrdView.getUidNow(),Config.lastMsgCount);
			}
			else{
				msgList=messageDao.getListByUserid(PollingService.getLoginUser().getUserid(),FastYuAndrdView.getUidNow(),Config.lastMsgCount,firstTime);
			}
			//如果本地数据库里面没有数据，现在就去服务器拉取一刀新的数据
			if(msgList.size()<1 && !FastYuAndrdView.getUidNow().equals(Config.refresh_uid) && !FastYuAndrdView.getUidNow().equals(Config.price_uid))
			{
				// Without isPull an empty local page ends here with success and a null result.
				if(!isPull){
					if(callBack!=null)
						callBack.callBack(1, null,null);
				}else{
					webManage.getMsgHistory(new FastYuCallBack(){
						@Override
						public void callBack(int id, String message,Object result) {
							// A server failure is also reported as id 1 with a null result, so
							// callers see it the same way as an empty history.
							if(id==1){
								if(callBack!=null){
									callBack.callBack(1, "",result);
								}
								
							}else
								if(callBack!=null)
									callBack.callBack(1, "", null);
						}
					});
				}
			}else{
				if(callBack!=null)
					callBack.callBack(1, "",msgList);
			}
		}
	}
	
	@Override
	public void synchLastMid(final String fromuid,final String touid) {
		// Only runs while some conversation is open; the request carries the last message id held
		// locally between the two uids.
		if(FastYuAndrdView.getUidNow()!=null){
			Thread toUidThread=new Thread(new Runnable(){
				@Override
				public void run() {
					String url=String.format("http://www.chat-portal.example/chat/index.php?uidnow=%s&lastidnow=%s&act=closetab&SS_ID=a.%s",touid,messageDao.getLastMid(touid, fromuid) ,PollingService.getLoginUser().getLastSsid());
					FastYuHttpReq req=new FastYuHttpReq();
					req.setUrl(url);
					// The GET is sent with a null callback, so its response is ignored.
					req.httpGet(null);
				}
			});
			toUidThread.start();
		}
	}

	@Override
	public int feedBack(final String content,final FastYuCallBack callBack){
		// Returns -1 right away when nobody is signed in; otherwise the post is started and its
		// raw result goes to the caller's callback.
		if(PollingService.getLoginUser()==null)
			return -1;
		new Thread(new Runnable(){
				@Override
				public void run() {
					FastYuHttpReq req=new FastYuHttpReq();
					req.setUrl(String.format("http://www.chat-portal.example/chat/win/sysset.php?SS_ID=a.%s&inajax=1", PollingService.getLoginUser().getLastSsid()));
					req.SetParam("title", "android feedback");
					req.SetParam("content", content);
					req.SetParam("act", "feedback");
					req.httpPost(callBack);
				}
			}).start();
		return 1;
	}
	@Override
	public List<UserCard> getCard(String forever) {
		return cardDao.getCards(PollingService.getLoginUser(), forever);
	}
	@Override
	public int checkUpdate(final FastYuCallBack callback) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				FastYuHttpReq req=new FastYuHttpReq();
				// When nobody is signed in the session slot is sent as "new", so the update check
				// can run before login.
				req.setUrl(String.format("http://www.chat-portal.example/chat/win/v.php?v=%s&SS_ID=a.%s&ukey=%s",Config.version,PollingService.getLoginUser()==null?"new":PollingService.getLoginUser().getLastSsid(),Config.ukey));
				req.httpPost(new FastYuCallBack() {
					@Override
					public void callBack(int id, String message, Object result) {
						// The server's id is folded into 1 with "success" or -1 with "failed", and
						// the raw result is passed along in both cases.
						if(id==1){
							callback.callBack(1, "success", result);
						}else{
							callback.callBack(-1, "failed",result);
						}
					}
				});
			}
		}).start();
		return 1;
	}
	@Override
	public int addCard(final UserCard uc,final FastYuCallBack callback) {
		Thread thread=new Thread(){
			@Override
			public void run() {
				FastYuHttpReq httpReq=new FastYuHttpReq();
				httpReq.setUrl(String.format("http://www.chat-portal.example/chat/win/win_ajax_handler.php?inajax=1&SS_ID=a.%s", PollingService.getLoginUser().getLastSsid()));
				httpReq.SetParam("act", "setcard");
				httpReq.SetParam("contacter", uc.getName());
				httpReq.SetParam("mphone", uc.getMphone());
				httpReq.SetParam("yixiang", String.valueOf(uc.getYixiang()));
				httpReq.SetParam("area", uc.getArea());
				httpReq.SetParam("company", uc.getCompany());
				httpReq.SetParam("uid", uc.getReferuid());
				httpReq.SetParam("phone", uc.getPhone());
				httpReq.SetParam("fax", uc.getFax());
				httpReq.SetParam("email", uc.getEmail());
				httpReq.SetParam("qq", uc.getQqmsn());
				httpReq.SetParam("zhiwei", uc.getZhiwei());
				httpReq.SetParam("beizhu", uc.getBeizhu());
				httpReq.SetParam("myuid", uc.getBelongUid());
				httpReq.SetParam("forever", String.valueOf(uc.getForever()));
				httpReq.httpPost(new FastYuCallBack() {
					@Override
					public void callBack(int id, String message, Object result) {
						if(id==1){
							try {
								JSONObject obj=new JSONObject(result.toString());
								// The response must be JSON with ok equal to 1; for example
								// {"ok":1,"id":42} gives the card id 42, and any other reply or a
								// parse error becomes -1 with empty strings.
								if(obj.getInt("ok")==1){
									// The caller is notified before the server id is copied into
									// the card and before the local insert.
									callback.callBack(1, "", result);
									uc.setCardid(obj.getInt("id"));
									cardDao.add(uc);
								}else{
									callback.callBack(-1, "", "");
								}
							} catch (JSONException e) {
								callback.callBack(-1, "", "");
							}
						}else{
							callback.callBack(-1, "", "");
						}
					}
				});
			}
		};
		thread.start();
		return 1;
	}
	@Override
	public int delCard(final UserCard uc, final FastYuCallBack callback) {
		Thread thread=new Thread(){
			@Override
			public void run() {
				FastYuHttpReq httpReq=new FastYuHttpReq();
				httpReq.setUrl(String.format("http://www.chat-portal.example/chat/win/sysset.php?inajax=1&SS_ID=a.%s", PollingService.getLoginUser().getLastSsid()));
				httpReq.SetParam("act", "delcard");
				httpReq.SetParam("ids", String.valueOf(uc.getCardid()));
				httpReq.httpPost(new FastYuCallBack() {
					@Override
					public void callBack(int id, String message, Object result) {
						if(id==1){
							try {
								JSONObject obj=new JSONObject(result.toString());
								// The local row is deleted only when the server answers ok equal
								// to 1; other replies and parse errors become -1 with empty
								// strings.
								if(obj.getInt("ok")==1){
									callback.callBack(1, "", result);
									cardDao.del(uc.getCardid());
								}else{
									callback.callBack(-1, "", "");
								}
							} catch (JSONException e) {
								callback.callBack(-1, "", "");
								Log.e("json", "jsonerror");
							}
						}else{
							callback.callBack(-1, "", "");
						}
					}
				});
			}
		};
		thread.start();
		return 0;
	}
	@Override
	public int UploadFile(final Object obj,final String type,final ProgressBar sendBar,final FastYuCallBack callback) {
		Thread thread=new Thread(){
			@Override
			public void run() {
				// The upload sends no extra form fields; the shared FileManage does the transfer
				// and reports progress on the given bar.
				Map<String, String> params = new HashMap<String, String>();
				fileManage.uploadFile(obj,String.format("http://www.chat-portal.example/member/ajax_fileupload.php?source=-50&SS_ID=a.%s",PollingService.getLoginUser().getLastSsid()), params,callback,sendBar,type);
			}
		};
		thread.start();
		return 0;
	}
	@Override
	public int DownLoadFile(final String url, final String destPath, final String size,final ProgressBar sendBar, final FastYuCallBack callback) {
		Thread thread=new Thread(new Runnable(){
			@Override
			public void run() {
				// Each download uses its own FileManage instead of the shared field.
				FileManage fileManage=new FileManage();
				fileManage.downloadPic(url, destPath, size, sendBar,callback);
			}
		});
		thread.start();
		return 0;
	}
	//获取名片dao
	public UserCardDao getUserCardDao(){
		return this.cardDao;
	}
	//获取自定义联系人 或者快速回复 或者 文件
	public UserThingDao getUserThingDao()
	{
		return this.thingDao;
	}
	public void setAndrdView(FastYuAndrdView andview) {
		this.fastAndView=andview;
	}
	public FastYuAndrdView getAndrdView(){
		// The first call without a set view caches the view from FastYuAndrdView.getAndView for
		// later calls.
		if(fastAndView==null){
			fastAndView=FastYuAndrdView.getAndView();
			return fastAndView;
		}
		else
			return fastAndView;
	}
	public void directlyLogin(FastYuCallBack callback) {
		// Logs in again with the user id and password kept on the current login user and marks the
		// attempt as direct.
		this.login(PollingService.getLoginUser().getUserid(), PollingService.getLoginUser().getPassword(),true,callback);
	}

	public ContactDao getContactDao(){
		return this.contactDao;
	}
	public ContactItemDao getContactItemDao(){
		return this.contactItemDao;
	}
	public MessageDao getMessageDao(){
		return this.messageDao;
	}
	public UserDao getUserDao(){
		return this.userDao;
	}
	public WebManage getWebManage(){
		return this.webManage;
	}
	public FileManage getPicManage(){
		return this.fileManage;
	}
	public Context getContext() {
		return this.context;
	}
	public String getLogo(String uid) {
		// A null uid means the signed-in user's own logo; any other uid is looked up among the
		// contacts.
		if(uid==null)
			return PollingService.getLoginUser().getLogo();
		return contactDao.getLogo(uid);
	}
	public int getTotalNum() {
		// Counts unread messages stored for the login user id.
		return messageDao.getTotalNoRead(PollingService.getLoginUser().getUserid());
	}
	public List<UserThing> getUserThing(int type) {
		// Quick words and other user things are filed under the user's gonghao, not the login user
		// id.
		return thingDao.getList(type, PollingService.getLoginUser().getGonghao());
	}
	public void deleLoginUser(String username) {
		userDao.delete(username);
	}

	public boolean isDirectLogin() {
		return isDirectlyLogin;
	}
	public void setDirectLogin() {
		// Only sets the shared flag to true; it is reset only through another call to login.
		FastYuActionImpl.isDirectlyLogin=true;
	}

	public User getLoginUser(){
		return PollingService.getLoginUser();
	}
	@Override
	public void initUserInfo() {
		getWebManage().initUserInfo();
	}

	@Override
	public void getShopInfo(Activity activity) {
		getWebManage().getShopInfo(activity);
	}
}
