/*
 * Callbacks a metronome sends on each tick, when its sounds are ready, and on beats and accents.
 */
package cc.lanreria.meecomposer.free;

public interface MetronomeListener {
	public void onTick();
	public void onReady();
	public void onBeat(int type);
	public void onAccent();
	public void onAccentBeat();
}
