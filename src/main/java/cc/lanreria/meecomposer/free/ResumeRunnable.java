package cc.lanreria.meecomposer.free;

class ResumeRunnable implements Runnable {
	final ActivityEdit editor;

	ResumeRunnable(ActivityEdit activityEdit)
	{
		editor = activityEdit;
	}

	public void run()
	{
		// State is restored before playback resumes, so playback starts from the restored
		// position.
		editor.restoreState();
		editor.resumePlayback();
	}
}
