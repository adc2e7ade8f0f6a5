package cc.lanreria.meecomposer.free;

import java.util.ArrayList;

/**
 * Its list elements are the measure's NoteState items. Its chords are kept in a separate list.
 */
public class Measure extends ArrayList<NoteState> {
	private ArrayList chords;
	private long id;
	private int type, preNotes;
	private boolean drawRemain;
	
	public Measure() {
		// An id of -1 marks a section that has no row yet.
		id = -1;
		type = 0;
		preNotes = 0;
		drawRemain = false;
		
		chords = new ArrayList();
	}
	public Measure(long id) {
		this.id = id;
		type = 0;
		preNotes = 0;
		drawRemain = false;
		
		chords = new ArrayList();
	}
	public Measure(long id, int type) {
		this.id = id;
		this.type = type;
		preNotes = 0;
		drawRemain = false;
		
		chords = new ArrayList();
	}
	
	public long getId() {
		return this.id;
	}
	
	public void setPreNotes(int p) {
		this.preNotes = p;
	}
	
	public void setLayout(int type, int preNotes, boolean drawRemain) {
		this.type = type;
		this.preNotes = preNotes;
		this.drawRemain = drawRemain;
	}
	
	public void setChords(ArrayList chords) {
		// The chords are copied, so later changes to the caller's list do not affect this measure.
		this.chords.clear();
		this.chords.addAll(chords);
	}
	
	public int getPreNotes() {
		return this.preNotes;
	}
	
	public int getType() {
		return this.type;
	}
	
	public boolean isDrawRemain() {
		return this.drawRemain;
	}
	
	public ArrayList<ScoreEntry> getChords() {
		return this.chords;
	}
}
