package cc.lanreria.meecomposer.free;

import android.view.View;

class PageChangeListener extends android.support.v4.view.be {
	final ActivityEdit editor;
	
	PageChangeListener(ActivityEdit editor) {
		super();
		this.editor = editor;
	}
	
	// called with the newly selected page position
	@Override
	public void a(int position) {
		// Runs when a page is selected. The previous button is hidden on the first page and the
		// next button on the last.
		editor.invalidateOptionsMenu();
		if (position == 0) {
        	editor.prevPageButton.setVisibility(View.GONE);
        	editor.nextPageButton.setVisibility(View.VISIBLE);
		}
		else if (position == editor.pagerAdapter.b() - 1) {
        	editor.prevPageButton.setVisibility(View.VISIBLE);
        	editor.nextPageButton.setVisibility(View.GONE);
		}
		else {
			editor.prevPageButton.setVisibility(View.VISIBLE);
        	editor.nextPageButton.setVisibility(View.VISIBLE);
		}
        
        switch (position) {
        case 0:
        	editor.firstPageView.requestFocus();
        	// Selecting an empty measure is handled once, guarded by emptyMeasureHandled.
        	if (((Measure) editor.measures.get(editor.measureIndex)).size() == 0 && !editor.emptyMeasureHandled) {
        		editor.handleEmptyMeasure();
        	}
        	if (editor.syncNoteDetails && ((Measure) editor.measures.get(editor.measureIndex)).size() > 0) {
                // This assumes noteIndex is valid for the current measure whenever the measure is
                // not empty.
                editor.noteDetailsFragment.setStartTick(((NoteState) ((Measure) editor.measures.get(editor.measureIndex)).get(editor.noteIndex)).getStartTick());
                editor.noteDetailsFragment.setLength(((NoteState) ((Measure) editor.measures.get(editor.measureIndex)).get(editor.noteIndex)).getLength());
        	}
        	break;
        case 1:
        	editor.secondPageView.requestFocus();
        	editor.updateSecondPage();
        	editor.secondPageFragment.setValue(editor.getValueAt(editor.measureIndex, editor.noteIndex));
        	break;
        case 2:
        	editor.thirdPageView.requestFocus();
        	if (((Measure) editor.measures.get(editor.measureIndex)).size() == 0 && !editor.emptyMeasureHandled) {
        		editor.handleEmptyMeasure();
        	}
        	break;
        case 3:
        	editor.fourthPageView.requestFocus();
        	if (((Measure) editor.measures.get(editor.measureIndex)).size() == 0 && !editor.emptyMeasureHandled) {
        		editor.handleEmptyMeasure();
        	}
        	break;
        }
	}
	
	// called with the new scroll state
	@Override
	public void b(int state) {
		// state 1: the user started dragging the pager
		if (state == 1) {
			if (editor.viewPager.getCurrentItem() == 1 && editor.secondPageChanged)
				editor.applySecondPageChanges();
			else if (editor.viewPager.getCurrentItem() == 2)
				editor.thirdPageFragment.onPageLeft();
		}
		
		super.b(state);
	}
}
