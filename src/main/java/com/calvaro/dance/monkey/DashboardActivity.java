/*
 * Base class for dashboard activities that, on creation, either disables the action bar's home
 * button (when the subclass hides the action bar) or finds this activity's position in the list
 * from getActivityClassNames and stores it in classIndex. It then shows a content ad if the
 * subclass asks for one, and always refreshes ads. The options menu inflates the dashboard menu
 * and adds a share item. Share is handled here; every other item goes to MenuHelper first and then
 * to the superclass.
 */
package com.calvaro.dance.monkey;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * An abstract base class for dashboard-style activities
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity {

	/**
	 * Holds NO_CLASS_INDEX (-1) until onCreate finds this class among the dashboard activity
	 * names. The search runs only while the value is still -1 and the action bar is not hidden.
	 */
	int classIndex = NO_CLASS_INDEX;
	private static final int NO_CLASS_INDEX = -1;
	private ImageView imageView;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (shouldHideActionBar()) {
			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(false);
			}
		} else if (classIndex == NO_CLASS_INDEX) {
			final String[] activitiesWithDashboard = getActivityClassNames();
			String className = getClass().getName();
			// Entries are names relative to the app package, so with package "a.b" the entry
			// "Home" matches the class "a.b.Home".
			String packagePrefix = getPackageName() + ".";
			int index = NO_CLASS_INDEX;
			for (int i = 0, length = activitiesWithDashboard.length; i < length; i++) {
				if (className.equals(packagePrefix + activitiesWithDashboard[i])) {
					index = i;
					break;
				}
			}
			// Stays -1 when no entry matches.
			classIndex =  index;
		}
		if (shouldShowAd()) {
			final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
			AdHelper.showContentAd(this, contentAdLayout);
		}
		
		// Runs whether or not the content ad section was shown.
		AdHelper.refreshAds();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageView != null) {
			// Clears both the image and the background drawable, so the view no longer references
			// them after the activity is gone.
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
			imageView = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		
	    if (inflater != null) {
	    	inflater.inflate(R.menu.dashboard_options_menu, menu);
	    }
	    // Added after inflating, so it comes after the inflated items and is always shown as an
	    // action.
	    MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
	    if (shareMenuItem != null) {
	    	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	    }
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    case R.id.share:
	    	startActivity(ShareIntents.createShareIntent(this));
	    	
	        return true;
	    default:
	    	// The superclass handles the item only when MenuHelper returns false.
	    	return MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Returns the option whether the action bar should be hidden
	 * @return true if the action bar should be hidden; else false
	 */
	protected abstract boolean shouldHideActionBar();

	/**
	 * Returns the option whether the ad section should be shown
	 * @return true if the ad section should be shown, if supported
	 */
	protected abstract boolean shouldShowAd();
}
