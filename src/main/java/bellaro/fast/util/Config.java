/*
 * Holds the app's shared constants and a few mutable static settings: the database name, table DDL
 * and upgrade ALTER statements, server URL templates filled in with String.format, millisecond
 * timings built from second, minute and hour, status and message-type codes, emoticon and
 * file-icon lookup tables, and HTML snippets for outgoing messages. The class has no methods. Its
 * non-final statics (reqFailedCount, conntimeout, updateTimeInterval, reqFailedTime,
 * heartBeatFreq, visitorNewTime, itemHeight, timeToServer, ukey, DEBUG, ismainuid, main_uids and
 * the arrays) are process-wide state that any code may reassign. downPath is resolved once, when
 * the class is first loaded.
 */
package bellaro.fast.util;

import android.os.Environment;

import bellaro.fast.fastyu.R;

public class Config {
	public static final String dbName = "fastyu.db";
	public static final String localFile = "bellaroConfig";
	public static final String localOnPauseTime = "fastyuOnPauseTime";
	
	public static final String fileName = "fastyu";
	/**
	 * Built once at class initialization from the external storage root, giving "<root>/fastyu/".
	 * The trailing slash lets callers append a file name directly.
	 */
	public static final String downPath = Environment.getExternalStorageDirectory() + "/"+ fileName +"/";
	
	/**
	 * Format pattern rather than a key: String.format(dataV, "123") gives "123_dataV", so each
	 * user id gets its own data-version key.
	 */
	public static final String dataV = "%s_dataV";//数据版本，用户id格式化
	public static final String bussinessLast = "25";
	public static final String visitorLast = "lastnum";
	/**
	 * Takes three %s arguments in order: current uid, last id, then the session id, which lands
	 * after the fixed "a." prefix.
	 */
	public static final String chatTabUrl = "http://www.b2bchat.example/chat/index.php?uidnow=%s&lastidnow=%s&act=closetab&SS_ID=a.%s";
	public static final String alarmActionName = "bellaro.fastyu.PollingService";
	public static final String morenPath = "http://img1.b2bchat.example/201308/1375673203_9971.jpg";
	public static final String picPath = "http://img1.b2bchat.example/201401/1389229397_2339.jpg";
	public static final String fastyu_exception = "-fastyuException";

	/**
	 * 2147483647 is Integer.MAX_VALUE and price_uid is one below it. Both ids lie above
	 * gp_sys_uidlmt (2147483000).
	 */
	public static final String refresh_uid = "2147483647";
	public static final String refresh_name = "系统提醒";
	public static final String price_uid = "2147483646";
	public static final String price_name = "询价提醒";
	
	public static final int loginFailedCount = 5;//一些列（回话，联系人，卡片列表）连续出现失败的最大值
	public static final int lastVisitCount = 30;
	public static final int lastMsgCount = 15;
	/**
	 * Not final, so runtime code can change the failure threshold. A read elsewhere sees whatever
	 * value was last assigned.
	 */
	public static int reqFailedCount = 8;//手机客户端主动防护，连续失败达到此次数关闭网络
	public static final int contactLimitCount = 25;
	public static final int loginTimeout = 5000;
	public static int conntimeout = 5000;
	/**
	 * hour = 3,600,000 ms. day multiplies in int before widening to long: 86,400,000 still fits
	 * below 2,147,483,647, so nothing overflows.
	 */
	public static final int hour = 3600*1000;
	public static final int minute = 60*1000;
	public static final int second = 1000;
	public static final long day = hour*24;
	public static final int limit = 10;//一次取回信息量
	/**
	 * 8 × 60,000 = 480,000 ms.
	 */
	public static final int visitNewTimeInterval = 8*minute;//new标签时间
	public static final int msgContactOnlieTime = 2*minute;//对面设置在线，两分钟不回滞留条为离线
	public static final int msgInterval = 3*minute;//前后发送消息，显示时间差
	public static final int msgHistoryTimeout = 10*second;//历史消息超时
	/**
	 * 10 × 60,000 = 600,000 ms of background time.
	 */
	public static final int onPauseTime = 10*minute;//从后台到恢复大于此时间需重新登录
	public static final int heartBeatFreq_reduce = 10;//重连后，心跳将降低此频率移动太容易，不能太敏感
	public static final int sendMsgTime = 30*second;
	public static final int msgReSendTimes = 5;
	public static final int visitorPageNum = 3;
	public static int updateTimeInterval = 30*minute;
	
