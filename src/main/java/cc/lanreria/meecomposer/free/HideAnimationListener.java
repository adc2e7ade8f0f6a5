/*
 * Hides the help dialog once the animation it listens to ends, so the view leaves the layout only
 * after the animation has played. Start and repeat events are ignored.
 */
package cc.lanreria.meecomposer.free;

import android.view.View;
import android.view.animation.Animation;

class HideAnimationListener implements Animation.AnimationListener
{
    final ActivityMain activity;
    
    HideAnimationListener(ActivityMain activity)
    {
        super();
        this.activity = activity;
    }
    
    public void onAnimationEnd(Animation animation) 
    {
        activity.helpDialog.setVisibility(View.GONE);
    }

    public void onAnimationRepeat(Animation animation) {
        
    }

    public void onAnimationStart(Animation animation) {
        
    }

}
