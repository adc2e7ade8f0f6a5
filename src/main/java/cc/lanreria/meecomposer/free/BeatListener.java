package cc.lanreria.meecomposer.free;

/**
 * Interface for interactions with the metronome screen in its host activity.
 * 
 */
public interface BeatListener {
	
	/**
	 * Receives one of the BEAT_*_CMD codes from BeatFragment together with its value.
	 */
	public void onBeatCommand(int command, int value);
}
