package com.calvaro.dance.monkey;

import android.app.Activity;

/**
 * The base of the interstitial ad helpers
 */
public abstract class InterstitialHelperBase {

	/**
	 * Returns the helper's name; the null helper keeps this one
	 * @return The name
	 */
	public String getName() {
		// This is the string "null", not a null reference.
		return "null";
	}

	protected abstract boolean show(Activity activity);

	protected abstract boolean isLoaded();

	protected abstract boolean load(Activity activity);

	protected abstract int getTypeId();

	protected abstract boolean isEnabled();

	protected abstract void destroy();
}
