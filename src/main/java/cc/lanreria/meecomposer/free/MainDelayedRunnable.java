/*
 * A Runnable that, when run, calls stopPlayback on the main activity.
 */
package cc.lanreria.meecomposer.free;

class MainDelayedRunnable implements Runnable 
{
    final ActivityMain activity;
    
    MainDelayedRunnable(ActivityMain activity)
    {
        super();
        this.activity = activity;
    }
    
    public void run() 
    {
        activity.stopPlayback();
    }
}
