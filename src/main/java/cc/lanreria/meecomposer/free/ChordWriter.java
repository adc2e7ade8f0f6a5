/*
 * Builds a one-track MIDI file for a chord symbol and writes it to a "chords" folder in app
 * storage. The first character picks a root from the semitone table, and a sharp or flat sign
 * after it shifts the root. A triad is built above the root, with a minor or "-5" marker lowering
 * the third or the fifth. The root is held for the whole length while the triad repeats every 480
 * ticks, once per count in bars.
 */
package cc.lanreria.meecomposer.free;

import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.meta.Tempo;
import com.leff.midi.event.meta.TimeSignature;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChordWriter {
	/**
	 * Semitone offsets per letter, counted with A as 1, so C is 4 and G is 11.
	 */
	public static final Map noteSemitones = new HashMap();
	static {
		noteSemitones.put("A", 1);
		noteSemitones.put("B", 3);
		noteSemitones.put("C", 4);
		noteSemitones.put("D", 6);
		noteSemitones.put("E", 8);
		noteSemitones.put("F", 9);
		noteSemitones.put("G", 11);
	}
	
	public static final boolean writeChordFile(Context cx, String chord, int timeSigBeat, int timeSigSubdivision, int bpm, int bars) {
		MidiTrack track = new MidiTrack();
		TimeSignature ts = new TimeSignature();
	    // The 24 and 8 are the standard MIDI clocks per metronome click and thirty-second notes
	    // per quarter note.
	    ts.setTimeSignature(timeSigBeat, timeSigSubdivision, 24, 8);
	    Tempo tempo = new Tempo();
	    tempo.setBpm(bpm);
	    track.insertEvent(ts);
	    track.insertEvent(tempo);
	    long tick = 0;
	    
	    String rootLabel = chord.substring(0, 1),
	    		shortName = chord;
	    // A first character outside A to G gives null here, and unboxing it throws
	    // NullPointerException.
	    int root = (Integer) noteSemitones.get(rootLabel);
	    	    
	    // A sign counts only after the first character (index above 0). For example, B-flat gives
	    // (3-1+12)%12+32 = 34, and G-sharp wraps to (11+1)%12+32 = 32.
	    if (chord.indexOf(cx.getResources().getString(R.string.sign_flat)) > 0) {
	    	root = (root - 1 + 12) % 12 + 32;
	    } else if (chord.indexOf(cx.getResources().getString(R.string.sign_sharp)) > 0) {
	    	root = (root + 1) % 12 + 32;
	    } else {
	    	root += 32;
	    }
	    
	    ArrayList notes = new ArrayList();
	    // add third degree (M3)
	    int baseMidi = root + 24,
	    		newNote = baseMidi + (baseMidi > 63 ? -8 : 4);
	    // The triad sits two octaves above the root. For C, root 36 gives 60, third 64 and fifth
	    // 67. For G, root 43 gives 67, which is above 63, so the third folds down to 59 and the
	    // fifth becomes 62, keeping the voicing low.
	    notes.add(baseMidi);
	    notes.add(newNote);
	    // add fifth degree (m3 after M3)
	    newNote += (newNote > 64 ? -9 : 3);
	    notes.add(newNote);
	    
	    // check for minor chord (flatten the third)
	    if (shortName.indexOf("m") > 0)
	    	notes.set(1, ((Integer) notes.get(1)) - 1);
	    // check for diminished chord (flatten the fifth)
	    if (shortName.indexOf("-5") > 0)
	    	notes.set(2, ((Integer) notes.get(2)) - 1);
	    
	    // hold root note for full length
	    track.insertNote(0, root, 120, 0, 480 * bars);
    	// With 480 ticks per quarter note in the file, each pass writes a chord of one
    	// quarter-note length and moves tick forward by the same amount.
    	for (int i = 0; i < bars; i++) {
	    	track.insertNote(0, (Integer) notes.get(0), 108, tick, 480);
	    	track.insertNote(0, (Integer) notes.get(1), 105, tick, 480);
	    	track.insertNote(0, (Integer) notes.get(2), 105, tick, 480);
	    	tick += 480;
    	}
	    
	    ArrayList tracks = new ArrayList();
	    tracks.add(track);
	    MidiFile midi = new MidiFile(480, tracks);
	    
	    boolean success = true;
	    // Slashes become underscores so a chord such as "C/E" does not make a subfolder. With 2
	    // bars it is saved as "C_E_2.mid".
	    String filePath = cx.getFilesDir().getAbsolutePath() + "/chords/",
	    	fileName = chord.replace("/", "_") + "_" + bars + ".mid";
	    File midiFile = new File(filePath + fileName);
	    try {
	    	midi.writeToFile(midiFile);
	    } catch (Exception e) {
	    	success = false;
	    	System.err.println(e);
	    }
	
	    return success;
    }
}
