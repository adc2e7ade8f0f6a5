package cc.lanreria.meecomposer.free;

/**
 * A chord: its name, its x position in pixels on the section's chord strip and its time in
 * sixteenths from the start of the score; the no-argument constructor gives an empty name, x 0
 * and time -1.
 */
public class ScoreEntry {
	public static final String defaultUsername = "MeeComposer";
	private String name;
	private int x;
	private int time;
	
	public ScoreEntry() {
		name = "";
		x = 0;
		time = -1;
	}
	
	public ScoreEntry(String name, int x, int time) {
		this.name = name;
		this.x = x;
		this.time = time;
	}
	public String getName() {
		return name;
	}
	public void setX(int x) {
		this.x = x;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getX() {
		return x;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getTime() {
		return time;
	}

}
