/*
 * Posts status-bar notifications for new chat messages and new visitors through the old
 * Notification constructor and the setLatestEventInfo API. show() walks the message list and
 * builds a map for each message. It increments the per-sender unread count in the shared
 * FastYuAndrdView.newMsg and passes the map to active() unless quiet hours apply. active() points
 * the tap at SessionDetail or XunjiaList and posts under the sender uid as id, so each sender
 * keeps one notification that is updated in place. visitTip() posts one notification with the
 * fixed id 1. Sound and vibration follow the logged-in user's settings.
 */
package bellaro.fast.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.fastyu.MainActivity;
import bellaro.fast.fastyu.R;
import bellaro.fast.fastyu.SessionDetail;
import bellaro.fast.fastyu.XunjiaList;
import bellaro.fast.model.Message;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Notifcation {
	
	/**
	 * This field is static, so every instance overwrites it with the manager fetched in its own
	 * constructor.
	 */
	public static NotificationManager mNotificationManager = null;
	
	protected int  type=0;
	/**
	 * The message constructor replaces this default with the caller's map; show() reads sendUid
	 * and sendLogo from it.
	 */
	protected Map<String, String> map=new HashMap<String, String>();
	protected int  newVisit=0;
	protected String  address=null;
	protected Context context=null;
	protected List<Message> message=null;
	
	/**
	 * This constructor is for visitTip(); message stays null here, so show() must not be called on
	 * such an instance.
	 */
	public Notifcation(Context context,int newVisit,String address){
		this.context=context;
		this.newVisit=newVisit;
		this.address=address;
    	mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * This constructor is for show(); the map must contain sendUid and sendLogo.
	 */
	public Notifcation(Context context,List<Message> message,Map<String, String> map){
		this.context=context;
		this.message=message;
		this.map=map;
    	mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void show(){
		//type 1 Xunjialist 2 SessionDetail
		for (Message msg : message) {
			// This local map shadows the field, so the sender values below must be read through
			// this.map.
			Map<String, String> map=new HashMap<String, String>();
			//ticker 状态栏中显示的文字
			//contentTitle 下拉状态栏后的标题,在settab板中现实的东西,显示所发通知的标题  
		    //contentText 下拉状态栏后的内容,在settab版中显示的内容  
			map.put("tickerText", "您有一条新的消息(来自云溪网)");
			// A showdiy value of 1 marks a file message, which shows a fixed file label instead of
			// the message text with its HTML stripped.
			if(msg.getShowdiy()==1){
				map.put("contentText", "[文件]");
			}else{
				map.put("contentText", FastYuUtil.cleanAllHtmlNode(msg.getMsg()));
			}
			map.put("sendUid", this.map.get("sendUid"));
			map.put("receiveUid", msg.getFromuid());
			map.put("sendLogo", this.map.get("sendLogo"));
			
			// This is a per-sender unread count: the first message from a uid stores 1 and each
			// later one adds 1. A third message from the same uid gives 3, and that number goes
			// into contentTitle.
			if(FastYuAndrdView.newMsg.get(msg.getFromuid())==null){
				FastYuAndrdView.newMsg.put(msg.getFromuid(), 1);
			}else{
				FastYuAndrdView.newMsg.put(msg.getFromuid(), FastYuAndrdView.newMsg.get(msg.getFromuid())+1);
			}
			map.put("newMsg", String.valueOf(FastYuAndrdView.newMsg.get("newMsg")));
			map.put("contentTitle", "您的账号"+msg.getUserid()+"有"+String.valueOf(FastYuAndrdView.newMsg.get(msg.getFromuid()))+"条新信息");
			// A type of 2 makes active() open SessionDetail.
			map.put("type", "2");
			// Quiet hours run from 23:00 to 07:59. When getFangBother() is 1 and h is 23 or
			// between 0 and 7, nothing is posted, but the unread count above still grows.
			int h=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			if(1==FastYuAndrdView.getAndView().getAction().getLoginUser().getFangBother() 
					&& (h<8 || h>=23)){
				// 免打扰时段内不提醒
			}else{
				this.active(map);
			}
		}
	}
	
	public void visitTip(){
		int icon = R.drawable.goepelog;  
	    CharSequence tickerText = "您有新的访客(来自云溪网)";  
	    long when = FastYuUtil.getNowTime();
	    
	    Notification noti = new Notification(icon, tickerText, when);  
	    
	    // The ongoing flag keeps the visitor notification from being swiped away.
	    noti.flags |= Notification.FLAG_ONGOING_EVENT;
	   
	    CharSequence contentTitle = "您有"+newVisit+"个新的访客";  
	    CharSequence contentText = address;  
	    Intent notificationIntent;  
	    // While the main activity exists, a launcher-style MAIN intent with CLEAR_TOP brings
	    // MainActivity forward and clears any activities above it.
	    if(FastYuAndrdView.mainActivity!=null){
		    notificationIntent = new Intent(Intent.ACTION_MAIN);
		    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER 	);
		    notificationIntent.setClass(context, MainActivity.class);
	    }else{
	    	notificationIntent = new Intent();
		    notificationIntent.setClass(context, MainActivity.class);
	    }
	    
	    // Request code 0 with FLAG_UPDATE_CURRENT means every visitor notification reuses one
	    // PendingIntent, with its extras refreshed.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,  notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
	    if(FastYuActionImpl.getServiceAction().getLoginUser().getVisitSound()==1){
		    noti.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.visitor);
	    }
	    if(FastYuActionImpl.getServiceAction().getLoginUser().getVisitShake()==1){
	    	noti.vibrate =Config.vibrate;
	    }
	    
	    noti.defaults |= Notification.DEFAULT_LIGHTS;
	    noti.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	    // 发送通知  
	    mNotificationManager.notify(1, noti);
	    
		// After the notice is posted, the main activity is switched to fragment index 1.
		if(FastYuAndrdView.mainActivity!=null){
			FastYuAndrdView.mainActivity.setCurrentFragIndex(1);
		}
	}
	
	/**
	 * The map must hold type and a decimal receiveUid. A missing type throws NullPointerException,
	 * and a receiveUid that is not numeric throws NumberFormatException in both Integer.valueOf
	 * calls.
	 */
	public void active(Map<String,String> map){
    	Notification noti = new Notification();  
    	noti.icon=R.drawable.goepelog;
    	noti.tickerText=map.get("tickerText");
    	noti.when=FastYuUtil.getNowTime();
    	noti.flags|=Notification.FLAG_AUTO_CANCEL;
    	noti.flags |= Notification.FLAG_ONGOING_EVENT;//将Notification 放到 顶部
    	Intent notificationIntent=new Intent();
    	// Any type other than 1 or 2 leaves the intent without a target class.
    	if(map.get("type").equals("1")){
    		notificationIntent.setClass(context, XunjiaList.class);
    	}else if(map.get("type").equals("2")){
    		notificationIntent.setClass(context, SessionDetail.class);
    	}
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        notificationIntent.putExtra("sendUid", map.get("sendUid"));
    	notificationIntent.putExtra("receiveUid", map.get("receiveUid"));
    	notificationIntent.putExtra("sendLogo", map.get("sendLogo"));
    	// show() does not put receiveLogo or name into its maps, so these extras are null for its
    	// notifications.
    	notificationIntent.putExtra("receiveLogo", map.get("receiveLogo"));
    	notificationIntent.putExtra("username", map.get("name"));
    	
        // The request code is the sender's uid, as the notification id below, so each sender's
        // notification keeps a PendingIntent of its own; FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.valueOf(map.get("receiveUid")).intValue(),  notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
        // Message notifications use the message sound and shake settings, which are separate from
        // the visitor settings that visitTip() reads.
        if(FastYuAndrdView.getAndView().getAction().getLoginUser().getMsgSound()==1){
	    	noti.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.newmsg);
	    }
	    if(FastYuAndrdView.getAndView().getAction().getLoginUser().getMsgShake()==1){
	    	noti.vibrate =Config.vibrate;
	    }
		   
	    noti.defaults |= Notification.DEFAULT_LIGHTS;
	    noti.setLatestEventInfo(context, map.get("contentTitle"), map.get("contentText"), contentIntent);
	    // 发送通知  
	    mNotificationManager.notify(Integer.valueOf(map.get("receiveUid")).intValue(), noti);
    }
	
}
