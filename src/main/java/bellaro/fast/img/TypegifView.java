package bellaro.fast.img;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import bellaro.fast.fastyu.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays the gif given as gifView's src, redrawing every delay ms while started. A src that is no
 * gif, such as a still loading mark, spins instead.
 */
public class TypegifView extends View {
	
	private Movie movie = null;
	
	private Drawable drawable = null;
	
	private int delay = 100;
	
	private boolean stop = false;
	
	/**
	 * Uptime at which the gif's time 0 was shown; moved on setStart so the gif goes on from the
	 * frame where it stopped.
	 */
	private long movieStart = 0;
	
	private int movieTime = 0;
	
	/**
	 * A src that is no gif, such as the loading mark, turns 30 degrees on each redraw.
	 */
	private int angle = 0;
	
	@SuppressLint("NewApi")
	public TypegifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.gifView);
		int src = a.getResourceId(R.styleable.gifView_src, 0);
		delay = a.getInteger(R.styleable.gifView_delay, delay);
		stop = a.getBoolean(R.styleable.gifView_stop, false);
		a.recycle();
		if(src != 0){
			InputStream is = getResources().openRawResource(src);
			movie = Movie.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
			}
			if(movie == null){
				drawable = getResources().getDrawable(src);
			}
		}
		// Movie draws nothing on a hardware accelerated canvas before Android 4.3.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	public void setStart(){
		stop = false;
		movieStart = SystemClock.uptimeMillis() - movieTime;
		invalidate();
	}
	
	public void setStop(){
		stop = true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = 0;
		int h = 0;
		if(movie != null){
			w = movie.width();
			h = movie.height();
		}else if(drawable != null){
			w = drawable.getIntrinsicWidth();
			h = drawable.getIntrinsicHeight();
		}
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(movie != null){
			if(!stop){
				long now = SystemClock.uptimeMillis();
				if(movieStart == 0){
					movieStart = now;
				}
				int duration = movie.duration();
				movieTime = duration > 0 ? (int)((now - movieStart) % duration) : 0;
			}
			movie.setTime(movieTime);
			movie.draw(canvas, (getWidth() - movie.width()) / 2, (getHeight() - movie.height()) / 2);
		}else if(drawable != null){
			if(!stop){
				angle = (angle + 30) % 360;
			}
			canvas.save();
			canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
			drawable.setBounds(0, 0, getWidth(), getHeight());
			drawable.draw(canvas);
			canvas.restore();
		}
		// A hidden view is not drawn, so the redraws end by themselves when it is gone.
		if(!stop){
			postInvalidateDelayed(delay);
		}
	}
}
