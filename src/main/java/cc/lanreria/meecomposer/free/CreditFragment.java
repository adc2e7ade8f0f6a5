/*
 * Fragment that only inflates the credit layout and returns it; it keeps no state, sets no
 * listeners and handles no input.
 */
package cc.lanreria.meecomposer.free;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CreditFragment extends Fragment {
	
	public CreditFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_credit, container, false);
		return rootView;
	}
}
