// Stand-in for a MIDI file library, which no registry serves: a standard MIDI file of tracks.
package com.leff.midi;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MidiFile {
	private int resolution;
	private List tracks;
	
	// resolution: ticks per quarter note; tracks: MidiTrack tracks
	public MidiFile(int resolution, List tracks) {
		this.resolution = resolution;
		this.tracks = tracks;
	}
	
	// writes the header chunk and then each track
	public void writeToFile(File file) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			out.writeBytes("MThd");
			out.writeInt(6);
			out.writeShort(tracks.size() == 1 ? 0 : 1);
			out.writeShort(tracks.size());
			out.writeShort(resolution);
			for (int i = 0; i < tracks.size(); i++) {
				((MidiTrack) tracks.get(i)).write(out);
			}
		} finally {
			out.close();
		}
	}
}
