package cc.lanreria.meecomposer.free;

/**
 * Score metadata; the no-argument constructor gives an empty title, revision 0 and playIndex -1.
 */
public class ScoreEntry {
	private String title;
	private int revision;
	private int playIndex;
	
	public ScoreEntry() {
		title = "";
		revision = 0;
		playIndex = -1;
	}
	
	public ScoreEntry(String title, int revision, int playIndex) {
		this.title = title;
		this.revision = revision;
		this.playIndex = playIndex;
	}
	public String getTitle() {
		return title;
	}
	public void setRevision(int revision) {
		this.revision = revision;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getRevision() {
		return revision;
	}

	public void setPlayIndex(int playIndex) {
		this.playIndex = playIndex;
	}

	public int getPlayIndex() {
		return playIndex;
	}

}
