package cc.lanreria.meecomposer.free;

import java.util.ArrayList;

/**
 * Its list elements are the measure's NoteState items. The separate notes list is kept apart from
 * them.
 */
public class Measure extends ArrayList<NoteState> {
	private ArrayList notes;
	private long startTime;
	private int length, offset;
	private boolean locked;
	
	public Measure() {
		// A startTime of -1 marks a measure that has not been timed yet.
		startTime = -1;
		length = 0;
		offset = 0;
		locked = false;
		
		notes = new ArrayList();
	}
	public Measure(long startTime) {
		this.startTime = startTime;
		length = 0;
		offset = 0;
		locked = false;
		
		notes = new ArrayList();
	}
	public Measure(long startTime, int length) {
		this.startTime = startTime;
		this.length = length;
		offset = 0;
		locked = false;
		
		notes = new ArrayList();
	}
	
	public long getId() {
		return this.startTime;
	}
	
	public void setPreNotes(int o) {
		this.offset = o;
	}
	
	public void setLayout(int length, int offset, boolean locked) {
		this.length = length;
		this.offset = offset;
		this.locked = locked;
	}
	
	public void setNotes(ArrayList notes) {
		// The notes are copied, so later changes to the caller's list do not affect this measure.
		this.notes.clear();
		this.notes.addAll(notes);
	}
	
	public int getPreNotes() {
		return this.offset;
	}
	
	public int getType() {
		return this.length;
	}
	
	public boolean isLocked() {
		return this.locked;
	}
	
	public ArrayList<ScoreEntry> getChords() {
		return this.notes;
	}
}
