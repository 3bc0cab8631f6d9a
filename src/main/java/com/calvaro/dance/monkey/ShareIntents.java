package com.calvaro.dance.monkey;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the intent that shares the app
 */
public final class ShareIntents {

	/**
	 * Returns a chooser that shares the app's name and its store link as text
	 * @param activity The activity sharing
	 * @return The chooser intent
	 */
	public static Intent createShareIntent(Activity activity) {
		// A plain-text share lets any app that takes text receive it; the chooser is shown every
		// time, under the share menu title.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
				+ "\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName());
		return Intent.createChooser(intent, activity.getString(R.string.options_menu_share));
	}
}
