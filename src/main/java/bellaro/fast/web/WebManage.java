/*
 * Runs the client's session with the chat server: login, the repeating poll, sending messages,
 * loading history and visitor details, and writing server replies into local DAOs and the views on
 * screen. Polling is driven by an alarm service, and each run calls dealThePolling. That method
 * checks netCheck and the static isReqSend/lastReqTime pair, then has startNewReq start a thread
 * that runs getServeData. A successful poll reply goes to parseServerData: forced-offline codes
 * first, then online/offline lists, and the full data sections only when the data version changes.
 * login must succeed and store an SS_ID before doPolling starts the service; quit and notifyLogout
 * stop it.
 */
package bellaro.fast.web;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import bellaro.fast.data.FastYuAction;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.FastYuCallBack;
import bellaro.fast.fastyu.Login;
import bellaro.fast.fastyu.R;
import bellaro.fast.model.Contact;
import bellaro.fast.model.ContactLooking;
import bellaro.fast.model.Message;
import bellaro.fast.model.User;
import bellaro.fast.model.UserCard;
import bellaro.fast.model.UserThing;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;
import bellaro.fast.util.PollingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance works through one FastYuAction for its DAOs and view. The static flags below are
 * shared by every instance and by the login and poll threads.
 */
public class WebManage {

	private FastYuAction fastAction = null;
	/**
	 * Because this is static, a poll that is still pending blocks new ones. The block lasts until
	 * that poll's callback clears the flag or Config.reqFailedTime passes (see dealThePolling).
	 */
	private static boolean isReqSend = false;// 轮询时，网络请求是否已经发出
	/**
	 * Each login sets this to false. If it is true when the login reply arrives, the reply handler
	 * returns without touching any state.
	 */
	public static boolean userQuit = false;
	private boolean isConnected = true;
	/**
	 * Set once failedReqCount reaches Config.reqFailedCount. Cleared by the next successful poll,
	 * by initUserInfo or by quit.
	 */
	private boolean isBreak = false;
	/**
	 * Counts consecutive failed polls. Any success resets it, and so does quit.
	 */
	private int failedReqCount = 0;
	/**
	 * Start time of the last poll, used to ignore a stale isReqSend flag.
	 */
	private static long lastReqTime = 0L;
	/**
	 * True means no login is running. login sets it to false, and the login reply handler or quit
	 * sets it back. While it is false, another login call fails at once with -1, and netCheck
	 * shows the link tip and skips the tick.
	 */
	private static boolean loginLock = true;
	/**
	 * Lets notifyLogout show its disconnect dialog at most once, until initUserInfo sets it again.
	 */
	private static boolean notifylock = true;
	/**
	 * Callback of the last login that failed at the network level. netCheck passes it to the login
	 * it retries when it sees the failed state.
	 */
	private FastYuCallBack loginCallBack;
	
	/**
	 * Type codes passed to addContactToDB. Only chat changes what that method does.
	 */
	private static final int guwen=2;
	private static final int chat=3;
	private static final int staff=4;
	public WebManage(FastYuAction fastAction) {
		this.fastAction=fastAction;
	}
	public boolean isBreak() {
		return isBreak;
	}
	/**
	 * Resets the connection flags and allows the disconnect dialog again. failedReqCount and
	 * loginLock are left as they are.
	 */
	public void initUserInfo(){
		isBreak = false;
		isConnected = true;
		notifylock = true;
	}
	/**
	 * The poll runs on a new thread and is skipped when the login state is negative. So netCheck
	 * can return true for a negative state and still send no request.
	 */
	public void startNewReq(){
		Thread reqThread = new Thread() {
			public void run() {
				if(PollingService.getLoginUser().getLoginState()>=0){
					getServeData();
				}
			}
		};
		reqThread.start();
	}
	
	/**
	 * @Title: netCheck
	 * @Description:网络状态检查
	 * @param @return 
	 * @return boolean false 手机断网或正在登录，本次不发请求
	 */
	public boolean netCheck() {
		boolean result = false;
		isConnected = FastYuUtil.isConnect(PollingService.get());
		// Branches are tried in order: no connectivity, login running, login failed, server not
		// answering, other negative state, then healthy. The first three return false, so no poll
		// happens on that tick; the rest return true.
		if (!isConnected) {
			// 手机断网了
			netTip(View.VISIBLE,R.string.networktip1);
		}else if(!loginLock){
			netTip(View.VISIBLE, R.string.networktip_link);
		}else if(PollingService.getLoginUser().getLoginState() == Config.loginstate_failed){
			// quit stops the polling service and resets the counters. A background thread then
			// retries login with the callback saved from the last network failure, and a
			// successful retry restarts polling through doPolling.
			quit();
			new Thread(){
				public void run(){
					login(loginCallBack);
				}
			}.start();
		}else if (isBreak) {
			// 手机未断网，但服务器无响应
			netTip(View.VISIBLE,R.string.networktip3);
			// Returns true even though the server isn't answering, so polling goes on and the next
			// success can clear isBreak.
			result = true;
		} else if(PollingService.getLoginUser().getLoginState() < 0){
			// Relogin, session-over, wrong-password and other negative states each show their own
			// tip. This returns true, but startNewReq then skips the poll because the state is
			// below 0.
			result = true;
			switch (PollingService.getLoginUser().getLoginState()) {
			case Config.loginstate_relogin:
				netTip(View.VISIBLE, R.string.networktip6);
				break;
			case Config.loginstate_ssover:
				netTip(View.VISIBLE, R.string.networktip_link);
				break;
			case Config.loginstate_pwdwrong:
				netTip(View.VISIBLE, R.string.networktip5);
				break;
			default:
				netTip(View.VISIBLE, R.string.networktip7);
				break;
			}
		}else {//网络正常
			result = true;
			// The tip is hidden only when the network bar exists and is not already gone, which
			// avoids a needless post to the UI thread.
			if(FastYuAndrdView.sessionList!=null && FastYuAndrdView.sessionList.network!=null){
				if(FastYuAndrdView.sessionList.network.getVisibility()!=View.GONE){
					netTip(View.GONE, R.string.networktip1);
				}
			}
		}

		return result;
	}

