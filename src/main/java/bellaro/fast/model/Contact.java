/*
 * Holds one chat contact as shown in lists: identity, location, last message, unread count and
 * online state. Most accessors are plain. setUsername substitutes fixed names for two system uids,
 * and the address and last-message getters turn null or the text "null" into an empty string.
 */
package bellaro.fast.model;

import bellaro.fast.util.Config;

public class Contact {
	private int id; // id
	private String uid;// 联系人的uid
	private String username;// 昵称
	private String address;// 地址
	private String ip;// ip
	private int itemid;// 路由节点
	private String lastMsg;//最后一条消息
	private int noReadNum;//未读消息数
	/**
	 * Boxed, so unlike addtime it stays null until set.
	 */
	private Long finalTime;//末条发言时间
	private String logo;//logo 头像
	private int online; // 在线状态 1在线
	private long addtime; // 访问时间
	private boolean isLooked = false; // 是否查看过名片
	private String userid;// 联系人的用户的uid
	
	public Contact() {
		super();
	}

	/**
	 * Assigns the name directly, so the system-uid substitution in setUsername does not apply
	 * here.
	 */
	public Contact(String uid, String name) {
		super();
		this.uid = uid;
		this.username = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		// Depends on uid being set first: calling setUsername before setUid keeps the given name,
		// even for a system uid.
		if(uid != null && uid.equals(Config.price_uid)){
			this.username = "\u8be2\u4ef7\u63d0\u9192";
		}else if(uid != null && uid.equals(Config.refresh_uid)){
			this.username = "\u7cfb\u7edf\u63d0\u9192";
		}else{
			this.username = username;
		}
		
	}

	public String getAddress() {
		return (address == null || address.equals("null"))?"":address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getLastMsg() {
		// Writes the normalized value back into the field, so calling the getter changes state.
		// Any message containing "<img", such as "<img src=a>", is stored as the image placeholder
		// from then on.
		this.lastMsg = (lastMsg == null || lastMsg.equals("null")) ? "":lastMsg;
		if(lastMsg.contains("<img")){
			lastMsg = "[图片]";
		}
		return lastMsg;
	}

	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}

	public int getItemid() {
		return itemid;
	}

	public void setItemid(int itemid) {
		this.itemid = itemid;
	}

	public int getNoReadNum() {
		return noReadNum;
	}

	public void setNoReadNum(int noReadNum) {
		this.noReadNum = noReadNum;
	}

	public Long getFinalTime() {
		return finalTime;
	}

	public void setFinalTime(Long finalTime) {
		this.finalTime = finalTime;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	public long getAddtime() {
		return addtime;
	}

	public void setAddtime(long addtime) {
		this.addtime = addtime;
	}

	public boolean isLooked() {
		return isLooked;
	}

	public void setLooked(boolean isLooked) {
		this.isLooked = isLooked;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

}
