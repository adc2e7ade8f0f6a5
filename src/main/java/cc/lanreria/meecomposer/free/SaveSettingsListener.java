/*
 * Applies the editor's settings dialog. It reads the title, lyricist, composer, time signature and
 * speed, fills in defaults, and stores them on the score with today's date. It then writes the
 * score to the database and updates the title view. If the measure length changed, it lays out
 * every section again in order. Last, it refreshes the chords, sets up the beat fragment again and
 * hides the dialog.
 */
package cc.lanreria.meecomposer.free;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Handles button click on the settings dialog
 */
final class SaveSettingsListener implements View.OnClickListener 
{
    private final ActivityEdit activity;

    SaveSettingsListener(ActivityEdit activity)
    {
        super();
        this.activity = activity;
    }

    public void onClick(View v) 
    {
        Settings preferences = new Settings(activity.context);
        // get the title, lyricist, composer, time signature and speed
        EditText titleEditText = (EditText) activity.settingsDialog.findViewById(R.id.edittext_edit_settings_title);
        String title = titleEditText.getText().toString();
        // Only an empty field gets a default, so text of spaces alone is kept. An empty title
        // becomes "New Song", and an empty lyricist or composer becomes the stored username.
        if (title.length() == 0)
            title = "New Song";
        
        EditText lyricistEditText = (EditText) activity.settingsDialog.findViewById(R.id.edittext_edit_settings_lyricist);
        String lyricist = lyricistEditText.getText().toString();
        if (lyricist.length() == 0)
            lyricist = preferences.getUsername();
        
        EditText composerEditText = (EditText) activity.settingsDialog.findViewById(R.id.edittext_edit_settings_composer);
        String composer = composerEditText.getText().toString();
        if (composer.length() == 0)
            composer = preferences.getUsername();
       
        Spinner signatureSpinner = (Spinner) activity.settingsDialog.findViewById(R.id.spinner_edit_settings_time_signature);
        int beatsPerMeasure = 4, beatUnit = 4;
        // Positions 0 to 4 mean 3/4, 4/4, 2/4, 3/8 and 6/8; positions 1 and 4 set compound to
        // true. Any other position keeps 4/4 and leaves compound as it was.
        switch (signatureSpinner.getSelectedItemPosition())
        {
        case 0: beatsPerMeasure = 3; beatUnit = 4; activity.compound = false; break;
        case 1: beatsPerMeasure = 4; beatUnit = 4; activity.compound = true; break;
        case 2: beatsPerMeasure = 2; beatUnit = 4; activity.compound = false; break;
        case 3: beatsPerMeasure = 3; beatUnit = 8; activity.compound = false; break;
        case 4: beatsPerMeasure = 6; beatUnit = 8; activity.compound = true; break;
        }
        
        EditText speedEditText = (EditText) activity.settingsDialog.findViewById(R.id.edittext_edit_settings_speed);
        String speedText = speedEditText.getText().toString();
        // check the validity of the speed entry
        int speed = 90;
        // Speed defaults to 90 and is clamped to 40..210. The field takes digits only, so a number
        // too long for an int is one above 210.
        if (speedText.length() > 0)
        {
            try
            {
                // For example, "35" becomes 40, "120" stays 120, and "99999999999" throws
                // NumberFormatException and becomes 210.
                speed = Integer.parseInt(speedText);
            }
            catch (NumberFormatException e)
            {
                speed = 210;
            }
            if (speed > 210)
                speed = 210;
            if (speed < 40)
                speed = 40;
        }
        
        activity.dirty = true;
        
        // set the score information
        activity.score.setFields(title, lyricist, composer, beatsPerMeasure, beatUnit, speed, 
                activity.score.getTranspose(), new java.sql.Date(new java.util.Date().getTime()).toString());
        
        // The score was first updated in memory, keeping its transpose and taking the date text
        // from java.sql.Date.toString (yyyy-mm-dd). It is then written through a fresh writable
        // ScoreStore that is closed right after.
        activity.scoreStore = new ScoreStore(activity.context, activity.helper);
        activity.scoreStore.openWritable();
        activity.scoreStore.updateScore(activity.score);
        activity.scoreStore.close();
        
        TextView titleMeasure = (TextView) activity.findViewById(R.id.text_edit_title);
        titleMeasure.setText(title);
        // refresh the time signature beats
        activity.beatUnit = beatUnit;
        
        // have to refresh all measure settings
        if (beatsPerMeasure * 16 / beatUnit != activity.measureLength) 
        {
            // The measure length counts sixteenths: 3/4 gives 12, 4/4 gives 16, 2/4 gives 8, 3/8
            // gives 6 and 6/8 gives 12. So a switch between 3/4 and 6/8 skips this block, even
            // though compound changes.
            activity.measureLength = beatsPerMeasure * 16 / beatUnit; 
            // leftOver carries the sixteenths still open in the current measure from one section
            // to the next, starting at a full measure. Each section's getRemainMeasure feeds the
            // next section's setFirstMeasure, so the sections must be processed in index order.
            int leftOver = activity.measureLength;
            for (int i = 0; i < activity.score.size(); i++) 
            {
                ViewGroup section = (ViewGroup) activity.displayContainer.getChildAt(i);
                SectionDisplay sectionDisplay = (SectionDisplay) section.getChildAt(1);
                sectionDisplay.setFullMeasure(beatsPerMeasure * 16 / beatUnit);
                sectionDisplay.setCompound(activity.compound);
                // A preNotes count that reaches or exceeds the space left in the measure is reset
                // to 0, in both the score data and its display.
                if (activity.score.get(i).getPreNotes() >= leftOver)
                {
                    activity.score.get(i).setPreNotes(0);
                    sectionDisplay.setPreNotes(0);
                }
                sectionDisplay.setFirstMeasure(leftOver);
                // adjust measure numbers 
                leftOver = sectionDisplay.getRemainMeasure();
                sectionDisplay.invalidate();
                activity.resizeDisplay(i);
            }
        }
        // This runs whether or not the measures were laid out again.
        activity.refreshChords();
        
        // The tapping view gets the new beat unit, the beats per measure and the tempo from the
        // score, and the minimum tapping beat that the options dialog stores.
        activity.beatFragment.setup(activity.beatUnit, activity.score.getBeatsPerMeasure(), 
                activity.score.getTempo(), preferences.getMinTappingBeat());
        activity.settingsDialog.setVisibility(View.GONE);
    }

}
