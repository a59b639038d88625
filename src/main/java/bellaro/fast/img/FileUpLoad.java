/*
 * Lets the user pick an image with the system chooser and preview it. uploadImage starts a
 * GET_CONTENT request with code 100. onActivityResult handles that code only while external
 * storage is mounted: it shows the preview area, toasts the file size in KB and decodes the chosen
 * stream into uploadImage. The view fields are not assigned here, so a subclass has to set them
 * before a result arrives.
 */
package bellaro.fast.img;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bellaro.fast.util.FastYuUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUpLoad extends Activity {

	 protected ImageView uploadImage = null;
	 protected LinearLayout yulan = null;
	 protected Button localImage = null;
	 protected Button achieve = null;
	 protected TextView fileSize = null;
	 
	public void uploadImage() {
		Intent intent = new Intent();
		// 设置选择的类型
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// 100 是 uploadImage() 中 startActivityForResult 使用的请求码
			if (requestCode == 100 && data != null) {
			    yulan.setVisibility(View.VISIBLE);
				Uri uri = data.getData();
				ContentResolver cr = getContentResolver();
				File file = new File(FastYuUtil.getFilePath(uri, this));
				// file.length()/1024 is integer division, so 2,500,000 bytes shows as 2441.
				Toast tiast = Toast.makeText(this, "图片大小="+file.length()/1024,
						Toast.LENGTH_SHORT);
				tiast.setGravity(Gravity.CENTER, 0, 0);
				tiast.show();
				// try-with-resources closes the stream even if decoding fails, and an IOException
				// leaves the earlier preview in place.
				try (InputStream in = cr.openInputStream(uri)) {
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					uploadImage.setImageBitmap(bitmap);
				} catch (IOException e) {

				}
			}
		}else{
			Toast tiast = Toast.makeText(this, "图片读取失败！",
					Toast.LENGTH_SHORT);
			tiast.setGravity(Gravity.CENTER, 0, 0);
			tiast.show();
		}
		// Runs on every path, whatever the request code or storage state.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
