/*
 * Stores the sections of each score as rows keyed by score_id, each holding a type, a pre-notes
 * count and a draw flag kept as 1 or 0. An open method must run before any query, and getSections
 * returns Measure objects built from the rows in ascending id order.
 */
package cc.lanreria.meecomposer.free;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SectionStore {

	private String[] columns = { 
			"_id",
			"score_id",			
			"type",
			"pre_notes",
			"draw_remain" };

	private SQLiteDatabase database;
	private ScoreDatabaseHelper dbHelper;

	public SectionStore(ScoreDatabaseHelper db) {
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
	 * New sections start with zero pre-notes and the draw flag off.
	 */
	public long insertSection(long score_id, int type) {
		
		ContentValues values = new ContentValues();
		values.put("score_id", score_id);
		values.put("type", type);
		values.put("pre_notes", 0);
		values.put("draw_remain", 0);
		
		return database.insert("section", null, values);
	}
	
	public long insertSectionDetailed(long score_id, int type, int prev, boolean draw) {
		
		ContentValues values = new ContentValues();
		values.put("score_id", score_id);
		values.put("type", type);
		values.put("pre_notes", prev);
		if( draw )
			values.put("draw_remain", 1);
		else
			values.put("draw_remain", 0);
		
		return database.insert("section", null, values);
	}

	public ArrayList getSections(long score_id) {
		ArrayList ret = new ArrayList();

		// query for sections in this score
		Cursor sCursor = database.query("section",
				columns, "score_id=" + score_id,
				null, null, null, "_id");

		// A score with no sections gives an empty list.
		if (sCursor != null && sCursor.getCount() > 0) {
			sCursor.moveToFirst();
			while (!sCursor.isAfterLast()) {

				// load sections
				Measure section = new Measure(sCursor.getLong(0));
				// The row's type, pre-notes and draw flag go to setLayout in that order; the flag
				// is true for any stored value above 0.
				section.setLayout(sCursor.getInt(2), sCursor.getInt(3), sCursor.getInt(4) > 0);				
				ret.add(section);

				sCursor.moveToNext();
			}
		}
		sCursor.close();

		return ret;
	}

	public int updateSection(Measure measure) {
		ContentValues values = new ContentValues();
		// The measure's type and pre-notes go to the type and pre_notes columns, the order setLayout
		// receives them on load.
		values.put("type", measure.getType());
		values.put("pre_notes", measure.getPreNotes());
		if( measure.isDrawRemain() )
			values.put("draw_remain", 1);
		else
			values.put("draw_remain", 0);

		// Returns the number of rows changed, 0 when no section has the measure's id.
		return database.update("section", values,
				"_id=" + measure.getId(), null);
	}

	/**
	 * Both ids must match, so a section id belonging to another score deletes nothing.
	 */
	public void deleteSection(long score_id, long section_id) {
		
		database.delete("section",
				"score_id = " + score_id + 
				" and " +  "_id = " + section_id, null);
		
	}
	
	/**
	 * Removes every section of the score at once, whatever its id.
	 */
	public void deleteSections(long score_id) {
		database.delete("section",
				"score_id = " + score_id, null);
	}



}
