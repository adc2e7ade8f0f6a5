/*
 * Creates and versions the app's SQLite database. Sections link to a score by score_id, and notes
 * and chords link to a section by section_id.
 */
package cc.lanreria.meecomposer.free;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ScoreDatabaseHelper extends SQLiteOpenHelper{

	private final static String dbName = "mee-composer-free.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the old version on an
	 * existing database.
	 */
	private final static int dbVersion = 2;
			
	public ScoreDatabaseHelper(Context context) {
		super(context, dbName, null, dbVersion);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table score(_id integer primary key autoincrement, title text not null, lyricist text, composer text, beats_per_measure integer, unit_beat integer, speed integer, key integer default 0, last_update text not null );");
		db.execSQL("create table section(_id integer primary key autoincrement, score_id integer not null, type integer default 0, pre_notes integer default 0, draw_remain integer default 1 );");
		db.execSQL("create table note(_id integer primary key autoincrement, section_id integer not null, pitch integer default 0, octave integer default 0, flat_sharp integer default 0, beat integer default 0, zero integer default 0, triplet integer default 0 );");
		db.execSQL("create table chord(_id integer primary key autoincrement, section_id integer not null, chord text, pos_x integer default 0, pos_total_beats integer default -1 );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version-1 database gets pos_total_beats with default -1, matching the chord table that
		// onCreate builds for a new install.
		if(oldVersion < 2)
		{
			db.execSQL("ALTER TABLE " + ChordDao.tableName + " ADD COLUMN " + ChordDao.KEY_POS_TOTAL_BEATS + " integer default -1;");
		}
	}
}
