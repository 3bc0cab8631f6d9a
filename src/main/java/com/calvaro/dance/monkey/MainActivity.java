/*
 * Configures the dashboard base with fixed answers: action bar hidden, ad shown, itself the only
 * listed activity.
 */
package com.calvaro.dance.monkey;

/**
 * The launcher: the root dashboard
 */
public class MainActivity extends DashboardActivity {

	@Override
	protected String[] getActivityClassNames() {
		return new String[] {"MainActivity"};
	}

	@Override
	protected boolean shouldHideActionBar() {
		return true;
	}

	@Override
	protected boolean shouldShowAd() {
		return true;
	}
}
