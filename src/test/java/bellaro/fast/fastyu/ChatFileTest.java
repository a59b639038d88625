/*
 * Drives the chat screen end to end for pictures and files: each test makes a fresh mounted SD
 * card holding a file, logs boss in, opens a chat and picks the file through the picture button,
 * then checks the chat's row, the server's copy of the message and what a tap does. Uploads,
 * downloads and saves finish off the main thread, so results are awaited with Chat.waitFor, which
 * idles the main looper between checks and fails after about a hundred tries of 100 ms. All tests
 * share one server, so file names carry System.nanoTime to keep each run's messages apart.
 */
package bellaro.fast.fastyu;

import static bellaro.fast.fastyu.Chat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import bellaro.fast.AppTest;
import bellaro.fast.TestServer;
import bellaro.fast.model.Message;
import bellaro.fast.web.PollingService;
import bellaro.fast.web.Remote;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 13: pictures and files in the chat with the buyer. */
public class ChatFileTest extends AppTest {

	/**
	 * Runs once before all tests of the class, so every test here works against the same server
	 * and whatever data earlier tests left on it.
	 */
	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Test
	public void aPickedImageIsPreviewedSentAndOpensBigToZoomAndSave() throws Exception {
		// The file must exist before pick, which hands its Uri to the chat as the picker's result.
		File pic = new File(sdcard(), "pic.png");
		// A 40 by 30 picture filled with one colour is enough for the preview and the zoom to have
		// a drawable to fit.
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xffff0000);
		try (FileOutputStream out = new FileOutputStream(pic)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		login();
		SessionDetail chat = open(BUYER);
		pick(chat, pic);
		// Picking a picture only shows the preview panel; nothing is sent until achieve is tapped,
		// which also hides the panel.
		assertEquals(View.VISIBLE, chat.yulan.getVisibility());
		assertNotNull(chat.uploadImage.getDrawable());
		tap(chat.achieve);
		assertEquals(View.GONE, chat.yulan.getVisibility());
		// The old chat object keeps its row, and the waits below read that row, so the upload must
		// still finish and update it after the screen is replaced.
		open("10002"); // another chat opens before the upload ends
		View row = lastRow(chat);
		ImageView image = (ImageView) row.findViewById(R.id.image);
		// The image's content description becomes the uploaded URL when the upload ends, so the
		// wait checks for the upload prefix.
		waitFor(() -> image.getContentDescription().toString().startsWith(SITE + "/upload/"));
		String url = image.getContentDescription().toString();
		waitFor(() -> message(myData(), url) != null);
		assertTrue(message(myData(), url).contains("<img src=\"" + url + "\""));
		// A fresh buyer login with an empty data version reads the buyer's side, proving the
		// picture reached both ends of the chat.
		assertNotNull(message(new JSONObject(Remote.call(SITE + "/chat/?inajax=1&SS_ID=a." + Remote.login("buyer", "buyer123"), "v=")), url));
		// The resend button's tag is the sent Message, whose text must now carry the server URL so
		// that a resend does not upload again.
		assertTrue(((Message) row.findViewById(R.id.resend).getTag()).getMsg().contains(url));

		image.performClick();
		BigImage big = Robolectric.buildActivity(BigImage.class, started(chat, BigImage.class)).setup().get();
		assertEquals(url, big.getIntent().getStringExtra("url"));
		ImageView view = (ImageView) big.findViewById(R.id.bigImg);
		waitFor(() -> big.findViewById(R.id.loadImage).getVisibility() == View.GONE);
		// The fitted scale is read only after the loading view hides, since the matrix is set once
		// the picture arrives.
		float fitted = scale(view);
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		// The second pointer goes down at index 1, encoded in the action's pointer bits; the two
		// fingers start 20 px apart (100 and 120).
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 120, 100);
		touch(view, MotionEvent.ACTION_MOVE, 100, 100, 160, 100);
		// Moving the second finger to 160 makes them 60 px apart, three times the starting
		// distance, so the x scale must be three times the fitted one.
		assertEquals(3 * fitted, scale(view), 0.001);

