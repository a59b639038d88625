package bellaro.fast.web;

import bellaro.fast.util.FastYuUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/** Another device or the company site talking to the chat server stand-in, as the tests' other side. */
public class Remote {
	static final String SITE = "http://www.chat-site.example/";

	/** Logs in as another device would; returns the new session id. */
	public static String login(String name, String password) throws Exception {
		String ret = call(SITE + "?inajax=1&gp_item=fastyu&action=fy_login_&SS_ID=a.new",
				"feiyu_uid=" + name + "&feiyu_password=" + FastYuUtil.MD5(password) + "&v=1");
		return new JSONObject(ret).getString("SS_ID");
	}

	public static void send(String ssid, String touid, String text) throws Exception {
		call(SITE + "chat/?inajax=1&SS_ID=a." + ssid, "v=0&uidnow=" + touid + "&msg=" + URLEncoder.encode(text, "UTF-8"));
	}

	public static void logout(String ssid) throws Exception {
		call(SITE + "?gp_action=member.mem_logout&SS_ID=a." + ssid, null);
	}

	/** A visitor arrives at the site of the agent with work number jdid. */
	public static void visit(String jdid, String uid, String city) throws Exception {
		visit(jdid, uid, city, "http://www.company.example/");
	}

	public static void visit(String jdid, String uid, String city, String url) throws Exception {
		call(SITE + "visit?jdid=" + jdid + "&uid=" + uid + "&city=" + URLEncoder.encode(city, "UTF-8") + "&url=" + URLEncoder.encode(url, "UTF-8"), null);
	}

	public static String call(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
