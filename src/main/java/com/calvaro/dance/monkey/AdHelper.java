package com.calvaro.dance.monkey;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: none is linked into this build, so no ad is ever shown.
 */
public final class AdHelper {

	/**
	 * Shows no ad and hides the ad section
	 * @param activity The activity holding the section
	 * @param contentAdLayout The ad section
	 */
	public static void showContentAd(Activity activity, LinearLayout contentAdLayout) {
		// GONE removes the section from the layout, so it leaves no empty space behind.
		contentAdLayout.setVisibility(View.GONE);
	}

	/**
	 * Does nothing: there are no ads to refresh
	 */
	public static void refreshAds() {
	}
}
