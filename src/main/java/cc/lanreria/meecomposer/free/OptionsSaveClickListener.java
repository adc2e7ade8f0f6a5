/*
 * Saves the options dialog: the username and the minimum tapping beat chosen in the spinner are
 * set on a new Settings object, committed, and the dialog is hidden.
 */
package cc.lanreria.meecomposer.free;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

final class OptionsSaveClickListener implements View.OnClickListener 
{
    final ActivityMain activity;

    OptionsSaveClickListener(ActivityMain activity)
    {
        super();
        this.activity = activity;
    }
    
    public void onClick(View v) 
    {
        Settings preferences = new Settings(activity.context);
        // save the user name
        EditText newName = (EditText) activity.optionsDialog.findViewById(R.id.edittext_options_username);
        preferences.setUsername(newName.getText().toString());
        // save the minimal tapping beat unit
        Spinner minimalTapping = (Spinner) activity.optionsDialog.findViewById(R.id.spinner_options_min_tapping_beat);
        // Position 0 stores 8 and position 1 stores 16. Any other position makes no setter call,
        // so the stored minimum tapping beat is not changed by this save.
        switch (minimalTapping.getSelectedItemPosition())
        {
        case 0: preferences.setMinTappingBeat(8); break;
        case 1: preferences.setMinTappingBeat(16); break;
        }
        preferences.commit();
        activity.optionsDialog.setVisibility(View.GONE);
    }

}
