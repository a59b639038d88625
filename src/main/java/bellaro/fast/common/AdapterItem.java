/*
 * Shows the contacts of one ContactItem as visitor rows, where a contact whose uid equals
 * Config.visitorLast is drawn as a more row. getView sets the logo, the new marker, an online
 * badge, the title and the formatted final time, and a shared touchid lets one row at a time be
 * pressed. On release of the held row, the listener closes VisitorList.visitor_mask and opens
 * nothing if the mask is showing. Otherwise the more row opens VisitorListDetail, and any other
 * contact is marked looked and opens SessionDetail. getCount treats a null item or contact list as
 * empty, while getItem and getView call through item without that check.
 */
package bellaro.fast.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.fastyu.R;
import bellaro.fast.fastyu.SessionDetail;
import bellaro.fast.fastyu.VisitorList;
import bellaro.fast.fastyu.VisitorListDetail;
import bellaro.fast.img.ImageLoader;
import bellaro.fast.model.Contact;
import bellaro.fast.model.ContactItem;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

import java.util.List;

public class AdapterItem extends BaseAdapter {
	
	
	
	private Activity activity = null;
	private  LayoutInflater mInflater = null;
	private ContactItem item;
	private boolean dateshow;
	private boolean isnewShow;
	
	private ImageLoader imageLoader = null;

	/**
	 * Position of the row currently pressed; -1 means no row is held.
	 */
	private int touchid = -1;
	
