package cc.lanreria.meecomposer.free;

public class IndexedScoreEntry extends ScoreEntry {

	private int index;
	
	public IndexedScoreEntry() {
		this.index = 0; // default to 0.
	}
	
	/**
	 * Copies title, revision and playIndex from the given entry and adds the index.
	 */
	public IndexedScoreEntry(ScoreEntry scoreEntry, int index) {
		super(scoreEntry.getName(), scoreEntry.getX(), 
				scoreEntry.getTime());
		this.index = index;
	}
	
	public int getDuration() {
		return index;
	}
}
