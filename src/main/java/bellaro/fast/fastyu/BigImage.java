/*
 * Full-screen activity that shows one image with a spinning loader, touch zoom and a bottom panel
 * for saving or cancelling. onCreate loads the image from the "url" extra through ImageLoader, or
 * shows the static bitmap when the url is empty. The menu key slides the panel in, and back or
 * cancel slides it out. Saving captures the image view's drawing cache, compresses it to JPEG on a
 * worker thread, writes it under the external storage directory and reports the outcome in a
 * centred toast on the UI thread.
 */
package bellaro.fast.fastyu;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bellaro.fast.common.ZoomTouch;
import bellaro.fast.fastyu.parent.FastyuContext;
import bellaro.fast.img.ImageLoader;
import bellaro.fast.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class BigImage extends FastyuContext {
	
	
	private ImageView imageView = null;
	
	private ImageView loadImg = null; 
	
	/**
	 * Rotates about the view's own centre; onCreate makes it loop forever at one turn per second
	 * with a linear interpolator.
	 */
	private RotateAnimation rotate = new RotateAnimation(0, 359,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
	
	/**
	 * Static, so it is shared across instances; it is shown only when the url extra is empty.
	 */
	public static Bitmap bitmap = null;
	
	private LinearLayout localContent = null;
	
	private TextView saveImage = null;
	
	private TextView cancel = null;
	
	private ProgressDialog mpDialog;
	
	private LinearLayout localParent = null;
	
	private String url = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		doinit(Config.Activity.Other,this);
		setContentView(R.layout.bigimg);
		SessionDetail.lookBigImg = true;
		imageView = (ImageView)super.findViewById(R.id.bigImg);
		loadImg = (ImageView)super.findViewById(R.id.loadImage);
		localContent = (LinearLayout)super.findViewById(R.id.localContent);
		saveImage = (TextView)super.findViewById(R.id.saveImage);
		cancel = (TextView)super.findViewById(R.id.cancel);
		localParent = (LinearLayout)super.findViewById(R.id.localParent);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
		loadImg.startAnimation(rotate);
		// The starting intent must carry this extra, because the check below calls equals on it.
		url = this.getIntent().getStringExtra("url");
		// The loader is used when no static bitmap is set or a url is given. Example: with bitmap
		// set and url "" the static bitmap is shown, while with any non-empty url the loader wins
		// even if bitmap is set.
		if(BigImage.bitmap == null || !url.equals("")){
			ImageLoader imageLoader = new ImageLoader(this,1);
			imageLoader.DisplayImage(url, imageView);
		} else {
			imageView.setImageBitmap(BigImage.bitmap);
		}
		ZoomTouch touch = new ZoomTouch(imageView,loadImg);
		imageView.setOnTouchListener(touch);
		// Both release and cancel restore the background and hide the panel; returning false
		// leaves the event unconsumed.
		cancel.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.corner_haomahover);
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.corner_haoma);
					saveAction(false);
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					v.setBackgroundResource(R.drawable.corner_haoma);
					saveAction(false);
				}
				return false;
			}
		});
		// Only a release saves; a cancelled touch just restores the background.
		saveImage.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.corner_haomahover);
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.corner_haoma);
					saveImage(imageView,url);
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					v.setBackgroundResource(R.drawable.corner_haoma);
				}
				return false;
			}
		});
	}
	
	/**
	 * The panel slides from 150 px below into place, or back down, over 200 ms. When hiding, GONE
	 * is applied after the same 200 ms so the slide-out stays visible.
	 */
	public void saveAction(boolean show){
		if(show){
			localContent.setVisibility(View.VISIBLE);
			Animation slideIn = new TranslateAnimation(0, 0, 150, 0);
			slideIn.setDuration(200);
			localParent.startAnimation(slideIn);
		} else{
			Animation slideOut = new TranslateAnimation(0, 0, 0, 150);
			slideOut.setDuration(200);
			localParent.startAnimation(slideOut);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					localContent.setVisibility(View.GONE);
				}
			}, 200);
		}
	}
	
	/**
	 * The bitmap is the view's drawing cache, as the view currently draws it. When it is null
	 * nothing happens and no dialog appears.
	 */
	public void saveImage(ImageView imageView,final String url){
		
		imageView.setDrawingCacheEnabled(true);
		
		final Bitmap bitmap = imageView.getDrawingCache();
		
		if(bitmap != null){
			mpDialog = new ProgressDialog(this);
			mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the dialog stays until the worker dismisses it on the UI thread.
			mpDialog.setCancelable(false);
			mpDialog.setMessage("正在保存....");
			mpDialog.show();
			
			class SaveImage implements Runnable{
				@Override
				public void run() {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
					
					byte[] bytes = os.toByteArray();
					
					// The name comes from the url's hash, so saving the same url again overwrites
					// the same file.
					String filename = String.valueOf(url.hashCode());
					
					// This error text stays if any step below throws, since the exception is
					// caught and ignored.
					String tips = "保存出错，请重试!";
					
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						try {
							String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/fastyu/local/";
							File destDir = new File(path);
							
							if(!destDir.exists()){
								destDir.mkdirs();
							}
							
							File myFile = new File(path+filename+".jpg");
							
							if(!myFile.exists()){
								myFile.createNewFile();
							}
							
							// Opened with append false, so an existing file is truncated and
							// replaced.
							FileOutputStream fos = new FileOutputStream(myFile,false);
							
							try {
								fos.write(bytes);
							} finally {
								fos.close();
							}
							
							// Set only after the write and close finish without an exception.
							tips = "文件已保存到"+path+"目录下！";
						} catch (Exception e) {
						}
						
					}else{
						tips = "sd卡不可用，无法保存文件!";
					}
					
					// The dialog and the Toast belong to the UI thread, so this worker thread ends here.
					final String msg = tips;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mpDialog.dismiss();
							
							Toast tiast = Toast.makeText(BigImage.this, msg, Toast.LENGTH_SHORT);
							
							tiast.setGravity(Gravity.CENTER, 0, 0);
							
							tiast.show();
						}
					});
				}
			}
			
			// Each save runs on a new thread, leaving the UI thread free while the dialog spins.
			new Thread(new SaveImage()).start();
		}
	}
	
	/**
	 * Menu opens the panel only while it is hidden and still passes the key on. Back while the
	 * panel is visible hides it and returns true, so the activity stays open.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU && localContent.getVisibility() == View.GONE){
			saveAction(true);
		} else if(keyCode == KeyEvent.KEYCODE_BACK && localContent.getVisibility() == View.VISIBLE){
			saveAction(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
