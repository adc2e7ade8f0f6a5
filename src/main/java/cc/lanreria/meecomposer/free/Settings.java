/*
 * Keeps three options in a private SharedPreferences file and caches them in fields when it is
 * built. Setters update the cached field and stage the change in one shared editor. Nothing is
 * saved until commit runs; setSettings commits for you.
 */
package cc.lanreria.meecomposer.free;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	private SharedPreferences prefs;
	SharedPreferences.Editor editor;
	private boolean playChord;
	private int minTappingBeat;
	private String username;
	
	public Settings(Context cx) {
		prefs = cx.getSharedPreferences("MeeComposerOptionsFile", Context.MODE_PRIVATE);
		// One editor lasts for the whole object, so changes from several setters build up until a
		// single commit saves them.
		editor = prefs.edit();
		
		// Defaults when a key is absent: "MeeComposer", 8, and true.
		username = prefs.getString("username", "MeeComposer");
		minTappingBeat = prefs.getInt("min_tapping_beat", 8);
		playChord = prefs.getBoolean("play_chord", true);
	}
	
	public String getUsername() {
		return this.username;
	}
	public void setMinTappingBeat(int newValue) {
		this.minTappingBeat = newValue;
		editor.putInt("min_tapping_beat", newValue);
	}
	public void setUsername(String newValue) {
		this.username = newValue;
		editor.putString("username", newValue);
	}
	public void setPlayChord(boolean newValue) {
		this.playChord = newValue;
		editor.putBoolean("play_chord", newValue);
	}
	public int getMinTappingBeat() {
		return minTappingBeat;
	}
	public boolean isPlayChord() {
		return playChord;
	}
	public void setSettings(String username, int minTappingBeat) {
		setUsername(username);
		setMinTappingBeat(minTappingBeat);
		commit();
	}
	public void commit() {
		// commit writes synchronously and returns whether the write succeeded; that result is
		// ignored here.
		editor.commit();
	}
	
}
