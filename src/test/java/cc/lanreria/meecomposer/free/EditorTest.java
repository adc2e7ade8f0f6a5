/*
 * Robolectric tests drive the editor of a newly created score through its settings dialog, the
 * pitch, beat, adjust and score pages, the chord strip and the menu. They check the in-memory
 * score, the views, and what fresh stores read back from the database. newScore and editor open
 * the screen, and pitch clicks the pitch buttons numbered 1 to 7. tapNote draws a frame before
 * each tap, because the section displays find notes from what they last drew. page taps a tab and
 * advances the looper clock until the pager settles. The stored helpers each open a new database
 * helper, read and close, so they see only what was written.
 */
package cc.lanreria.meecomposer.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The editor: settings, cursor, pages, chord editing, export and saving. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	/**
	 * pitch maps pitch p to PITCH[p - 1], so only 1 to 7 are valid: 0 or 8 falls outside the
	 * array.
	 */
	static final int[] PITCH = { R.id.btn_pitch_1, R.id.btn_pitch_2, R.id.btn_pitch_3, R.id.btn_pitch_4,
			R.id.btn_pitch_5, R.id.btn_pitch_6, R.id.btn_pitch_7 };

	/** Opens a new score from the main screen; its settings dialog is open. */
	static ActivityEdit newScore() throws Exception {
		ActivityMain main = AppRunner.startMain();
		main.findViewById(R.id.btn_main_new_song).performClick();
		return AppRunner.startNext(main, ActivityEdit.class);
	}

	/** Opens a new score and closes its settings dialog. */
	static ActivityEdit editor() throws Exception {
		ActivityEdit edit = newScore();
		// Closing rather than saving leaves the dialog's fields unstored.
		click(edit, R.id.btn_edit_settings_close);
		return edit;
	}

	static void click(ActivityEdit edit, int id) {
		edit.findViewById(id).performClick();
	}

	static void pitch(ActivityEdit edit, int... pitches) {
		for (int p : pitches)
			edit.pitchFragment.getView().findViewById(PITCH[p - 1]).performClick();
	}

	/** A finger down and up at x on the view. */
	static void tap(View v, float x) {
		// Both events share the down time t, and the up comes 50 ms later, so the gesture reads as
		// a short tap at height 1.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 1, 0));
	}

	/** Draws a frame of the screen, as the device does; the displays find notes by what they drew. */
	static void draw(ActivityEdit edit) {
		AppRunner.idle();
		View root = edit.getWindow().getDecorView();
		// A bitmap the size of the decor view takes one full draw of every display.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static ViewGroup strip(ActivityEdit edit, int section) {
		// Each child of displayContainer is one section: child 0 is its chord strip and child 1
		// its note display.
		return (ViewGroup) ((ViewGroup) edit.displayContainer.getChildAt(section)).getChildAt(0);
	}

	static SectionDisplay display(ActivityEdit edit, int section) {
		return (SectionDisplay) ((ViewGroup) edit.displayContainer.getChildAt(section)).getChildAt(1);
	}

	static void tapNote(ActivityEdit edit, int section, int note) {
		draw(edit);
		// One pixel right of the note's cursor x lands on the note itself.
		tap(display(edit, section), display(edit, section).getCursorX(note, false) + 1);
	}

	/** Touches a tab or an arrow and lets the pager's scroll finish, frame by frame. */
	static void page(ActivityEdit edit, int tabId) {
		tap(edit.findViewById(tabId), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		draw(edit);
		draw(edit);
	}

	/** Enters the pitches in section 0 and gives each a quarter on the beat page. */
	static void quarters(ActivityEdit edit, int... pitches) {
		pitch(edit, pitches);
		page(edit, R.id.btn_edit_top_func_beat);
		// Each note gets btn_beat_4, the length 4 that the tests read back as a quarter. For
		// quarters(edit, 1, 3), notes 0 and 1 both become 4.
		for (int i = 0; i < pitches.length; i++) {
			tapNote(edit, 0, i);
			edit.beatFragment.getView().findViewById(R.id.btn_beat_4).performClick();
		}
		page(edit, R.id.btn_edit_top_func_pitch);
		draw(edit);
	}

	static int[] pitches(List<NoteState> notes) {
		int[] r = new int[notes.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = notes.get(i).getPitch();
		return r;
	}

	static String text(ActivityEdit edit) {
		return edit.chordEditor.getText().toString();
	}

	static String stripText(ActivityEdit edit, int section) {
		// Joins the texts of every strip child in order, so an empty strip gives "".
		String s = "";
		for (int i = 0; i < strip(edit, section).getChildCount(); i++)
			s += ((TextView) strip(edit, section).getChildAt(i)).getText();
		return s;
	}

	static Score storedScore(ActivityEdit edit) {
		// A new store on a new helper reads the database, not the activity's score object.
		ScoreStore store = new ScoreStore(edit, new ScoreDatabaseHelper(edit));
		store.openReadable();
		Score s = store.getScore(edit.score.getId());
		store.close();
		return s;
	}

	/**
	 * Fills all four fields and saves, so blank strings exercise the defaults.
	 */
	static void settings(ActivityEdit edit, String title, String lyricist, String composer, String speed) {
		((EditText) edit.findViewById(R.id.edittext_edit_settings_title)).setText(title);
		((EditText) edit.findViewById(R.id.edittext_edit_settings_lyricist)).setText(lyricist);
		((EditText) edit.findViewById(R.id.edittext_edit_settings_composer)).setText(composer);
		((EditText) edit.findViewById(R.id.edittext_edit_settings_speed)).setText(speed);
		click(edit, R.id.btn_edit_settings_save);
	}

	@Test
	public void newScoreAsksForSettingsAndStoresThem() throws Exception {
		ActivityEdit edit = newScore();
		assertEquals(View.VISIBLE, edit.settingsDialog.getVisibility());
		assertEquals("New Song", ((TextView) edit.findViewById(R.id.text_edit_title)).getText().toString());
		((Spinner) edit.findViewById(R.id.spinner_edit_settings_time_signature)).setSelection(0);
		settings(edit, "Moon", "Ann", "Bob", "120");

		assertEquals(View.GONE, edit.settingsDialog.getVisibility());
		assertEquals("Moon", ((TextView) edit.findViewById(R.id.text_edit_title)).getText().toString());
		Score s = storedScore(edit);
		assertEquals("Moon", s.getTitle());
		assertEquals("Ann", s.getLyricist());
		assertEquals("Bob", s.getComposer());
		assertEquals(3, s.getBeatsPerMeasure());
		assertEquals(4, s.getBeatUnit());
		assertEquals(120, s.getTempo());

		// an x/8 signature from the menu's settings changes the bar length
		click(edit, R.id.btn_edit_menu);
		click(edit, R.id.btn_edit_menu_settings);
		((Spinner) edit.findViewById(R.id.spinner_edit_settings_time_signature)).setSelection(3);
		click(edit, R.id.btn_edit_settings_save);
		assertEquals(3, storedScore(edit).getBeatsPerMeasure());
		assertEquals(8, storedScore(edit).getBeatUnit());
		assertEquals(6, edit.measureLength);
		// the beat page's metronome counts eighths as beats from then on
		assertEquals(2, edit.beatFragment.ticksPerBeat);

		// a 2/4 score's settings reopen at 2/4 and save it unchanged
		click(edit, R.id.btn_edit_menu);
		click(edit, R.id.btn_edit_menu_settings);
		((Spinner) edit.findViewById(R.id.spinner_edit_settings_time_signature)).setSelection(2);
		click(edit, R.id.btn_edit_settings_save);
		click(edit, R.id.btn_edit_menu);
		click(edit, R.id.btn_edit_menu_settings);
		assertEquals(2, ((Spinner) edit.findViewById(R.id.spinner_edit_settings_time_signature)).getSelectedItemPosition());
		click(edit, R.id.btn_edit_settings_save);
		assertEquals(2, storedScore(edit).getBeatsPerMeasure());
		assertEquals(4, storedScore(edit).getBeatUnit());
	}

	@Test
	public void blankSettingsTakeDefaultsAndTheTempoIsClamped() throws Exception {
		ActivityEdit edit = newScore();
		// Blank title, lyricist and composer, and a tempo of 500, above the range.
		settings(edit, "", "", "", "500");
		Score s = storedScore(edit);
		assertEquals("New Song", s.getTitle());
		assertEquals(new Settings(edit).getUsername(), s.getLyricist());
		assertEquals(new Settings(edit).getUsername(), s.getComposer());
		// 500 is brought down to the upper bound of 210.
		assertEquals(210, s.getTempo());

		// the menu's settings show what is stored
		click(edit, R.id.btn_edit_menu);
		click(edit, R.id.btn_edit_menu_settings);
		assertEquals(View.VISIBLE, edit.settingsDialog.getVisibility());
		assertEquals("New Song", ((EditText) edit.findViewById(R.id.edittext_edit_settings_title)).getText().toString());
		assertEquals("210", ((EditText) edit.findViewById(R.id.edittext_edit_settings_speed)).getText().toString());

		// a tempo with more digits than an int holds is clamped too
		settings(edit, "", "", "", "99999999999");
		assertEquals(210, storedScore(edit).getTempo());
	}

	// the cursor
	@Test
	public void touchingNotesMovesTheCursorAndSwitchesMode() throws Exception {
		ActivityEdit edit = editor();
		pitch(edit, 1, 2, 3);
		// Tapping a note that is not at the cursor moves the cursor there in insert mode. Pitch 4
		// goes in before note 0: {4, 1, 2, 3}.
		tapNote(edit, 0, 0);
		pitch(edit, 4); // inserted at the touched note
		assertArrayEquals(new int[] { 4, 1, 2, 3 }, pitches(edit.score.get(0)));

		// After the insert the cursor sits on index 1. Tapping it there switches to replace, so
		// pitch 5 overwrites the 1.
		tapNote(edit, 0, 1); // the cursor again: replace
		pitch(edit, 5);
		assertArrayEquals(new int[] { 4, 5, 2, 3 }, pitches(edit.score.get(0)));

		tapNote(edit, 0, 2); // the cursor again, moved on by the replace: insert
		pitch(edit, 6);
		// The insert puts 6 at index 2: {4, 5, 6, 2, 3}.
		assertArrayEquals(new int[] { 4, 5, 6, 2, 3 }, pitches(edit.score.get(0)));

		// a long click, as an accessibility service gives it, keeps the note displays
		display(edit, 0).performLongClick();
		tapNote(edit, 0, 0);
		assertEquals(0, edit.beatIndex);
	}

	// in 3/8 the cursor scrolls into view past a note over a whole bar
	@Test
	public void replacingScrollsTheCursorPastAWholeBarIntoView() throws Exception {
		ActivityEdit edit = newScore();
		((Spinner) edit.findViewById(R.id.spinner_edit_settings_time_signature)).setSelection(3);
		settings(edit, "", "", "", "90");
		pitch(edit, 1, 2, 3, 4, 5, 6, 7, 1, 2, 3);
		page(edit, R.id.btn_edit_top_func_beat);
		tapNote(edit, 0, 0);
		edit.beatFragment.getView().findViewById(R.id.btn_beat_16).performClick(); // over a whole bar
		// Notes 1 to 9 each get an eighth, length 2.
		for (int i = 1; i < 10; i++)
			edit.beatFragment.getView().findViewById(R.id.btn_beat_2).performClick();
		page(edit, R.id.btn_edit_top_func_pitch);
		tapNote(edit, 0, 8);
		tapNote(edit, 0, 8); // the cursor again: replace
		pitch(edit, 5); // the cursor moves on to the last note
		draw(edit);
		// The expected scroll leaves the cursor x the right threshold in from the left edge:
		// scrollX = cursorX(10) - threshold.
		assertEquals(display(edit, 0).getCursorX(10, false) - edit.getResources().getDimensionPixelSize(
				R.dimen.edit_cursor_scroll_threshold_right), edit.findViewById(R.id.scroll_edit_display).getScrollX(), 0);
	}

	// the pages
	@Test
	public void tabsArrowsAndSwipesChangePages() throws Exception {
		ActivityEdit edit = editor();
		// Page 0 hides the left arrow.
		assertEquals(View.GONE, edit.leftButton.getVisibility());
		page(edit, R.id.btn_edit_top_func_score);
		// The score tab is page 3, the last, so the right arrow hides and the left one shows.
		assertEquals(3, edit.pager.getCurrentItem());
		assertEquals(View.GONE, edit.rightButton.getVisibility());
		assertEquals(View.VISIBLE, edit.leftButton.getVisibility());

		page(edit, R.id.btn_edit_func_left);
		assertEquals(2, edit.pager.getCurrentItem());
		assertEquals(View.VISIBLE, edit.rightButton.getVisibility());
		page(edit, R.id.btn_edit_func_right);
		assertEquals(3, edit.pager.getCurrentItem());

		// a swipe from left to right goes back a page
		View pager = edit.pager;
		float w = pager.getWidth();
		long t = SystemClock.uptimeMillis();
		// The finger goes down at 10 percent of the width and moves eight steps of 10 percent to
		// 90 percent, lifting after 90 ms. The rightward drag pulls in the previous page, 3 to 2.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, 50, 0));
		for (int i = 1; i <= 8; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.1f + 0.1f * i), 50, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.9f, 50, 0));
		AppRunner.idle();
		assertEquals(2, edit.pager.getCurrentItem());

		page(edit, R.id.btn_edit_top_func_pitch);
		assertEquals(0, edit.pager.getCurrentItem());
		assertEquals(View.GONE, edit.leftButton.getVisibility());
		assertEquals(View.VISIBLE, edit.rightButton.getVisibility());
	}

	@Test
	public void beatPageReplacesAndAnEmptySectionReturnsToInsert() throws Exception {
		ActivityEdit edit = editor();
		pitch(edit, 1, 2);
		page(edit, R.id.btn_edit_top_func_beat); // replace on the last note
		page(edit, R.id.btn_edit_top_func_pitch);
		pitch(edit, 5);
		assertArrayEquals(new int[] { 1, 5 }, pitches(edit.score.get(0)));

		page(edit, R.id.btn_edit_top_func_beat);
		// Section 1 has no notes, so the tap there returns the cursor to insert mode.
		tapNote(edit, 1, 0); // the empty section B
		page(edit, R.id.btn_edit_top_func_pitch);
		pitch(edit, 6);
		// The 6 goes into section 1, leaving section 0 as {1, 5}.
		assertArrayEquals(new int[] { 6 }, pitches(edit.score.get(1)));
	}

	@Test
	public void chordPanelBuildsTheNameSavesAndErases() throws Exception {
		ActivityEdit edit = editor();
		quarters(edit, 1, 3);
		// The x of time 4, the second beat after a quarter; the saved chord's time is 4 too.
		float beat2 = display(edit, 0).getBeatX(4);
		// Two pixels into the beat's column picks that beat.
		tap(strip(edit, 0), beat2 + 2);
		assertEquals(View.VISIBLE, edit.chordEditorContainer.getVisibility());

		click(edit, R.id.btn_edit_chord_g);
		click(edit, R.id.btn_edit_chord_flat_sharp);
		// The second click of the accidental toggle leaves the root as G♯.
		click(edit, R.id.btn_edit_chord_flat_sharp);
		click(edit, R.id.btn_edit_chord_minor_major);
		click(edit, R.id.btn_edit_chord_7);
		click(edit, R.id.btn_edit_chord_5);
		// Two clicks of 5 give the -5 after m7.
		click(edit, R.id.btn_edit_chord_5);
		assertEquals("G♯m7-5", text(edit));
		// Adding sus4 drops both the m and the -5: G♯m7-5 becomes G♯7sus4.
		click(edit, R.id.btn_edit_chord_sus4);
		assertEquals("G♯7sus4", text(edit));
		// The 9 shows as +9 before sus4, and the bass follows the slash.
		click(edit, R.id.btn_edit_chord_9);
		click(edit, R.id.btn_edit_chord_slash);
		click(edit, R.id.btn_edit_chord_e);
		assertEquals("G♯7+9sus4/E", text(edit));
		click(edit, R.id.btn_edit_chord_save);

		assertEquals(View.GONE, edit.chordEditorContainer.getVisibility());
		assertEquals("G♯7+9sus4/E", stripText(edit, 0));
		ScoreEntry chord = edit.score.get(0).getChords().get(0);
		assertEquals("G♯7+9sus4/E", chord.getName());
		assertEquals(4, chord.getTime());
		// The stored x is the beat x cut down to an int.
		assertEquals((int) beat2, chord.getX());

		tap(strip(edit, 0), beat2 + 2);
		assertEquals("G♯7+9sus4/E", text(edit));
		// Erase and then save removes the chord from the score and from the strip's chord text.
		click(edit, R.id.btn_edit_chord_erase);
		click(edit, R.id.btn_edit_chord_save);
		assertTrue(edit.score.get(0).getChords().isEmpty());
		assertEquals("A", stripText(edit, 0));
	}

	// the strip's chord editing leaves the notes' cursor where it was
	@Test
	public void aChordStripTapLeavesTheNoteCursor() throws Exception {
		ActivityEdit edit = editor();
		pitch(edit, 1);
		// The tap opens the chord panel on section 1's strip, and the panel click leaves it. The
		// next pitch still follows note 1 in section 0, and section 1 stays empty.
		tap(strip(edit, 1), 10);
		click(edit, R.id.vg_edit_chord_editor);
		pitch(edit, 2);
		assertArrayEquals(new int[] { 1, 2 }, pitches(edit.score.get(0)));
		assertEquals(0, edit.score.get(1).size());
	}

	// a slash chord opened again keeps its bass
	@Test
	public void anOpenedSlashChordKeepsItsBass() throws Exception {
		ActivityEdit edit = editor();
		quarters(edit, 1, 3);
		tap(strip(edit, 0), display(edit, 0).getBeatX(0) + 2);
		click(edit, R.id.btn_edit_chord_c);
		click(edit, R.id.btn_edit_chord_slash);
		click(edit, R.id.btn_edit_chord_e);
		// Two clicks of the accidental toggle make the bass E♭.
		click(edit, R.id.btn_edit_chord_flat_sharp);
		click(edit, R.id.btn_edit_chord_flat_sharp);
		click(edit, R.id.btn_edit_chord_save);
		assertEquals("C/E♭", stripText(edit, 0));

		tap(strip(edit, 0), display(edit, 0).getBeatX(0) + 2);
		// The 7 goes in before the slash, so the reopened chord keeps its bass.
		click(edit, R.id.btn_edit_chord_7);
		assertEquals("C7/E♭", text(edit));
	}

	// a slash without a bass, and a tap right of the last beat
	@Test
	public void slashSavesAndTapsPastTheLastBeatAreSafe() throws Exception {
		ActivityEdit edit = editor();
		quarters(edit, 1, 3);
		// right of the last column: the chord goes on the last beat
		tap(strip(edit, 0), strip(edit, 0).getWidth() - 1);
		assertEquals(display(edit, 0).getBeatX(4), edit.chordEditor.getX(), 0);
		click(edit, R.id.btn_edit_chord_c);
		click(edit, R.id.btn_edit_chord_slash);
		click(edit, R.id.btn_edit_chord_save); // a bare trailing slash is dropped
		assertEquals("C", edit.score.get(0).getChords().get(0).getName());

		tap(strip(edit, 0), display(edit, 0).getBeatX(0) + 2);
		click(edit, R.id.btn_edit_chord_slash);
		click(edit, R.id.btn_edit_chord_save); // slash with no text
		assertEquals(View.GONE, edit.chordEditorContainer.getVisibility());
		assertEquals("C", stripText(edit, 0));
	}

	@Test
	public void outputExportsThePngNamedAfterTheTitle() throws Exception {
		ActivityEdit edit = newScore();
		// A blank tempo is accepted, and the title names the exported file.
		settings(edit, "Moon", "", "", "");
		pitch(edit, 1, 3);
		page(edit, R.id.btn_edit_top_func_score);
		edit.findViewById(R.id.btn_score_output).performClick();

		File file = new File(Environment.getExternalStorageDirectory(), "MeeComposer/Moon.png");
		byte[] head = new byte[4];
		FileInputStream in = new FileInputStream(file);
		in.read(head);
		in.close();
		// The first four bytes of the PNG signature.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head);
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Reads only the image's dimensions, without decoding its pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), size);
		// The exported page's width and height as this test asserts them.
		assertEquals(2475, size.outWidth);
		assertEquals(3525, size.outHeight);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/MeeComposer/Moon.png"));
	}

	// in 3/8 a rest up to the bar line prints as the unfilled end of the last bar does
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void outputPrintsARestToTheBarLikeTheUnfilledEnd() throws Exception {
		ActivityEdit edit = newScore();
		((Spinner) edit.findViewById(R.id.spinner_edit_settings_time_signature)).setSelection(3);
		settings(edit, "Moon", "", "", "");
		pitch(edit, 1, 3);
		page(edit, R.id.btn_edit_top_func_beat);
		// Two eighths take 2 + 2 = 4 of the 6-unit bar, leaving 2 unfilled.
		for (int i = 0; i < 2; i++) { // two eighths leave an eighth of the bar unfilled
			tapNote(edit, 0, i);
			edit.beatFragment.getView().findViewById(R.id.btn_beat_2).performClick();
		}
		page(edit, R.id.btn_edit_top_func_adjust);
		edit.findViewById(R.id.btn_score_output).performClick();
		File file = new File(Environment.getExternalStorageDirectory(), "MeeComposer/Moon.png");
		// The bytes of the export without the rest, kept for the comparison below.
		byte[] unfilled = Files.readAllBytes(file.toPath());
		edit.adjustFragment.getView().findViewById(R.id.btn_adjust_beat_0).performClick();
		((SeekBar) edit.adjustFragment.getView().findViewById(R.id.seek_adjust_zero_post)).setProgress(3); // a rest to the bar line
		edit.findViewById(R.id.btn_score_output).performClick();
		// A byte-for-byte match: the rest to the bar line prints exactly as the unfilled end did.
		assertArrayEquals(unfilled, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void saveKeepsNotesAndChordsAndHomeReturns() throws Exception {
		ActivityMain main = AppRunner.startMain();
		main.findViewById(R.id.btn_main_new_song).performClick();
		// Kept as a controller so the test can pause and resume the activity later.
		ActivityController<ActivityEdit> controller = Robolectric.buildActivity(ActivityEdit.class,
				shadowOf(main).getNextStartedActivity()).setup();
		ActivityEdit edit = controller.get();
		click(edit, R.id.btn_edit_settings_close);
		quarters(edit, 1, 3);
		tap(strip(edit, 0), display(edit, 0).getBeatX(0) + 2);
		click(edit, R.id.btn_edit_chord_f);
		click(edit, R.id.btn_edit_chord_save);
		click(edit, R.id.btn_edit_menu);
		click(edit, R.id.btn_edit_menu_save);
		// The id of section 0, used by the stored-note and stored-chord reads.
		long section = edit.score.get(0).getId();
		List<NoteState> notes = storedNotes(edit, section);
		assertArrayEquals(new int[] { 1, 3 }, pitches(notes));
		assertEquals(4, notes.get(1).getLength());
		assertEquals(edit.score.get(0).get(1).getOctave(), notes.get(1).getOctave());
		List<ScoreEntry> chords = storedChords(edit, section);
		assertEquals("F", chords.get(0).getName());
		assertEquals(0, chords.get(0).getTime());

		click(edit, R.id.btn_edit_display_unit_add);
		// Three sections plus the one added make four, both on screen and in the database. The new
		// one is stored with type 1.
		assertEquals(4, edit.displayContainer.getChildCount());
		assertEquals(4, storedSections(edit).size());
		assertEquals(1, storedSections(edit).get(3).getType());

		pitch(edit, 5); // replaces the note under the cursor
		// Pausing alone writes the replaced note: the stores read {1, 5} without a menu save.
		controller.pause();
		assertArrayEquals(new int[] { 1, 5 }, pitches(storedNotes(edit, section)));
		assertEquals("F", storedChords(edit, section).get(0).getName());

		// Resumed before the menu is used again.
		controller.resume();
		click(edit, R.id.btn_edit_menu);
		click(edit, R.id.btn_edit_menu_home);
		// Home finishes the editor.
		assertTrue(edit.isFinishing());
	}

	static List<NoteState> storedNotes(ActivityEdit edit, long section) {
		// Each read opens a new helper, reads, closes the store and returns the raw list as typed.
		NoteStore store = new NoteStore(new ScoreDatabaseHelper(edit));
		store.openReadable();
		ArrayList notes = store.getNotes(section);
		store.close();
		return notes;
	}

	static List<ScoreEntry> storedChords(ActivityEdit edit, long section) {
		ChordDao store = new ChordDao(new ScoreDatabaseHelper(edit));
		store.openReadable();
		ArrayList chords = store.queryChords(section);
		store.close();
		return chords;
	}

	static List<Measure> storedSections(ActivityEdit edit) {
		SectionStore store = new SectionStore(new ScoreDatabaseHelper(edit));
		store.openReadable();
		ArrayList sections = store.getSections(edit.score.getId());
		store.close();
		return sections;
	}
}
