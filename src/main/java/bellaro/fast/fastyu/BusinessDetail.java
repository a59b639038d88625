/*
 * Lists the business cards that the card DAO returns for the uid intent extra, with the username
 * extra shown as the header. The adapter receives the logged-in user's gonghao together with the
 * list. A SystemMenu binds the menu button and mask to the page layout, and the back button
 * returns through FastYuUtil.goBack.
 */
package bellaro.fast.fastyu;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bellaro.fast.common.AdapterBusinessCard;
import bellaro.fast.common.SystemMenu;
import bellaro.fast.fastyu.parent.FastyuContext;
import bellaro.fast.model.UserCard;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

import java.util.List;

public class BusinessDetail extends FastyuContext {
    public  Button  business_button = null ;
    public  ListView listview  =  null ;
    private Button    back     =     null ;
    private LinearLayout listdetailLayout = null;
    private TextView username = null ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {


		// Has to come before setContentView, because Android rejects window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 设置无标题
		super.onCreate(savedInstanceState);
	    doinit(Config.Activity.Other,this) ;

		setContentView(R.layout.business_detail);
		
		
		listview  = (ListView)    super.findViewById(R.id.visitor_detail_listview);
		business_button = (Button) this.findViewById(R.id.visitor_button);
		back   =    (Button)  this.findViewById(R.id.back);
		listdetailLayout = (LinearLayout) super.findViewById(R.id.listdetailLayout);
		username = (TextView) super.findViewById(R.id.userid);
		username.setText(this.getIntent().getStringExtra("username"));
		String uid = this.getIntent().getStringExtra("uid");
		// Cards are fetched directly on the UI thread before the adapter is built.
		List<UserCard> cardlist = fastView.getAction().getUserCardDao().getCardsMore(uid);
		AdapterBusinessCard adapter = new AdapterBusinessCard(this,cardlist,fastView.getAction().getLoginUser().getGonghao()) ;
		listview.setAdapter(adapter);
		LinearLayout business_mask = (LinearLayout) super.findViewById(R.id.visitor_mask) ;
		 // SystemMenu receives the mask, its trigger button and listdetailLayout; init is called
		 // right after construction to attach it.
		 SystemMenu sysmenu = new SystemMenu(this,business_mask,business_button,fastView,listdetailLayout) ; 
		 sysmenu.init();
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FastYuUtil.goBack() ;
			}
		});

	}
	
	
	
	
}
