package bellaro.fast.fastyu;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.img.TypegifView;

public class RefreshView {

	private static final int HEIGHT = 70;
	private static final float MOVE_FACTOR = 0.5f;
	public static final int ANIM_TIME = 300;

	public ScrollView scrollView;
	public Activity activity;
	public Rect originalRect = new Rect();
	public boolean canPullDown = false;
	private boolean canPullUp = false;
	public boolean isMoved = false;
	public int bg = R.drawable.listview_jlbg;
	public View view = null;
	private RefreshInfo holder = null;
	private LinearLayout layoutView = null;
	// 0 - idle
	// 1 - pull-down hint shown
	// 2 - release to refresh
	// 3 - refreshing
	// 4 - refresh finished
	public int state = 0;
	private int mode = 0;
	int offset;
	public float startY;
	private boolean movegrant = false;
	private boolean moveinit = true;
	private FrameLayout.LayoutParams lp = null;

	public RefreshView(Activity activity, ScrollView scrollView) {
		this.scrollView = scrollView;
		this.activity = activity;
		view = LayoutInflater.from(activity).inflate(R.layout.refresh, null);
		holder = new RefreshInfo();
		holder.refreshDown = (LinearLayout) view
				.findViewById(R.id.refreshDown);
		holder.refreshIng = (LinearLayout) view.findViewById(R.id.refreshIng);
		holder.refreshOk = (LinearLayout) view.findViewById(R.id.refreshOk);
		holder.loadpic = (TextView) view.findViewById(R.id.loadpic);
		holder.loadtext = (TextView) view.findViewById(R.id.loadtext);
		holder.gifRefresh = (TypegifView) view.findViewById(R.id.gifRefresh);
		layoutView = (LinearLayout) this.scrollView.getChildAt(0);
		layoutView.addView(view, 0);
		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
	}

	public void setMoveInit(boolean enabled) {
		moveinit = enabled;
	}

	public boolean getMoveInit() {
		return moveinit;
	}

	public class RefreshInfo {
		public LinearLayout refreshDown;
		public LinearLayout refreshIng;
		public LinearLayout refreshOk;
		public TextView loadpic;
		public TextView loadtext;
		public TypegifView gifRefresh;
	}

