/*
 * At each half beat, ends bar 1's sweep, advances the tick, then starts bar 2's full upward sweep.
 */
package cc.lanreria.meecomposer.free;

class HalfBeatTickTask implements Runnable {
	final BeatFragment beatFragment;
	
	HalfBeatTickTask(BeatFragment fragment) {
		this.beatFragment = fragment;
	}
	
	@Override
	public void run() {
		if ( beatFragment.bar1Animator.isRunning() ) beatFragment.bar1Animator.end();
		beatFragment.advanceTick();
		beatFragment.animateBar2Full();
	}
}
