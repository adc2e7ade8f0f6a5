/*
 * Inflates the about screen and lets two toggle buttons expand or collapse their matching text
 * blocks; the fragment registers itself as each toggle's listener and maps the toggle's id to the
 * text it shows.
 */
package cc.lanreria.meecomposer.free;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

public class AboutFragment extends Fragment implements
		CompoundButton.OnCheckedChangeListener {
	
	public AboutFragment()
	{
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton cb, boolean checked) {
		// Only the two toggles wired in onCreateView reach here; checked shows the text, and
		// unchecked uses GONE so the block takes no layout space.
		switch (cb.getId()) {
		case R.id.tgl_about_about_tos:
			if( checked )
				getView().findViewById(R.id.txt_about_about_tos).setVisibility(View.VISIBLE);
			else
				getView().findViewById(R.id.txt_about_about_tos).setVisibility(View.GONE);
			break;
		case R.id.tgl_about_about_privacy:
			if( checked )
				getView().findViewById(R.id.txt_about_about_privacy).setVisibility(View.VISIBLE);
			else
				getView().findViewById(R.id.txt_about_about_privacy).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View aboutView = inflater.inflate(R.layout.fragment_about, container, false);
		
		int toggles[] = { 
				R.id.tgl_about_about_tos,
				R.id.tgl_about_about_privacy };
		
		for (int i = 0; i < toggles.length; i++) {
			ToggleButton tog = (ToggleButton) aboutView.findViewById(toggles[i]);
			// A toggle missing from the layout is skipped rather than failing.
			if (tog != null)
				tog.setOnCheckedChangeListener(this);
		}
			
		return aboutView;
		
	}

	
}
