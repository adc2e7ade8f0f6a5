/*
 * Loads a sound from a file path into a shared SoundPool and plays it each time its lock is
 * notified. It keeps the latest stream id so stopSound can cut that playback short. stopThread
 * sets the stop flag and interrupts the wait so the loop ends.
 */
package cc.lanreria.meecomposer.free;

import android.content.Context;
import android.media.SoundPool;

public class SoundWorker extends Thread {
	private SoundPool pool;
	private Object lock;
	private boolean stopped = false, releaseOnStop = false;
	private float volume;
	private int soundId, streamId = 0;
	
	public SoundWorker(Context cx, SoundPool soundPool, Object lock, String localPath, float vol) {
		pool = soundPool;
		this.lock = lock;
		soundId = pool.load(localPath, 1);
		volume = vol;
	}
	
	public synchronized void stopThread() {
		stopped = true;
		this.interrupt();
	}
	
	public void setVolume(float vol) {
		volume = vol;
	}
	
	public synchronized void stopSound() {
		pool.stop(streamId);
	}
	
	public void run() {
		while(!stopped) {
			synchronized(lock) {
				try {
					lock.wait();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			if (!stopped)
				streamId = pool.play(soundId, volume, volume, 1, 0, 1f);
			else if (releaseOnStop) {
				pool.release();
				pool = null;
			}
		}
	}
}
