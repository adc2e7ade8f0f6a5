/*
 * Serves the editor's pages from a list of fragments given at construction: the page count is the
 * list size, and page pos is the element at pos. The list is held by reference, not copied.
 */
package cc.lanreria.meecomposer.free;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Serves a fixed list of fragments as the editor's pages.
 */
class EditorPagerAdapter extends FragmentPagerAdapter
{
    final ActivityEdit activity;
    
    /**
     * This is a raw List, so every element must be a Fragment, or getItem throws
     * ClassCastException.
     */
    private List fragments;
    
    public EditorPagerAdapter(ActivityEdit activity, FragmentManager fm, List fragments)
    {
        super(fm);
        this.activity = activity;
        this.fragments = fragments;
    }
    
    @Override
    public Fragment getItem(int pos)
    {
        return (Fragment) fragments.get(pos);
    }
    
    @Override
    public int getCount()
    {
        return fragments.size();
    }
    
}