	public void getServeData() {
		/**
		 * 登陆时没有Ssid,所以在这里控制
		 */
		if (PollingService.getLoginUser().getLastSsid() != null) {
			// Sends the stored data version as v. parseServerData replaces that version when the
			// reply carries a different one longer than 3 characters.
			String dataV_Val = PollingService.getLoginUser().getDataV();
			FastYuHttpReq http = new FastYuHttpReq();
			http.SetParam("v", dataV_Val);
			String url = String.format("http://www.chat-site.example/chat/?inajax=1&SS_ID=a.%s",
					PollingService.getLoginUser().getLastSsid());
			http.setUrl(url);
			// Set before the post and cleared in the callback for success and failure alike. This
			// stops dealThePolling from starting a second poll while this one is pending.
			setReqSend(true);
			http.httpPost(
					new FastYuCallBack() {
						public void callBack(int state, String msg2, Object ret) {
							// State 1 is success. For example, if Config.reqFailedCount is 3, the
							// third failure in a row sets isBreak and netCheck then shows the
							// server tip; any success resets both the count and the flag.
							if (state == 1) {
								parseServerData(ret.toString());
								failedReqCount = 0;
								isBreak = false;
							} else {
								failedReqCount++;
								if (failedReqCount >= Config.reqFailedCount) {
									isBreak = true;
								}
							}
							setReqSend(false);
						}
					});
		}
	}

	/**
	 * parseOffLine runs first and ends parsing for any reply that carries an offline code.
	 * Otherwise the on/off lists are always applied. Contacts, messages, cards, files and quick
	 * words are re-read only when the login state is right and the reply's v differs from the
	 * stored one.
	 */
	public void parseServerData(String ret) {
		FastYuUtil.writeLog("data", ret, getAction().getLoginUser().getUserid());
		JSONObject obj = null;
		boolean online = true;
		try {
			obj = new JSONObject(ret.trim());
			online = parseOffLine(obj);
			if (!online) {
				return;
			}
			parseOnOffLine(obj);
			if (PollingService.getLoginUser().getLoginState() == Config.loginstate_right
					&& !obj.isNull("v")) {
				String retV = obj.getString("v");
				// Example: a v of "abc" (length 3) is ignored. A four-character v that differs
				// from the stored value is saved to memory and to the user DAO before the sections
				// below are parsed.
				if (retV.length() > 3
						&& !retV.equals(PollingService.getLoginUser()
								.getDataV())) {
					PollingService.getLoginUser().setDataV(retV);
					fastAction.getUserDao().setDataV(retV,
							PollingService.getLoginUser().getUserid());
					FastYuUtil.writeLog("writeDataV", "retV:"+retV+"=localV"+PollingService.getLoginUser()
							.getDataV(), PollingService.getLoginUser().getUserid());
					// A null userid ends parsing here, after the new version has already been
					// saved.
					if(PollingService.getLoginUser().getUserid() == null){
						FastYuUtil.writeLog("eeeeeeeeror","userid为空!!!!","");
						return;
					}
					parseContact(obj);
					parseMsg(obj);
					parseCard(obj);
					parseFile(obj);
					parseQuickWord(obj);
				}
			}
		} catch (JSONException e) {
			FastYuUtil.writeLog("json解析出错", e.getMessage(), getAction().getLoginUser().getUserid());
			Log.e("data", "json数据解析错误==");
		}
		// Reached after normal parsing or a JSON error, but not after the offline return above.
		// The loading view is told whether the reply had a recent section.
		if(FastYuAndrdView.sessionList!=null){
			FastYuAndrdView.sessionList.hideLoading(obj==null||obj.isNull("recent")?false:true);
		}
	}

	/**
	 * Returns true when the reply has no offline code. Otherwise it stores the code as the login
	 * state and returns false, so callers stop treating the reply as data. A session-over code
	 * starts a relogin in the background, with the link tip shown until the relogin succeeds. Any
	 * other code goes to notifyLogout.
	 */
	private boolean parseOffLine(JSONObject obj) throws JSONException {
		if (obj.isNull("offline")) {
			return true;
		}
		int loginState = obj.getInt("offline");
		PollingService.getLoginUser().setLoginState(loginState);
		fastAction.getUserDao().setLoginState();
		if(loginState == Config.loginstate_ssover){
			// quit sets loginLock to true, so the login below is accepted. setDirectLogin makes a
			// rejected password become a stored state rather than a callback.
			quit();
			getAction().setDirectLogin();
			getAction().getWebManage().netTip(View.VISIBLE,R.string.networktip_link);
			new Thread(){
				public void run(){
					getAction().getWebManage().login(new FastYuCallBack() {
						
						@Override
						public void callBack(int state, String msg, Object ret) {
								if(state == 1){
									getAction().getWebManage().netTip(View.GONE,R.string.networktip_link);
								}
						}
					});
				}
			}.start();				//重新登陆并提示用户
		}else {
			notifyLogout(loginState);
		}
		return false;
	}

	/**
	 * Each call first increases the message's attempt count. A normal reply stores the server
	 * msgid as sent. An offline code or an unparseable reply marks the message failed. State -99
	 * resends while the count is at most Config.msgReSendTimes; any other state fails. Example:
	 * with a limit of 2, attempts get counts 1, 2 and 3, and a third -99 marks the message failed.
	 */
	public void sendMessage(final Message msg) {
		msg.setSendTimes(msg.getSendTimes()+1);
		FastYuHttpReq http = new FastYuHttpReq();
		String url = String.format("http://www.chat-site.example/chat/?inajax=1&SS_ID=a.%s",
				PollingService.getLoginUser().getLastSsid());
		http.setUrl(url);
		http.SetParam("v", PollingService.getLoginUser().getDataV());
		http.SetParam("msg", msg.getMsg());
		http.SetParam("uidnow", msg.getTouid());
		http.httpPost(new FastYuCallBack() {
			public void callBack(int state, String msg1, Object ret) {
				if (state == 1) {
					try {
						JSONObject obj = new JSONObject(ret.toString());
						// parseOffLine also applies the offline code, so a send reply can end or
						// renew the session.
						if(!parseOffLine(obj)){
							alterMsgstatus(null,msg.getSendid(),Config.msg_failSend);
						}else{
							String retMid = obj.getString("msgid");
							alterMsgstatus(retMid,msg.getSendid(),Config.msg_sended);
						}
					} catch (JSONException e) {
						//解析错误时，表示服务器报错了
						alterMsgstatus(null,msg.getSendid(),Config.msg_failSend);
					}
				} else if (state==-99&&msg.getSendTimes()<=Config.msgReSendTimes) {
					sendMessage(msg);
				}else {
					alterMsgstatus(null,msg.getSendid(),Config.msg_failSend);
				}
			}
		}, Config.sendMsgTime);
	}
	/**
	 * Updates the stored message by its local send id (retMid is null on failure), then passes the
	 * status to the view.
	 */
	private void alterMsgstatus(String retMid,String sendid,int status){
		fastAction.getMessageDao().getWirteDao().alterMsg(retMid,sendid,status);
		fastAction.getAndrdView().sendMsgResult(sendid,status);
	}
	/*
	 * 使用当前登录用户的账号密码重新登录
	 */
	public void login(FastYuCallBack cb) {
		login(PollingService.getLoginUser().getUserid(), PollingService.getLoginUser().getPassword(), cb);
	}
	