	public static final int user_wordType = 2;
	public static final String user_defLogo = "";
	public static final int user_FileType = 1;
	public static final int user_fangBother = 1;
	public static final int user_msgSound = 1;
	public static final int user_msgShake = 0;
	public static final int user_visitSound = 1;
	public static final int user_visitShake = 0;
	public static final int user_defLogin = 1;
	
	/**
	 * 35 × 1,000 = 35,000 ms. Mutable like reqFailedCount.
	 */
	public static int reqFailedTime = 35*second;//手机客户端主动防护，35秒无响应延迟防护开始
	public static int heartBeatFreq = 3;//心跳频率
	public static long visitorNewTime = day;
	public static int itemHeight = 0;
	/**
	 * The literal 0l is a long zero; the lowercase l suffix marks it as long.
	 */
	public static long timeToServer = 0l;
	public static String ukey = "";
	
	public static final int I_ourTeam = 1;
	public static final int I_chat = 3;
	public static final int I_visit = 4;
	public static final int I_guWen = 2;
	
	public static final String S_ourTeam = "我的团队";
	public static final String S_chat = "会话";
	public static final String S_guWen = "商务顾问";
	public static final String F_formatJDai = "%s接待的访客";
	
	/**
	 * Declared as a boxed Long, not a primitive long. Arithmetic or comparison with a primitive
	 * unboxes it.
	 */
	public static final Long gp_sys_uidlmt = 2147483000L;
	public static final int ONLINE_OFF = 0;
	public static final int ONLINE_PC = 1;
	public static final int ONLINE_MOBILE = 2;
	public static final int msg_read = 1;//已阅,未阅，发送中，超时失败
	public static final int msg_waitread = 0;//已阅,未阅，发送中，超时失败
	public static final int msg_sending = 7;//已阅,未阅，发送中，超时失败
	public static final int msg_sended = 8;//已阅,未阅，发送中，超时失败
	public static final int msg_failSend = -8;//已阅,未阅，发送中，超时失败
	
	/**
	 * msg_diy shares the value 1 with msg_read, so message-type codes and status codes must stay
	 * in separate fields. The type codes 1001, 1002 and 1003 mark file, image and emoticon.
	 */
	public static final int msg_diy = 1;
	public static final int msg_img = 1002;
	public static final int msg_file = 1001;
	public static final int msg_emoticon = 1003;
	
	/**
	 * Read as an Android vibration pattern: wait 200 ms, vibrate 500, pause 500, vibrate 500.
	 */
	public static final long[] vibrate = new long[]{200,500,500,500};
	
	public static final String userInfoUrl = "http://www.b2bchat.example/chat/win/win_ajax_handler.php?inajax=1&SS_ID=a.%s";
	public static final String sendMsgUrl = "http://www.b2bchat.example/chat/?inajax=1&SS_ID=a.%s";
	public static final String pollingUrl = "http://www.b2bchat.example/chat/?inajax=1&SS_ID=a.%s";
	/**
	 * Unlike most URLs here, delCard (and getWebInfo below) has no "a." before the session
	 * placeholder, so the caller supplies the complete SS_ID value.
	 */
	public static final String delCard = "http://www.b2bchat.example/chat/win/sysset.php?inajax=1&SS_ID=%s";
	/**
	 * loginstate holds one of the loginstate_* codes defined further down. dataV stores the
	 * per-user data version.
	 */
	public static final String userSql = "create table if not exists user("
			+ "id integer primary key autoincrement,"
			+ "username text,"
			+ "nickname text,"
			+ "password text,"
			+ "logo text,"
			+ "defaultLogin integer,"
			+ "fangBother integer,"
			+ "msgSound integer,"
			+ "msgShake integer,"
			+ "visitSound integer,"
			+ "visitShake integer,"
			+ "lastssid text,"
			+ "gonghao text,"
			+ "dataV text," //用户数据版本
			+ "ismain integer," //主账号
			+ "logintime integer," //登录时间
			+ "loginstate integer);";//0未登录 -200001登录失败 -200088 密码错误 1登录状态 -200089 解析json错误
	
