/*
 * A lazily created singleton that carries incoming messages to the UI. Screens register themselves
 * in the static fields, and setCurentActivity records which screen is showing. receiveMsg uses
 * these to send each batch to the open chat, to a sound or vibration tip, or to a system
 * notification. View work is posted with View.post. Notifications and tips use
 * PollingService.get() as their context.
 */
package bellaro.fast.data;

import android.content.Context;
import android.os.Looper;

import bellaro.fast.common.Notifcation;
import bellaro.fast.common.SessionMessage;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.fastyu.BusinessCard;
import bellaro.fast.fastyu.MainActivity;
import bellaro.fast.fastyu.R;
import bellaro.fast.fastyu.SessionDetail;
import bellaro.fast.fastyu.SessionList;
import bellaro.fast.fastyu.SystemSet;
import bellaro.fast.fastyu.VisitorList;
import bellaro.fast.model.Contact;
import bellaro.fast.model.Message;
import bellaro.fast.model.User;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;
import bellaro.fast.web.PollingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FastYuAndrdView {
	private FastYuAction action = null;
	private SessionMessage msgAction = null;
	/**
	 * Uid of the chat partner whose conversation is open; receiveMsg compares message fromuid and
	 * touid against it.
	 */
	public static String touidnow = null;
	public static SessionList sessionList = null;
	public static VisitorList visitorList = null;
	public static BusinessCard bussinessCard = null;
	public static SystemSet setView = null;
	public static SessionDetail sessionDetail = null;
	public static MainActivity mainActivity = null;
	public static Context currentContext = null;
	/**
	 * Null reads as Config.Activity.Other through getCurrentActivity.
	 */
	private Config.Activity curentActivity = null;
	public static Map<String, Integer> newMsg = new HashMap<String, Integer>();
	private static FastYuAndrdView andView = null;

	private FastYuAndrdView() {
		action = FastYuActionImpl.getServiceAction();
	}

	/**
	 * Drops the registered screens but keeps touidnow, currentContext and newMsg.
	 */
	public static void clearCompoment(){
		setView = null;
		sessionList = null;
		visitorList = null;
		bussinessCard = null;
		mainActivity = null;
		sessionDetail = null;
	}
	
	/**
	 * Creates the instance on the first call; later calls return the same one.
	 */
	public static FastYuAndrdView getAndView() {
		FastYuAndrdView tmp = andView;
		if (tmp == null) {
			tmp = new FastYuAndrdView();
			andView = tmp;
		}
		return tmp;
	}

	public void setChatList(List<Contact> chatList, boolean isUpdate) {
		if (sessionList != null) {
			sessionList.updateSessionList(chatList, isUpdate);
		}
	}

	public void setContactList(List<Contact> contactlist) {
		if (visitorList != null) {
			visitorList.updateView(contactlist);
		}
	}

	/**
	 * The user argument is not read; the toggles follow getLoginUser(). setView must already be
	 * registered. 0 shows the closed image, 1 the open one, and any other value leaves the
	 * background as it was.
	 */
	public void setUserInfo(User user) {
		if (getAction().getLoginUser().getFangBother() == 0) {
			setView.fangBother.setBackgroundResource(R.drawable.setting_close);
		} else if (getAction().getLoginUser().getFangBother() == 1) {
			setView.fangBother.setBackgroundResource(R.drawable.setting_open);
		}
		if (getAction().getLoginUser().getMsgSound() == 0) {
			setView.msgSound.setBackgroundResource(R.drawable.setting_close);
		} else if (getAction().getLoginUser().getMsgSound() == 1) {
			setView.msgSound.setBackgroundResource(R.drawable.setting_open);
		}
		if (getAction().getLoginUser().getMsgShake() == 0) {
			setView.msgShake.setBackgroundResource(R.drawable.setting_close);
		} else if (getAction().getLoginUser().getMsgShake() == 1) {
			setView.msgShake.setBackgroundResource(R.drawable.setting_open);
		}
		if (getAction().getLoginUser().getVisitSound() == 0) {
			setView.visitSound.setBackgroundResource(R.drawable.setting_close);
		} else if (getAction().getLoginUser().getVisitSound() == 1) {
			setView.visitSound.setBackgroundResource(R.drawable.setting_open);
		}
		if (getAction().getLoginUser().getVisitShake() == 0) {
			setView.visitShake.setBackgroundResource(R.drawable.setting_close);
		} else if (getAction().getLoginUser().getVisitShake() == 1) {
			setView.visitShake.setBackgroundResource(R.drawable.setting_open);
		}
	}

	/**
	 * This fetches the implementation on each call, whereas action keeps the one taken in the
	 * constructor.
	 */
	public FastYuAction getAction() {
		return FastYuActionImpl.getServiceAction();
	}

	public static String getUidNow() {
		return touidnow;
	}

	public static void setUidNow(String uid) {
		touidnow = uid;
	}

	public Config.Activity getCurrentActivity() {
		return curentActivity == null ? Config.Activity.Other : curentActivity;
	}

	public void setCurentActivity(Config.Activity act) {
		this.curentActivity = act;
	}

	public void receiveMsg(final List<Message> msgs) {
		// With no main screen and no chat registered, the batch can only become a notification.
		if (mainActivity == null && sessionDetail == null) {
			msgNotify(msgs);
			return;
		} else if (mainActivity != null) {
			mainActivity.getMsgView().post(new Runnable() {
				@Override
				public void run() {
					mainActivity.setBottomMsgNum();
				}
			});
		}

		final boolean sessionPause;
		boolean hasnewMsg = false;
		// List-like screens get at most one tip per batch, and only if some message is unread.
		// Other or an unknown value goes to a notification. Only the two chat states reach the
		// loop below.
		switch (getCurrentActivity()) {
		case Session:
		case VisitorList:
		case BusinessCard:
		case visitorListDetail:
			boolean hasNoRead = false;
			for (Message msg : msgs) {
				if (!msg.isRead()) {
					hasNoRead = true;
					break;
				}
			}
			if (hasNoRead) {
				newMsgTip();
			}
			return;
		case SessionDetail:
			sessionPause = false;
			break;
		case SessionDetaiOnPause:
			sessionPause = true;
			break;
		case Other:
		default:
			msgNotify(msgs);
			return;
		}

		// Example with login "A" and open partner "B": A→B is shown as a sent message, A→C is
		// skipped, B→A is added to the chat, and C→A updates counters and gives a tip.
		for (final Message msg : msgs) {
			if (msg.getFromuid().equals(action.getLoginUser().getGonghao())) {
				if (msg.getTouid().equals(getUidNow())) {
					if (msgAction != null && sessionDetail != null && sessionDetail.sessdetail_content != null) {
						sessionDetail.sessdetail_content.post(new Runnable() {
							@Override
							public void run() {
								// Any messages from showMsgFilter are displayed before the
								// original message.
								List<Message> msgSession = FastYuUtil.showMsgFilter(msg);
								for (Message m : msgSession) {
									msgAction.sendMsg(m, null, false);
								}
								msgAction.sendMsg(msg, null, false);
							}
						});
					}
				}
				// Own messages never count as new and never trigger a tip.
				continue;
			} else {
				hasnewMsg = true;
			}

			// Messages from the open partner go into the chat without a tip. Messages from anyone
			// else update the counters and, while the chat is shown, tip once each.
			if (msg.getFromuid().equals(getUidNow())) {
				if (sessionDetail != null && sessionDetail.sessdetail_content != null) {
					sessionDetail.sessdetail_content.post(new Runnable() {
						@Override
						public void run() {
							if (msgAction != null) {
								List<Message> msgSession = FastYuUtil.showMsgFilter(msg);
								for (Message m : msgSession) {
									msgAction.recevieMsg(m, false);
								}
								msgAction.recevieMsg(msg, false);
							}
						}
					});
				}
			} else {
				if (sessionDetail != null && sessionDetail.sessdetail_content != null) {
					sessionDetail.sessdetail_content.post(new Runnable() {
						@Override
						public void run() {
							sessionDetail.setNewMsgNum();
							if (mainActivity != null) {
								mainActivity.setBottomMsgNum();
							}
						}
					});
				}
				if (!sessionPause) {
					newMsgTip();
				}
			}
		}
		// When the chat is paused, this one tip covers the whole batch, messages from the open
		// partner included, which trigger none above.
		if (sessionPause && hasnewMsg) {
			newMsgTip();
		}
	}

	/**
	 * Removes the login user's own messages from the caller's list in place; i-- re-checks the
	 * index that the next element moved into, so [own, other, own] becomes [other].
	 */
	private void msgNotify(List<Message> msgs){
		for (int i = 0; i < msgs.size(); i++) {
			if (msgs.get(i).getFromuid().equals(action.getLoginUser().getGonghao())) {
				msgs.remove(i);
				i--;
			}
		}
		// If only own messages remained, nothing is shown.
		if(msgs.size()<1){
			return ;
		}
		
		Map<String, String> txmap = new HashMap<String, String>();
		// getLogo is called with null as its argument.
		txmap.put("sendLogo", action.getLogo(null));
		txmap.put("sendUid", action.getLoginUser().getGonghao());
		// Notifcation is built on a thread that may lack a Looper.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		Notifcation notice = new Notifcation(PollingService.get(), msgs,
				txmap);
		notice.show();
	}

	/**
	 * Forwards a send result to the registered SessionMessage; with none registered, the result is
	 * dropped.
	 */
	public void sendMsgResult(String mid, int rstCode) {
		if (msgAction != null) {
			msgAction.doResult(mid, rstCode);
		}
	}

	public SessionMessage getMsgAction() {
		return msgAction;
	}

	public void setMsgAction(SessionMessage msgAction) {
		this.msgAction = msgAction;
	}

	// 来访通知
	public void visitNotifiy(int type, final String url) {
		// This has the same Looper handling as msgNotify.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		Notifcation notice = new Notifcation(PollingService.get(), type, url);
		notice.visitTip();
	}

	/**
	 * Each setting must equal 1 to act; any other value means off.
	 */
	public void newMsgTip() {
		if (getAction().getLoginUser().getMsgSound() == 1) {
			FastYuUtil.PlaySound(PollingService.get(), R.raw.newmsg);
		}
		if (getAction().getLoginUser().getMsgShake() == 1) {
			FastYuUtil.Vibrate(PollingService.get());
		}
	}

}
