// Stand-in for a MIDI file library, which no registry serves: the time signature meta event at
// tick 0.
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

public class TimeSignature extends MidiEvent {
	public TimeSignature() {
		// Data stays null until setTimeSignature here, unlike the library's default of 4/4.
		super(0, null);
	}
	
	// beats per bar, beat unit (a power of two), clocks per metronome click, 32nds per quarter
	public void setTimeSignature(int num, int den, int meter, int div) {
		data = new byte[] {(byte) 0xFF, 0x58, 4, (byte) num,
				(byte) Integer.numberOfTrailingZeros(den), (byte) meter, (byte) div};
	}
}
