// Stand-in for a MIDI file library, which no registry serves: one event of a track, its tick and
// the bytes written after its delta time.
package a.a.a.a.a;

public class Event {
	public long tick;
	public byte[] data;
	
	public Event(long tick, byte[] data) {
		this.tick = tick;
		this.data = data;
	}
}
