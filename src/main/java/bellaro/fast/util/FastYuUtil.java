/*
 * Static helpers for a messaging client, covering these areas. Timestamps are converted and
 * formatted against a clock shifted by Config.timeToServer. Outgoing text becomes HTML with links,
 * face images and &nbsp;, and incoming HTML is reduced to plain text, with each embedded image
 * split off as its own message. setUserThing writes small JSON attachment descriptors that
 * getFileFromMsg reads back. Remaining helpers downsample and save images, check the network, and
 * show dialogs, tips, toasts, sounds and vibration. Shared state lives in Config tables and
 * counters plus one static SoundPool that PlaySound replaces on every call.
 */
package bellaro.fast.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.fastyu.R;
import bellaro.fast.model.Message;
import bellaro.fast.model.UserThing;
import bellaro.fast.web.PollingService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FastYuUtil {

	@SuppressLint("SimpleDateFormat")
	public static Long StrToLong(String time) {
		// The input must match year-month-day hour:minute:second exactly, and it is read in the
		// device's default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Serves as the failure result: unparseable text returns 1 rather than null, so callers
		// cannot tell a failed parse from an epoch-based value.
		Long l = 1l;
		try {
			Date date = dateFormat.parse(time);
			l = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return l;
	}

	/**
	 * 
	 * MD5方法
	 * 
	 * @param s
	 *            原文
	 * 
	 * @return 十六进制的MD5摘要，出错时为null
	 */

	public static final String MD5(String s) {

		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' }; // 用来将字节转换成 16 进制表示的字符

		try {

			// getBytes() uses the platform default charset, so non-ASCII input hashes differently
			// across charsets; a null s throws here and the catch returns null.
			byte[] btInput = s.getBytes();

			// 获得MD5摘要算法的 MessageDigest 对象

			MessageDigest mdInst = MessageDigest.getInstance("MD5");

			// 使用指定的字节更新摘要

			mdInst.update(btInput);

			// 获得摘要

			byte[] md = mdInst.digest();

			// 把摘要转换成十六进制的字符串形式

			int j = md.length;

			char str[] = new char[j * 2];

			int k = 0;

			for (int i = 0; i < j; i++) {

				byte digestByte = md[i];

				// Each byte becomes two lowercase hex digits, high nibble first; the & 0xf masks
				// off the sign bits that >>> carries in for a negative byte, e.g. 0xA3 yields 'a'
				// then '3'.
				str[k++] = hexDigits[digestByte >>> 4 & 0xf];

				str[k++] = hexDigits[digestByte & 0xf];

			}

			return new String(str);

		} catch (Exception e) {

			e.printStackTrace();

			return null;

		}

	}

	@SuppressLint("SimpleDateFormat")
	public static String LongToStr(Object time) {
		// A null time falls back to the current device time without the server offset.
		if (time == null) {
			time = System.currentTimeMillis();
		}
		// The value is round-tripped through toString, so a Long or a numeric String both work;
		// other text throws NumberFormatException. The pattern gives month and day only.
		String str = new SimpleDateFormat("M月d日").format(new Date(Long
				.valueOf(time.toString()).longValue()));
		return str;
	}

	@SuppressLint("SimpleDateFormat")
	public static String MsgTime(Object time) {
		if (time == null) {
			time = System.currentTimeMillis();
		}
		// Same conversion as LongToStr, with hours and minutes appended to the month and day.
		String str = new SimpleDateFormat("M月d日 HH:mm").format(new Date(Long
				.valueOf(time.toString()).longValue()));
		return str;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String formatTime(Long time){
		// A null detail selects the short month-day form for days other than today.
		return formatTime(time,null);
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatTime(Long time,String detail) {
		if (time == null) {
			return "";
		}
		String formateStr = null;
		if(detail==null){
			formateStr=  "M月d日";
		}else{
			formateStr=  "y-M-d HH:mm";
		}
		// Today is taken from the server-adjusted clock, and both values are reduced to a
		// year-month-day string so that only the calendar day is compared.
		String nowDate = new SimpleDateFormat("yy-M-d").format(getNowTime());
		String strDate = new SimpleDateFormat("yy-M-d").format(time);
		// A timestamp on the same day shows only HH:mm; otherwise a non-null detail gives year,
		// date and time, and a null one gives month and day.
		if(nowDate.equals(strDate)){
			return new SimpleDateFormat("HH:mm").format(time);
		}else{
			return new SimpleDateFormat(formateStr).format(time);
		}
	}

	public static Long produceSendMid() {
		// Adds 0 to 99 to the current millisecond count.
		return System.currentTimeMillis() + new Random().nextInt(100);
	}

	public static long getNowTime() {
		// Config.timeToServer is an offset added to device time so that comparisons follow the
		// server's clock.
		return System.currentTimeMillis() + Config.timeToServer;
	}

	public static String join(String separator, Object[] strAry) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < strAry.length; i++) {
			// The separator goes only between elements, never after the last; an empty array gives
			// "" and a null element is appended as "null".
			if (i == strAry.length - 1) {
				sb.append(strAry[i]);
			} else {
				sb.append(strAry[i]).append(separator);
			}
		}
		return sb.toString();
	}

	public static String msgFilter(String msg) {
		// Turns each face image tag back into its text code: the tag built from faceObj[2] is used
		// as a regular expression and faceObj[1] as the replacement string.
		for (Object[] faceObj : Config.face) {
			msg = msg.replaceAll(String.format(
					"<IMG src=\"http://www.chatsite.example/chat/chatm/images/face/%s\">",
					faceObj[2]), (String) faceObj[1]);
		}
		return msg;
	}

	public static String cleanAllHtmlNode(String str) {
		// Each html_meta pair is a regex and its replacement, applied in table order before tags
		// are stripped.
		for (String[] arr : Config.html_meta) {
			str = str.replaceAll(arr[0], arr[1]);
		}
		// The non-greedy match removes every <...> span, including those that run across line
		// breaks.
		return str.replaceAll("(<[\\s\\S]*?>)", "");
	}

	public static final String msg_img = "image";
	public static final String msg_file = "file";
	public static final String msg_emoticon = "emoticon";

	public static List<Message> showMsgFilter(Message msg) {
		String showMsg;
		// Splits one HTML message in two directions: each <img> becomes a separate image message
		// in the returned list, and msg itself is rewritten in place to its plain text.
		Document doc = Jsoup.parse(msg.getMsg());
		Elements elements = doc.getElementsByTag("img");
		List<Message> list = new ArrayList<Message>(5);
		Message msgTemp;
		for (Element element : elements) {
			msgTemp = new Message();
			msgTemp.setFromuid(msg.getFromuid());
			msgTemp.setTouid(msg.getTouid());
			msgTemp.setShowdiy(Config.msg_diy);
			// The image is described as an image attachment whose size shows as "100k" under the
			// name "noname".
			msgTemp.setMsg(setUserThing(msg_img, element.attr("src"),
					"100k", "noname"));

			// Copies the source message's read flag, times, status and user so that the image
			// message sorts and displays alongside it.
			msgTemp.setRead(msg.isRead());
			msgTemp.setReceivetime(msg.getReceivetime());
			msgTemp.setStatus(msg.getStatus());
			msgTemp.setTimeshow(msg.getTimeshow());
			msgTemp.setJustSent(msg.isJustSent());
			msgTemp.setUserid(msg.getUserid());

			list.add(msgTemp);
		}

		// doc.text() drops all tags, including the img tags already extracted above, and decodes
		// entities before the html_meta replacements run.
		showMsg = doc.text();

		for (String[] arr : Config.html_meta) {
			showMsg = showMsg.replaceAll(arr[0], arr[1]);
		}
		// The caller keeps the text through this mutated msg; the return value holds only the
		// image parts, empty when there are none.
		msg.setMsg(showMsg);

		return list;
	}

	public static boolean isHasCutPic(String msg) {
		// True when the HTML contains at least one <img> tag, which is exactly the case where
		// showMsgFilter returns a non-empty list.
		Elements elements = Jsoup.parse(msg).getElementsByTag("img");
		return elements.size() > 0;
	}

	public static <T> List<T> ArrayReverse(List<T> list) {
		// Reverses in place and returns the same list; null, empty or single-element lists come
		// back unchanged.
		if (list == null || list.size() < 2) {
			return list;
		}
		int size = list.size();
		T temp;
		// Swaps mirrored pairs up to the midpoint; for size 5 it swaps (0,4) and (1,3) and leaves
		// index 2 in place.
		for (int i = 0; i < size / 2; i++) {
			temp = list.get(i);
			list.set(i, list.get(size - i - 1));
			list.set(size - i - 1, temp);
		}
		return list;
	}

	/**
	 * Malformed JSON or a missing key returns null. An unknown msgtype returns a UserThing with
	 * nothing set.
	 */
	public static UserThing getFileFromMsg(String msgContent) {
		// Accepts the descriptor format that setUserThing writes and maps each msgtype onto the
		// matching Config type constant.
		UserThing file = new UserThing();
		try {
			JSONObject msgObj = new JSONObject(msgContent);
			String fileType = msgObj.getString("msgtype");// 类型
			if (fileType.equals(msg_file)) {
				file.setIcotype(msgObj.getString("icotype"));
				file.setName(msgObj.getString("sourcename"));
				file.setSize(msgObj.getString("filesize"));
				file.setSizeShow(msgObj.getString("filesizeshow"));
				// getInt also accepts a numeric string, which is how setUserThing stores fileid.
				file.setTid(msgObj.getInt("fileid"));
				file.setType(Config.msg_file);
				file.setUrl(msgObj.getString("downurl"));
			} else if (fileType.equals(msg_img)) {
				file.setSize(msgObj.getString("imgsize"));
				file.setSizeShow(msgObj.getString("imgsizeshow"));
				file.setTid(msgObj.getInt("imageid"));
				file.setType(Config.msg_img);
				file.setUrl(msgObj.getString("imgurl"));
			} else if (fileType.equals(msg_emoticon)) {
				// An emoticon carries only its type and id; name, size and url stay unset.
				file.setType(Config.msg_emoticon);
				file.setTid(msgObj.getInt("emoticonid"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			file = null;
		}
		return file;
	}

	public static String setUserThing(String fileType, String url,
			String sizeShow, String name) {
		String s = null;
		// Any fileType other than msg_file or msg_img, including msg_emoticon, returns null.
		if (fileType.equals(msg_file)) {
			// The icon type is the text after the last dot of url, e.g. ".../report.pdf" gives
			// "pdf"; with no dot it is the whole url.
			String icontype = url.substring(url.lastIndexOf(".") + 1);
			String file = "{\"msgtype\":\""
					+ msg_file
					+ "\",\"fileid\":\"123456\",\"downurl\":\"%s\",\"filesize\":\"localsend\",\"filesizeshow\":\"%s\",\"sourcename\":\"%s\",\"icotype\":\"%s\"}";
			// Values are inserted without JSON escaping, so url, sizeShow and name are expected to
			// contain no quotes or backslashes.
			s = String.format(file, url, sizeShow, name, icontype);
		} else if (fileType.equals(msg_img)) {
			String img = "{\"msgtype\":\""
					+ msg_img
					+ "\",\"imageid\":\"123456\",\"imgurl\":\"%s\",\"imgsize\":\"localsend\",\"imgsizeshow\":\"%s\"}";
			s = String.format(img, url, sizeShow);
		}
		return s;
	}

	public static class GoBack implements Runnable {
		@Override
		public void run() {
			Instrumentation inst = new Instrumentation();
			// sendKeyDownUpSync cannot run on the main thread, which is why goBack starts it on a
			// new thread.
			inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
		}
	}

	public static void goBack() {
		GoBack back = new GoBack();
		// Returns at once; the back key event is injected later on the new thread.
		new Thread(back).start();
	}

	/**
	 * 检查网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isConnect(Context context) {
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		try {
			// Any exception on the way, such as a missing permission, also ends in false.
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// 获取网络连接管理的对象
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// 判断当前网络是否已经连接
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}

		return false;
	}

	public static void showNoConnect(final Activity activity) {
		// Does nothing when connected; otherwise it shows a dialog that cannot be dismissed, whose
		// only button ends the app's process.
		if (!isConnect(activity)) {
			FastyuTip(activity, "网络错误", "网络连接失败，请确认网络连接",
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							android.os.Process
									.killProcess(android.os.Process.myPid());
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_HOME);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							activity.startActivity(intent);
							android.os.Process
									.killProcess(android.os.Process.myPid());
						}
					}, false);
		}
	}

	/**
	 * Fastyu提示框
	 * 
	 * @param currentContext
	 *            上下文
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param listen
	 *            监听事件
	 * @param isPrepare
	 *            是否需要初始化线程
	 */
	public static void FastyuTip(Context currentContext, String title,
			String message, OnClickListener listen, boolean isPrepare) {
		// The dialog has one confirm button wired to listen and cannot be cancelled by back or
		// outside touches.
		AlertDialog.Builder alert = new Builder(currentContext).setTitle(title)
				.setMessage(message).setPositiveButton("确定", listen);
		alert.setCancelable(false);
		// With isPrepare, a thread that lacks a Looper gets one so that a dialog can be built and
		// shown off the main thread.
		if (isPrepare && Looper.myLooper() == null) {
			Looper.prepare();
		}
		try {
			alert.show();
			if (isPrepare) {
				// loop() blocks the calling thread from here on, so a caller passing isPrepare on
				// a background thread gets no return until that Looper quits.
				Looper.loop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 重新计算ListView的高度
	 * 
	 * @param listView
	 */
	public static void setListViewHeight(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();

		if (listAdapter != null && listAdapter.getCount() >= 1) {
			// Only the first row ever measured is used: Config.itemHeight is a shared static
			// cache, so every list is sized as if all rows matched that first height.
			if (Config.itemHeight == 0) {
				View listItem = listAdapter.getView(0, null, listView);
				listItem.measure(0, 0);
				// 获取单个子项的高度
				Config.itemHeight = listItem.getMeasuredHeight();
			}
			// 获取所有子项的总高度
			int totalHeight = Config.itemHeight * listAdapter.getCount();

			// listView.getDividerHeight()获取子项间分隔符占用的高度
			// params.height最后得到整个ListView完整显示需要的高度
			int height = totalHeight
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			// Example: itemHeight 60, four rows, divider 2 gives 240 + 2*3 = 246. The new
			// LinearLayout params mean the ListView is assumed to sit inside a LinearLayout.
			LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, height);
			lp.setMargins(0, -3, 0, 0);// 设置边距
			listView.setLayoutParams(lp);
		}
	}

	/*
	 * 关闭主界面、会话详情和设置界面
	 */
	public static void gotoLoginView() {
		// Each screen held in the shared FastYuAndrdView fields is finished if it is set; the
		// fields themselves are left as they are.
		if (FastYuAndrdView.mainActivity != null)
			FastYuAndrdView.mainActivity.finish();
		if (FastYuAndrdView.sessionDetail != null)
			FastYuAndrdView.sessionDetail.finish();
		if (FastYuAndrdView.setView != null)
			FastYuAndrdView.setView.finish();
	}

	/**
	 * 退出方法
	 */
	public static void quitActivity() {
		// Quitting is the same as returning to login: the three screens are closed and nothing
		// more.
		gotoLoginView();
	}

	public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
			double newHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();

		// Only one target dimension is kept, the one matching the image's longer side, and the
		// other is recomputed to keep the aspect ratio. Example: a 400x800 image with a 200x200
		// target gets newWidth 100, a scale of 0.25 on both axes.
		if (width < height) {
			newWidth = (width * newHeight) / height;
		} else {
			newHeight = (height * newWidth) / width;
		}

		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		// Scales the whole source bitmap through the matrix with filtering and returns a new
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
		return bitmap;
	}

	public static Bitmap getSmallImage(Activity activity, Uri path,
			ImageView imageView, String filename) {
		ContentResolver cr = activity.getContentResolver();
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 不加载图片到内存，仅获得图片的宽高
		options.inJustDecodeBounds = true;
		// This first pass fills in only outWidth and outHeight and returns no bitmap, so the
		// stream must be opened again below for the real decode.
		try (InputStream in = cr.openInputStream(path)) {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		options.inJustDecodeBounds = false;

		// Sample size is the width over 500, rounded up: 1200 gives 3, and exactly 500 gives 1,
		// which is raised to 2. Widths under 500 decode at full size.
		if (options.outWidth >= 500) {
			int sampleSize = (int) Math.ceil(options.outWidth / (float) 500);
			if (sampleSize <= 1)
				sampleSize = 2;
			options.inSampleSize = sampleSize;
		} else {
			options.inSampleSize = 1;
		}

		// The decoded bitmap is shown in imageView before saving, and it is shown even when
		// decoding gave null.
		try (InputStream in = cr.openInputStream(path)) {
			bitmap = BitmapFactory.decodeStream(in, null, options);
			imageView.setImageBitmap(bitmap);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Not an image that decodes: nothing to save.
		if (bitmap == null) {
			return null;
		}
		
		// Saves under a fastyu folder on external storage, creating it when needed; a file with
		// the same name is overwritten.
		String basePath = Environment.getExternalStorageDirectory()
				.getPath();
		String dir = basePath + "/fastyu";
		File destDir = new File(dir);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		File file = new File(dir + "/" + filename);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// JPEG at quality 80; the stream is flushed only when compression reports success.
			boolean b = bitmap.compress(CompressFormat.JPEG, 80, out);
			if (b) {
				out.flush();
			}
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		return bitmap;
	}

	public static boolean isImageFile(String url) {
		boolean imagetype = false;
		// The extension is the text after the last dot and is compared case-sensitively, so "PNG"
		// or a name with no dot is not an image.
		String str = url.substring(url.lastIndexOf(".") + 1);

		String[] type = {"jpg","gif","jpeg","png"};

		for (int i = 0; i < type.length; i++) {
			if (type[i].equals(str)) {
				imagetype = true;
				break;
			}
		}
		return imagetype;
	}

	public static String getFilePath(Uri uri,Activity activity) {
		String filePath = null;
		if (String.valueOf(uri).indexOf("external") > -1) {
			String[] proj = { MediaStore.Images.Media.DATA };
			// managedQuery ties the cursor's lifecycle to the activity, and the code assumes at
			// least one row is returned.
			Cursor actualimagecursor = activity.managedQuery(uri, proj,
					null, null, null);
			int actual_image_column_index = actualimagecursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			actualimagecursor.moveToFirst();
			filePath = actualimagecursor
					.getString(actual_image_column_index);
		} else {
			filePath = String.valueOf(uri).replace("file://", "");
		}
		return filePath;
	}

	@SuppressLint({ "SdCardPath", "SimpleDateFormat" })
	public static void writeLog(String tag, String log, String userid) {
		// Nothing is written unless Config.DEBUG is true; each entry is appended with a timestamp,
		// the user id, the tag and the text.
		if (Config.DEBUG) {
			// Config中的DEBUG为false时不保存log记录
			File file = new File("/mnt/sdcard/Fastyulog.txt");
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				PrintStream pw = new PrintStream(new FileOutputStream(file,
						true));

				String str = String.format("%s : %s=== %s ===    %s \n",
						new SimpleDateFormat("M-d HH:mm:ss")
								.format(System.currentTimeMillis()), userid,
						tag, log);
				pw.append(str);
				pw.flush();
				pw.close();
			} catch (IOException e) {
				Log.e("WriteLogIOException", "=" + e.toString());
			}
		}
	}

	// 显示提示条，2秒后隐藏
	public static void showTips(Activity activity, String content,
			final LinearLayout layout) {

		// Fades the bar in from 0.3 to full opacity over one second and sets its text.
		layout.setVisibility(View.VISIBLE); // 显示
		AlphaAnimation show = new AlphaAnimation(0.3f, 1.0f);
		show.setDuration(1000);
		layout.startAnimation(show);
		TextView toastView = (TextView) layout.findViewById(R.id.toastText);
		toastView.setText(content);
		// The Handler binds to the calling thread's Looper, so this must run on a thread that has
		// one, normally the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() { // 2秒之后隐藏
			@Override
			public void run() {
				AlphaAnimation hide = new AlphaAnimation(1.0f, 0.3f);
				hide.setDuration(2000);
				layout.startAnimation(hide);
				// GONE is set as soon as the hide animation starts.
				layout.setVisibility(View.GONE);
			}
		}, 2000);
	}

	/**
	 * Linear scan; an empty array gives false.
	 */
	public static boolean isInArray(int[] array, int value) {
		boolean result = false;
		for (int i : array) {
			if (i == value) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static String sendMsgFormater(String msg) {
		// Newlines are turned into <BR> before link detection, and the pattern stops at '<', '>',
		// CJK characters and whitespace, so a link ends at a space, an inserted <BR> or CJK text.
		String s = msg.replaceAll("\\n", "<BR>");
		Pattern p = Pattern
				.compile(
						"((https|http|ftp|mms)://)?(www|[A-Za-z0-9])+\\.[A-Za-z0-9]+[\\/=\\?%\\-&_~`@':+!]*([^<>\\u4e00-\\u9fa5\\s])*",
						Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(s);
        StringBuffer sb = new StringBuffer();
        while(m.find()){
            if(!m.group(0).equals("")){
            	// Each match is wrapped where it stands; group 1 is its scheme, if any.
            	if(m.group(1) != null){
            		m.appendReplacement(sb, Matcher.quoteReplacement("<a href='"+m.group(0)+"' target='_blank'>"+m.group(0)+"</a>"));
            	}else{
            		m.appendReplacement(sb, Matcher.quoteReplacement("<a href='http://"+m.group(0)+"' target='_blank'>"+m.group(0)+"</a>"));
            	}
            }
        }
        m.appendTail(sb);
        s = sb.toString();
		// Spaces outside the inserted links become &nbsp;.
		s = s.replaceAll(" (?![^<>]*>)", "&nbsp;");

		// Face text codes become image tags only after link wrapping, so the inserted tags are not
		// matched as links; this is the reverse of msgFilter.
		for (Object[] faceArr : Config.face) {
			s = s.replace(faceArr[1].toString(), String.format(
					"<IMG src=\"http://www.chatsite.example/chat/chatm/images/face/%s\">",
					faceArr[2]));
		}
		return s;
	}
	
	/**
	 * 显示居中的Toast
	 */
	public static void showToast(Context act, String text) {
		Toast tiast = Toast.makeText(act, text, Toast.LENGTH_SHORT);
		tiast.setGravity(Gravity.CENTER, 0, 0);
		tiast.show();
	}
	
	public static String showPing(String url) {
		StringBuffer result = new StringBuffer();
		Process process;
		String str = null;
		try {
			// Sends one echo request with a 10-second deadline; waitFor blocks until ping exits,
			// and its output is read only afterwards.
			process = Runtime.getRuntime().exec(new String[] { "ping", "-c",
					"1", "-w", "10", String.valueOf(url) });
			process.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
			reader.close();
			process.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
		// No "time=" in the output, including when the command fails, gives the fixed unreachable
		// message.
		if(result.indexOf("time=")>=0){
			// Example: "time=23.4 ms" yields "time=23.4 ", up to the first "ms" after it.
			str = result.substring(result.indexOf("time="), result.indexOf("ms", result.indexOf("time=")));
		}else{
			str = "ping 不通";
		}
		return str;
	}
	
	public static int getIcon(String extension){
		int source;
		String iconKey = "";
		// Each Config.icon row holds a key at index 0 followed by the extensions it covers. The
		// break exits only the inner loop, so a later matching row overrides an earlier one.
		for(int i = 0;i<Config.icon.length;i++){
			for(int x = 1;x<Config.icon[i].length;x++){
				if(extension.equals(Config.icon[i][x])){
					iconKey = Config.icon[i][0];
					break;
				}
			}
		}
		
		// An extension found in no row leaves iconKey empty and falls through to the generic icon.
		if(iconKey.equals("ico_img")){
			source = R.drawable.ico_big_img;
		}else if(iconKey.equals("ico_doc")){
			source = R.drawable.ico_big_doc;
		}else if(iconKey.equals("ico_pdf")){
			source = R.drawable.ico_big_pdf;
		}else if(iconKey.equals("ico_ppt")){
			source = R.drawable.ico_big_ppt;
		}else if(iconKey.equals("ico_rar")){
			source = R.drawable.ico_big_rar;
		}else if(iconKey.equals("ico_txt")){
			source = R.drawable.ico_big_txt;
		}else if(iconKey.equals("ico_xls")){
			source = R.drawable.ico_big_xls;
		}else{
			source = R.drawable.ico_other;
		}
		return source;
	}
	
    /**
     * 根据登录状态和网络状况给用户提示.
     */
	public static void netToast(Context context,FastYuAndrdView fastView){
		// A negative login state is reported first, with its own messages for the relogin and
		// session-over codes; the network check runs only when the state is zero or above.
		int state = PollingService.getLoginUser().getLoginState();
		if(state<0){
			if(state==Config.loginstate_relogin){
				showToast(context,"您的工号已在其他终端登录,请重新登陆!");
			}else if(state==Config.loginstate_ssover){
				showToast(context,"重连中...");
			}else{
				showToast(context,"未连接!");
			}
		}else if(!fastView.getAction().getWebManage().isNetWell()){
			showToast(context,"当前网络不佳！");
			
		}
	}

	public static void Vibrate(Context context) {
		Vibrator vib = (Vibrator) context
				.getSystemService(Service.VIBRATOR_SERVICE);
		// Config.vibrate is the on/off pattern, and -1 plays it once without repeating.
		vib.vibrate(Config.vibrate, -1);
	}

	private static SoundPool soundPool;

	public static void PlaySound(Context context, int raw) {
		if (context != null) {
			// Each call makes its own pool with room for one stream and releases the last call's.
			// Playback waits for the load callback because a sample cannot play before it has
			// loaded.
			if (soundPool != null) {
				soundPool.release();
			}
			// The pool holds at most one stream on the music stream.
			soundPool = new SoundPool(1,
					AudioManager.STREAM_MUSIC, 50);
			soundPool
					.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool arg0, int arg1,
								int arg2) {
							// Plays sample 1 at 0.3 volume on each side, with no loop, at normal
							// rate.
							arg0.play(1, 0.3f, 0.3f, 0, 0, 1);
						}
					});
			soundPool.load(context, raw, 1);
		}
	}

}
