/*
 * Builds alert dialogs whose custom title is the left-aligned TextView made by init(). show() puts
 * the stored content into an inflated dialog_content layout under an OK button and keeps the
 * dialog so that hide() can dismiss it. telephone() asks for confirmation and then dials the
 * content string as a phone number. SavaPhone and SystemMenu also call init() on its own to reuse
 * just the styled title.
 */
package bellaro.fast.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import bellaro.fast.fastyu.R;

public class DialogView {
	private Context  context=null;
	private TextView tv=null;
	private String   title="";
	private String   content="";
	/**
	 * Holds a colour resource id, not a colour value; show() resolves it through
	 * getResources().getColor().
	 */
	private int      textcolor=R.color.white;
	/**
	 * Only show() sets this, so hide() must come after show(); until then it is null.
	 */
	Dialog           alertDialog=null;
	
	public DialogView(Context c,String title){
		context=c;
		this.title=title;
	}
	
	public DialogView(Context c,String title,String content){
		context=c;
		this.title=title;
		this.content=content;
	}
	
	public DialogView(Context c,String title,String content,int textcolor){
		context=c;
		this.title=title;
		this.content=content;
		this.textcolor=textcolor;
	}
	
	/**
	 * Each call creates a new title view and stores it in tv, which show() and telephone() then
	 * pass to setCustomTitle.
	 */
	public TextView init(){
		tv=new TextView(context);
		tv.setGravity(android.view.Gravity.CENTER_VERTICAL);  //设置textView中的对齐方式−居中  
		tv.setPadding(20,20,0,20);  //设置padging  
		tv.setText(title); //设置本文  
		// This second setGravity replaces the CENTER_VERTICAL set above rather than combining with
		// it.
		tv.setGravity(android.view.Gravity.LEFT);  ///设置本文的横向位置
		tv.setTextSize(16f);
		tv.setTextColor(context.getResources().getColor(R.color.dialog_title_color)); //设置文字颜色 

		return tv;
	}
	
	public void show(){
		this.init();
		View v=LayoutInflater.from(context).inflate(R.layout.dialog_content, null);
		TextView tv=(TextView)v.findViewById(R.id.dialog_content);
		tv.setTextColor(context.getResources().getColor(textcolor));
		tv.setText(content);
		alertDialog=new AlertDialog.Builder(context)  
		.setCustomTitle(this.tv)// 自定义Title 
        .setView(v)
        .setPositiveButton("确定", null)
        .show();
	}
	
	public void hide(){
		alertDialog.dismiss();
	}
	
	/**
	 * ACTION_CALL needs the CALL_PHONE permission; the positive button dials content directly,
	 * with no dial screen in between.
	 */
	public void telephone(){
		this.init();
		
		LayoutInflater mInflater = LayoutInflater.from(context);
		View v=mInflater.inflate(R.layout.dialog_content, null);
		TextView tv=(TextView)v.findViewById(R.id.dialog_content);
		tv.setTextColor(textcolor);
		tv.setText(content);
		new AlertDialog.Builder(context).setCustomTitle(this.tv)
		.setMessage("您确定给 "+content+" 拨打电话吗？")  
		.setNegativeButton("取消", null)
		.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				Intent phoneIntent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + content));
				context.startActivity(phoneIntent);
			}
		}).show();
	}
}
