/*
 * Hosts the editing controls: each button click becomes a fixed integer code passed to the
 * containing activity through AdjustListener, and a zero panel with three seek bars is shown or
 * hidden on request. The activity calls showLengthDialog to load ranges and positions into the
 * bars, reads them back with the getters, and closes the panel with hideDialog or the panel's save
 * button. The listening flag, shared by these methods and onProgressChanged, lets bar changes send
 * code 6 only while the panel is open and set up. The views are found in onCreateView, so the
 * panel methods must not run before it.
 */
package cc.lanreria.meecomposer.free;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

public class AdjustFragment extends Fragment implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener, View.OnTouchListener {

	/**
	 * Set in onAttach from the host activity, which must implement AdjustListener.
	 */
	private AdjustListener adjustListener;
	
	private ViewGroup zeroPanel;
	private ViewGroup zeroContainer;
	private SeekBar noteSeekBar;
	private SeekBar preSeekBar;
	private SeekBar postSeekBar;
	/**
	 * False while the bars are being set up or the panel is hidden, so setProgress calls made then
	 * do not notify the listener.
	 */
	private boolean listening = false;
	
	public AdjustFragment() {

	}
	
	/**
	 * Returns the note bar's maximum, not its position; onProgressChanged keeps that maximum equal
	 * to the post bar's value once the post bar moves.
	 */
	public int getSelectedLength()
	{
		return noteSeekBar.getMax();
	}

