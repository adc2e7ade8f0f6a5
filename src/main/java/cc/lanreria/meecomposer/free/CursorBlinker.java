package cc.lanreria.meecomposer.free;

class CursorBlinker implements Runnable {
	final ActivityEdit editor;

	CursorBlinker(ActivityEdit activityEdit) {
		editor = activityEdit;
	}

	/**
	 * Toggles the cursor and reschedules itself every 500 ms until the callback is removed from
	 * the handler.
	 */
	public void run() {
		if (editor.cursorVisible)
		{
			editor.cursorVisible = false;
			editor.keyboardView.setCursor(false, editor.noteIndex);
		} else
		{
			editor.cursorVisible = true;
			editor.keyboardView.setCursor(true, editor.noteIndex);
		}
		editor.keyboardView.invalidate();
		editor.handler.postDelayed(editor.cursorBlinker, 500L);
	}
}
