/*
 * Static helpers that read the display's width in pixels and the boolean resource choosing whether
 * columns adapt to the screen.
 */
package com.elvabex.soolking;

import android.content.Context;

final class ScreenUtils {
	private ScreenUtils() {
	}

	/**
	 * The width of the display in pixels.
	 */
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	static boolean useAdaptiveColumns(Context context) {
		return context.getResources().getBoolean(R.bool.use_adaptive_columns);
	}
}