	public void showLengthDialog(boolean canSetNote, int noteMax, int note,
			boolean canSetPre, int preMax, int pre, boolean canSetPost,
			int postMax, int post) {

		// Muting first keeps the setMax and setProgress calls below from each sending an
		// adjustment.
		listening = false;

		if (canSetPre) {
			preSeekBar.setMax(preMax);
			preSeekBar.setProgress(pre);
			preSeekBar.setVisibility(View.VISIBLE);
		} else {
			preSeekBar.setVisibility(View.GONE);
		}
		
		if (canSetPost) {
			postSeekBar.setMax(postMax);
			postSeekBar.setProgress(post);
			postSeekBar.setVisibility(View.VISIBLE);
		} else {
			postSeekBar.setVisibility(View.GONE);
		}
		
		if (canSetNote) {
			noteSeekBar.setMax(noteMax);
			noteSeekBar.setProgress(note);
			noteSeekBar.setVisibility(View.VISIBLE);
		} else {
			noteSeekBar.setVisibility(View.GONE);
		}

		// fix the zeros container height (smaller if neither pre nor post seekBar is shown)
		ViewGroup.LayoutParams params = zeroContainer.getLayoutParams();
		// The container's height is converted from density-independent units to pixels; for
		// example 100 at a display density of 2.0 gives 200 pixels.
		if( canSetPre || canSetPost )
		{
			// set height to 100dips
			params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics() );
			zeroContainer.setLayoutParams(params);
		} else
		{
			// set height to 60dips
			params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics() );
			zeroContainer.setLayoutParams(params);
		}
		
		// Listening is re-enabled only after every bar holds its new range and position.
		listening = true;
		zeroPanel.setVisibility(View.VISIBLE);
	}
	
	public int getSelectedOffset()
	{
		return noteSeekBar.getProgress();
	}
	
	public int getSelectedPreNotes()
	{
		return preSeekBar.getProgress();
	}
	
	public void hideDialog()
	{
		// INVISIBLE hides the panel but keeps its layout space, unlike the GONE used for the bars.
		zeroPanel.setVisibility(View.INVISIBLE);
		listening = false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// make sure the container activity has implemented the adjust
		// listener interface
		try {
			adjustListener = (AdjustListener) activity;
		} catch (ClassCastException e) {
			// The rethrown exception carries only the activity's string form, so attaching to a
			// host that lacks AdjustListener fails at once.
			throw new ClassCastException(activity.toString());
		}

	}

	@Override
	public void onClick(View button) {
		// Each button id maps to one code; the save button sends nothing and only hides the panel,
		// and ids not listed fall through with no effect.
		switch (button.getId()) {
		case R.id.btn_adjust_beat_plus:
			adjustListener.applyAdjustment(3);
			break;
		case R.id.btn_adjust_beat_minus:
			adjustListener.applyAdjustment(4);
			break;
		case R.id.btn_adjust_beat_0:
			adjustListener.applyAdjustment(5);
			break;
		case R.id.btn_adjust_pitch_up:
			adjustListener.applyAdjustment(1);
			break;
		case R.id.btn_adjust_pitch_down:
			adjustListener.applyAdjustment(2);
			break;
		case R.id.btn_adjust_del:
			adjustListener.applyAdjustment(7);
			break;		
		case R.id.btn_adjust_pitch_1:
			adjustListener.applyAdjustment(11);
			break;
		case R.id.btn_adjust_pitch_2:
			adjustListener.applyAdjustment(12);
			break;
		case R.id.btn_adjust_pitch_3:
			adjustListener.applyAdjustment(13);
			break;
		case R.id.btn_adjust_pitch_4:
			adjustListener.applyAdjustment(14);
			break;
		case R.id.btn_adjust_pitch_5:
			adjustListener.applyAdjustment(15);
			break;
		case R.id.btn_adjust_pitch_6:
			adjustListener.applyAdjustment(16);
			break;
		case R.id.btn_adjust_pitch_7:
			adjustListener.applyAdjustment(17);
			break;
		case R.id.btn_adjust_zero_save:			
			hideDialog();
			break;
		case R.id.btn_beat_31:
			adjustListener.applyAdjustment( 31);
			break;
		case R.id.btn_beat_32:
			adjustListener.applyAdjustment( 32);
			break;
		case R.id.btn_beat_33:
			adjustListener.applyAdjustment( 33);
			break;
		case R.id.btn_beat_34:
			adjustListener.applyAdjustment( 34);
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View mainView = inflater.inflate(R.layout.fragment_adjust, container,
				false);
		zeroPanel = (ViewGroup) mainView.findViewById(R.id.vg_adjust_zero);
		zeroContainer = (ViewGroup) mainView.findViewById(R.id.vg_adjust_zero_container);
		noteSeekBar = (SeekBar) zeroPanel
				.findViewById(R.id.seek_adjust_zero_note);
		preSeekBar = (SeekBar) zeroPanel.findViewById(R.id.seek_adjust_zero_pre);
		postSeekBar = (SeekBar) zeroPanel.findViewById(R.id.seek_adjust_zero_post);
		zeroPanel.setOnTouchListener(this);
		zeroContainer.setOnTouchListener(this);
		noteSeekBar.setOnSeekBarChangeListener(this);
		preSeekBar.setOnSeekBarChangeListener(this);
		postSeekBar.setOnSeekBarChangeListener(this);

		int buttons[] = { 
				R.id.btn_adjust_pitch_up,
				R.id.btn_adjust_pitch_down,
				R.id.btn_adjust_beat_plus,
				R.id.btn_adjust_beat_minus,
				R.id.btn_adjust_beat_0,
				R.id.btn_adjust_del,
				R.id.btn_adjust_pitch_1,
				R.id.btn_adjust_pitch_2,
				R.id.btn_adjust_pitch_3,
				R.id.btn_adjust_pitch_4,
				R.id.btn_adjust_pitch_5,
				R.id.btn_adjust_pitch_6,
				R.id.btn_adjust_pitch_7,
				R.id.btn_adjust_zero_save,
				R.id.btn_beat_31,
				R.id.btn_beat_32,
				R.id.btn_beat_33,
				R.id.btn_beat_34 };

		for (int i = 0; i < buttons.length; i++) {
			// Ids absent from the inflated layout are skipped.
			Button btn = (Button) mainView.findViewById(buttons[i]);
			if (btn != null)
				btn.setOnClickListener(this);
		}
		
		return mainView;
		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		if (listening) {
			// Moving the post bar caps the note bar's range at the post value, so for example post
			// 5 gives the note bar a maximum of 5.
			if( seekBar.getId() == R.id.seek_adjust_zero_post )
				noteSeekBar.setMax( progress );			
			// Code 6 is sent for any bar change; the listener reads the current values through
			// getSelectedOffset and getSelectedPreNotes.
			adjustListener.applyAdjustment(6);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		// consume touches on the zero panel so they don't reach the views beneath
		return true;
	}

}
