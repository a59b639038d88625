/*
 * Fragment listing business cards grouped by contact: each contact that has cards gets a header
 * row followed by its own ListView. Tapping a header collapses every list and expands that one, or
 * collapses it if it is already open. onStart removes the old rows and calls init, which loads the
 * team contacts, keeps only the user's own entry for non-main users, fills the search dropdown and
 * shows cards from getCard("0"). The switch flips forever between 0 and 1 and reloads through
 * getCard. The search button reloads through getSearchList for uid and the typed text.
 */
package bellaro.fast.fastyu;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import bellaro.fast.common.AdapterBusinessCard;
import bellaro.fast.common.AdapterBusinessCardSearch;
import bellaro.fast.fastyu.parent.FrameParent;
import bellaro.fast.model.Contact;
import bellaro.fast.model.UserCard;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

import java.util.ArrayList;
import java.util.List;

public class BusinessCard extends FrameParent {
	
	public LinearLayout layout = null;
	
	private Button business_button;
	
	/**
	 * Parallel to layoutViews: entry i of each list is one contact's list and header, and that
	 * header's view id is i.
	 */
	private List<ListView> listViews;
	
	private List<View> layoutViews;

	private ScrollView scrollView = null;
	
	/**
	 * Static fields are reassigned in every onCreateView, so they refer to the latest view of this
	 * fragment.
	 */
	public static LinearLayout business_mask;
	
	private TextView searchAct = null ;
	
	public static ListView listview =null ;
	
	public static TextView searchfz =null ;
	
	/**
	 * Set by init to the uid of the contact whose gonghao matches the logged-in user; search turns
	 * null into "".
	 */
	public static String uid = null;
	
	private List<Contact> userlist = null;
	
	public static EditText editText = null;
	
	public static InputMethodManager imm = null;
	
    /**
     * Holds 0 or 1, passed as a string to getCard; each value has its own label and switch image.
     */
    public int forever = 0;
    
