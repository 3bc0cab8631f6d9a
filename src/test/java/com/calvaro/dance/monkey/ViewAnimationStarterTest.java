/*
 * Runs a ViewAnimationStarter on a visible view and on a GONE view, sharing one AlphaAnimation,
 * and expects only the visible view to receive it.
 */
package com.calvaro.dance.monkey;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewAnimationStarterTest {

    @Test
    public void startsOnAVisibleViewAndSkipsAGoneOne() {
        Animation animation = new AlphaAnimation(1f, 0f);
        View visible = new View(RuntimeEnvironment.getApplication());
        View gone = new View(RuntimeEnvironment.getApplication());
        // Visibility is the only difference between the two views, so it alone decides whether the
        // animation is set.
        gone.setVisibility(View.GONE);

        new ViewAnimationStarter(visible, animation).run();
        new ViewAnimationStarter(gone, animation).run();

        assertSame(animation, visible.getAnimation());
        assertNull(gone.getAnimation());
    }
}
