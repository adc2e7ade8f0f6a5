// Stand-in for a MIDI file library, which no registry serves: a track, a list of timed events.
package a.a.a;

import a.a.a.a.a.Event;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class b_2 {
	private ArrayList events = new ArrayList();
	
	public void a(Event event) {
		events.add(event);
	}
	
	// adds a note-on at tick and its note-off at tick + duration
	public void a(int channel, int pitch, int velocity, long tick, long duration) {
		events.add(new Event(tick, new byte[] {(byte) (0x90 | channel), (byte) pitch, (byte) velocity}));
		events.add(new Event(tick + duration, new byte[] {(byte) (0x80 | channel), (byte) pitch, 0}));
	}
	
	// writes the MTrk chunk: events by tick, note-offs first at equal ticks, then end of track
	void write(DataOutputStream out) throws IOException {
		Collections.sort(events, new Comparator() {
			public int compare(Object o1, Object o2) {
				Event e1 = (Event) o1, e2 = (Event) o2;
				if (e1.tick != e2.tick) {
					return e1.tick < e2.tick ? -1 : 1;
				}
				return (isNoteOff(e1) ? 0 : 1) - (isNoteOff(e2) ? 0 : 1);
			}
		});
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		long last = 0;
		for (int i = 0; i < events.size(); i++) {
			Event e = (Event) events.get(i);
			writeDelta(body, e.tick - last);
			body.write(e.data);
			last = e.tick;
		}
		body.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
		out.writeBytes("MTrk");
		out.writeInt(body.size());
		body.writeTo(out);
	}
	
	private static boolean isNoteOff(Event e) {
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
