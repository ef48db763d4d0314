package com.Solsavex.Tahseen.ac.jo;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings, read from the default shared preferences with defaults from resources.
 */
final class AppPreferences {
	static final String OPTIMIZE_COLUMNS = "optimize_columns";
	static final String REFERENCE_GRID_WIDTH = "reference_grid_width";

	private AppPreferences() {
	}

	/**
	 * @return True if the grid picks its column count from its width.
	 */
	static boolean shouldOptimizeColumns(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPTIMIZE_COLUMNS, context.getResources().getBoolean(R.bool.optimize_columns));
	}

	/**
	 * @return The width in pixels that the grid's minimum column count is meant to fill.
	 */
	static int getReferenceGridWidth(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(REFERENCE_GRID_WIDTH,
				context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width));
	}
}
