/*
 * Presses the editor's play toggle with performClick, so its click handler runs as a tap would.
 */
package cc.lanreria.meecomposer.free;

class PlayButtonClicker implements Runnable {
	final ActivityEdit editor;

	PlayButtonClicker(ActivityEdit activityEdit) {
		editor = activityEdit;
	}

	public void run() {
		editor.findViewById(R.id.tgl_edit_play).performClick();
	}
}
