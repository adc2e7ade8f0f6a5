/*
 * UI-thread task that only advances the fragment's tick and group counters on off-beat ticks.
 */
package cc.lanreria.meecomposer.free;

class CountTickTask implements Runnable {
	final BeatFragment beatFragment;
	
	CountTickTask(BeatFragment fragment) {
		this.beatFragment = fragment;
	}
	
	@Override
	public void run() {
		beatFragment.advanceTick();
	}
}
