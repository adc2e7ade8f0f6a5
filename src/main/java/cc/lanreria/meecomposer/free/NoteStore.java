package cc.lanreria.meecomposer.free;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class NoteStore {
	
	private String[] columns = { "_id", 
			"section_id",
			"pitch",
			"octave",
			"flat_sharp",
			"beat",
			"zero",
			"triplet" };

	private SQLiteDatabase database;
	private ScoreDatabaseHelper dbHelper;

	public NoteStore(ScoreDatabaseHelper db) {
		this.dbHelper = db;
	}

	public void openReadable() {
		database = dbHelper.getReadableDatabase();
	}

	public void openWritable() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Every element of the measure is cast to NoteState, so a measure holding anything else throws
	 * ClassCastException partway, leaving the earlier notes already inserted.
	 */
	public void insertNotes(long section_id, Measure section) {
		for( int i=0; i<section.size(); i++ )
		{
			NoteState state = section.get(i);
			// insert the note for this section
			insertNote(section_id, 
					state.getPitch(), state.getOctave(), 
					state.getAccidental(), state.getLength(),
					state.getZero(), state.getTuplet());
		}
	}
	
	public long insertNote(long section_id, int pitch, int octave, 
			int flatSharp, int beat, int zero, int triplet)
	{
		ContentValues values = new ContentValues();
		values.put("section_id", section_id);
		values.put("pitch", pitch);
		values.put("octave", octave);
		values.put("flat_sharp", flatSharp);
		values.put("beat", beat);
		values.put("zero", zero);
		values.put("triplet", triplet);
		// getNotes reads these columns back in the same order.
		return database.insert("note", null, values);		
	}
	
	/**
	 * Notes come back in _id order, which is insertion order, so a measure reloads in the order
	 * insertNotes wrote it.
	 */
	public ArrayList getNotes(long measure_id)
	{
		ArrayList ret = new ArrayList();

		// query for notes in this measure
		Cursor nCursor = database.query("note",
				columns, "section_id=" + measure_id,
				null, null, null, "_id");
		if( nCursor != null && nCursor.getCount() > 0) {
			nCursor.moveToFirst();
			while( ! nCursor.isAfterLast() )
			{
				// add the note to this measure
				NoteState state = new NoteState(
						nCursor.getInt(2), nCursor.getInt(3), 
						nCursor.getInt(4), nCursor.getInt(5), 
						nCursor.getInt(6), nCursor.getInt(7) );
				ret.add(state);

				nCursor.moveToNext();
			} 
		}
		// If query returned null this line throws, even though the loop above guards against null.
		nCursor.close();
		
		return ret;
	}
	
	/**
	 * The measure's id is its section row id, the key SectionStore.updateSection uses too. Delete
	 * runs before insert so old and new notes never coexist.
	 */
	public void replaceNotes( Measure measure )
	{
		// delete old notes
		deleteNotes(measure.getId());

		insertNotes(measure.getId(), measure);
	}

	public void deleteNotes(long section_id) {
		database.delete("note", 
				"section_id = " + section_id, null);
	}
}
