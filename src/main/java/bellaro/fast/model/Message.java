package bellaro.fast.model;

/**
 * Chat message. The first ten fields are the columns of the message table (touid is the uid
 * column); the rest is screen state that is never stored. getFilepath never returns null, and
 * getCloneMsg returns a copy of every field.
 */
public class Message {
	private int id;// id
	private String mid;// 服务器消息id
	private String touid;// 接收者uid (uid 列)
	private String msg;// 消息内容
	private long receivetime;// 接收时间
	private int status;// 状态 7发送中 8成功 -8失败
	private String userid;// 所属登录用户
	private String fromuid;// 发送者uid
	private int showdiy;// 1自定义消息(文件、图片)
	private String sendid;// 本地发送id

	private boolean read = false;// 对方已读
	private boolean hasCutPic = false;// 消息中含有图片
	private boolean timeshow = false;// 显示时间
	private boolean justSent = false;// 本地刚发送 (显示发送中)
	private boolean resend = false;// 重新发送
	private int sendTimes = 0;// 已发送次数
	private Object fujian;// 附件: 待上传的 Bitmap 或 "file"
	private String filepath = "";// 本地文件路径

	/**
	 * A shallow copy: fujian is shared, not copied. Later changes to this message do not reach the
	 * copy.
	 */
	public Message getCloneMsg() {
		Message m = new Message();
		m.id = id;
		m.mid = mid;
		m.touid = touid;
		m.msg = msg;
		m.receivetime = receivetime;
		m.status = status;
		m.userid = userid;
		m.fromuid = fromuid;
		m.showdiy = showdiy;
		m.sendid = sendid;
		m.read = read;
		m.hasCutPic = hasCutPic;
		m.timeshow = timeshow;
		m.justSent = justSent;
		m.resend = resend;
		m.sendTimes = sendTimes;
		m.fujian = fujian;
		m.filepath = filepath;
		return m;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getTouid() {
		return touid;
	}

	public void setTouid(String touid) {
		this.touid = touid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getReceivetime() {
		return receivetime;
	}

	public void setReceivetime(long receivetime) {
		this.receivetime = receivetime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getFromuid() {
		return fromuid;
	}

	public void setFromuid(String fromuid) {
		this.fromuid = fromuid;
	}

	public int getShowdiy() {
		return showdiy;
	}

	public void setShowdiy(int showdiy) {
		this.showdiy = showdiy;
	}

	public String getSendid() {
		return sendid;
	}

	public void setSendid(String sendid) {
		this.sendid = sendid;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isHasCutPic() {
		return hasCutPic;
	}

	public void setHasCutPic(boolean hasCutPic) {
		this.hasCutPic = hasCutPic;
	}

	public boolean getTimeshow() {
		return timeshow;
	}

	public void setTimeshow(boolean timeshow) {
		this.timeshow = timeshow;
	}

	public boolean isJustSent() {
		return justSent;
	}

	public void setJustSent(boolean justSent) {
		this.justSent = justSent;
	}

	public boolean isResend() {
		return resend;
	}

	public void setResend(boolean resend) {
		this.resend = resend;
	}

	public int getSendTimes() {
		return sendTimes;
	}

	public void setSendTimes(int sendTimes) {
		this.sendTimes = sendTimes;
	}

	public Object getFujian() {
		return fujian;
	}

	public void setFujian(Object fujian) {
		this.fujian = fujian;
	}

	/**
	 * Never null: an unset or null path reads as "".
	 */
	public String getFilepath() {
		return filepath == null ? "" : filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

}
