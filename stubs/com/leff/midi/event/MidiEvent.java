// Stand-in for a MIDI file library, which no registry serves: one event of a track, its tick and
// the bytes written after its delta time.
package com.leff.midi.event;

public class MidiEvent {
	public long tick;
	public byte[] data;
	
	public MidiEvent(long tick, byte[] data) {
		this.tick = tick;
		this.data = data;
	}
}
