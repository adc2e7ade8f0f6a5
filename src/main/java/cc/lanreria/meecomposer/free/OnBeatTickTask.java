/*
 * On each beat, ends bar 2's sweep, advances the tick and restarts bar 1's full sweep.
 */
package cc.lanreria.meecomposer.free;

class OnBeatTickTask implements Runnable {
	final BeatFragment beatFragment;
	
	OnBeatTickTask(BeatFragment fragment) {
		this.beatFragment = fragment;
	}
	
	@Override
	public void run() {
		if ( beatFragment.bar2Animator.isRunning() ) beatFragment.bar2Animator.end();
		beatFragment.advanceTick();
		beatFragment.animateBar1Full();
		if ( beatFragment.tapping ) {
			// Offset of this beat within its bar: tick 20 with 4 ticks per beat and 4 beats per
			// bar gives 5 % 4 * 4 = 4.
			beatFragment.listener.onBeatCommand(BeatFragment.BEAT_SHIFT_CMD, (beatFragment.beatTick / beatFragment.ticksPerBeat) % beatFragment.beatsBar * beatFragment.ticksPerBeat);
		}
	}
}
