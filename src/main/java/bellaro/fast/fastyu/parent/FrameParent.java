package bellaro.fast.fastyu.parent;

import android.support.v4.app.Fragment;

import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.fastyu.BusinessCard;
import bellaro.fast.fastyu.RefreshView;
import bellaro.fast.fastyu.SessionList;
import bellaro.fast.fastyu.VisitorList;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

public class FrameParent extends Fragment{
	//UI
	protected RefreshView refresh;

	protected Config.Activity thisView;
	
	protected FastYuAndrdView fastView = null;
	
	/**
	 * Must run before the fragment pauses or resumes, because both callbacks use fastView and
	 * thisView. The casts throw ClassCastException if f is not the class that view names.
	 */
	protected void doInitFragment(Config.Activity view,Fragment f) {
		FastYuAndrdView.currentContext = f.getActivity();
		fastView = FastYuAndrdView.getAndView();
		fastView.setCurentActivity(view);
		thisView = view;
		if(view == Config.Activity.VisitorList){
			FastYuAndrdView.visitorList = (VisitorList)f;
		}else if(view == Config.Activity.Session){
			FastYuAndrdView.sessionList = (SessionList)f;
		}else if(view == Config.Activity.BusinessCard){
			FastYuAndrdView.bussinessCard = (BusinessCard)f;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(refresh != null)
			refresh.end();
		// While this fragment is paused, the shared view reports Other. onResume restores
		// thisView.
		fastView.setCurentActivity(Config.Activity.Other);
	}
	
	@Override
	public void onResume() {
		fastView.setCurentActivity(thisView);
		super.onResume();
		FastYuUtil.netToast(getActivity(), fastView);
	
	}
	
}
