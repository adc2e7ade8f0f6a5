/*
 * Loads a raw resource, found by its name, into a shared SoundPool. The thread then waits on a
 * lock and plays the sound once each time that lock is notified, at the current volume. stopThread
 * sets the stop flag and interrupts the thread so it leaves its wait.
 */
package cc.lanreria.meecomposer.free;

import android.content.Context;
import android.media.SoundPool;

public class ResourceSoundThread extends Thread {
	private boolean stopped = false, releaseOnStop = false;
	private float volume;
	private SoundPool pool;
	private Object lock;
	private int soundId;
	
	public ResourceSoundThread(Context cx, SoundPool soundPool, Object lock, String resName) {
		this(cx, soundPool, lock, resName, 0.5f);
	}
	
	public ResourceSoundThread(Context cx, SoundPool soundPool, Object lock, String resName, float vol) {
		pool = soundPool;
		this.lock = lock;
		soundId = pool.load(cx, cx.getResources().getIdentifier(resName, "raw", cx.getPackageName()), 1);
		volume = vol;
	}
	
	public synchronized void stopThread() {
		stopped = true;
		this.interrupt();
	}
	
	public void setVolume(float vol) {
		volume = vol;
	}
	
	public void run() {
		while(!stopped) {
			synchronized(lock) {
				try {
			  		// Only a thread that is already waiting is woken, so a notify sent while the
			  		// thread is between waits plays nothing.
			  		lock.wait();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// After stopThread's interrupt, the flag is already set, so the woken thread skips
			// playing and the loop exits.
			if (!stopped)
				pool.play(soundId, volume, volume, 1, 0, 1f);
			else if (releaseOnStop) {
				pool.release();
				pool = null;
			}
		}
	}
}
