/*
 * Flips the editor's insert cursor on or off at the current beat, redraws, and posts the editor's
 * cursor runnable again after 500 ms to keep the blink going.
 */
package cc.lanreria.meecomposer.free;

class CursorBlinker implements Runnable {
	final ActivityEdit editor;

	CursorBlinker(ActivityEdit activityEdit) {
		editor = activityEdit;
	}

	public void run() {
		if (editor.cursorShown)
		{
			editor.cursorShown = false;
			editor.currentDisplay.setInsertCursor(false, editor.beatIndex);
		} else
		{
			editor.cursorShown = true;
			editor.currentDisplay.setInsertCursor(true, editor.beatIndex);
		}
		editor.currentDisplay.invalidate();
		editor.handler.postDelayed(editor.cursorRunnable, 500L);
	}
}