    private TextView foreverId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Collapses every list and resets every arrow; the header click calls it before expanding one
	 * list.
	 */
	public void initView(){
		for(ListView listView : listViews){
			listView.setVisibility(View.GONE);
		}
		for(View layout : layoutViews){
			TextView right = (TextView)layout.findViewById(R.id.downup);
			right.setBackgroundResource(R.drawable.mp_dwon);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		doInitFragment(Config.Activity.BusinessCard,this);
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.mp_list,null);
		
		layout = (LinearLayout)view.findViewById(R.id.business_scrollview);
		
		business_button = (Button)view.findViewById(R.id.business_button);
		
		business_mask = (LinearLayout)view.findViewById(R.id.business_mask);
		
		scrollView = (ScrollView)view.findViewById(R.id.scrollView);
		
		listview = (ListView)view.findViewById(R.id.listview);
		
		searchfz = (TextView)view.findViewById(R.id.searchfz);
		
		editText = (EditText)view.findViewById(R.id.editText);
		
		foreverId = (TextView)view.findViewById(R.id.foreverId);
		
		editText.setText("");
		
		searchAct = (TextView)view.findViewById(R.id.searchAct);
		
		// Fresh lists per created view; onStart clears them, so onCreateView must have run before
		// onStart.
		listViews = new ArrayList<ListView>();
		
		layoutViews = new ArrayList<View>();
		
		imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		business_button.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Toggles on touch down. The old rows are removed first because showCards only
				// appends.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
				  if(forever == 0){
					  forever = 1;
					  BusinessCard.this.foreverId.setText("永久");
					  v.setBackgroundResource(R.drawable.setting_open);
				  } else{
					  forever = 0;
					  BusinessCard.this.foreverId.setText("临时");
					  v.setBackgroundResource(R.drawable.setting_close);
				  }
					
					for (int i = 0; i < listViews.size(); i++) {
						BusinessCard.this.layout.removeView(listViews.get(i));
					}

					for (int i = 0; i < layoutViews.size(); i++) {
						BusinessCard.this.layout.removeView(layoutViews.get(i));
					}

					listViews.clear();

					layoutViews.clear();

					// userlist here is the filtered list that init stored.
					showCards(BusinessCard.this.fastView.getAction().getCard(String.valueOf(forever)),userlist);
					
				}
				return false;
			}
		});
		
		searchAct.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(BusinessCard.uid == null){
						BusinessCard.uid = "";
					}
					for (int i = 0; i < listViews.size(); i++) {
						BusinessCard.this.layout.removeView(listViews.get(i));
					}

					for (int i = 0; i < layoutViews.size(); i++) {
						BusinessCard.this.layout.removeView(layoutViews.get(i));
					}

					listViews.clear();

					layoutViews.clear();
					
					// Results are grouped under the same contacts as the normal view.
					List<UserCard> cardlist = BusinessCard.this.fastView.getAction().getUserCardDao().getSearchList(uid,String.valueOf(editText.getText()));
					
					showCards(cardlist,userlist);
					
					// Hides the keyboard, then after 200 ms makes the field focusable again and
					// requests focus.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					Handler handler = new Handler();
	                handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							editText.setFocusable(true);
			        		editText.setFocusableInTouchMode(true);
			        		editText.requestFocus();
						}
	                }, 200);
	        		
				}
				return false;
			}
		});
		
		searchfz.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					// A visible list is hidden. Otherwise it is shown, unless refresh exists with
					// state above 0.
					if(listview.getVisibility() == View.VISIBLE){
						listview.setVisibility(View.GONE);
					} else if(BusinessCard.this.refresh != null && BusinessCard.this.refresh.state > 0){
						listview.setVisibility(View.GONE);
					}else{
						listview.setVisibility(View.VISIBLE);
					}
				}
				return false;
			}
		});
		
		// The refresh view is created once per fragment instance, and only on Honeycomb or later.
		if(refresh == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			refresh = new RefreshView(getActivity(),scrollView);
			refresh.init(0);
		}
		
		return view;
	}
	
	private void init(){
		
		userlist = fastView.getAction().getContactDao().getListByItem(fastView.getAction().getContactItemDao().getItemId(Config.S_ourTeam, fastView.getAction().getLoginUser().getUserid()).intValue());
		
		List<Contact> userlist_tmp = new ArrayList<Contact>();
		
		// A non-main user keeps only the contact whose uid equals their own gonghao; a main user
		// keeps every contact.
		for(int i = 0 ;i < userlist.size(); i++){
			if(!fastView.getAction().getLoginUser().isMain()){
			  if(fastView.getAction().getLoginUser().getGonghao().equals(userlist.get(i).getUid())){
				userlist_tmp.add(userlist.get(i));
				this.searchfz.setText(userlist.get(i).getUsername());
			  }
			} else {
				userlist_tmp.add(userlist.get(i));
			}
			// This compares numerically, so "007" matches "7" here although equals above would
			// not; a non-numeric value throws NumberFormatException.
			if(Integer.parseInt(fastView.getAction().getLoginUser().getGonghao()) == Integer.parseInt(userlist.get(i).getUid())){
				 this.searchfz.setText(userlist.get(i).getUsername());
				 uid = userlist.get(i).getUid();
			}
		}
		
		// The switch and the search show the cards of these contacts too.
		userlist = userlist_tmp;
		
		AdapterBusinessCardSearch adapter = new AdapterBusinessCardSearch(getActivity(), userlist_tmp);
		
		listview.setAdapter(adapter);
		
		// The first load always uses "0", whatever forever holds.
		showCards(this.fastView.getAction().getCard("0"),userlist_tmp);
		
	}
	
	
	/**
	 * Stored as the header's tag, holding its title and arrow views.
	 */
	private class TextViewTag{
		
		public TextView title;
		
		public TextView downup;
		
	}
	
	private void showCards(List<UserCard> cardlist,List<Contact> userlist){
		
		// Advances only for contacts that have cards, so header ids stay dense and match positions
		// in listViews. Example: A has 2 cards, B none and C 1; A gets id 0, and C reuses 1 after
		// B was skipped.
		int user_index = 0 ;
		
		for(Contact user : userlist){

			ListView listView = new ListView(getActivity());

			View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.visitor_top, null);
			
			TextViewTag tag = new TextViewTag();
			
			tag.title = (TextView)layoutView.findViewById(R.id.title);
			
			tag.downup = (TextView)layoutView.findViewById(R.id.downup);
			
			layoutView.setTag(tag);
			
			tag.title.setText(user.getUsername());
			
			tag.downup.setBackgroundResource(R.drawable.mp_dwon);
			
			layoutView.setId(user_index);
			
			List<UserCard> userCardList = new ArrayList<UserCard>();

			// Cards are matched to a contact by belongUid.
			for (UserCard card : cardlist) {
				if (user.getUid().equals(card.getBelongUid())) {
					userCardList.add(card);
				}
			}

			layoutView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The header id is the index into listViews.
					int id = v.getId();
					TextView right = (TextView) v.findViewById(R.id.downup);
					if (listViews.get(id).getVisibility() == View.GONE) {
						initView();
						listViews.get(id).setVisibility(View.VISIBLE);
						right.setBackgroundResource(R.drawable.mp_up);
					} else {
						listViews.get(id).setVisibility(View.GONE);
						right.setBackgroundResource(R.drawable.mp_dwon);
					}
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			});

			// Above 25 cards an extra entry named Config.bussinessLast is appended, with the
			// contact's uid and name.
			if (userCardList.size() > 25) {
				UserCard card = new UserCard();
				card.setName(Config.bussinessLast);
				card.setUserid(user.getUid());
				card.setCompany(user.getUsername());
				userCardList.add(card);
			}

			AdapterBusinessCard adapter = new AdapterBusinessCard(getActivity(),userCardList,fastView.getAction().getLoginUser().getGonghao());

			listView.setAdapter(adapter);

			FastYuUtil.setListViewHeight(listView);

			// Contacts without cards get neither header nor list and do not use up an index.
			if(userCardList.size() > 0){
				layout.addView(layoutView);

				layout.addView(listView);

				listViews.add(listView);

				layoutViews.add(layoutView);

				user_index += 1;
			}
		}
	}
	
	/**
	 * Updates the first card with the same referuid and userid in any list, copies four fields,
	 * refreshes that adapter and stops. Nothing happens when no card matches or no view exists
	 * yet.
	 */
	public void alterCardItem(UserCard card){
		if(listViews != null){
			for(ListView listView : listViews){
				AdapterBusinessCard adapter = (AdapterBusinessCard)listView.getAdapter();
				for(UserCard card_temp : adapter.getList()){
					if(card_temp.getReferuid().equals(card.getReferuid()) && card_temp.getUserid().equals(card.getUserid())){
						card_temp.setCompany(card.getCompany());
						card_temp.setName(card.getName());
						card_temp.setMphone(card.getMphone());
						card_temp.setYixiang(card.getYixiang());
						postChange(adapter);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Posts through the scroll view's message queue, so notifyDataSetChanged runs on the UI
	 * thread.
	 */
	private void postChange(final BaseAdapter adapter){
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Runs each time the fragment starts, rebuilding the rows so earlier ones are not duplicated.
	 */
	@Override
	public void onStart() {
		super.onStart();
		for (int i = 0; i < listViews.size(); i++) {
			layout.removeView(listViews.get(i));
		}
		for (int i = 0; i < layoutViews.size(); i++) {
			layout.removeView(layoutViews.get(i));
		}
		listViews.clear();
		layoutViews.clear();
		init();
	}
}
