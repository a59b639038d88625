package bellaro.fast.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

/**
 * Opens a downloaded file in whichever installed application handles its type.
 */
public class OpenFile {
	
	/**
	 * The type comes from the extension after the last dot, so "报价单.PDF" opens as
	 * application/pdf. A file of unknown type is offered to every application.
	 */
	public static void open(String path, Context context){
		String type = null;
		int dot = path.lastIndexOf('.');
		if(dot >= 0){
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
		}
		if(type == null){
			type = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), type);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast tiast = Toast.makeText(context, "没有可以打开该文件的程序！", Toast.LENGTH_SHORT);
			tiast.setGravity(Gravity.CENTER, 0, 0);
			tiast.show();
		}
	}
}