		// A new empty card makes the save create its folder itself.
		sdcard(); // a card with no fastyu folder yet
		tap(big.findViewById(R.id.saveImage));
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("文件已保存到"));
		// The saved name is the URL's hashCode plus .jpg, so one URL always maps to one local
		// file.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "fastyu/local/" + url.hashCode() + ".jpg").length() > 0);
	}

	@Test
	public void filesPickedOrFromMyFilesAreSentAndAReceivedOneDownloadsAndOpens() throws Exception {
		// The timestamp keeps this file's name apart from files left on the shared server by
		// earlier runs.
		String name = "报价单" + System.nanoTime();
		File pdf = new File(sdcard(), name + ".pdf");
		Files.write(pdf.toPath(), "%PDF-1.4 quote".getBytes());
		loginAndPoll();
		SessionDetail chat = open(BUYER);
		pick(chat, pdf);
		View sent = lastRow(chat);
		assertEquals(name + ".pdf", text(sent, R.id.filename));
		// The row's type label switches to the sent text only after the upload ends, and the
		// server must hold the message as well.
		waitFor(() -> "已发送".equals(text(sent, R.id.filetype)) && message(myData(), name) != null);
		String got = message(myData(), name);
		// The message body is JSON text; the filesize 14 is the byte count of the written content.
		assertTrue(got, got.contains("\"msgtype\":\"file\"") && got.contains("\"icotype\":\"pdf\"") && got.contains("\"filesize\":\"14\""));
		// The download URL is cut out of the JSON text with a regex, and JSON's escaped slashes
		// are turned back into plain ones.
		String url = got.replaceAll(".*\"downurl\":\"([^\"]*)\".*", "$1").replace("\\/", "/");

		// the upload is one of my files on the next poll: sent again from the list
		poll();
		// The next poll lists the upload among the user's things of type 1, which feed the chat's
		// file list.
		waitFor(() -> action().getUserThing(1).stream().anyMatch(t -> t.getName().equals(name)));
		chat = open(BUYER);
		tap(chat.text1);
		chat.findViewById(R.id.sessdetail_bottom_file).performClick();
		ListAdapter files = chat.lvfile.getAdapter();
		// Searches from the last entry back to the one titled with this run's name.
		int at = files.getCount() - 1;
		while (!((Map<?, ?>) files.getItem(at)).get("title").equals(name + ".pdf")) {
			at--;
		}
		tap(files.getView(at, null, chat.lvfile));
		ShadowLooper.idleMainLooper();
		View again = lastRow(chat);
		assertEquals(name + ".pdf", text(again, R.id.filename));
		assertEquals("已发送", text(again, R.id.filetype));
		// A file sent from the list is already on the server, so its row is marked sent at once
		// with sendBar2 hidden.
		assertEquals(View.GONE, again.findViewById(R.id.sendBar2).getVisibility());

		// the buyer sends it back: a file row that downloads on a tap and opens on the next
		final SessionDetail back = chat;
		// The buyer's message uses the site's file markup; the app must read href, ico, isfile and
		// size out of the anchor to build a file row.
		say("<font>文件:<a href=\"" + url + "\" ico=\"fastyu_ico_pdf\" isfile = \"1\" size=\"14B\">合同" + name + ".pdf</a></font>");
		poll();
		waitFor(() -> row(back, R.id.filename, "合同" + name) != null);
		View file = row(back, R.id.filename, "合同" + name);
		assertEquals("14B", text(file, R.id.filesize));
		file.performClick();
		// The first tap downloads the file; only after its toast does a second tap open it.
		waitFor(() -> "下载成功，点击查看！".equals(ShadowToast.getTextOfLatestToast()));
		file.performClick();
		Intent open = shadowOf(back).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		// The opened file's bytes must equal what was uploaded, tracing the data through upload,
		// server and download.
		assertEquals("%PDF-1.4 quote", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath())));
	}

	@Test
	public void anUnlistedFileTypeIsRefusedAndAFailedDownloadCanBeTriedAgain() throws Exception {
		File exe = new File(sdcard(), "setup.exe");
		Files.write(exe.toPath(), new byte[] { 1 });
		String name = "丢失" + System.nanoTime();
		loginAndPoll();
		SessionDetail chat = open(BUYER);
		// Row count before picking, to prove the refused picks add nothing.
		int rows = chat.sessdetail_content.getChildCount();
		pick(chat, exe);
		// An .exe is refused before any upload, with a toast and no row.
		assertEquals("该文件不可上传！", ShadowToast.getTextOfLatestToast());
		pick(chat, new File(exe.getParent(), "gone.jpg")); // a picture that cannot be opened: nothing sent
		assertEquals(rows, chat.sessdetail_content.getChildCount());

		// The link points to a file the server does not have, so each download of it fails.
		say("<font>文件:<a href=\"" + SITE + "/upload/none.pdf\" ico=\"fastyu_ico_pdf\" isfile = \"1\" size=\"1B\">" + name + ".pdf</a></font>");
		poll();
		waitFor(() -> row(chat, R.id.filename, name) != null);
		View file = row(chat, R.id.filename, name);
		for (int i = 0; i < 2; i++) {
			// The toast is reset each round so the second wait sees a new failure toast, proving
			// the row can be tapped again after failing.
			ShadowToast.reset();
			file.performClick();
			waitFor(() -> "下载失败,请重试！".equals(ShadowToast.getTextOfLatestToast()));
		}

		// the session ended on the server: the upload of a picked file fails, and the row says so
		File pdf = new File(exe.getParent(), name + ".pdf");
		Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
		// Ending the app's session on the server makes the next upload fail.
		Remote.logout(PollingService.getLoginUser().getLastSsid());
		pick(chat, pdf);
		View sent = lastRow(chat);
		// A failed upload shows the failure label in filetype and makes sendError visible.
		waitFor(() -> "发送失败".equals(text(sent, R.id.filetype)));
		assertEquals(View.VISIBLE, sent.findViewById(R.id.filetype).getVisibility());
		assertEquals(View.VISIBLE, sent.findViewById(R.id.sendError).getVisibility());
	}

	/**
	 * Reads the x scale from the 3 by 3 image matrix, which holds the fit and any zoom applied
	 * since.
	 */
	static float scale(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[Matrix.MSCALE_X];
	}
}
