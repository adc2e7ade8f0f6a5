package cc.lanreria.meecomposer.free;

import a.a.a.b_2;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChordWriter {
	/**
	 * Letter to semitone value, where A=1 and C=4. The value is later shifted by 32 and then 24.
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
		b_2 track = new b_2();
		a.a.a.a.a.d ts = new a.a.a.a.a.d();
	    ts.a(timeSigBeat, timeSigSubdivision, 24, 8);
	    a.a.a.a.a.c t = new a.a.a.a.a.c();
	    t.a((float) bpm);
	    track.a(ts);
	    track.a(t);
	    long tick = 0;
	    
	    String rootLabel = chord.substring(0, 1),
	    		shortName = chord;
	    // Only the first character is looked up. An unknown letter gives null, and unboxing it
	    // throws.
	    int root = (Integer) noteSemitones.get(rootLabel);
	    	    
	    // The index must be greater than 0, so the sign counts only after the root letter.
	    // Example: B flat gives (3 - 1 + 12) % 12 + 32 = 34.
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
	    track.a(0, root, 120, 0, 480 * bars);
    	for (int i = 0; i < bars; i++) {
	    	track.a(0, (Integer) notes.get(0), 108, tick, 480);
	    	track.a(0, (Integer) notes.get(1), 105, tick, 480);
	    	track.a(0, (Integer) notes.get(2), 105, tick, 480);
	    	tick += 480;
    	}
	    
	    ArrayList tracks = new ArrayList();
	    tracks.add(track);
	    a.a.a.a_2 sq = new a.a.a.a_2(480, tracks);
	    
	    boolean success = true;
	    // The chords directory must already exist. A slash in the chord name becomes an
	    // underscore.
	    String filePath = cx.getFilesDir().getAbsolutePath() + "/chords/",
	    	fileName = chord.replace("/", "_") + "_" + bars + ".mid";
	    File midiFile = new File(filePath + fileName);
	    try {
	    	sq.a(midiFile);
	    } catch (Exception e) {
	    	success = false;
	    	System.err.println(e);
	    }
	
	    return success;
    }
}
