/*
 * Plain holder for a card: each accessor only stores or returns its field, with no checks or
 * conversion, so whatever the caller sets is what is read back. Numbers start at 0 and strings at
 * null until set.
 */
package bellaro.fast.model;

/**
 * Business card, one row of the usercard table. belongUid is stored in the mainuid column, qqmsn
 * in qq and serveAddTime in addtime.
 */
public class UserCard {
	/**
	 * Written through setId but with no getter, so only this class can read it.
	 */
	private int id;// id
	private int cardid;// 服务器名片id
	private String name;// 联系人
	private String mphone;// 手机
	/**
	 * Any int is accepted; no range is enforced here.
	 */
	private int yixiang;// 意向
	private String area;// 地区
	private String userid;// 登录用户工号
	private String belongUid;// 名片所属工号 (mainuid 列)
	private String company;// 公司
	private String referuid;// 名片对应联系人uid
	private long serveAddTime;// 服务器添加时间 (addtime 列)
	private String phone;// 电话
	/**
	 * Kept as an int, not a boolean, so any number passes through unchanged.
	 */
	private int forever;// 永久保存
	private String fax;// 传真
	private String email;// 邮箱
	private String qqmsn;// QQ/MSN (qq 列)
	private String zhiwei;// 职位
	private String beizhu;// 备注

	public void setId(int id) {
		this.id = id;
	}

	public int getCardid() {
		return cardid;
	}

	public void setCardid(int cardid) {
		this.cardid = cardid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMphone() {
		return mphone;
	}

	public void setMphone(String mphone) {
		this.mphone = mphone;
	}

	public int getYixiang() {
		return yixiang;
	}

	public void setYixiang(int yixiang) {
		this.yixiang = yixiang;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getBelongUid() {
		return belongUid;
	}

	public void setBelongUid(String belongUid) {
		this.belongUid = belongUid;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getReferuid() {
		return referuid;
	}

	public void setReferuid(String referuid) {
		this.referuid = referuid;
	}

	public long getServeAddTime() {
		return serveAddTime;
	}

	public void setServeAddTime(long serveAddTime) {
		this.serveAddTime = serveAddTime;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getForever() {
		return forever;
	}

	public void setForever(int forever) {
		this.forever = forever;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getQqmsn() {
		return qqmsn;
	}

	public void setQqmsn(String qqmsn) {
		this.qqmsn = qqmsn;
	}

	public String getZhiwei() {
		return zhiwei;
	}

	public void setZhiwei(String zhiwei) {
		this.zhiwei = zhiwei;
	}

	public String getBeizhu() {
		return beizhu;
	}

	public void setBeizhu(String beizhu) {
		this.beizhu = beizhu;
	}

}
