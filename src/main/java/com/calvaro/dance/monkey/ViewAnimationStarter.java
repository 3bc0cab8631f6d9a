/*
 * Runnable that starts an animation on a view when run, holding the view only weakly so a queued
 * task does not keep it reachable.
 */
package com.calvaro.dance.monkey;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public ViewAnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        // Returns quietly if the view has been collected or no animation was given.
        View view = viewRef.get();
        if (view == null || animation == null)
            return;
        // Only GONE views are skipped; INVISIBLE ones still start the animation.
        if (view.getVisibility() == View.GONE)
            return;

        view.startAnimation(animation);
    }
}
