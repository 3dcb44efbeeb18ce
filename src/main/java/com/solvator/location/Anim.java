/*
 * Plays a preloaded view animation on a view by finding that view again in the given activity
 * through its ID. Any animation already running on it is cancelled first. The helper that gets the
 * ID returns the view's own ID whatever its widget type.
 */
package com.solvator.location;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class Anim {

    /**
     * Method to Run Alpha Animation
     **/
    public static void runAlphaAnimation(Activity activity, View view) {
        // The view is found again by ID, so a view that is not reachable from this activity by its
        // ID is left unanimated.
        int viewId = getViewID(view);
        Animation myAlphaAnimation = AnimationUtils.loadAnimation(activity, R.anim.alpha);
        if (myAlphaAnimation == null) return;
        // Rewinds the loaded animation so it always plays from its first frame.
        myAlphaAnimation.reset();
        View animatedView = activity.findViewById(viewId);
        if (animatedView != null) {
            // Cancels any running animation so the new one replaces it rather than overlapping.
            animatedView.clearAnimation();
            animatedView.startAnimation(myAlphaAnimation);
        }
    }


    /**
     * Method to get view's ID
     **/
    private static int getViewID(View view) {
        // Every branch returns the same getId() value, so the result does not depend on the view's
        // type; a null view falls through to the last line and throws NullPointerException.
        if (view instanceof Button) return view.getId();
        if (view instanceof ImageButton) return view.getId();
        if (view instanceof ImageView) return view.getId();
        if (view instanceof RelativeLayout) return view.getId();
        if (view instanceof LinearLayout) return view.getId();
        if (view instanceof TableLayout) return view.getId();
        if (view instanceof TableRow) return view.getId();
        if (view instanceof FrameLayout) return view.getId();
        if (view instanceof TextView) return view.getId();
        if (view instanceof EditText) return view.getId();

        return view.getId();
    }
}
