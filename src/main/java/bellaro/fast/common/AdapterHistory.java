/*
 * Feeds a list view from a ContactLooking's page list, reading each row's text from the "url" and
 * "date" keys of its map. getView inflates a row only when the list has none to recycle, and keeps
 * the row's two text views in a ViewHolder set as its tag, so later binds skip the lookups.
 */
package bellaro.fast.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bellaro.fast.fastyu.R;
import bellaro.fast.model.ContactLooking;

import java.util.List;
import java.util.Map;

/**
 * Lists the pages the visitor has looked at, one row per entry of getUrls() with its url and
 * date.
 */
public class AdapterHistory extends BaseAdapter {
	
	private LayoutInflater mInflater = null;
	private List<Map<String, String>> urls = null;
	
	public AdapterHistory(Activity activity, ContactLooking contactLooking){
		this.mInflater = LayoutInflater.from(activity);
		// The adapter reads straight from the list getUrls returns, which is never null, so
		// getCount and getItem need no null check.
		this.urls = contactLooking.getUrls();
	}
	
	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public final class ViewHolder {
		public TextView url;
		public TextView date;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.historyrecord_listview, null);
			holder.url = (TextView) convertView.findViewById(R.id.history_url);
			holder.date = (TextView) convertView.findViewById(R.id.history_date);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.url.setText(urls.get(position).get("url"));
		holder.date.setText(urls.get(position).get("date"));
		return convertView;
	}
}
