/*
 * Fragment for the score page. It shows the current transpose key and sends four button presses to
 * the host activity as numbered actions. The key is kept in a field, so a value set before the
 * view exists is shown once onCreateView runs. showTranspose also updates the text, so it needs
 * the view to exist.
 */
package cc.lanreria.meecomposer.free;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class ScoreFragment extends Fragment implements View.OnClickListener {

	private ScoreListener listener;
	/**
	 * The key is stored here. It appears on screen when the view is created, or later through
	 * showTranspose.
	 */
	private int key = 0;
	private TextView keyText;
	
	/**
	 * Stores the key without touching the view, so it is safe to call before onCreateView.
	 */
	public void setTranspose(int key) {
		this.key = key;
	}
	
	public void showTranspose(int key) {
		this.key = key;
		// Positive keys get a plus sign: 3 shows "+3", -2 shows "-2", and 0 shows "0".
		keyText.setText((key > 0 ? "+" : "") + key);
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// The host activity must implement ScoreListener; otherwise the error is thrown again,
        	// carrying the activity's string.
        	listener = (ScoreListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

	@Override
	public void onClick(View v) {
		// Action codes sent: 1 key up, 2 key down, 3 chord, 11 output.
		switch (v.getId()) {
		case R.id.btn_score_key_up:
			listener.onScoreAction(1);
			break;
		case R.id.btn_score_key_down:
			listener.onScoreAction(2);
			break;
		case R.id.btn_score_chord:
			listener.onScoreAction(3);
			break;
		case R.id.btn_score_output:
			listener.onScoreAction(11);
			break;
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_score, container, false);
		
		keyText = (TextView) view.findViewById(R.id.text_score_key);
		keyText.setText((key > 0 ? "+" : "") + key);
		
		int[] buttonIds = new int[] {R.id.btn_score_key_up, R.id.btn_score_key_down, R.id.btn_score_chord, R.id.btn_score_output};
		for (int i = 0; i < buttonIds.length; i++) {
			Button button = (Button) view.findViewById(buttonIds[i]);
			// A layout without one of these buttons is skipped instead of failing.
			if (button != null)
				button.setOnClickListener(this);
		}
		
		return view;
	}
	
	@Override 
	public void onDetach() {
		super.onDetach();
		// Drops the activity reference once the fragment is detached.
		listener = null;
	}
}