	public static final String loginUrl = "http://www.b2bchat.example/?inajax=1&gp_item=fastyu&action=fy_login_&SS_ID=a.%s";
	public static final String fileUploadUrl = "http://www.b2bchat.example/member/ajax_fileupload.php?source=-50&SS_ID=a.%s";
	public static final String logoutUrl = "http://www.b2bchat.example/?gp_action=member.mem_logout&SS_ID=a.%s";
	/**
	 * The single %s follows a comma already present in fy_uids.
	 */
	public static final String onoffLineUrl = "http://www.b2bchat.example/?inajax=1&gp_item=fastyu&action=fy_uponline&fy_uids=,%s";
	/**
	 * Three arguments in order: client version, session id, ukey.
	 */
	public static final String versionUrl = "http://www.b2bchat.example/chat/win/v.php?v=%s&SS_ID=a.%s&ukey=%s";
	public static final String getWebInfo = "http://www.b2bchat.example/chat/win/win_ajax_handler.php?inajax=1&SS_ID=%s&act=getdomain";
	public static final String setUrl = "http://www.b2bchat.example/chat/win/sysset.php?SS_ID=a.%s&inajax=1";
	public static final String version = "1.0.0.1.1030";
	/**
	 * Joined with no separator, giving "Fastyu1.0.0.1.1030".
	 */
	public static final String User_Agent = "Fastyu" + version;
	
	/**
	 * The negative codes evaluate to: failed −200001, pwdwrong −200088, jsonwrong −200089, logout
	 * −200090, relogin −2, ssover −8. Only init (0) and right (1) are non-negative.
	 */
	public static final int loginstate_init = 0;
	public static final int loginstate_right = 1;
	public static final int loginstate_failed = -1 - 200000; //网络异常
	public static final int loginstate_pwdwrong = -1 - 200087;
	public static final int loginstate_jsonwrong = -1 - 200088;
	public static final int loginstate_logout = -1 - 200089;//退出登录是用户触发
	public static final int loginstate_relogin = -1 - 1;//登录状态下，重新登录用户触发，重新登录后将保持系统提醒(货品询价) 客户相应状态，票圈信息  会话Activity  个人名片 配置（状态-2）（已登录）
	public static final int loginstate_ssover = -8;//sessionId请求超时
	
	/**
	 * usercardSql already declares these seven columns, so they only add columns to usercard
	 * tables created without them. SQLite rejects adding a column that already exists.
	 */
	public static final String db_update_sql4 = "alter table usercard add column phone varchar(30)";
	public static final String db_update_sql5 = "alter table usercard add column forever varchar(30)";
	public static final String db_update_sql6 = "alter table usercard add column fax varchar(30)";
	public static final String db_update_sql7 = "alter table usercard add column email varchar(30)";
	public static final String db_update_sql8 = "alter table usercard add column qq varchar(30)";
	public static final String db_update_sql9 = "alter table usercard add column zhiwei varchar(30)";
	public static final String db_update_sql10 = "alter table usercard add column beizhu varchar(30)";
	
