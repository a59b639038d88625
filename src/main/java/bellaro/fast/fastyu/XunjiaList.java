/*
 * Fills a list screen with rows built from a fixed table of date and content strings. Each row
 * becomes a map with "date" and "content" keys, and XunjiaListView binds the rows to the ListView
 * and shows them.
 */
package bellaro.fast.fastyu;

import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import bellaro.fast.common.XunjiaListView;
import bellaro.fast.fastyu.parent.FastyuContext;
import bellaro.fast.util.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XunjiaList extends FastyuContext {
	ListView listview = null;
	/**
	 * Public, and filled only in onCreate; each element is one row map.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.xunjialist);

		listview = (ListView) super.findViewById(R.id.xunjia_listview);
		doinit(Config.Activity.Other, this);
		String[][] data = { { "12月5号 15:05", "这就造成了它要" }, { "12月5号 15:06", "这就造成了它要不断的刷新条目来显示内容6它要不断的刷新条目来显示内容6它要不断的刷新条目来显示内容6它要不断的刷新条目来显示内容6它要不断的刷新条目来显示内容6" },
				{ "12月5号 15:06", "这就造成了它要不断的刷新条目来显示内容6" }, { "12月5号 15:06", "这就造成了它要不断的刷新条目来显示内容6" }, { "12月5号 15:06", "这就造成了它要不断的刷新条目来显示内容6" }, { "12月5号 15:06", "这就造成了它要不断的刷新条目来显示内容6" } };
		// Each inner array is a pair: index 0 goes under "date" and index 1 under "content".
		for (int x = 0; x < data.length; x++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("date", data[x][0]);
			map.put("content", data[x][1]);
			list.add(map);
		}
		XunjiaListView listContent = new XunjiaListView(this, list, listview);
		listContent.show();
	}
}
