/*
 * Presses the editor's play toggle with performClick, running its click handler as a tap would.
 */
package cc.lanreria.meecomposer.free;

class PlayButtonRunner implements Runnable {
	final ActivityEdit editor;

	PlayButtonRunner(ActivityEdit activityEdit) {
		editor = activityEdit;
	}

	public void run() {
		editor.findViewById(R.id.tgl_edit_play).performClick();
	}
}