	public static final int dbVersion = 6;
	public static final String userThingSql = "create table if not exists userthing(" +
			"id integer primary key autoincrement," +
			"tid integer," +//业务id
			"name text," +
			"content text," +
			"url text," +
			"size text," +
			"type integer," +
			"userid text);";
	public static final String contactItemSql = "create table if not exists contactItem(" +
			"id integer primary key autoincrement," +
			"name text," +
			"userid text," +
			"count integer," +
			"referuserid text);";//上级id
	public static final String contactSql = "create table if not exists contact(" +
			"id integer primary key autoincrement," +
			"username text," +
			"uid text," +
			"address text," +
			"ip text," +
			"lastMsg text," +
			"finalTime integer," +
			"itemid  integer," + //联系人 分类的id
			"noReadNum integer," +
			"logo text,"+
			"online integer,"+ //0 离线  1 pc 在线 2 手机在线
			"addtime integer,"+
			"islooked integer,"+
			"userid text);";//账号，自己所属
	/**
	 * sendid "0" marks a message sent by the account itself. mid combines session id and time, per
	 * the column note.
	 */
	public static final String messageSql = "create table if not exists message("
			+ "id integer primary key autoincrement,"
			+ "sendid text," //0 为自己， 其他的为接收id
			+ "userid text," //账号，自己所属
			+ "mid integer,"//消息唯一标识符sessionId + time
			+ "uid text,"//会话id
			+ "fromuid text, "
			+ "msg text,"
			+ "receivetime integer,"//收信时间
			+ "status integer,"//已阅，未阅，发送中（不入库），超时失败
			+ "showdiy integer"
			+ ");";
	
	/**
	 * 客户名片表
	 */
	public static final String usercardSql = "create table if not exists usercard("
			+ "id integer primary key autoincrement,"
			+ "cardid integer,"
			+ "name text,"
			+ "mphone text,"
			+ "yixiang integer,"
			+ "area text,"
			+ "userid text,"//账号，自己所属
			+ "mainuid text,"//专属负责人id
			+ "company text,"
			+ "referuid text,"
			+ "addtime integer," //添加时间
			+ "phone varcher(30),"
			+ "forever varcher(30),"
			+ "fax varcher(30),"
			+ "email varcher(30),"
			+ "qq varcher(30),"
			+ "zhiwei varcher(30),"
			+ "beizhu varcher(30));";
	
	/**
	 * Three labels indexed 0 to 2.
	 */
	public static String[] yixiang = new String[]{"[有意向]", "[意向一般]", "[没有意向]"};

	/**
	 * Each of the 24 rows is {drawable resource id, text code, gif file name}. Row i holds
	 * feiyu_(i+1): row 0 is "/微笑" with feiyu_01.gif, and row 23 is "/合作" with feiyu_24.gif.
	 */
	public static Object[][] face = new Object[][]{{R.drawable.feiyu_01, "/微笑", "feiyu_01.gif"},
														{R.drawable.feiyu_02, "/卖萌", "feiyu_02.gif"},
														{R.drawable.feiyu_03, "/伤心", "feiyu_03.gif"},
														{R.drawable.feiyu_04, "/哦耶", "feiyu_04.gif"}, 
														{R.drawable.feiyu_05, "/酷", "feiyu_05.gif"},
														{R.drawable.feiyu_06, "/汗", "feiyu_06.gif"}, 
														{R.drawable.feiyu_07, "/抓狂", "feiyu_07.gif"},
														{R.drawable.feiyu_08, "/摇尾巴", "feiyu_08.gif"},
														{R.drawable.feiyu_09, "/跳跃", "feiyu_09.gif"}, 
														{R.drawable.feiyu_10, "/疑问", "feiyu_10.gif"},
														{R.drawable.feiyu_11, "/潜水", "feiyu_11.gif"},
														{R.drawable.feiyu_12, "/可爱", "feiyu_12.gif"},
														{R.drawable.feiyu_13, "/可怜", "feiyu_13.gif"},
														{R.drawable.feiyu_14, "/阴险", "feiyu_14.gif"},
														{R.drawable.feiyu_15, "/拽", "feiyu_15.gif"},
														{R.drawable.feiyu_16, "/烦恼", "feiyu_16.gif"},
														{R.drawable.feiyu_17, "/冒泡", "feiyu_17.gif"},
														{R.drawable.feiyu_18, "/惊呆", "feiyu_18.gif"},
														{R.drawable.feiyu_19, "/调皮", "feiyu_19.gif"},
														{R.drawable.feiyu_20, "/兴奋", "feiyu_20.gif"},
														{R.drawable.feiyu_21, "/吓尿", "feiyu_21.gif"},
														{R.drawable.feiyu_22, "/ok", "feiyu_22.gif"},
														{R.drawable.feiyu_23, "/好棒", "feiyu_23.gif"},
														{R.drawable.feiyu_24, "/合作", "feiyu_24.gif"}};
	
