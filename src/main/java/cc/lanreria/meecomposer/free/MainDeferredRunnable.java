/*
 * A Runnable that, when run, calls stopPlayback on the main activity.
 */
package cc.lanreria.meecomposer.free;

class MainDeferredRunnable implements Runnable
{
    final ActivityMain activity;
    
    MainDeferredRunnable(ActivityMain activity)
    {
        super();
        this.activity = activity;
    }

    public void run() 
    {
        activity.stopPlayback();
    }
}
