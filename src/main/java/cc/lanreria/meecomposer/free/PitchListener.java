package cc.lanreria.meecomposer.free;

/**
 * Interface for handling events in the pitch edition screen
 * 
 */
public interface PitchListener {
	
	/**
	 * Receives 1 to 7 for pitch buttons, 11 and 12 for octave up and down, 13 for an accidental
	 * change and 14 for delete.
	 */
	public void onPitchCommand(int command);
	
}
