/*
 * Stand-in for the support library's AppCompatActivity: the served appcompat-v7 needs
 * android.arch.lifecycle, which no registry here serves. It hands on to the framework activity.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * No AppCompat theme check, unlike the library, which throws.
 */
public class AppCompatActivity extends Activity {

    /**
     * The framework action bar behind the support type, or null when the theme has none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar != null ? new ActionBar(actionBar) : null;
    }
}
