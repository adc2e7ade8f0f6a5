/*
 * Checks that each store reads back what it wrote, using Robolectric's application context and one
 * database helper per test instance. Each test opens a store writable or readable, writes rows,
 * then compares the returned list, flattened by text, with an expected string. Scores made by
 * newScore give rows an owner id, so the tests also confirm that writes for one score, section or
 * chord owner leave another's rows alone. Settings are checked for their defaults and for which
 * changes a fresh instance still sees.
 */
package cc.lanreria.meecomposer.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the stores write reads back the same, through the calls the screens make. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ScoreDatabaseHelper helper = new ScoreDatabaseHelper(context);

	/**
	 * Creates a score row, saves the given title, closes the store and returns the id; the search
	 * test matches on these titles.
	 */
	private long newScore(String title) {
		ScoreStore scores = new ScoreStore(context, helper);
		scores.openWritable();
		Score score = scores.getScore(scores.createScore());
		score.setTitle(title);
		scores.updateScore(score);
		scores.close();
		return score.getId();
	}

	/**
	 * Entries are joined by single spaces and the result is trimmed, so an empty list gives "".
	 * Anything that is not a note, chord or measure is cast to Score.
	 */
	private static String text(ArrayList list) {
		StringBuilder s = new StringBuilder();
		for (Object o : list) {
			if (o instanceof NoteState) {
				NoteState n = (NoteState) o;
				// Fields go in constructor order, so the four-argument NoteState(1, 4, 0, 4) reads
				// back as "1,4,0,4,0,0".
				s.append(n.getPitch()).append(',').append(n.getOctave()).append(',').append(n.getAccidental())
						.append(',').append(n.getLength()).append(',').append(n.getZero()).append(',')
						.append(n.getTuplet());
			} else if (o instanceof ScoreEntry) {
				ScoreEntry c = (ScoreEntry) o;
				s.append(c.getName()).append('@').append(c.getX()).append('/').append(c.getTime());
			} else if (o instanceof Measure) {
				Measure m = (Measure) o;
				s.append(m.getType()).append('/').append(m.getPreNotes()).append('/').append(m.isDrawRemain());
			} else
				s.append(((Score) o).getTitle());
			s.append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void scoreAndSectionsReadBack() {
		// The user name is stored before the score is created, so the defaults below can show it
		// as lyricist and composer.
		new Settings(context).setSettings("Ann", 8);
		ScoreStore scores = new ScoreStore(context, helper);
		scores.openWritable();
		long id = scores.createScore();
		Score score = scores.getScore(id);
		// a new song takes the user name from the options
		assertEquals("New Song Ann Ann 4 4 90 0", score.getTitle() + " " + score.getLyricist() + " "
				+ score.getComposer() + " " + score.getBeatsPerMeasure() + " " + score.getBeatUnit() + " "
				+ score.getTempo() + " " + score.getTranspose());
		score.setFields("Tide", "Lyr", "Comp", 3, 8, 132, -2, null);
		assertEquals(1, scores.updateScore(score));
		score = scores.getScore(id);
		scores.close();
		assertEquals("Tide Lyr Comp 3 8 132 -2", score.getTitle() + " " + score.getLyricist() + " "
				+ score.getComposer() + " " + score.getBeatsPerMeasure() + " " + score.getBeatUnit() + " "
				+ score.getTempo() + " " + score.getTranspose());
		assertTrue(score.getLastUpdate().matches("\\d{4}-\\d\\d-\\d\\d"));

		long other = newScore("Other");
		SectionStore sections = new SectionStore(helper);
		sections.openWritable();
		// Of the four sections inserted, the one for the other score must not appear, and the
		// remaining three come back in insertion order.
		Measure a = new Measure(sections.insertSection(id, 0), 0);
		sections.insertSection(other, 0);
		sections.insertSection(id, 1);
		sections.insertSectionDetailed(id, 1, 2, true);
		a.setPreNotes(3);
		sections.updateSection(a);
		sections.openReadable();
		ArrayList read = sections.getSections(id);
		sections.close();
		assertEquals("0/3/false 1/0/false 1/2/true", text(read));
		// The first row read is still section a, so updateSection changed that row rather than
		// adding one.
		assertEquals(a.getId(), ((Measure) read.get(0)).getId());
	}

	@Test
	public void notesKeepEveryFieldAndASaveReplacesThem() {
		long id = newScore("Notes");
		SectionStore sections = new SectionStore(helper);
		sections.openWritable();
		Measure m = new Measure(sections.insertSection(id, 0), 0);
		Measure other = new Measure(sections.insertSection(id, 1), 1);
		sections.close();
		// pitch, octave, accidental, length in 16ths, trailing rest / tuplet position, tuplet type
		m.add(new NoteState(3, 5, 2, 6, 1, 0));
		m.add(new NoteState(6, 4, 1, 2, 3, 3));
		other.add(new NoteState(1, 4, 0, 4));
		NoteStore notes = new NoteStore(helper);
		notes.openWritable();
		notes.replaceNotes(m);
		notes.replaceNotes(other);
		assertEquals("3,5,2,6,1,0 6,4,1,2,3,3", text(notes.getNotes(m.getId())));
		m.remove(0);
		// Saving again drops the measure's earlier notes, while the other measure's note is kept.
		notes.replaceNotes(m);
		assertEquals("6,4,1,2,3,3", text(notes.getNotes(m.getId())));
		assertEquals("1,4,0,4,0,0", text(notes.getNotes(other.getId())));
		notes.close();
	}

	@Test
	public void chordsKeepNamePlaceAndTime() {
		ChordDao chords = new ChordDao(helper);
		chords.openWritable();
		ArrayList list = new ArrayList();
		list.add(new ScoreEntry("Am", 120, 4));
		list.add(new ScoreEntry("G7/B", 300, 12));
		chords.replaceChords(7, list);
		chords.replaceChords(8, list);
		chords.openReadable();
		assertEquals("Am@120/4 G7/B@300/12", text(chords.queryChords(7)));
		// An empty list clears owner 7's chords but leaves the two rows of owner 8.
		chords.replaceChords(7, new ArrayList());
		assertEquals("", text(chords.queryChords(7)));
		assertEquals(2, chords.queryChords(8).size());
		chords.close();
	}

	@Test
	public void searchFindsTitlesHoldingEveryWord() {
		newScore("Blue Moon");
		newScore("Moon River");
		newScore("blue moonlight");
		newScore("Don't Stop");
		ScoreStore scores = new ScoreStore(context, helper);
		scores.openReadable();
		// Matching ignores case, word order and extra spaces, and a word may sit inside a longer
		// one; "Moon River" fails because it lacks "blue".
		assertEquals("blue moonlight Blue Moon", text(scores.searchScores(" moon   BLUE ")));
		// words are bound as arguments, so a quote is matched as text
		assertEquals("Don't Stop", text(scores.searchScores("don't")));
		// A query of spaces only finds nothing.
		assertEquals("", text(scores.searchScores("  ")));
		scores.close();
	}

	@Test
	public void settingsAreKeptOnlyOnceCommitted() {
		Settings settings = new Settings(context);
		assertEquals("MeeComposer 8 true", settings.getUsername() + " " + settings.getMinTappingBeat() + " "
				+ settings.isPlayChord());
		settings.setSettings("Ann", 16);
		settings.setPlayChord(false);
		// A fresh instance shows that setSettings stored its values but setPlayChord did not,
		// because commit was never called.
		settings = new Settings(context);
		assertEquals("Ann 16 true", settings.getUsername() + " " + settings.getMinTappingBeat() + " "
				+ settings.isPlayChord());
		settings.setPlayChord(false);
		settings.commit();
		assertFalse(new Settings(context).isPlayChord());
	}
}
