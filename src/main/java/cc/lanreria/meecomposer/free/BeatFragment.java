package cc.lanreria.meecomposer.free;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

/**
 * Controller for defining beats and starting metronome.
 * 
 */
public class BeatFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, MetronomeListener {
	
	// Command constants
	final static int BEAT_BEAT_CMD = 1;
	/**
	 * Command codes passed to BeatListener.onBeatCommand; the value argument depends on the
	 * command, for example a tick count for the shift commands.
	 */
	final static int BEAT_BEAT_AND_SHIFT_CMD = 2;
	final static int BEAT_BEAT_AND_CLEAR_CMD = 3;
	final static int BEAT_SHIFT_CMD = 4;
	final static int BEAT_CLEAR_CMD = 5;
	final static int BEAT_BEATS_CMD = 11;
	final static int BEAT_LENGTH_PLUS_CMD = 12;
	final static int BEAT_LENGTH_MINUS_CMD = 13;
	final static int BEAT_SUBDIVISION_CMD = 21;
	final static int BEAT_TUPLET_CMD = 31;
	
	/**
	 * Kept in step with bpm by setup: 60000 / 120 bpm gives 500 ms per beat.
	 */
	private int beatMillis = 500; // Beat duration in milliseconds
	private int halfBeatMillis = 250;
	private int bpm = 90;
	// Beats in a bar
	int beatsBar = 4;
	// Note value of the beat (4 = quarter note)
	private int beat = 4;
	// Ticks in one beat
	int ticksPerBeat = 16 / beat;
	// So half a beat contains half of the ticks
	private int halfBeatTicks = ticksPerBeat / 2;
	private int sub = 8; // Subdivision (default = 8)
	/**
	 * Ticks divide a whole note into 16, so sub 8 gives 2 ticks per step and sub 16 gives 1.
	 */
	private int ticksPerStep = 16 / sub; // Number of ticks in between steps
	/**
	 * Pixels travelled per tick, filled in by computeTicks once metronomeHeight is known.
	 */
	private float pixelsPerTick; // How far a bar moves in pixels per tick
	private float pixelsPerGroup; // How many pixels do we need for one group of notes
	private float halfPixelsPerGroup; // How many pixels do we need for half a group of notes
	float metronomeHeight; // Pixel height of metronome element
	
	boolean tapping = false; // Is composition being tapped
	private boolean waitingFirstTap = false; // Is metronome waiting for first tap pattern definition
	int beatTick;
	private int group;
	private int lastGroup;
	BeatListener listener; // Listens to actions made in the metronome
	
	private AudioManager audioManager;
	private float volume;
	
	private MetronomeThread metronome; // Metronome thread
	ImageView bar1, bar2;
	ObjectAnimator bar1Animator, bar2Animator;
	private Paint fillPaint, linePaint, labelPaint;
	private int beatBtnWidth, beatBtnHeight;
	private int beatBtnTextPosX, beatBtnTextPosY;
	private int beatLineXStart, beatLineXEnd, beatLineY1, beatLineY2;
	private int beatBtn8TextPosX;
	private int beatBtn8LineXStart, beatBtn8LineXEnd, beatBtn8LineY;
	private int beatBtn16TextPosX;
	private int beatBtn16LineXStart, beatBtn16LineXLength, beatBtn16LineXSpace;
	private int beatBtn3TextPosX, beatBtn3TextPosY;
	private int beatBtn32LineXStart, beatBtn32LineXEnd;
	private int beatBtn34LineXStart, beatBtn34LineXEnd;
	private int pendingBarAnim = 0;
	
	private View rootView; // reference to root view
	private Activity activity; // Reference to parent activity
	private ToggleButton startToggle; // Button to toggle metronome on and off
	private Button tapButton;
	private ViewGroup beatButtonsGroup;
	
