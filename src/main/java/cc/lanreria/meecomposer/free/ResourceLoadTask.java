/*
 * Prepares the main activity in the background, then builds its views. AsyncTask's three callbacks
 * delegate to loadResources, updateProgress and finishLoading. The sound pools are static in
 * AudioPool and are filled only while soundPool is null, so a later run skips the loading and
 * publishes no progress. Each loaded sound advances the loading bar by one.
 */
package cc.lanreria.meecomposer.free;

import android.animation.AnimatorSet;
import android.media.AudioManager;
import android.os.AsyncTask;

/**
 * Loads resources in the background, including the sound pools
 */
class ResourceLoadTask extends AsyncTask<Void, Integer, Void>
{
    final ActivityMain activity;

    ResourceLoadTask(ActivityMain activity)
    {
        super();
        this.activity = activity;
    }
    
    protected Void loadResources(Void... params) 
    {
        activity.dbHelper = new ScoreDatabaseHelper(activity.context);
        activity.animatorSet = new AnimatorSet();

        // let the volume keys control the music stream
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // initialize audio pool and sound pools
        if (AudioPool.soundPool == null)
        {
            AudioPool.init();
            int progress = 0;
            // There are 89 piano sounds (0 to 88 inclusive), then metronome sounds 1 and 2, so
            // progress runs from 1 to 91.
            for (int i = 0; i <= 88; i++)
            {
                AudioPool.loadPiano(activity.context, i);
                publishProgress(++progress);
            }
            for (int i = 1; i < 3; i++)
            {
                AudioPool.loadMetronome(activity.context, i);
                publishProgress(++progress);
            }
        }
        // This copy runs on every execution, whether the pools were just loaded or already
        // existed.
        activity.pianoLocks = AudioPool.pianoLocks;
        
        return null;
    }

    protected void finishLoading(Void result)
    {
        // initialize remaining views
        activity.initViews();
        activity.onResume();
        super.onPostExecute(result);
    }
    
    protected void updateProgress(Integer... progress)
    {
        // progress[0] is the running count published by loadResources.
        super.onProgressUpdate(progress);
        // display the progress of loading sounds
        activity.loadingBar.setProgress(progress[0]);
    }
    
    /**
     * AsyncTask runs doInBackground off the UI thread and the two callbacks below on it. That is
     * why view work sits in finishLoading and updateProgress, not in loadResources.
     */
    @Override
    protected Void doInBackground(Void... params) 
    {
        return loadResources(params);
    }

    @Override
    protected void onPostExecute(Void result)
    {
        finishLoading(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        updateProgress(progress);
    }
}
