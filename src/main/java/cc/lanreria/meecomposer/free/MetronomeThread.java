package cc.lanreria.meecomposer.free;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Drives ticks, beats and accents on its own thread. The two clicks wake the sound threads through
 * separate locks.
 */
public class MetronomeThread extends Thread {
	MetronomeListener listener;
	private Object beatLock, offBeatLock;
	private ResourceSoundThread clickHigh, clickLow;
	private int beatMs, sixteenthMs, accentIndex;
	private int[] accents;
	private SoundPool soundPool;
	private Activity activity;
	private float volume = 0.5f;
	/**
	 * With the defaults, ticksPerBeat = 16 / 4 = 4 and ticksPerBar = 16. Both values are computed
	 * once, so changing beatsPerBar later does not update ticksPerBar.
	 */
	private int bpm = 60, beatUnit = 4, beatsPerBar = 4, noteUnit = 16, ticksPerBeat = noteUnit / beatUnit,
		ticksPerBar = beatsPerBar * ticksPerBeat, beatCount = -1, tick = -1, accentEvery = -1, accentOffset = -1;
	/**
	 * sixteenthMs is still 0 when this field is set. run() reassigns sleepMs on every loop.
	 */
	private long sleepMs = sixteenthMs, startTime = 0;
	private boolean accentsPending = false, clickEnabled = true, paused = false;
	private volatile boolean running = true;
	/**
	 * Counted by MetronomeLoadListener. onReady fires when it reaches 2, one for each click
	 * sample.
	 */
	int loadedCount = 0;
	
	// Public constructor 1: constructs a thread that uses the activity as its Listener
	public MetronomeThread(Activity activity, int bpm, int beatsPerBar, boolean clickEnabled) {
		try {
			listener = (MetronomeListener) activity;
		} catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
		
		this.activity = activity;
		this.clickEnabled = clickEnabled;
		this.beatsPerBar = beatsPerBar;
		setBpm(bpm);
		
		init();
	}
	
	// Public constructor 2: constructs a thread with a given Listener
	public MetronomeThread(Activity activity, Object listener, int bpm, int beatsPerBar, boolean clickEnabled, float volume) {
		try {
			this.listener = (MetronomeListener) listener;
		} catch (ClassCastException e) {
            throw new ClassCastException(listener.toString());
        }
		
		this.activity = activity;
		this.clickEnabled = clickEnabled;
		this.beatsPerBar = beatsPerBar;
		this.volume = volume;
		setBpm(bpm);
		
		init();
	}
	
	// Initialize the SoundPool and beat sound threads
	private void init() {
		// Both click threads share this pool, so it is released only after both have stopped.
		soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		
		beatLock = new Object();
		clickHigh = new ResourceSoundThread(activity, soundPool, beatLock, "met1", volume);
		clickHigh.start();
		
		offBeatLock = new Object();
		clickLow = new ResourceSoundThread(activity, soundPool, offBeatLock, "met2", volume);
		clickLow.start();
		
		soundPool.setOnLoadCompleteListener(new MetronomeLoadListener(this));
	}
	
	// Cuts off the thread and kills the beat sound threads
	public void terminate() {
		// The loop exits within one sleep period and then releases the sound resources.
		running = false;
	}
	
	// Sets the metronome volume
	public void setVolume(float v) {
		volume = v;
		clickHigh.setVolume(volume);
		clickLow.setVolume(volume);
	}
	
	// Sets the metronome BPM
	public void setBpm(int bpm) {
		this.bpm = bpm;
		// At 60 bpm, beatMs is 1000 and sixteenthMs is 250. A bpm of 0 throws ArithmeticException.
		beatMs = 60000 / this.bpm;
		sixteenthMs = beatMs * beatUnit / noteUnit;
	}
	
	// Sets a list of ticks at which accents are signalled (such as a simple rhythmic pattern)
	public void setAccents(int[] accents) {
		this.accents = accents;
		accentIndex = 0;
		tick = -1;
		accentsPending = true;
	}
	
	// Sets a list of accent ticks starting from an index (for resuming)
	public void setAccentsFrom(int[] accents, int index) {
		this.accents = accents;
		accentIndex = index;
		tick = -1;
		// Resuming puts tick just before the previously consumed accent. The next increment then
		// lands on that accent's tick.
		if (accentIndex > 0)
			tick = accents[accentIndex - 1] - 1;
		accentsPending = true;
	}
	
	public int getTick() {
		return this.tick;
	}
	
	public void setTick(int tick) {
		this.tick = tick;
		// A negative value resets the tick to -1, and beatCount is left unchanged.
		if (this.tick >= 0)
			beatCount = this.tick / ticksPerBeat;
		else
			this.tick = -1;
	}
	
	public void run() {
		while (running) {
			sleepMs = sixteenthMs;
			// While paused, the loop still sleeps one sixteenth but does not advance.
			if (!paused) {
				startTime = System.currentTimeMillis();
				// Because tick starts at -1, the first loop handles tick 0, which is a beat.
				tick++;
				listener.onTick();
				
				// listener callback: accent tick (accent list)
				if (accentsPending && accentIndex < accents.length && tick == accents[accentIndex]) {
					listener.onAccent();
					accentIndex++;
				}
				
				if (tick % ticksPerBeat == 0) {
					beatCount++;
					if (beatCount % beatsPerBar == 0) {
						if (clickEnabled) {
							synchronized(beatLock) {
								beatLock.notify();
							}
						}
						listener.onBeat(0);
					} else {
						if (clickEnabled) {
							synchronized(offBeatLock) {
								offBeatLock.notify();
							}
						}						
						listener.onBeat(1);
						
						// listener callback: accent beat
						if (accentEvery > 0 && beatCount % accentEvery == accentOffset) {
							listener.onAccentBeat();
						}
					}
				}
				// Time spent in callbacks is subtracted to keep the grid steady. A negative result
				// makes Thread.sleep throw, which is caught here.
				sleepMs -= System.currentTimeMillis() - startTime;
			}
			try {
			    Thread.sleep(sleepMs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The click threads are stopped before the pool they play from is released.
		clickHigh.stopThread();
		clickLow.stopThread();
		soundPool.release();
		soundPool = null;
	}
	
}
