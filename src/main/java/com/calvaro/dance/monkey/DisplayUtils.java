package com.calvaro.dance.monkey;

import android.content.Context;

/**
 * Reads the grid settings from resources
 */
public final class DisplayUtils {

	/**
	 * Returns whether the grid adapts its column count to the width
	 * @param context The context
	 * @return true if the adaptive grid is enabled; else false
	 */
	public static boolean isAdaptiveGridEnabled(Context context) {
		// Throws Resources.NotFoundException if no such bool resource exists.
		return context.getResources().getBoolean(R.bool.adaptive_grid_enabled);
	}

	/**
	 * Returns the width, in pixels, that the starting columns share
	 * @param context The context
	 * @return The base grid width
	 */
	public static int getBaseGridWidth(Context context) {
		// Rounded to whole pixels; a non-zero size gives at least one pixel.
		return context.getResources().getDimensionPixelSize(R.dimen.base_grid_width);
	}
}
