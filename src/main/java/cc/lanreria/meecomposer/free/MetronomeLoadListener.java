/*
 * Counts successful sample loads for a metronome. When the second load succeeds, it tells the
 * metronome's listener it is ready.
 */
package cc.lanreria.meecomposer.free;

import android.media.SoundPool;

class MetronomeLoadListener implements SoundPool.OnLoadCompleteListener {
	final MetronomeThread metronome;

	MetronomeLoadListener(MetronomeThread thread) {
		metronome = thread;
	}

	@Override
	public void onLoadComplete(SoundPool pool, int sampleId, int status) {
		// Status 0 means the sample loaded; failed loads are not counted, so onReady does not fire
		// unless two loads succeed.
		if (status == 0) {
			metronome.loadedCount++;
			if (metronome.loadedCount == 2) {
				metronome.listener.onReady();
			}
		}
	}
}
