package cc.lanreria.meecomposer.free;

class ResumeRunnable implements Runnable {
	final ActivityEdit editor;

	ResumeRunnable(ActivityEdit activityEdit)
	{
		editor = activityEdit;
	}

	public void run()
	{
		// The playback cursor is moved first, then the display scrolls to it.
		editor.updatePlaybackCursor();
		editor.scrollToCursor();
	}
}
