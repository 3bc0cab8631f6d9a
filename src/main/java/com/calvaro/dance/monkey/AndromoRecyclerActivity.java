package com.calvaro.dance.monkey;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * An abstract base class for activities that show their items in a grid
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

	/**
	 * The column count the grid starts with
	 */
	private static final int COLUMN_COUNT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must run first. Before it, findViewById finds nothing and
		// setLayoutManager would throw on null.
		setContentView(R.layout.recycler_activity);
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		// The layout must hold a RecyclerView with the id recyclerView.
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
	}

	/**
	 * Returns the activities that carry the dashboard
	 * @return The class names, relative to the package
	 */
	protected abstract String[] getActivityClassNames();
}
