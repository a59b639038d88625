/*
 * Base activity that links a screen to shared FastYuAndrdView state. doinit stores the context and
 * screen tag, marks that screen current, and keeps typed references for the session-detail and
 * settings screens. onResume marks the screen current again, then calls FastYuUtil.netToast.
 */
package bellaro.fast.fastyu.parent;

import android.app.Activity;

import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.fastyu.SessionDetail;
import bellaro.fast.fastyu.SystemSet;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

public class FastyuContext extends Activity{
	
	protected FastYuAndrdView fastView = null;
	
	protected Config.Activity nowAct = null;

	public void doinit(Config.Activity act, Activity context){
		FastYuAndrdView.currentContext = context;
		 
		fastView = FastYuAndrdView.getAndView();
		nowAct = act;
		fastView.setCurentActivity(act);
		if(act == Config.Activity.SessionDetail){
			FastYuAndrdView.sessionDetail = (SessionDetail)context;
		}else if(act == Config.Activity.setView){
			FastYuAndrdView.setView = (SystemSet)context;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// nowAct stays null until doinit runs, so before then no screen is marked current here.
		if(nowAct != null){
			fastView.setCurentActivity(nowAct);
		}
		super.onResume();
		FastYuUtil.netToast(this, fastView);
	}
	
	
	
}
