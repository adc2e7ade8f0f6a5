/*
 * Drives the main screen under Robolectric as a user would, checking the score list, row playback,
 * the swiped copy and delete buttons, the delete confirmation, the menu, the options and the help
 * pages. Scores are written straight into the database through the same stores the editor uses,
 * and then each test starts the screen and reads the list rows back. The database helpers open the
 * shared helper and close it before they return. Sounds are checked through Robolectric's
 * ShadowSoundPool, both on the shared piano pool and on the player's own click pool, which is
 * reached by reflection.
 */
package cc.lanreria.meecomposer.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

/** The main screen driven as a user does: the list, playing, the row buttons, menu, options and help. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * JUnit makes a new instance of this class for each test, so this helper is also new for each
	 * test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final ScoreDatabaseHelper helper = new ScoreDatabaseHelper(context);
	/**
	 * Each test sets this before it calls row, shown, click or playToggle, which all read from it.
	 */
	private ActivityMain main;

	@Before
	public void freshProcess() {
		// the sounds load once per process; a destroyed main screen lets them go the same way
		AudioPool.stopAll();
	}

	/** A note: pitch 1-7, octave, length in 16ths. */
	private static NoteState note(int pitch, int octave, int length) {
		// The third constructor argument is the accidental, as the order of fields in
		// sectionContent shows, so note(2, 4, 4) reads back as "2,4,0,4,0,0".
		return new NoteState(pitch, octave, 0, length);
	}

	/** Saves a score as the editor does; each section gets its type, pre-notes, notes and one chord. */
	private long save(String title, NoteState[]... sections) {
		// The score is created empty, read back by its new id, and then given its title and
		// written back.
		ScoreStore scores = new ScoreStore(context, helper);
		scores.openWritable();
		Score score = scores.getScore(scores.createScore());
		score.setTitle(title);
		scores.updateScore(score);
		SectionStore sectionStore = new SectionStore(helper);
		NoteStore notes = new NoteStore(helper);
		ChordDao chords = new ChordDao(helper);
		sectionStore.openWritable();
		notes.openWritable();
		chords.openWritable();
		for (int i = 0; i < sections.length; i++) {
			// Sections alternate between type 0 and type 1 by index, and the Measure takes the new
			// section's id with the same type.
			Measure m = new Measure(sectionStore.insertSection(score.getId(), i % 2), i % 2);
			for (NoteState n : sections[i])
				m.add(n);
			ArrayList chord = new ArrayList();
			// Section i gets one chord named by the i-th letter of "CDEFGAB", at x 40*i and time
			// 4*i, so section 1 gets D@40/4. The substring call limits a score to at most seven
			// sections.
			chord.add(new ScoreEntry("CDEFGAB".substring(i, i + 1), 40 * i, 4 * i));
			m.setChords(chord);
			// Pre-notes equal the section index, which content prints after the type, as in "1/1"
			// for the second section.
			m.setPreNotes(i);
			notes.replaceNotes(m);
			chords.replaceChords(m.getId(), m.getChords());
			sectionStore.updateSection(m);
		}
		// The helper is closed on the way out; each later helper opens it again through its own
		// stores.
		helper.close();
		return score.getId();
	}

	/** The notes and chords the stores hold for one section. */
	private String sectionContent(long sectionId) {
		NoteStore notes = new NoteStore(helper);
		ChordDao chords = new ChordDao(helper);
		notes.openReadable();
		chords.openReadable();
		String s = "";
		// Each note becomes six comma-separated fields (pitch, octave, accidental, length, zero,
		// tuplet) followed by a space. An empty section adds nothing.
		for (Object o : notes.getNotes(sectionId)) {
			NoteState n = (NoteState) o;
			s += n.getPitch() + "," + n.getOctave() + "," + n.getAccidental() + "," + n.getLength() + ","
					+ n.getZero() + "," + n.getTuplet() + " ";
		}
		// Chords follow the notes, each written as name@x/time.
		for (Object o : chords.queryChords(sectionId)) {
			ScoreEntry c = (ScoreEntry) o;
			s += c.getName() + "@" + c.getX() + "/" + c.getTime() + " ";
		}
		helper.close();
		return s;
	}

	/**
	 * Returns the sections in the order the store gives them. After a score is deleted this list
	 * is empty.
	 */
	private ArrayList<Measure> sections(long scoreId) {
		SectionStore store = new SectionStore(helper);
		store.openReadable();
		ArrayList<Measure> list = store.getSections(scoreId);
		store.close();
		return list;
	}

	/** A score's sections with their notes and chords, as the stores hold them. */
	private String content(long scoreId) {
		String s = "";
		// Each section is written as type/preNotes: contents |, so a two-section score reads "0/0:
		// ... | 1/1: ... | ".
		for (Measure m : sections(scoreId))
			s += m.getType() + "/" + m.getPreNotes() + ": " + sectionContent(m.getId()) + "| ";
		return s;
	}

	private String storedTitles() {
		ScoreStore scores = new ScoreStore(context, helper);
		scores.openReadable();
		String s = "";
		for (Object o : scores.getAllScores())
			s += (s.isEmpty() ? "" : ",") + ((Score) o).getTitle();
		scores.close();
		return s;
	}

	private View row(int i) {
		return main.scoreList.getChildAt(i);
	}

	/** The titles the list shows. */
	private String shown() {
		// AppRunner.idle runs first so the rows reflect the last change, such as a search text set
		// just before.
		AppRunner.idle();
		String s = "";
		for (int i = 0; i < main.scoreList.getChildCount(); i++)
			s += (i == 0 ? "" : ",") + ((TextView) row(i).findViewById(R.id.text_row_score_title)).getText();
		return s;
	}

	private void touch(View v, int action, float x, float y, long time) {
		// Every event shares the down time 1000 and uses meta state 0, so only the event time,
		// action and position differ.
		v.dispatchTouchEvent(MotionEvent.obtain(1000, time, action, x, y, 0));
	}

	/** A quick slide to the right across the row. */
	private void swipe(View row) {
		// The finger moves 180 px to the right in 100 ms at the same height.
		touch(row, MotionEvent.ACTION_DOWN, 20, 20, 1000);
		touch(row, MotionEvent.ACTION_UP, 200, 20, 1100);
	}

	private void click(int id) {
		main.findViewById(id).performClick();
	}

	private int visibility(View row, int id) {
		return row.findViewById(id).getVisibility();
	}

	private ToggleButton playToggle(int i) {
		return (ToggleButton) row(i).findViewById(R.id.tgl_row_score_play);
	}

	/** Presses a row's play button; the player's two click samples then load, as on a device. */
	private MetronomeThread play(int i) throws Exception {
		// The click toggles the row on, and after it main.player holds the running
		// MetronomeThread.
		playToggle(i).performClick();
		MetronomeThread player = main.player;
		// soundPool is private, so it is read by reflection. Both click samples are then reported
		// as loaded successfully, as the pool's load listener would hear on a device.
		Field f = MetronomeThread.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		ShadowSoundPool clicks = shadowOf((SoundPool) f.get(player));
		clicks.notifyResourceLoaded(R.raw.met1, true);
		clicks.notifyResourceLoaded(R.raw.met2, true);
		return player;
	}

	private static ShadowSoundPool piano() {
		// AudioPool.soundPool is the static piano pool, shared by the whole process.
		return shadowOf(AudioPool.soundPool);
	}

	/** The volume piano key 40 played at last; the volume handlers sound it. */
	private static float lastKey40Volume() throws Exception {
		// This waits until key 40 has played at least once, then takes the left volume of its
		// latest playback.
		AppRunner.waitFor(() -> piano().wasResourcePlayed(R.raw.piano40));
		List<ShadowSoundPool.Playback> plays = piano().getResourcePlaybacks(R.raw.piano40);
		return plays.get(plays.size() - 1).leftVolume;
	}

	@Test
	public void loadsTheSoundsWithTheProgressBarThenShowsTheList() throws Exception {
		// The screen is built directly here so the loading state can be seen before the list
		// exists.
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ProgressBar bar = (ProgressBar) main.findViewById(R.id.progress_init_loading);
		// The bar's maximum and its final progress are the same value, which shows that loading
		// ran to its end.
		assertEquals(91, bar.getMax());
		// The list is not in the layout while loading, and the bar is removed once the adapter is
		// set.
		assertNull(main.findViewById(R.id.list_main_scores));
		AppRunner.waitFor(() -> main.scoreAdapter != null);
		assertEquals(91, bar.getProgress());
		assertNull(main.findViewById(R.id.progress_init_loading));
		assertTrue(main.findViewById(R.id.list_main_scores).isShown());
	}

	@Test
	public void listShowsSavedScoresNewestFirst() throws Exception {
		save("First");
		long second = save("Second");
		save("Third");
		ContentValues older = new ContentValues();
		// Setting Second's last_update back to an old date sends it to the end of a list sorted
		// newest first.
		older.put("last_update", "2000-01-02");
		helper.getWritableDatabase().update("score", older, "_id = ?", new String[] { "" + second });
		helper.close();
		main = AppRunner.startMain();
		assertEquals("Third,First,Second", shown());
		assertEquals("2000-01-02", ((TextView) row(2).findViewById(R.id.text_row_score_lastupdate)).getText());
		// When the library is not empty, neither the menu nor the help opens by itself, unlike the
		// next test.
		assertEquals(View.GONE, main.findViewById(R.id.dialog_main_menu).getVisibility());
		assertEquals(View.GONE, main.helpDialog.getVisibility());
	}

	@Test
	public void emptyLibraryOpensTheMenuAndHelp() throws Exception {
		main = AppRunner.startMain();
		assertEquals("", shown());
		assertEquals(View.VISIBLE, main.findViewById(R.id.dialog_main_menu).getVisibility());
		assertEquals(View.VISIBLE, main.helpDialog.getVisibility());
	}

	@Test
	public void searchWordsNarrowTheListAndClearingShowsAll() throws Exception {
		save("Blue Moon");
		save("Moon River");
		save("Blue Sky");
		save("Moonlight Blues");
		main = AppRunner.startMain();
		// Each word must appear somewhere in a title, in any order and ignoring case. "Moon River"
		// and "Blue Sky" each miss one of the two words.
		main.searchText.setText("blue moon");
		assertEquals("Moonlight Blues,Blue Moon", shown());
		main.searchText.setText("");
		assertEquals("Moonlight Blues,Blue Sky,Moon River,Blue Moon", shown());
	}

	@Test
	public void playSoundsEachNoteAtItsTurnThenEnds() throws Exception {
		// an empty section, key 40, an empty section, then key 47
		save("Tune", new NoteState[0], new NoteState[] { note(1, 4, 16) }, new NoteState[0], new NoteState[] { note(5, 4, 4) });
		main = AppRunner.startMain();
		MetronomeThread player = play(0);
		// Key 47 cannot sound yet, because the 16-length note of key 40 comes before it.
		AppRunner.waitFor(() -> piano().wasResourcePlayed(R.raw.piano40));
		assertFalse(piano().wasResourcePlayed(R.raw.piano47));
		AppRunner.waitFor(() -> piano().wasResourcePlayed(R.raw.piano47));
		// past the last note the row stops by itself
		AppRunner.waitFor(() -> !playToggle(0).isChecked());
		// The player thread is given up to five seconds to end on its own once the score runs out.
		player.join(5000);
		assertFalse(player.isAlive());
		assertNull(main.player);
		// A play position of -1 means that no row is playing.
		assertEquals(-1, main.scoreAdapter.getPlayPosition());
	}

	@Test
	public void stopEndsPlayBeforeTheNextNote() throws Exception {
		// The three notes sound keys 40, 47 and 56. Stopping during the long second note means key
		// 56 is never reached.
		save("Tune", new NoteState[] { note(1, 4, 1), note(5, 4, 16), note(3, 5, 4) });
		main = AppRunner.startMain();
		MetronomeThread player = play(0);
		AppRunner.waitFor(() -> piano().wasResourcePlayed(R.raw.piano47));
		playToggle(0).performClick();
		player.join(5000);
		assertFalse(player.isAlive());
		assertFalse(piano().wasResourcePlayed(R.raw.piano56));
		assertNull(main.player);
		assertEquals(-1, main.scoreAdapter.getPlayPosition());
	}

	@Test
	public void playingAScoreWithoutNotesLeavesNoRowPlaying() throws Exception {
		save("Empty", new NoteState[0], new NoteState[0]);
		main = AppRunner.startMain();
		// With no notes, the toggle turns itself off at once and no player is kept.
		playToggle(0).performClick();
		assertFalse(playToggle(0).isChecked());
		assertNull(main.player);
		// the list is bound again, and the row still shows as stopped
		main.searchText.setText("E");
		assertEquals("Empty", shown());
		assertFalse(playToggle(0).isChecked());
	}

	@Test
	public void swipeShowsCopyAndDeleteAndATouchElsewhereOrAScrollClosesIt() throws Exception {
		save("A");
		save("B");
		main = AppRunner.startMain();
		// A swipe opens the swiped row's copy and delete group. A plain tap on another row then
		// closes it and opens nothing else.
		swipe(row(1));
		assertEquals(View.VISIBLE, visibility(row(1), R.id.vg_row_score_btns2));
		touch(row(0), MotionEvent.ACTION_DOWN, 20, 20, 2000);
		touch(row(0), MotionEvent.ACTION_UP, 20, 20, 2100);
		assertEquals(View.INVISIBLE, visibility(row(1), R.id.vg_row_score_btns2));
		assertEquals(View.INVISIBLE, visibility(row(0), R.id.vg_row_score_btns2));
		swipe(row(0));
		assertEquals(View.VISIBLE, visibility(row(0), R.id.vg_row_score_btns2));
		// A downward move of 130 px inside the list counts as a scroll, which closes the open row
		// and resets the swiped position.
		touch(main.scoreList, MotionEvent.ACTION_DOWN, 20, 20, 3000);
		touch(main.scoreList, MotionEvent.ACTION_MOVE, 20, 150, 3050);
		assertEquals(View.INVISIBLE, visibility(row(0), R.id.vg_row_score_btns2));
		assertEquals(-1, main.scoreAdapter.getSwipedPosition());
	}

	@Test
	public void copyWithItsSectionsNotesAndChordsTopsTheList() throws Exception {
		// The full constructor gives the first note accidental 2, zero 1 and tuplet 0, and these
		// come back in the same order.
		long old = save("Old", new NoteState[] { new NoteState(3, 5, 2, 6, 1, 0), note(2, 4, 4) },
				new NoteState[] { note(7, 3, 8) });
		save("New");
		main = AppRunner.startMain();
		swipe(row(1));
		row(1).findViewById(R.id.btn_row_score_copy).performClick();
		// The copy is placed at the top of the list, ahead of the newer "New".
		assertEquals("Old,New,Old", shown());
		ScoreStore scores = new ScoreStore(context, helper);
		scores.openReadable();
		// The first score getAllScores returns is the copy.
		Score copy = (Score) scores.getAllScores().get(0);
		scores.close();
		assertEquals("Old", copy.getTitle());
		assertTrue(copy.getId() != old);
		// The copy holds the same sections, notes and chords as the original, under a new score
		// id.
		assertEquals(content(old), content(copy.getId()));
		// Worked out: section 0 has type 0, pre-notes 0 and chord C@0/0, and section 1 has type 1,
		// pre-notes 1 and chord D@40/4.
		assertEquals("0/0: 3,5,2,6,1,0 2,4,0,4,0,0 C@0/0 | 1/1: 7,3,0,8,0,0 D@40/4 | ", content(old));
	}

	@Test
	public void deleteAsksFirstThenRemovesTheScoreWithAllItHolds() throws Exception {
		long keep = save("Keep", new NoteState[] { note(1, 4, 4) });
		long gone = save("Gone", new NoteState[] { note(1, 4, 16), note(2, 4, 4) }, new NoteState[] { note(3, 4, 4) });
		// Both snapshots are taken before the screen starts, so the state after the delete can be
		// compared with them.
		String kept = content(keep);
		ArrayList<Measure> goneSections = sections(gone);
		main = AppRunner.startMain();
		// Row 0 is "Gone", the newest score, and it is playing when its delete button is pressed.
		MetronomeThread player = play(0);
		swipe(row(0));
		row(0).findViewById(R.id.btn_row_score_del).performClick();
		assertEquals(View.VISIBLE, main.deleteConfirmDialog.getVisibility());
		// deleting asks first, and the playing row has stopped
		player.join(5000);
		assertFalse(player.isAlive());
		// A tap on the dialog's own panel leaves it open, while Cancel closes it and removes
		// nothing.
		click(R.id.vg_dialog_main_delete_confirm);
		assertEquals(View.VISIBLE, main.deleteConfirmDialog.getVisibility());
		click(R.id.btn_main_delete_confirm_cancel);
		assertEquals(View.GONE, main.deleteConfirmDialog.getVisibility());
		assertFalse(playToggle(0).isChecked());
		assertEquals(View.INVISIBLE, visibility(row(0), R.id.vg_row_score_btns2));
		assertEquals("Gone,Keep", shown());
		assertEquals("Gone,Keep", storedTitles());

		swipe(row(0));
		row(0).findViewById(R.id.btn_row_score_del).performClick();
		// Confirming removes the score, its sections and their notes and chords, and leaves the
		// other score's content as it was.
		click(R.id.btn_main_delete_confirm_delete);
		assertEquals(View.GONE, main.deleteConfirmDialog.getVisibility());
		assertEquals("Keep", shown());
		assertEquals("Keep", storedTitles());
		assertEquals(0, sections(gone).size());
		for (Measure m : goneSections)
			assertEquals("", sectionContent(m.getId()));
		assertEquals(kept, content(keep));
	}

	@Test
	public void afterASearchCopyAndDeleteActOnTheShownSong() throws Exception {
		save("Alpha");
		save("Blue Moon");
		save("Moon River");
		save("Zeta");
		main = AppRunner.startMain();
		// The filter shows "Moon River" and "Blue Moon", so row 1 is "Blue Moon". Its copy still
		// matches the filter and goes to the top.
		main.searchText.setText("moon");
		assertEquals("Moon River,Blue Moon", shown());
		swipe(row(1));
		row(1).findViewById(R.id.btn_row_score_copy).performClick();
		assertEquals("Blue Moon,Moon River,Blue Moon", shown());
		swipe(row(1));
		// After the copy, row 1 is "Moon River", and only that score leaves the store.
		row(1).findViewById(R.id.btn_row_score_del).performClick();
		click(R.id.btn_main_delete_confirm_delete);
		assertEquals("Blue Moon,Blue Moon", shown());
		assertEquals("Blue Moon,Zeta,Blue Moon,Alpha", storedTitles());
	}

	@Test
	public void newSongAndEditOpenTheEditor() throws Exception {
		long id = save("Mine", new NoteState[] { note(1, 4, 4) });
		main = AppRunner.startMain();
		// A new song opens the editor with no SCORE_ID extra, while a row's edit button passes
		// that row's score id.
		click(R.id.btn_main_new_song);
		ActivityEdit editor = AppRunner.startNext(main, ActivityEdit.class);
		assertFalse(editor.getIntent().hasExtra("SCORE_ID"));
		row(0).findViewById(R.id.btn_row_score_edit).performClick();
		editor = AppRunner.startNext(main, ActivityEdit.class);
		assertEquals(id, editor.getIntent().getLongExtra("SCORE_ID", -1));
		assertEquals("Mine", ((TextView) editor.findViewById(R.id.text_edit_title)).getText());
	}

	@Test
	public void menuOpensNewOptionsAboutQuitsAndCloses() throws Exception {
		save("A");
		main = AppRunner.startMain();
		View menu = main.findViewById(R.id.dialog_main_menu);
		// A tap on the menu's inner panel keeps it open. The close button, or a tap on the outer
		// dialog view, hides it.
		click(R.id.btn_main_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		click(R.id.vg_dialog_main_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		click(R.id.btn_main_menu_close);
		assertEquals(View.GONE, menu.getVisibility());
		click(R.id.btn_main_menu);
		click(R.id.dialog_main_menu);
		assertEquals(View.GONE, menu.getVisibility());

		click(R.id.btn_main_menu);
		click(R.id.btn_main_menu_new);
		assertEquals(View.GONE, menu.getVisibility());
		// Each menu entry hides the menu before it opens its target.
		assertEquals(ActivityEdit.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(R.id.btn_main_menu);
		click(R.id.btn_main_menu_option);
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(View.VISIBLE, main.optionsDialog.getVisibility());
		click(R.id.btn_options_close);
		assertEquals(View.GONE, main.optionsDialog.getVisibility());
		click(R.id.btn_main_menu);
		click(R.id.btn_main_menu_about);
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(ActivityAbout.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// quit ends the process: stand in for the system's exit
		click(R.id.btn_main_menu);
		// The manager allows everything except exit, which it turns into an exception carrying the
		// status. This lets the quit button's System.exit be seen without ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			click(R.id.btn_main_menu_quit);
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The manager is removed even when the assertions fail, so later tests can exit
			// normally.
			System.setSecurityManager(null);
		}
		// The activity was finished before the exit call was made.
		assertTrue(main.isFinishing());
	}

	@Test
	public void optionsSaveTheNameTappingBeatAndVolumeAndShowThemAgain() throws Exception {
		save("A");
		main = AppRunner.startMain();
		EditText name = (EditText) main.findViewById(R.id.edittext_options_username);
		Spinner beat = (Spinner) main.findViewById(R.id.spinner_options_min_tapping_beat);
		SeekBar volume = (SeekBar) main.findViewById(R.id.seek_options_volume);
		click(R.id.btn_main_menu);
		click(R.id.btn_main_menu_option);
		// When nothing is stored, the screen shows the default name and beat position 0.
		assertEquals("MeeComposer", name.getText().toString());
		assertEquals(0, beat.getSelectedItemPosition());
		name.setText("Ann");
		beat.setSelection(1);
		click(R.id.btn_options_save);
		assertEquals(View.GONE, main.optionsDialog.getVisibility());
		Settings settings = new Settings(context);
		// Spinner position 1 is stored as a minimum tapping beat of 16.
		assertEquals("Ann 16", settings.getUsername() + " " + settings.getMinTappingBeat());

		// Changes made without Save are thrown away; reopening the dialog shows the stored values
		// again.
		name.setText("");
		beat.setSelection(0);
		click(R.id.btn_main_menu);
		click(R.id.btn_main_menu_option);
		assertEquals("Ann", name.getText().toString());
		assertEquals(1, beat.getSelectedItemPosition());
		// Saving an empty name stores the default name back.
		name.setText("");
		click(R.id.btn_options_save);
		assertEquals("MeeComposer", new Settings(context).getUsername());

		// drag the volume bar to its right end
		click(R.id.btn_main_menu);
		click(R.id.btn_main_menu_option);
		// The bar needs its laid-out width before the test can touch its right end.
		AppRunner.idle();
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		assertEquals(0, volume.getProgress());
		// A touch at width - 1 moves the bar to its maximum. The handler sets the stream to that
		// maximum and sounds key 40 at volume 1.
		touch(volume, MotionEvent.ACTION_DOWN, volume.getWidth() - 1, 5, 1000);
		touch(volume, MotionEvent.ACTION_UP, volume.getWidth() - 1, 5, 1100);
		assertEquals(volume.getMax(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(1f, lastKey40Volume(), 0.001f);
		click(R.id.btn_options_close);
		click(R.id.btn_main_menu);
		click(R.id.btn_main_menu_option);
		// Reopening the options shows the stream's volume as the bar's progress.
		assertEquals(volume.getMax(), volume.getProgress());
	}

	@Test
	public void helpPagesOneToEightByTappingThenCloses() throws Exception {
		// The controller is kept so the screen can be paused and resumed later. The library is
		// empty here.
		ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).setup();
		main = screen.get();
		AppRunner.waitFor(() -> main.scoreAdapter != null);
		TextView index = (TextView) main.findViewById(R.id.txt_main_help_tips_index);
		click(R.id.btn_main_help);
		assertEquals(View.VISIBLE, main.helpDialog.getVisibility());
		assertEquals("1/8", index.getText());
		// Each tap on the picture moves to the next tip, from 2/8 up to 8/8.
		for (int page = 2; page <= 8; page++) {
			click(R.id.img_main_help);
			assertEquals(page + "/8", index.getText());
		}
		assertEquals(R.drawable.ic_about_tips_tips8,
				shadowOf(main.findViewById(R.id.img_main_help).getBackground()).getCreatedFromResId());
		click(R.id.img_main_help);
		// A tap on the last tip closes the help. The looper is advanced so the hide runs before
		// the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, main.helpDialog.getVisibility());
		click(R.id.btn_main_help);
		assertEquals("1/8", index.getText());
		click(R.id.btn_main_help_close);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, main.helpDialog.getVisibility());

		// back on the screen, e.g. from About, an empty library opens the help at its first tip
		click(R.id.btn_main_help);
		// Two taps leave the help at tip 3, so the resume check below proves it starts again at
		// tip 1.
		click(R.id.img_main_help);
		click(R.id.img_main_help);
		click(R.id.btn_main_help_close);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		screen.pause().resume();
		assertEquals(View.VISIBLE, main.helpDialog.getVisibility());
		assertEquals("1/8", index.getText());
		assertEquals(R.drawable.ic_about_tips_tips1,
				shadowOf(main.findViewById(R.id.img_main_help).getBackground()).getCreatedFromResId());
	}

	@Test
	public void volumeKeysSetTheSoundVolume() throws Exception {
		main = AppRunner.startMain();
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// the system changes the stream on the key press; the screen follows on its release
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		// The piano volume is the stream's index divided by its maximum, so index 6 is 6 parts of
		// the maximum.
		assertEquals(6f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), lastKey40Volume(), 0.001f);
	}
}