	/**
	 * The Java literal \\/ produces a backslash before each slash. This string therefore matches
	 * the face path in backslash-escaped text, not the plain path used by formatFaceNode.
	 */
	public static final String baseFaceUrl = "http://www.b2bchat.example/chat/chatm\\/images\\/face\\/";
	/**
	 * Filled with a file name from the face table: String.format(formatFaceNode, "feiyu_01.gif")
	 * yields an IMG tag pointing at .../images/face/feiyu_01.gif.
	 */
	public static final String formatFaceNode = "<IMG src=\"http://www.b2bchat.example/chat/chatm/images/face/%s\">";
	/**
	 * Two %s arguments: the link target, then the displayed image src. These may differ, for
	 * example a full image and a preview.
	 */
	public static final String html_imgmsg = "<div class=\"feiyu_box_img\"><a href=\"%s\" target=\"_blank\" style=\"color:#fff; text-decoration:none;outline:none;\"><div class=\"feiyu_fdj\"></div><img src=\"%s\" title=\"点击查看原图\"></a></div>";
	/**
	 * Four %s arguments in order: file URL, icon suffix inside fastyu_ico_, size attribute, and
	 * visible link text.
	 */
	public static final String html_imgfile = "<font>文件:<a href=\"%s\" ico=\"fastyu_ico_%s\" isfile = \"1\" size=\"%s\" target=\"_blank\" style=\"color:#00F; font-size:12px;\">%s</a></font>";
	
	/**
	 * Element 0 of each row is the icon name and the rest are lowercase extensions. For example,
	 * "docx" is found in row 1, giving "ico_doc".
	 */
	public static String[][] icon = new String[][]{
												{ "ico_img", "bmp", "jpg", "jpeg", "tif", "gif", "pcx", "png", "tga", "exif", "fpx", "svg", "wmf" },
												{ "ico_doc", "doc", "docx", "wps" }, 
												{ "ico_xls", "xls", "xlsx", "et" }, 
												{ "ico_ppt", "ppt", "dps", "ppts" }, 
												{ "ico_txt", "txt" }, 
												{ "ico_pdf", "pdf" }, 
												{ "ico_rar", "rar", "zip", "tar", "cab", "jar", "iso", "7z", "7-zip", "ace", "lzh", "arj", "gzip", "bz2" }};
	
	public static final String urlReg = "((https|http|ftp|mms)://)?(www|[A-Za-z0-9])+\\.[A-Za-z0-9]+[\\/=\\?%\\-&_~`@':+!]*([^<>\\u4e00-\\u9fa5\\s])*";
	
	//html数据转义字符
	public static final String[][] html_meta = new String[][]{
		{"&nbsp;", " "}, //空格
		{"&lt;", "<"},
		{"&gt;", ">"},
		{"(<[\\s]*(br|BR)[\\s]*(/)?>)", "\n"}
	};
	
	/**
	 * Mutable and false by default, so any code can switch it at runtime.
	 */
	public static boolean DEBUG = false;
	/**
	 * Both strings start empty and are assigned at runtime.
	 */
	public static String ismainuid = "";
	public static String main_uids = "";
	
	/**
	 * Names app screens and states. SessionDetaiOnPause is spelled that way, so references must
	 * use that exact name.
	 */
	public enum Activity{
		EnterPage,//入口
		Login,
		Session,  //各按钮页面
		Config,
		Other,
		
		VisitorList,//列表
		BusinessCard,
		SessionDetail,
		visitorListDetail,
		setView,
		
		SessionDetaiOnPause //SessionDetail 点返回
		;
	}
	
	/**
	 * Separate from Activity even though several constant names overlap. Activity.Session and
	 * UpdateMsgSign.Session are distinct types and never compare equal.
	 */
	public enum UpdateMsgSign{
		Session,
		Contact,
		Card,
		Other,
		
		VisitorList,//列表主类id
		BusinessCard,
		SessionDetail,
		visitorListDetail,
		;
	}
}
