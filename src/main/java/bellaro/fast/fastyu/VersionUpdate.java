/*
 * The constructor only stores the activity and the check's JSON. Each init call builds and shows a
 * fresh dialog with a DialogView title and white body text, the version on the first line and the
 * notes below it. optString turns a missing key into an empty string, and the negative button,
 * having no listener, only closes the dialog.
 */
package bellaro.fast.fastyu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import bellaro.fast.common.DialogView;

import org.json.JSONObject;

/**
 * Tells of the new version returned by the update check ("ver", "url" and "info"). Confirming
 * opens the download url in the browser.
 */
public class VersionUpdate {
	
	private Activity activity = null;
	private JSONObject verInfo = null;
	
	public VersionUpdate(Activity activity, JSONObject verInfo){
		this.activity = activity;
		this.verInfo = verInfo;
	}
	
	public void init(){
		TextView titleview = new DialogView(activity, "版本更新").init();
		View dview = LayoutInflater.from(activity).inflate(R.layout.dialog_content, null);
		TextView content = (TextView) dview.findViewById(R.id.dialog_content);
		content.setTextColor(activity.getResources().getColor(R.color.white));
		content.setText("发现新版本 " + verInfo.optString("ver") + "\n" + verInfo.optString("info"));
		new AlertDialog.Builder(activity)
		.setCustomTitle(titleview)
		.setView(dview)
		.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The url is read when the button is tapped, not when the dialog is built.
				intent.setData(Uri.parse(verInfo.optString("url")));
				activity.startActivity(intent);
			}
		}).setNegativeButton("以后再说", null).show();
	}
}
