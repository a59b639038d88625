package bellaro.fast.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import bellaro.fast.web.PollingService;

/**
 * Starts a service over and over through a repeating alarm. Callers pass the screen they have,
 * which is null when only the polling service runs; the service's context serves then.
 */
public class PollingUtils {
	
	/**
	 * Starts cls with the action now and then every seconds. Calling it again with the same class
	 * and action replaces the earlier alarm, so the new interval takes over.
	 */
	public static void startPollingService(Context context, int seconds, Class<?> cls, String action){
		if (context == null) context = PollingService.get();
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
				seconds * 1000, pendingIntent);
	}
	
	/**
	 * The intent must match the one the alarm was set with, so the same class and action are
	 * given.
	 */
	public static void stopPollingService(Context context, Class<?> cls, String action){
		if (context == null) context = PollingService.get();
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		manager.cancel(pendingIntent);
	}
}
