package cc.lanreria.meecomposer.free;

/**
 * Receives the numbered actions from the score page's buttons.
 */
public interface ScoreListener {
	public void onScoreAction(int action);
}
