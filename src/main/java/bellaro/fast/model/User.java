/*
 * Serializable record of a logged-in account: credentials, profile fields, last login and per-user
 * notification settings. Every instance field has a plain getter and setter with no checks. The
 * fixed serialVersionUID keeps saved instances readable after compatible changes to the class.
 */
package bellaro.fast.model;

import java.io.Serializable;

public class User implements Serializable{
	/**
	 * Changing this value makes previously serialized User objects fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1206801491295783495L;
	
	private int id;//id
	private String userid;
	private String dataV;
	private String password;//密码
	private String logo;//头像
	private	String nickname;//昵称
	private String lastSsid;//上次集团名
	private String gonghao;//工号
	/**
	 * Nothing ties isMain to the other fields; it stays false until setMain is called.
	 */
	private boolean isMain;
	private	long lastLoginTime;//上次登录时间
	
	
	//默认登录  (1支持)
	private int defaultLogin;
	//访客通知
	private int fangBother;
	//新消息提示 声音
	private int msgSound;
	//新消息提示 震动
	private int msgShake;
	//访客提醒 声音
	private int visitSound;
	//访客提醒 震动
	private int visitShake;
	
	/**
	 * Returns 0 for a new User until set. The class never checks the value against the convention
	 * that 1 means supported.
	 */
	public int getDefaultLogin() {
		return defaultLogin;
	}

	public void setDefaultLogin(int defaultLogin) {
		this.defaultLogin = defaultLogin;
	}

	public int getFangBother() {
		return fangBother;
	}

	public void setFangBother(int fangBother) {
		this.fangBother = fangBother;
	}

	public int getMsgSound() {
		return msgSound;
	}

	public void setMsgSound(int msgSound) {
		this.msgSound = msgSound;
	}

	public int getMsgShake() {
		return msgShake;
	}

	public void setMsgShake(int msgShake) {
		this.msgShake = msgShake;
	}

	public int getVisitSound() {
		return visitSound;
	}

	public void setVisitSound(int visitSound) {
		this.visitSound = visitSound;
	}

	public int getVisitShake() {
		return visitShake;
	}

	public void setVisitShake(int visitShake) {
		this.visitShake = visitShake;
	}

	/**
	 * Starts at 0, the same value the other int fields get by default.
	 */
	private int loginState = 0;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Stored as given, and serialized with the rest of the object because the field is not
	 * transient.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getLastSsid() {
		return lastSsid;
	}

	public void setLastSsid(String lastSsid) {
		this.lastSsid = lastSsid;
	}

	public String getGonghao() {
		return gonghao;
	}

	public void setGonghao(String gonghao) {
		this.gonghao = gonghao;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getDataV() {
		return dataV;
	}

	public void setDataV(String dataV) {
		this.dataV = dataV;
	}

	public boolean isMain() {
		return isMain;
	}

	public void setMain(boolean isMain) {
		this.isMain = isMain;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public int getLoginState() {
		return loginState;
	}

	public void setLoginState(int loginState) {
		this.loginState = loginState;
	}

}
