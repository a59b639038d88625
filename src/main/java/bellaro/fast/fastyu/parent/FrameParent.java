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

	protected Config.Activity nowAct;
	
	protected FastYuAndrdView fastView = null;
	
	/**
	 * Must run before the fragment pauses or resumes, because both callbacks use fastView and
	 * nowAct. The casts throw ClassCastException if fragment is not the class that act names.
	 */
	protected void doInitFragment(Config.Activity act,Fragment fragment) {
		FastYuAndrdView.currentContext = fragment.getActivity();
		fastView = FastYuAndrdView.getAndView();
		fastView.setCurentActivity(act);
		nowAct = act;
		if(act == Config.Activity.VisitorList){
			FastYuAndrdView.visitorList = (VisitorList)fragment;
		}else if(act == Config.Activity.Session){
			FastYuAndrdView.sessionList = (SessionList)fragment;
		}else if(act == Config.Activity.BusinessCard){
			FastYuAndrdView.bussinessCard = (BusinessCard)fragment;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(refresh != null)
			refresh.end();
		// While this fragment is paused, the shared view reports Other. onResume restores
		// nowAct.
		fastView.setCurentActivity(Config.Activity.Other);
	}
	
	@Override
	public void onResume() {
		fastView.setCurentActivity(nowAct);
		super.onResume();
		FastYuUtil.netToast(getActivity(), fastView);
	
	}
	
}
