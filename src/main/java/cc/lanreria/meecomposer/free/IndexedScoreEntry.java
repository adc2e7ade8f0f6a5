package cc.lanreria.meecomposer.free;

public class IndexedScoreEntry extends ScoreEntry {

	private int duration;
	
	public IndexedScoreEntry() {
		this.duration = 0; // default to 0.
	}
	
	/**
	 * Copies name, x and time from the given chord and adds its duration in beats.
	 */
	public IndexedScoreEntry(ScoreEntry scoreEntry, int duration) {
		super(scoreEntry.getName(), scoreEntry.getX(), 
				scoreEntry.getTime());
		this.duration = duration;
	}
	
	public int getDuration() {
		return duration;
	}
}
