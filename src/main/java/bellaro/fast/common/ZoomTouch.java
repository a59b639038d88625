package bellaro.fast.common;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * Drags the big image with one finger and zooms it with two, through the image matrix. Once the
 * picture is on the view, it is fitted to the view's centre and the spinning loading mark is
 * stopped and hidden.
 */
public class ZoomTouch implements View.OnTouchListener {
	
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	
	private ImageView image = null;
	private ImageView loading = null;
	
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	private int mode = NONE;
	
	public ZoomTouch(ImageView image, ImageView loading){
		this.image = image;
		this.loading = loading;
		// The picture comes later from the loader, so each draw checks until it is there.
		image.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				if(ZoomTouch.this.image.getDrawable() != null && ZoomTouch.this.image.getWidth() > 0){
					ZoomTouch.this.image.getViewTreeObserver().removeOnPreDrawListener(this);
					center();
				}
				return true;
			}
		});
	}
	
	private void center(){
		Drawable d = image.getDrawable();
		float dw = d.getIntrinsicWidth();
		float dh = d.getIntrinsicHeight();
		if(dw > 0 && dh > 0){
			float scale = Math.min(image.getWidth() / dw, image.getHeight() / dh);
			matrix.setScale(scale, scale);
			matrix.postTranslate((image.getWidth() - dw * scale) / 2, (image.getHeight() - dh * scale) / 2);
			image.setScaleType(ScaleType.MATRIX);
			image.setImageMatrix(matrix);
		}
		loading.clearAnimation();
		loading.setVisibility(View.GONE);
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		// Until the picture is fitted there is nothing to move.
		if(loading.getVisibility() != View.GONE){
			return true;
		}
		switch(event.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Fingers closer than 10 px are taken as one.
			if(oldDist > 10f){
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if(mode == DRAG){
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			}else if(mode == ZOOM){
				float newDist = spacing(event);
				if(newDist > 10f){
					matrix.set(savedMatrix);
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		image.setImageMatrix(matrix);
		return true;
	}
	
	private float spacing(MotionEvent event){
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}
}
