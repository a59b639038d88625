/*
 * Fills the BusinessCard search dropdown with contact names. The constructor inserts an extra
 * contact at index 0 with an empty uid and a fixed label. It inserts that contact into the
 * caller's list, so the list must accept add, and it grows by one each time an adapter is built on
 * it. Touching a row turns it gray with white text. Releasing it copies the name into
 * BusinessCard.searchfz and the uid into BusinessCard.uid, and hides BusinessCard.listview.
 */
package bellaro.fast.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bellaro.fast.fastyu.BusinessCard;
import bellaro.fast.fastyu.R;
import bellaro.fast.model.Contact;

import java.util.List;

public class AdapterBusinessCardSearch extends BaseAdapter {
	
	private  LayoutInflater mInflater;
	public List<Contact> list;
	public Context content = null;
	public int xml = R.layout.business_search_listview;
	
	public AdapterBusinessCardSearch(Context context, List<Contact> list){  
		this.mInflater = LayoutInflater.from(context); 
		this.list = list;
		this.content = context;
		
		// The added first entry carries an empty uid, which release copies to BusinessCard.uid
		// like any other uid.
		Contact contact = new Contact();
		contact.setUid("");
		contact.setUsername("全部");
		list.add(0, contact);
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
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(this.xml, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// String.valueOf turns a null username into the text "null" instead of throwing.
		holder.name.setText(String.valueOf(list.get(position).getUsername()));
		// The row id is the list position, which the release step uses to read the chosen contact.
		convertView.setId(position);
		

		convertView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The name view is looked up in the touched row on every event, because the
				// listener holds no holder.
				TextView name = (TextView)v.findViewById(R.id.name);
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundColor(content.getResources().getColor(R.color.gray));
					name.setTextColor(content.getResources().getColor(R.color.white));
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					BusinessCard.searchfz.setText(String.valueOf(list.get(v.getId()).getUsername()));
					v.setBackgroundColor(content.getResources().getColor(R.color.white));
					BusinessCard.listview.setVisibility(View.GONE);
					name.setTextColor(content.getResources().getColor(R.color.gray));
					BusinessCard.uid = String.valueOf(list.get(v.getId()).getUid());
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					v.setBackgroundColor(content.getResources().getColor(R.color.white));
					// Cancel, as when the dropdown scrolls, picks nothing: the filter stays and the
					// dropdown stays open.
					name.setTextColor(content.getResources().getColor(R.color.gray));
				}
				// Returning true for every action keeps up and cancel arriving here after the
				// down.
				return true;
			}
		});
		
		return convertView;
	}
	
}
