/*
 * Shows and edits the logged-in user's reception settings, which are held as 0/1 flags on the
 * login user object from fastView's action. onCreate sets each switch's drawable from those flags,
 * and the switch listeners flip the same flags, so the screen and the object stay in step. The
 * version label becomes an update prompt when the session list's update info has a url. Shop and
 * web links come from JSON in shared preferences and are kept in the shop map for the tap
 * listeners. Clearing shows a confirm dialog, then a timed spinner while FileDelete runs on its
 * own thread.
 */
package bellaro.fast.fastyu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bellaro.fast.common.DialogView;
import bellaro.fast.common.FileDelete;
import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.fastyu.parent.FastyuContext;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 接待设置
 * */

public class SystemSet extends FastyuContext {
	/**
	 * Each of the five switch views mirrors one user flag: setting_open for 1, setting_close for
	 * 0.
	 */
	public TextView fangBother = null;
	public TextView msgSound = null;
	public TextView msgShake = null;
	public TextView visitSound = null;
	public TextView visitShake = null;
	public TextView fankui = null;
	public TextView systemBack = null;
	private TextView version = null;
	private Button systemSubmit = null;
	private TextView clearImage = null;
	private TextView setShop = null;
	private TextView setWeb = null;
	private TextView setBellaro = null;
	PackageInfo packInfo = null;
	DialogView dialog = null;
	/**
	 * A field rather than a local so that the delayed runnable posted from the confirm handler can
	 * dismiss the same dialog it showed.
	 */
	private ProgressDialog mpDialog;
	/**
	 * Filled once in onCreate under the keys shop and domain. A missing key stays absent, so the
	 * link listeners get null and ignore the tap.
	 */
	private HashMap<String, String> shop = new HashMap<String, String>();



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		doinit(Config.Activity.setView, this);
		this.setContentView(R.layout.setting);
		fangBother = (TextView)super.findViewById(R.id.fangBother);
		msgSound = (TextView)super.findViewById(R.id.msgSound);
		msgShake = (TextView)super.findViewById(R.id.msgShake);
		visitSound = (TextView)super.findViewById(R.id.visitSound);
		visitShake = (TextView)super.findViewById(R.id.visitShake);
		fankui = (TextView)super.findViewById(R.id.fankui);
		systemBack = (TextView)super.findViewById(R.id.systemBack);
		version = (TextView)super.findViewById(R.id.version);
		systemSubmit = (Button)super.findViewById(R.id.systemSubmit);
		clearImage = (TextView)super.findViewById(R.id.clearImage);
		
		setShop = (TextView)super.findViewById(R.id.setShop);
		setWeb = (TextView)super.findViewById(R.id.setWeb);
		setBellaro = (TextView)super.findViewById(R.id.setBellaro);
		
		fastView.getAction().getUserInfo(fastView.getAction().getLoginUser());
		
		// Fixed text, which is replaced further down when update info with a url is present.
		version.setText("当前版本 Fastyu1.0.0.1.1030");
		// A flag that is neither 0 nor 1 matches no branch and keeps the layout's default
		// background. The four blocks below follow the same pattern.
		if(this.fastView.getAction().getLoginUser().getFangBother() == 1)
		{
			fangBother.setBackgroundResource(R.drawable.setting_open);
		}else if(this.fastView.getAction().getLoginUser().getFangBother() == 0){
			fangBother.setBackgroundResource(R.drawable.setting_close);
		}
		
		if(this.fastView.getAction().getLoginUser().getMsgSound() == 1)
		{
			msgSound.setBackgroundResource(R.drawable.setting_open);
		}else if(this.fastView.getAction().getLoginUser().getMsgSound() == 0){
			msgSound.setBackgroundResource(R.drawable.setting_close);
		}
		
		
		if(this.fastView.getAction().getLoginUser().getMsgShake() == 1)
		{
			msgShake.setBackgroundResource(R.drawable.setting_open);
		}else if(this.fastView.getAction().getLoginUser().getMsgShake() == 0){
			msgShake.setBackgroundResource(R.drawable.setting_close);
		}
		
