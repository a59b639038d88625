package bellaro.fast.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import bellaro.fast.util.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from the server off the UI thread and sets them on the view on the UI thread.
 * Each picture is kept as a file named by the url's hash under "fastyu" on the external storage,
 * and as a soft reference in memory, so it is fetched only once.
 */
public class ImageLoader {
	
	/**
	 * Shared by all loaders: the same logo shown on several screens is decoded once.
	 */
	private static Map<String, SoftReference<Bitmap>> memoryCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	
	private static ExecutorService executorService = Executors.newFixedThreadPool(5);
	
	/**
	 * The url each view should show last. A recycled list row may have asked for another picture
	 * by the time an earlier one arrives; that one is then dropped.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	
	private Handler handler = new Handler(Looper.getMainLooper());
	
	private File cacheDir = null;
	
	/**
	 * Drawable shown until the picture arrives. 0 and 1 are no drawable: the view is left as it is.
	 */
	private int stubId = 0;
	
	public ImageLoader(Context context, int stubId){
		this.stubId = stubId;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			cacheDir = new File(Environment.getExternalStorageDirectory(), Config.fileName);
		}else{
			cacheDir = context.getCacheDir();
		}
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}
	}
	
	public void DisplayImage(String url, ImageView imageView){
		imageViews.put(imageView, url);
		Bitmap bitmap = null;
		SoftReference<Bitmap> ref = memoryCache.get(url);
		if(ref != null){
			bitmap = ref.get();
		}
		if(bitmap != null){
			imageView.setImageBitmap(bitmap);
			return;
		}
		if(stubId > 1){
			imageView.setImageResource(stubId);
		}
		// An empty url has nothing to load, and the view keeps what it shows.
		if(url == null || url.equals("")){
			return;
		}
		executorService.submit(new PhotoLoader(url, imageView));
	}
	
	/**
	 * Reads the cached file if there is one, otherwise downloads the url into it first. Returns
	 * null when the picture cannot be fetched or decoded.
	 */
	private Bitmap getBitmap(String url){
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		if(f.exists()){
			Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			if(bitmap != null){
				return bitmap;
			}
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			byte[] buffer = new byte[1024];
			int len;
			while((len = is.read(buffer)) != -1){
				os.write(buffer, 0, len);
			}
			os.close();
			is.close();
			conn.disconnect();
			return BitmapFactory.decodeFile(f.getAbsolutePath());
		} catch (Exception e) {
			// A partly written file would be read as the picture next time.
			f.delete();
			return null;
		}
	}
	
	/**
	 * True when the view has since been given another url.
	 */
	private boolean imageViewReused(String url, ImageView imageView){
		String tag = imageViews.get(imageView);
		return tag == null || !tag.equals(url);
	}
	
	class PhotoLoader implements Runnable {
		private String url;
		private ImageView imageView;
		
		PhotoLoader(String url, ImageView imageView){
			this.url = url;
			this.imageView = imageView;
		}
		
		@Override
		public void run() {
			if(imageViewReused(url, imageView)){
				return;
			}
			final Bitmap bitmap = getBitmap(url);
			if(bitmap == null){
				return;
			}
			memoryCache.put(url, new SoftReference<Bitmap>(bitmap));
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(!imageViewReused(url, imageView)){
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
