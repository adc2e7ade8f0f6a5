/*
 * Deletes a song and all its stored data once the user confirms. It reads the score's id from the
 * activity's score list, then deletes the notes and chords of each section, then the sections,
 * then the score row itself. Last, it removes the song from the in-memory list, refreshes the
 * adapter and hides the dialog. Each store is created fresh on an activity field, opened writable
 * and closed after use.
 */
package cc.lanreria.meecomposer.free;

import android.view.View;

import java.util.ArrayList;

/**
 * Handles click on the delete confirmation button
 */
final class DeleteSongClickListener implements View.OnClickListener 
{
    final ActivityMain activity;

    /**
     * rowIndex is used only for the highlight; songIndex indexes activity.scores. The two are kept
     * separately.
     */
    private int rowIndex;
    private int songIndex;
    
    public DeleteSongClickListener(ActivityMain activity, int rowIndex, int songIndex)
    {
        super();
        this.activity = activity;
        this.rowIndex = rowIndex;
        this.songIndex = songIndex;
    }
    
    public void onClick(View v) 
    {
        activity.setRowHighlighted(rowIndex, false);
        // delete associated records in other tables
        long id = activity.scores.get(songIndex).getId();
        activity.sectionDao = new SectionStore(activity.dbHelper);
        activity.sectionDao.openWritable();
        activity.noteDao = new NoteStore(activity.dbHelper);
        activity.noteDao.openWritable();
        activity.chordDao = new ChordDao(activity.dbHelper);
        activity.chordDao.openWritable();
        ArrayList<Measure> sections = activity.sectionDao.getSections(id);
        // delete the notes and chords before deleting their parent sections
        for (int i = 0; i < sections.size(); i++)
        {
            activity.noteDao.deleteNotes(sections.get(i).getId());
            activity.chordDao.deleteChords(sections.get(i).getId());
        }
        // The sections are deleted only after the loop above, because the loop needs the section
        // list to find each section's notes and chords.
        activity.sectionDao.deleteSections(id);
        activity.noteDao.close();
        activity.chordDao.close();
        activity.sectionDao.close();
        
        activity.scoreDao = new ScoreStore(activity.context, activity.dbHelper);
        activity.scoreDao.openWritable();
        activity.scoreDao.deleteScore(id);
        activity.scoreDao.close();
        // The in-memory entry is removed only after the database rows are gone.
        // notifyDataSetChanged then redraws the list without that row.
        activity.scores.remove(songIndex);
        activity.scoreAdapter.notifyDataSetChanged();
        activity.deleteConfirmDialog.setVisibility(View.GONE);
    }

}
