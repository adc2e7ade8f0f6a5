/*
 * An Android activity that edits one score: a list of sections (Measure), each holding notes
 * (NoteState) and chords (ScoreEntry), shown side by side in a horizontal scroll container. Four
 * pager fragments (pitch, beat, adjust, score) report input through listener callbacks, which
 * change the notes at the sectionIndex/beatIndex cursor, set dirty, then redraw and resize the
 * section views and relay measure offsets and pickup notes into later sections. Starting playback
 * builds a table of note end times and starts a MetronomeThread. Its onReady, onBeat and onAccent
 * callbacks move the cursor and call notify() on lock objects that wake piano, metronome and chord
 * sound threads. Chord audio is rebuilt from the chord list into the app's files directory. The
 * score is loaded in onCreate, saved in onPause or from the menu, and its empty sections are
 * deleted in onDestroy.
 */
package cc.lanreria.meecomposer.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for the view events and for all four fragments' command interfaces and the
 * metronome, so nearly every path passes through the shared cursor and mode fields below.
 */
public class ActivityEdit extends FragmentActivity
		implements OnClickListener, OnLongClickListener, OnTouchListener, OnCheckedChangeListener, PitchListener, BeatListener, AdjustListener, ScoreListener, MetronomeListener {
	// display units
	private int unitWidth;
	/**
	 * Pixel sizes read from dimension resources in onCreate; unitWidth is only the starting width
	 * of a section unit, because resizeDisplay and resizeCurrentDisplay later set each unit's
	 * width to its SectionDisplay's getPWidth().
	 */
	private int unitHeight;
	// chords
	private int chordContainerHeight;
	/**
	 * Height of each chord TextView built in refreshChords and of the labels added in onLongClick.
	 */
	int chordHeight;
	int chordEmptyWidth;
	// display
	private int noteDisplayHeight;
	/**
	 * addSectionDisplay uses colour A for section type 0 and colour B for type 1; any other type
	 * leaves the background at 0.
	 */
	private int sectionColorA;
	private int sectionColorB;
	private int sectionColorC;
	private int sectionColorD;
	private int sectionColorE;
	/**
	 * refreshChords gives chords of type 0 sections colour A and chords of all other sections
	 * colour B.
	 */
	private int chordTextColorA;
	private int chordTextColorB;

	// data
	ScoreDatabaseHelper helper;
	/**
	 * The store objects are created anew, opened, used and closed within each load or save; the
	 * fields only keep the last instance.
	 */
	ScoreStore scoreStore;
	private SectionStore sectionStore;
	private NoteStore noteStore;
	private ChordDao chordStore;
	/**
	 * Id of the edited score, taken from the "SCORE_ID" intent extra or from a newly created score
	 * row.
	 */
	private long scoreId;
	Score score;
	/**
	 * Cursor position: sectionIndex indexes score and displayContainer alike, beatIndex indexes
	 * the notes of that section. In insert mode beatIndex may equal the section size (after the
	 * last note); in replace mode it must name an existing note.
	 */
	int sectionIndex;
	int beatIndex;
	/**
	 * Index of the last non-empty section, whose display draws its remaining measure;
	 * markLastSection(false) must be called before it changes and markLastSection(true) after.
	 */
	private int lastSection;
	// UI
	Context context;
	private HorizontalScrollView scrollView;
	/**
	 * Child i belongs to score.get(i): a vertical LinearLayout whose child 0 is the chord
	 * RelativeLayout and child 1 the SectionDisplay. Most methods reach a section's views through
	 * this index match, so sections and units must be added in the same order.
	 */
	ViewGroup displayContainer;
	/**
	 * SectionDisplay of sectionIndex; every place that changes sectionIndex reassigns it as well.
	 */
	SectionDisplay currentDisplay;
	/**
	 * Display of the section that playback just left; updatePlaybackCursor clears its cursor when
	 * a new section starts at beat 0.
	 */
	private SectionDisplay previousDisplay;

	/**
	 * Play/stop toggle; calling setChecked(false) on it runs the stop branch of onCheckedChanged.
	 */
	private ToggleButton playToggle;
	Button pitchButton;
	Button beatButton;
	Button adjustButton;
	Button scoreButton;
	Button leftButton;
	Button rightButton;
	/**
	 * Dialogs are overlay views from the layout, opened and closed only by changing their
	 * visibility.
	 */
	private ViewGroup menuDialog;
	ViewGroup settingsDialog;
	private ViewGroup chordOverwriteDialog;
	ViewGroup chordEditorContainer;
	TextView chordEditor;
	/**
	 * Both chord listeners are built in onCreate; the touch listener is given to each chord
	 * container in addSectionDisplay.
	 */
	private OnClickListener chordClickListener;
	private OnTouchListener chordTouchListener;

	/**
	 * Page 0 is pitch, 1 beat, 2 adjust and 3 score input; many handlers compare getCurrentItem()
	 * with these numbers.
	 */
	ViewPager pager;
	PagerAdapter pagerAdapter;

	PitchFragment pitchFragment;
	BeatFragment beatFragment;
	AdjustFragment adjustFragment;
	private ScoreFragment scoreFragment;

	// status
	boolean insertMode;
	/**
	 * Reset to false each time the insert cursor is shown and cursorRunnable is posted again.
	 */
	boolean cursorShown;
	/**
	 * insertMode and replaceMode choose the cursor kind; the code sets one true and the other
	 * false at each switch, and both start false until onCreate turns on insert mode.
	 */
	boolean replaceMode;
	/**
	 * Pixel offsets inside the visible scroll window; the cursor is scrolled back to the left one
	 * or the right one when it leaves that band.
	 */
	private int scrollThresholdLeft;
	private int scrollThresholdRight;

	// chord playback status
	private ArrayList<IndexedScoreEntry> chordEntries;
	/**
	 * Index into chordEntries of the next chord to sound; seekChordPlayback and nextChordEntry
	 * move it past entries whose name is empty.
	 */
	private int chordPlayIndex;

	/**
	 * Maps a key of the form name + "/" + duration to the index shared by soundWorkers and
	 * chordLocks.
	 */
	private Map<String, Integer> chordSoundIndex;
	/**
	 * Ends with "/" because file names are appended to it directly in loadChordSounds.
	 */
	private String chordDir;
	private Paint textPaint;
	private Paint outputPaint;

	// chord editor
	float chordTextSize;
	int chordIndex;
	int chordEditSection;
	int beatOffset;
	String chordRoot;
	/**
	 * Chord editor state shared by parseChord and refreshChord: chordAccidental 0 none, 1
	 * flatSign, 2 sharpSign.
	 */
	int chordAccidental;
	/**
	 * thirdMode 0 none, 1 "m", 2 "M".
	 */
	int thirdMode;
	boolean sus4;
	boolean chordSeventh;
	/**
	 * fifthMode 0 none, 1 "+5", 2 "-5".
	 */
	int fifthMode;
	/**
	 * ninthMode 0 none, 1 "9", 2 "+9", 3 "-9".
	 */
	int ninthMode;
	boolean slashMode;
	String chordBass;
	/**
	 * Two arrays of root names from resources in two spellings; transposition matches either row
	 * and always writes the row 0 spelling, stepping the index by one with wrap-around at 12.
	 */
	private String chordNames[][];
	/**
	 * Accidental signs come from string resources and are compared as whole substrings in
	 * parseChord and onScoreAction.
	 */
	String flatSign;
	String sharpSign;
	/**
	 * Length of one measure in note length units, where one beat is 16 / beatUnit units: 4/4 gives
	 * 4 * 16 / 4 = 16, 6/8 gives 6 * 16 / 8 = 12.
	 */
	int measureLength;
	int beatUnit;
	/**
	 * Passed to every SectionDisplay; a loaded score is compound unless it has 2 or 3 beats per
	 * measure, and a new score starts compound.
	 */
	boolean compound;

	/**
	 * Amount padLastNote added to the last note of the section before the cursor; -1 means there
	 * is nothing for unpadLastNote to take back.
	 */
	private int paddedLength;
	/**
	 * Pickup count of the section saved when beat input starts at its first note, so
	 * BEAT_CLEAR_CMD can restore it; set to -1 once a pickup is committed.
	 */
	private int savedPreNotes;

	// score playback
	private MetronomeThread playback;
	/**
	 * Lock objects from AudioPool indexed by pitch level (toLevel gives 15..75); notify() on one
	 * wakes a thread waiting on that object.
	 */
	private Object pianoLocks[];
	/**
	 * During pickup playback onBeat notifies entry 1 on the first beat of a measure and entry 2 on
	 * the other beats.
	 */
	private Object metronomeLocks[];
	/**
	 * Running end time of each note (and of each pickup) across the whole score, built when
	 * playback starts and passed to the metronome.
	 */
	private int noteEnds[];
	/**
	 * Music stream volume as a fraction of its maximum, from 0 to 1.
	 */
	private float volume;
	/**
	 * True while playback counts through a section's pickup before its first note.
	 */
	private boolean playingPreNotes;
	/**
	 * Beat counter during playback; onBeat compares playbackTick * 4 with chord times.
	 */
	private int playbackTick;

	// chord sounds
	private Object chordLocks[];

	/**
	 * Starts empty so the loops in setChordVolume and stopSoundWorkers do nothing before chord
	 * sounds are loaded.
	 */
	private SoundWorker soundWorkers[] = new SoundWorker[0];

	/**
	 * Null until loadChordSounds first runs, which is why releaseChordSounds checks it.
	 */
	private SoundPool soundPool;

	// Preferences
	private boolean soundOn;

	// unsaved changes
	Boolean dirty;

	// sound, playback control
	private boolean playing;
	/**
	 * True while the beat page is taking tapped lengths; the screen is kept on during that time.
	 */
	boolean beatInputActive;

	// basic data structure
	Measure templateSection;
	/**
	 * Template section holding one blank note, built in onCreate.
	 */
	NoteState templateBeat;

	// background
	Handler handler = new Handler();

	/**
	 * Blinks the insert cursor; every switch away from insert mode removes it from handler.
	 */
	final Runnable cursorRunnable = new CursorBlinker(this);

	/**
	 * Builds the chord name from the editor fields in a fixed order: root, accidental, third, 7,
	 * ninth, fifth, sus4, then "/" and bass. For example root "A", thirdMode 1 and chordSeventh
	 * give "Am7". It is the inverse of parseChord, and an empty root clears the editor text.
	 */
	final void refreshChord() {
		String chord = chordRoot;
		if (!chord.isEmpty()) {
			switch (chordAccidental) {
			case 0:
				break;
			case 1:
				chord += flatSign;
				break;
			case 2:
				chord += sharpSign;
				break;
			default:
				break;
			}
			switch (thirdMode) {
			case 0:
				break;
			case 1:
				chord += "m";
				break;
			case 2:
				chord += "M";
				break;
			default:
				break;
			}
			if (chordSeventh) {
				chord += "7";
			}
			switch (ninthMode) {
			case 0:
				break;
			case 1:
				chord += "9";
				break;
			case 2:
				chord += "+9";
				break;
			case 3:
				chord += "-9";
				break;
			default:
				break;
			}
			switch (fifthMode) {
			case 0:
				break;
			case 1:
				chord += "+5";
				break;
			case 2:
				chord += "-5";
				break;
			default:
				break;
			}
			if (sus4) {
				chord += "sus4";
			}
			if (slashMode) {
				chord += "/" + chordBass;
			}
			chordEditor.setText(chord);
		} else {
			chordEditor.setText("");
		}
	}

	/**
	 * Writes the score as a PNG named after the title into a fixed folder on external storage,
	 * shows a toast for success or failure, and frees the bitmap on both paths.
	 */
	private void exportScoreImage() {
		// Chords are aligned to their beats first so the image shows them at their current
		// positions.
		alignChords();
		outputPaint = new Paint();
		outputPaint.setStyle(Paint.Style.FILL);
		outputPaint.setColor(Color.BLACK);
		outputPaint.setStrokeWidth(3);
		outputPaint.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.edit_pitch_btn_text_size));
		// Fixed page size; ARGB_4444 stores each pixel in two bytes, half of ARGB_8888.
		Bitmap bitmap = Bitmap.createBitmap(2475, 3525, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);

		MeasureView renderer = new MeasureView(this);
		// Draws sections 0 through lastSection, so trailing empty sections are not rendered.
		renderer.setScore(score, 0, 0, lastSection);
		renderer.draw(canvas);
		String baseDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File dir = new File(baseDir + "/MeeComposer/");

		// The result of mkdirs is not checked; if the folder is missing, opening the stream throws
		// and the error toast is shown.
		dir.mkdirs();
		File file = new File(baseDir + "/MeeComposer/" + score.getTitle() + ".png");

		try {
			file.createNewFile();
			FileOutputStream fOut = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
			} finally {
				fOut.close();
			}
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(
							R.string.edit_output_file_saved)
							+ " /MeeComposer/" + score.getTitle() + ".png",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(
					getApplicationContext(),
					getResources()
							.getString(R.string.edit_output_error),
					Toast.LENGTH_SHORT).show();
		}
		// Reached after both the success and the error branch, so the bitmap memory is given back
		// either way.
		bitmap.recycle();
	}

	/**
	 * Points chord playback at the cursor: playbackTick is set from the cursor's note position,
	 * then chordPlayIndex skips every entry that has an empty name or starts earlier than that
	 * tick.
	 */
	private void seekChordPlayback() {
		if (!chordEntries.isEmpty()) {
			playbackTick = beatPosition(sectionIndex, beatIndex);
			// beatPosition counts the section's pickup, so at the first note the pickup is taken
			// off to start from the pickup itself.
			if (beatIndex == 0 && score.get(sectionIndex).getPreNotes() > 0) {
				playbackTick -= score.get(sectionIndex).getPreNotes();
			}
			chordPlayIndex = 0;
			// For example, with entries at times 0 (empty name), 8 and 16 and playbackTick 8, the
			// loop stops at index 1; if all are earlier, the index ends at size() and onBeat plays
			// no chords.
			while (chordPlayIndex < chordEntries.size()
					&& (chordEntries.get(chordPlayIndex).getName().isEmpty() || chordEntries.get(chordPlayIndex)
							.getTime() < playbackTick)) {
				chordPlayIndex++;
			}
		}
	}

	/**
	 * Stops the sound threads, deletes the generated chord files and frees the SoundPool; called
	 * before chords are regenerated and in onDestroy.
	 */
	private void releaseChordSounds() {
		stopSoundWorkers();
		clearDirectory(new File(chordDir));
		if (soundPool != null) {
			soundPool.release();
		}
	}

	/**
	 * Binds the three overlay dialogs. Each overlay root is found inside itself, which returns the
	 * root view, so a click on the dim background reaches onClick and closes it.
	 */
	private void initDialogs() {
		menuDialog = (ViewGroup) findViewById(R.id.dialog_edit_menu);
		((ViewGroup) menuDialog.findViewById(R.id.dialog_edit_menu))
				.setOnClickListener(this);
		((ViewGroup) menuDialog.findViewById(R.id.vg_dialog_edit_menu))
				.setOnClickListener(this);
		settingsDialog = (ViewGroup) findViewById(R.id.dialog_edit_settings);
		((ViewGroup) settingsDialog.findViewById(R.id.dialog_edit_settings))
				.setOnClickListener(this);
		((ViewGroup) settingsDialog.findViewById(R.id.vg_dialog_edit_settings))
				.setOnClickListener(this);
		((Button) settingsDialog.findViewById(R.id.btn_edit_settings_close))
				.setOnClickListener(this);
		((Button) settingsDialog.findViewById(R.id.btn_edit_settings_save))
				.setOnClickListener(new SaveSettingsListener(this));
		chordOverwriteDialog = (ViewGroup) findViewById(R.id.dialog_edit_chord_overwrite_confirm);
		((Button) chordOverwriteDialog.findViewById(R.id.btn_edit_chord_overwrite))
				.setOnClickListener(this);
		((Button) chordOverwriteDialog.findViewById(R.id.btn_edit_chord_overwrite_cancel))
				.setOnClickListener(this);
		((ViewGroup) chordOverwriteDialog
				.findViewById(R.id.dialog_edit_chord_overwrite_confirm))
				.setOnClickListener(this);
		((Button) chordOverwriteDialog.findViewById(R.id.btn_edit_chord_overwrite_close))
				.setOnClickListener(this);

		// Menu buttons are bound in a loop; the null check lets the layout leave some of these
		// buttons out.
		int bindIds[] = { R.id.btn_edit_menu_home,
				R.id.btn_edit_menu_settings, R.id.btn_edit_menu_save,
				R.id.btn_edit_menu_pitch, R.id.btn_edit_menu_beat,
				R.id.btn_edit_menu_adjust, R.id.btn_edit_menu_score,
				R.id.btn_edit_menu_close, };
		for (int i = 0; i < bindIds.length; i++) {
			Button bindButton = (Button) menuDialog.findViewById(bindIds[i]);
			if (bindButton != null) {
				bindButton.setOnClickListener(this);
			}
		}

	}

	/**
	 * Writes the score row, then, for each section with notes, replaces its stored notes and
	 * chords and updates the section row, and clears dirty. All of this runs on the calling
	 * thread, between showing and hiding the saving text.
	 */
	private void saveScore() {
		findViewById(R.id.text_edit_saving)
				.setVisibility(View.VISIBLE);
		scoreStore = new ScoreStore(context, helper);
		scoreStore.openWritable();
		scoreStore.updateScore(score);
		scoreStore.close();
		sectionStore = new SectionStore(helper);
		sectionStore.openWritable();
		noteStore = new NoteStore(helper);
		noteStore.openWritable();
		chordStore = new ChordDao(helper);
		chordStore.openWritable();
		for (int i = 0; i < score.size(); i++) {
			Measure section = score.get(i);
			// Empty sections are skipped here; deleteEmptySections removes them from the database
			// in onDestroy.
			if (section.size() > 0) {
				noteStore.replaceNotes(section);
				chordStore.replaceChords(section.getId(), section.getChords());
				sectionStore.updateSection(section);
			}
		}
		chordStore.close();
		noteStore.close();
		sectionStore.close();
		findViewById(R.id.text_edit_saving)
				.setVisibility(View.INVISIBLE);
		dirty = false;
	}

	/**
	 * Deletes the notes, chords and row of every empty section from the database; the in-memory
	 * score and its views are left as they are, which is why it only runs from onDestroy.
	 */
	private void deleteEmptySections() {
		sectionStore = new SectionStore(helper);
		sectionStore.openWritable();
		noteStore = new NoteStore(helper);
		noteStore.openWritable();
		chordStore = new ChordDao(helper);
		chordStore.openWritable();
		for (int i = 0; i < score.size(); i++) {
			if (score.get(i).size() == 0) {
				Measure section = score.get(i);
				noteStore.deleteNotes(section.getId());
				chordStore.deleteChords(section.getId());
				sectionStore.deleteSection(scoreId, score.get(i).getId());
			}
		}
		chordStore.close();
		noteStore.close();
		sectionStore.close();
	}

	/**
	 * Persists only the chord sound toggle.
	 */
	private void savePreferences() {
		Settings prefs = new Settings(context);
		prefs.setPlayChord(soundOn);
		prefs.commit();
	}

	// index of the next non-empty chord, or the current index if there is none
	private int nextChordIndex(ArrayList<ScoreEntry> scoreChords,
			int currentIndex) {
		// For example, with names "C", "" and "G", current index 0 gives 2, and current index 2
		// runs off the end and returns 2, so callers see "no next chord" as an unchanged index.
		int nextChord = currentIndex;
		nextChord++;
		while (nextChord < scoreChords.size()
				&& scoreChords.get(nextChord).getName()
						.isEmpty()) {
			nextChord++;
		}
		if (nextChord >= scoreChords.size()) {
			nextChord = currentIndex;
		}
		return nextChord;
	}

	/**
	 * Builds one section unit and appends it to displayContainer: a vertical LinearLayout holding
	 * the chord container (child 0, with a type label) and the SectionDisplay (child 1). Because
	 * it appends, calls must follow the order of score.
	 */
	private SectionDisplay addSectionDisplay(Measure section) {
		String type = null;
		int backColor = 0;
		// Types other than 0 and 1 leave the label text null and the background colour 0.
		switch (section.getType()) {
		case 0: // section A
			backColor = sectionColorA;
			type = getResources().getString(
					R.string.edit_section_type_a);
			break;
		case 1: // section B
			backColor = sectionColorB;
			type = getResources().getString(
					R.string.edit_section_type_b);
			break;
		default:
			break;
		}

		// unit
		LinearLayout unit = new LinearLayout(this);
		unit.setLayoutParams(new LinearLayout.LayoutParams(unitWidth,
				unitHeight));
		unit.setOrientation(LinearLayout.VERTICAL);
		unit.setBackgroundColor(Color.TRANSPARENT);
		// The unit is attached first and its two children are added afterwards, fixing their order
		// as child 0 and child 1.
		displayContainer.addView(unit);

		RelativeLayout container = new RelativeLayout(this);
		container
				.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, chordContainerHeight));
		container.setBackgroundColor(backColor);
		// Touches on the chord strip go to the chord listener; touches and long clicks on the
		// notes go to this activity.
		container.setOnTouchListener(chordTouchListener);
		unit.addView(container);

		TextView label = new TextView(this);
		label.setTextSize(chordTextSize);
		label.setHeight(getResources().getDimensionPixelSize(
				R.dimen.edit_display_chord_height));
		label.setText(type);

		container.addView(label);
		SectionDisplay sd = new SectionDisplay(this);
		sd.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, noteDisplayHeight));
		sd.setBackgroundColor(Color.TRANSPARENT);
		sd.setOnTouchListener(this);
		sd.setOnLongClickListener(this);
		sd.setSection(section);
		// Units in a full measure: beatsPerMeasure * (16 / beatUnit), for example 3 * (16 / 4) =
		// 12 in 3/4 and 6 * (16 / 8) = 12 in 6/8.
		sd.setFullMeasure(score.getBeatsPerMeasure() * (16 / score.getBeatUnit()));
		sd.setCompound(compound);
		sd.invalidate();
		unit.addView(sd);
		return sd;
	}

	/**
	 * Inserts a note of explicit length before the cursor and moves the cursor past it, then
	 * relays later sections because the section length changed. Returns null when the score has no
	 * sections.
	 */
	private NoteState insertBeat(int beatPitch, int beatOctave,
			int beatAccidental, int beatLength) {
		dirty = true;
		NoteState newBeat = null;
		if (score.size() > 0) {
			newBeat = new NoteState(beatPitch, beatOctave,
					beatAccidental, beatLength);
			score.get(sectionIndex).add(beatIndex, newBeat);
			// The cursor stays right after the new note, so repeated calls add notes in reading
			// order.
			beatIndex++;
			if (insertMode) {
				currentDisplay.setInsertCursor(true, beatIndex);
			}
			currentDisplay.invalidate();
			// Scrolls, resizes the unit to the new width, then carries the changed measure offset
			// into later sections.
			scrollToCursor();
			resizeCurrentDisplay();
			relayoutFollowingSections();
		}
		return newBeat;
	}

	/**
	 * Overwrites the pitch of the note under the cursor and takes octave and accidental from the
	 * pitch page. With append, the replace cursor moves one note right, but never past the
	 * section's last note, and the view scrolls at once to keep it between the thresholds. Returns
	 * null when the section has no notes.
	 */
	private NoteState replaceBeatPitch(int input, boolean append) {
		dirty = true;
		NoteState newBeat;
		if (score.size() > 0 && score.get(sectionIndex).size() > 0) {
			newBeat = score.get(sectionIndex).get(beatIndex);
			newBeat.setPitch(input);
			newBeat.setOctave(pitchFragment.getOctave());
			newBeat.setAccidental(pitchFragment.getAccidental());
			currentDisplay.setSection(score.get(sectionIndex));
			if (append) {
				if (beatIndex < score.get(sectionIndex).size() - 1) {
					beatIndex++;
					currentDisplay.setReplaceCursor(beatIndex);
					// Cursor x in scroll content = unit left + cursor x in the display; for left
					// 800, cursor 120, scrollX 300 and right threshold 500, 920 > 800 scrolls to
					// 420.
					if (displayContainer.getChildAt(sectionIndex).getLeft()
							+ currentDisplay.getCursorX(beatIndex, true) > scrollView
								.getScrollX()
							+ scrollThresholdRight) {
						scrollView.scrollTo(
								(int) (displayContainer.getChildAt(sectionIndex).getLeft()
										+ currentDisplay.getCursorX(beatIndex, true) - scrollThresholdRight),
								0);
					}
					if (displayContainer.getChildAt(sectionIndex).getLeft()
							+ currentDisplay.getCursorX(beatIndex, true) < scrollView
								.getScrollX()
								+ scrollThresholdLeft) {
						scrollView.scrollTo(
								(int) (displayContainer.getChildAt(sectionIndex).getLeft()
										+ currentDisplay.getCursorX(beatIndex, true) - scrollThresholdLeft),
								0);
					}
				}
			}
			currentDisplay.invalidate();
		} else {
			newBeat = null;
		}
		return newBeat;
	}
	
	/**
	 * A volume of 0 mutes chord playback without stopping the sound threads.
	 */
	private void setChordVolume(float volume) {
		for (int i = 0; i < soundWorkers.length; i++) {
			soundWorkers[i].setVolume(volume);
		}
	}

	/**
	 * Deletes the entries directly inside dir; nothing happens when dir is not a directory.
	 */
	private void clearDirectory(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				new File(dir, children[i]).delete();
			}
		}
	}

	/**
	 * Resets every chord editor field, then sets each one when its marker appears after the first
	 * character; the first character is always the root. For "Am7/G": root "A", no accidental,
	 * thirdMode 1, chordSeventh true, bass "G". An empty string leaves all fields cleared, which
	 * onCreate uses to initialise the editor.
	 */
	void parseChord(String desc) {
		chordRoot = "";
		chordAccidental = 0;
		thirdMode = 0;
		sus4 = false;
		chordSeventh = false;
		fifthMode = 0;
		ninthMode = 0;
		slashMode = false;
		chordBass = "";
		if (!desc.isEmpty()) {
			chordRoot = desc.substring(0, 1);
			// The accidental of the root stands before any slash bass.
			String root = desc.indexOf("/") > 0 ? desc.substring(0, desc.indexOf("/")) : desc;
			if (root.indexOf(flatSign) > 0) {
				chordAccidental = 1;
			} else if (root.indexOf(sharpSign) > 0) {
				chordAccidental = 2;
			}
			// "m" is tested before "M", and both tests run on the whole name, including any bass
			// after the slash.
			if (desc.indexOf("m") > 0) {
				thirdMode = 1;
			} else if (desc.indexOf("M") > 0) {
				thirdMode = 2;
			}
			if (desc.indexOf("sus") > 0) {
				sus4 = true;
			}
			if (desc.indexOf("7") > 0) {
				chordSeventh = true;
			}
			if (desc.indexOf("+5") > 0) {
				fifthMode = 1;
			} else if (desc.indexOf("-5") > 0) {
				fifthMode = 2;
			}
			// "+9" and "-9" are tested before plain "9" because both contain it; "C-9" gives
			// ninthMode 3, not 1.
			if (desc.indexOf("+9") > 0) {
				ninthMode = 2;
			} else if (desc.indexOf("-9") > 0) {
				ninthMode = 3;
			} else if (desc.indexOf("9") > 0) {
				ninthMode = 1;
			}
			if (desc.indexOf("/") > 0) {
				slashMode = true;
				chordBass = desc.substring(desc.indexOf("/") + 1, desc.length());
			}
		}
	}

	/**
	 * The database row is inserted first to obtain the section id, then the section is appended to
	 * the score and given a display unit at the end.
	 */
	private void addSection(int type) {
		sectionStore = new SectionStore(helper);
		sectionStore.openWritable();
		Measure newSection = new Measure(
				sectionStore.insertSection(scoreId, type), type);
		sectionStore.close();
		score.add(newSection);
		addSectionDisplay(newSection);
	}

	/**
	 * Inserts a note with the page's octave and accidental before the cursor; unlike insertBeat it
	 * does not relay later sections.
	 */
	private NoteState insertNote(int input) {
		dirty = true;
		NoteState newBeat = null;
		if (score.size() > 0) {
			newBeat = new NoteState(input, pitchFragment.getOctave(), pitchFragment.getAccidental());
			score.get(sectionIndex).add(beatIndex, newBeat);
			currentDisplay.setSection(score.get(sectionIndex));
			beatIndex++;
			if (insertMode) {
				currentDisplay.setInsertCursor(true, beatIndex);
			}
			currentDisplay.invalidate();

			scrollToCursor();
			resizeCurrentDisplay();
		}
		return newBeat;
	}

	/**
	 * Walks the non-empty sections after startUnit, each time giving the next display the previous
	 * display's remaining measure as its first measure. When a pickup no longer fits in that
	 * remainder, the pickup is folded into the last note of the previous non-empty section and
	 * cleared.
	 */
	private void relayoutFromSection(int startUnit) {
		Measure current = score.get(startUnit);
		SectionDisplay currentDisplay = (SectionDisplay) ((ViewGroup) displayContainer
				.getChildAt(startUnit)).getChildAt(1);
		Measure next;
		SectionDisplay nextDisplay;
		int startFrom = startUnit + 1;
		for (int i = startFrom; i < score.size(); i++) {
			if (score.get(i).size() > 0) {
				next = score.get(i);
				nextDisplay = (SectionDisplay) ((ViewGroup) displayContainer
						.getChildAt(i)).getChildAt(1);
				// The test is strict, so a pickup equal to the remainder is also folded: remain 4,
				// pickup 4 grows the previous last note by 4 and sets the pickup to 0.
				if (currentDisplay.getRemainMeasure() > next.getPreNotes()) {
					nextDisplay.setPreNotes(next.getPreNotes());
				} else {
					// pickup notes no longer fit, extend the last note instead
					NoteState lastCurrent = current.get(current.size() - 1);
					// Length and zero grow by the same amount; for example remain 4 and pickup 6
					// turn a last note of length 2 into 8.
					lastCurrent.setLength(lastCurrent.getLength() + next.getPreNotes());
					lastCurrent.setZero(lastCurrent.getZero() + next.getPreNotes());
					currentDisplay.invalidate();
					resizeDisplay(startUnit);
					next.setPreNotes(0);
					nextDisplay.setPreNotes(0);
				}
				nextDisplay.setFirstMeasure(currentDisplay.getRemainMeasure());
				nextDisplay.setPreNotes(next.getPreNotes());
				nextDisplay.invalidate();
				resizeDisplay(i);
				// Empty sections are skipped without advancing current, so offsets always carry
				// from the last section that has notes.
				current = next;
				currentDisplay = nextDisplay;
				startUnit = i;
			}
		}
	}

	// removes the tuplet the given beat belongs to
	private void clearTuplet(int beatPosition) {
		// Treats getZero() of a tuplet note as its place in the tuplet: place 1 clears the next
		// note and a following place 3 note, place 2 clears the one before and a following place 3
		// note, place 3 clears the two before, and the note itself is cleared last.
		if (score.get(sectionIndex).get(beatPosition).getTuplet() > 0) {
			switch (score.get(sectionIndex).get(beatPosition).getZero()) {
			case 1:
				score.get(sectionIndex).get(beatPosition + 1).setTuplet(0, 0);
				// The size check keeps a two-note tuplet at the end of a section from reading past
				// its last note.
				if (beatPosition < score.get(sectionIndex).size() - 2
						&& score.get(sectionIndex).get(beatPosition + 2).getZero() == 3) {
					score.get(sectionIndex).get(beatPosition + 2).setTuplet(0, 0);
				}
				break;
			case 2:
				score.get(sectionIndex).get(beatPosition - 1).setTuplet(0, 0);
				if (beatPosition < score.get(sectionIndex).size() - 1
						&& score.get(sectionIndex).get(beatPosition + 1).getZero() == 3) {
					score.get(sectionIndex).get(beatPosition + 1).setTuplet(0, 0);
				}
				break;
			case 3:
				score.get(sectionIndex).get(beatPosition - 2).setTuplet(0, 0);
				score.get(sectionIndex).get(beatPosition - 1).setTuplet(0, 0);
				break;
			default:
				break;
			}
			score.get(sectionIndex).get(beatPosition).setTuplet(0, 0);
		}
	}

	/**
	 * Scans down from the last section and stops before index 0, so 0 is returned when no later
	 * section has notes, whether or not section 0 does.
	 */
	private int findLastSection() {
		for (int lastScoreSection = score.size() - 1; lastScoreSection > 0; lastScoreSection--) {
			if (score.get(lastScoreSection).size() > 0) {
				return lastScoreSection;
			}
		}
		return 0;
	}

	/**
	 * Adds the section type label back to the chord container; refreshChords calls it for sections
	 * that have no chords, because it removes every view there first.
	 */
	private void addSectionLabel(int index) {
		String type = "";
		switch (score.get(index).getType()) {
		case 0: // section A
			type = getResources().getString(
					R.string.edit_section_type_a);
			break;
		case 1: // section B
			type = getResources().getString(
					R.string.edit_section_type_b);
			break;
		default:
			break;
		}

		RelativeLayout container = (RelativeLayout) ((ViewGroup) displayContainer
				.getChildAt(index)).getChildAt(0);

		TextView label = new TextView(this);
		label.setTextSize(chordTextSize);
		label.setHeight(getResources().getDimensionPixelSize(
				R.dimen.edit_display_chord_height));
		label.setText(type);

		container.addView(label);
	}

	private int nextChordEntry(int currentChord) {
		// Same walk as nextChordIndex over chordEntries; when no later named chord exists the
		// index stays put, and since playbackTick only grows, that last chord is not matched again
		// in the same run.
		int nextChord = currentChord;
		nextChord++;
		while (nextChord < chordEntries.size()
				&& chordEntries.get(nextChord).getName()
						.isEmpty()) {
			nextChord++;
		}
		if (nextChord >= chordEntries.size()) {
			nextChord = currentChord;
		}
		return nextChord;
	}

	/**
	 * Like realignFollowingSections but also drops displayed pickup notes. The Section data keeps
	 * its pickup count, so onBeatCommand's BEAT_CLEAR_CMD can restore it.
	 */
	private void resetFollowingSections(){
		SectionDisplay currentDisplay = this.currentDisplay;
		SectionDisplay nextDisplay;
		for (int i = sectionIndex + 1; i < score.size(); i++) {
			if (score.get(i).size() > 0) {
				nextDisplay = (SectionDisplay) ((ViewGroup) displayContainer
						.getChildAt(i)).getChildAt(1);
				nextDisplay.setFirstMeasure(currentDisplay.getRemainMeasure());
				// Only the view's pickup is set to 0; the section's stored pickup count stays in
				// place for the restore.
				nextDisplay.setPreNotes(0);
				nextDisplay.invalidate();
				resizeDisplay(i);
				currentDisplay = nextDisplay;
			}
		}
	}
	
	// updates measure offsets and pickup notes of all following sections
	private void relayoutFollowingSections() {

		// Same carry rule as relayoutFromSection, starting at the cursor's section and its live
		// display.
		Measure current = score.get(sectionIndex);
		SectionDisplay currentDisplay = this.currentDisplay;
		Measure next;
		SectionDisplay nextDisplay;
		int startUnit = sectionIndex;
		int startFrom = sectionIndex + 1;
		for (int i = startFrom; i < score.size(); i++) {
			if (score.get(i).size() > 0) {
				next = score.get(i);
				nextDisplay = (SectionDisplay) ((ViewGroup) displayContainer
						.getChildAt(i)).getChildAt(1);

				if (currentDisplay.getRemainMeasure() > next.getPreNotes()) {
					nextDisplay.setPreNotes(next.getPreNotes());
				} else {
					NoteState lastCurrent = current.get(current.size() - 1);
					lastCurrent.setLength(lastCurrent.getLength() + next.getPreNotes());
					lastCurrent.setZero(lastCurrent.getZero() + next.getPreNotes());
					currentDisplay.invalidate();
					// startUnit follows the section held in current, so the resize hits the
					// section whose last note just grew.
					resizeDisplay(startUnit);
					next.setPreNotes(0);
					nextDisplay.setPreNotes(0);
				}
				nextDisplay.setFirstMeasure(currentDisplay.getRemainMeasure());
				nextDisplay.setPreNotes(next.getPreNotes());
				nextDisplay.invalidate();
				resizeDisplay(i);
				current = next;
				currentDisplay = nextDisplay;
				startUnit = i;
			}
		}

	}
	
	/**
	 * Carries only the first-measure offsets forward; pickups shown in later sections are left as
	 * they are.
	 */
	private void realignFollowingSections(){
		SectionDisplay currentDisplay = this.currentDisplay;
		SectionDisplay nextDisplay;
		for (int i = sectionIndex + 1; i < score.size(); i++) {
			if (score.get(i).size() > 0) {
				nextDisplay = (SectionDisplay) ((ViewGroup) displayContainer
						.getChildAt(i)).getChildAt(1);
				nextDisplay.setFirstMeasure(currentDisplay.getRemainMeasure());
				nextDisplay.invalidate();
				resizeDisplay(i);
				currentDisplay = nextDisplay;
			}
		}
	}

	/**
	 * Rebuilds the chord strip of every section and the flat chordEntries list, then regenerates
	 * the chord audio. chordEntries follows score order and also keeps entries with empty names,
	 * so playback code skips those by name.
	 */
	final void refreshChords() {
		releaseChordSounds();
		chordEntries.clear();
		for (int i = 0; i < score.size(); i++) {
			RelativeLayout container = (RelativeLayout) ((ViewGroup) displayContainer
					.getChildAt(i)).getChildAt(0);
			// Also removes the section label, which is added back only for sections without
			// chords.
			container.removeAllViews();
			ArrayList<ScoreEntry> scoreChords = score.get(i).getChords();
			if (scoreChords.size() > 0) {
				int chordDuration;
				for (int j = 0; j < scoreChords.size(); j++) {
					ScoreEntry chordEntry = scoreChords.get(j);
					// Chord time is divided by 4 and the duration runs to the end of the measure
					// or to the next named chord, whichever is sooner: with 4 beats per measure,
					// time 20 gives 5, 4 - 5 % 4 = 3 left, and a next chord at time 24 cuts it to
					// 1.
					int chordTime = chordEntry.getTime() / 4;
					int maxAllowedBarTime = score.getBeatsPerMeasure()
							- (chordTime % score.getBeatsPerMeasure());
					chordDuration = maxAllowedBarTime;
					int nextChordIndex = nextChordIndex(scoreChords, j);
					// nextChordIndex returns j itself when no later named chord exists, so the
					// measure-end duration is kept.
					if (nextChordIndex > j
							&& scoreChords.get(nextChordIndex).getTime()
									/ 4 - chordTime < chordDuration) {
						chordDuration = scoreChords.get(nextChordIndex).getTime()
								/ 4 - chordTime;
					}
					chordEntries.add(new IndexedScoreEntry(
							chordEntry, chordDuration));
					int textColor = chordTextColorB;
					if (score.get(i).getType() == 0) {
						textColor = chordTextColorA;
					}

					TextView chord = new TextView(context);
					chord.setLayoutParams(new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, chordHeight));
					chord.setTextSize(chordTextSize);
					chord.setTextColor(textColor);
					chord.setText(chordEntry.getName());
					container.addView(chord);

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chord
							.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					chord.setLayoutParams(params);

					// The label is placed at the x stored in the entry; alignChords keeps that x
					// in line with the chord's beat.
					chord.setX(chordEntry.getX());
				}
			} else {
				addSectionLabel(i);
			}
		}
		generateChordSounds(); // generate chord audio & update playback data
	}

	/**
	 * Writes one audio file for each distinct name and duration pair, then loads them; with no
	 * chord entries nothing is written or loaded.
	 */
	private void generateChordSounds() {
		if (!chordEntries.isEmpty()) {
			File dir = new File(chordDir);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			ArrayList<String> processed = new ArrayList<String>();
			for (IndexedScoreEntry s : chordEntries) {
				if (!(s.getName().isEmpty())) {
					// The key name_duration de-duplicates files: two "C" chords of duration 3
					// share one file, but "C" with durations 3 and 1 gives two files.
					if (processed.indexOf(s.getName() + "_"
							+ s.getDuration()) < 0) {
						ChordWriter.writeChordFile(this, s.getName(),
								score.getBeatsPerMeasure(), score.getBeatUnit(), score.getTempo(),
								s.getDuration());
						processed.add(s.getName() + "_"
								+ s.getDuration());
					}
				}
			}

			loadChordSounds();
		}
	}

	/**
	 * Loads every file in chordDir into a started SoundWorker, so it must run after
	 * generateChordSounds has written them and releaseChordSounds has cleared the old ones.
	 */
	private void loadChordSounds() {
		String[] chordFiles = new File(chordDir).list();

		// A SoundPool with at most 10 streams at once on the music stream, shared by all chord
		// workers.
		soundPool = new SoundPool(10,
				AudioManager.STREAM_MUSIC, 0);
		chordLocks = new Object[chordFiles.length];
		soundWorkers = new SoundWorker[chordFiles.length];

		// With chord sound switched off, the workers start at volume 0 instead of not being
		// created.
		float chordVolume = volume;
		if (!soundOn) {
			chordVolume = 0;
		}
		for (int i = 0; i < chordFiles.length; i++) {
			// chordLocks[i] is the object that soundWorkers[i] is built with; onBeat triggers a
			// chord by notifying that lock.
			chordLocks[i] = new Object();
			soundWorkers[i] = new SoundWorker(context, soundPool, chordLocks[i], chordDir
					+ chordFiles[i], chordVolume);
			soundWorkers[i].start();
			// Strips the four-character extension and turns "_" back into "/", so the key matches
			// the name + "/" + duration lookup in onBeat.
			chordSoundIndex.put(chordFiles[i].substring(0, chordFiles[i].length() - 4)
					.replace("_", "/"), i);
		}
	}

	// moves chords to the beat they belong to and drops chords out of range
	final void alignChords() {
		// Units per beat: 4 when the beat is a quarter (beatUnit 4), 2 when it is an eighth
		// (beatUnit 8).
		int accentUnit = 16 / beatUnit;
		boolean changed = false;
		// Running total of the earlier sections' beats, used to turn a chord's score-wide time
		// into a position inside its section.
		int sectionNotesAbove = 0;
		for (int i = 0; i < score.size(); i++) {
			ArrayList<ScoreEntry> chords = score.get(i).getChords();
			SectionDisplay sd = (SectionDisplay) ((ViewGroup) displayContainer
					.getChildAt(i)).getChildAt(1);
			int sectionNotes = sd.getTotalBeats();
			int previousAccent = 0;
			// If the section starts partway into a beat, previousAccent becomes the x of the first
			// beat inside the section, and chords left of it are dropped.
			int currentMeasure = sd.getFirstMeasure() % accentUnit;
			if (currentMeasure > 0) {
				previousAccent = (int) sd.getBeatX(currentMeasure);
			}
			for (int j = 0; j < chords.size(); j++) {
				ScoreEntry entry = chords.get(j);
				int noteNumber = entry.getTime() - sectionNotesAbove;
				// A time before the section's start is recomputed from the chord's x by finding
				// the beat under it.
				if (noteNumber < 0) {
					noteNumber = sd.getBeatsBefore(sd.findBeatIndex(
							(float) entry.getX(), false));
					entry.setTime(noteNumber + sectionNotesAbove);
					dirty = true;
				}
				// A chord past the last beat of the section is removed together with every chord
				// after it in the list, and the loop moves to the next section.
				if (noteNumber >= sectionNotes) {
					for (int k = chords.size() - 1; k >= j; k--) {
						chords.remove(k);
					}
					dirty = true;
					changed = true;
					break;
				}
				int oldX = entry.getX();
				int newX = (int) sd.getBeatX(noteNumber);
				// Removing shifts the list left, so j is stepped back to look at the same index
				// again.
				if (newX < previousAccent) {
					chords.remove(j);
					j--;
					dirty = true;
					changed = true;
				} else if (oldX != newX) {
					entry.setX(newX);
					dirty = true;
					changed = true;
				}
			}
			sectionNotesAbove += sectionNotes;
		}
		// The views and chord audio are rebuilt only if a chord moved or was dropped; a corrected
		// time alone only marks the score dirty.
		if (changed) {
			refreshChords();
		}
	}

	// pitch level of a note, clamped to 15..75
	public int toLevel(NoteState beat) {
		// Level = octave * 12 - 9 + 2 * pitch, minus 1 for pitches 1..3 and 2 for pitches 4..7, so
		// pitch 1 octave 4 is 40, pitch 3 is 44, pitch 4 is 45, pitch 7 is 51 and pitch 1 octave 5
		// is 52.
		int pitch = beat.getPitch();
		int octave = beat.getOctave();
		int accidental = beat.getAccidental();
		// Accidental 0 adds nothing, 1 adds one level and 2 takes one away.
		int[] adjust = new int[] { 0, 1, -1 };
		int level = 1;
		// A pitch outside 1..7 keeps level 1 and is then clamped up to 15.
		if (pitch >= 1 && pitch <= 3) {
			level = octave * 12 - 9 + pitch * 2 - 1 + adjust[accidental];
		} else if (pitch >= 4 && pitch <= 7) {
			level = octave * 12 - 9 + pitch * 2 - 2 + adjust[accidental];
		}
		if (level < 15) {
			level = 15;
		}
		if (level > 75) {
			level = 75;
		}
		return level;
	}

	@Override
	public void onBeatCommand(int notation, int time) {
		switch (notation) {
		// Starts tapped beat input: the cursor first moves back to the first note of length 0 in
		// this or an earlier section, then, if it stands on a note, playback stops and replace
		// mode begins.
		case BeatFragment.BEAT_BEAT_CMD:
			// The loop condition reads sectionIndex, so once the cursor moves back to an earlier
			// section the scan ends there.
			for (int i = 0; i <= sectionIndex; i++) {
				int zeroBeat = findZeroLengthBeat(i);
				if (zeroBeat >= 0) {
					if (i < sectionIndex) {
						insertMode = false;
						currentDisplay.setInsertCursor(false, beatIndex);
						handler.removeCallbacks(cursorRunnable);
						currentDisplay.clearReplaceCursor();
						currentDisplay.invalidate();
						sectionIndex = i;
						beatIndex = zeroBeat;
						currentDisplay = (SectionDisplay) ((ViewGroup) displayContainer
								.getChildAt(sectionIndex)).getChildAt(1);
						replaceMode = true;
						currentDisplay.setReplaceCursor(beatIndex);
					} else if (zeroBeat < beatIndex) {
						beatIndex = zeroBeat;
					}
				}
			}
			if (score.get(sectionIndex).size() > 0 && beatIndex < score.get(sectionIndex).size()) {
				if (playing) {
					playToggle.setChecked(false);
					playing = false;
				}
				beatInputActive = true;
				insertMode = false;
				currentDisplay.setInsertCursor(false, beatIndex);
				handler.removeCallbacks(cursorRunnable);
				replaceMode = true;
				currentDisplay.setReplaceCursor(beatIndex);
				// At a section's first note the tapping sets the pickup: the previous non-empty
				// section's last note is padded to close its measure, so this section starts a new
				// measure, and later pickups are hidden until input ends.
				if (beatIndex == 0) {
					beatFragment.setPickupMode(true);
					if (sectionIndex > 0) {
						for (int i = sectionIndex - 1; i >= 0; i--) {
							if (score.get(i).size() > 0) {
								padLastNote(i);
								currentDisplay.setFirstMeasure(measureLength);
								break;
							}
						}
					}
					savedPreNotes = score.get(sectionIndex).getPreNotes();
					resetFollowingSections();
				} else {
					beatFragment.setPosition(beatPosition(sectionIndex, beatIndex));
					playNote(score.get(sectionIndex).get(beatIndex));
				}
				currentDisplay.invalidate();
				resizeCurrentDisplay();
				scrollToCursor();
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// Leaving here skips beatFragment.reset(), which runs only when there was no note
				// to start on.
				break;
			}
			beatFragment.reset();
			break;
		// A tapped length that ends at a note. At beat 0 it is taken as the pickup, time %
		// measureLength: with measureLength 16, a time of 20 gives a pickup of 4.
		case BeatFragment.BEAT_BEAT_AND_SHIFT_CMD:
			dirty = true;
			if (beatIndex == 0) {
				int input = time % measureLength;
				score.get(sectionIndex).setPreNotes(input);
				// -1 makes unpadLastNote and the restore in BEAT_CLEAR_CMD do nothing, so the
				// padding from the start of input stays.
				paddedLength = -1;
				savedPreNotes = -1;
				currentDisplay.setPreNotes(input);
				currentDisplay.invalidate();
				resizeCurrentDisplay();
				relayoutFollowingSections();
				beatFragment.setPickupMode(false);
				playNote(score.get(sectionIndex).get(beatIndex));
			} else {
				setBeatLength(time);
				if (sectionIndex > lastSection) {
					markLastSection(false);
					lastSection = sectionIndex;
					markLastSection(true);
				}
			}
			if (sectionIndex > lastSection) {
				markLastSection(false);
				lastSection = sectionIndex;
				markLastSection(true);
			}
			break;
		// A tapped length without the pickup handling.
		case BeatFragment.BEAT_BEAT_AND_CLEAR_CMD:
			setBeatLength(time);
			break;
		// Preview only: the display's pickup changes while the section's data does not, and later
		// sections are realigned without folding pickups.
		case BeatFragment.BEAT_SHIFT_CMD:
			currentDisplay.setPreNotes(time);
			currentDisplay.invalidate();
			resizeCurrentDisplay();
			realignFollowingSections();
			break;
		// Cancels pickup editing: restores the saved pickup on the display, takes back the padding
		// of the previous non-empty section, takes that section's remaining measure as the first
		// measure again, and ends beat input.
		case BeatFragment.BEAT_CLEAR_CMD:
			currentDisplay.setPreNotes(savedPreNotes);
			if (sectionIndex > 0) {
				for (int prevSection = sectionIndex - 1; prevSection >= 0; prevSection--) {
					if (score.get(prevSection).size() > 0) {
						unpadLastNote(prevSection);
						SectionDisplay prevDisplay = (SectionDisplay) ((ViewGroup) displayContainer
								.getChildAt(prevSection)).getChildAt(1);
						currentDisplay.setFirstMeasure(prevDisplay.getRemainMeasure());
						break;
					}
				}
			}
			currentDisplay.invalidate();
			resizeCurrentDisplay();
			relayoutFollowingSections();
			beatInputActive = false;
			break;
		// Sets the length of the note under the cursor and moves on.
		case BeatFragment.BEAT_BEATS_CMD:
			if (beatIndex >= 0 && beatIndex < score.get(sectionIndex).size()) {
				dirty = true;
				setNoteLength(time);
			}
			break;
		// Breaks any tuplet the note is in, then lengthens it by one unit, for example 4 to 5.
		case BeatFragment.BEAT_LENGTH_PLUS_CMD:
			if (beatIndex >= 0 && beatIndex < score.get(sectionIndex).size()) {
				dirty = true;
				if (score.get(sectionIndex).get(beatIndex).getTuplet() > 0) {
					switch (score.get(sectionIndex).get(beatIndex).getZero()) {
					case 1:
						score.get(sectionIndex).get(beatIndex + 1).setTuplet(0, 0);
						if (beatIndex < score.get(sectionIndex).size() - 2
								&& score.get(sectionIndex).get(beatIndex + 2).getZero() == 3) {
							score.get(sectionIndex).get(beatIndex + 2).setTuplet(0, 0);
						}
						break;
					case 2:
						score.get(sectionIndex).get(beatIndex - 1).setTuplet(0, 0);
						if (beatIndex < score.get(sectionIndex).size() - 1
								&& score.get(sectionIndex).get(beatIndex + 1).getZero() == 3) {
							score.get(sectionIndex).get(beatIndex + 1).setTuplet(0, 0);
						}
						break;
					case 3:
						score.get(sectionIndex).get(beatIndex - 2).setTuplet(0, 0);
						score.get(sectionIndex).get(beatIndex - 1).setTuplet(0, 0);
						break;
					default:
						break;
					}
					score.get(sectionIndex).get(beatIndex).setTuplet(0, 0);
					score.get(sectionIndex).get(beatIndex).setTuplet(0, 0);
				}
				int current = score.get(sectionIndex).get(beatIndex).getLength();
				int newDuration = current + 1;
				score.get(sectionIndex).get(beatIndex).setLength(newDuration);
				currentDisplay.invalidate();
				resizeCurrentDisplay();
				relayoutFollowingSections();
			}
			break;
		// Breaks any tuplet, then shortens the note by one unit with a floor of 1.
		case BeatFragment.BEAT_LENGTH_MINUS_CMD:
			if (beatIndex >= 0 && beatIndex < score.get(sectionIndex).size()) {
				dirty = true;
				if (score.get(sectionIndex).get(beatIndex).getTuplet() > 0) {
					switch (score.get(sectionIndex).get(beatIndex).getZero()) {
					case 1:
						score.get(sectionIndex).get(beatIndex + 1).setTuplet(0, 0);
						if (beatIndex < score.get(sectionIndex).size() - 2
								&& score.get(sectionIndex).get(beatIndex + 2).getZero() == 3) {
							score.get(sectionIndex).get(beatIndex + 2).setTuplet(0, 0);
						}
						break;
					case 2:
						score.get(sectionIndex).get(beatIndex - 1).setTuplet(0, 0);
						if (beatIndex < score.get(sectionIndex).size() - 1
								&& score.get(sectionIndex).get(beatIndex + 1).getZero() == 3) {
							score.get(sectionIndex).get(beatIndex + 1).setTuplet(0, 0);
						}
						break;
					case 3:
						score.get(sectionIndex).get(beatIndex - 2).setTuplet(0, 0);
						score.get(sectionIndex).get(beatIndex - 1).setTuplet(0, 0);
						break;
					default:
						break;
					}
					score.get(sectionIndex).get(beatIndex).setTuplet(0, 0);
					score.get(sectionIndex).get(beatIndex).setTuplet(0, 0);
				}
				int current = score.get(sectionIndex).get(beatIndex).getLength();
				int newDuration = current - 1;
				int newZero = score.get(sectionIndex).get(beatIndex).getZero() - 1;
				// A split point (zero) is pulled in only when it sat right at the end of the note.
				// The length never goes below 1.
				if (newZero >= 0 && newDuration == (newZero + 1)) {
					score.get(sectionIndex).get(beatIndex).setZero(newZero);
				}
				if (newDuration < 1) {
					newDuration = 1;
				}
				score.get(sectionIndex).get(beatIndex).setLength(newDuration);
				currentDisplay.invalidate();
				resizeCurrentDisplay();
				relayoutFollowingSections();
			}
			break;
		// time selects the pattern: 1 is three notes of 4, 2 is three notes of 2, 3 is notes of 8
		// and 4, 4 is notes of 4 and 2. Each note is tagged with setTuplet(3, place); neighbouring
		// tuplets are broken first so none is left half tagged.
		case BeatFragment.BEAT_TUPLET_CMD:
			switch (time) {
			case 1:
				// Three-note patterns need two notes after the cursor, two-note patterns one;
				// otherwise nothing changes.
				if (beatIndex < score.get(sectionIndex).size() - 2) {
					dirty = true;
					clearTuplet(beatIndex);
					clearTuplet(beatIndex + 1);
					clearTuplet(beatIndex + 2);
					score.get(sectionIndex).get(beatIndex).setLength(4);
					score.get(sectionIndex).get(beatIndex).setTuplet(3, 1);
					score.get(sectionIndex).get(beatIndex + 1).setLength(4);
					score.get(sectionIndex).get(beatIndex + 1).setTuplet(3, 2);
					score.get(sectionIndex).get(beatIndex + 2).setLength(4);
					score.get(sectionIndex).get(beatIndex + 2).setTuplet(3, 3);
				}
				break;
			case 2:
				if (beatIndex < score.get(sectionIndex).size() - 2) {
					dirty = true;
					clearTuplet(beatIndex);
					clearTuplet(beatIndex + 1);
					clearTuplet(beatIndex + 2);
					score.get(sectionIndex).get(beatIndex).setLength(2);
					score.get(sectionIndex).get(beatIndex).setTuplet(3, 1);
					score.get(sectionIndex).get(beatIndex + 1).setLength(2);
					score.get(sectionIndex).get(beatIndex + 1).setTuplet(3, 2);
					score.get(sectionIndex).get(beatIndex + 2).setLength(2);
					score.get(sectionIndex).get(beatIndex + 2).setTuplet(3, 3);
				}
				break;
			case 3:
				if (beatIndex < score.get(sectionIndex).size() - 1) {
					dirty = true;
					clearTuplet(beatIndex);
					clearTuplet(beatIndex + 1);
					score.get(sectionIndex).get(beatIndex).setLength(8);
					score.get(sectionIndex).get(beatIndex).setTuplet(3, 1);
					score.get(sectionIndex).get(beatIndex + 1).setLength(4);
					score.get(sectionIndex).get(beatIndex + 1).setTuplet(3, 2);
				}
				break;
			case 4:
				if (beatIndex < score.get(sectionIndex).size() - 1) {
					dirty = true;
					clearTuplet(beatIndex);
					clearTuplet(beatIndex + 1);
					score.get(sectionIndex).get(beatIndex).setLength(4);
					score.get(sectionIndex).get(beatIndex).setTuplet(3, 1);
					score.get(sectionIndex).get(beatIndex + 1).setLength(2);
					score.get(sectionIndex).get(beatIndex + 1).setTuplet(3, 2);
				}
				break;
			default:
				break;
			}
			currentDisplay.invalidate();
			resizeCurrentDisplay();
			realignFollowingSections();
			break;
		default:
			break;
		}
	}

	/**
	 * Adds the pickups and note lengths of all earlier sections, then this section's pickup and
	 * the lengths of notes before beat. With section 0 holding pickup 2 and notes 4 and 4, and
	 * section 1 no pickup and a first note of 4, beatPosition(1, 1) is 2 + 8 + 0 + 4 = 14.
	 */
	public int beatPosition(int section, int beat) {
		int veryBegin = 0;
		Measure previous;
		for (int i = 0; i < section; i++) {
			previous = score.get(i);
			veryBegin += previous.getPreNotes();
			for (int j = 0; j < previous.size(); j++) {
				veryBegin += previous.get(j).getLength();
			}
		}
		Measure current = score.get(section);
		int startBeatPoint = current.getPreNotes() + veryBegin;
		for (int i = 0; i < beat; i++) {
			startBeatPoint += current.get(i).getLength();
		}
		return startBeatPoint;
	}

	@Override
	public void onPitchCommand(int input) {
		NoteState resultBeat = null;
		switch (input) {
		case 1:
			if (insertMode) {
				resultBeat = insertNote(1);
			} else if (replaceMode) {
				resultBeat = replaceBeatPitch(1, true);
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 2:
			if (insertMode) {
				resultBeat = insertNote(2);
			} else if (replaceMode) {
				resultBeat = replaceBeatPitch(2, true);
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 3:
			if (insertMode) {
				resultBeat = insertNote(3);
			} else if (replaceMode) {
				resultBeat = replaceBeatPitch(3, true);
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 4:
			if (insertMode) {
				resultBeat = insertNote(4);
			} else if (replaceMode) {
				resultBeat = replaceBeatPitch(4, true);
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 5:
			if (insertMode) {
				resultBeat = insertNote(5);
			} else if (replaceMode) {
				resultBeat = replaceBeatPitch(5, true);
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 6:
			if (insertMode) {
				resultBeat = insertNote(6);
			} else if (replaceMode) {
				resultBeat = replaceBeatPitch(6, true);
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 7:
			if (insertMode) {
				resultBeat = insertNote(7);
			} else if (replaceMode) {
				resultBeat = replaceBeatPitch(7, true);
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 11:
			if (replaceMode) {
				resultBeat = replaceBeatPitch(score.get(sectionIndex).get(beatIndex).getPitch(), false);
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 12:
			if (replaceMode) {
				resultBeat = replaceBeatPitch(score.get(sectionIndex).get(beatIndex).getPitch(), false);
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 13:
			if (replaceMode) {
				resultBeat = replaceBeatPitch(score.get(sectionIndex).get(beatIndex).getPitch(), false);
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		// Delete works like backspace in insert mode: at the first note it clears the pickup,
		// otherwise it removes the note before the cursor; in replace mode it removes the note
		// under the cursor.
		case 14:
			if (insertMode && beatIndex == 0 && score.get(sectionIndex).getPreNotes() > 0) {
				dirty = true;
				score.get(sectionIndex).setPreNotes(0);
				currentDisplay.setPreNotes(0);
				currentDisplay.invalidate();
				resizeCurrentDisplay();
				relayoutFollowingSections();
			}
			if (insertMode && beatIndex > 0) {
				clearTuplet(beatIndex - 1);
				deleteBeat(beatIndex - 1);
				// Breaking here keeps the replace branch below from deleting a second note.
				break;
			}
			if (replaceMode) {
				clearTuplet(beatIndex);
				deleteBeat(beatIndex);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * notify() must be called while holding the lock, hence the synchronized block.
	 */
	public void playNote(NoteState beat) {
		synchronized (pianoLocks[toLevel(beat)]) {
			pianoLocks[toLevel(beat)].notify();
		}
	}

	/**
	 * Turns the remaining-measure drawing of lastSection on or off, then resizes its unit from the
	 * display's new width.
	 */
	public void markLastSection(boolean on) {
		SectionDisplay sd = (SectionDisplay) ((ViewGroup) displayContainer
				.getChildAt(lastSection)).getChildAt(1);
		sd.setDrawRemain(on);
		sd.invalidate();

		resizeDisplay(lastSection);
	}

	// returns the next beat index, 0 when moving to the next section,
	// -1 at the end of the score, -2 when the last beat is reached
	public int advanceCursor(boolean move) {
		if (beatIndex < score.get(sectionIndex).size() - 1) {
			// On the second-to-last note, when no later section has notes, stepping lands on the
			// last note and reports -2; with 5 notes and beatIndex 3, beatIndex becomes 4.
			if (beatIndex == score.get(sectionIndex).size() - 2) {
				if (sectionIndex == score.size() - 1) {
					if (move) {
						beatIndex++;
					}
					return -2;
				}
				int j = sectionIndex + 1;
				boolean blank = true;
				while (j < score.size()) {
					if (score.get(j).size() > 0) {
						blank = false;
						break;
					} else {
						j++;
					}
				}
				if (blank) {
					if (move) {
						beatIndex++;
					}
					return -2;
				}
			}
			// move false lets a caller look at the next position without changing the cursor.
			int nextBeat = beatIndex + 1;
			if (move) {
				beatIndex = nextBeat;
			}
			return nextBeat;
		} else if (sectionIndex < score.size() - 1) {
			int i = sectionIndex;
			do {
				i++;
				if (i == score.size()) {
					return -1;
				}
			} while (score.get(i).size() <= 0);
			if (move) {
				sectionIndex = i;
				beatIndex = 0;
				currentDisplay = (SectionDisplay) ((ViewGroup) displayContainer
						.getChildAt(sectionIndex)).getChildAt(1);
			}
			return 0;
		} else {
			return -1;
		}
	}
	
	@Override
	public void applyAdjustment(int input) {
		int split = 0;
		NoteState resultBeat = null;
		switch (input) {
		case 1:
			if (insertMode && score.size() > 0 && score.get(sectionIndex).size() > 0) {
				currentDisplay.setInsertCursor(false, 0);
				currentDisplay.invalidate();
				handler.removeCallbacks(cursorRunnable);
				if (beatIndex > score.get(sectionIndex).size() - 1) {
					beatIndex--;
				}
				insertMode = false;
				replaceMode = true;
				updateCursorMode();
			}
			if (replaceMode) {
				NoteState beat = score.get(sectionIndex).get(beatIndex);
				int level = toLevel(beat);
				NoteState newNote = fromLevel(level);
				// At level 75 the note is left as it is but still played, since newNote already
				// holds the current level.
				if (level < 75) {
					dirty = true;
					newNote = fromLevel(level + 1);
					beat.setPitch(newNote.getPitch());
					beat.setOctave(newNote.getOctave());
					beat.setAccidental(newNote.getAccidental());
				}
				currentDisplay.invalidate();
				if (newNote != null) {
					playNote(newNote);
				}
			}
			break;
		case 2:
			if (insertMode && score.size() > 0 && score.get(sectionIndex).size() > 0) {
				currentDisplay.setInsertCursor(false, 0);
				currentDisplay.invalidate();
				handler.removeCallbacks(cursorRunnable);
				if (beatIndex > score.get(sectionIndex).size() - 1) {
					beatIndex--;
				}
				insertMode = false;
				replaceMode = true;
				updateCursorMode();
			}
			if (replaceMode) {
				NoteState beat = score.get(sectionIndex).get(beatIndex);
				int level = toLevel(beat);
				NoteState newNote = fromLevel(level);
				// Levels of 16 or below are not lowered, matching the floor of 16 in fromLevel.
				if (level > 16) {
					dirty = true;
					newNote = fromLevel(level - 1);
					beat.setPitch(newNote.getPitch());
					beat.setOctave(newNote.getOctave());
					beat.setAccidental(newNote.getAccidental());
				}
				currentDisplay.invalidate();
				if (newNote != null) {
					playNote(newNote);
				}
			}
			break;
		case 3:
			if (insertMode && score.size() > 0 && score.get(sectionIndex).size() > 0) {
				currentDisplay.setInsertCursor(false, 0);
				currentDisplay.invalidate();
				handler.removeCallbacks(cursorRunnable);
				if (beatIndex > score.get(sectionIndex).size() - 1) {
					beatIndex--;
				}
				insertMode = false;
				replaceMode = true;
				updateCursorMode();
			}
			if (beatIndex >= 0 && beatIndex < score.get(sectionIndex).size()) {
				dirty = true;
				if (score.get(sectionIndex).get(beatIndex).getTuplet() > 0) {
					switch (score.get(sectionIndex).get(beatIndex).getZero()) {
					case 1:
						score.get(sectionIndex).get(beatIndex + 1).setTuplet(0, 0);
						if (beatIndex < score.get(sectionIndex).size() - 2
								&& score.get(sectionIndex).get(beatIndex + 2).getZero() == 3) {
							score.get(sectionIndex).get(beatIndex + 2).setTuplet(0, 0);
						}
						break;
					case 2:
						score.get(sectionIndex).get(beatIndex - 1).setTuplet(0, 0);
						if (beatIndex < score.get(sectionIndex).size() - 1
								&& score.get(sectionIndex).get(beatIndex + 1).getZero() == 3) {
							score.get(sectionIndex).get(beatIndex + 1).setTuplet(0, 0);
						}
						break;
					case 3:
						score.get(sectionIndex).get(beatIndex - 2).setTuplet(0, 0);
						score.get(sectionIndex).get(beatIndex - 1).setTuplet(0, 0);
						break;
					default:
						break;
					}
					score.get(sectionIndex).get(beatIndex).setTuplet(0, 0);
					score.get(sectionIndex).get(beatIndex).setTuplet(0, 0);
				}
				int current = score.get(sectionIndex).get(beatIndex).getLength();
				int newDuration = current + 1;
				score.get(sectionIndex).get(beatIndex).setLength(newDuration);
				currentDisplay.invalidate();
				resizeCurrentDisplay();
				relayoutFollowingSections();
			}
			break;
		case 4:
			if (insertMode && score.size() > 0 && score.get(sectionIndex).size() > 0) {
				currentDisplay.setInsertCursor(false, 0);
				currentDisplay.invalidate();
				handler.removeCallbacks(cursorRunnable);
				if (beatIndex > score.get(sectionIndex).size() - 1) {
					beatIndex--;
				}
				insertMode = false;
				replaceMode = true;
				updateCursorMode();
			}
			if (beatIndex >= 0 && beatIndex < score.get(sectionIndex).size()) {
				dirty = true;
				if (score.get(sectionIndex).get(beatIndex).getTuplet() > 0) {
					switch (score.get(sectionIndex).get(beatIndex).getZero()) {
					case 1:
						score.get(sectionIndex).get(beatIndex + 1).setTuplet(0, 0);
						if (beatIndex < score.get(sectionIndex).size() - 2
								&& score.get(sectionIndex).get(beatIndex + 2).getZero() == 3) {
							score.get(sectionIndex).get(beatIndex + 2).setTuplet(0, 0);
						}
						break;
					case 2:
						score.get(sectionIndex).get(beatIndex - 1).setTuplet(0, 0);
						if (beatIndex < score.get(sectionIndex).size() - 1
								&& score.get(sectionIndex).get(beatIndex + 1).getZero() == 3) {
							score.get(sectionIndex).get(beatIndex + 1).setTuplet(0, 0);
						}
						break;
					case 3:
						score.get(sectionIndex).get(beatIndex - 2).setTuplet(0, 0);
						score.get(sectionIndex).get(beatIndex - 1).setTuplet(0, 0);
						break;
					default:
						break;
					}
					score.get(sectionIndex).get(beatIndex).setTuplet(0, 0);
					score.get(sectionIndex).get(beatIndex).setTuplet(0, 0);
				}
				int current = score.get(sectionIndex).get(beatIndex).getLength();
				int newDuration = current - 1;
				int newZero = score.get(sectionIndex).get(beatIndex).getZero() - 1;
				if (newZero >= 0 && newDuration == (newZero + 1)) {
					score.get(sectionIndex).get(beatIndex).setZero(newZero);
				}
				if (newDuration < 1) {
					newDuration = 1;
				}
				score.get(sectionIndex).get(beatIndex).setLength(newDuration);
				currentDisplay.invalidate();
				resizeCurrentDisplay();
				relayoutFollowingSections();
			}
			break;
		case 5:
			if (insertMode && score.size() > 0 && score.get(sectionIndex).size() > 0) {
				currentDisplay.setInsertCursor(false, 0);
				currentDisplay.invalidate();
				handler.removeCallbacks(cursorRunnable);
				if (beatIndex > score.get(sectionIndex).size() - 1) {
					beatIndex--;
				}
				insertMode = false;
				replaceMode = true;
				updateCursorMode();
			}

			if (beatIndex >= 0 && beatIndex < score.get(sectionIndex).size()) {
				// The dialog works on a copy, so opening it changes nothing until case 6 applies
				// the selection.
				NoteState beat = score.get(sectionIndex).get(beatIndex).copy();
				if (beat.getTuplet() > 0) {
					beat.setTuplet(0, 0);
				}
				int preNotes;
				int maxPreNotes;
				boolean editPreNotes;
				boolean show;
				// The pickup can be edited only at a section's first note, up to one less than the
				// section's first measure.
				if (beatIndex == 0) {
					preNotes = score.get(sectionIndex).getPreNotes();
					maxPreNotes = currentDisplay.getFirstMeasure() - 1;
					editPreNotes = true;
					show = true;
				} else {
					preNotes = 0;
					maxPreNotes = 0;
					editPreNotes = false;
					show = false;
				}
				// The last note of a section (other than a first note) can be extended into the
				// rest of its measure: length 4 with 3 units left gives maxExtended 6 and
				// maxExtendedLength 3.
				int remain = currentDisplay.getRemainBeats() % measureLength;
				int maxExtended;
				int maxExtendedLength;
				boolean extendable;
				if (beatIndex == score.get(sectionIndex).size() - 1 && beatIndex != 0
						&& beat.getLength() > 0 && beat.getLength() + remain > 1) {
					maxExtended = beat.getLength() + remain - 1;
					maxExtendedLength = beat.getLength() - 1;
					extendable = true;
				} else {
					maxExtendedLength = 0;
					maxExtended = 0;
					extendable = false;
				}
				boolean editLength;
				int maxLength;
				if (beat.getLength() <= 1 && !extendable) {
					maxLength = 0;
					editLength = false;
				} else {
					maxLength = beat.getLength() - 1;
					// split is counted from the note's start: length 4 with zero 1 gives 4 - 1 - 1
					// = 2.
					split = beat.getLength() - 1 - beat.getZero();
					editLength = true;
					show = true;
				}
				// The dialog opens only when the pickup or the length can be changed.
				if (show) {
					adjustFragment.showLengthDialog(editLength, maxLength,
							split, editPreNotes, maxPreNotes, preNotes,
							extendable, maxExtended, maxExtendedLength);
				}
			}
			break;
		case 6:
			{
				dirty = true;
				if (beatIndex == 0) {
					score.get(sectionIndex).setPreNotes(adjustFragment.getSelectedPreNotes());
					currentDisplay.setPreNotes(adjustFragment.getSelectedPreNotes());
				}
				clearTuplet(beatIndex);
				NoteState beat = score.get(sectionIndex).get(beatIndex);
				int remain = currentDisplay.getRemainBeats() % measureLength;
				if (beatIndex == score.get(sectionIndex).size() - 1 && beatIndex != 0
						&& beat.getLength() > 0 && beat.getLength() + remain > 1) {
					// An extendable last note takes the selected length plus one; split is set so
					// the zero is written below even if that length is 1.
					beat.setLength(adjustFragment.getSelectedLength() + 1);
					split = 1;
				}
				// zero records the split chosen in the length dialog, counted from the selected
				// offset.
				if (beat.getLength() > 1 || split != 0) {
					// For example, a selected length of 5 and offset 2 give zero 3.
					beat.setZero(adjustFragment.getSelectedLength() - adjustFragment.getSelectedOffset());
				}
				currentDisplay.invalidate();
				resizeCurrentDisplay();
				relayoutFollowingSections();
				break;
			}
		case 7:
			if (insertMode && beatIndex == 0 && score.get(sectionIndex).getPreNotes() > 0) {
				dirty = true;
				score.get(sectionIndex).setPreNotes(0);
				currentDisplay.setPreNotes(0);
				currentDisplay.invalidate();
				resizeCurrentDisplay();
				relayoutFollowingSections();
			}
			if (insertMode && beatIndex > 0) {
				dirty = true;
				clearTuplet(beatIndex - 1);
				deleteBeat(beatIndex - 1);
				break;
			}
			if (replaceMode) {
				dirty = true;
				clearTuplet(beatIndex);
				deleteBeat(beatIndex);
			}
			break;
		case 11:
			dirty = true;
			// In insert mode insertPitch picks an octave near the neighbouring notes; only the
			// replace path, which keeps octave and accidental, plays the note here.
			if (insertMode) {
				insertPitch(1);
			} else if (replaceMode) {
				resultBeat = score.get(sectionIndex).get(beatIndex);
				resultBeat.setPitch(1);
				currentDisplay.invalidate();
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 12:
			dirty = true;
			if (insertMode) {
				insertPitch(2);
			} else if (replaceMode) {
				resultBeat = score.get(sectionIndex).get(beatIndex);
				resultBeat.setPitch(2);
				currentDisplay.invalidate();
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 13:
			dirty = true;
			if (insertMode) {
				insertPitch(3);
			} else if (replaceMode) {
				resultBeat = score.get(sectionIndex).get(beatIndex);
				resultBeat.setPitch(3);
				currentDisplay.invalidate();
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 14:
			dirty = true;
			if (insertMode) {
				insertPitch(4);
			} else if (replaceMode) {
				resultBeat = score.get(sectionIndex).get(beatIndex);
				resultBeat.setPitch(4);
				currentDisplay.invalidate();
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 15:
			dirty = true;
			if (insertMode) {
				insertPitch(5);
			} else if (replaceMode) {
				resultBeat = score.get(sectionIndex).get(beatIndex);
				resultBeat.setPitch(5);
				currentDisplay.invalidate();
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 16:
			dirty = true;
			if (insertMode) {
				insertPitch(6);
			} else if (replaceMode) {
				resultBeat = score.get(sectionIndex).get(beatIndex);
				resultBeat.setPitch(6);
				currentDisplay.invalidate();
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		case 17:
			dirty = true;
			if (insertMode) {
				insertPitch(7);
			} else if (replaceMode) {
				resultBeat = score.get(sectionIndex).get(beatIndex);
				resultBeat.setPitch(7);
				currentDisplay.invalidate();
			}
			if (resultBeat != null) {
				playNote(resultBeat);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onScoreAction(int input) {
		switch (input) {
		case 1:
			// transpose up by a half tone
			dirty = true;
			for (int i = 0; i < score.size(); i++) {
				Measure sec = score.get(i);
				if (sec.size() > 0) {
					for (int j = 0; j < sec.size(); j++) {
						NoteState note = sec.get(j);
						// Notes are moved through pitch levels, so the ends of the range are
						// clamped: a note already at level 75 stays there.
						NoteState newNote = fromLevel(toLevel(note) + 1);
						sec.get(j).setPitch(newNote.getPitch());
						sec.get(j).setOctave(newNote.getOctave());
						sec.get(j).setAccidental(newNote.getAccidental());
					}
					SectionDisplay sd = (SectionDisplay) ((ViewGroup) displayContainer
							.getChildAt(i)).getChildAt(1);
					sd.invalidate();
					ArrayList<ScoreEntry> scoreChords = sec.getChords();
					for (int j = 0; j < scoreChords.size(); j++) {
						if (scoreChords.get(j).getName().length() != 0) {
							String newChord = scoreChords.get(j).getName();
							// The root is the first character, or the first two when the second is
							// flatSign or sharpSign; skip is its length, so the rest of the name
							// after the root is kept.
							String root = newChord.substring(0, 1);
							int skip = 1;
							if (newChord.length() > 1) {
								String accidental = newChord.substring(1, 2);
								if (accidental.equals(flatSign)
										|| accidental.equals(sharpSign)) {
									root = newChord.substring(0, 2);
									skip = 2;
								}
							}
							if (newChord.indexOf("/") >= 0) {
								String slashStr = newChord.substring(
										newChord.indexOf("/") + 1,
										newChord.length());
								// chordNames[0] and [1] hold the 12 roots in either spelling; the
								// moved name is taken from [0]. (k + 1) % 12 moves up a half tone,
								// wrapping from the last entry back to the first. The bass after
								// "/" is shifted first, then the root.
								for (int k = 0; k < chordNames[0].length; k++) {
									if (slashStr.equals(chordNames[0][k]) || slashStr.equals(chordNames[1][k])) {
										newChord = newChord.substring(0,
												newChord.indexOf("/") + 1)
												+ chordNames[0][(k + 1) % 12];
									}
								}
							}
							for (int k = 0; k < chordNames[0].length; k++) {
								// The root in either spelling is replaced by the next row 0 name;
								// the rest of the name comes from newChord, which already holds
								// the moved bass.
								if (root.equals(chordNames[0][k]) || root.equals(chordNames[1][k])) {
									scoreChords
											.get(j)
											.setName(
													chordNames[0][(k + 1)
															% 12]
															+ newChord
																.substring(
																		skip,
																		newChord
																				.length()));
								}
							}
						}
					}
				}
			}
			// Rebuilds the chord labels and audio for the new names.
			refreshChords(); // also update chord audio
			// Keeps a running count of half-tone steps and shows it on the score page.
			int shift = score.getTranspose() + 1;
			score.setTranspose(shift);
			scoreFragment.showTranspose(shift);
			break;
		case 2:
			// transpose down by a half tone
			dirty = true;
			for (int i = 0; i < score.size(); i++) {
				Measure sec = score.get(i);
				if (sec.size() > 0) {
					for (int j = 0; j < sec.size(); j++) {
						NoteState note = sec.get(j);
						NoteState newNote = fromLevel(toLevel(note) - 1);
						sec.get(j).setPitch(newNote.getPitch());
						sec.get(j).setOctave(newNote.getOctave());
						sec.get(j).setAccidental(newNote.getAccidental());
					}
					SectionDisplay sd = (SectionDisplay) ((ViewGroup) displayContainer
							.getChildAt(i)).getChildAt(1);
					sd.invalidate();
					ArrayList<ScoreEntry> scoreChords = sec.getChords();
					for (int j = 0; j < scoreChords.size(); j++) {
						if (scoreChords.get(j).getName().length() != 0) {
							String newChord = scoreChords.get(j).getName();
							String root = newChord.substring(0, 1);
							int skip = 1;
							if (newChord.length() > 1) {
								String accidental = newChord.substring(1, 2);
								if (accidental.equals(flatSign)
										|| accidental.equals(sharpSign)) {
									root = newChord.substring(0, 2);
									skip = 2;
								}
							}
							if (newChord.indexOf("/") >= 0) {
								String slashStr = newChord.substring(
										newChord.indexOf("/") + 1,
										newChord.length());
								// (k + 11) % 12 moves down a half tone, wrapping index 0 to 11.
								for (int k = 0; k < chordNames[0].length; k++) {
									if (slashStr.equals(chordNames[0][k]) || slashStr.equals(chordNames[1][k])) {
										newChord = newChord.substring(0,
												newChord.indexOf("/") + 1)
												+ chordNames[0][(k + 11) % 12];
									}
								}
							}
							for (int k = 0; k < chordNames[0].length; k++) {
								if (root.equals(chordNames[0][k]) || root.equals(chordNames[1][k])) {
									scoreChords
											.get(j)
											.setName(
													chordNames[0][(k + 11)
															% 12]
															+ newChord
																.substring(
																		skip,
																		newChord
																				.length()));
								}
							}
						}
					}
				}
			}
			refreshChords();
			shift = score.getTranspose() - 1;
			score.setTranspose(shift);
			scoreFragment.showTranspose(shift);
			break;
		case 3:
			Toast.makeText(this, getResources().getString(
					R.string.edit_getchord_get_meecomposer), Toast.LENGTH_SHORT)
					.show();
			break;
		case 11:
			exportScoreImage();
			break;
		default:
			break;
		}
	}

	/**
	 * Same as resizeDisplay(sectionIndex), but reads the width from currentDisplay.
	 */
	public void resizeCurrentDisplay() {
		displayContainer.getChildAt(sectionIndex).setLayoutParams(
				new LinearLayout.LayoutParams((int) currentDisplay.getPWidth(), unitHeight));
		currentDisplay.setLayoutParams(new LinearLayout.LayoutParams(
							(int) currentDisplay.getPWidth(), noteDisplayHeight));
	}

	/**
	 * Removes a note of the current section, leaves the cursor in insert mode at the removed
	 * index, and rebuilds layout and chords. A section left without notes also loses its pickup
	 * and chords, and lastSection is found again.
	 */
	public void deleteBeat(int deleteIndex) {
		dirty = true;
		Measure s = score.get(sectionIndex);
		s.remove(deleteIndex);
		// Deleting index 2 places the insert cursor before the note that followed it.
		beatIndex = deleteIndex;
		if (s.size() == 0) {
			s.setPreNotes(0);
			s.getChords().clear();
			if (sectionIndex == lastSection) {
				markLastSection(false);
				lastSection = findLastSection();
				markLastSection(true);
			}
		}
		if (insertMode) {
			currentDisplay.setInsertCursor(false, 0);
			currentDisplay.invalidate();
			handler.removeCallbacks(cursorRunnable);
		}
		if (replaceMode) {
			currentDisplay.clearReplaceCursor();
		}
		insertMode = true;
		replaceMode = false;
		currentDisplay.setInsertCursor(true, beatIndex);
		cursorShown = false;
		// The blink restarts at once with the cursor hidden, whichever mode was active before.
		handler.postDelayed(cursorRunnable, 0);
		currentDisplay.invalidate();
		resizeCurrentDisplay();
		relayoutFollowingSections();
		// Chords are rebuilt because deleting can empty a section's chords or shift later note
		// positions.
		refreshChords();
	}

	@Override
	public void onReady() {
		if (playback != null) {
			int currentPosition = beatPosition(sectionIndex, beatIndex);
			int startBeat = (currentPosition / 4)
					+ (currentPosition % 4 > 0 ? 1 : 0);
			playbackTick = startBeat;
			// At a section's first note with a pickup, counting starts from tick 0 and the pickup
			// is counted in before the first note plays.
			if (beatIndex == 0 && score.get(sectionIndex).getPreNotes() > 0) {
				playbackTick = 0;
			}
			playback.start();
			if (noteEnds.length > 0) {
				if (beatIndex == 0 && score.get(sectionIndex).getPreNotes() > 0) {
					playingPreNotes = true;
					postCursorUpdate();
				} else {
					playingPreNotes = false;
					playCurrentNote();
				}
			}

		}
	}

	// inserts a note with an octave close to its neighbours
	public void insertPitch(int input) {
		Measure s = score.get(sectionIndex);
		int neighbours;
		int referenceLevel;
		int octave;
		// The reference level is the average of the levels of the notes before and after the
		// cursor, whichever exist; with neither the octave defaults to 4.
		if (s.size() > 0) {
			if (beatIndex > 0) {
				referenceLevel = toLevel(s.get(beatIndex - 1));
				neighbours = 1;
			} else {
				neighbours = 0;
				referenceLevel = 0;
			}
			if (beatIndex < s.size()) {
				neighbours++;
				referenceLevel += toLevel(s.get(beatIndex));
			}
			if (neighbours > 0) {
				referenceLevel /= neighbours;
				octave = fromLevel(referenceLevel).getOctave();
			} else {
				octave = 4;
			}
		} else {
			neighbours = 0;
			octave = 4;
			referenceLevel = 0;
		}
		// New notes last one beat, 16 / beatUnit units; the accidental is 0.
		NoteState createdNote = insertBeat(input, octave, 0,
				16 / beatUnit);

		if (neighbours > 0) {
			int level = toLevel(createdNote);
			// A note more than 6 levels from the reference moves an octave toward it: reference 50
			// gives octave 4, pitch 1 there is level 40, 50 - 40 = 10 > 6, so octave 5 (level 52).
			if (level < referenceLevel && level <= 76 && referenceLevel - level > 6) {
				createdNote.setOctave(octave + 1);
			} else if (level > referenceLevel && level >= 12 && level - referenceLevel > 6) {
				createdNote.setOctave(octave - 1);
			}
		}

		// beatIndex 1 means the first note of the section was just inserted, so lastSection and
		// the chain of measure offsets starting at the previous non-empty section are updated.
		if (beatIndex == 1) {
			if (sectionIndex > lastSection) {
				markLastSection(false);
				lastSection = sectionIndex;
				markLastSection(true);
			}
			int previous;
			// Empty loop body: only walks back to the nearest earlier section that has notes.
			for (previous = sectionIndex - 1; previous >= 0 && score.get(previous).size() <= 0; previous--) {
			}
			relayoutFromSection(previous < 0 ? sectionIndex : previous);
		}
	}

	@Override
	public void onTick() {}

	// extends the last note of a section to fill its last measure
	public void padLastNote(int section) {
		// Same value as measureLength; with 16 units per measure and 6 left in the last measure,
		// the last note grows by 6.
		int fullMeasure = 16 / score.getBeatUnit() * score.getBeatsPerMeasure();
		Measure previous = score.get(section);
		NoteState lastNote = previous.get(previous.size() - 1);
		SectionDisplay pDisplay = (SectionDisplay) ((ViewGroup) displayContainer
				.getChildAt(section)).getChildAt(1);
		// A section whose last measure is already full gives 0, so nothing is added.
		paddedLength = pDisplay.getRemainBeats() % fullMeasure;
		lastNote.setLength(lastNote.getLength() + paddedLength);
		lastNote.setZero(lastNote.getZero() + paddedLength);
		pDisplay.invalidate();
		resizeDisplay(section);
	}

	@Override
	public void onAccent() {
		if (playingPreNotes) {
			playingPreNotes = false;
			playCurrentNote();
		} else {
			if (beatIndex < score.get(sectionIndex).size() - 1) {
				beatIndex++;
				playCurrentNote();
			} else {
				if (sectionIndex < score.size() - 1) {
					int i = sectionIndex;
					while (i < score.size()) {
						i++;
						if (i == score.size()) {
							// Reaching the end of the score posts the stop runnable; i now equals
							// size(), so the loop ends.
							runOnUiThread(new PlayButtonClicker(this));
						} else {
							if (score.get(i).size() > 0) {
								// Kept so updatePlaybackCursor can clear the cursor left in the
								// section just finished.
								previousDisplay = (SectionDisplay) ((ViewGroup) displayContainer
										.getChildAt(sectionIndex)).getChildAt(1);
								sectionIndex = i;
								beatIndex = 0;
								currentDisplay = (SectionDisplay) ((ViewGroup) displayContainer
										.getChildAt(sectionIndex)).getChildAt(1);
								if (score.get(sectionIndex).getPreNotes() > 0) {
									playingPreNotes = true;
									postCursorUpdate();
								} else {
									playCurrentNote();
								}
								break;
							}
						}
					}
				} else {
					runOnUiThread(new PlayButtonRunner(this));
				}
			}
		}
	}

	// undoes padLastNote
	public void unpadLastNote(int section) {
		// Resetting to -1 at the end makes a second call for the same padding do nothing.
		if (paddedLength >= 0) {
			Measure last = score
					.get(section);
			NoteState lastNote = last.get(last
					.size() - 1);
			lastNote.setLength(lastNote.getLength() - paddedLength);
			lastNote.setZero(lastNote.getZero() - paddedLength);
			SectionDisplay pDisplay = (SectionDisplay) ((ViewGroup) displayContainer
					.getChildAt(section)).getChildAt(1);
			pDisplay.invalidate();

			resizeDisplay(section);

			paddedLength = -1;
		}
	}

	@Override
	public void onAccentBeat() {
	}

	/**
	 * The parameter hides the sectionIndex field, so any section can be resized without moving the
	 * cursor.
	 */
	public void resizeDisplay(int sectionIndex) {
		SectionDisplay d = (SectionDisplay) ((ViewGroup) displayContainer
				.getChildAt(sectionIndex)).getChildAt(1);
		displayContainer.getChildAt(sectionIndex).setLayoutParams(
				new LinearLayout.LayoutParams((int) d
						.getPWidth(), unitHeight));
		d.setLayoutParams(new LinearLayout.LayoutParams(
						(int) d.getPWidth(), noteDisplayHeight));
	}

	/**
	 * At beat 0 the previous section's cursor is cleared; if playback stayed in one section,
	 * previousDisplay is the current display and gets its cursor back on the next line.
	 */
	public void updatePlaybackCursor() {
		if (beatIndex == 0) {
			previousDisplay.clearReplaceCursor();
			previousDisplay.invalidate();
		}
		currentDisplay.setReplaceCursor(beatIndex);
		currentDisplay.invalidate();
	}

	@Override
	public void onBeat(int tick) {
		if (chordPlayIndex < chordEntries.size()) {
			if (playbackTick * 4 == chordEntries.get(chordPlayIndex).getTime()) {
				if (!(chordEntries.get(chordPlayIndex).getName().isEmpty())) {
					int audioIndex = chordSoundIndex
							.get(chordEntries
									.get(chordPlayIndex)
									.getName()
									+ "/"
									+ chordEntries.get(chordPlayIndex).getDuration());
					synchronized (chordLocks[audioIndex]) {
						chordLocks[audioIndex].notify();
					}
				}
				// The index moves on even for an entry with an empty name, skipping to the next
				// named chord.
				chordPlayIndex = nextChordEntry(chordPlayIndex);
			}
		}

		if (playingPreNotes) {
			if (playbackTick % score.getBeatsPerMeasure() == 0) {
				synchronized (metronomeLocks[1]) {
					metronomeLocks[1].notify();
				}
			} else {
				synchronized (metronomeLocks[2]) {
					metronomeLocks[2].notify();
				}
			}
		}

		playbackTick++;
	}

	/**
	 * Inverse of toLevel: value 40 gives 48 / 12 = 4 and 48 % 12 = 0, so pitch 1, octave 4; value
	 * 41 gives pitch 2 with accidental 2. Values are clamped to 16..75 first.
	 */
	public NoteState fromLevel(int value) {
		if (value < 16) {
			value = 16;
		} else if (value > 75) {
			value = 75;
		}

		int pitch = 0;
		int accidental = 0;

		int oct = (value + 8) / 12;
		int rem = (value + 8) % 12;

		int[] pitchSeq = new int[] { 1, 2, 2, 3, 3, 4, 4, 5, 6, 6, 7, 7 };
		int[] accidentalSeq = new int[] { 0, 2, 0, 2, 0, 0, 1, 0, 2, 0, 2, 0 };
		pitch = pitchSeq[rem];
		accidental = accidentalSeq[rem];

		return new NoteState(pitch, oct, accidental);
	}

	/**
	 * Cursor drawing is handed to the UI thread through ResumeRunnable.
	 */
	public void postCursorUpdate() {
		runOnUiThread(new ResumeRunnable(this));
	}

	/**
	 * Returns the index of the first note of length 0 in the section, or -1 when there is none.
	 */
	public int findZeroLengthBeat(int section) {
		int firstBeat = -1;
		int noteInSection = 0;
		while (noteInSection < score.get(section).size()) {
			if (score.get(section).get(noteInSection).getLength() == 0) {
				firstBeat = noteInSection;
				break;
			}
			noteInSection++;
		}
		return firstBeat;
	}

	public void playCurrentNote() {
		postCursorUpdate();
		synchronized (pianoLocks[toLevel(score.get(sectionIndex).get(beatIndex))]) {
			pianoLocks[toLevel(score.get(sectionIndex).get(beatIndex))]
					.notify();
		}
	}

	/**
	 * Resets the beat page, lets the screen turn off again and ends beat input.
	 */
	public void stopBeatInput() {
		beatFragment.reset();
		this.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		beatInputActive = false;
	}

	/**
	 * Sets a tapped length, capped at 1536, clears zero and any tuplet, then looks at the next
	 * position. At the second-to-last note of the score the last note is filled to the rest of its
	 * measure and input stops; at the end it stops; otherwise the cursor steps on and the next
	 * note plays.
	 */
	public void setBeatLength(int input) {
		int newDuration = input;
		clearTuplet(beatIndex);
		if (newDuration > 1536) {
			newDuration = 1536;
		}
		score.get(sectionIndex).get(beatIndex).setLength(newDuration);
		score.get(sectionIndex).get(beatIndex).setZero(0);
		currentDisplay.invalidate();
		resizeCurrentDisplay();
		int nextBeat = advanceCursor(false);
		if (nextBeat < 0) {
			if (nextBeat == -2) {
				currentDisplay.invalidate();
				advanceCursor(true);
				score.get(sectionIndex).get(beatIndex)
						.setLength(currentDisplay.getRemainingAt(beatIndex));
				score.get(sectionIndex).get(beatIndex).setZero(0);
				currentDisplay.setReplaceCursor(beatIndex);
				playNote(score.get(sectionIndex).get(beatIndex));
			}
			currentDisplay.invalidate();
			resizeCurrentDisplay();
			stopBeatInput();
		} else {
			// Crossing into the next non-empty section clears its pickup, since tapping continues
			// straight from the previous section, and may make it the new last section.
			if (nextBeat == 0) {
				currentDisplay.clearReplaceCursor();
				int nextSection = sectionIndex + 1;
				while (nextSection < score.size()) {
					if (score.get(nextSection).size() > 0) {
						score.get(nextSection).setPreNotes(0);
						((SectionDisplay) ((ViewGroup) displayContainer
								.getChildAt(nextSection)).getChildAt(1))
								.setPreNotes(0);
						if (nextSection > lastSection) {
							markLastSection(false);
							lastSection = nextSection;
							markLastSection(true);
						}
						break;
					} else {
						nextSection++;
					}
				}
				currentDisplay.invalidate();
				resizeCurrentDisplay();
			}
			relayoutFollowingSections();
			advanceCursor(true);
			currentDisplay.setReplaceCursor(beatIndex);
			currentDisplay.invalidate();
			playNote(score.get(sectionIndex).get(beatIndex));
		}
		scrollToCursor();
	}

	/**
	 * Pulls the cursor back onto the last note if it stood after it, then shows the replace
	 * cursor.
	 */
	public void enterReplaceMode() {
		if (score.get(sectionIndex).size() > 0 && beatIndex > score.get(sectionIndex).size() - 1) {
			beatIndex = score.get(sectionIndex).size() - 1;
		}
		insertMode = false;
		replaceMode = true;
		handler.removeCallbacks(cursorRunnable);
		currentDisplay.setInsertCursor(false, beatIndex);
		currentDisplay.setReplaceCursor(beatIndex);
		currentDisplay.invalidate();
	}

	/**
	 * Like setBeatLength for lengths chosen on the beat page: the note is played first, and no cap
	 * or last-note fill is applied.
	 */
	public void setNoteLength(int input) {
		playNote(score.get(sectionIndex).get(beatIndex));
		clearTuplet(beatIndex);
		int newDuration = input;
		score.get(sectionIndex).get(beatIndex).setLength(newDuration);
		score.get(sectionIndex).get(beatIndex).setZero(0);
		currentDisplay.invalidate();
		resizeCurrentDisplay();
		int nextBeat = advanceCursor(false);
		if (nextBeat < 0) {
			stopBeatInput();
		} else {
			if (nextBeat == 0) {
				currentDisplay.clearReplaceCursor();
				currentDisplay.invalidate();
				int nextSection = sectionIndex + 1;
				// advanceCursor returned 0, so a later non-empty section exists and this loop
				// stops at it.
				while (score.get(nextSection).size() == 0) {
					nextSection++;
				}
				score.get(nextSection).setPreNotes(0);
				((SectionDisplay) ((ViewGroup) displayContainer.getChildAt(nextSection))
						.getChildAt(1)).setPreNotes(0);
			}
			relayoutFollowingSections();
			advanceCursor(true);
			currentDisplay.setReplaceCursor(beatIndex);
			currentDisplay.invalidate();
		}
		scrollToCursor();
	}

	/**
	 * beatIndex is not clamped here; updateCursorMode does that.
	 */
	public void enterInsertMode() {
		replaceMode = false;
		insertMode = true;
		currentDisplay.clearReplaceCursor();
		currentDisplay.setInsertCursor(true, beatIndex);
		handler.postDelayed(cursorRunnable, 0);
		currentDisplay.invalidate();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.tgl_edit_top_sound:
			if (isChecked) {
				soundOn = true;
				setChordVolume(volume);
			} else {
				soundOn = false;
				setChordVolume(0);
			}
			break;
		case R.id.tgl_edit_play:
			if (isChecked) {
				if (insertMode && score.get(sectionIndex).size() > 0
						&& beatIndex == score.get(sectionIndex).size()) {
					beatIndex--;
				}
				// At a section's last note or in an empty section, playback moves to the next
				// non-empty section. If there is none, it falls back to the first non-empty section
				// of the score (the loop ends there, since sectionIndex is lowered to it).
				if (score.get(sectionIndex).size() == 0
						|| (beatIndex == score.get(sectionIndex).size() - 1)) {
					// seek to any non empty
					int nextSection = sectionIndex + 1;
					boolean reset = true;
					while (nextSection < score.size()) {
						if (score.get(nextSection).size() > 0) {
							reset = false;
							if (score.get(sectionIndex).size() == 0) {
								currentDisplay.setInsertCursor(false, beatIndex);
								currentDisplay.clearReplaceCursor();
								currentDisplay.invalidate();
								sectionIndex = nextSection;
								beatIndex = 0;
								currentDisplay = (SectionDisplay) ((ViewGroup) displayContainer
										.getChildAt(sectionIndex))
										.getChildAt(1);
							}
							break;
						} else {
							nextSection++;
						}
					}
					if (reset) {
						int prevSection = 0;
						while (prevSection <= sectionIndex) {
							if (score.get(prevSection).size() > 0) {
								currentDisplay.setInsertCursor(false, beatIndex);
								currentDisplay.clearReplaceCursor();
								currentDisplay.invalidate();
								sectionIndex = prevSection;
								beatIndex = 0;
								seekChordPlayback();
								currentDisplay = (SectionDisplay) ((ViewGroup) displayContainer
										.getChildAt(sectionIndex))
										.getChildAt(1);
							}
							prevSection++;
						}
					}
				}

				if (beatIndex < score.get(sectionIndex).size()) {
					if (beatInputActive) {
						stopBeatInput();
					}
					playing = true;
					insertMode = false;
					currentDisplay.setInsertCursor(false, beatIndex);
					handler.removeCallbacks(cursorRunnable);
					replaceMode = true;
					currentDisplay.setReplaceCursor(beatIndex);
					// From the very last note of the score, playback starts again at the first
					// non-empty section.
					if (sectionIndex == score.size() - 1 && beatIndex == score.get(sectionIndex).size() - 1) {
						int firstSection = 0;
						while (firstSection < score.size()) {
							if (score.get(firstSection).size() > 0) {
								currentDisplay.clearAnimation();
								this.sectionIndex = firstSection;
								beatIndex = 0;
								currentDisplay = (SectionDisplay) ((ViewGroup) displayContainer
										.getChildAt(this.sectionIndex)).getChildAt(1);
								currentDisplay.setReplaceCursor(beatIndex);
								break;
							}
							firstSection++;
						}
					}
					seekChordPlayback();
					playback = new MetronomeThread(this, score.getTempo(),
							score.getBeatsPerMeasure(), false);
					// One entry per note plus one for each non-empty section with a pickup: a
					// section with a pickup and 3 notes and one with 2 notes give 1 + 3 + 2 = 6.
					int totalAccents = 0;
					for (int i = 0; i < score.size(); i++) {
						if (score.get(i).size() > 0
								&& score.get(i).getPreNotes() > 0) {
							totalAccents++;
						}
						totalAccents += score.get(i).size();
					}
					noteEnds = new int[totalAccents];
					// A note of length 0 still takes half a beat, 8 / beatUnit units, so the table
					// keeps rising.
					int minAccentUnit = 8 / score.getBeatUnit();
					int startAccent = 0;
					int rollTime = 0;
					int currentAccent = 0;
					for (int i = 0; i < score.size(); i++) {
						Measure previous = score.get(i);
						if (previous.size() > 0
								&& previous.getPreNotes() > 0) {
							rollTime += previous.getPreNotes();
							// End times are running sums: pickup 2 and notes 4, 4 and 0 with
							// beatUnit 4 give 2, 6, 10, 12.
							noteEnds[currentAccent] = rollTime;
							currentAccent++;
						}
						for (int j = 0; j < previous.size(); j++) {
							rollTime += previous.get(j).getLength() > 0 ? previous
									.get(j).getLength()
									: minAccentUnit;
							noteEnds[currentAccent] = rollTime;
							currentAccent++;
						}
						// startAccent is the accent index to start from, counted with the same
						// per-section rule as totalAccents.
						if (i == sectionIndex) {
							for (int section = 0; section < i; section++) {
								if (score.get(section).size() > 0
										&& score.get(section)
												.getPreNotes() > 0) {
									startAccent++;
								}
								startAccent += score.get(section).size();
							}
							if (beatIndex > 0) {
								if (score.get(i).getPreNotes() > 0) {
									startAccent++;
								}
								startAccent += beatIndex;
							}
						}
					}
					playback.setAccentsFrom(noteEnds, startAccent);
					this.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					// Nothing to play: clicking the toggle flips it back off, which runs this
					// handler again with isChecked false.
					buttonView.performClick();
				}
			} else {
				if (playback != null) {
					playback.terminate();
					playback = null;
				}
				for (int i = 0; i < soundWorkers.length; i++) {
					soundWorkers[i].stopSound();
				}
				// After stopping, chord playback is pointed back at the cursor for the next start.
				seekChordPlayback();
				this.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				playing = false;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_edit_menu:
			menuDialog.setVisibility(View.VISIBLE);
			if (playing) {
				playToggle.setChecked(false);
				playing = false;
			}
			if (pager.getCurrentItem() == 1 && beatInputActive) {
				stopBeatInput();
			} else if (pager.getCurrentItem() == 2) {
				adjustFragment.hideDialog();
			}
			break;
		case R.id.btn_edit_display_unit_add:
			// Sections are always added as a pair, type 0 then type 1.
			addSection(0);
			addSection(1);
			break;
		case R.id.dialog_edit_menu:
			menuDialog.setVisibility(View.GONE);
			break;
		case R.id.btn_edit_menu_home:
			finish();
			break;
		case R.id.btn_edit_menu_settings:
			menuDialog.setVisibility(View.GONE);
			settingsDialog.setVisibility(View.VISIBLE);
			((EditText) settingsDialog
					.findViewById(R.id.edittext_edit_settings_title))
					.setText(score.getTitle());
			((EditText) settingsDialog
					.findViewById(R.id.edittext_edit_settings_lyricist))
					.setText(score.getLyricist());
			((EditText) settingsDialog
					.findViewById(R.id.edittext_edit_settings_composer))
					.setText(score.getComposer());

			// Time signature to spinner position: beat unit 4 maps 3 beats to 0, 2 beats to 2 and
			// any other count to 1; any other unit maps 3 beats to 3 and the rest to 4.
			if (score.getBeatUnit() == 4) {
				if (score.getBeatsPerMeasure() == 3) {
					((Spinner) settingsDialog
							.findViewById(R.id.spinner_edit_settings_time_signature))
							.setSelection(0);
				} else if (score.getBeatsPerMeasure() == 2) {
					((Spinner) settingsDialog
							.findViewById(R.id.spinner_edit_settings_time_signature))
							.setSelection(2);
				} else {
					((Spinner) settingsDialog
							.findViewById(R.id.spinner_edit_settings_time_signature))
							.setSelection(1);
				}
			} else {
				if (score.getBeatsPerMeasure() == 3) {
					((Spinner) settingsDialog
							.findViewById(R.id.spinner_edit_settings_time_signature))
							.setSelection(3);
				} else {
					((Spinner) settingsDialog
							.findViewById(R.id.spinner_edit_settings_time_signature))
							.setSelection(4);
				}
			}
			((EditText) settingsDialog
					.findViewById(R.id.edittext_edit_settings_speed))
					.setText(String.valueOf(score.getTempo()));
			((EditText) settingsDialog
					.findViewById(R.id.edittext_edit_settings_title))
					.requestFocus();
			break;
		case R.id.btn_edit_menu_save:
			menuDialog.setVisibility(View.GONE);
			// A null dirty flag also counts as unsaved.
			if (dirty || dirty == null) {
				saveScore();
			}
			break;
		case R.id.btn_edit_menu_pitch:
			pager.setCurrentItem(0);

			menuDialog.setVisibility(View.GONE);
			break;
		case R.id.btn_edit_menu_beat:
			pager.setCurrentItem(1);
			menuDialog.setVisibility(View.GONE);
			break;
		case R.id.btn_edit_menu_adjust:
			pager.setCurrentItem(2);
			menuDialog.setVisibility(View.GONE);
			break;
		case R.id.btn_edit_menu_score:
			pager.setCurrentItem(3);

			menuDialog.setVisibility(View.GONE);
			break;
		case R.id.btn_edit_menu_close:
			menuDialog.setVisibility(View.GONE);
			break;
		case R.id.dialog_edit_settings: // clicked away
			settingsDialog.setVisibility(View.GONE);
			break;
		case R.id.btn_edit_settings_close:
			settingsDialog.setVisibility(View.GONE);
			break;
		case R.id.dialog_edit_chord_overwrite_confirm: // clicked away
		case R.id.btn_edit_chord_overwrite_cancel:
		case R.id.btn_edit_chord_overwrite_close:
			chordOverwriteDialog.setVisibility(View.GONE);
			break;
		case R.id.btn_edit_chord_overwrite:
			chordOverwriteDialog.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_edit);

		noteDisplayHeight = getResources().getDimensionPixelSize(
				R.dimen.edit_note_display_height);
		unitWidth = getResources().getDimensionPixelSize(
				R.dimen.edit_display_unit_width);
		unitHeight = getResources().getDimensionPixelSize(
				R.dimen.edit_display_unit_height);
		chordContainerHeight = getResources().getDimensionPixelSize(
				R.dimen.edit_display_chord_container_height);
		chordHeight = getResources().getDimensionPixelSize(
				R.dimen.edit_display_chord_height);
		chordEmptyWidth = getResources().getDimensionPixelSize(
				R.dimen.edit_display_chord_empty_width);
		scrollThresholdLeft = getResources().getDimensionPixelSize(
				R.dimen.edit_cursor_scroll_threshold_left);
		scrollThresholdRight = getResources().getDimensionPixelSize(
				R.dimen.edit_cursor_scroll_threshold_right);
		sectionColorA = getResources().getColor(R.color.section_a);
		sectionColorB = getResources().getColor(R.color.section_b);
		sectionColorC = getResources().getColor(R.color.section_c);
		sectionColorD = getResources().getColor(R.color.section_d);
		sectionColorE = getResources().getColor(R.color.section_e);
		chordTextColorA = getResources().getColor(R.color.section_chord_text_a);
		chordTextColorB = getResources().getColor(R.color.section_chord_text_b);
		helper = new ScoreDatabaseHelper(this);
		chordTextSize = getResources().getDimension(R.dimen.edit_chord_text_size);
		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(25);

		// input status
		chordNames = new String[2][];
		chordNames[0] = getResources().getStringArray(R.array.chord_names0);
		chordNames[1] = getResources().getStringArray(R.array.chord_names1);
		flatSign = getResources().getString(R.string.sign_flat);
		sharpSign = getResources().getString(R.string.sign_sharp);
		chordEntries = new ArrayList<IndexedScoreEntry>();
		chordPlayIndex = 0;
		chordDir = this.getFilesDir().getAbsolutePath() + "/chords/";
		chordSoundIndex = new HashMap<String, Integer>();
		// Default until the score's own beat unit is read below.
		beatUnit = 4;
		paddedLength = -1;
		savedPreNotes = -1;
		Settings prefs = new Settings(this);
		// section display panel
		scrollView = (HorizontalScrollView) findViewById(R.id.scroll_edit_display);
		displayContainer = (ViewGroup) findViewById(R.id.vg_edit_display_container);
		playToggle = (ToggleButton) findViewById(R.id.tgl_edit_play);
		// operation
		pitchButton = (Button) findViewById(R.id.btn_edit_top_func_pitch);
		beatButton = (Button) findViewById(R.id.btn_edit_top_func_beat);
		adjustButton = (Button) findViewById(R.id.btn_edit_top_func_adjust);
		scoreButton = (Button) findViewById(R.id.btn_edit_top_func_score);
		leftButton = (Button) findViewById(R.id.btn_edit_func_left);
		rightButton = (Button) findViewById(R.id.btn_edit_func_right);

		initDialogs();

		// chord editor
		chordIndex = 0;
		chordEditSection = -1;
		beatOffset = 0;
		chordEditor = null;
		chordEditorContainer = (ViewGroup) findViewById(R.id.vg_edit_chord_editor);
		// An empty description clears every chord editor field.
		parseChord("");
		String[] tSigns = getResources().getStringArray(
				R.array.edit_array_time_signature);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, R.layout.spinner_text, tSigns);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		Spinner timeSignatureSpinner = (Spinner) settingsDialog
				.findViewById(R.id.spinner_edit_settings_time_signature);
		timeSignatureSpinner.setAdapter(adapter);

		// pager
		pager = (ViewPager) findViewById(R.id.pager_edit);
		List fragments = new ArrayList();
		pitchFragment = new PitchFragment();
		fragments.add(pitchFragment);
		beatFragment = new BeatFragment();
		fragments.add(beatFragment);
		adjustFragment = new AdjustFragment();
		fragments.add(adjustFragment);
		scoreFragment = new ScoreFragment();
		fragments.add(scoreFragment);
		pagerAdapter = new EditorPagerAdapter(this, getFragmentManager(), fragments);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new PageChangeListener(this));

		// play status
		insertMode = false;
		cursorShown = false;
		replaceMode = false;
		handler = new Handler();
		templateSection = new Measure();
		templateBeat = new NoteState();
		templateSection.add(templateBeat);

		dirty = false;
		playing = false;
		beatInputActive = false;

		soundOn = prefs.isPlayChord();
		if (soundOn) {
			((ToggleButton) findViewById(R.id.tgl_edit_top_sound))
					.setChecked(true);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		pianoLocks = AudioPool.getPianoLocks();
		metronomeLocks = AudioPool.getMetLocks();

		// Editing starts in insert mode with the blinking cursor.
		insertMode = true;
		handler.postDelayed(cursorRunnable, 0);

		int buttonIds[] = { R.id.btn_edit_menu,
				R.id.btn_edit_display_unit_add };
		for (int i = 0; i < buttonIds.length; i++) {
			Button bindButton = (Button) findViewById(buttonIds[i]);
			if (bindButton != null)
				bindButton.setOnClickListener(this);
		}
		int touchIds[] = { R.id.btn_edit_func_left,
				R.id.btn_edit_func_right, R.id.btn_edit_top_func_pitch,
				R.id.btn_edit_top_func_beat, R.id.btn_edit_top_func_adjust,
				R.id.btn_edit_top_func_score };
		for (int i = 0; i < touchIds.length; i++) {
			Button bindButton = (Button) findViewById(touchIds[i]);
			if (bindButton != null)
				bindButton.setOnTouchListener(this);
		}
		pitchButton.requestFocus();

		leftButton.setVisibility(View.GONE);
		chordClickListener = new OnChordClickListener(this);
		chordTouchListener = new OnChordTouchListener(this);
		chordEditorContainer.setOnClickListener(chordClickListener);
		((ViewGroup) findViewById(R.id.vg_edit_chord_editor_btns))
				.setOnClickListener(chordClickListener);
		int entryButtonIds[] = { R.id.btn_edit_chord_save,
				R.id.btn_edit_chord_erase, R.id.btn_edit_chord_cancel,
				R.id.btn_edit_chord_c, R.id.btn_edit_chord_d,
				R.id.btn_edit_chord_e, R.id.btn_edit_chord_f,
				R.id.btn_edit_chord_g, R.id.btn_edit_chord_a,
				R.id.btn_edit_chord_b, R.id.btn_edit_chord_flat_sharp,
				R.id.btn_edit_chord_minor_major, R.id.btn_edit_chord_sus4,
				R.id.btn_edit_chord_7, R.id.btn_edit_chord_5,
				R.id.btn_edit_chord_9, R.id.btn_edit_chord_slash, };
		for (int i = 0; i < entryButtonIds.length; i++) {
			Button bindEntry = (Button) findViewById(entryButtonIds[i]);
			if (bindEntry != null)
				bindEntry.setOnClickListener(chordClickListener);
		}
		playToggle.setOnCheckedChangeListener(this);
		((ToggleButton) findViewById(R.id.tgl_edit_top_sound))
				.setOnCheckedChangeListener(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			scoreId = extras.getLong("SCORE_ID");
			scoreStore = new ScoreStore(context, helper);
			scoreStore.openReadable();
			score = scoreStore.getScore(scoreId);
			scoreStore.close();
			beatUnit = score.getBeatUnit();
			measureLength = score.getBeatsPerMeasure() * 16 / beatUnit;

			if (score.getBeatsPerMeasure() != 2 && score.getBeatsPerMeasure() != 3) {
				compound = true;
			} else {
				compound = false;
			}
			sectionStore = new SectionStore(helper);
			sectionStore.openReadable();
			score.addAll(sectionStore.getSections(scoreId));
			sectionStore.close();
			if (score.size() > 0) {
				noteStore = new NoteStore(helper);
				noteStore.openReadable();
				chordStore = new ChordDao(helper);
				chordStore.openReadable();
				Measure section;
				// Each section starts where the previous one ended; the first starts at a full
				// measure.
				int firstMeasure = measureLength;
				for (int i = 0; i < score.size(); i++) {
					section = score.get(i);
					section.addAll(noteStore.getNotes(section.getId()));
					SectionDisplay sd = addSectionDisplay(score
							.get(i));
					sd.setFirstMeasure(firstMeasure);
					resizeDisplay(i);
					firstMeasure = sd.getRemainMeasure();
					section.setChords(chordStore.queryChords(section.getId()));
				}
				chordStore.close();
				noteStore.close();
				scoreFragment.setTranspose(score.getTranspose());
				refreshChords();
				// A loaded score opens on the score page.
				pager.setCurrentItem(3);
			} else {
				addSection(0);
				addSection(1);
			}
			sectionIndex = 0;
			beatIndex = 0;
			currentDisplay = (SectionDisplay) ((ViewGroup) displayContainer.getChildAt(sectionIndex))
					.getChildAt(1);
			previousDisplay = currentDisplay;
		} else {
			scoreStore = new ScoreStore(context, helper);
			scoreStore.openWritable();
			scoreId = scoreStore.createScore();
			score = scoreStore.getScore(scoreId);
			scoreStore.close();
			score.setTitle(getResources().getString(R.string.edit_title_default));
			beatUnit = score.getBeatUnit();
			measureLength = score.getBeatsPerMeasure() * 16 / beatUnit;
			compound = true;
			addSection(0);
			addSection(1);
			sectionIndex = 0;
			beatIndex = 0;
			currentDisplay = (SectionDisplay) ((ViewGroup) displayContainer.getChildAt(sectionIndex))
					.getChildAt(1);
			previousDisplay = currentDisplay;
			// A new score opens the settings dialog, with the time signature spinner at position
			// 1.
			settingsDialog.setVisibility(View.VISIBLE);
			((Spinner) settingsDialog.findViewById(R.id.spinner_edit_settings_time_signature))
					.setSelection(1);
			((EditText) settingsDialog
					.findViewById(R.id.edittext_edit_settings_lyricist))
					.setText(score.getLyricist());
			((EditText) settingsDialog
					.findViewById(R.id.edittext_edit_settings_composer))
					.setText(score.getComposer());
		}
		// Marked once all section units exist.
		lastSection = findLastSection();
		markLastSection(true);
		beatFragment.setup(beatUnit, score.getBeatsPerMeasure(), score.getTempo(), prefs.getMinTappingBeat());
		TextView titleText = ((TextView) findViewById(R.id.text_edit_title));
		titleText.setText(score.getTitle());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// shows the settings dialog instead of a menu
		if (playing) {
			playToggle.setChecked(false);
			playing = false;
		}
		if (pager.getCurrentItem() == 1 && beatInputActive) {
			stopBeatInput();
		}
		menuDialog.setVisibility(View.GONE);
		((EditText) settingsDialog
				.findViewById(R.id.edittext_edit_settings_title))
				.setText(score.getTitle());
		((EditText) settingsDialog
				.findViewById(R.id.edittext_edit_settings_lyricist))
				.setText(score.getLyricist());
		((EditText) settingsDialog
				.findViewById(R.id.edittext_edit_settings_composer))
				.setText(score.getComposer());
		if (score.getBeatUnit() == 4) {
			if (score.getBeatsPerMeasure() == 3) {
				((Spinner) settingsDialog
						.findViewById(R.id.spinner_edit_settings_time_signature))
						.setSelection(0);
			} else if (score.getBeatsPerMeasure() == 2) {
				((Spinner) settingsDialog
						.findViewById(R.id.spinner_edit_settings_time_signature))
						.setSelection(2);
			} else {
				((Spinner) settingsDialog
						.findViewById(R.id.spinner_edit_settings_time_signature))
						.setSelection(1);
			}
		} else {
			if (score.getBeatsPerMeasure() == 3) {
				((Spinner) settingsDialog
						.findViewById(R.id.spinner_edit_settings_time_signature))
						.setSelection(3);
			} else {
				((Spinner) settingsDialog
						.findViewById(R.id.spinner_edit_settings_time_signature))
						.setSelection(4);
			}
		}
		((EditText) settingsDialog
				.findViewById(R.id.edittext_edit_settings_speed))
				.setText(String.valueOf(score.getTempo()));
		((EditText) settingsDialog
				.findViewById(R.id.edittext_edit_settings_title))
				.requestFocus();
		settingsDialog.setVisibility(View.VISIBLE);

		return false;
	}

	@Override
	protected void onDestroy() {
		deleteEmptySections();
		releaseChordSounds();
		savePreferences();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			volume = ((float) audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC))
					/ audioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			AudioPool.setVolume(volume);
			if (playback != null) {
				playback.setVolume(volume);
			}
			synchronized (pianoLocks[40]) {
				pianoLocks[40].notify();
			}
			beatFragment.setVolume(volume);
			break;
		default:
			result = super.onKeyUp(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public boolean onLongClick(View v) {
		for (int i = 0; i < displayContainer.getChildCount(); i++) {
			((ViewGroup) ((ViewGroup) displayContainer.getChildAt(i)).getChildAt(0)).removeAllViews();
			TextView label = new TextView(this);
			label.setText("主");
			label.setHeight(chordHeight);
			((ViewGroup) ((ViewGroup) displayContainer.getChildAt(i)).getChildAt(0))
					.addView(label);
		}
		return false;
	}

	@Override
	protected void onPause() {
		if (playing) {
			playToggle.setChecked(false);
			playing = false;
		}
		if (beatInputActive) {
			stopBeatInput();
		}
		if (dirty || dirty == null) {
			saveScore();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (menuDialog == null) {
			initDialogs();
		}

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		volume = ((float) audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC))
				/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		AudioPool.setVolume(volume);
		if (soundOn) {
			setChordVolume(volume);
		} else {
			setChordVolume(0);
		}
		if (playback != null) {
			playback.setVolume(volume);
		}
		beatFragment.setVolume(volume);
		super.onResume();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ((v.getClass().getSimpleName().equals("SectionDisplay"))) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (playing) {
					playToggle.setChecked(false);
					playing = false;
				}
				if (insertMode) {
					currentDisplay.setInsertCursor(false, 0);
					currentDisplay.invalidate();
					handler.removeCallbacks(cursorRunnable);
				} else if (replaceMode) {
					currentDisplay.clearReplaceCursor();
					currentDisplay.invalidate();
				}

				// The touched view's parent is its section unit, and the unit's position in
				// displayContainer is the section index.
				int touchDestination = displayContainer
						.indexOfChild((View) v.getParent());
				SectionDisplay touchedDisplay = ((SectionDisplay) ((ViewGroup) displayContainer
						.getChildAt(touchDestination)).getChildAt(1));
				int newBeatPosition = touchedDisplay
						.findNoteIndex(event.getX());

				// touching the cursor again switches between insert and replace
				if (pager.getCurrentItem() != 1) {
					if (!(touchDestination != sectionIndex
							|| !(newBeatPosition == beatIndex)
							|| !(score.get(touchDestination).size() > 0))) {
						if (insertMode) {
							insertMode = false;
							replaceMode = true;
						} else {
							replaceMode = false;
							insertMode = true;
						}
					}
				}
				if (playing) {
					if (score.get(touchDestination).size() == 0) {
						((ToggleButton) findViewById(R.id.tgl_edit_play))
								.performClick();
					}
				}

				if (pager.getCurrentItem() == 2) {
					adjustFragment.hideDialog();
				}
				// The cursor moves before updateCursorMode, which then clamps beatIndex and picks
				// the right cursor for the new section.
				sectionIndex = touchDestination;
				currentDisplay = touchedDisplay;
				beatIndex = newBeatPosition;
				updateCursorMode();
				seekChordPlayback();
				if (pager.getCurrentItem() == 1) {
					beatFragment.setPosition(beatPosition(sectionIndex, beatIndex));
				}
			}
		} else if ((v.getClass().getSimpleName().equals("Button"))) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (pager.getCurrentItem() == 1 && beatInputActive) {
					stopBeatInput();
				} else if (pager.getCurrentItem() == 2) {
					adjustFragment.hideDialog();
				}
				switch (v.getId()) {
				case R.id.btn_edit_top_func_pitch:
					pager.setCurrentItem(0);
					break;
				case R.id.btn_edit_top_func_beat:
					pager.setCurrentItem(1);
					break;
				case R.id.btn_edit_top_func_adjust:
					pager.setCurrentItem(2);
					break;
				case R.id.btn_edit_top_func_score:
					pager.setCurrentItem(3);
					break;
				case R.id.btn_edit_func_left:
					if (pager.getCurrentItem() > 0) {
						pager
								.setCurrentItem(pager
										.getCurrentItem() - 1);
					}
					break;
				case R.id.btn_edit_func_right:
					if (pager.getCurrentItem() < 3) {
						pager
								.setCurrentItem(pager
										.getCurrentItem() + 1);
					}
					break;
				default:
					break;
				}
			}
		}
		return true;
	}

	// keeps the cursor between the scroll thresholds
	public void scrollToCursor() {
		// Same band test as in replaceBeatPitch, but scrolling smoothly.
		if (displayContainer.getChildAt(sectionIndex).getLeft()
				+ currentDisplay.getCursorX(beatIndex, true) > scrollView.getScrollX()
				+ scrollThresholdRight) {
			scrollView
					.smoothScrollTo(
							(int) (displayContainer.getChildAt(sectionIndex)
									.getLeft()
									+ currentDisplay.getCursorX(beatIndex, true) - scrollThresholdRight),
							0);
		}
		if (displayContainer.getChildAt(sectionIndex).getLeft()
				+ currentDisplay.getCursorX(beatIndex, true) < scrollView.getScrollX()
				+ scrollThresholdLeft) {
			scrollView
					.smoothScrollTo(
							(int) (displayContainer.getChildAt(sectionIndex)
									.getLeft()
									+ currentDisplay.getCursorX(beatIndex, true) - scrollThresholdLeft),
							0);
		}
	}

	/**
	 * Brings mode and cursor into line: an empty section forces insert mode, the beat page forces
	 * replace mode, then beatIndex is clamped to 0..size in insert mode or 0..size-1 in replace
	 * mode.
	 */
	public void updateCursorMode() {
		if (replaceMode && score.get(sectionIndex).size() == 0) {
			replaceMode = false;
			insertMode = true;
		}
		if (pager.getCurrentItem() == 1) {
			replaceMode = true;
			insertMode = false;
		}
		if (insertMode) {
			if (beatIndex > score.get(sectionIndex).size()) {
				beatIndex = score.get(sectionIndex).size();
			}
			if (beatIndex < 0) {
				beatIndex = 0;
			}
			currentDisplay.setInsertCursor(true, beatIndex);
			cursorShown = false;
			handler.postDelayed(cursorRunnable, 0);
		} else if (replaceMode) {
			if (beatIndex >= score.get(sectionIndex).size()) {
				if (score.get(sectionIndex).size() == 0) {
					beatIndex = 0;
				} else {
					beatIndex = score.get(sectionIndex).size() - 1;
				}
			} else if (beatIndex < 0) {
				beatIndex = 0;
			}
			if (score.get(sectionIndex).size() > 0) {
				currentDisplay.setReplaceCursor(beatIndex);
				// On the pitch page the octave and accidental of the note under the cursor are
				// loaded into the page.
				if (pager.getCurrentItem() == 0) {
					pitchFragment.setOctave(score.get(sectionIndex).get(beatIndex).getOctave());
					pitchFragment.setAccidental(score.get(sectionIndex).get(beatIndex).getAccidental());
				} else if (pager.getCurrentItem() == 1) {
					score.get(sectionIndex).size();
				}
			}
			if (pager.getCurrentItem() == 1 && beatInputActive) {
				stopBeatInput();
			}
		}
		currentDisplay.invalidate();
	}

	/**
	 * Entries are checked for null before being stopped.
	 */
	public void stopSoundWorkers() {
		for (int i = 0; i < soundWorkers.length; i++) {
			if (soundWorkers[i] != null) {
				soundWorkers[i].stopThread();
			}
		}
	}
}
