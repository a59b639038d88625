/*
 * Builds the chat bubbles for one conversation screen and tracks their sending state. sendMsg and
 * recevieMsg each skip blank bodies, decide whether a timestamp shows by comparing with
 * sessionDetail.lasttime, then parse the body into a UserThing to choose a file, image or text
 * builder. Each builder inflates a layout, fills it and wires its click handlers; the finished row
 * is posted to layout, added at the top or the bottom, and editFocus then scrolls and refocuses
 * the input box. Outgoing holders are kept in waitSendMsgMap by send id, so that doResult can
 * later stop the spinner or show a failure. Touch-down records the raw touch position in touchPos,
 * and a later long press uses it to place the copy/forward popup.
 */
package bellaro.fast.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.FastYuCallBack;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.fastyu.BigImage;
import bellaro.fast.fastyu.R;
import bellaro.fast.fastyu.SessionDetail;
import bellaro.fast.img.ImageLoader;
import bellaro.fast.model.Message;
import bellaro.fast.model.UserThing;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance serves one conversation, and all the bubbles it builds share the rotate animation,
 * the filedownload flag and the pending-send map.
 */
public class SessionMessage{
	
	/**
	 * Set by OnLongClickImpl to the text of the most recently long-pressed bubble; being static,
	 * it holds one value for all instances.
	 */
	public static String msgContent = "";//最新长按事件
	protected String message = "";
	protected int type = 1;
	protected int sendxml = R.layout.sessdetailsend;
	protected int receivexml = R.layout.sessiondetailreceive;
	protected Activity context = null;
	protected ImageLoader imageLoader;
	protected LayoutInflater mInflater;
	protected LinearLayout layout = null;
	protected ScrollView scrollview = null;
	/**
	 * Holds lasttime and firstmid, which both the send and the receive path read and advance, so
	 * the order of the calls decides which rows get a timestamp.
	 */
	private SessionDetail sessionDetail = null;
	/**
	 * Given 10 px top and bottom margins in the constructor; only sendMsgFile uses this field, and
	 * the other builders make their own.
	 */
	private LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.WRAP_CONTENT);
	public CopyAndTranspond copyAndTranspond = null;
	/**
	 * One flag for the whole conversation: while any download runs, a tap on any file bubble
	 * returns at once until the download callback clears it.
	 */
	private boolean filedownload = false;//文件下载中
	/**
	 * Turns from 0 to 359 degrees about the view's own centre (0.5 of its width and height).
	 */
	private RotateAnimation rotate = new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
	                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
	/**
	 * Supplies the keys sendUid, sendLogo, receiveUid and receiveLogo that the builders read for
	 * the avatars and ids.
	 */
	protected Map<String, Object> initMsg = null;
	/**
	 * Loads picture content with no placeholder (0), while imageLoader uses the online logo as the
	 * default for avatars.
	 */
	private ImageLoader imageContent;
	/**
	 * Holds the raw screen coordinates "x" and "y" as strings; OnTouchImpl writes them on
	 * ACTION_DOWN and OnLongClickImpl reads them.
	 */
	private HashMap<String, String> touchPos = new HashMap<String, String>();
	/**
	 * Maps a send id to the holder of its bubble; doResult removes an entry only on success, so a
	 * failed entry stays reachable for a later result.
	 */
	private Map<String, MessageSend> waitSendMsgMap;

	public SessionMessage(Activity context, LinearLayout layout, ScrollView scrollview, Map<String, Object> msg,
			SessionDetail sessionDetail) {
		this.context = context;
		mInflater = LayoutInflater.from(this.context);
		initMsg = msg;
		this.layout = layout;
		this.scrollview = scrollview;
		this.sessionDetail = sessionDetail;
		imageLoader = new ImageLoader(context, R.drawable.sesslist_logo_online);
		imageContent = new ImageLoader(context, 0);
		waitSendMsgMap = new HashMap<String, MessageSend>();
		lp.setMargins(0, 10, 0, 10);
	}

	/**
	 * Shows one outgoing message; directionUp true inserts the row at the top and scrolls up,
	 * false appends it and scrolls to the bottom.
	 */
	public void sendMsg(final Message message, final String sendid, final boolean directionUp) {
		// A null or empty body adds nothing and leaves lasttime unchanged.
		if (message.getMsg() == null || message.getMsg().equals(""))
			return;
		// With lasttime at 0 no timestamp shows; otherwise, for example lasttime 1000 and a
		// receive time of 1000 + msgInterval + 1, the gap exceeds msgInterval and the time label
		// shows.
		if ((sessionDetail.lasttime != 0) && ((message.getReceivetime() - sessionDetail.lasttime) > Config.msgInterval)) {
			message.setTimeshow(true);
		}
		// lasttime advances here, before the body is parsed, so it moves even when the parse below
		// yields null and nothing is shown.
		sessionDetail.lasttime = message.getReceivetime();
		// firstmid is set only once, from the receive time of the first message handled.
		if (sessionDetail.getFirstmid() == 0) {
			sessionDetail.setFirstmid(message.getReceivetime());
		}
		View v;
		if (message.getShowdiy() == Config.msg_diy) {
			UserThing userThing = FastYuUtil.getFileFromMsg(message.getMsg());
			if(userThing == null)return;
			if (userThing.getType() == Config.msg_file) {// 文件索引
				v = sendMsgFile(message, userThing, sendid);
			} else if (userThing.getType() == Config.msg_img) {// 图片索引
				// Only the image branch passes its UserThing, which sends sendMsgWord down its
				// image path; every other type passes null and is shown as text.
				v = sendMsgWord(message, userThing);
			} else {
				v = sendMsgWord(message, null);
			}
		} else {
			v = sendMsgWord(message, null);
		}
		
		// The resend button carries a clone of the message, and its touch handler sends whatever
		// message is in this tag.
		v.findViewById(R.id.resend).setTag(message.getCloneMsg());
		v.findViewById(R.id.resend).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Acts only on ACTION_DOWN and returns false, so the touch is not consumed.
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					// Marks the tagged message as a resend, hides the resend and error markers,
					// and shows the spinner before sending again.
					arg0.setVisibility(View.GONE);
					((Message) arg0.getTag()).setResend(true);
					View p = (View) arg0.getParent();
					p.findViewById(R.id.resend).setVisibility(View.GONE);
					p.findViewById(R.id.sendError).setVisibility(View.GONE);
					rotate.setDuration(500);

					// One rotate instance is shared by every spinner in
					// this conversation, so these settings apply to all of them.
					rotate.setRepeatCount(Animation.INFINITE);

					rotate.setInterpolator(new LinearInterpolator());

					p.findViewById(R.id.sendIng).startAnimation(rotate);
					p.findViewById(R.id.sendIng).setVisibility(View.VISIBLE);
					FastYuActionImpl.getServiceAction().sendMsg((Message) arg0.getTag());
				}
				return false;
			}
		});
		// The whole row is tagged with its own clone, separate from the one on the resend button.
		v.setTag(message.getCloneMsg());
		
		// The touch handler is attached only when the inflated layout has a sendParent view.
		if (v.findViewById(R.id.sendParent) != null) {
			v.findViewById(R.id.sendParent).setOnTouchListener(new OnTouchImpl());
		}
		
		final View viewTemp = v;
		if (viewTemp != null) {
			// Posting queues the insertion on the UI thread after the current work, and editFocus
			// runs from inside it, after the view has been added.
			layout.post(new Runnable() {
				@Override
				public void run() {
					if (directionUp)
						layout.addView(viewTemp, 0);
					else
						layout.addView(viewTemp);
					editFocus(directionUp);
					// A fujian equal to "file" marks a file picked on this device; it is uploaded
					// from sessionDetail.filePath using the row's progress bar.
					if(message.getFujian()!=null && message.getFujian().equals("file")){
						FastYuActionImpl
						.getServiceAction()
						.UploadFile(
								sessionDetail.filePath,
								"file", (ProgressBar)viewTemp.findViewById(R.id.sendBar2), new FastYuCallBack() {

									@Override
									public void callBack(final int state, String msg,
											final Object url) {
										// The callback posts its view changes to
										// sessionDetail.send's queue rather than changing the
										// views directly.
										sessionDetail.send.post(new Runnable(){
											@Override
											public void run() {
												viewTemp.findViewById(R.id.sendBar2).setVisibility(View.GONE);
												// State 1 means success: the body is rewritten as a
												// file entry with the returned url while keeping the
												// size label and name from the original body, and
												// only then is the message sent.
												if (state == 1) {
													UserThing t = FastYuUtil.getFileFromMsg(message.getMsg());
													message.setMsg(FastYuUtil.setUserThing("file",
															url + "", t.getSizeShow(), t.getName()));
													TextView fileState = (TextView) viewTemp
															.findViewById(R.id.filetype);
													fileState.setVisibility(View.VISIBLE);
													fileState.setText("已发送");
													// Resend sends the uploaded file, not the clone taken before the upload.
													viewTemp.findViewById(R.id.resend).setTag(message.getCloneMsg());
													FastYuActionImpl.getServiceAction().sendMsg(message);
												} else {
													// A failed upload shows as failed, as a refused file does.
													viewTemp.findViewById(R.id.sendError).setVisibility(View.VISIBLE);
													((TextView) viewTemp.findViewById(R.id.filetype)).setText("发送失败");
													viewTemp.findViewById(R.id.filetype).setVisibility(View.VISIBLE);
												}
											}
										});
									}
									
								});
					}
				}
			});
		}
	}

	/**
	 * Scrolls to the new row and gives focus back to the input box.
	 */
	public void editFocus(boolean directionUp) {
		// A Handler with no Looper argument binds to the calling thread; here that is the UI
		// thread, since the call comes from a posted runnable, so the scroll runs after the
		// addView pass.
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!directionUp)
					scrollview.fullScroll(ScrollView.FOCUS_DOWN);
				else
					scrollview.fullScroll(ScrollView.FOCUS_UP);
				// Focus goes to the edit box of the static FastYuAndrdView.sessionDetail, not the
				// sessionDetail field.
				FastYuAndrdView.sessionDetail.editText.setFocusable(true);
				FastYuAndrdView.sessionDetail.editText.setFocusableInTouchMode(true);
				FastYuAndrdView.sessionDetail.editText.requestFocus();
			}
		});
	}

	/**
	 * Builds a bubble for text, or for an image when userThing is non-null, and registers its
	 * holder when the message has a send id.
	 */
	private View sendMsgWord(Message message, UserThing userThing) {
		MessageSend sendHolder = new MessageSend();
		View v = mInflater.inflate(R.layout.sessdetailsend, null);
		sendHolder.sendTime = (TextView) v.findViewById(R.id.sendTime);
		sendHolder.sendContent = (TextView) v.findViewById(R.id.sendContent);
		sendHolder.sendLogo = (ImageView) v.findViewById(R.id.sendLogo);
		sendHolder.sendError = (TextView) v.findViewById(R.id.sendError);
		sendHolder.sendUid = String.valueOf(initMsg.get("sendUid"));
		sendHolder.sendImage = (ImageView) v.findViewById(R.id.image);
		sendHolder.resend = (TextView) v.findViewById(R.id.resend);
		sendHolder.sendBar = (ProgressBar)v.findViewById(R.id.sendBar2);
		sendHolder.sendIng = (ImageView) v.findViewById(R.id.sendIng);
		imageLoader.DisplayImage(String.valueOf(initMsg.get("sendLogo")), sendHolder.sendLogo);
		// This local lp shadows the field, so each row gets its own params with the same margins.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 10, 0, 10);
		v.setLayoutParams(lp);

		// Only an image entry comes with a userThing; any other message is shown as text.
		if (userThing != null) {// 图片索引
			sendHolder.sendContent.setVisibility(View.GONE);
			sendHolder.sendImage.setVisibility(View.VISIBLE);
			sendHolder.sendImage.setContentDescription(userThing.getUrl());
			v.findViewById(R.id.sendParent).setBackgroundResource(R.drawable.corner_view5);
			// A non-null fujian here is treated as a Bitmap of a picture picked on this device
			// that still needs uploading.
			if(message.getFujian()!=null){
				Bitmap tmp = (Bitmap) message.getFujian();
				// Only the width is tested: a bitmap wider than 150 px goes through zoomImage with
				// 150 by 150 bounds, and a narrow but tall one is kept as it is.
				if(tmp.getWidth() > 150){
					tmp = FastYuUtil.zoomImage((Bitmap) message.getFujian(), 150.0, 150.0);
				}
				sendHolder.sendImage.setImageBitmap(tmp);
				// The tag keeps the unscaled bitmap, which the click handler passes on through
				// BigImage.bitmap.
				sendHolder.sendImage.setTag(message.getFujian());
				sendHolder.sendBar.setVisibility(View.VISIBLE);
				// The recipient is the conversation open when the image was picked.
				final String touid = FastYuAndrdView.getUidNow();
				FastYuActionImpl.getServiceAction().UploadFile(message.getFujian(), "image",
						sendHolder.sendBar, new FastYuCallBack() {
							@Override
							public void callBack(int state, String msg,
									final Object url) {
								layout.post(new Runnable() {
									
									@Override
									public void run() {
										sendHolder.sendBar.setVisibility(View.GONE);
										// The callback clears the static BigImage.bitmap whether
										// the upload succeeded or not.
										BigImage.bitmap = null;
										// On success the content description becomes the remote
										// url, and the body is rewritten as an image entry with
										// empty size and name, sent to the touid captured earlier.
										if (state == 1) {
											sendHolder.sendImage.setContentDescription(String.valueOf(url));
											message.setMsg(FastYuUtil.setUserThing("image", String.valueOf(url), "", ""));
											message.setTouid(touid);
											// Resend sends the uploaded image, not the clone taken before the upload.
											sendHolder.resend.setTag(message.getCloneMsg());
											FastYuActionImpl.getServiceAction().sendMsg(message);
										} else {
											// On failure the empty description means a later tap
											// opens BigImage with an empty url.
											sendHolder.sendImage.setContentDescription("");
											sendHolder.sendError.setVisibility(View.VISIBLE);
											Toast tiast = Toast.makeText(context, "上传失败，请重试！",Toast.LENGTH_SHORT);
											tiast.setGravity(Gravity.CENTER, 0, 0);
											tiast.show();
										}
									}
								});
							}
						});
			}else{
				// An image with no local bitmap is loaded from its url and has no tag, so a click
				// passes a null bitmap.
				imageContent.DisplayImage(userThing.getUrl(), sendHolder.sendImage);
			}

			sendHolder.sendImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(context, BigImage.class);
					Bundle bundle = new Bundle();
					// Hands the bitmap over through a static field, because the intent carries
					// only the url string.
					BigImage.bitmap = (Bitmap)arg0.getTag();
					bundle.putString("url", String.valueOf(arg0.getContentDescription()));
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
		} else {
			// The spinner shows for messages flagged by isJustSent, or for those still at status 7 and
			// under 2 minutes old.
			if (message.isJustSent() || isMsgSendingShow(message)) {
				sendHolder.sendIng = (ImageView) v.findViewById(R.id.sendIng);
				rotate.setDuration(500);
				rotate.setRepeatCount(Animation.INFINITE);
				rotate.setInterpolator(new LinearInterpolator());
				sendHolder.sendIng.startAnimation(rotate);
				sendHolder.sendIng.setVisibility(View.VISIBLE);
			}
			v.findViewById(R.id.sendParent).setBackgroundResource(R.drawable.corner_view2);
			sendHolder.sendContent.setVisibility(View.VISIBLE);
			sendHolder.sendImage.setVisibility(View.GONE);
			TextToImage image = new TextToImage(context, sendHolder.sendContent);
			image.getImage(message.getMsg());
			// The clone tag on sendParent is what OnLongClickImpl reads to fill msgContent.
			v.findViewById(R.id.sendParent).setTag(message.getCloneMsg());
			v.findViewById(R.id.sendParent).setOnLongClickListener(new OnLongClickImpl());
		}
		if (message.getTimeshow()) {
			sendHolder.sendTime.setVisibility(View.VISIBLE);
			sendHolder.sendTime.setText(FastYuUtil.formatTime(message.getReceivetime(), "detailTime"));
		}
		// A message that already failed shows its error marker as soon as it is built.
		if (message.getStatus() == Config.msg_failSend) {
			sendHolder.sendError.setVisibility(View.VISIBLE);
		} else {
			sendHolder.sendError.setVisibility(View.GONE);
		}
		// This path keys the map by message.getSendid(), while sendMsgFile uses its sendid
		// parameter.
		if (message.getSendid() != null) {
			waitSendMsgMap.put(message.getSendid(), sendHolder);
		}
		return v;
	}

	/**
	 * Builds the bubble for a file being sent or already sent; a tap opens the file from local
	 * storage or downloads it first.
	 */
	private View sendMsgFile(final Message message, UserThing userThing, final String sendid) {
		MessageSend sendFile = new MessageSend();
		View v = mInflater.inflate(R.layout.sendfile, null);
		sendFile.sendTime = (TextView) v.findViewById(R.id.sendTime);
		sendFile.sendLogo = (ImageView) v.findViewById(R.id.sendLogo);
		sendFile.filename = (TextView) v.findViewById(R.id.filename);
		sendFile.filesize = (TextView) v.findViewById(R.id.filesize);
		sendFile.filetype = (TextView) v.findViewById(R.id.filetype);
		sendFile.fileicon = (TextView) v.findViewById(R.id.fileicon);
		sendFile.sendBar = (ProgressBar) v.findViewById(R.id.sendBar2);
		sendFile.resend = (TextView) v.findViewById(R.id.resend);
		sendFile.sendError = (TextView) v.findViewById(R.id.sendError);
		

		if (message.getTimeshow()) {
			sendFile.sendTime.setVisibility(View.VISIBLE);
			sendFile.sendTime.setText(FastYuUtil.formatTime(message.getReceivetime(), "detailTime"));
		}
		sendFile.sendLogo.setContentDescription(userThing.getUrl());

		// A URL on the upload host counts as already uploaded and is labelled as sent. Any
		// other URL is a local file still being sent, so the progress bar shows and the name has
		// no extension added.
		if (userThing.getUrl().indexOf("www.chat-site.example") > -1) {
			// The name shows an extension only in this branch, for example name "report" and
			// icotype "pdf" give "report.pdf".
			sendFile.filetype.setText("已发送");
			sendFile.filetype.setVisibility(View.VISIBLE);
			sendFile.filename.setText(userThing.getName() + "." + userThing.getIcotype());
		} else {

			sendFile.sendBar.setVisibility(View.VISIBLE);
			sendFile.filename.setText(userThing.getName());
		}

		sendFile.fileicon.setBackgroundResource(FastYuUtil.getIcon(userThing.getIcotype()));
		sendFile.filesize.setText(String.valueOf(userThing.getSizeShow()));
		sendFile.filesize.setVisibility(View.VISIBLE);
		// The size is hidden when it is null, the text "null", or "localsend".
		if(userThing.getSizeShow() == null || userThing.getSizeShow().equals("null") || userThing.getSizeShow().equals("localsend")){
			sendFile.filesize.setVisibility(View.GONE);
		}

		imageLoader.DisplayImage(String.valueOf(initMsg.get("sendLogo")), sendFile.sendLogo);

		v.setLayoutParams(lp);
		final View tempView = v;
		// The local copy is named by the url's hash plus its extension, for example a hash of
		// -12345 and type "pdf" give "-12345.pdf" under /fastyu/ on external storage.
		final String fileName = String.valueOf(userThing.getUrl().hashCode())
				+ "." + userThing.getIcotype();
		final String fileUrl = userThing.getUrl();
		final String fileSize = userThing.getSize();

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(filedownload)return;
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					String downPath = Environment.getExternalStorageDirectory().getPath() + "/fastyu/" + fileName;
					// A non-empty file path on the message replaces the cache path; getFilepath
					// must not return null here.
					if (!message.getFilepath().equals("")) {
						downPath = message.getFilepath();
					}
					File file = new File(downPath);
					// A file already present is opened straight away, with lookBigImg set to true
					// first.
					if (file.exists()) {
						SessionDetail.lookBigImg = true;
						OpenFile.open(downPath, context);
					} else {
						// The flag is set before the download starts and cleared only in the
						// posted callback, whichever state comes back.
						filedownload = true;
						tempView.findViewById(R.id.sendBar2).setVisibility(View.VISIBLE);
						FastYuActionImpl.getServiceAction().DownLoadFile(fileUrl, downPath, fileSize,
								(android.widget.ProgressBar) tempView.findViewById(R.id.sendBar2), new FastYuCallBack() {
									@Override
									public void callBack(final int state, String msg, Object url) {
										layout.post(new Runnable() {
											@Override
											public void run() {
												filedownload = false;
												String tips = "下载失败,请重试！";
												if (state == 1) {
													tips = "下载成功，点击查看！";
												}
												Toast tiast = Toast.makeText(context, tips, Toast.LENGTH_SHORT);
												tiast.setGravity(Gravity.CENTER, 0, 0);
												tiast.show();
												tempView.findViewById(R.id.sendBar2).setVisibility(View.GONE);
											}

										});
									}
								});
					}
				} else {
					Toast tiast = Toast.makeText(context, "sd卡不可用！", Toast.LENGTH_SHORT);
					tiast.setGravity(Gravity.CENTER, 0, 0);
					tiast.show();
				}
			}
		});
		
		// File bubbles have no sendIng, so doResult can only hide the bar state and mark failure
		// for them.
		if(sendid != null){
			waitSendMsgMap.put(sendid, sendFile);
		}
		return v;
	}

	/**
	 * Applies a send result to the bubble registered under sendid; an unknown id only skips the
	 * view changes.
	 */
	public void doResult(final String sendid, final int status){
		final MessageSend sendHolder = waitSendMsgMap.get(sendid);
		if(sendHolder != null && sendHolder.sendLogo != null){
			// The spinner is stopped for every status, and the change is posted through the logo
			// view so it runs on the UI thread.
			sendHolder.sendLogo.post(new Runnable(){
				@Override
				public void run() {
					if (sendHolder.sendIng != null) {
						sendHolder.sendIng.setVisibility(View.GONE);
						sendHolder.sendIng.clearAnimation();
					}
				}
			});
		}
		// A success removes the entry, so a later result for the same id finds no holder.
		if(status == Config.msg_sended){//成功！
			doSuccess(sendHolder);
			waitSendMsgMap.remove(sendid);
		}
		if(status == Config.msg_failSend){//失败！
			doFailed(sendHolder);
		}
	}
	
	private void doSuccess(final MessageSend sendHolder){
		
	}
	
	/**
	 * Shows the failure on a bubble: text and image holders have sendContent set and get the
	 * resend button, while file holders, which lack it, get the failure label.
	 */
	private void doFailed(final MessageSend sendHolder){
		if(sendHolder == null || sendHolder.sendLogo == null)return;
		sendHolder.sendLogo.post(new Runnable(){
			@Override
			public void run() {
				sendHolder.sendError.setVisibility(View.VISIBLE);
				if (sendHolder.sendContent == null) {
					sendHolder.filetype.setText("发送失败");
				} else {
					sendHolder.resend.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * True when the status is still sending and the message is under 120000 ms old; for example,
	 * 90 s old gives true and 130 s gives false.
	 */
	private boolean isMsgSendingShow(Message m){
		return m.getStatus() == Config.msg_sending && (FastYuUtil.getNowTime() - m.getReceivetime())<(1000 * 60 * 2);
	}
	
	/**
	 * Which fields are filled depends on the builder; sendMsgFile leaves sendContent, sendImage
	 * and sendIng null, which doFailed and doResult rely on.
	 */
	public final class MessageSend {
		public TextView sendTime;
		public ImageView sendLogo;
		public ImageView sendImage;
		public TextView sendContent;
		public TextView filesize;
		public TextView filename;
		public TextView filetype;
		public TextView sendError;
		public TextView fileicon;
		public String sendUid;
		public ProgressBar sendBar;
		public ImageView sendIng;
		public TextView resend;
	}

	/**
	 * A per-row holder for received text and image bubbles; it is not stored after the row is
	 * built.
	 */
	public final class MessageReceive {
		public TextView receiveTime;
		public ImageView receiveLogo;
		public ImageView receiveImg;
		public TextView receiveContent;
		public TextView receiveError;
		public String recevieUid;
	}

	/**
	 * A per-row holder for received file bubbles; it is not kept after recevieFileMsg returns.
	 */
	public final class MessageReceiveFile {
		public ImageView receiveLogo;
		public TextView receiveTime;
		public TextView filesize;
		public TextView filename;
		public TextView filetype;
		public ProgressBar receiveBar;
		public TextView fileicon;
	}

	/**
	 * Shows one incoming message, following the same order of steps as sendMsg.
	 */
	public void recevieMsg(final Message message, final Boolean directionUp) {
		if (message.getMsg() == null || message.getMsg().equals(""))
			return;
		// There is no zero check here: with lasttime at 0, any receive time above msgInterval
		// shows the timestamp.
		if ((message.getReceivetime() - sessionDetail.lasttime) > Config.msgInterval) {
			message.setTimeshow(true);
		}
		sessionDetail.lasttime = message.getReceivetime();
		if (sessionDetail.getFirstmid() == 0) {
			sessionDetail.setFirstmid(message.getReceivetime());
		}
		View v;
		if (message.getShowdiy() == Config.msg_diy) {
			UserThing userThing = FastYuUtil.getFileFromMsg(message.getMsg());
			if(userThing == null)return;
			if (userThing.getType() == Config.msg_file) {
				v = recevieFileMsg(message);
			} else if (userThing.getType() == Config.msg_img) {
				// Images go through receiveWord with type msg_img, and every other body is shown
				// as text with type 1.
				v = receiveWord(message, Config.msg_img);
			} else {
				v = receiveWord(message, 1);
			}
		}  else {
			v = receiveWord(message, 1);
		}
		// receiveWord returns null for an image entry with no url, and then no row is added,
		// though lasttime has already moved.
		if(v == null)return;
		
		if(v.findViewById(R.id.receiveParent) !=null)v.findViewById(R.id.receiveParent).setOnTouchListener(new OnTouchImpl());
		v.setTag(message.getCloneMsg());
		final View tempView = v;
		if (tempView != null) {
			layout.post(new Runnable() {
				@Override
				public void run() {
					if (tempView != null) {
						if(directionUp)layout.addView(tempView, 0);
						else layout.addView(tempView);
					}
					editFocus(directionUp);
				}
			});
		}
	}

	/**
	 * Builds a received bubble; type msg_img shows the picture with the corner_view_img
	 * background, and anything else shows text with corner_view.
	 */
	private View receiveWord(Message message, int type) {
		MessageReceive receiveHolder = new MessageReceive();
		View v = mInflater.inflate(receivexml, null);
		receiveHolder.receiveTime = (TextView) v.findViewById(R.id.receiveTime);
		receiveHolder.receiveContent = (TextView) v.findViewById(R.id.receiveContent);
		receiveHolder.receiveImg = (ImageView) v.findViewById(R.id.receiveImg);
		receiveHolder.receiveLogo = (ImageView) v.findViewById(R.id.recevieLogo);
		receiveHolder.receiveError = (TextView) v.findViewById(R.id.receiveError);
		receiveHolder.recevieUid = String.valueOf(initMsg.get("receiveUid"));
		imageLoader.DisplayImage(String.valueOf(initMsg.get("receiveLogo")), receiveHolder.receiveLogo);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 10, 0, 10);
		v.setLayoutParams(lp);
		if (message.getTimeshow()) {
			receiveHolder.receiveTime.setVisibility(View.VISIBLE);
			receiveHolder.receiveTime.setText(FastYuUtil.formatTime(message.getReceivetime(), "detailTime"));
		}

		int temp = R.drawable.corner_view;
		if (type == Config.msg_img) {
			receiveHolder.receiveImg.setVisibility(View.VISIBLE);
			receiveHolder.receiveContent.setVisibility(View.GONE);
			temp = R.drawable.corner_view_img;
			UserThing userThing = FastYuUtil.getFileFromMsg(message.getMsg());
			// Returning here skips the background and the listeners, and the caller then drops the
			// row.
			if (userThing == null || userThing.getUrl() == null || userThing.getUrl().equals(""))
				return null;
			imageContent.DisplayImage(userThing.getUrl(), receiveHolder.receiveImg);
			receiveHolder.receiveImg.setContentDescription(userThing.getUrl());
			receiveHolder.receiveImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(context, BigImage.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", String.valueOf(arg0.getContentDescription()));
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
		} else {
			receiveHolder.receiveImg.setVisibility(View.GONE);
			receiveHolder.receiveContent.setVisibility(View.VISIBLE);
			TextToImage image = new TextToImage(context, receiveHolder.receiveContent);
			image.getImage(message.getMsg());
			// Only text bubbles get the clone tag and the long-press popup.
			v.findViewById(R.id.receiveParent).setTag(message.getCloneMsg());
			v.findViewById(R.id.receiveParent).setOnLongClickListener(new OnLongClickImpl());
		}
		v.findViewById(R.id.receiveParent).setBackgroundResource(temp);

		return v;
	}

	/**
	 * Builds a received file bubble; it parses the body again and always shows the name with its
	 * extension.
	 */
	private View recevieFileMsg(final Message message) {
		MessageReceiveFile file = new MessageReceiveFile();
		View v = LayoutInflater.from(context).inflate(R.layout.receivefile, null);
		file.receiveLogo = (ImageView) v.findViewById(R.id.recevieLogo);
		file.receiveTime = (TextView) v.findViewById(R.id.receiveTime);
		file.filename = (TextView) v.findViewById(R.id.filename);
		file.filesize = (TextView) v.findViewById(R.id.filesize);
		file.filetype = (TextView) v.findViewById(R.id.filetype);
		file.receiveBar = (ProgressBar) v.findViewById(R.id.receiveBar);
		file.fileicon = (TextView) v.findViewById(R.id.fileicon);
		final UserThing userThing = FastYuUtil.getFileFromMsg(message.getMsg());
		file.receiveLogo.setContentDescription(userThing.getUrl());

		if (message.getTimeshow()) {
			file.receiveTime.setVisibility(View.VISIBLE);
			file.receiveTime.setText(FastYuUtil.formatTime(message.getReceivetime(), "detailTime"));
		}
		file.fileicon.setBackgroundResource(FastYuUtil.getIcon(userThing.getIcotype()));
		file.filesize.setText(userThing.getSizeShow());
		file.filename.setText(userThing.getName() + "." + userThing.getIcotype());

		final String fileName = String.valueOf(userThing.getUrl().hashCode()) + "." + userThing.getIcotype();
		final String fileUrl = userThing.getUrl();
		final String fileSize = userThing.getSize();

		final View tempView = v;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 10, 0, 10);
		v.setLayoutParams(lp);
		
		imageLoader.DisplayImage(String.valueOf(initMsg.get("receiveLogo")), file.receiveLogo);
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(filedownload)return;
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// Uses the same hash-based cache name as the send side, but with no file-path
					// override from the message.
					String downPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fastyu/"
							+ fileName;
					File file = new File(downPath);
					if (file.exists()) {
						SessionDetail.lookBigImg = true;
						OpenFile.open(downPath, context);
					} else {
						filedownload = true;
						tempView.findViewById(R.id.receiveBar).setVisibility(View.VISIBLE);
						
						FastYuActionImpl.getServiceAction().DownLoadFile(fileUrl, downPath, fileSize,
								(android.widget.ProgressBar) tempView.findViewById(R.id.receiveBar), new FastYuCallBack() {
									@Override
									public void callBack(final int state, String msg, Object url) {
										layout.post(new Runnable() {
											@Override
											public void run() {
												filedownload = false;
												String tips = "下载失败,请重试！";
												if (state == 1) {
													tips = "下载成功，点击查看！";
												}
												Toast tiast = Toast.makeText(context, tips, Toast.LENGTH_SHORT);
												tiast.setGravity(Gravity.CENTER, 0, 0);
												tiast.show();
												tempView.findViewById(R.id.receiveBar).setVisibility(View.GONE);
											}

										});
									}
								});

					}
				} else {
					Toast tiast = Toast.makeText(context, "sd卡不可用！", Toast.LENGTH_SHORT);
					tiast.setGravity(Gravity.CENTER, 0, 0);
					tiast.show();
				}
			}
		});

		return v;
	}

	/**
	 * On touch-down, hides the keyboard, collapses an open history panel, records the touch
	 * position, closes a visible popup and calls LayoutShow(100); it returns false so that a long
	 * press can still follow.
	 */
	private class OnTouchImpl implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(sessionDetail != null){
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
	
					imm.hideSoftInputFromWindow(FastYuAndrdView.sessionDetail.editText.getWindowToken(), 0);
					if (sessionDetail.historylayout.getVisibility() == View.VISIBLE)
						sessionDetail.setPosition(false);
	
					touchPos.put("x", String.valueOf((int) event.getRawX()));
					touchPos.put("y", String.valueOf((int) event.getRawY()));
					if (copyAndTranspond != null) {
						if (copyAndTranspond.view.getVisibility() == View.VISIBLE)
							copyAndTranspond.display(false);
					}
					sessionDetail.LayoutShow(100);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
	
				} else {
	
				}
			}
			return false;
		}

	}

	/**
	 * Creates the copy/forward popup on first use from sessionDetail.rootDir, places it at the
	 * last recorded touch, and stores the pressed message text in msgContent.
	 */
	private class OnLongClickImpl implements OnLongClickListener {

		@Override
		public boolean onLongClick(View arg0) {
			if (copyAndTranspond == null) {
				copyAndTranspond = new CopyAndTranspond(context, sessionDetail.rootDir);
				copyAndTranspond.init();
			}
			// Relies on the ACTION_DOWN before it having filled "x" and "y"; Integer.valueOf of a
			// missing entry would throw.
			copyAndTranspond.setPosition(Integer.valueOf(touchPos.get("x")), Integer.valueOf(touchPos.get("y")));
			Message msg = (Message) arg0.getTag();
			msgContent = msg.getMsg();
			return false;
		}

	}

}
