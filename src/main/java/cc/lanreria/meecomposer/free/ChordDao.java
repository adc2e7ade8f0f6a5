/*
 * Stores and reads the chords of one section in the chord table. Each chord row holds a name, an x
 * position and a total-beats time, which map to a ScoreEntry. openReadable or openWritable must be
 * called before any query, insert or delete, because db is unset until then.
 */
package cc.lanreria.meecomposer.free;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class ChordDao{
	
	public final static String tableName = "chord";
	public final static String KEY_ID = BaseColumns._ID;
	public final static String KEY_SECTION_ID = "section_id";
	public final static String KEY_CHORD = "chord";
	public final static String KEY_POS_X = "pos_x";
	public final static String KEY_POS_TOTAL_BEATS = "pos_total_beats";
	
	private ScoreDatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private String[] chordColumns =  {
			KEY_ID, 
			KEY_SECTION_ID,
			KEY_CHORD,
			KEY_POS_X,
			KEY_POS_TOTAL_BEATS
	};

	public ChordDao(ScoreDatabaseHelper dbHelper) {
		this.dbHelper = dbHelper;
	}
	
	/**
	 * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
	 */
	public long insertChord(long sectionId, String chord, int posX, int posTotalBeats){
        ContentValues values = new ContentValues();
        values.put(KEY_SECTION_ID, sectionId);
		values.put(KEY_CHORD, chord);
		values.put(KEY_POS_X, posX);
		values.put(KEY_POS_TOTAL_BEATS, posTotalBeats);
		long id = db.insert(tableName, null, values);
		return id;
	}
	
	/**
	 * Rows come back in _id order, and the columns are read by their index in chordColumns: 2 for
	 * the name, 3 for x and 4 for total beats.
	 */
	public ArrayList queryChords(long sectionId){
		String selection = KEY_SECTION_ID + "=" + sectionId;
		Cursor cursor = db.query(tableName, chordColumns, selection, null, null, null, KEY_ID);
		ArrayList chords = new ArrayList();
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String chord = cursor.getString(2);
				int offset = cursor.getInt(3);
				int totalBeats = cursor.getInt(4);
				ScoreEntry entry = new ScoreEntry(chord, offset, totalBeats);
				chords.add(entry);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return chords;
	}

	public void openWritable() {
		db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Deletes first, so passing an empty list clears the section's chords. Each entry is read as a
	 * ScoreEntry holding the chord's name, x position and time.
	 */
	public void replaceChords(long sectionId, ArrayList chords) {
		deleteChords(sectionId);
		for(int i = 0; i < chords.size(); i++){
			ScoreEntry entry = (ScoreEntry)chords.get(i);
			insertChord(sectionId, entry.getName(), entry.getX(), entry.getTime());
		}
		
	}
	
	public void openReadable() {
		db = dbHelper.getReadableDatabase();
	}

	public void deleteChords(long sectionId) {
		db.delete(tableName, KEY_SECTION_ID + " = " + sectionId, null);
	}

	/**
	 * Closes the helper's database, which any other store given the same helper also uses.
	 */
	public void close() {
        dbHelper.close();
	}
}
