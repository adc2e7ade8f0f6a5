/*
 * Gives the about screen's pager its fragments from a list passed in at construction. Each
 * position is used directly as a list index, and the page count is the list's size.
 */
package cc.lanreria.meecomposer.free;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import java.util.List;

class AboutPagerAdapter extends FragmentPagerAdapter {
	private List pages;
	final ActivityAbout owner;
	
	public AboutPagerAdapter(ActivityAbout activityAbout, FragmentManager fm, List pages) {
		super(fm);
		owner = activityAbout;
		this.pages = pages;
	}
	
	// page at the given position
	@Override
	public Fragment getItem(int position) {
        // The list is untyped, so every element must be a Fragment or this cast throws
        // ClassCastException.
        return (Fragment) pages.get(position);
    }
	
	// number of pages
	@Override
	public int getCount() {
        return pages.size();
    }
}
