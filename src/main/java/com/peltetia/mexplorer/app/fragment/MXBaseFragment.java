/*
 * Gives fragments a horizontal slide transition. onCreateAnimator maps four slide animator
 * resource ids to 250 ms translationX animations of the fragment view, sized by the dialog or
 * screen width, and leaves any other id to the framework. The right-enter slide calls
 * onFinishEnterAnimation when it ends. That method and hideKeyboard are empty hooks for subclasses
 * to override.
 */
package com.peltetia.mexplorer.app.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;

import com.peltetia.mexplorer.R;

public class MXBaseFragment extends Fragment {
	/**
	 * Not assigned in this class; subclasses store their inflated layout here.
	 */
	protected View _rootView;
			
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        
        // Slide distance: the dialog width, or the screen width when no dialog width is set.
        int pixels = (int) this.getResources().getDimension(R.dimen.mx_large_activity_dialog_width);
        // On a 1080-pixel-wide screen with no dialog width, pixels becomes 1080, so the left-enter
        // slide runs from -1080 to 0.
        if (pixels == 0){
            DisplayMetrics metrics     = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            pixels        = metrics.widthPixels;
        }
        ObjectAnimator objectAnimator = null;
        Animator animator = null;
        // Enter slides end at translationX 0, the resting place, and exit slides start there;
        // "left" means entering from or leaving toward the left edge.
        if (nextAnim == R.animator.mx_fragment_slide_left_enter) {
        	objectAnimator	= ObjectAnimator.ofFloat(this.getView(), "translationX", -pixels, 0);
        	animator        = objectAnimator;
        }
        else if (nextAnim ==  R.animator.mx_fragment_slide_right_enter) {
        	objectAnimator	= ObjectAnimator.ofFloat(this.getView(), "translationX", pixels, 0);
        	animator        = objectAnimator;
            
            // Only the right-enter slide notifies onFinishEnterAnimation, from onAnimationEnd,
            // which Animator also calls after a cancel.
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    onFinishEnterAnimation();
                }
                
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        else if (nextAnim ==  R.animator.mx_fragment_slide_left_exit) {
        	objectAnimator	= ObjectAnimator.ofFloat(this.getView(), "translationX", 0, -pixels);
        	animator        = objectAnimator;
                    }
        else if (nextAnim ==  R.animator.mx_fragment_slide_right_exit) {
            objectAnimator	= ObjectAnimator.ofFloat(this.getView(), "translationX", 0, pixels);
            animator        = objectAnimator;
        }
        
        // animator is non-null only when one of the four branches ran, so objectAnimator is that
        // same object here.
        if (animator != null) {
			objectAnimator.setDuration(250);
        } else {
            animator = super.onCreateAnimator(transit, enter, nextAnim);
        }
        
        return animator;
	}

    void onFinishEnterAnimation() {
    
    }
    
    public void hideKeyboard() {
       
    }
	
}
