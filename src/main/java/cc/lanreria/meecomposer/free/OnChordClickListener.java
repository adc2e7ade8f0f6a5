/*
 * Handles every button in the chord editor panel. While a chord box is open (activity.chordEditor
 * is set by the chord touch listener), the letter, accidental, third, fifth, seventh, ninth, sus4
 * and slash buttons change the chord fields on the activity, then call refreshChord to rebuild the
 * chord text. Save writes the chord into the section's chord list, and cancel or an outside click
 * discards the box. The modifier buttons keep the fields consistent: turning one option on resets
 * the options it conflicts with. When no box is open, save, cancel and outside clicks only hide
 * the panel.
 */
package cc.lanreria.meecomposer.free;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Handles button clicks on the chord editor
 */
final class OnChordClickListener implements View.OnClickListener 
{
    private final ActivityEdit activity;

    OnChordClickListener(ActivityEdit activity)
    {
        super();
        this.activity = activity;
    }

    public void onClick(View v) 
    {
        // If we are editing a chord
        if (activity.chordEditor != null)
        {
            switch (v.getId())
            {
            // Closing removes the box from its section view and nulls the field, so the next click
            // takes the no-editor branch below. The container is hidden last.
            case R.id.vg_edit_chord_editor:
                // close the chord editor if any place outside it is clicked
                ((ViewGroup) activity.chordEditor.getParent()).removeView(activity.chordEditor);     
                activity.chordEditor = null;
                activity.chordEditorContainer.setVisibility(View.GONE);
                break;
            case R.id.btn_edit_chord_c:
                // In normal mode a letter starts a new chord. parseChord("") is called first, the
                // same call the erase button uses, so modifiers from the previous chord do not
                // carry over to the new root. In slash mode the letter becomes the bass instead,
                // but only once a root exists, so a bass can never stand alone. The other letter
                // buttons below follow the same pattern.
                if (!activity.slashMode)
                {
                    activity.parseChord("");
                    activity.chordRoot = "C";
                }
                else
                {
                    if (!activity.chordRoot.isEmpty()) 
                        activity.chordBass = "C";
                }
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_d:
                if (!activity.slashMode)
                {
                    activity.parseChord("");
                    activity.chordRoot = "D";
                }
                else
                {
                    if (!activity.chordRoot.isEmpty()) 
                        activity.chordBass = "D";
                }
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_e:
                if (!activity.slashMode)
                {
                    activity.parseChord("");
                    activity.chordRoot = "E";
                }
                else
                {
                    if (!activity.chordRoot.isEmpty()) 
                        activity.chordBass = "E";
                }
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_f:
                if (!activity.slashMode)
                {
                    activity.parseChord("");
                    activity.chordRoot = "F";
                }
                else
                {
                    if (!activity.chordRoot.isEmpty()) 
                        activity.chordBass = "F";
                }
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_g:
                if (!activity.slashMode)
                {
                    activity.parseChord("");
                    activity.chordRoot = "G";
                }
                else
                {
                    if (!activity.chordRoot.isEmpty()) 
                        activity.chordBass = "G";
                }
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_a:
                if (!activity.slashMode)
                {
                    activity.parseChord("");
                    activity.chordRoot = "A";
                }
                else
                {
                    if (!activity.chordRoot.isEmpty()) 
                        activity.chordBass = "A";
                }
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_b:
                if (!activity.slashMode)
                {
                    activity.parseChord("");
                    activity.chordRoot = "B";
                }
                else
                {
                    if (!activity.chordRoot.isEmpty()) 
                        activity.chordBass = "B";
                }
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_flat_sharp:
                // In normal mode the root accidental cycles 0, 1, 2 and back to 0. In slash mode
                // the bass string, a letter plus an optional sign, cycles from natural to sharp,
                // sharp to flat and flat back to natural. For example "F" becomes "F" plus
                // sharpSign, then "F" plus flatSign, then "F" again.
                if (!activity.slashMode)
                    activity.chordAccidental = (activity.chordAccidental + 1) % 3;
                else
                {
                    // An empty bass is skipped; without this check, substring(0, 1) would throw on
                    // the empty string.
                    if (!activity.chordBass.isEmpty())
                    {
                        String root = activity.chordBass.substring(0, 1);
                        // indexOf(...) > 0 means the sign was found after the letter at index 0.
                        if (activity.chordBass.indexOf(activity.sharpSign) > 0)
                            activity.chordBass = root + activity.flatSign;
                        else if (activity.chordBass.indexOf(activity.flatSign) > 0)
                            activity.chordBass = root;
                        else
                            activity.chordBass = root + activity.sharpSign;  
                    }
                }
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_minor_major:
                // thirdMode cycles 0, 1, 2. Modes 1 and 2 cannot coexist with sus4 or with
                // ninthMode 2 or 3, so entering either mode clears those.
                activity.thirdMode = (activity.thirdMode + 1) % 3;
                if (activity.thirdMode == 1 || activity.thirdMode == 2)
                {
                    if (activity.sus4)
                        activity.sus4 = false;
                    if (activity.ninthMode == 2 || activity.ninthMode == 3)
                        activity.ninthMode = 0;
                }
                // fifthMode 2 is kept only while thirdMode is 1. For example, with thirdMode 1 and
                // fifthMode 2, one press moves thirdMode to 2 and resets fifthMode to 0.
                if (activity.fifthMode == 2 && (activity.thirdMode == 0 || activity.thirdMode == 2))
                    activity.fifthMode = 0;
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_7:
                // With the seventh on, ninthMode 1 is not allowed, so it drops to 0; the 9 button
                // likewise skips mode 1 while the seventh is on.
                activity.chordSeventh = !activity.chordSeventh;
                if (activity.chordSeventh && activity.ninthMode == 1)
                    activity.ninthMode = 0;
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_5:
                // fifthMode cycles 0, 1, 2. Mode 1 clears sus4. Mode 2 survives only when
                // thirdMode is 1; otherwise it falls back to 0, so the button just toggles between
                // 0 and 1. Every press also clears ninthMode 2 or 3.
                activity.fifthMode = (activity.fifthMode + 1) % 3;
                if (activity.fifthMode == 1 && activity.sus4)
                    activity.sus4 = false;
                else if (activity.fifthMode == 2 && activity.thirdMode != 1)
                    activity.fifthMode = 0;
                if (activity.ninthMode == 2 || activity.ninthMode == 3)
                    activity.ninthMode = 0;
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_9:
                // ninthMode cycles 0 to 3. With the seventh on, mode 1 becomes 2, so a press from
                // 0 lands on 2. Modes 2 and 3 reset both thirdMode and fifthMode to 0.
                activity.ninthMode = (activity.ninthMode + 1) % 4;
                if (activity.ninthMode == 1 && activity.chordSeventh)
                    activity.ninthMode = 2;
                if (activity.ninthMode == 2 || activity.ninthMode == 3)
                {
                    activity.thirdMode = 0;
                    activity.fifthMode = 0;
                }
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_sus4:
                // Turning sus4 on resets the third and fifth modes; turning it off changes nothing
                // else.
                activity.sus4 = !activity.sus4;
                if (activity.sus4)
                {
                    activity.thirdMode = 0;
                    activity.fifthMode = 0;
                }
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_slash:
                // Slash mode decides whether the letter and accidental buttons edit the bass
                // rather than the root.
                activity.slashMode = !activity.slashMode;
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_erase:
                activity.parseChord("");
                activity.refreshChord();
                break;
            case R.id.btn_edit_chord_cancel:
                // close the chord editor
                ((ViewGroup) activity.chordEditor.getParent()).removeView(activity.chordEditor);                    
                activity.chordEditor = null;
                activity.chordEditorContainer.setVisibility(View.GONE);
                break;
            case R.id.btn_edit_chord_save:
                activity.dirty = true;
                // A slash with no bass still ends the text in a trailing character, so that last
                // character is dropped before saving, unless there is no text at all.
                if (activity.slashMode) 
                if (activity.chordBass.isEmpty() && activity.chordEditor.getText().length() > 0)
                {
                    // The text is shortened by exactly one character before it is stored below.
                    String chord = activity.chordEditor.getText().toString();
                    chord = chord.substring(0, chord.length() - 1);
                    activity.chordEditor.setText(chord);
                }
                // save the chord and its position
                SectionDisplay sectionDisplay = (SectionDisplay) ((ViewGroup) activity.displayContainer.getChildAt(activity.chordEditSection)).getChildAt(1);
                // chordIndex is -1 when the touch did not land on an existing chord.
                if (activity.chordIndex < 0) // a new chord instead of replacing
                {
                    // The section's chord list is kept in ascending x order. The loop stops at the
                    // first chord whose x is greater than the box's x and inserts there. For
                    // example, with chords at x 0, 40 and 80 and the box at 50, i ends at 2. A
                    // chord at an equal x stays before the new one.
                    ArrayList<ScoreEntry> section = activity.score.get(activity.chordEditSection).getChords();
                    // The box's float x is truncated to whole pixels. This stored x is what the
                    // touch listener later matches within 3 pixels to reselect the chord.
                    int x = (int) activity.chordEditor.getX();
                    int i = 0;
                    // determine the position of the new note in its section
                    for (; i < section.size(); i++)
                    {
                        if (section.get(i).getX() > x)
                            break;
                    }
                    // add a new note to the section, indexed i, the beat is x and position is 
                    // the capsule index plus the capsule location in the beats in the scroller, which is beatOffset
                    section.add(i, new ScoreEntry(activity.chordEditor.getText().toString(), x, 
                            activity.beatOffset + sectionDisplay.getBeatsBefore(sectionDisplay.findBeatIndex(activity.chordEditor.getX(), false))));   
                }
                else // changing existing chord
                {
                    // clear the chord if the chord box is empty
                    if (activity.chordEditor.getText().toString().isEmpty())
                    {
                        // An empty box deletes the chord that was selected at chordIndex.
                        activity.score.get(activity.chordEditSection).getChords().remove(activity.chordIndex);
                    }
                    else
                    {
                        // Only the name and the time change; the stored x stays as it was. The
                        // time is recomputed the same way as for a new chord: beatOffset, the
                        // beats in all earlier sections, plus the beats before the box's position
                        // in this section.
                        activity.score.get(activity.chordEditSection).getChords().get(activity.chordIndex).setName(activity.chordEditor.getText().toString());
                        activity.score.get(activity.chordEditSection).getChords().get(activity.chordIndex).setTime(activity.beatOffset + sectionDisplay.getBeatsBefore(sectionDisplay.findBeatIndex(activity.chordEditor.getX(), false)));
                    } 
                }
                // close the chord editor view
                ((ViewGroup) activity.chordEditor.getParent()).removeView(activity.chordEditor);                    
                // Nulling the field sends later clicks to the no-editor branch. refreshChords then
                // redraws the chords from the updated score before the panel is hidden.
                activity.chordEditor = null;
                activity.refreshChords();
                activity.chordEditorContainer.setVisibility(View.GONE);
                break;
            }
        }
        else // not editing chord, for exiting chord editor in all cases
        {
            // With no box open, the letter and modifier buttons fall through and do nothing.
            switch (v.getId())
            {
            case R.id.vg_edit_chord_editor:
            case R.id.btn_edit_chord_cancel:
            case R.id.btn_edit_chord_save:
                activity.chordEditorContainer.setVisibility(View.GONE);
            }
        }
    }
    
}
