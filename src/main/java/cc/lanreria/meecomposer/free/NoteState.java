package cc.lanreria.meecomposer.free;

/**
 * Note data holder. Every field defaults to 0 unless it is passed to a constructor.
 */
public class NoteState {
	private int pitch, startTick, length, velocity, detune, octave;
	
	public NoteState() {
		this.pitch = 0;
		this.startTick = 0;
		this.length = 0;
		this.velocity = 0;
		this.detune = 0;
		this.octave = 0;
	}
	public NoteState(int pitch, int startTick, int length) {
		this.pitch = pitch;
		this.startTick = startTick;
		this.length = length;
		this.velocity = 0;
		this.detune = 0;
		this.octave = 0;
	}
	public NoteState(int pitch, int startTick, int length, int velocity) {
		this.pitch = pitch;
		this.startTick = startTick;
		this.length = length;
		this.velocity = velocity;
		this.detune = 0;
		this.octave = 0;
	}
	public NoteState(int pitch, int startTick, int length, int velocity, int detune, int octave) {
		this.pitch = pitch;
		this.startTick = startTick;
		this.length = length;
		this.velocity = velocity;
		this.detune = detune;
		this.octave = octave;
	}
	
	public int getPitch() {
		return this.pitch;
	}
	public void setPitch(int pitch) {
		this.pitch = pitch;
	}
	/**
	 * Octave has no single setter; it changes only together with detune.
	 */
	public void setOctaveDetune(int octave, int detune) {
		this.octave = octave;
		this.detune = detune;
	}
	
	public int getStartTick() {
		return this.startTick;
	}
	public void setStartTick(int s) {
		this.startTick = s;
	}
	
	public int getLength() {
		return this.length;
	}
	public void setLength(int l) {
		this.length = l;
	}
	
	/**
	 * All fields are ints, so copy() produces a fully independent note.
	 */
	public Object clone() {
		return copy();// Deep Copy
	}
	
	public int getVelocity() {
		return this.velocity;
	}
	public void setVelocity(int v) {
		this.velocity = v;
	}
	
	public int getDetune() {
		return this.detune;
	}
	public void setDetune(int d) {
		this.detune = d;
	}
	
	public int getOctave() {
		return this.octave;
	}
	
	public NoteState copy() {
		return new NoteState(pitch, startTick, length, velocity, detune, octave);
	}
}
