package bellaro.fast.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a visitor is looking at: site name, logo and url, plus the pages visited. Each entry of
 * urls maps "url" and "date"; the list is never null.
 */
public class ContactLooking {
	private String name;// 名称
	private String logo;// logo
	private String url;// 地址
	private List<Map<String, String>> urls = new ArrayList<Map<String, String>>();// 浏览记录

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<Map<String, String>> getUrls() {
		return urls;
	}

}
