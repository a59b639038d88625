/*
 * Renders consultant rows from maps keyed show2, show3 and show4, each row made full width and 98
 * pixels tall. show2 and show4 are parsed as integers to decide visibility. show2 is hidden when
 * below 1, and the offline marker is shown when show4 is below 1. The touch listener only swaps
 * the backgrounds of the row and its logo view; it opens nothing and consumes every event.
 * setSelectItem just stores the given index.
 */
package bellaro.fast.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bellaro.fast.fastyu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdapterConsultant extends BaseAdapter {
	
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private  LayoutInflater mInflater;
	public Context content = null;
	public int xml = R.layout.consultantlist_view;
	public int selectItem = -1;
	
	public AdapterConsultant(Context context, List<Map<String, Object>> list){
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		this.content = context;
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
		public TextView show1;
		public TextView show2;
        public TextView show3;
        public TextView show4;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(this.xml, null);
			holder.show2 = (TextView) convertView.findViewById(R.id.consult_show2);
			holder.show3 = (TextView) convertView.findViewById(R.id.consult_show3);
			holder.show4 = (TextView) convertView.findViewById(R.id.consult_offline);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// The value's toString must parse as an integer or parseInt throws NumberFormatException;
		// "0" hides show2, "3" shows it.
		if(Integer.parseInt(list.get(position).get("show2").toString())<1){
			holder.show2.setVisibility(View.GONE);
		}else{
			holder.show2.setVisibility(View.VISIBLE);
		}
			holder.show2.setText((String) list.get(position).get("show2"));
			holder.show3.setText((String) list.get(position).get("show3"));
			// The test is inverted against show2: "0" shows the offline marker and "1" hides it.
			if(Integer.parseInt(list.get(position).get("show4").toString())<1){
				holder.show4.setVisibility(View.VISIBLE);
			}else{
				holder.show4.setVisibility(View.GONE);
			}
			// LayoutParams sizes are in pixels, so the row is 98 pixels tall on every screen
			// density.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,98);
			convertView.setLayoutParams(lp);
		convertView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The logo background view is found in the touched row on every event, since the
				// listener keeps no holder.
				TextView tv = (TextView) v.findViewById(R.id.consult_logobg);
				// Up and cancel both restore the normal look, so a scroll that cancels the touch
				// does not leave a row highlighted.
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					v.setBackgroundResource(R.drawable.visitor_listview_bg2);
					tv.setBackgroundResource(R.drawable.session_logobg1);
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.session_list_bga);
					tv.setBackgroundResource(R.drawable.session_logobga);
				}
				// Consuming the down makes the matching up or cancel arrive here.
				return true;
			}
		});
		return convertView;
	}
	
	 public void setSelectItem(int selectItem) {
	        this.selectItem = selectItem;
	    }

}
