/*
 * Binds UserCard entries to business-card rows. A row whose name equals Config.bussinessLast shows
 * only a more text, and every other row shows phone, an intention label with company, and call and
 * save buttons. getView stores the row position as the id of the row view and of its call and save
 * views, and every listener reads that id back to find its entry in list. The touch listener
 * shares touchid across all rows so that one row at a time can be pressed. It also drives static
 * views on BusinessCard: the dropdown list, the keyboard and the mask.
 */
package bellaro.fast.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.fastyu.BusinessCard;
import bellaro.fast.fastyu.BusinessDetail;
import bellaro.fast.fastyu.IntentionShow;
import bellaro.fast.fastyu.R;
import bellaro.fast.model.UserCard;
import bellaro.fast.util.Config;

import java.util.List;

public class AdapterBusinessCard extends BaseAdapter {
	
	private  LayoutInflater mInflater;
	private List<UserCard> list;
	/**
	 * Holds the id of the row currently pressed. Ids are list positions from 0, so -1 marks that
	 * no row is held.
	 */
	private int touchid = -1;
	public Context content = null;
	public int xml = R.layout.business_card_listview;
	/**
	 * Set from the clicked entry by the call and save listeners just before use; the save dialog's
	 * confirm callback reads mphone and name only when it is pressed, not when the dialog opens.
	 */
	public String mphone = "";
	public String name = "";
	/**
	 * Compared on release with each entry's belong uid to choose whether IntentionShow opens the
	 * intentionShow or the intentionEdit view.
	 */
	public String gonghao = "";
	