	/**
	 * Only one login runs at a time. The cached user for this name supplies the last SS_ID for the
	 * URL, or "new" is used when no user is cached. Callback states: 1 is success, 0 is a server
	 * rejection with the error text, and -1 is a lock, network or parse failure.
	 */
	public void login(String username, String pwd, FastYuCallBack cb) {
		if(!loginLock){
			if(cb!=null)cb.callBack(-1, "", "登陆出错,请重试!");
		}else{
			loginLock = false;
			userQuit = false;
			User loginUser = fastAction.getUserDao().getByUsername(username);
			FastYuHttpReq httpReq = new FastYuHttpReq();
			String url = String.format("http://www.chat-site.example/?inajax=1&gp_item=fastyu&action=fy_login_&SS_ID=a.%s",
					(loginUser==null?"new":loginUser.getLastSsid()));
			httpReq.setUrl(url);
			httpReq.SetParam("feiyu_uid", username);
			String finalPwd;
			// A pwd equal to the cached password is sent as it is. Any other value is treated as
			// plain text and hashed with MD5.
			if (loginUser != null && loginUser.getPassword().equals(pwd)) {
				finalPwd = loginUser.getPassword();
			} else {
				finalPwd = FastYuUtil.MD5(pwd);
			}
			httpReq.SetParam("feiyu_password", finalPwd);
			
			// For an unknown name, a temporary user holding the raw password is set, so the login
			// user is never null while the request is pending.
			if (loginUser == null) {
				User temp_user = new User();
				temp_user.setUserid(username);
				temp_user.setPassword(pwd);
				PollingService.setLoginUser(temp_user);
			} else {
				PollingService.setLoginUser(loginUser);
			}
			httpReq.SetParam("v", Config.version);
			httpReq.httpPost(new FastYuCallBack() {
				public void callBack(int state, String msg, Object ret) {
					FastYuUtil.writeLog("fastyuTest", "state:" + state, "");
					if(userQuit){
						//如果登陆期间用户退出了，则忽略登陆后操作
						FastYuUtil.writeLog("warn:", "用户已经退出","");
						return;
					}
					// The lock is released before parsing, so every outcome below, a JSON error
					// included, allows the next login.
					loginLock = true;
					if (state == 1) {
						try {
							JSONObject jsonObj = new JSONObject(ret.toString());
							if (jsonObj.getString("ok").equals("1")) {
								// Values from the server replace Config statics. Example: timeout
								// 25 gives (25+5)*1000 = 30000 ms; visitnewtime 2 gives 172800000
								// ms; updateTimeInterval 5 gives 300000 ms.
								if(!jsonObj.isNull("timeout"))
									Config.reqFailedTime = (jsonObj.getInt("timeout")+5)*1000;
								if(!jsonObj.isNull("conntimeout"))
									Config.conntimeout = jsonObj.getInt("conntimeout")*1000;
								if(!jsonObj.isNull("retrytimes"))
									Config.reqFailedCount = jsonObj.getInt("retrytimes");
								if(!jsonObj.isNull("visitnewtime"))
									Config.visitorNewTime = jsonObj.getInt("visitnewtime")*24L*3600*1000;
								if(!jsonObj.isNull("updateTimeInterval"))
									Config.updateTimeInterval = jsonObj.getInt("updateTimeInterval")*60*1000;
								// time is in server epoch seconds, and the offset is kept in
								// milliseconds. Example: server 5030 and local 5000 seconds give
								// 30000 ms.
								if(!jsonObj.isNull("time"))
									Config.timeToServer = (jsonObj.getInt("time") - System.currentTimeMillis()/1000)*1000l;	//得到的是时间戳,将各地时间转换成本地的相对时间
								// A first login builds the user from the reply, with Config
								// default preferences and data version "0", so the first poll with
								// a longer v loads all data. A known user keeps its settings and
								// only takes the new saved password, logo, name and SS_ID.
								if (loginUser == null) {
									User newUser = new User();
									newUser.setDefaultLogin(Config.user_defLogin);
									newUser.setFangBother(Config.user_fangBother);
									newUser.setLogo(jsonObj.getString("logo"));
									newUser.setUserid(username);
									newUser.setPassword(jsonObj.getString("savepwd"));
									newUser.setVisitSound(Config.user_visitSound);
									newUser.setVisitShake(Config.user_visitShake);
									newUser.setMsgShake(Config.user_msgShake);
									newUser.setMsgSound(Config.user_msgSound);
									newUser.setNickname(jsonObj.getString("name"));
									newUser.setLastSsid(jsonObj.getString("SS_ID"));
									newUser.setGonghao(jsonObj.getString("myuid"));
									newUser.setDataV("0");
									if(!jsonObj.isNull("myinfo") 
											&& !jsonObj.getJSONObject("myinfo").isNull("info") && !jsonObj.getJSONObject("myinfo").getJSONObject("info").isNull("ismain")){
										newUser.setMain(jsonObj.getJSONObject("myinfo").getJSONObject("info").getInt("ismain")==1);
									}
									PollingService.setLoginUser(newUser);
								}else {
									loginUser.setPassword(jsonObj.getString("savepwd"));
									PollingService.setLoginUser(loginUser);
									PollingService.getLoginUser().setLogo(jsonObj.getString("logo"));
									PollingService.getLoginUser().setNickname(jsonObj.getString("name"));
									PollingService.getLoginUser().setLastSsid(jsonObj.getString("SS_ID"));
									PollingService.getLoginUser().setMain(loginUser.isMain());
								}
								netTip(View.GONE,R.string.networktip1);
								PollingService.getLoginUser().setLastLoginTime(FastYuUtil.getNowTime());
								PollingService.getLoginUser().setLoginState(Config.loginstate_right);
								// The user is saved and the caller is told of success before the
								// parsing below, which runs afterwards on this same callback
								// thread.
								fastAction.getUserDao().add(PollingService.getLoginUser());
								// Activity转跳
								if(cb!=null)cb.callBack(1, "success","");
								//解析自定义、客服、团队时，先清空表
								fastAction.getUserThingDao().delete(PollingService.getLoginUser().getGonghao());
								getShopInfo(null);
								parseCard(jsonObj);//解析“我的名片”
								parseFile(jsonObj);//解析文件
								parseQuickWord(jsonObj);
								parseOnOffLine(jsonObj);
							} else {
								// For a direct login, a rejection is stored as the wrong-password
								// state and later shown by netCheck. Otherwise the caller gets 0
								// with the server's errormsg, or an empty string when there is
								// none.
								if(fastAction.isDirectLogin()){
									PollingService.getLoginUser().setLoginState(Config.loginstate_pwdwrong);
									fastAction.getUserDao().setLoginState();
								}else if(cb!=null)cb.callBack(0, "failed", jsonObj.isNull("errormsg")?"":jsonObj.getString("errormsg"));
							}
						} catch (JSONException e) {
							Log.e("parseUser:JSONException", e.getLocalizedMessage() + "=");
							// If the state already became right before the error, no failure is
							// reported.
							if(cb!=null && PollingService.getLoginUser().getLoginState()!=Config.loginstate_right)cb.callBack(-1, "failed","");
						}
					}else{
						// A network failure saves the callback so netCheck can retry this login
						// once it sees the failed state.
						if(cb!=null)cb.callBack(-1, "failed","");
						loginCallBack = cb;
						PollingService.getLoginUser().setLoginState(Config.loginstate_failed);
						fastAction.getUserDao().setLoginState();
					}
					// Polling starts after a good login, and also after any direct login whatever
					// its result, so netCheck keeps showing tips or retrying.
					if (PollingService.getLoginUser().getLoginState() == Config.loginstate_right || fastAction.isDirectLogin()) {
						// 轮询定时器方法
						doPolling();
					}

				}
			}, Config.loginTimeout);
		}
	}

