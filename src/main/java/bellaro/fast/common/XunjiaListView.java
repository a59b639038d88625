/*
 * Shows a list of maps in a ListView through a SimpleAdapter, binding each map's "date" and
 * "content" values to xunjia_date and xunjia_content in the xunjia_listview row layout. The
 * constructor only stores the references; the list appears after show() is called.
 */
package bellaro.fast.common;

import android.content.Context;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import bellaro.fast.fastyu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 聊天选择询价信息
 *
 */
public class XunjiaListView {
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	public Context content = null;
	public ListView listview = null;
	public SimpleAdapter simpleAdapter = null;
	
	public XunjiaListView(Context c, List<Map<String, Object>> list, ListView listview){
		content = c;
		this.list = list;
		this.listview = listview;
	}
	
	public void show(){
		// Each call builds a new adapter over the current list reference.
		simpleAdapter = new SimpleAdapter(content, list,
				R.layout.xunjia_listview, new String[]{"date", "content"}, 
				new int[]{R.id.xunjia_date, R.id.xunjia_content});
		listview.setAdapter(simpleAdapter);
	}
}