	public AdapterBusinessCard(Context context, List<UserCard> list,String gonghao){  
		this.mInflater = LayoutInflater.from(context); 
		this.list = list;
		this.content = context;
		this.gonghao = gonghao;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}
	
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	public final class ViewHolder {
		public TextView name;
		public TextView mphone;
		public TextView yixiang;
		public TextView telephone;
		public TextView savephone;
		public TextView more;
		public LinearLayout layout1;
		public LinearLayout layout2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		// Views are looked up once per inflated row and cached in the tag, so recycled rows skip
		// findViewById.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(this.xml, null);
			holder.name = (TextView) convertView.findViewById(R.id.business_name);
			holder.mphone = (TextView) convertView.findViewById(R.id.business_mphone);
			holder.yixiang = (TextView) convertView.findViewById(R.id.business_yixiang);
			holder.savephone = (TextView) convertView.findViewById(R.id.savephone);
			holder.telephone = (TextView) convertView.findViewById(R.id.telephone);
			holder.layout1 = (LinearLayout) convertView.findViewById(R.id.layout1);
			holder.more = (TextView) convertView.findViewById(R.id.more);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// getName must not be null: its equals call on the next line would throw a
		// NullPointerException.
		holder.name.setText(list.get(position).getName());
		
		// A recycled row may come from the other kind, so each kind hides the other's views.
		if(list.get(position).getName().equals(Config.bussinessLast)){
			holder.more.setVisibility(View.VISIBLE);
			holder.layout1.setVisibility(View.GONE);
		}else{
			holder.more.setVisibility(View.GONE);
			holder.layout1.setVisibility(View.VISIBLE);
			holder.mphone.setText(list.get(position).getMphone());
			// Opinion sign picks the label: positive takes Config.yixiang[0], zero takes [1],
			// negative takes [2], so -3 gives Config.yixiang[2].
			int opinion = list.get(position).getYixiang();
			String yixiang;
			if(opinion > 0){
				yixiang = Config.yixiang[0];
			}else if(opinion == 0){
				yixiang = Config.yixiang[1];
			}else{
				yixiang = Config.yixiang[2];
			}
			
			// A company is appended after two spaces, giving label + "  " + company; a null
			// company leaves the label alone.
			if(list.get(position).getCompany() != null){
				yixiang = yixiang + "  " + list.get(position).getCompany();
			}
			holder.yixiang.setText(yixiang);
			// The call and save listeners read these ids back as list positions.
			holder.telephone.setId(position);
			holder.savephone.setId(position);
		}
		
		// onTouch reads this id as the entry index, so it must be reset on every bind of a
		// recycled row.
		convertView.setId(position);
		
		// Listeners are set again on each bind but capture no position, since they read the view
		// id, so they always follow the current binding.
		holder.telephone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mphone = list.get(v.getId()).getMphone();
				DialogView dialog = new DialogView(content,"拨打号码",mphone);
				dialog.telephone();
			}
		});
		
		holder.savephone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Both values sit in adapter fields until confirm, so a click on another row
				// before confirming changes what SavaPhone receives.
				mphone = list.get(v.getId()).getMphone();
				name = list.get(v.getId()).getName();
				DialogView dialog = new DialogView(content,"保存号码");
				TextView txview = dialog.init();
				new AlertDialog.Builder(content).setCustomTitle(txview).setMessage("是否保存号码到通讯录？").setNegativeButton("取消",null).setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface p1, int p2) {
						 new SavaPhone(content,name,mphone);
					}
				}).show();
			} 
		});
		
		// Pressed state lives in touchid rather than per row, which lets a down on one row block
		// presses on all others until that row gets up or cancel.
		convertView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int index = v.getId();
				if(event.getAction() == MotionEvent.ACTION_UP){
					// An up on a row other than the held one returns false and is ignored, leaving
					// touchid as it was.
					if(touchid != index){
						return false;
					}else{
						touchid = -1;
						v.setBackgroundResource(R.drawable.visitor_listview_bg);
						BusinessCard.business_mask.setVisibility(View.GONE);
						// The more row opens BusinessDetail, passing the entry's company as
						// username.
						if(list.get(index).getName().equals(Config.bussinessLast)){
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("uid", list.get(index).getUserid());
							bundle.putString("username", list.get(index).getCompany());
							intent.putExtras(bundle);
							intent.setClass(content, BusinessDetail.class);
							content.startActivity(intent);
						}
						// Not exclusive with the branch above: any row whose referrer uid is a
						// known contact in the contact dao also opens IntentionShow.
						if(list.get(index).getReferuid() != null
								&& FastYuAndrdView.getAndView().getAction().getContactDao().getByUid(list.get(index).getReferuid()) != null){
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("cardid", String.valueOf(list.get(index).getCardid()));
							bundle.putString("receiveUid", list.get(index).getReferuid());
							Log.e("carid","=========" + list.get(index).getCardid() + "==========");
							if(gonghao.equals(list.get(index).getBelongUid())){
								bundle.putString("contentView", "intentionShow");
							}else{
								bundle.putString("contentView", "intentionEdit");	
							}
							intent.putExtras(bundle);
							intent.setClass(content, IntentionShow.class);
							content.startActivity(intent);
						}
					}
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					// A down while another row is held returns false, so a second finger cannot
					// claim a row.
					if(touchid != -1){
						return false;
					}else{
						touchid = index;
						v.setBackgroundResource(R.drawable.session_list_bga);
						// Claiming a row also hides the keyboard for BusinessCard.editText and
						// closes the BusinessCard dropdown list.
						BusinessCard.imm.hideSoftInputFromWindow(BusinessCard.editText.getWindowToken(), 0);
						BusinessCard.listview.setVisibility(View.GONE);
					}
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					// Cancel releases the hold and restores the look without opening anything.
					touchid = -1;
					v.setBackgroundResource(R.drawable.visitor_listview_bg);
					BusinessCard.business_mask.setVisibility(View.GONE);
				}
				// Consuming the event keeps the later up and cancel coming to this listener.
				return true;
			}
		});
		return convertView;
	}

	public List<UserCard> getList() {
		return list;
	}

	/**
	 * Views keep positions in the old list as ids, so notifyDataSetChanged must follow before any
	 * further touch.
	 */
	public void setList(List<UserCard> list) {
		this.list = list;
	}
	
}
