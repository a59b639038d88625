package bellaro.fast.model;

/**
 * A user's saved thing, one row of the userthing table: type 1 file, type 2 quick phrase. Parsed
 * message attachments reuse it with type 1001 file, 1002 image and 1003 emoticon, and then also
 * carry icotype and sizeShow, which are never stored.
 */
public class UserThing {
	private int id;// id
	private int tid;// 服务器id
	private String name;// 名称
	private String content;// 内容 (常用短语)
	private String url;// 地址
	private String size;// 大小
	private int type;// 类型
	private String userid;// 所属用户工号
	private String icotype;// 文件图标类型 (扩展名)
	private String sizeShow;// 显示的大小

	public void setId(int id) {
		this.id = id;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getIcotype() {
		return icotype;
	}

	public void setIcotype(String icotype) {
		this.icotype = icotype;
	}

	public String getSizeShow() {
		return sizeShow;
	}

	public void setSizeShow(String sizeShow) {
		this.sizeShow = sizeShow;
	}

}
