/*
 * Static helpers that start short ViewPropertyAnimator animations on a given view: 50 ms scale
 * effects for button presses, one-second rotations and half-second fades. Each call animates from
 * the view's current values to an absolute target, so a scale set by a press helper stays until
 * upButton returns it to 1.
 */
package com.soldanor.brainbooster.helper;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateInterpolator;

public class AnimationHelper {

    /**
     * Shrinks to 90% on both axes; the anticipate interpolator first moves slightly the opposite
     * way before settling.
     */
    public static void downButtonSmall(View v)
    {
        v.animate()
                .scaleX(0.9F)
                .scaleY(0.9F)
                .setDuration(50)
                .setInterpolator(new AnticipateInterpolator())
                .start();
    }
    public static void upButton(View v)
    {
        v.animate()
                .scaleX(1F)
                .scaleY(1F)
                .setDuration(50)
                .setInterpolator(new AnticipateInterpolator())
                .start();
    }
    /**
     * Grows the view to 130% even though the name says down; upButton restores it.
     */
    public static void downButtonLarge(View v)
    {
        v.animate()
                .scaleX(1.3F)
                .scaleY(1.3F)
                .setDuration(50)
                .setInterpolator(new AnticipateInterpolator())
                .start();
    }
    /**
     * rotation() sets an absolute angle rather than adding to it, so repeated calls leave the view
     * at 90 degrees, and fourPlusRotateL then swings it 180 degrees to -90.
     */
    public static void fourPlusRotateR(View v)
    {
        v.animate()
                .rotation(90)
                .setDuration(1000)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }
    public static void fourPlusRotateL(View v)
    {
        v.animate()
                .rotation(-90)
                .setDuration(1000)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }
    /**
     * At alpha 0 the view keeps its layout space and still receives touches; fourPlusNumShow
     * brings alpha back to 1.
     */
    public static void fourPlusNumFade(View v)
    {
        v.animate()
                .alpha(0.0f)
                .setDuration(500)
                .start();
    }
    public static void fourPlusNumShow(View v)
    {
        v.animate()
                .alpha(1f)
                .setDuration(500)
                .start();
    }
}
