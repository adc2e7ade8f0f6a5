package cc.lanreria.meecomposer.free;

/**
 * Score metadata; the no-argument constructor gives an empty title, revision 0 and playIndex -1.
 */
public class ScoreEntry {
	public static final String defaultUsername = "MeeComposer";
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
	public String getName() {
		return title;
	}
	public void setX(int revision) {
		this.revision = revision;
	}
	public void setName(String title) {
		this.title = title;
	}
	public int getX() {
		return revision;
	}

	public void setTime(int playIndex) {
		this.playIndex = playIndex;
	}

	public int getTime() {
		return playIndex;
	}

}
