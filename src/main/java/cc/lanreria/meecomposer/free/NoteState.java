/*
 * Holds one note's pitch, octave, accidental, length, zero and tuplet values as plain ints. Every
 * field starts at 0 unless a constructor sets it. copy and clone give an independent instance with
 * the same six values.
 */
package cc.lanreria.meecomposer.free;

public class NoteState {
	private int pitch, octave, accidental, length, zero, tuplet;
	
	public NoteState() {
		this.pitch = 0;
		this.octave = 0;
		this.accidental = 0;
		this.length = 0;
		this.zero = 0;
		this.tuplet = 0;
	}
	/**
	 * Length, zero and tuplet stay 0 here, which is the same as the default constructor for those
	 * fields.
	 */
	public NoteState(int pitch, int octave, int accidental) {
		this.pitch = pitch;
		this.octave = octave;
		this.accidental = accidental;
		this.length = 0;
		this.zero = 0;
		this.tuplet = 0;
	}
	public NoteState(int pitch, int octave, int accidental, int length) {
		this.pitch = pitch;
		this.octave = octave;
		this.accidental = accidental;
		this.length = length;
		this.zero = 0;
		this.tuplet = 0;
	}
	/**
	 * The only constructor that sets all six fields, and copy relies on it.
	 */
	public NoteState(int pitch, int octave, int accidental, int length, int zero, int tuplet) {
		this.pitch = pitch;
		this.octave = octave;
		this.accidental = accidental;
		this.length = length;
		this.zero = zero;
		this.tuplet = tuplet;
	}
	
	public int getPitch() {
		return this.pitch;
	}
	public void setPitch(int pitch) {
		this.pitch = pitch;
	}
	/**
	 * The tuplet has no single setter; it changes only together with zero, the note's place in
	 * the tuplet.
	 */
	public void setTuplet(int tuplet, int zero) {
		this.tuplet = tuplet;
		this.zero = zero;
	}
	
	public int getOctave() {
		return this.octave;
	}
	public void setOctave(int o) {
		this.octave = o;
	}
	
	public int getAccidental() {
		return this.accidental;
	}
	public void setAccidental(int a) {
		this.accidental = a;
	}
	
	/**
	 * Delegates to copy instead of Object.clone, so the result is always a new NoteState built
	 * through the constructor.
	 */
	public Object clone() {
		return copy();// Deep Copy
	}
	
	public int getLength() {
		return this.length;
	}
	public void setLength(int l) {
		this.length = l;
	}
	
	public int getZero() {
		return this.zero;
	}
	public void setZero(int z) {
		this.zero = z;
	}
	
	public int getTuplet() {
		return this.tuplet;
	}
	
	/**
	 * All fields are ints, so changing the copy never affects the original.
	 */
	public NoteState copy() {
		return new NoteState(pitch, octave, accidental, length, zero, tuplet);
	}
}
