/*
 * Ends any running bar sweep, then returns bar 1 to zero offset and bar 2 to the full metronome
 * height.
 */
package cc.lanreria.meecomposer.free;

class ResetBarsTask implements Runnable {
	final BeatFragment beatFragment;
	
	ResetBarsTask(BeatFragment fragment) {
		this.beatFragment = fragment;
	}
	
	@Override
	public void run() {
		// Finish animations if running.
		if ( beatFragment.bar1Animator.isRunning() ) beatFragment.bar1Animator.end();
		if ( beatFragment.bar2Animator.isRunning() ) beatFragment.bar2Animator.end();
		
		// Done after end(), which jumps each animator to its final value first.
		beatFragment.bar1.setTranslationY(0);
		beatFragment.bar2.setTranslationY(beatFragment.metronomeHeight);
	}
}
