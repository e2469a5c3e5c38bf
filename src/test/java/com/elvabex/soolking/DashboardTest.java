/*
 * Robolectric tests for the dashboard's tile grid and for how ColumnGridLayoutManager picks its
 * column count. The first test builds the activity, reads the tiles from its RecyclerView, clicks
 * one and checks the recorded intent. The second test lays out a bare RecyclerView at chosen
 * widths through spanCountAt, and turns adaptive columns off by wrapping the application's
 * resources.
 */
package com.elvabex.soolking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	@Test
	public void showsOneTilePerScreenAndATileOpensItsScreen() {
		Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
		RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.tiles);
		// The test expects seven tiles in a two-column grid; index 4 is the fifth tile, which
		// should show the title string of that audio player screen.
		assertEquals(7, tiles.getChildCount());
		assertEquals(2, ((GridLayoutManager) tiles.getLayoutManager()).getSpanCount());
		Button tile = (Button) tiles.getChildAt(4);
		assertEquals(dashboard.getString(R.string.audioplayer_1581387340_9349d6ffe3_title), tile.getText().toString());

		tile.performClick();

		// Under Robolectric a click does not open the next activity; the shadow only records the
		// intent, which is then read to check its target class.
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Audioplayer_1581387340_9349d6ffe3.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void spanCountFollowsTheWidthOfTheViewUnlessAdaptiveColumnsAreOff() {
		Application app = RuntimeEnvironment.getApplication();
		int screenWidth = ScreenUtils.getScreenWidth(app);
		// Two columns of half the screen are the target width: a view as wide as three screens
		// fits six of them, a narrow view keeps the two it starts from.
		assertEquals(6, spanCountAt(app, screenWidth * 3));
		assertEquals(2, spanCountAt(app, screenWidth / 2));

		// Every other resource lookup goes to the real resources, so only the adaptive flag
		// changes between the two halves of the test.
		Context adaptiveOff = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				Resources resources = super.getResources();
				return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
					@Override
					public boolean getBoolean(int id) {
						// Only use_adaptive_columns reads false, so at three screen widths the
						// count should stay at the starting two instead of six.
						return id == R.bool.use_adaptive_columns ? false : super.getBoolean(id);
					}
				};
			}
		};
		assertEquals(2, spanCountAt(adaptiveOff, screenWidth * 3));
	}

	/**
	 * Measures and lays out the view at the given width with a fixed height of 100, then calls
	 * onAttachedToWindow directly so the manager works out its span count from that width; the 2
	 * given to the constructor is the count a narrow view keeps.
	 */
	private static int spanCountAt(Context context, int width) {
		RecyclerView view = new RecyclerView(context);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(context, 2);
		view.setLayoutManager(layoutManager);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, 100);
		layoutManager.onAttachedToWindow(view);
		return layoutManager.getSpanCount();
	}
}
