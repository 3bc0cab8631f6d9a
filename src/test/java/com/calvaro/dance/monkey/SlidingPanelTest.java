/*
 * Builds a SlidingPanel from an attribute set under Robolectric and reads two of its private
 * fields by reflection, checking the stored duration and the loaded fade.
 */
package com.calvaro.dance.monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.AttributeSet;
import android.view.animation.Animation;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    @Test
    public void inflatedPanelReadsItsDurationAndLoadsTheFade() throws Exception {
        // The duration arrives as the string "750"; the assertion below compares it with a boxed
        // Integer, so the field must hold the int 750.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "750").build();
        SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication(), attrs);

        assertEquals(750, field(panel, "duration"));
        Animation fade = (Animation) field(panel, "fadeAnimation");
        assertNotNull(fade);
        // The fade's expected 300 differs from the 750 attribute, so the attribute must not set
        // the fade's length.
        assertEquals(300, fade.getDuration());
    }

    /**
     * getDeclaredField searches SlidingPanel alone, so a renamed or inherited field throws
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = SlidingPanel.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
