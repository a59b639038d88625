package bellaro.fast.fastyu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.util.FastYuUtil;
import bellaro.fast.web.PollingService;
import bellaro.fast.web.Remote;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The chat as a person reaches it: boss logged in through Login (MainActivity up), the polling
 * service run as its alarm runs it, the buyer (20001) acting over HTTP as another device.
 */
final class Chat {
	static final String SITE = "http://www.chat-site.example";
	static final String BUYER = "20001";
	static ActivityController<SessionDetail> controller;

	static void login() throws Exception {
		LoginTest.logIn("boss", "boss123");
		waitFor(() -> !RuntimeEnvironment.getApplication().getSharedPreferences("bellaroConfig", 0).getString("yxsetting", "").equals(""));
	}

	/** Logs in, then waits for the first poll's data in the store. */
	static void loginAndPoll() throws Exception {
		login();
		poll();
		waitFor(() -> action().getContactDao().getByUid("10002") != null && !action().getWebManage().isReqSend());
	}

	/** One run of the polling service, as its alarm starts it. */
	static void poll() {
		Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
	}

	/** Opens the chat as the session list does. */
	static SessionDetail open(String uid) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SessionDetail.class);
		i.putExtra("receiveUid", uid);
		i.putExtra("online", 2);
		controller = Robolectric.buildActivity(SessionDetail.class, i).setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** A mounted SD card in a fresh folder. */
	static java.io.File sdcard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));
		return Environment.getExternalStorageDirectory();
	}

	/** Picks the file through the chat's picture button, as the picker answers. */
	static void pick(SessionDetail chat, java.io.File f) {
		tap(chat.text1);
		chat.findViewById(R.id.actionImage).performClick();
		Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
		ShadowLooper.idleMainLooper();
	}

	static View lastRow(SessionDetail chat) {
		return chat.sessdetail_content.getChildAt(chat.sessdetail_content.getChildCount() - 1);
	}

	/** A visitor of boss's site, with a number for an id as the site gives them. */
	static String visitor(String... urls) throws Exception {
		String uid = String.valueOf(1000000000 + System.nanoTime() % 1000000000);
		for (String u : urls) {
			Remote.visit("10001", uid, "", u);
		}
		return uid;
	}

	/** The buyer logs in as another device and sends html to boss; returns the message id. */
	static String say(String html) throws Exception {
		String ssid = Remote.login("buyer", "buyer123");
		return new JSONObject(Remote.call(SITE + "/chat/?inajax=1&SS_ID=a." + ssid,
				"v=&uidnow=10001&msg=" + URLEncoder.encode(html, "UTF-8"))).getString("msgid");
	}

	/** The app session's data on the stand-in, as a poll with no data version gets it. */
	static JSONObject myData() throws Exception {
		return new JSONObject(Remote.call(SITE + "/chat/?inajax=1&SS_ID=a." + PollingService.getLoginUser().getLastSsid(), "v="));
	}

	/** The text of the message in a session's data that holds tag. */
	static String message(JSONObject data, String tag) throws Exception {
		JSONObject msg = data.getJSONObject("msg");
		for (java.util.Iterator<String> i = msg.keys(); i.hasNext();) {
			String text = msg.getJSONObject(i.next()).getString("msg");
			if (text.contains(tag)) {
				return text;
			}
		}
		return null;
	}

	/** The chat's row whose text view (by id) shows text, or null. */
	static View row(SessionDetail chat, int textId, String text) {
		ViewGroup rows = chat.sessdetail_content;
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView t = (TextView) rows.getChildAt(i).findViewById(textId);
			if (t != null && t.getText().toString().contains(text)) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 0, 0);
		touch(v, MotionEvent.ACTION_UP, 0, 0);
	}

	/** Pulls the chat down by 150 px, as a finger does. */
	static void pull(SessionDetail chat) {
		touch(chat.sessiondetail_scrollid, MotionEvent.ACTION_DOWN, 10, 10);
		touch(chat.sessiondetail_scrollid, MotionEvent.ACTION_MOVE, 10, 160);
		touch(chat.sessiondetail_scrollid, MotionEvent.ACTION_UP, 10, 160);
	}

	/** A touch with a pointer at each (x, y) given. */
	static void touch(View v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.call());
	}

	static FastYuActionImpl action() {
		return (FastYuActionImpl) FastYuActionImpl.getServiceAction();
	}
}
