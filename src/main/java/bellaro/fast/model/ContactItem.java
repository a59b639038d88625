package bellaro.fast.model;

import java.util.List;

/**
 * Contact group, one row of the contactItem table, with the contacts loaded for it. contacts stays
 * null until setContacts is called.
 */
public class ContactItem {
	private int id;// id
	private String name;// 分组名
	private String userid;// 所属登录用户
	private String referUserid;// 接待人工号 (referuserid 列)，"none" 表示非访客分组
	private List<Contact> contacts;// 分组中的联系人

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getReferUserid() {
		return referUserid;
	}

	public void setReferUserid(String referUserid) {
		this.referUserid = referUserid;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

}
