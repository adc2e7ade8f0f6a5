/*
 * Robolectric tests open the about screen from the main menu and walk its pages. touch sends a
 * lone ACTION_DOWN, the only action ActivityAbout.onTouch reacts to, and then drains the main
 * looper so the pager's callbacks run. assertPage checks the pager's index, the visibility of both
 * arrows and which tab holds focus. A second test flips the terms and privacy toggles twice each
 * and checks their texts.
 */
package cc.lanreria.meecomposer.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	/**
	 * No up event follows, because the down alone changes the page.
	 */
	private static void touch(ActivityAbout about, int id) {
		about.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Runs what the page change posted, so the arrows and focus are settled before the
		// asserts.
		AppRunner.idle();
	}

	/**
	 * Expects the focused tab to follow the current page.
	 */
	private static void assertPage(ActivityAbout about, int page, int leftVisibility, int rightVisibility, View tab) {
		assertEquals(page, ((ViewPager) about.findViewById(R.id.pager_about)).getCurrentItem());
		assertEquals(leftVisibility, about.findViewById(R.id.btn_about_func_left).getVisibility());
		assertEquals(rightVisibility, about.findViewById(R.id.btn_about_func_right).getVisibility());
		assertTrue(tab.isFocused());
	}

	@Test
	public void menuOpensAboutAndTabsAndArrowsMoveBetweenPages() throws Exception {
		ActivityMain main = AppRunner.startMain();
		main.findViewById(R.id.btn_main_menu_about).performClick();
		ActivityAbout about = AppRunner.startNext(main, ActivityAbout.class);
		assertPage(about, 0, View.GONE, View.VISIBLE, about.firstPageTab);

		touch(about, R.id.btn_about_top_func_tips);
		assertPage(about, 1, View.VISIBLE, View.VISIBLE, about.secondPageTab);
		touch(about, R.id.btn_about_func_right);
		assertPage(about, 2, View.VISIBLE, View.GONE, about.thirdPageTab);
		// The right arrow on the last page leaves it at 2.
		touch(about, R.id.btn_about_func_right);
		assertPage(about, 2, View.VISIBLE, View.GONE, about.thirdPageTab);
		touch(about, R.id.btn_about_func_left);
		assertPage(about, 1, View.VISIBLE, View.VISIBLE, about.secondPageTab);
		touch(about, R.id.btn_about_top_func_about);
		assertPage(about, 0, View.GONE, View.VISIBLE, about.firstPageTab);
		// The left arrow on page 0 leaves it at 0.
		touch(about, R.id.btn_about_func_left);
		assertPage(about, 0, View.GONE, View.VISIBLE, about.firstPageTab);
		// A tab jumps straight from page 0 to page 2, past the middle page.
		touch(about, R.id.btn_about_top_func_credit);
		assertPage(about, 2, View.VISIBLE, View.GONE, about.thirdPageTab);
	}

	@Test
	public void termsAndPrivacyTogglesShowAndHideTheirTexts() throws Exception {
		ActivityMain main = AppRunner.startMain();
		main.findViewById(R.id.btn_main_menu_about).performClick();
		ActivityAbout about = AppRunner.startNext(main, ActivityAbout.class);
		int pairs[][] = { { R.id.tgl_about_about_tos, R.id.txt_about_about_tos },
				{ R.id.tgl_about_about_privacy, R.id.txt_about_about_privacy } };
		// Each pair is a toggle id and its text id. The text starts gone and each click flips it.
		for (int[] pair : pairs) {
			View text = about.findViewById(pair[1]);
			assertEquals(View.GONE, text.getVisibility());
			about.findViewById(pair[0]).performClick();
			assertEquals(View.VISIBLE, text.getVisibility());
			about.findViewById(pair[0]).performClick();
			assertEquals(View.GONE, text.getVisibility());
		}
	}
}
