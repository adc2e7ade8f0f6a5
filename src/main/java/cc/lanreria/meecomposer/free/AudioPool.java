/*
 * Holds one process-wide SoundPool with a per-sound lock and ResourceSoundThread for each piano
 * pitch (slots 0 to 88) and metronome type (slots 0 to 2). Call init first: it sets loaded and
 * creates the pool the load methods pass to each thread. A caller plays a sound by notifying that
 * sound's lock from the lock arrays. stopAll clears loaded, stops the threads and releases the
 * pool.
 */
package cc.lanreria.meecomposer.free;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class AudioPool {
	public static Object[] pianoLocks, metLocks;
	public static SoundPool soundPool;
	public static boolean loaded;
	public static ResourceSoundThread[] pianoThreads, metThreads;
	
	static {
		pianoLocks = new Object[89];
		pianoThreads = new ResourceSoundThread[89];
		metLocks = new Object[3];
		metThreads = new ResourceSoundThread[3];
	}
	
	public static void init() {
		loaded = true;
		
		// At most ten sounds play at once, on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	}
	
	/**
	 * This expects all 89 piano slots and metronome slots 1 and 2 to hold threads; an empty slot
	 * throws NullPointerException.
	 */
	public static void setVolume(float vol) {
		for (int i = 0; i < pianoThreads.length; i++) {
			pianoThreads[i].setVolume(vol);
		}
		metThreads[1].setVolume(vol);
		metThreads[2].setVolume(vol);
	}
	
	public static void loadPiano(Context cx, int pitch) {
		if (loaded) {
			// Each load makes a new lock, so callers must read the lock again from getPianoLocks
			// after reloading.
			pianoLocks[pitch] = new Object();
			pianoThreads[pitch] = new ResourceSoundThread(cx, soundPool, pianoLocks[pitch], "piano" + pitch);
			pianoThreads[pitch].start();
		}
	}
	
	public static void release() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}
	
	public static void loadMetronome(Context cx, int type) {
		if (loaded) {
			metLocks[type] = new Object();
			metThreads[type] = new ResourceSoundThread(cx, soundPool, metLocks[type], "met" + type);
			metThreads[type].start();
		}
	}
	
	public static Object[] getPianoLocks() {
		return pianoLocks;
	}
	
	public static Object[] getMetLocks() {
		return metLocks;
	}
	
	public static void stopAll() {
		// Clearing loaded first turns later load calls into no-ops until init runs again.
		loaded = false;
		
		for (int i = 0; i < pianoThreads.length; i++) {
			if (pianoThreads[i] != null)
				pianoThreads[i].stopThread();
		}
		for (int i = 1; i < metThreads.length; i++) {
			if (metThreads[i] != null)
				metThreads[i].stopThread();
		}
		release();
	}
}
