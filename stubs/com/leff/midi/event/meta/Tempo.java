// Stand-in for a MIDI file library, which no registry serves: the tempo meta event at tick 0.
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

public class Tempo extends MidiEvent {
	public Tempo() {
		// Data stays null until setBpm here, unlike the library's Tempo, which defaults to 120
		// beats per minute.
		super(0, null);
	}
	
	// sets the tempo in beats per minute, stored as microseconds per quarter note
	public void setBpm(float bpm) {
		int mpq = Math.round(60000000 / bpm);
		data = new byte[] {(byte) 0xFF, 0x51, 3, (byte) (mpq >> 16), (byte) (mpq >> 8), (byte) mpq};
	}
}
