/*
 * Caches the views of one score row, found once when the adapter inflates the row and stored in
 * its tag, so recycled rows skip the lookups.
 */
package cc.lanreria.meecomposer.free;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * For holding UI elements of the score row
 * 
 */
class ScoreRowHolder {
	public ViewGroup buttonsFirst;
	public ViewGroup buttonsSecond;
	public TextView titleView;
	public TextView lastUpdateView;
	public Button copyButton;
	public Button editButton;
	public Button deleteButton;
	public ToggleButton playToggle;
}
