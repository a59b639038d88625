/*
 * Declares the operations the app's screens call: login and logout, file download and upload with
 * a ProgressBar, sending messages and loading chat history, and contact, card and user-thing
 * lists. It also exposes the DAOs and the web and file managers. Operations that take a
 * FastYuCallBack report back through it. FastYuAndrdView gets its implementation from
 * FastYuActionImpl.getServiceAction() and uses getLoginUser() and getLogo() on it.
 */
package bellaro.fast.data;

import android.app.Activity;
import android.content.Context;
import android.widget.ProgressBar;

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
import bellaro.fast.web.FileManage;
import bellaro.fast.web.WebManage;

import java.util.List;

public interface FastYuAction {
	
	/**
	 * isDirectLogin reads the flag that setDirectLogin sets; setDirectLogin takes no value.
	 */
	public boolean isDirectLogin();
	
	public void setDirectLogin();
	
	public void initUserInfo();
	
	/**
	 * Reports its outcome only through the callback, since it returns nothing.
	 */
	public void directlyLogin(FastYuCallBack callBack);
	
	/**
	 * 用户登录
	 * 
	 * @param username
	 * @param password
	 * @return
	 */
	public int login(String username, String password, boolean directlyLogin, FastYuCallBack callBack);
	
	/**
	 * 退出登录
	 * 
	 * @return
	 */
	public int loginOut(String ssid);
	
	/**
	 * 下载文件
	 * 
	 * @param url 文件url
	 * @param path 存放路径
	 * @return
	 */
	public int DownLoadFile(String url, String path, String size, ProgressBar pb, FastYuCallBack callBack);
	
	/**
	 * Unlike DownLoadFile, the payload is an untyped Object whose kind is named by fileType.
	 */
	public int UploadFile(Object object, String fileType, ProgressBar pb, FastYuCallBack callBack);
	
	/**
	 * 发送消息
	 * 
	 * @param message
	 * @return
	 */
	public int sendMsg(Message message);
	
	/**
	 * 获取聊天历史记录
	 * 
	 * @param firstTime 已显示的最早一条消息的接收时间
	 */
	public void getChatHisty(Long firstTime, FastYuCallBack callBack, boolean isRefurbish);
	
	/**
	 * 显示正在聊天列表
	 */
	public List<Contact> getChatList();
	
	/**
	 * 显示联系人列表
	 */
	public List<ContactItem> getContactList(int type);
	
	/**
	 * 显示在线用户
	 */
	public List<User> getUserList();
	
	/**
	 * FastYuAndrdView builds its singleton from getServiceAction(), so the view layer and this
	 * action can reach each other through these two methods.
	 */
	public FastYuAndrdView getAndrdView();
	
	public void setAndrdView(FastYuAndrdView andrdView);
	
	public Context getContext();
	
	/**
	 * 屏蔽用户
	 * 
	 * @param gonghao
	 * @return
	 */
	public int preventUser(String gonghao);
	
	/**
	 * 获取对应会员信息
	 * @param user
	 * @return
	 */
	public int getUserInfo(User user);
	
	public WebManage getWebManage();
	
	public ContactDao getContactDao();
	
	public ContactItemDao getContactItemDao();
	
	public UserDao getUserDao();
	
	public MessageDao getMessageDao();
	
	public int checkUpdate(FastYuCallBack callBack);
	
	public int addQuickWord(String word, FastYuCallBack callBack);
	
	public int getTotalNum();
	
	public String getLogo(String sendto);
	
	public int feedBack(String feedback, FastYuCallBack callBack);
	
	/**
	 * 获取用户名片信息
	 * @param type
	 * @return
	 */
	public List<UserCard> getCard(String type);
	
	public UserCardDao getUserCardDao();
	
	public int delCard(UserCard card, FastYuCallBack callBack);
	
	public int addCard(UserCard card, FastYuCallBack callBack);
	
	/**
	 * Takes the username, as login does, rather than the ssid used by loginOut.
	 */
	public void deleLoginUser(String username);
	
	public FileManage getPicManage();
	
	/**
	 * 获取登录人信息
	 * @return
	 */
	public User getLoginUser();
	
	/**
	 * This is the only operation here that takes an Activity.
	 */
	public void getShopInfo(Activity a);
	
	public UserThingDao getUserThingDao();
	
	public List<UserThing> getUserThing(int type);
	
	/**
	 * 检查新消息
	 * @param gonghao
	 * @param touid
	 */
	public void synchLastMid(String gonghao, String touid);
}
