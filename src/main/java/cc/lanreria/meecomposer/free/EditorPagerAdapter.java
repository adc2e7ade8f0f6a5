package cc.lanreria.meecomposer.free;

import android.app.Fragment;
import android.app.FragmentManager;

import java.util.List;

/**
 * Serves a fixed list of fragments; a returns the fragment at a position and b returns the count.
 */
class EditorPagerAdapter extends android.support.a.a.h
{
    final ActivityEdit activity;
    
    private List fragments;
    
    public EditorPagerAdapter(ActivityEdit activity, FragmentManager fm, List fragments)
    {
        super(fm);
        this.activity = activity;
        this.fragments = fragments;
    }
    
    @Override
    public Fragment a(int pos)
    {
        return (Fragment) fragments.get(pos);
    }
    
    @Override
    public int b()
    {
        return fragments.size();
    }
    
}