	/**
	 * startService runs on the main thread 5000 ms after the login reply.
	 */
	public void doPolling() {
		// Called on the login's request thread: the start waits on the main looper.
		Handler handle = new Handler(Looper.getMainLooper());
		handle.postDelayed(new Runnable() {
			public void run() {
				startService(Config.heartBeatFreq);
			}
		}, 5000);
	}

	/**
	 * 开启轮询服务
	 */
	public void startService(int freq) {
		if(!userQuit){
			PollingUtils.startPollingService(FastYuAndrdView.currentContext, freq,
					PollingService.class, Config.alarmActionName);
			if (PollingService.get() != null) {
				SharedPreferences preferences = PollingService.get()
						.getSharedPreferences(Config.localFile, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("freq", freq);
				editor.commit();
			}
		}
	}
	/**
	 * Needs myinfo.card with both a users and a cards array. A card missing any field read below
	 * throws to the caller. Each stored card belongs to the login user's gonghao.
	 */
	public void parseCard(JSONObject obj) throws JSONException{
		if(obj.isNull("myinfo") || obj.getJSONObject("myinfo").isNull("card")){
			//未得到数据
			return;
		}
		JSONObject card = obj.getJSONObject("myinfo").getJSONObject("card");
		JSONArray users = card.getJSONArray("users");
		JSONArray cards = card.getJSONArray("cards");
		List<Contact> contactlist = new ArrayList<Contact>();
		List<UserCard> cardlist = new ArrayList<UserCard>();
		for(int i=0;i<users.length();i++){
			Contact contact = new Contact();
			contact.setUid(users.getJSONObject(i).getString("gonghao"));
			contact.setUsername(users.getJSONObject(i).getString("contacter"));
			contactlist.add(contact);
		}
		for(int i=0;i<cards.length();i++){
			UserCard usercard = new UserCard();
			usercard.setArea(cards.getJSONObject(i).getString("area"));
			usercard.setMphone(cards.getJSONObject(i).getString("mphone"));
			usercard.setName(cards.getJSONObject(i).getString("contacter"));
			usercard.setUserid(fastAction.getLoginUser().getGonghao());
			usercard.setBelongUid(cards.getJSONObject(i).getString("myuid"));
			usercard.setYixiang(cards.getJSONObject(i).getInt("yixiang"));
			usercard.setCardid(cards.getJSONObject(i).getInt("id"));
			usercard.setReferuid(cards.getJSONObject(i).getString("uid"));
			usercard.setCompany(cards.getJSONObject(i).getString("company"));
			usercard.setServeAddTime(cards.getJSONObject(i).getLong("addtime"));
			usercard.setForever(cards.getJSONObject(i).getInt("forever"));
			usercard.setPhone(cards.getJSONObject(i).getString("phone"));
			usercard.setFax(cards.getJSONObject(i).getString("fax"));
			usercard.setEmail(cards.getJSONObject(i).getString("email"));
			usercard.setQqmsn(cards.getJSONObject(i).getString("qq"));
			usercard.setZhiwei(cards.getJSONObject(i).getString("zhiwei"));
			usercard.setBeizhu(cards.getJSONObject(i).getString("beizhu"));
			cardlist.add(usercard);
		}
		fastAction.getUserCardDao().add(cardlist);
	}
	/**
	 * Each string in myinfo.myquickw becomes a word-type user thing owned by the login user's
	 * gonghao. An empty array stores nothing, and a myinfo without myquickw throws.
	 */
	public void parseQuickWord(JSONObject obj) throws JSONException{
		if(obj.isNull("myinfo")){
			//未得到数据
			return;
		}
		JSONArray quickword = obj.getJSONObject("myinfo").getJSONArray("myquickw");
		if(quickword==null||quickword.length()<=0)return;
		List<UserThing> things = new ArrayList<UserThing>();
		for(int i=0;i<quickword.length();i++){
			UserThing word = new UserThing();
			word.setContent(quickword.getString(i));
			word.setType(Config.user_wordType);
			word.setUserid(PollingService.getLoginUser().getGonghao());
			things.add(word);
		}
		fastAction.getUserThingDao().add(things);
	}
	/**
	 * msg is an object keyed by message id; null or "[]" means there are no messages. A failure to
	 * read the field is logged and treated as no messages. Every message is stored, but only ones
	 * the DAO doesn't already hold go into showList for the view. addToMsgList keeps both lists in
	 * receive-time order.
	 */
	public void parseMsg(JSONObject obj) throws JSONException {
		// 接收消息
		JSONObject msgarr = null;
		try {
			if (obj.isNull("msg") || obj.getString("msg").equals("[]")) {
				return;
			}
			msgarr = obj.getJSONObject("msg");
		} catch (JSONException e) {
			FastYuUtil.writeLog("msg解析错误:", e.getMessage(), "");
		}
		if (msgarr == null || msgarr.length() <= 0) {
			return;
		}
		List<Message> msgList = new ArrayList<Message>();
		// 要在通知栏显示的消息列表
		List<Message> showList = new ArrayList<Message>();
		Iterator<?> it = msgarr.keys();
		String mid="";
		while (it.hasNext()) {
			mid = (String) it.next();
			Message msg = new Message();
			JSONObject msgobj = msgarr.getJSONObject(mid);
			msg.setMid(mid);
			msg.setMsg(FastYuUtil.msgFilter(msgobj.getString("msg")));
			// An empty time falls back to now. A receivetime other than "0" marks the message as
			// read.
			if (msgobj.getString("time").equals("")) {
				msg.setReceivetime(FastYuUtil.getNowTime());
			} else {
				msg.setReceivetime(FastYuUtil.StrToLong(msgobj.getString("time")));
			}
			if(!msgobj.isNull("receivetime") && !msgobj.getString("receivetime").equals("0")){
				msg.setRead(true);
			}
			msg.setStatus(0);
			msg.setUserid(PollingService.getLoginUser().getUserid());
			msg.setHasCutPic(FastYuUtil.isHasCutPic(msg.getMsg()));	//判断消息中是否有“查看原图”字样
			setMsgDiy(msgobj, msg);
			// A sender uid equal to the login user's gonghao means an outgoing message, so touid
			// is taken from the reply. Any other sender means an incoming message addressed to the
			// login user.
			if (PollingService.getLoginUser().getGonghao().equals(msgobj.getString("uid"))) {
				msg.setFromuid(PollingService.getLoginUser().getGonghao());
				msg.setTouid(msgobj.getString("touid"));
			} else {
				msg.setFromuid(msgobj.getString("uid"));
				msg.setTouid(PollingService.getLoginUser().getGonghao());
			}
			if (!getAction().getMessageDao().isExsits(msg)) {
				addToMsgList(showList, msg);
			}
			addToMsgList(msgList, msg);
		}
		fastAction.getMessageDao().getWirteDao().add(msgList);
		fastAction.getAndrdView().receiveMsg(showList);
	}

	/**
	 * @Title: setMsgDiy
	 * @Description: 设置消息的“是否自定义”值
	 * @param @param msgobj
	 * @param msg
	 * @param @throws JSONException 
	 * @return void
	 */
	private void setMsgDiy(JSONObject msgobj, Message msg) throws JSONException {
		// With showdiy "1", the text is checked for an embedded item. An emoticon replaces the
		// text with row tid-1 of Config.face, so tid 1 uses row 0; any other item marks the
		// message custom; no item leaves showdiy unset. Without "1", showdiy is 0.
		if (!msgobj.isNull("showdiy")
				&& msgobj.getString("showdiy").equals("1")) {
			UserThing thing = FastYuUtil.getFileFromMsg(msgobj.getString("msg"));
			if(thing!=null){
				if(thing.getType() == Config.msg_emoticon){
					msg.setMsg(Config.face[thing.getTid() - 1][1].toString());
				}else {
					msg.setShowdiy(Config.msg_diy);
				}
			}
		} else {
			msg.setShowdiy(0);
		}
	}
 
	/**
	 * myinfo.files is an array of groups, each with an optional items array. Every item becomes a
	 * file-type user thing, with placeholder values for a null name, size or url; fid is required.
	 * A missing files key throws.
	 */
	public void parseFile(JSONObject obj) throws JSONException {
		if(obj.isNull("myinfo")){
			//未得到数据
			return;
		}
		JSONArray files = obj.getJSONObject("myinfo").getJSONArray("files");
		List<UserThing> things = new ArrayList<UserThing>();
		if(files==null||files.length()<=0)return;
		for(int ndx=0;ndx<files.length();ndx++){
			JSONObject fileItems = files.getJSONObject(ndx);
			if(!fileItems.isNull("items"))
			for (int i = 0; i < fileItems.getJSONArray("items").length(); i++) {
				UserThing file = new UserThing();
				JSONObject tempObj = fileItems.getJSONArray("items")
						.getJSONObject(i);
				file.setName(tempObj.isNull("name")?"noname":tempObj.getString("name"));
				file.setTid(tempObj.getInt("fid"));
				file.setSize(tempObj.isNull("size")?"nosize":tempObj.getString("size"));
				file.setType(Config.user_FileType);
				file.setUrl(tempObj.isNull("url")?"nourl":tempObj.getString("url"));
				file.setUserid(PollingService.getLoginUser().getGonghao());
				things.add(file);
			}
		}
			fastAction.getUserThingDao().add(things);
	}

	/**
	 * Each section is stored under a contact group found by a Config group name and the login
	 * user. kefu needs at least one entry. staff and recent are stored even when empty, and an
	 * empty recent still sends an empty chat list to the view.
	 */
	public void parseContact(JSONObject obj) throws JSONException {
		int itemid;
		if (!obj.isNull("kefu")) {
			JSONArray kefu = obj.getJSONArray("kefu");
			if(kefu!=null && kefu.length() > 0){
				itemid = fastAction.getContactItemDao().getItemId(Config.S_guWen,PollingService.getLoginUser().getUserid());
				addContactToDB(kefu,itemid,guwen);
			}
		}
		if (!obj.isNull("staff")) {
			JSONArray staff = obj.getJSONArray("staff");
			itemid = fastAction.getContactItemDao().getItemId(Config.S_ourTeam,PollingService.getLoginUser().getUserid());
			addContactToDB(staff,itemid,WebManage.staff);
		}
		JSONArray recent;
		if (!obj.isNull("recent")) {
			recent = obj.getJSONArray("recent");
			if(recent!=null){
				itemid = fastAction.getContactItemDao().getItemId(Config.S_chat,PollingService.getLoginUser().getUserid());
				addContactToDB(recent,itemid,WebManage.chat);
			}
		}
		// Each visitor's group name formats Config.F_formatJDai with the name of the contact whose
		// uid is jdid. When that contact is unknown, the login user's nickname and gonghao are
		// used instead for the name and the owner id.
		if (!obj.isNull("visit")) {
			JSONArray visit = obj.getJSONArray("visit");
			if(visit!=null && visit.length() > 0){
				List<Contact> list = new ArrayList<Contact>();
				for(int i=0;i<visit.length();i++){
					Contact contactJd = fastAction.getContactDao().getByUid(visit.getJSONObject(i).getString("jdid"));
					String itemName = String.format(Config.F_formatJDai,contactJd==null?PollingService.getLoginUser().getNickname():contactJd.getUsername());
					itemid = fastAction.getContactItemDao().getItemId(itemName,PollingService.getLoginUser().getUserid(),contactJd==null?PollingService.getLoginUser().getGonghao():visit.getJSONObject(i).getString("jdid"));
					Contact contact = getVisitContact(visit.getJSONObject(i), itemid);
					contact.setOnline(1);
					if(contact!=null){
						list.add(contact);
					}
				}
				// The list returned by the DAO's add is treated as the new visitors. It feeds the
				// view, and a notice with its count and its last entry's address, which is skipped
				// while Session, VisitorList or BusinessCard is current.
				List<Contact> newVisitList = fastAction.getContactDao().add(list);
					fastAction.getAndrdView().setContactList(newVisitList);
					if(FastYuAndrdView.mainActivity!=null){
						switch (fastAction.getAndrdView().getCurrentActivity()) {
						case Session:
						case VisitorList:
						case BusinessCard:
							break;

						default:
							if(newVisitList.size()>0){
								fastAction.getAndrdView().visitNotifiy(newVisitList.size(),newVisitList.get(newVisitList.size()-1).getAddress());
							}
							break;
						}
					}else if(newVisitList.size()>0){
						fastAction.getAndrdView().visitNotifiy(newVisitList.size(),newVisitList.get(newVisitList.size()-1).getAddress());
					}
					// Posting to the counter's own view runs the refresh on the UI thread.
					if(FastYuAndrdView.mainActivity!=null){
						FastYuAndrdView.mainActivity.getVisitNumView().post(new Runnable() {
						
							@Override
							public void run() {
								FastYuAndrdView.mainActivity.setBottomVisitNum();
							}
						});
					}
			}
		}
	}

	/**
	 * on holds a PC part, then a mobile part, separated by '|', each a comma list of uids. Every
	 * part of off is marked offline. Later puts win, so on "a,b|c" with off "b" gives a as PC, b
	 * as offline and c as mobile.
	 */
	public void parseOnOffLine(JSONObject obj) throws JSONException {
		Map<String,Integer> hashMap = new HashMap<String,Integer>();
		if (!obj.isNull("on")) {
			String onStr = obj.getString("on");
			if (!onStr.trim().equals("")) {
				String[] arrsOn = onStr.split("\\|");
				if (arrsOn.length > 0) {
					parseOnOffLineChild(arrsOn[0],hashMap,Config.ONLINE_PC);
				}
				if (arrsOn.length > 1) {
					parseOnOffLineChild(arrsOn[1],hashMap,Config.ONLINE_MOBILE);
				}
			}
		}
		if (!obj.isNull("off")) {
			String offStr = obj.getString("off");
			if (!offStr.trim().equals("")) {
				for (String strTemp : offStr.split("\\|")) {
					parseOnOffLineChild(strTemp,hashMap,Config.ONLINE_OFF);
				}
			}
		}
		fastAction.getContactDao().updateOnLineState(hashMap);
		if(FastYuAndrdView.sessionList!=null){
			FastYuAndrdView.sessionList.alterOnLineState(hashMap);
		}
		if(FastYuAndrdView.visitorList!=null){
			FastYuAndrdView.visitorList.alterOnLineState(hashMap);
		}
		if(FastYuAndrdView.sessionDetail!=null && FastYuAndrdView.touidnow!=null){
			FastYuAndrdView.sessionDetail.showTitileText();
		}
	}
	/**
	 * Empty tokens are skipped, so "a,,b" adds only a and b.
	 */
	public void parseOnOffLineChild(String onoffStr,Map<String,Integer> hashMap,int val){
		for(String strTemp : onoffStr.split(",")){
			if(!strTemp.equals(""))
				hashMap.put(strTemp, val);
		}
	}
	/**
	 * Fields that are null are skipped, and the last time defaults to now. A contact counts as new
	 * when isExists returns a negative value. Only for the chat type are new contacts sent to the
	 * chat list, and this happens before the full list is saved.
	 */
	private void addContactToDB(JSONArray jsonArray,int itemid,int type) throws JSONException {
		List<Contact> list = new ArrayList<Contact>();
		List<Contact> showlist = new ArrayList<Contact>();
		for (int i = 0; i < jsonArray.length(); i++) {
			Contact contact = new Contact();
			JSONObject contactJson = jsonArray.getJSONObject(i);
			contact.setUid(contactJson.getString("uid"));
			if(!contactJson.isNull("city"))
				contact.setAddress(contactJson.getString("city"));
			if(!contactJson.isNull("lasttime")){
				contact.setFinalTime(FastYuUtil.StrToLong(contactJson.getString("lasttime")));
			}else{
				contact.setFinalTime(FastYuUtil.getNowTime());
			}
			if(!contactJson.isNull("ip"))
				contact.setIp(contactJson.getString("ip"));
			if(!contactJson.isNull("logo"))
				contact.setLogo(contactJson.getString("logo"));
			if(!contactJson.isNull("isonline"))
				contact.setOnline(contactJson.getInt("isonline"));
			contact.setItemid(itemid);
			// The last message is passed through msgFilter and then cleanAllHtmlNode.
			if(!jsonArray.getJSONObject(i).isNull("lastwd"))
				contact.setLastMsg(FastYuUtil.cleanAllHtmlNode(FastYuUtil.msgFilter(contactJson.getString("lastwd"))));
			if(!jsonArray.getJSONObject(i).isNull("namec"))
				setUsername(contact, contactJson.getString("namec"));
			list.add(contact);
			if(fastAction.getContactDao().isExists(contact)<0){
				showlist.add(contact);
			}
		}
		if(type == WebManage.chat){
			fastAction.getAndrdView().setChatList(showlist,false);
		}
		fastAction.getContactDao().add(list);
	}
	public FastYuAction getAction() {
		return fastAction;
	}
	/**
	 * @Title: netTip
	 * @Description: 网络断开连接提示
	 * @param visi 提示的显示状态 如:View.VISIBLE
	 * @param tip 具体显示文字内容 如:"网络断开了
	 * return void
	 */
	public void netTip(final int visi, final int tip) {
		// Does nothing while the main activity or the session list's network bar is absent. The
		// runnable checks the fields again because they may be cleared before it runs.
		if(FastYuAndrdView.mainActivity==null || FastYuAndrdView.sessionList==null || FastYuAndrdView.sessionList.network==null){
			return;
		}
		FastYuAndrdView.sessionList.network.post(new Runnable() {
			
			@Override
			public void run() {
				if(FastYuAndrdView.sessionList!=null && FastYuAndrdView.sessionList.network!=null){
					FastYuAndrdView.sessionList.network.setVisibility(visi);
					((TextView)FastYuAndrdView.sessionList.network.findViewById(R.id.networkText)).setText(tip);
				}
			}
		});
	}
	/**
	 * Always stops polling. The dialog part runs only when the state isn't init, notifylock is
	 * still set and a main activity or session detail exists. Relogin shows the other-terminal
	 * text; any other code shows a disconnect text with the code appended. Because quit sets the
	 * state to init, no dialog follows a quit.
	 */
	public void notifyLogout(final int state) {
		PollingUtils.stopPollingService(FastYuAndrdView.mainActivity, PollingService.class, Config.alarmActionName);	//停止轮询
		if(PollingService.getLoginUser().getLoginState()!=Config.loginstate_init &&notifylock && (FastYuAndrdView.mainActivity!=null|| FastYuAndrdView.sessionDetail!=null)){
			String tip;
			if(state == Config.loginstate_relogin){
				tip = String.format("您的工号%s已在其他终端登录，如果不是本人操作，建议修改密码！", PollingService.getLoginUser().getUserid());
				netTip(View.VISIBLE, R.string.networktip6);
			}else{
				tip = "很抱歉，您与服务器已断开连接，请重新登录！"+state;
				netTip(View.VISIBLE, R.string.networktip7);
			}
			getAction().loginOut(PollingService.getLoginUser().getLastSsid());
			if(notifylock){
				notifylock = false;
				// The dialog appears on session detail when it exists, otherwise on the main
				// activity. A click opens Login.
				FastYuUtil.FastyuTip(FastYuAndrdView.sessionDetail==null?FastYuAndrdView.mainActivity:FastYuAndrdView.sessionDetail, "断开连接",tip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent();
						intent.setClass(FastYuAndrdView.currentContext, Login.class);
						FastYuAndrdView.currentContext.startActivity(intent);
						FastYuUtil.gotoLoginView();
					}
				},true);
			}
		}
	}

	/**
	 * Inserts while keeping receive times in ascending order, scanning from the end; equal times
	 * go after existing entries. Example: inserting 3 into [1,3,5] stops at index 1 and gives
	 * [1,3,3,5]. Inserting 0 passes every entry and goes to the front.
	 */
	private void addToMsgList(List<Message> list, Message msg) {
		if (list.size() >= 1) {
			int index = list.size() - 1;
			while (index >= 0) {
				if (msg.getReceivetime() >= list.get(index).getReceivetime()) {
					list.add(index + 1, msg);
					break;
				}
				index--;
			}
			if(index<0){
				list.add(0, msg);
			}
		} else {
			list.add(msg);
		}
	}

	/**
	 * @Title: quit
	 * @Description: 退出，停止轮询，清除变量
	 * @return void
	 */
	public void quit() {
		// A logout state is kept; any other state becomes init. Resetting loginLock lets the next
		// login go ahead even while an earlier one is still pending.
		if (PollingService.getLoginUser().getLoginState() != Config.loginstate_logout) {
			PollingService.getLoginUser().setLoginState(Config.loginstate_init);
			fastAction.getUserDao().setLoginState();
		}
		failedReqCount = 0;
		isBreak = false;
		isConnected = true;
		loginLock = true;
		PollingUtils.stopPollingService(FastYuAndrdView.mainActivity,
				PollingService.class, Config.alarmActionName);
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public boolean isReqSend() {
		return isReqSend;
	}

	/**
	 * Writes the static field, so every instance sees the flag.
	 */
	public void setReqSend(boolean isReqSend) {
		WebManage.isReqSend = isReqSend;
	}
	
	/**
	 * Sends the smallest stored message id for the current partner as lastid, on a background
	 * thread. Parsed messages go to addDirectly along with the callback. With none, or on a JSON
	 * error, the callback gets state 1 and null directly. Direction is decided as in parseMsg,
	 * using getUidNow as the partner.
	 */
	public void getMsgHistory(final FastYuCallBack callback){
		final FastYuHttpReq httpReq = new FastYuHttpReq();
		String lastid = getAction().getMessageDao().getMinMid(getAction().getLoginUser().getGonghao(), FastYuAndrdView.getUidNow());
		httpReq.setUrl(String.format("http://www.chat-site.example/chat/win/win_ajax_handler.php?inajax=1&SS_ID=a.%s", getAction().getLoginUser().getLastSsid()));
		httpReq.SetParam("act", "gethismsg");
		httpReq.SetParam("lastid", lastid);
		httpReq.SetParam("uid", FastYuAndrdView.getUidNow());
		Thread thread = new Thread(){
			public void run(){
				httpReq.httpPost(new FastYuCallBack() {
					public void callBack(int state, String msg, Object ret) {
						if(state==1){
							try{
								JSONArray msgarr = new JSONArray(ret.toString());
								List<Message> msgList = new ArrayList<Message>();
								for(int i=0;i<msgarr.length();i++){
									Message msgTemp = new Message();
									msgTemp.setMid(msgarr.getJSONObject(i).getString("id"));
									msgTemp.setMsg(FastYuUtil.msgFilter(msgarr.getJSONObject(i).getString("msg")));
									msgTemp.setReceivetime(FastYuUtil.StrToLong(msgarr.getJSONObject(i).getString("sendtime")));
									msgTemp.setUserid(PollingService.getLoginUser().getUserid());
									if(PollingService.getLoginUser().getGonghao().equals(msgarr.getJSONObject(i).getString("uid"))){
										msgTemp.setFromuid(PollingService.getLoginUser().getGonghao());
										msgTemp.setTouid(FastYuAndrdView.getUidNow());
									}else{
										msgTemp.setFromuid(msgarr.getJSONObject(i).getString("uid"));
										msgTemp.setTouid(PollingService.getLoginUser().getGonghao());
									}
									setMsgDiy(msgarr.getJSONObject(i), msgTemp);
									msgList.add(msgTemp);
								}
								if(msgList.size() > 0){
									getAction().getMessageDao().getWirteDao().addDirectly(msgList,callback);
								}else if(callback!=null)callback.callBack(1, "", null);
							}catch(JSONException e){
								Log.e("JSONException", "=="+e.getMessage());
								if(callback!=null)callback.callBack(1, "", null);
							}
						}else{
							callback.callBack(1, "", null);
						}
					}
				}, Config.msgHistoryTimeout);
			}
		};
		thread.start();
	}
	
	/**
	 * A long background pause switches to the reduced rate instead of polling. Otherwise, once
	 * netCheck passes, a poll starts if none is pending or the pending one is old. Example: with
	 * reqFailedTime at 30000 ms, a request flagged 31000 ms ago no longer blocks.
	 */
	public void dealThePolling(){
		if(isNeedReduceReq()){
			//长时间处于后台时，降低请求频率
			startService(Config.heartBeatFreq_reduce);
		}else if(netCheck()){
			Long lastInterval = FastYuUtil.getNowTime() - lastReqTime;
			if(!isReqSend() || lastInterval>Config.reqFailedTime){
				startNewReq();
				lastReqTime = FastYuUtil.getNowTime();
			}
		}
	}
	
	/**
	 * True only when the saved freq isn't already the reduced one and a pause time was recorded at
	 * least 600000 ms ago; a pause time of 0 means none was recorded. After startService saves the
	 * reduced freq, this returns false.
	 */
	private boolean isNeedReduceReq(){
		if(PollingService.get() != null){
			SharedPreferences preferences = PollingService.get().getSharedPreferences(Config.localFile, Context.MODE_PRIVATE);
			long pausetime = preferences.getLong(Config.localOnPauseTime, 0);
			int freq = preferences.getInt("freq", 0);
			if(freq!=Config.heartBeatFreq_reduce && pausetime!=0 && FastYuUtil.getNowTime()-pausetime>=10*60*1000){//10分钟没有consume
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Pages above Config.visitorPageNum return null at once. Otherwise the page is read from the
	 * local visitor group for jdid, named as in parseContact, and the callback gets the list or
	 * null when it is empty.
	 */
	public void getMoreVisit(FastYuCallBack callback,String jdid,int page){
		if(page > Config.visitorPageNum){
			//最多加载3页
			callback.callBack(1, "", null);
			return;
		}
		FastYuHttpReq req = new FastYuHttpReq();
		req.SetParam("jdid",jdid);
		req.SetParam("page",String.valueOf(page));
		req.SetParam("act","getvisit");
		Contact contactJd = fastAction.getContactDao().getByUid(jdid);
		int itemid = fastAction.getContactItemDao().getItemId(String.format(Config.F_formatJDai,contactJd==null?PollingService.getLoginUser().getNickname():contactJd.getUsername()),PollingService.getLoginUser().getUserid(),jdid);
		List<Contact> list = fastAction.getContactDao().getListByItemAll(itemid, page);
		if(list.size()>0){
			callback.callBack(1, "", list);
		}else{
			callback.callBack(1, "", null);
		}
	}
	/**
	 * Maps fields as addContactToDB does, but uses visittime for the last time and sets the last
	 * message to empty and the unread count to 0. isonline is not read.
	 */
	private Contact getVisitContact(JSONObject jsonObj,int itemid) throws JSONException{
		Contact contact = new Contact();
		contact.setUid(jsonObj.getString("uid"));
		if(!jsonObj.isNull("city"))
			contact.setAddress(jsonObj.getString("city"));
		if(!jsonObj.isNull("visittime")){
			contact.setFinalTime(FastYuUtil.StrToLong(jsonObj.getString("visittime")));
		}else{
			contact.setFinalTime(FastYuUtil.getNowTime());
		}
		if(!jsonObj.isNull("ip"))
			contact.setIp(jsonObj.getString("ip"));
		if(!jsonObj.isNull("logo"))
			contact.setLogo(jsonObj.getString("logo"));
		contact.setItemid(itemid);
		contact.setLastMsg("");
		contact.setNoReadNum(0);
		if(!jsonObj.isNull("namec"))
			setUsername(contact, jsonObj.getString("namec"));
		return contact;
	}
	/**
	 * On a background thread, sends a GET and stores the raw reply under yxsetting in the local
	 * preferences. Uses the given activity, or the current context when it is null; failed
	 * requests store nothing.
	 */
	public void getShopInfo(final Activity activity) {
		final FastYuHttpReq httpReq = new FastYuHttpReq();
		httpReq.setUrl(String.format("http://www.chat-site.example/chat/win/win_ajax_handler.php?inajax=1&SS_ID=%s&act=getdomain", getAction().getLoginUser().getLastSsid()));
		Thread thread = new Thread(){
			public void run(){
				httpReq.httpGet(new FastYuCallBack() {
					@Override
					public void callBack(int state, String msg, Object ret) {
						if (state == 1) {
							SharedPreferences preferences;
							if(activity!=null){
								preferences = activity
										.getSharedPreferences(Config.localFile, activity.MODE_PRIVATE);
							}else{
								preferences = FastYuAndrdView.currentContext.getSharedPreferences(Config.localFile, Context.MODE_PRIVATE);
							}
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("yxsetting", ret.toString());
							editor.commit();
						} 
					}
				});
			}
		};
		thread.start();
	}
	
	/**
	 * The reply's where object becomes a ContactLooking with logo, url, name and url/time entries
	 * stored as url/date maps. The callback gets 1 with the object, 0 when where is empty, or -1
	 * on a request or JSON failure, a missing where included.
	 */
	public void getLooking(final FastYuCallBack callback,String uid){
		final FastYuHttpReq req = new FastYuHttpReq();
		req.setUrl(String.format("http://www.chat-site.example/chat/win/win_ajax_handler.php?inajax=1&SS_ID=a.%s", PollingService.getLoginUser().getLastSsid()));
		req.SetParam("act", "getuserinfo");
		req.SetParam("uid", uid);
		new Thread(){
			public void run(){
				req.httpPost(new FastYuCallBack() {
					@Override
					public void callBack(int state, String msg, Object ret) {
						try{
						if(state == 1){
							JSONObject lookObj = new JSONObject(ret.toString()).getJSONObject("where");
							if(lookObj.length()>0){
								ContactLooking look = new ContactLooking();
								if(!lookObj.isNull("logo"))
									look.setLogo(lookObj.getString("logo"));
								if(!lookObj.isNull("url"))
									look.setUrl(lookObj.getString("url"));
								if(!lookObj.isNull("name"))
									look.setName(lookObj.getString("name"));
								if(!lookObj.isNull("urls")){
									for(int i=0;i<lookObj.getJSONArray("urls").length();i++){
										JSONObject urlTem = lookObj.getJSONArray("urls").getJSONObject(i);
										Map<String,String> map = new HashMap<String,String>();
										map.put("url", urlTem.getString("url"));
										map.put("date", urlTem.getString("time"));
										look.getUrls().add(map);
									}
								}
								callback.callBack(1, "", look);
								return;
							}
							callback.callBack(0, "", null);
						}else{
							callback.callBack(-1, "", null);
						}
						}catch(JSONException e){
							callback.callBack(-1, "", null);
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * True only when polling isn't broken, the device is connected, the login state is not
	 * negative and no network tip is showing; a missing bar counts as hidden.
	 */
	public boolean isNetWell(){
		return !isBreak&&isConnected&&PollingService.getLoginUser().getLoginState()>=0&&(FastYuAndrdView.sessionList==null || FastYuAndrdView.sessionList.network==null || FastYuAndrdView.sessionList.network.getVisibility()==View.GONE);
	}
	
	/**
	 * A stored card that refers to this uid supplies the name. The server's namec is used only
	 * when no such card exists.
	 */
	private void setUsername(Contact contact,String nameC){
		UserCard card = fastAction.getUserCardDao().getByReferUid(contact.getUid());
		if(card!=null){
			contact.setUsername(card.getName());
		}else{
			contact.setUsername(nameC);
		}
	}
}
