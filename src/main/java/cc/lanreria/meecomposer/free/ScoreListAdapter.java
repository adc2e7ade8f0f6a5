package cc.lanreria.meecomposer.free;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * List adapter for score rows; the hosting Activity must implement RowActionListener or
 * construction fails with ClassCastException.
 */
public class ScoreListAdapter extends ArrayAdapter implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private final Activity activity;
	private final ArrayList items;
	RowActionListener listener;
	/**
	 * Row currently slid open to show its second button group, or -1 when none is.
	 */
	int swipedPosition;
	/**
	 * Row whose play toggle is checked, or -1 when nothing is playing.
	 */
	private int playPosition;
	private boolean suppressCheckCallbacks;

	public ScoreListAdapter(Activity context, ArrayList objects) {
		super(context, R.layout.row_score, objects);

		this.activity = context;
		this.items = objects;
		swipedPosition = -1;
		playPosition = -1;
		// Verify that the host activity implements the callback interface.
		try {
			// Instantiate the RowActionListener so we can send events to the host.
			this.listener = (RowActionListener) context;
		} catch(ClassCastException e) {
			// The host activity does not implement the interface, throw exception.
			throw new ClassCastException(context.toString());
		}
	}
	
	public int getSwipedPosition() {
		return swipedPosition;
	}


	public void setSwipedPosition(int swipedPosition) {
		this.swipedPosition = swipedPosition;
	}	
	
	/**
	 * Clears and refills the same list the superclass was given, so the adapter keeps seeing it.
	 */
	public void replaceItems(ArrayList managedQuery) {
		items.clear();
		items.addAll(managedQuery);
		notifyDataSetChanged();
		return;
	}

	public int getPlayPosition() {
		return playPosition;
	}

	public void setPlayPosition(int position) {
		playPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScoreRowHolder viewHolder = null;
		if(convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.row_score, null);

			// configure and save a new view holder properties for the view

			viewHolder = new ScoreRowHolder();

			viewHolder.buttonsFirst = (ViewGroup) convertView
					.findViewById(R.id.vg_row_score_btns1);
			viewHolder.buttonsSecond = (ViewGroup) convertView
					.findViewById(R.id.vg_row_score_btns2);
			viewHolder.titleView = (TextView) convertView
					.findViewById(R.id.text_row_score_title);
			viewHolder.lastUpdateView = (TextView) convertView
					.findViewById(R.id.text_row_score_lastupdate);

			viewHolder.editButton = (Button) convertView
					.findViewById(R.id.btn_row_score_edit);
			viewHolder.editButton.setOnClickListener(this);
			viewHolder.playToggle = (ToggleButton) convertView
					.findViewById(R.id.tgl_row_score_play);
			viewHolder.playToggle.setOnCheckedChangeListener(this);
			viewHolder.deleteButton = (Button) convertView
					.findViewById(R.id.btn_row_score_del);
			viewHolder.deleteButton.setOnClickListener(this);
			viewHolder.copyButton = (Button) convertView
					.findViewById(R.id.btn_row_score_copy);
			viewHolder.copyButton.setOnClickListener(this);

			// Store holder in tag
			convertView.setTag(R.id.TAG_ROW_SCORE_VIEWHOLDER, viewHolder);
		}

		// Recycled views serve different rows, so the position tag is refreshed on every bind for
		// the touch listener to read.
		convertView.setTag(R.id.TAG_ROW_SCORE_POSITION, Integer.valueOf(position));

		// Retrieve viewHolder from the tag
		viewHolder = (ScoreRowHolder) convertView
				.getTag(R.id.TAG_ROW_SCORE_VIEWHOLDER);

		// Assign the values according to the position in the list
		viewHolder.titleView.setText(((Score) items.get(position)).getTitle());
		viewHolder.lastUpdateView.setText(((Score) items.get(position))
				.getLastUpdate());
		// Buttons carry their row position in the plain tag; onClick and onCheckedChanged read it
		// back.
		viewHolder.editButton.setTag(position);
		viewHolder.playToggle.setTag(position);
		viewHolder.deleteButton.setTag(position);
		viewHolder.copyButton.setTag(position);

		// Set toggle button state
		suppressCheckCallbacks = true; // Avoid callback
		// The toggle is set by state rather than left as recycled, so only the playPosition row
		// shows checked.
		if(position == playPosition) {
			if(!viewHolder.playToggle.isChecked())
				viewHolder.playToggle.setChecked(true);
		}
		else {
			if(viewHolder.playToggle.isChecked())
				viewHolder.playToggle.setChecked(false);
		}
		suppressCheckCallbacks = false; // Resume callback
		
		// Reset the first button group and hide the second one
		viewHolder.buttonsFirst.setTranslationX(0.0f);
		// A reused view may have been swiped; it always starts closed.
		viewHolder.buttonsSecond.setVisibility(View.INVISIBLE);

		// Set view background color to transparent
		convertView.setBackgroundColor(0x00000000);

		// Set swipe listener
		convertView.setOnTouchListener(new RowTouchListener(this));

		return convertView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A stop always reports playPosition rather than the toggle's own tag.
		int position = 0;

		switch (buttonView.getId()) {
		case R.id.tgl_row_score_play:
			if(isChecked) {
				if(!suppressCheckCallbacks) {
					position = (Integer) buttonView.getTag();
					listener.onRowAction(RowActionListener.ACTION_PLAY, position);
				}
			} else {
				if(!suppressCheckCallbacks) {
					position = playPosition;
					listener.onRowAction(RowActionListener.ACTION_PLAY_STOP,
							position);
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int position;
		switch (v.getId()) {
		// Any playing row is stopped and cleared before editing starts.
		case R.id.btn_row_score_edit:
			if(playPosition >= 0) {
				listener.onRowAction(RowActionListener.ACTION_PLAY_STOP, playPosition);
				playPosition = -1;
			}
			position = (Integer) v.getTag();
			listener.onRowAction(RowActionListener.ACTION_EDIT, position);
			break;
		case R.id.btn_row_score_copy:
			position = (Integer) v.getTag();
			listener.onRowAction(RowActionListener.ACTION_COPY, position);
			break;
		case R.id.btn_row_score_del:
			position = (Integer) v.getTag();
			// Deleting the playing row stops it first, and the swipe state is reset since the row
			// goes away.
			if(playPosition == position) {
				listener.onRowAction(RowActionListener.ACTION_PLAY_STOP, position);
				playPosition = -1;
			}
			listener.onRowAction(RowActionListener.ACTION_DEL, position);
			swipedPosition = -1;
			break;
		}
	}

}