	public AdapterItem(Activity activity, ContactItem item,boolean dateshow,boolean isnewShow){
		this.activity = activity;
		this.mInflater = LayoutInflater.from(activity);
		this.item = item;
		this.dateshow = dateshow;
		// The loader is given sesslist_logo_online, the same drawable used for the default logo
		// URL below.
		this.imageLoader = new ImageLoader(activity,R.drawable.sesslist_logo_online);	
		this.isnewShow = isnewShow;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		// A null item or a null contact list counts as zero rows.
		if(null!=item&&null!=item.getContacts()){
			count = item.getContacts().size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return item.getContacts().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public final class ViewHolder {
		public ImageView logo;
		public TextView title;
		public TextView date;
		public TextView lastmsg;
		public TextView newnum;
		public TextView online;
		public TextView more;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final because the touch listener captures this list and indexes it with the row id.
		final   List<Contact>contacts = item.getContacts();
		ViewHolder holder = null;
		
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.visitorlist_listview, null);
			holder.logo = (ImageView) convertView.findViewById(R.id.visitor_show1);
			holder.newnum = (TextView) convertView.findViewById(R.id.visitor_show2);
			holder.title  = (TextView) convertView.findViewById(R.id.visitor_show3);
			holder.date   = (TextView) convertView.findViewById(R.id.visitor_show5);
			holder.online = (TextView) convertView.findViewById(R.id.online);
			holder.more = (TextView) convertView.findViewById(R.id.more);
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(contacts.get(position).getUid().equals(Config.visitorLast)){
			holder.more.setVisibility(View.VISIBLE);
			// A recycled row may still show a contact, and its logo may still be loading: the
			// "more" row shows only the more text.
			this.imageLoader.DisplayImage(null, holder.logo);
			holder.logo.setImageDrawable(null);
			holder.title.setText("");
			holder.date.setText("");
			holder.newnum.setVisibility(View.GONE);
			holder.online.setVisibility(View.GONE);
		}else{
			holder.more.setVisibility(View.GONE);
			// The new marker needs isnewShow and isContactNew both true; a contact with either
			// flag false hides it.
			if(isnewShow&&isContactNew(contacts.get(position))){
				holder.newnum.setVisibility(View.VISIBLE);
			}else{
				holder.newnum.setVisibility(View.GONE);
			}
			
			// default logo URL is shown with the bundled icon
			if("http://img1.company.example/201308/1375673203_9971.jpg".equals(contacts.get(position).getLogo())){
				holder.logo.setImageResource(R.drawable.sesslist_logo_online);
			}else{
				this.imageLoader.DisplayImage(contacts.get(position).getLogo(), holder.logo);		
			}
			
			int online ;
			//坐席自己
			if(contacts.get(position).getUid().equals(FastYuActionImpl.getServiceAction().getLoginUser().getGonghao())){
				online = Config.ONLINE_MOBILE;
			}else{
				online = contacts.get(position).getOnline();
			}
			
			// A value matching no case changes neither the background nor the visibility of the
			// badge.
			switch (online) {
			case Config.ONLINE_OFF://离线
				holder.online.setBackgroundResource(R.drawable.offline_bg);
				holder.online.setVisibility(View.VISIBLE);
				break;
			case Config.ONLINE_PC://在线
				holder.online.setVisibility(View.GONE);
				break;
			case Config.ONLINE_MOBILE://坐席手机
				holder.online.setBackgroundResource(R.drawable.online_phone);
				holder.online.setVisibility(View.VISIBLE);
				break;
			}
			
			holder.title.setText(this.getItemTitle(contacts.get(position)));
						
			holder.date.setText(FastYuUtil.formatTime(contacts.get(position).getFinalTime()));
			// The time text is always set; dateshow only controls whether it is visible.
			if(dateshow){
				holder.date.setVisibility(View.VISIBLE);
			}else{
				holder.date.setVisibility(View.GONE);
			}
		}
		
		convertView.setId(position);
		
		convertView.setOnTouchListener(new View.OnTouchListener(){ 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int index = v.getId();
				if(event.getAction() == MotionEvent.ACTION_UP){
					if(touchid != index){
						return false;
					}else{
						touchid = -1;
						v.setBackgroundResource(R.drawable.visitor_listview_bg);
						v.findViewById(R.id.visitor_logo_bg).setBackgroundResource(R.drawable.session_logobg1);
						// While the mask is visible, a release only closes it, so the first tap
						// after the mask opens never opens a screen.
						if(VisitorList.visitor_mask.getVisibility()==View.VISIBLE){
							VisitorList.visitor_mask.setVisibility(View.GONE);
						}else if(contacts.get(index).getUid().equals(Config.visitorLast)){
							Intent intent = new Intent();
							intent.setClass(activity, VisitorListDetail.class);
							Bundle bundle = new Bundle();
								bundle.putInt("itemid", contacts.get(index).getItemid());
								bundle.putInt("type", 100);
								intent.putExtras(bundle);
								activity.startActivity(intent);							
						}else{
							String receiveUid = contacts.get(index).getUid();
							String receiveLogo = contacts.get(index).getLogo();
							String sendUid = FastYuAndrdView.getAndView().getAction().getLoginUser().getGonghao();
							String sendLogo = FastYuAndrdView.getAndView().getAction().getLogo(null);
							String username = contacts.get(index).getUsername();
							// Releasing the agent's own row returns here, after restoring the look
							// but before marking anything or opening a session.
							if(receiveUid.equals(sendUid))
								return true;
							TextView newnum = (TextView) v.findViewById(R.id.visitor_show2);
							if(newnum != null)
								newnum.setVisibility(View.GONE);
							// Looked is set in the dao and on the in-memory contact, so
							// isContactNew returns false at the next bind.
							FastYuActionImpl.getServiceAction().getContactDao().setLooked(receiveUid,String.valueOf(contacts.get(index).getItemid()));
							contacts.get(index).setLooked(true);
							Intent intent = new Intent();
							intent.setClass(activity, SessionDetail.class);
							Bundle bundle = new Bundle();
							bundle.putString("receiveUid", receiveUid);
							bundle.putString("receiveLogo", receiveLogo);
							bundle.putString("sendUid", sendUid);
							bundle.putString("sendLogo", sendLogo);
							bundle.putString("username",username);
							bundle.putInt("online", contacts.get(index).getOnline());
							bundle.putInt("limit", 10);
							intent.putExtras(bundle);
							activity.startActivity(intent);
						}
					}
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					// A down while another row is held returns false, so only one row can be
					// claimed at a time.
					if(touchid != -1){
						return false;
					}else{
						touchid = index;
						v.findViewById(R.id.visitor_logo_bg).setBackgroundResource(R.drawable.session_logobga);
						v.setBackgroundResource(R.drawable.session_list_bga);	
					}
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					// Cancel clears the hold and restores both backgrounds without opening
					// anything.
					touchid = -1;
					v.setBackgroundResource(R.drawable.visitor_listview_bg);
					v.findViewById(R.id.visitor_logo_bg).setBackgroundResource(R.drawable.session_logobg1);				
				}
				
				return true;
			}
		});
	
		return convertView;
	}
	
	private String getItemTitle(Contact contact){
		// String concatenation turns a null username or address into the text "null".
		String title = contact.getUsername()+" "+contact.getAddress();
		return title;
	}
	private boolean isContactNew(Contact contact){
		// A contact is new only if not looked and younger than Config.visitorNewTime. For example,
		// with now 1000 and visitorNewTime 300, a final time of 900 gives 100 and counts as new,
		// while 600 gives 400 and does not.
		if(contact.isLooked()||FastYuUtil.getNowTime()-contact.getFinalTime()>=Config.visitorNewTime){
			return false;
		}else{
			return true;
		}
	}
}
