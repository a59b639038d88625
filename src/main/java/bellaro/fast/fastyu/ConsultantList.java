/*
 * Shows consultants from a fixed four-row table, not from any data source. Each row becomes a map
 * with keys show2 to show4, which AdapterConsultant renders. A SystemMenu binds the menu button
 * and mask around conLayout, and item clicks only write a log line.
 */
package bellaro.fast.fastyu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import bellaro.fast.common.AdapterConsultant;
import bellaro.fast.common.SystemMenu;
import bellaro.fast.fastyu.parent.FastyuContext;
import bellaro.fast.util.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsultantList extends FastyuContext {
	public  ListView listview   = null ;
	public  LinearLayout bottomly = null ;
	private LinearLayout conLayout = null ;

	
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		// Has to come before setContentView, because Android rejects window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 设置无标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consultantlist);
		doinit(Config.Activity.Other, this);
		 
		listview  = (ListView)     super.findViewById(R.id.session_listview);
		conLayout = (LinearLayout) super.findViewById(R.id.conLayout);
		
		
				
		// Each row has four columns. Column 0 is never read; columns 1, 2 and 3 become show2,
		// show3 and show4.
		String[][] res = new String[][] {
											  {"1","1","测试用户","0"},
									    	  {"2","0","测试用户2","0"},
									    	  {"2","1","测试用户2","1"},
									    	  {"2","1","测试用户2","1"}
									   };
	    // Every row gets a new HashMap, so the two identical last rows still appear as separate
	    // list items.
	    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < res.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("show2", res[i][1]);
			map.put("show3", res[i][2]);
			map.put("show4", res[i][3]);
			list.add(map);
		}

		AdapterConsultant adapter = new AdapterConsultant(this,list) ;
		listview.setAdapter(adapter);
		
		 listview.setOnItemClickListener(new OnItemClickListenerImpl());
		 bottomly = (LinearLayout) super.findViewById(R.id.session_bottomid);
		 
		 Button sessionlist_button = (Button) this.findViewById(R.id.sessionlist_button);
		 LinearLayout sessionlist_mask = (LinearLayout) super.findViewById(R.id.sessionlist_mask) ;
		 SystemMenu sysmenu = new SystemMenu(this,sessionlist_mask,sessionlist_button,fastView,conLayout) ; 
		 sysmenu.init();
		 
	}

	/**
	 * Handles list item taps by logging a fixed tag and message; position and id are ignored.
	 */
	private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		     Log.e("test","test3") ;
		}
	}

	
}
