package com.calvaro.dance.monkey;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the options items that every activity shares
 */
public final class MenuHelper {

	/**
	 * The home (up) item finishes the activity
	 * @param activity The activity
	 * @param item The selected item
	 * @return true if the item was handled; else false
	 */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// finish returns to whatever is below in the task; no parent activity is started.
			activity.finish();
			return true;
		}
		// false lets the caller fall back to its default handling.
		return false;
	}
}