		if(this.fastView.getAction().getLoginUser().getVisitSound() == 1)
		{
			visitSound.setBackgroundResource(R.drawable.setting_open);
		}else if(this.fastView.getAction().getLoginUser().getVisitSound() == 0){
			visitSound.setBackgroundResource(R.drawable.setting_close);
		}
		
		if(this.fastView.getAction().getLoginUser().getVisitShake() == 1)
		{
			visitShake.setBackgroundResource(R.drawable.setting_open);
		}else if(this.fastView.getAction().getLoginUser().getVisitShake() ==0){
			visitShake.setBackgroundResource(R.drawable.setting_close);
		}
		
		// The checks go one level at a time: session list, then update info, then a non-null url
		// key. Only when all three pass does the label switch to the highlighted update prompt.
		// The version listener repeats this test before starting an update.
		if(FastYuAndrdView.sessionList != null)
		{
			if(FastYuAndrdView.sessionList.getVerUpdateInfo() != null)
			{
				if(!FastYuAndrdView.sessionList.getVerUpdateInfo().isNull("url"))
				{
					version.setBackgroundResource(R.drawable.setting_bga2);
					version.setTextColor(getResources().getColor(R.color.white));
					version.setText("系统检测到有新版本发布，请更新！");
				}
				
			}
		}
		
