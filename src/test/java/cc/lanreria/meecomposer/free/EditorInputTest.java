package cc.lanreria.meecomposer.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.util.ConcurrentModificationException;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor's pitch, beat, adjust and score pages, driven through their buttons. PlaybackTest
 * drives the editor through the helpers of an instance of this class.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorInputTest {
	/**
	 * The editor under test, set by newSong. Every helper acts on it.
	 */
	ActivityEdit edit;

	/** Opens a new song from the main screen and saves its settings dialog with the given speed. */
	void newSong(String speed) throws Exception {
		ActivityMain main = AppRunner.startMain();
		main.findViewById(R.id.btn_main_new_song).performClick();
		edit = AppRunner.startNext(main, ActivityEdit.class);
		((TextView) edit.findViewById(R.id.edittext_edit_settings_speed)).setText(speed);
		// The speed is typed before the save, so the saved settings carry it.
		edit.findViewById(R.id.btn_edit_settings_save).performClick();
	}

	/** A new song with a quarter note for each pitch button, given on the beat page. */
	void song(String speed, int... pitchButtons) throws Exception {
		newSong(speed);
		pitch(pitchButtons);
		// The pitches go in first, and their lengths are then set on the beat page.
		page(R.id.btn_edit_top_func_beat);
		for (int i = 0; i < pitchButtons.length; i++) {
			touchNote(i);
			// btn_beat_4 gives length 4, counted in sixteenths, since a 3/8 bar measures 6.
			edit.beatFragment.getView().findViewById(R.id.btn_beat_4).performClick();
		}
	}

	/** Forgets what the shared pool played, so a sound check sees only the next action's sounds. */
	static void clearPlayed() {
		// The shadow pool keeps every play. Clearing it stops an earlier note from satisfying
		// waitForPiano.
		shadowOf(AudioPool.soundPool).clearPlayed();
	}

	void pitch(int... ids) {
		clearPlayed();
		for (int id : ids)
			edit.pitchFragment.getView().findViewById(id).performClick();
	}

	void adjust(int id) {
		clearPlayed();
		edit.adjustFragment.getView().findViewById(id).performClick();
	}

	void page(int tab) {
		// A lone ACTION_DOWN on the tab is enough to change pages.
		edit.findViewById(tab).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		AppRunner.idle();
	}

	/** Draws the first section as the screen does and returns the x of its note. */
	float noteX(int index) {
		// Child 0 of a section's container is the chord strip and child 1 the note display.
		SectionDisplay display = (SectionDisplay) ((ViewGroup) edit.displayContainer.getChildAt(0)).getChildAt(1);
		// Drawn first, because the display places its notes while drawing.
		display.draw(new Canvas(Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888)));
		// The + 1 puts the point one pixel right of the note's cursor x.
		return display.getCursorX(index, false) + 1;
	}

	void touchNote(int index) {
		// Only an ACTION_UP is sent, at y 10 on the note display.
		float x = noteX(index);
		((ViewGroup) edit.displayContainer.getChildAt(0)).getChildAt(1)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
		AppRunner.idle();
	}

	/** Taps the chord strip above the note, clicks the chord panel's buttons and saves the chord. */
	void addChord(int index, int... buttons) {
		// y 5 lands on the chord strip, child 0, above the note display.
		float x = noteX(index);
		((ViewGroup) edit.displayContainer.getChildAt(0)).getChildAt(0)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
		for (int b : buttons)
			edit.findViewById(b).performClick();
		edit.findViewById(R.id.btn_edit_chord_save).performClick();
		AppRunner.idle();
	}

	NoteState note(int index) {
		return edit.score.get(0).get(index);
	}

	String chord(int index) {
		return edit.score.get(0).getChords().get(index).getName();
	}

	static void assertNote(int pitch, int octave, int accidental, NoteState note) {
		assertEquals(pitch, note.getPitch());
		assertEquals(octave, note.getOctave());
		assertEquals(accidental, note.getAccidental());
	}

	int piano(int key) {
		// getIdentifier returns 0 when no raw resource has that name.
		return edit.getResources().getIdentifier("piano" + key, "raw", edit.getPackageName());
	}

	/** Reads what a pool played; its sound threads may be adding to the list meanwhile. */
	static <T> T read(Callable<T> playbacks) throws Exception {
		// Retries until a read completes without a ConcurrentModificationException.
		for (;;) {
			try {
				return playbacks.call();
			} catch (ConcurrentModificationException e) {
			}
		}
	}

	void waitForPiano(int key) throws Exception {
		final int id = piano(key);
		// Polls until a sound thread has played the key's resource.
		AppRunner.waitFor(() -> read(() -> shadowOf(AudioPool.soundPool).wasResourcePlayed(id)));
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared on the owner's own class, not inherited
		// ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Tells a metronome's own pool that its clicks loaded, as the device does. */
	static void loadClicks(Object metronome) throws Exception {
		SoundPool pool = (SoundPool) field(metronome, "soundPool");
		// The shadow pool reports a load only when told to.
		shadowOf(pool).notifyResourceLoaded(R.raw.met1, true);
		shadowOf(pool).notifyResourceLoaded(R.raw.met2, true);
	}

	void tap() {
		edit.beatFragment.getView().findViewById(R.id.btn_beat_tap)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/** Taps once the metronome reached the tick; one tick later falls in the same eighth. */
	void tapAt(final int tick) throws Exception {
		// The looper keeps running while beatTick is polled.
		AppRunner.waitFor(() -> edit.beatFragment.beatTick >= tick);
		tap();
	}

	@Test
	public void pitchButtonsInsertReplaceAndDeleteNotes() throws Exception {
		newSong("90");
		pitch(R.id.btn_pitch_1);
		assertNote(1, 4, 0, note(0));
		// piano key 40 is C4
		waitForPiano(40);
		pitch(R.id.btn_pitch_octave_up, R.id.btn_pitch_flat_sharp, R.id.btn_pitch_3);
		assertNote(3, 5, 1, note(1));
		// E5 is 40 + 16 = 56, and accidental 1 raises it to 57.
		waitForPiano(57);

		// a tap on the note at the cursor switches to replace mode, which re-pitches the note
		touchNote(0);
		touchNote(0);
		pitch(R.id.btn_pitch_5);
		// The replace keeps the note count at two.
		assertEquals(2, edit.score.get(0).size());
		assertNote(5, 4, 0, note(0));
		// G4 is 40 + 7 = 47.
		waitForPiano(47);

		// After the replace the cursor moved on to note 1, so the delete removes it and keeps note
		// 0.
		pitch(R.id.btn_pitch_del);
		assertEquals(1, edit.score.get(0).size());
		assertNote(5, 4, 0, note(0));
	}

	@Test
	public void tapsSetLengthsKeepThePickupAndLengthButtonsSetOneNote() throws Exception {
		newSong("90");
		pitch(R.id.btn_pitch_1, R.id.btn_pitch_2, R.id.btn_pitch_3);
		page(R.id.btn_edit_top_func_beat);
		tap();
		// The metronome field is read after the first tap.
		loadClicks(field(edit.beatFragment, "metronome"));
		// the first tap at a section start gives the pickup, each later tap the length of a note
		tapAt(2);
		tapAt(6);
		tapAt(8);
		assertEquals(4, edit.score.get(0).getPreNotes());
		assertEquals(4, note(0).getLength());
		assertEquals(2, note(1).getLength());
		// the last note fills its bar and the input ends
		assertEquals(6, note(2).getLength());
		assertFalse(edit.beatInputActive);
		assertFalse(((ToggleButton) edit.beatFragment.getView().findViewById(R.id.tgl_beat_tap_start)).isChecked());

		// btn_beat_1 sets only the note at the cursor. The other lengths and the pickup stay as
		// they were.
		edit.beatFragment.getView().findViewById(R.id.btn_beat_1).performClick();
		assertEquals(1, note(2).getLength());
		assertEquals(2, note(1).getLength());
		assertEquals(4, edit.score.get(0).getPreNotes());
		touchNote(2);
		edit.beatFragment.getView().findViewById(R.id.btn_beat_16).performClick();
		assertEquals(16, note(2).getLength());
		touchNote(1);
		edit.beatFragment.getView().findViewById(R.id.btn_beat_8).performClick();
		assertEquals(8, note(1).getLength());
	}

	@Test
	public void aChordOverTheLastNoteOfTheBarAfterATripletStaysOnIt() throws Exception {
		int p = R.id.btn_pitch_1;
		song("90", p, p, p, p, p, p, p, p, p, p);
		// the triplet on notes 3 to 5 ends the first bar; notes 6 to 9 fill the second
		touchNote(3);
		// btn_beat_31 makes the triplet that starts at the touched note.
		edit.beatFragment.getView().findViewById(R.id.btn_beat_31).performClick();
		addChord(9, R.id.btn_edit_chord_c);
		// noteX adds 1, so the chord sits at the note's cursor x.
		assertEquals((int) noteX(9) - 1, edit.score.get(0).getChords().get(0).getX());
	}

	@Test
	public void adjustStepsChangeTheCurrentNote() throws Exception {
		song("90", R.id.btn_pitch_1, R.id.btn_pitch_2);
		page(R.id.btn_edit_top_func_adjust);
		adjust(R.id.btn_adjust_pitch_up);
		// Each pitch step is a half step: D4 up gives E flat 4, which is 40 + 4 - 1 = 43.
		assertNote(3, 4, 2, note(1));
		waitForPiano(43);
		adjust(R.id.btn_adjust_pitch_down);
		adjust(R.id.btn_adjust_pitch_down);
		// Two steps down from E flat 4 give D flat 4.
		assertNote(2, 4, 2, note(1));
		adjust(R.id.btn_adjust_beat_plus);
		// Each length step is one sixteenth: 4 + 1 = 5, then 5 - 2 = 3.
		assertEquals(5, note(1).getLength());
		adjust(R.id.btn_adjust_beat_minus);
		adjust(R.id.btn_adjust_beat_minus);
		assertEquals(3, note(1).getLength());
		assertNote(1, 4, 0, note(0));
		assertEquals(4, note(0).getLength());

		// a length step on either note of a two-note tuplet that ends the section undoes the tuplet
		int[] steps = {R.id.btn_beat_plus, R.id.btn_beat_minus, R.id.btn_adjust_beat_plus, R.id.btn_adjust_beat_minus};
		for (int i = 0; i < steps.length; i++) {
			page(R.id.btn_edit_top_func_beat);
			touchNote(0);
			edit.beatFragment.getView().findViewById(R.id.btn_beat_33).performClick();
			assertEquals(2, note(1).getZero());
			// The first two steps use the beat page's buttons and the last two the adjust page's.
			// i % 2 alternates between the two notes.
			page(i < 2 ? R.id.btn_edit_top_func_beat : R.id.btn_edit_top_func_adjust);
			touchNote(i % 2);
			edit.findViewById(steps[i]).performClick();
			assertEquals(0, note(0).getTuplet());
			assertEquals(0, note(1).getTuplet());
		}
	}

	@Test
	public void adjustPanelSetsRestPickupAndLastLength() throws Exception {
		song("90", R.id.btn_pitch_1, R.id.btn_pitch_2);
		page(R.id.btn_edit_top_func_adjust);
		View panel = edit.adjustFragment.getView().findViewById(R.id.vg_adjust_zero);
		SeekBar pre = (SeekBar) panel.findViewById(R.id.seek_adjust_zero_pre);
		SeekBar rest = (SeekBar) panel.findViewById(R.id.seek_adjust_zero_note);
		SeekBar post = (SeekBar) panel.findViewById(R.id.seek_adjust_zero_post);

		// the last note may grow into what is left of its bar; the pickup is for the first note
		adjust(R.id.btn_adjust_beat_0);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, pre.getVisibility());
		assertEquals(11, post.getMax());
		post.setProgress(7);
		// The last note's length is the post progress + 1, so 7 gives 8.
		assertEquals(8, note(1).getLength());
		assertEquals(4, note(1).getZero());
		rest.setProgress(5);
		assertEquals(2, note(1).getZero());

		touchNote(0);
		// Moving the cursor hides the panel as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, panel.getVisibility());
		adjust(R.id.btn_adjust_beat_0);
		assertEquals(View.GONE, post.getVisibility());
		pre.setProgress(2);
		rest.setProgress(1);
		// The pre progress is stored as the section's pickup.
		assertEquals(2, edit.score.get(0).getPreNotes());
		assertEquals(4, note(0).getLength());
		assertEquals(2, note(0).getZero());
		assertEquals(8, note(1).getLength());

		// a length set on a section's last note clears the pickup of the next section with notes
		edit.findViewById(R.id.btn_edit_display_unit_add).performClick();
		((ViewGroup) edit.displayContainer.getChildAt(2)).getChildAt(1)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 10, 0));
		// The tap at x 0 on section 2's display put the cursor there, so this pitch goes into that
		// section.
		page(R.id.btn_edit_top_func_pitch);
		pitch(R.id.btn_pitch_1);
		page(R.id.btn_edit_top_func_adjust);
		adjust(R.id.btn_adjust_beat_0);
		((SeekBar) edit.findViewById(R.id.seek_adjust_zero_pre)).setProgress(1);
		assertEquals(1, edit.score.get(2).getPreNotes());
		page(R.id.btn_edit_top_func_beat);
		touchNote(1);
		edit.beatFragment.getView().findViewById(R.id.btn_beat_4).performClick();
		// Section 2's pickup is cleared while section 0 keeps its own.
		assertEquals(0, edit.score.get(2).getPreNotes());
		assertEquals(2, edit.score.get(0).getPreNotes());
	}

	@Test
	public void transposeMovesNotesAndChordsAndKeepsTheKeyShown() throws Exception {
		song("90", R.id.btn_pitch_1, R.id.btn_pitch_7);
		addChord(0, R.id.btn_edit_chord_b);
		// a root and a bass spelled with the other accidental move too
		addChord(1, R.id.btn_edit_chord_g, R.id.btn_edit_chord_flat_sharp, R.id.btn_edit_chord_slash,
				R.id.btn_edit_chord_d, R.id.btn_edit_chord_flat_sharp, R.id.btn_edit_chord_flat_sharp);
		assertEquals("G♭/D♭", chord(1));
		page(R.id.btn_edit_top_func_score);
		edit.findViewById(R.id.btn_score_key_up).performClick();
		// C4 and B4 become D flat 4 and C5
		assertNote(2, 4, 2, note(0));
		assertNote(1, 5, 0, note(1));
		// B up a half step is C, and G♭/D♭ moves to G/D.
		assertEquals("C", chord(0));
		assertEquals("G/D", chord(1));
		assertEquals("+1", ((TextView) edit.findViewById(R.id.text_score_key)).getText().toString());
		edit.findViewById(R.id.btn_score_key_down).performClick();
		assertEquals("0", ((TextView) edit.findViewById(R.id.text_score_key)).getText().toString());
		edit.findViewById(R.id.btn_score_key_down).performClick();
		assertNote(7, 3, 0, note(0));
		assertNote(7, 4, 2, note(1));
		// From +1, two steps down end at -1.
		assertEquals("B" + edit.flatSign, chord(0));
		assertEquals(-1, edit.score.getTranspose());

		// the page is rebuilt from the stored key
		page(R.id.btn_edit_top_func_pitch);
		// Leaving the score page drops its view, so the key text is no longer found.
		assertNull(edit.findViewById(R.id.text_score_key));
		page(R.id.btn_edit_top_func_score);
		assertEquals("-1", ((TextView) edit.findViewById(R.id.text_score_key)).getText().toString());
	}

	@Test
	public void getChordShowsTheFreeEditionMessageAndChangesNothing() throws Exception {
		newSong("90");
		pitch(R.id.btn_pitch_1);
		edit.findViewById(R.id.btn_edit_menu).performClick();
		// Saved first, so nothing is left to save when the chord button is pressed.
		edit.findViewById(R.id.btn_edit_menu_save).performClick();
		page(R.id.btn_edit_top_func_score);
		edit.findViewById(R.id.btn_score_chord).performClick();
		assertEquals(edit.getString(R.string.edit_getchord_get_meecomposer), ShadowToast.getTextOfLatestToast());
		// The message alone leaves the editor unchanged since the save.
		assertFalse(edit.dirty);
		assertNote(1, 4, 0, note(0));
		assertTrue(edit.score.get(0).getChords().isEmpty());
	}
}
