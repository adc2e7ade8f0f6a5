/*
 * Reacts to page changes in the editor's pager. It shows or hides the left and right arrows at the
 * first and last pages, focuses the tab button for the new page, and switches the editor between
 * insert and replace modes. When the user starts dragging, it closes whatever input the page being
 * left has open.
 */
package cc.lanreria.meecomposer.free;

import android.support.v4.view.ViewPager;
import android.view.View;

class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
	final ActivityEdit editor;
	
	PageChangeListener(ActivityEdit editor) {
		super();
		this.editor = editor;
	}
	
	// called with the newly selected page position
	@Override
	public void onPageSelected(int position) {
		// Rebuilds the options menu so its items match the newly selected page.
		editor.invalidateOptionsMenu();
		// The first page has nothing to its left, so only the right arrow shows. The last page,
		// found from the adapter count, shows only the left arrow.
		if (position == 0) {
        	editor.leftButton.setVisibility(View.GONE);
        	editor.rightButton.setVisibility(View.VISIBLE);
		}
		else if (position == editor.pagerAdapter.getCount() - 1) {
        	editor.leftButton.setVisibility(View.VISIBLE);
        	editor.rightButton.setVisibility(View.GONE);
		}
		else {
			editor.leftButton.setVisibility(View.VISIBLE);
        	editor.rightButton.setVisibility(View.VISIBLE);
		}
        
        // Pages 0 to 3 map to the pitch, beat, adjust and score buttons; any other position
        // changes only the arrows.
        switch (position) {
        case 0:
        	editor.pitchButton.requestFocus();
        	// Selecting an empty measure is handled once, guarded by insertMode.
        	if (editor.score.get(editor.sectionIndex).size() == 0 && !editor.insertMode) {
        		editor.enterInsertMode();
        	}
        	// In replace mode the pitch page loads the selected note's octave and accidental, so
        	// edits start from that note's current values.
        	if (editor.replaceMode && editor.score.get(editor.sectionIndex).size() > 0) {
                // This assumes beatIndex is valid for the current measure whenever the measure is
                // not empty.
                editor.pitchFragment.setOctave(editor.score.get(editor.sectionIndex).get(editor.beatIndex).getOctave());
                editor.pitchFragment.setAccidental(editor.score.get(editor.sectionIndex).get(editor.beatIndex).getAccidental());
        	}
        	break;
        case 1:
        	editor.beatButton.requestFocus();
        	// The beat page always works in replace mode and is placed at the position worked out
        	// from the current section and beat index.
        	editor.enterReplaceMode();
        	editor.beatFragment.setPosition(editor.beatPosition(editor.sectionIndex, editor.beatIndex));
        	break;
        case 2:
        	editor.adjustButton.requestFocus();
        	if (editor.score.get(editor.sectionIndex).size() == 0 && !editor.insertMode) {
        		editor.enterInsertMode();
        	}
        	break;
        case 3:
        	editor.scoreButton.requestFocus();
        	if (editor.score.get(editor.sectionIndex).size() == 0 && !editor.insertMode) {
        		editor.enterInsertMode();
        	}
        	break;
        }
	}
	
	// called with the new scroll state
	@Override
	public void onPageScrollStateChanged(int state) {
		// state 1: the user started dragging the pager
		if (state == 1) {
			// Dragging has only just begun, so getCurrentItem still returns the page being left.
			if (editor.pager.getCurrentItem() == 1 && editor.beatInputActive)
				editor.stopBeatInput();
			else if (editor.pager.getCurrentItem() == 2)
				editor.adjustFragment.hideDialog();
		}
		
		// The superclass call keeps the default handling after the editor-specific steps.
		super.onPageScrollStateChanged(state);
	}
}
