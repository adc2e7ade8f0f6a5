// Stand-in for a MIDI file library, which no registry serves: a track, a list of timed events.
package com.leff.midi;

import com.leff.midi.event.MidiEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MidiTrack {
	private ArrayList events = new ArrayList();
	
	public void insertEvent(MidiEvent event) {
		events.add(event);
	}
	
	// adds a note-on at tick and its note-off at tick + duration
	public void insertNote(int channel, int pitch, int velocity, long tick, long duration) {
		events.add(new MidiEvent(tick, new byte[] {(byte) (0x90 | channel), (byte) pitch, (byte) velocity}));
		events.add(new MidiEvent(tick + duration, new byte[] {(byte) (0x80 | channel), (byte) pitch, 0}));
	}
	
	// writes the MTrk chunk: events by tick, note-offs first at equal ticks, then end of track
	void write(DataOutputStream out) throws IOException {
		Collections.sort(events, new Comparator() {
			public int compare(Object o1, Object o2) {
				MidiEvent e1 = (MidiEvent) o1, e2 = (MidiEvent) o2;
				if (e1.tick != e2.tick) {
					return e1.tick < e2.tick ? -1 : 1;
				}
				return (isNoteOff(e1) ? 0 : 1) - (isNoteOff(e2) ? 0 : 1);
			}
		});
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		long last = 0;
		for (int i = 0; i < events.size(); i++) {
			MidiEvent e = (MidiEvent) events.get(i);
			writeDelta(body, e.tick - last);
			body.write(e.data);
			last = e.tick;
		}
		body.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
		out.writeBytes("MTrk");
		out.writeInt(body.size());
		body.writeTo(out);
	}
	
	private static boolean isNoteOff(MidiEvent e) {
		return (e.data[0] & 0xF0) == 0x80;
	}
	
	// variable-length quantity: 7 bits a byte, high bit set on all but the last
	private static void writeDelta(ByteArrayOutputStream out, long value) {
		int shift = 0;
		while (shift < 63 && (value >>> (shift + 7)) != 0) {
			shift += 7;
		}
		for (; shift > 0; shift -= 7) {
			out.write((int) ((value >>> shift) & 0x7F) | 0x80);
		}
		out.write((int) (value & 0x7F));
	}
}
