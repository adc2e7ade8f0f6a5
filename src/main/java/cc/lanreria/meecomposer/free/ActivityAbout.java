/*
 * Builds a three-page about pager and turns touches on three tabs and two arrows into page
 * changes. onCreate adds the about, tips and credit fragments in that order, then attaches the
 * adapter and a page-change listener to the pager. It then registers the activity as the touch
 * listener of all five controls. onTouch maps each control's id to a page index when the finger
 * goes down. The screen starts with the left arrow hidden and the first tab focused.
 */
package cc.lanreria.meecomposer.free;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * About screen: pages about, tips and credit, moved by the tabs, the arrows or a swipe.
 */
public class ActivityAbout extends Activity implements OnTouchListener {
	/**
	 * Package-private, so tests can ask which tab holds focus.
	 */
	View firstPageTab, secondPageTab, thirdPageTab, prevPageArrow, nextPageArrow;
	AboutPagerAdapter pagerAdapter;
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// The order of the adds fixes the page indices 0, 1 and 2 that onTouch's tab cases jump
		// to.
		List pages = new ArrayList();
		pages.add(new AboutFragment());
		pages.add(new TipsFragment());
		pages.add(new CreditFragment());
		pagerAdapter = new AboutPagerAdapter(this, getFragmentManager(), pages);
		pager = (ViewPager) findViewById(R.id.pager_about);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new AboutPagerListener(this));

		firstPageTab = findViewById(R.id.btn_about_top_func_about);
		secondPageTab = findViewById(R.id.btn_about_top_func_tips);
		thirdPageTab = findViewById(R.id.btn_about_top_func_credit);
		prevPageArrow = findViewById(R.id.btn_about_func_left);
		nextPageArrow = findViewById(R.id.btn_about_func_right);
		// All five controls share one listener, and onTouch tells them apart by view id.
		View views[] = { firstPageTab, secondPageTab, thirdPageTab, prevPageArrow, nextPageArrow };
		for (int i = 0; i < views.length; i++) {
			views[i].setOnTouchListener(this);
		}

		// onPageSelected does not fire for the first page
		prevPageArrow.setVisibility(View.GONE);
		firstPageTab.requestFocus();
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Only the finger-down acts, so one touch moves at most one page, whatever moves or up
		// follow it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
			case R.id.btn_about_top_func_about:
				pager.setCurrentItem(0);
				break;
			case R.id.btn_about_top_func_tips:
				pager.setCurrentItem(1);
				break;
			case R.id.btn_about_top_func_credit:
				pager.setCurrentItem(2);
				break;
			case R.id.btn_about_func_left:
				// At page 0 the test 0 > 0 fails, so the left arrow does nothing there.
				if (pager.getCurrentItem() > 0) {
					pager.setCurrentItem(pager.getCurrentItem() - 1);
				}
				break;
			case R.id.btn_about_func_right:
				// With three pages getCount() - 1 is 2, so at page 2 the right arrow does nothing.
				if (pager.getCurrentItem() < pagerAdapter.getCount() - 1) {
					pager.setCurrentItem(pager.getCurrentItem() + 1);
				}
				break;
			}
		}
		// Every event is consumed, so the Android framework never passes it on to the view's own
		// touch handling.
		return true;
	}
}