	private void loadDimensions() {
		beatBtnWidth = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_width);
		beatBtnHeight = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_height);
		
		beatBtnTextPosX = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_text_pos_x);
		beatBtnTextPosY = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_text_pos_y);
		beatLineXStart = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_beat_line_x_start);
		beatLineXEnd = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_beat_line_x_end);
		beatLineY1 = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_beat_line_y_1);
		beatLineY2 = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_beat_line_y_2);
		
		beatBtn8TextPosX = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_8_text_pos_x);
		beatBtn8LineXStart = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_8_line_x_start);
		beatBtn8LineXEnd = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_8_line_x_end);
		beatBtn8LineY = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_8_line_y);
		
		beatBtn16TextPosX = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_16_text_pos_x);
		beatBtn16LineXStart = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_16_line_x_start);
		beatBtn16LineXLength = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_16_line_x_length);
		beatBtn16LineXSpace = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_16_line_x_space);
		
		beatBtn3TextPosX = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_3_text_pos_x);
		beatBtn3TextPosY = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_3_text_pos_y);
		beatBtn32LineXStart = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_32_line_x_start);
		beatBtn32LineXEnd = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_32_line_x_end);
		beatBtn34LineXStart = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_34_line_x_start);
		beatBtn34LineXEnd = getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_34_line_x_end);
		
		metronomeHeight = getResources().getDimensionPixelSize(R.dimen.edit_beat_metronome_height);
	}
	
	private void computeTicks() {
		ticksPerBeat = 16 / beat;
		halfBeatTicks = ticksPerBeat / 2;
		// Each bar sweeps metronomeHeight in half a beat; with beat 4 that is 4 ticks per beat and
		// 2 per half, so a height of 200 px gives 100 px per tick. A beat of 16 makes
		// halfBeatTicks 0, and this division then yields an infinite value.
		pixelsPerTick = metronomeHeight / halfBeatTicks;
	}
	
	private void computePixels() {
		// Depends on pixelsPerTick, so computeTicks must run first. A sub above 16 gives 0 ticks
		// per step, and advanceTick then divides by zero.
		ticksPerStep = 16 / sub;
		pixelsPerGroup = pixelsPerTick * ticksPerStep;
		halfPixelsPerGroup = pixelsPerGroup / 2f;
	}
	
	/**
	 * Called once per metronome tick on the UI thread by the tick tasks; beatTick starts at -1 so
	 * the first tick is 0.
	 */
	final void advanceTick() {
		beatTick++;
		// A new group starts every ticksPerStep ticks
		if ( beatTick % ticksPerStep == 0 ) {
			group++;
		}
	}
	
	public void initPaints() {
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStrokeWidth(2f);
		fillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.edit_pitch_btn_text_size));
		labelPaint = new Paint();
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setStrokeWidth(2f);
		labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.edit_beat_btn_3_text_size));
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.WHITE);
		linePaint.setStrokeWidth(2f);
	}
	
	public void animateBar1(float startPos) {
		bar1.setTranslationY(startPos);
		bar2.setTranslationY(metronomeHeight);
		bar1Animator = ObjectAnimator.ofFloat(bar1, "translationY", startPos, metronomeHeight);
		// Scales the half-beat time by the distance left to travel, metronomeHeight - startPos: at
		// 250 ms, starting halfway takes 125 ms.
		int duration = (int)(((float)halfBeatMillis * (metronomeHeight - startPos)) / metronomeHeight);
		bar1Animator.setDuration(duration);
		bar1Animator.setInterpolator(AnimationUtils.loadInterpolator(activity, android.R.anim.linear_interpolator));
		bar1Animator.start();
	}
	
	/**
	 * Positions the bars as if the metronome had just reached tick. beatTick is set one lower
	 * because the next advanceTick call moves it onto tick.
	 */
	public void setPosition(int tick) {
		beatTick = tick - 1;
		if (beatTick >= 0) {
			group = beatTick / ticksPerStep;
		} else {
			group = -1;
		}
		lastGroup = tick / ticksPerStep;
		int mod = tick % ticksPerBeat;
		if ( mod < halfBeatTicks ) {
			bar1.setTranslationY(metronomeHeight * (float) mod / (float) halfBeatTicks);
			bar2.setTranslationY(metronomeHeight);
		} else {
			bar1.setTranslationY(metronomeHeight);
			bar2.setTranslationY(metronomeHeight * ((float) (ticksPerBeat - mod) / (float) halfBeatTicks));
		}
		// When the position falls between half-beat marks, the partial sweep is started later in
		// onReady.
		if ( mod % halfBeatTicks != 0 ) {
			if ( mod < halfBeatTicks ) {
				pendingBarAnim = 1; // left anim
			} else {
				pendingBarAnim = 2; // right anim
			}
		}
	}
	
	/**
	 * Stores the values and recomputes the tick and pixel sizes from them.
	 */
	public void setup(int beat, int beats, int bpm, int sub) {
		this.beat = beat;
		this.beatsBar = beats;
		this.bpm = bpm;
		this.sub = sub;
		// Integer result, so for example 90 bpm gives 666 ms and halfBeatMillis 333.
		beatMillis = (int) (60000f / (float) this.bpm);
		halfBeatMillis = beatMillis / 2;
		computeTicks();
		computePixels();
	}
	
	public void setPickupMode(boolean tapping) {
		this.tapping = tapping;
	}
	
	/**
	 * Resets the bars on the UI thread. When tapping was on, the listener also receives a clear
	 * command.
	 */
	public void reset() {
		if ( startToggle.isChecked() ) startToggle.setChecked(false);
		if ( metronome != null ) metronome.terminate();
		activity.runOnUiThread(new ResetBarsTask(this));
		if ( tapping ) {
			tapping = false;
			listener.onBeatCommand(BEAT_CLEAR_CMD, 0);
		}
	}
	
	public void animateBar2(float startPos) {
		bar1.setTranslationY(metronomeHeight);
		bar2.setTranslationY(startPos);
		bar2Animator = ObjectAnimator.ofFloat(bar2, "translationY", startPos, 0);
		// Bar 2 moves upward to 0, so the time is based on the distance remaining: startPos.
		int duration = (int)(((float)halfBeatMillis * startPos) / metronomeHeight);
		bar2Animator.setDuration(duration);
		bar2Animator.setInterpolator(AnimationUtils.loadInterpolator(activity, android.R.anim.linear_interpolator));
		bar2Animator.start();
	}
	
	public void animateBar1Full() {
		bar1.setTranslationY(0);
		bar2.setTranslationY(metronomeHeight);
		bar1Animator = ObjectAnimator.ofFloat(bar1, "translationY", 0, metronomeHeight);
		bar1Animator.setDuration(halfBeatMillis);
		bar1Animator.setInterpolator(AnimationUtils.loadInterpolator(activity, android.R.anim.linear_interpolator));
		bar1Animator.start();
	}
	
	public void setVolume(float volume) {
		this.volume = volume;
		if ( metronome != null) {
			metronome.setVolume(this.volume);
		}
	}
	
	public void animateBar2Full() {
		bar2Animator = ObjectAnimator.ofFloat(bar2, "translationY", metronomeHeight, 0);
		bar2Animator.setDuration(halfBeatMillis);
		bar2Animator.setInterpolator(AnimationUtils.loadInterpolator(activity, android.R.anim.linear_interpolator));
		bar2Animator.start();
	}
	
	/*
	 * Metronome callbacks
	 */
	@Override
	public void onReady() {
		// Called by the metronome thread once it is ready. It resumes from beatTick and finishes
		// any partial sweep left by setPosition.
		if ( metronome != null ) {
			metronome.setTick(beatTick);
			metronome.start();
			if ( pendingBarAnim > 0 ) {
				if ( pendingBarAnim == 1 ) {
					animateBar1(bar1.getTranslationY());
				} else {
					animateBar2(bar2.getTranslationY()); 
				}
				pendingBarAnim = 0;
			}
		}
	}
	
	@Override
	public void onBeat(int type) {
	
	}
	
	@Override
	public void onAccent() {
	
	}
	
	@Override
	public void onAccentBeat() {
	
	}
	
	@Override
	public void onTick() {
		// Runs off the UI thread, so view work is posted: a whole beat restarts bar 1, a half beat
		// starts bar 2, and any other tick only counts.
		if ( metronome.getTick() % ticksPerBeat == 0 ) {
			activity.runOnUiThread(new OnBeatTickTask(this));
		} else if ( metronome.getTick() % ticksPerBeat == halfBeatTicks ) {
			activity.runOnUiThread(new HalfBeatTickTask(this));
		} else {
			activity.runOnUiThread(new CountTickTask(this));
		}
	}
	
	/**
	 * Standard method used to bind a controller to an {@link Activity}
	 * <p/>
	 * {@inheritDoc}
	 * 
	 * @see Fragment#onAttach(Activity)
	 */
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		try {
			// The host activity has to implement BeatListener, otherwise attaching fails with
			// ClassCastException.
			listener = (BeatListener) act;
			activity = act;
		} catch (ClassCastException e) {
			throw new ClassCastException(act.toString());
		}
			beatTick = -1;
			group = -1;
			lastGroup = 0;
			// Paints and dimensions come from resources, so this step waits until the fragment is
			// attached; computeTicks needs metronomeHeight, and computePixels needs computeTicks.
			initPaints();
			loadDimensions();
			computeTicks();
			computePixels();
			
			audioManager = (AudioManager) getActivity().getSystemService(Activity.AUDIO_SERVICE);
			// The metronome volume starts as the fraction of the current music stream volume to
			// its maximum, in the range 0 to 1.
			volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Starts the metronome when the toggle is switched on and stops it otherwise.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.tgl_beat_tap_start:
			if ( isChecked ) {
				tapping = false;
				waitingFirstTap = true;
				// Counters are reset so a new run starts before tick 0, and the first tap then
				// defines the pattern start.
				beatTick = -1;
				group = -1;
				lastGroup = 0;
				// Only created here; onReady later sets the tick and starts the thread.
				metronome = new MetronomeThread(activity, this, bpm, beatsBar, true, volume);
				listener.onBeatCommand(BEAT_BEAT_CMD, 0);
			} else {
				reset();
			}
			break;
		}
	}
	
	/**
	 * Sends the command of the clicked beat button to the listener.
	 * <p/>
	 * {@inheritDoc}
	 * 
	 * @see View.OnClickListener#onClick(View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_beat_plus:
			listener.onBeatCommand(BEAT_LENGTH_PLUS_CMD, 1);
			break;
		case R.id.btn_beat_minus:
			listener.onBeatCommand(BEAT_LENGTH_MINUS_CMD, 1);
			break;
		case R.id.btn_beat_1:
			listener.onBeatCommand(BEAT_BEATS_CMD, 1);
			break;
		case R.id.btn_beat_2:
			listener.onBeatCommand(BEAT_BEATS_CMD, 2);
			break;
		case R.id.btn_beat_4:
			listener.onBeatCommand(BEAT_BEATS_CMD, 4);
			break;
		case R.id.btn_beat_8:
			listener.onBeatCommand(BEAT_BEATS_CMD, 8);
			break;
		case R.id.btn_beat_16:
			listener.onBeatCommand(BEAT_BEATS_CMD, 16);
			break;
		case R.id.btn_beat_0:
			listener.onBeatCommand(BEAT_SUBDIVISION_CMD, 0);
			break;
		case R.id.btn_beat_31:
			listener.onBeatCommand(BEAT_TUPLET_CMD, 1);
			break;
		case R.id.btn_beat_32:
			listener.onBeatCommand(BEAT_TUPLET_CMD, 2);
			break;
		case R.id.btn_beat_33:
			listener.onBeatCommand(BEAT_TUPLET_CMD, 3);
			break;
		case R.id.btn_beat_34:
			listener.onBeatCommand(BEAT_TUPLET_CMD, 4);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Standard method to determine the layout set to use.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_beat, container, false);
		rootView = view;
		metronome = null;
		startToggle = (ToggleButton) view.findViewById(R.id.tgl_beat_tap_start);
		tapButton = (Button) view.findViewById(R.id.btn_beat_tap);
		beatButtonsGroup = (ViewGroup) view.findViewById(R.id.vg_beat_btn_beats);
		bar1 = (ImageView) view.findViewById(R.id.img_beat_metronome_bar1);
		bar2 = (ImageView) view.findViewById(R.id.img_beat_metronome_bar2);
		// Bar 2 rests at the bottom while bar 1 starts at the top. The animators are created here
		// so ResetBarsTask and the tick tasks never find them null.
		bar2.setTranslationY(metronomeHeight);
		bar2Animator = ObjectAnimator.ofFloat(bar2, "translationY", metronomeHeight, 0);
		bar2Animator.setDuration(halfBeatMillis);
		bar2Animator.setInterpolator(AnimationUtils.loadInterpolator(activity, android.R.anim.linear_interpolator));
		bar1Animator = ObjectAnimator.ofFloat(bar1, "translationY", 0, metronomeHeight);
		bar1Animator.setDuration(halfBeatMillis);
		bar1Animator.setInterpolator(AnimationUtils.loadInterpolator(activity, android.R.anim.linear_interpolator));
		int[] beatButtons = new int[] {R.id.btn_beat_1, R.id.btn_beat_2, R.id.btn_beat_4, R.id.btn_beat_8, R.id.btn_beat_16, R.id.btn_beat_plus, R.id.btn_beat_minus, R.id.btn_beat_0, R.id.btn_beat_31, R.id.btn_beat_32, R.id.btn_beat_33, R.id.btn_beat_34};
		for (int buttonId : beatButtons) {
			Button beatBtn = (Button) view.findViewById(buttonId);
			if (beatBtn != null) {
				beatBtn.setOnClickListener(this);
			}
		}
		tapButton.setOnTouchListener(this);
		beatButtonsGroup.setOnTouchListener(this);
		startToggle.setOnCheckedChangeListener(this);
		return view;
	}
	
	/**
	 * Handles taps on the tap button and hides the beat buttons group when it is touched.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.btn_beat_tap:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!startToggle.isChecked()) {
					startToggle.performClick();
				} else {
					if ( waitingFirstTap ) {
						if ( metronome != null ) {
							// Round the tap to the nearest group using the distance the bars have travelled
							int actualGroup = group;
							// Distance travelled in pixels: two sweeps per whole beat plus the
							// offsets of both bars, minus the start of the current group. Passing
							// half a group rounds the tap up to the next group.
							if ( beatTick / ticksPerBeat * metronomeHeight * 2f + (bar1.getTranslationY() + metronomeHeight - bar2.getTranslationY()) - group * ticksPerStep * pixelsPerTick > halfPixelsPerGroup ) {
								actualGroup++;
							}
							if ( actualGroup > lastGroup ) {
								// The first tap shifts by the number of ticks since the last
								// group, then ordinary taps take over.
								listener.onBeatCommand(BEAT_BEAT_AND_SHIFT_CMD, (actualGroup - lastGroup) * ticksPerStep);
								lastGroup = actualGroup;
								waitingFirstTap = false;
							}
						}
					} else {
						if ( metronome != null ) {
							int actualGroup = group;
							if ( beatTick / ticksPerBeat * metronomeHeight * 2f + (bar1.getTranslationY() + metronomeHeight - bar2.getTranslationY()) - group * ticksPerStep * pixelsPerTick > halfPixelsPerGroup ) {
								actualGroup++;
							}
							// Repeated taps inside the same group are ignored.
							if ( actualGroup > lastGroup ) {
								listener.onBeatCommand(BEAT_BEAT_AND_CLEAR_CMD, (actualGroup - lastGroup) * ticksPerStep);
								lastGroup = actualGroup;
							}
						}
					}
				}
				break;
			}
			break;
		case R.id.vg_beat_btn_beats:
			beatButtonsGroup.setVisibility(View.INVISIBLE);
			break;
		}
		// Returns false so the views still handle the touch themselves.
		return false;
	}
	
}
