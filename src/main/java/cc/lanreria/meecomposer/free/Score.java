package cc.lanreria.meecomposer.free;

import java.util.ArrayList;

/**
 * A score row with its sections, in _id order, as the list elements.
 */
public class Score extends ArrayList<Measure> {
	/**
	 * The score row's key, set only by the constructor.
	 */
	private long id;
	private String title, lyricist, composer, lastUpdate;
	private int beatsPerMeasure, beatUnit, tempo, transpose;
	
	/**
	 * The other fields stay null or 0 until setFields is called.
	 */
	public Score(long id) {
		this.id = id;
	}
	
	/**
	 * Columns 1 to 8 of the score table, in their order.
	 */
	public void setFields(String title, String lyricist, String composer, int beatsPerMeasure,
			int beatUnit, int tempo, int transpose, String lastUpdate) {
		this.title = title;
		this.lyricist = lyricist;
		this.composer = composer;
		// beatsPerMeasure over beatUnit is the time signature, for example 3 and 8 for 3/8.
		this.beatsPerMeasure = beatsPerMeasure;
		this.beatUnit = beatUnit;
		this.tempo = tempo;
		this.transpose = transpose;
		this.lastUpdate = lastUpdate;
	}
	
	public long getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLyricist() {
		return lyricist;
	}
	public String getComposer() {
		return composer;
	}
	public int getBeatsPerMeasure() {
		return beatsPerMeasure;
	}
	public int getBeatUnit() {
		return beatUnit;
	}
	/**
	 * The speed column, in beats per minute.
	 */
	public int getTempo() {
		return tempo;
	}
	/**
	 * The key column: half steps transposed.
	 */
	public int getTranspose() {
		return transpose;
	}
	/**
	 * May be negative, to transpose down.
	 */
	public void setTranspose(int transpose) {
		this.transpose = transpose;
	}
	public String getLastUpdate() {
		return lastUpdate;
	}
}
