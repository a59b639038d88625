/*
 * Fills a ListView with file entries. Each fileinfo row becomes a map holding an icon, a name and
 * a url, and a SimpleAdapter binds these maps to the sessdetail_listview_file layout.
 */
package bellaro.fast.common;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import bellaro.fast.fastyu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionDetailListViewFile {

	public List<Map<String, Object>> listfile=new ArrayList<Map<String, Object>>();

	public ListView listview=null;

	public SimpleAdapter simpleFile=null;
	
	/**
	 * fileinfo[x][0] picks an icon from indexes 0 to 3.
	 */
	public int[] filetype = new int[]{ R.drawable.sessdetail_filetype1,R.drawable.sessdetail_filetype2,
			R.drawable.sessdetail_filetype3,R.drawable.sessdetail_filetype4};
	
	public Context context=null;
	
	/**
	 * Each row has the form {type index, file name, url}. The type index must parse to a number
	 * from 0 to 3, or Show() throws.
	 */
	public String[][] fileinfo=null;

	private class ItemClickAct implements AdapterView.OnItemClickListener{
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

		}
	}
	
	public SessionDetailListViewFile(Context c,ListView lv,String[][] fileinfo){
		this.context=c;
		this.listview=lv;
		this.fileinfo=fileinfo;
	}

	/**
	 * listfile is never cleared, so calling Show() again appends the same files a second time.
	 */
	public void  Show (){
		for(int x=0;x<fileinfo.length;x++){
			Map<String, Object> map=new HashMap<String, Object>();
			map.put("title", fileinfo[x][1]);
			map.put("image", filetype[Integer.parseInt(fileinfo[x][0])]);
			map.put("url", fileinfo[x][2]);
			listfile.add(map);
		}
		// The keys image, title and url bind in order to the icon, name and url views;
		// SimpleAdapter sets the int value as an image resource.
		simpleFile=new SimpleAdapter(context, listfile, R.layout.sessdetail_listview_file, 
				new String[]{"image","title","url"},
				new int[]{R.id.sessdetail_file_image,R.id.sessdetail_file_name,R.id.sessdetail_file_url});
		listview.setAdapter(simpleFile);
		listview.setOnItemClickListener(new ItemClickAct());	
	}
	
}
