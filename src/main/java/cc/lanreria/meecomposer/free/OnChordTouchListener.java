package cc.lanreria.meecomposer.free;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

final class OnChordTouchListener implements View.OnTouchListener
{
    private final ActivityEdit activity;
    
    OnChordTouchListener(ActivityEdit activity)
    {
        super();
        this.activity = activity;
    }

    /**
     * Acts only on ACTION_UP, and always consumes the event.
     */
    public boolean onTouch(View v, MotionEvent event) 
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            activity.chordEditorContainer.setVisibility(View.VISIBLE);
            
            // initialize the chord editor
            activity.alignChords();
            
            // remove the previous chord editor if there is one
            if (activity.chordEditor != null)
            {
                ((ViewGroup) activity.chordEditor.getParent()).removeView(activity.chordEditor);
                activity.chordEditor = null;
            }

            // initialize the bottom text box for chords
            activity.parseChord("");

            // the index of the section where the select happens
            activity.chordEditSection = activity.displayContainer.indexOfChild((View) v.getParent());

            // Sections with no content open no editor, though the container is already visible.
            if (activity.score.get(activity.chordEditSection).size() > 0)
            {
                // the offset of section index in beats, used to locate the selected or newly added chord 
                activity.beatOffset = 0;
                for(int i = 0; i < activity.chordEditSection; i++)
                {
                    SectionDisplay sectionDisplay = (SectionDisplay) ((ViewGroup) activity.displayContainer.getChildAt(i)).getChildAt(1);
                    activity.beatOffset += sectionDisplay.getTotalBeats();
                }
                SectionDisplay sectionDisplay = (SectionDisplay) ((ViewGroup) activity.displayContainer.getChildAt(activity.chordEditSection)).getChildAt(1);

                // the relative x position within the section display, in pixels
                int xRelative = (int) sectionDisplay.snapToBeat(event.getX());

                // check whether the chord is in the measurement area
                if (xRelative >= 0)
                {
                    TextView chordEditor = new TextView(activity.context);

                    // text edit box 
                    chordEditor.setTextSize(activity.chordTextSize); // in SP
                    chordEditor.setTextColor(Color.BLACK);
                    chordEditor.setPadding(0, 0, activity.chordEmptyWidth, 0);
                    chordEditor.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, activity.chordHeight));
                    chordEditor.setBackgroundColor(Color.rgb(255, 168, 0));

                    // move to the click position
                    chordEditor.setX(xRelative);

                    // make selection highlight
                    ((ViewGroup) v).addView(chordEditor);
                    // keep its reference for edit and deletion
                    activity.chordEditor = chordEditor;

                    // whether in editing or creating 
                    activity.chordIndex = -1;

                    // get the chord list of this section
                    ArrayList<ScoreEntry> section = activity.score.get(activity.chordEditSection).getChords();

                    // loop from the first to the last chord of the section, choose the one given
                    for (int i = 0; i < section.size(); i++)
                    {
                        // the beat number of the current chord
                        int beat = section.get(i).getX();

                        // select an existing chord close to the touch position
                        if (Math.abs(beat - xRelative) < 3)
                        {
                            activity.chordIndex = i;

                            // mark the selected chord
                            chordEditor.setText(section.get(i).getName());

                            // set the bottom text edit box to display the selected chord
                            activity.parseChord(section.get(i).getName());

                            break;
                        }
                        // stop at the first chord after the touch position
                        if (beat > xRelative)
                            break;
                    }
                } 
            }
        }

        // this click is finished
        return true;
    }

}
