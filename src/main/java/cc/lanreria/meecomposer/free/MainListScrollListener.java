/*
 * Clears the score list's row highlight as soon as the user starts dragging the list. Per-frame
 * scroll callbacks do nothing.
 */
package cc.lanreria.meecomposer.free;

import android.widget.AbsListView;

/**
 * Clears the highlight when the score list starts scrolling by touch
 */
class MainListScrollListener implements AbsListView.OnScrollListener
{
    final ActivityMain activity;
    
    MainListScrollListener(ActivityMain activity)
    {
        super();
        this.activity = activity;
    }

    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the start of a finger drag triggers this; the fling and idle states leave the
        // highlight alone.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
            activity.clearHighlight();
    }
}
