/*
 * Pages through three fixed pictures in a ViewPager, inflating each page when the pager asks for
 * it and removing it when the pager drops it. Only the last page shows its start button. Tapping
 * it calls next, which opens the next screen and finishes this one so back does not return here.
 */
package bellaro.fast.fastyu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

/**
 * 首次启动的引导页，最后一页进入 nextpage 指定的页面（MainActivity 或 Login）
 */
public class GralleryShow extends Activity {
	private int[] pages = { R.drawable.gallery1, R.drawable.gallery2, R.drawable.gallery3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return pages.length;
			}

			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key, so identity is the
				// match.
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				View page = getLayoutInflater().inflate(R.layout.gallery_item, container, false);
				((ImageView) page.findViewById(R.id.image)).setImageResource(pages[position]);
				View start = page.findViewById(R.id.start);
				start.setVisibility(position == pages.length - 1 ? View.VISIBLE : View.GONE);
				start.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						next();
					}
				});
				container.addView(page);
				return page;
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	private void next() {
		Intent intent = new Intent();
		// Any other extra, or none at all, goes to Login; calling equals on the constant keeps a
		// missing extra from throwing.
		if ("MainActivity".equals(getIntent().getStringExtra("nextpage"))) {
			intent.setClass(this, MainActivity.class);
		} else {
			intent.setClass(this, Login.class);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
		finish();
	}
}