		// All link settings are one JSON string under the key yxsetting in the private preferences
		// file named by Config.localFile.
		SharedPreferences preferences= getSharedPreferences(Config.localFile, MODE_PRIVATE);
		try {
			// If the stored text is not a valid JSON object, the catch below swallows the
			// JSONException. The map then stays empty and both icons keep their layout drawables.
			JSONObject msgarr = new JSONObject(preferences.getString("yxsetting", ""));
			// isNull is true both for a missing key and for JSON null. In either case the closed
			// icon is shown and no entry is stored.
			if(!msgarr.isNull("shop"))
			{
				shop.put("shop", msgarr.getString("shop"));
				setShop.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable( R.drawable.setting_sp),
	                    null, null);
			}else{
				setShop.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable( R.drawable.setting_sp_close),
	                    null, null);
			}
			if(!msgarr.isNull("domain"))
			{
				shop.put("domain", msgarr.getString("domain"));
				setWeb.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable( R.drawable.setting_wz),
	                    null, null);
				
			}else{
				setWeb.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable( R.drawable.setting_wz_close),
	                    null, null);
			}
		} catch (JSONException e) {
		}	
		
			// Opens a fixed address through whatever app handles ACTION_VIEW. Returning false
			// leaves the touch unconsumed.
			setBellaro.setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() == MotionEvent.ACTION_UP)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://m.company.example"));
						startActivity(intent);
					}
					return false;
				}
			});
			
			
			// The null check on the map stops an intent with no address when onCreate found no
			// shop value.
			setShop.setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() == MotionEvent.ACTION_UP && shop.get("shop") != null)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(shop.get("shop")));
						startActivity(intent);
					}
					return false;
				}
			});
			
			
			setWeb.setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() == MotionEvent.ACTION_UP && shop.get("domain") != null)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(shop.get("domain")));
						startActivity(intent);
					}
					return false;
				}
			});
			
        	// Shows the pressed drawable on DOWN and restores it on UP or CANCEL. Only UP
        	// refreshes the user info and shows the centered toast. The toggle changes themselves
        	// were already written to the user object when each switch was touched.
        	systemSubmit.setOnTouchListener(new View.OnTouchListener(){
			
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() ==  MotionEvent.ACTION_DOWN)
	        		{
						arg0.setBackgroundResource(R.drawable.zjdy_bca);
	        		}
	        		else if(arg1.getAction() == MotionEvent.ACTION_UP)
	        		{
	        			arg0.setBackgroundResource(R.drawable.zjdy_bc);
	        			fastView.getAction().getUserInfo(fastView.getAction().getLoginUser());
	        			Toast toast = Toast.makeText(SystemSet.this, "保存成功！", Toast.LENGTH_SHORT);
	        			toast.setGravity(Gravity.CENTER, 0, 0);
	        			toast.show();
	        			
	        		}else if(arg1.getAction() == MotionEvent.ACTION_CANCEL)
	        		{
	        			arg0.setBackgroundResource(R.drawable.zjdy_bc);
	        		}
					
					return false;
				}
			});
			
        	// Returning true consumes the gesture, so this listener keeps getting the UP that
        	// restores the background and goes back, and the CANCEL that only restores it.
        	systemBack.setOnTouchListener(new View.OnTouchListener(){
				
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() ==  MotionEvent.ACTION_DOWN)
	        		{
						arg0.setBackgroundResource(R.drawable.session_top_lefta);
	        		}
	        		else if(arg1.getAction() == MotionEvent.ACTION_UP)
	        		{
	        			arg0.setBackgroundResource(R.drawable.session_top_left);
	        			FastYuUtil.goBack();
	        		}else if(arg1.getAction() == MotionEvent.ACTION_CANCEL)
	        		{
	        			arg0.setBackgroundResource(R.drawable.session_top_left);
	        		}
					
					return true;
				}
			});
        	
        	// Acts on DOWN, with no pressed state. It hands the whole update-info JSON to
        	// VersionUpdate and calls init only when the same url test as in onCreate passes.
        	// Otherwise the touch does nothing.
        	version.setOnTouchListener(new View.OnTouchListener(){
				
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() ==  MotionEvent.ACTION_DOWN)
	        		{
						if(FastYuAndrdView.sessionList != null)
						{
							if(FastYuAndrdView.sessionList.getVerUpdateInfo() != null)
							{
								if(!FastYuAndrdView.sessionList.getVerUpdateInfo().isNull("url"))
								{
									VersionUpdate update = new VersionUpdate(SystemSet.this,FastYuAndrdView.sessionList.getVerUpdateInfo());
									update.init();
								}
								
							}
						}
	        		}
					return false;
				}
				});
        	
        	// UP starts ContentAdd with a bundle whose type is fankui. Returning true keeps UP and
        	// CANCEL coming to this listener.
        	fankui.setOnTouchListener(new View.OnTouchListener(){
				
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() ==  MotionEvent.ACTION_DOWN)
	        		{
						arg0.setBackgroundResource(R.drawable.setting_bga);
	        		}
	        		else if(arg1.getAction() == MotionEvent.ACTION_UP)
	        		{
	        			arg0.setBackgroundResource(R.drawable.setting_bg);
	        			Intent intentReg = new Intent(SystemSet.this, ContentAdd.class);     		
	        			Bundle bundle = new Bundle();
	        			bundle.putString("type", "fankui");
	        			intentReg.putExtras(bundle);
	        			startActivity(intentReg);
	        		}else if(arg1.getAction() == MotionEvent.ACTION_CANCEL)
	        		{
	        			arg0.setBackgroundResource(R.drawable.setting_bg);
	        		}
					
					return true;
				}
			});
       
        	// Flips on DOWN by reading the current flag, then writing the opposite value back to
        	// the login user object and swapping the drawable together. Example: flag 0 becomes
        	// background setting_open and flag 1. A value outside 0 and 1 is left unchanged.
        	fangBother.setOnTouchListener(new View.OnTouchListener(){

				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() ==  MotionEvent.ACTION_DOWN)
	        		{
						if(fastView.getAction().getLoginUser().getFangBother() == 0)
						{
							arg0.setBackgroundResource(R.drawable.setting_open);
							fastView.getAction().getLoginUser().setFangBother(1);
						}
						else if(fastView.getAction().getLoginUser().getFangBother() == 1)
						{
							arg0.setBackgroundResource(R.drawable.setting_close);
							fastView.getAction().getLoginUser().setFangBother(0);
						}
	        		}
					return false;
				}
			
			});
        	
        	// Same flip as fangBother, applied to the message sound flag.
        	msgSound.setOnTouchListener(new View.OnTouchListener(){

				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() ==  MotionEvent.ACTION_DOWN)
	        		{
						if(fastView.getAction().getLoginUser().getMsgSound() == 0)
						{
							arg0.setBackgroundResource(R.drawable.setting_open);
							fastView.getAction().getLoginUser().setMsgSound(1);
						}
						else if(fastView.getAction().getLoginUser().getMsgSound() == 1)
						{
							arg0.setBackgroundResource(R.drawable.setting_close);
							fastView.getAction().getLoginUser().setMsgSound(0);
						}
	        		}
					return false;
				}
			
			});
        	
        	// Same flip, applied to the message shake flag.
        	msgShake.setOnTouchListener(new View.OnTouchListener(){

				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() ==  MotionEvent.ACTION_DOWN)
	        		{
						if(fastView.getAction().getLoginUser().getMsgShake() == 0)
						{
							arg0.setBackgroundResource(R.drawable.setting_open);
							fastView.getAction().getLoginUser().setMsgShake(1);
						}
						else if(fastView.getAction().getLoginUser().getMsgShake() == 1)
						{
							arg0.setBackgroundResource(R.drawable.setting_close);
							fastView.getAction().getLoginUser().setMsgShake(0);
						}
	        		}
					return false;
				}
			
			});
        	
        	// Same flip, applied to the visit sound flag.
        	visitSound.setOnTouchListener(new View.OnTouchListener(){

				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() ==  MotionEvent.ACTION_DOWN)
	        		{
						if(fastView.getAction().getLoginUser().getVisitSound() == 0)
						{
							arg0.setBackgroundResource(R.drawable.setting_open);
							fastView.getAction().getLoginUser().setVisitSound(1);
						}
						else if(fastView.getAction().getLoginUser().getVisitSound() == 1)
						{
							arg0.setBackgroundResource(R.drawable.setting_close);
							fastView.getAction().getLoginUser().setVisitSound(0);
						}
	        		}
					return false;
				}
			});
        	
        	// Same flip, applied to the visit shake flag.
        	visitShake.setOnTouchListener(new View.OnTouchListener(){

				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() ==  MotionEvent.ACTION_DOWN)
	        		{
						if(fastView.getAction().getLoginUser().getVisitShake() == 0)
						{
							arg0.setBackgroundResource(R.drawable.setting_open);
							fastView.getAction().getLoginUser().setVisitShake(1);
						}
						else if(fastView.getAction().getLoginUser().getVisitShake() == 1)
						{
							arg0.setBackgroundResource(R.drawable.setting_close);
							fastView.getAction().getLoginUser().setVisitShake(0);
						}
	        		}
					return false;
				}
			
			});
        	
        	
        	// Uses a click listener rather than a touch listener, so it fires once per completed
        	// tap and opens the confirmation first.
        	clearImage.setOnClickListener(new View.OnClickListener(){

				public void onClick(View arg0) {
					// This local dialog shadows the field of the same name. Only its init() result
					// is used, as the custom title.
					DialogView dialog = new DialogView(SystemSet.this, "提示", "");
					TextView titleview = dialog.init();
					LayoutInflater factory = LayoutInflater.from(SystemSet.this);
					
					View dview = factory.inflate(R.layout.dialog_content, null);
					TextView content = (TextView) dview.findViewById(R.id.dialog_content);
					content.setTextColor(getResources().getColor(R.color.white));
					content.setText("您确定清理？");
					
					new AlertDialog.Builder(SystemSet.this)
					.setCustomTitle(titleview)
					.setView(dview)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface arg0, int arg1) {
							// The spinner cannot be cancelled by the user. A Handler created on
							// the UI thread dismisses it after a fixed 2000 ms, whether or not the
							// background work has finished.
							mpDialog = new ProgressDialog(SystemSet.this);
							mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mpDialog.setCancelable(false);
							mpDialog.setMessage("正在清除....");
							mpDialog.show();
							
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() { 
							public void run() { 
								mpDialog.dismiss();
								
							} 
							}, 2000); 
							
							// The target is the fastyu folder under the external storage root.
							// FileDelete runs as a Runnable on a new thread, off the UI thread,
							// and nothing waits for it to end.
							String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/fastyu/";
							File directory = new File(directoryPath);
							new Thread(new FileDelete(directory)).start();
						}
					}).setNegativeButton("取消", null).show();
					
				}
			
			});
	}
	
}
