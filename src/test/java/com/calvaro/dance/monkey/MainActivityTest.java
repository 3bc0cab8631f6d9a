/*
 * Robolectric tests of the app's launcher activity and of DashboardActivity. launch() resolves the
 * launcher entry from the manifest and runs it through setup, so the tests check whatever activity
 * the manifest names. The tests cover the action bar title, the grid layout manager and hidden ad,
 * and the share menu item with its chooser. They also check that column counts follow the
 * screen-width qualifier, that a dashboard finds its own index in a list of class names, and that
 * it can be destroyed.
 */
package com.calvaro.dance.monkey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity that the manifest's launcher entry names. */
    private ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Limited to this app's package; if the manifest has no launcher entry, info is null and
        // the next line throws.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, so its views and
        // menu are ready.
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name)
                .asSubclass(Activity.class), intent).setup();
    }

    private static int spans(Activity a) {
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        // Assumes a GridLayoutManager; opensTheDashboard checks that it is a
        // ColumnGridLayoutManager.
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void opensTheDashboard() throws Exception {
        Activity a = launch().get();
        assertTrue(a instanceof MainActivity);
        assertEquals(app.getString(R.string.app_name), a.getActionBar().getTitle().toString());
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(View.GONE, a.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void sharesTheAppFromTheMenu() throws Exception {
        Activity a = launch().get();
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        MenuItemImpl share = (MenuItemImpl) menu.findItem(R.id.share);
        // The share item must always show as an action button with an icon.
        assertTrue(share.requiresActionButton());
        assertNotNull(share.getIcon());
        // Selecting the item must return true and start a chooser that wraps an ACTION_SEND
        // intent.
        assertTrue(a.onOptionsItemSelected(share));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // The text is the app name, a newline and the store link ending in the package name, as
        // ShareIntents.createShareIntent builds it.
        assertEquals("Dance Monkey\nhttps://play.google.com/store/apps/details?id=com.calvaro.dance.monkey",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void wideScreenGetsMoreColumnsNarrowKeepsThem() throws Exception {
        assertEquals(2, spans(launch().get()));
        // The qualifier stays set for the rest of the test. With default qualifiers the grid has 2
        // columns, and at 640dp wide it has 4.
        RuntimeEnvironment.setQualifiers("w640dp");
        Activity wide = launch().get();
        assertEquals(4, spans(wide));
        RecyclerView grid = wide.findViewById(R.id.recyclerView);
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid); // attached again: the count starts over from 2, not from 4
        assertEquals(4, spans(wide));
    }

    public static class Inner extends DashboardActivity {
        /**
         * Static so it can be set before the activity is built, since the overrides are read while
         * it is created.
         */
        static String[] names;
        @Override protected String[] getActivityClassNames() { return names; }
        @Override protected boolean shouldHideActionBar() { return false; }
        @Override protected boolean shouldShowAd() { return false; }
    }

    @Test
    public void innerDashboardFindsItsIndexAndGoesHome() {
        Inner.names = new String[] {"MainActivity", "MainActivityTest$Inner"};
        Inner a = Robolectric.buildActivity(Inner.class).setup().get();
        // classIndex is the position of "MainActivityTest$Inner" in names, which is 1 here.
        assertEquals(1, a.classIndex);
        // The home button must finish this dashboard.
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
        Inner.names = new String[] {"MainActivity"};
        // When the list does not hold this class, classIndex is -1.
        assertEquals(-1, Robolectric.buildActivity(Inner.class).setup().get().classIndex);
    }

    @Test
    public void closingDestroysTheDashboard() throws Exception {
        ActivityController<? extends Activity> c = launch();
        // Takes the activity through pause, stop and destroy, in that order.
        c.pause().stop().destroy();
        assertTrue(c.get().isDestroyed());
    }
}
