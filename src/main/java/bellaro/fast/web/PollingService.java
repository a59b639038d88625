/*
 * An Android Service that, on each start request, logs the start id and asks the WebManage from
 * FastYuActionImpl to run its polling. It also keeps a static reference to the running instance
 * and a process-wide logged-in User, which it loads lazily from the user DAO.
 */
package bellaro.fast.web;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.model.User;
import bellaro.fast.util.FastYuUtil;

import java.util.List;

public class PollingService extends Service{
	private static PollingService pollingService;
	public static User loginUser;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void	 onStart(Intent intent, int startId) {
		FastYuUtil.writeLog("pollingService", String.valueOf(startId), "poll");
		WebManage webMangage=FastYuActionImpl.getServiceAction().getWebManage();
		webMangage.dealThePolling();
	}
	@Override
	public void onCreate(){
		Log.e("PollingService","onCreate");
		super.onCreate();
		// get() returns null until the system has created the service.
		pollingService=this;
	}
	public static PollingService get(){
		return pollingService;
	}
	public static User getLoginUser(){
		// On first access, caches the first user from the DAO, or an empty User when the list is
		// empty; later calls return that same cached object.
		if(PollingService.loginUser==null){
			List<User> list=FastYuActionImpl.getServiceAction().getUserDao().getList();
			if(list.size()>0){
				PollingService.loginUser=list.get(0);
			}else{
				PollingService.loginUser=new User();
			}
		}
		return PollingService.loginUser;
	}
	public static void setLoginUser(User user){
		// Copies fields into the existing object instead of replacing the reference, so objects
		// obtained earlier from getLoginUser see the new values; user must be non-null.
		if(PollingService.loginUser==null){
			PollingService.loginUser=new User();
		}
		PollingService.loginUser.setDefaultLogin(user.getDefaultLogin());
		PollingService.loginUser.setFangBother(user.getFangBother());
		PollingService.loginUser.setLogo(user.getLogo());
		PollingService.loginUser.setUserid(user.getUserid());
		PollingService.loginUser.setPassword(user.getPassword());
		PollingService.loginUser.setVisitSound(user.getVisitSound());
		PollingService.loginUser.setVisitShake(user.getVisitShake());
		
		PollingService.loginUser.setMsgShake(user.getMsgShake());
		PollingService.loginUser.setMsgSound(user.getMsgSound());
		
		PollingService.loginUser.setNickname(user.getNickname());
		PollingService.loginUser.setLastSsid(user.getLastSsid());
		PollingService.loginUser.setGonghao(user.getGonghao());
		PollingService.loginUser.setDataV(user.getDataV());
		PollingService.loginUser.setMain(user.isMain());
	}
	@Override
	public void onDestroy() {		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
}
