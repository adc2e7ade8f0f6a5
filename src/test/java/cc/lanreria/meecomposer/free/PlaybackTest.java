package cc.lanreria.meecomposer.free;

import static cc.lanreria.meecomposer.free.EditorInputTest.field;
import static cc.lanreria.meecomposer.free.EditorInputTest.loadClicks;
import static cc.lanreria.meecomposer.free.EditorInputTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool.Playback;

/**
 * Playback and sound in the editor: the notes' piano sounds, the pickup clicks, the chords' MIDI
 * files, the sound toggle and the volume keys.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * One helper keeps the editor, the played-sound record and the waits; song() copies its editor
	 * into edit after each build.
	 */
	private final EditorInputTest ui = new EditorInputTest();
	private ActivityEdit edit;
	private ToggleButton play;

	/** The device's music volume, as its volume keys leave it. */
	private static void streamVolume(int index) {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
	}

	private void song(String speed, int... pitchButtons) throws Exception {
		ui.song(speed, pitchButtons);
		edit = ui.edit;
		play = (ToggleButton) edit.findViewById(R.id.tgl_edit_play);
	}

	/** Starts playback once the metronome's clicks load. */
	private MetronomeThread startPlay() throws Exception {
		// Cleared before the click, so the played checks see only sounds from this run.
		EditorInputTest.clearPlayed();
		play.performClick();
		MetronomeThread metronome = (MetronomeThread) field(edit, "playback");
		// Playback starts only once the clicks are loaded, so this must follow the click that
		// creates the thread.
		loadClicks(metronome);
		return metronome;
	}

	private void playToTheEnd() throws Exception {
		startPlay();
		// The toggle unchecks itself when playback reaches the end, so this waits for the whole
		// score.
		AppRunner.waitFor(() -> !play.isChecked());
	}

	private List<Playback> chordPlaybacks(String file) throws Exception {
		final SoundPool pool = (SoundPool) field(edit, "soundPool");
		// Chord MIDI files are written under the app's files directory, in chords/.
		final String path = edit.getFilesDir().getAbsolutePath() + "/chords/" + file;
		return read(() -> shadowOf(pool).getPathPlaybacks(path));
	}

	private boolean played(final SoundPool pool, final int resource) throws Exception {
		return read(() -> shadowOf(pool).wasResourcePlayed(resource));
	}

	@Test
	public void playSoundsPickupClicksNotesAndChordsUntilTheEndOfTheScore() throws Exception {
		// Pitch buttons 1, 3 and 5 sound as pianos 40, 44 and 47, as the asserts below check.
		song("210", R.id.btn_pitch_1, R.id.btn_pitch_3, R.id.btn_pitch_5);
		ui.page(R.id.btn_edit_top_func_adjust);
		ui.touchNote(0);
		ui.adjust(R.id.btn_adjust_beat_0);
		((SeekBar) edit.adjustFragment.getView().findViewById(R.id.seek_adjust_zero_pre)).setProgress(8);
		ui.addChord(0, R.id.btn_edit_chord_c);

		playToTheEnd();
		assertTrue(played(AudioPool.soundPool, R.raw.met2));
		assertTrue(played(AudioPool.soundPool, ui.piano(40)));
		assertTrue(played(AudioPool.soundPool, ui.piano(44)));
		assertTrue(played(AudioPool.soundPool, ui.piano(47)));
		// the chord lasts from its beat to the end of the bar
		assertEquals(1, chordPlaybacks("C_2.mid").size());
	}

	@Test
	public void playAfterAnEditStartsAtTheCursorWithItsChords() throws Exception {
		song("210", R.id.btn_pitch_1, R.id.btn_pitch_2, R.id.btn_pitch_3, R.id.btn_pitch_4);
		ui.addChord(0, R.id.btn_edit_chord_c);
		ui.addChord(3, R.id.btn_edit_chord_g);
		ui.touchNote(0);
		// beat input moves the cursor to the third note without a new chord position; its sounds
		// end before playback starts
		EditorInputTest.clearPlayed();
		edit.beatFragment.getView().findViewById(R.id.btn_beat_4).performClick();
		edit.beatFragment.getView().findViewById(R.id.btn_beat_4).performClick();
		// Waiting for the second note's own sound keeps the input's sounds out of the record that
		// startPlay clears, so the check below against 42 sees playback alone.
		ui.waitForPiano(42);

		playToTheEnd();
		// G is at the fourth note, after the cursor, so it plays; C at the first note is before it
		// and does not.
		assertEquals(1, chordPlaybacks("G_1.mid").size());
		assertTrue(chordPlaybacks("C_3.mid").isEmpty());
		assertTrue(played(AudioPool.soundPool, ui.piano(44)));
		assertTrue(played(AudioPool.soundPool, ui.piano(45)));
		assertFalse(played(AudioPool.soundPool, ui.piano(40)));
		assertFalse(played(AudioPool.soundPool, ui.piano(42)));
	}

	@Test
	public void playWithoutNotesTurnsBackOff() throws Exception {
		ui.newSong("90");
		ToggleButton play = (ToggleButton) ui.edit.findViewById(R.id.tgl_edit_play);
		play.performClick();
		// With no notes there is nothing to play, so the toggle turns back off and no thread is
		// made.
		assertFalse(play.isChecked());
		assertNull(field(ui.edit, "playback"));
	}

	@Test
	public void stopEndsPlayback() throws Exception {
		song("90", R.id.btn_pitch_1, R.id.btn_pitch_2, R.id.btn_pitch_3);
		// from the last note of the score, playback starts over at the first
		MetronomeThread metronome = startPlay();
		// Hearing the first note shows playback started over before it is stopped.
		ui.waitForPiano(40);
		play.performClick();
		assertFalse(play.isChecked());
		assertNull(field(edit, "playback"));
		// The thread stops on its own after the stop, so its end is awaited rather than checked at
		// once.
		AppRunner.waitFor(() -> !metronome.isAlive());
	}

	@Test
	public void soundToggleSilencesChordsAndIsKeptAsPreference() throws Exception {
		// Chord volume follows this stream volume, giving the 0.4 checked below.
		streamVolume(6);
		song("210", R.id.btn_pitch_1);
		ToggleButton sound = (ToggleButton) edit.findViewById(R.id.tgl_edit_top_sound);
		assertTrue(sound.isChecked());
		// chords rebuilt while the sound is off load silent
		sound.performClick();
		ui.addChord(0, R.id.btn_edit_chord_c);
		playToTheEnd();
		// The first run was with sound off; the second run's playback is get(1).
		assertEquals(0f, chordPlaybacks("C_4.mid").get(0).leftVolume, 0);
		sound.performClick();
		playToTheEnd();
		assertEquals(0.4f, chordPlaybacks("C_4.mid").get(1).leftVolume, 0.001);

		// the editor's destroy, here when the device recreates it, stores the setting
		sound.performClick();
		ui.page(R.id.btn_edit_top_func_pitch);
		edit.recreate();
		AppRunner.idle();
		assertFalse(new Settings(edit).isPlayChord());
	}

	/** Waits until the pool plays the sound at the given volume. */
	private static void waitForVolume(final SoundPool pool, final int resource, final float volume) throws Exception {
		AppRunner.waitFor(() -> read(() -> {
			for (Playback p : shadowOf(pool).getResourcePlaybacks(resource))
				if (Math.abs(p.leftVolume - volume) < 0.001)
					return true;
			return false;
		}));
	}

	@Test
	public void volumeKeysSetPianoAndMetronomeVolume() throws Exception {
		song("90", R.id.btn_pitch_1);
		ui.tap();
		Object metronome = field(edit.beatFragment, "metronome");
		loadClicks(metronome);
		final SoundPool clicks = (SoundPool) field(metronome, "soundPool");
		streamVolume(9);
		EditorInputTest.clearPlayed();
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		// the key plays C4 at the new volume, and the running metronome clicks at it
		waitForVolume(AudioPool.soundPool, ui.piano(40), 0.6f);
		waitForVolume(clicks, R.raw.met2, 0.6f);
		edit.beatFragment.getView().findViewById(R.id.tgl_beat_tap_start).performClick();
		// a metronome started after the keys clicks at it too
		ui.tap();
		// Restarting the tap makes a new metronome, so it is read again.
		metronome = field(edit.beatFragment, "metronome");
		loadClicks(metronome);
		waitForVolume((SoundPool) field(metronome, "soundPool"), R.raw.met2, 0.6f);
		edit.beatFragment.getView().findViewById(R.id.tgl_beat_tap_start).performClick();
	}
}
