/*
 * Classifies touches on one score row for the adapter: a press cancels a swipe left open on
 * another row, and a release becomes a swipe or a click based on its rightward distance and speed.
 */
package cc.lanreria.meecomposer.free;

import android.view.MotionEvent;
import android.view.View;

class RowTouchListener implements View.OnTouchListener {

	private final ScoreListAdapter adapter;
	private float downX, downTime;
	
	RowTouchListener(ScoreListAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downTime = event.getEventTime();
			if(adapter.getSwipedPosition() >= 0 && adapter.getSwipedPosition() != (Integer) v.getTag(R.id.TAG_ROW_SCORE_POSITION)) {
				adapter.listener.onRowAction(RowActionListener.ACTION_SWIPE_CANCEL,
						adapter.getSwipedPosition());
				adapter.setSwipedPosition(-1);
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float deltaX = event.getX() - downX;
			float deltaTime = event.getEventTime() - downTime;
			float speed = deltaX / deltaTime;
			// A swipe needs a move of over 50 pixels rightward at over 0.2 pixels per millisecond,
			// e.g. 60 pixels in 200 ms gives 0.3; any move under 10 pixels, leftward drags
			// included, counts as a click.
			if(deltaX > 50 && speed > 0.2f) {
				adapter.listener.onRowAction(RowActionListener.ACTION_SWIPE,
						(Integer) v.getTag(R.id.TAG_ROW_SCORE_POSITION));
				adapter.setSwipedPosition((Integer) v.getTag(R.id.TAG_ROW_SCORE_POSITION));
			}
			else if(deltaX < 10) {
				adapter.listener.onRowAction(RowActionListener.ACTION_CLICK,
						(Integer) v.getTag(R.id.TAG_ROW_SCORE_POSITION));
			}
		}
		return true;
	}
}
