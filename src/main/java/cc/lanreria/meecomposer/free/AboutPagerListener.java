/*
 * Keeps ActivityAbout's page controls in step with its ViewPager. Each page change rebuilds the
 * options menu and moves focus to the matching tab, for pages 0 to 2 only. It then sets the
 * arrows: the first page hides "previous", and the last page, judged by pagerAdapter's count,
 * hides "next".
 */
package cc.lanreria.meecomposer.free;

import android.support.v4.view.ViewPager;
import android.view.View;

class AboutPagerListener extends ViewPager.SimpleOnPageChangeListener {
	final ActivityAbout activity;

	AboutPagerListener(ActivityAbout activity) {
		this.activity = activity;
	}

	@Override
	public void onPageSelected(int position) {
		activity.invalidateOptionsMenu();
		switch (position) {
		case 0:
			activity.firstPageTab.requestFocus();
			break;
		case 1:
			activity.secondPageTab.requestFocus();
			break;
		case 2:
			activity.thirdPageTab.requestFocus();
			break;
		}

		// Position 0 is tested first, so an adapter with a single page still shows the next arrow.
		if (position == 0) {
			activity.prevPageArrow.setVisibility(View.GONE);
			activity.nextPageArrow.setVisibility(View.VISIBLE);

		} else if (position == activity.pagerAdapter.getCount() - 1) {
			activity.prevPageArrow.setVisibility(View.VISIBLE);
			activity.nextPageArrow.setVisibility(View.GONE);
		} else {
			activity.prevPageArrow.setVisibility(View.VISIBLE);
			activity.nextPageArrow.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		super.onPageScrollStateChanged(state);
	}
}
