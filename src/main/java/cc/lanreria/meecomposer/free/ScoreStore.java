/*
 * Reads and writes score rows through a database taken from the shared helper. One of the open
 * methods must run first, since every query uses the database field they set, and close releases
 * the helper. Inserts and updates stamp last_update with the current day, and the list queries
 * sort on it, newest first. Each read maps the columns array in order onto Score.setFields, so the
 * array order and the argument order must stay in step.
 */
package cc.lanreria.meecomposer.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Date;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ScoreStore {

	/**
	 * Indices into this array are used by every cursor read below: 1 to 3 are text, 4 to 7
	 * integers and 8 the update date.
	 */
	private String[] columns = { "_id", 
			"title",
			"lyricist",
			"composer",
			"beats_per_measure",
			"unit_beat",
			"speed",
			"key",
			"last_update" };

	private SQLiteDatabase database;
	private ScoreDatabaseHelper dbHelper;
	/**
	 * Used only by createScore to read the user's name for the default lyricist and composer.
	 */
	private Context context;

	public ScoreStore(Context context, ScoreDatabaseHelper db) {
		this.context = context;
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

	public long insertScore(Score score) {

		ContentValues values = new ContentValues();
		values.put("title", score.getTitle());
		values.put("lyricist", score.getLyricist());
		values.put("composer", score.getComposer());
		values.put("beats_per_measure", score.getBeatsPerMeasure());
		values.put("unit_beat", score.getBeatUnit());
		values.put("speed", score.getTempo());
		values.put("key", score.getTranspose());

		// java.sql.Date prints as year-month-day, so the stored text orders by day when sorted as
		// a string.
		Date today = new Date(new java.util.Date().getTime());
		values.put("last_update", today.toString());

		return database.insert("score", null, values);
	}

	/**
	 * Inserts a blank score with defaults of four beats of unit 4 at speed 90 and key 0, and
	 * returns the new row id, which insert reports as -1 on failure.
	 */
	public long createScore() {

		ContentValues values = new ContentValues();
		
		values.put("title", "New Song");
		Settings settings = new Settings(context);
		values.put("lyricist",settings.getUsername());
		values.put("composer",settings.getUsername());
		values.put("beats_per_measure", 4);
		values.put("unit_beat", 4);
		values.put("speed", 90);
		values.put("key", 0);

		Date today = new Date(new java.util.Date().getTime());
		values.put("last_update", today.toString());

		long id = database.insert("score", null,
				values);

		return id;

	}

	public Score getScore(long score_id) {
		
		// Stays null when no row has this id.
		Score score = null;

		// query for the score, should be only one row
		Cursor cursor = database.query("score",
				columns, "_id=" + score_id, null,
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			score = new Score(score_id);
			score.setFields( 
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3),
					cursor.getInt(4), 
					cursor.getInt(5), 
					cursor.getInt(6), 
					cursor.getInt(7), 
					cursor.getString(8) );

			
		}
		cursor.close();
		
		return score;
	}

	public ArrayList searchScores(String str) {
		ArrayList list = new ArrayList();

		String search = str.trim();
		if (search != null && search.length() > 0) {
			// Words are split on spaces after trimming; a blank or empty string skips the query
			// and returns an empty list.
			StringTokenizer tokens = new StringTokenizer(search, " ");

			// every word must appear in the title; words are bound as arguments
			ArrayList<String> args = new ArrayList<String>();
			String q = "title LIKE ?";
			// The first word is taken before the loop since the check above guarantees one; for
			// example blue moon builds title LIKE ? AND title LIKE ? with %blue% and %moon%.
			args.add("%" + tokens.nextToken() + "%");

			while (tokens.countTokens() > 0) {
				String w = tokens.nextToken();
				if (!w.equals("")) {
					q = q + " AND title LIKE ?";
					args.add("%" + w + "%");
				}
			}
			
			Cursor cursor = database.query("score",
					columns, q, args.toArray(new String[args.size()]), null, null,
					"last_update DESC, _id DESC");

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Score score = new Score(cursor.getLong(0));
					score.setFields(
							cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getInt(4), 
							cursor.getInt(5), 
							cursor.getInt(6), 
							cursor.getInt(7), 
							cursor.getString(8) );
					list.add(score);
					cursor.moveToNext();
				}
			}

			if (cursor != null)
				cursor.close();
		}

		return list;
	}

	public void deleteScore(long score_id) {
		database.delete("score",
				"_id = " + score_id, null);
	}

	/**
	 * Also refreshes last_update, and returns the number of rows changed, 0 when no score has this
	 * id.
	 */
	public int updateScore(Score score) {

		ContentValues values = new ContentValues();
		values.put("title", score.getTitle());
		values.put("lyricist", score.getLyricist());
		values.put("composer", score.getComposer());
		values.put("beats_per_measure", score.getBeatsPerMeasure());
		values.put("unit_beat", score.getBeatUnit());
		values.put("speed", score.getTempo());
		values.put("key", score.getTranspose());

		Date today = new Date(new java.util.Date().getTime());
		values.put("last_update", today.toString());

		int row = database.update("score", values,
				"_id=" + score.getId(), null);

		return row;
	}

	public ArrayList getAllScores() {
		ArrayList list = new ArrayList();

		Cursor cursor = database.query("score",
				columns, null, null, null, null, "last_update DESC, _id DESC");

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Score score = new Score(cursor.getLong(0));
				score.setFields(
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getInt(4), 
						cursor.getInt(5), 
						cursor.getInt(6), 
						cursor.getInt(7), 
						cursor.getString(8) );
				list.add(score);
				cursor.moveToNext();
			}
		}

		cursor.close();

		return list;
	}
}