	public void step(final int newState, boolean anim) {
		TextView okTips;
		switch (newState) {
		case 1:
			holder.refreshDown.setVisibility(View.VISIBLE);
			holder.loadpic.setBackgroundResource(R.drawable.refresh_down);
			holder.loadtext.setText("下拉刷新");
			state = 1;
			break;
		case 2:
			holder.refreshDown.setVisibility(View.VISIBLE);
			holder.loadpic.setBackgroundResource(R.drawable.refresh_up);
			holder.loadtext.setText("释放立即刷新");
			state = 2;
			break;
		case 3:
			holder.refreshDown.setVisibility(View.GONE);
			holder.refreshIng.setVisibility(View.VISIBLE);
			holder.gifRefresh.setStart();
			state = 3;
			switch (mode) {
			case 0:
				// no real loading here: finish after a random 1-5 second delay
				Thread step3 = new Thread(new Runnable() {
					public void run() {
						int i = (int) (Math.random() * 5) + 1;
						long r = i * 1000;
						
						try {
							Thread.sleep(r);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						layoutView.post(new Runnable() {
							public void run() {
								if (state == 3) {
									step(4, true);
								}
							}
						});
					}

				});
				step3.start();
				break;
			case 1:
				if (FastYuAndrdView.sessionDetail != null)
					FastYuAndrdView.sessionDetail.showMsg(true,true);
				break;
			case 2:

				break;
			default:
				break;
			}
			break;
		case 4:
			okTips = (TextView) view.findViewById(R.id.refreshOkTips);
			layoutView.post(new Runnable() {
				public void run() {
					if (FastYuActionImpl.getServiceAction().getWebManage()
							.isNetWell())
						okTips.setText("刷新成功!");
					else
						okTips.setText("刷新失败!");
					step(5, true);
				}
			});
			if (anim) {
				holder.refreshIng.setVisibility(View.GONE);
				holder.refreshOk.setVisibility(View.VISIBLE);
				holder.gifRefresh.setStop();
			}else{
				scrollView.post(new Runnable(){
					public void run() {
						holder.gifRefresh.setStop();
						holder.refreshIng.setVisibility(View.GONE);
						holder.refreshOk.setVisibility(View.VISIBLE);
						
					}});
			}
			state = 4;
			break;
		case 5:
			layoutView.postDelayed(new Runnable() {
				public void run() {
					TranslateAnimation anim = new TranslateAnimation(0, 0,
							HEIGHT, 0);
					anim.setDuration(ANIM_TIME);
					layoutView.startAnimation(anim);
					setMarginTop(layoutView, 0);
					holder.refreshOk.setVisibility(View.GONE);
					state = 0;
				}

			}, ANIM_TIME);
			break;

		}
	}

	public void end() {
		setMarginTop(layoutView, 0);
		holder.gifRefresh.setStop();
		holder.refreshIng.setVisibility(View.GONE);
		holder.refreshOk.setVisibility(View.GONE);
		state = 0;
	}
	public void setMarginTop(LinearLayout layout, int top) {
		lp.setMargins(0, top, 0, 0);
		layout.setLayoutParams(lp);
	}

	public void init(int mode) {

		this.mode = mode;

		scrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				if (!moveinit)
					return false;

				switch (action) {
				case MotionEvent.ACTION_DOWN:

					/**
					 * 刚按下的位置
					 */
					canPullDown = isCanPullDown();
					canPullUp = isCanPullUp();
					startY = event.getY();

					break;
				case MotionEvent.ACTION_UP:
					// 手指松开.
					if (isMoved) {
						TranslateAnimation anim = new TranslateAnimation(0, 0,
								offset, 0);
						anim.setDuration(ANIM_TIME);
						layoutView.startAnimation(anim);
						setMarginTop(layoutView, 0);
						if (state == 2) {
							step(3, true);
						}
						canPullDown = false;
						canPullUp = false;
						isMoved = false;
						movegrant = false;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// 手指滑动.
					if (!canPullDown && !canPullUp) {
						// 如果下拉下达顶部,可下拉. 如果上拉 上达底部,可上拉
						startY = event.getY();
						canPullDown = isCanPullDown();
						canPullUp = isCanPullUp();
						break;
					}
					float nowY = event.getY();
					int deltaY = (int) (nowY - startY);
					boolean shouldMove = (canPullDown && deltaY > 0)// 可以下拉，并且往下拉
							|| (canPullUp && deltaY < 0)// 可以上拉，并且往上拉
							|| (canPullUp && canPullDown);// 可以上拉，可以下拉..
															// (其实是一个View,
															// 既能上拉也能下拉)

					if (shouldMove) {

						if (state == 0) {
							if (deltaY > 60) {
								step(2, true);
							}
						}

						offset = (int) (deltaY * MOVE_FACTOR);

						if (deltaY > 20)
							movegrant = true;

						if (movegrant) {

							// 对实际滑动做缩小，造成用力拉的感觉
							setMarginTop(layoutView, offset);
							isMoved = true; // 记录状态
							if (BusinessCard.listview != null) {
								if (BusinessCard.listview.getVisibility() == View.VISIBLE) {
									BusinessCard.listview.setVisibility(View.GONE);
								}
							}
						}
					}
					break;
				}
				return false;
			}
		});
	}

	private boolean isCanPullDown() {
		// 当滚动视图所显示的内容的顶部边缘处于滚动视图所能显示的内容的顶部边缘，所以我们用这个条件来判断scrollview是否滑到顶部
		return scrollView.getScrollY() == 0;
	}

	private boolean isCanPullUp() {

		return false;

	}

}
