package com.elvabex.soolking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: launches the dashboard, prints its tiles and span count, then
 * opens each player screen from its tile and prints what it lists. Run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
		RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.tiles);
		System.out.println(dashboard.getTitle() + ": " + tiles.getChildCount() + " tiles in "
				+ ((GridLayoutManager) tiles.getLayoutManager()).getSpanCount() + " columns");
		for (int i = 0; i < tiles.getChildCount(); i++) {
			Button tile = (Button) tiles.getChildAt(i);
			tile.performClick();
			// Each click starts one activity. Taking it here keeps the next tile from reading this
			// tile's intent.
			Intent intent = shadowOf(dashboard).getNextStartedActivity();
			// The screen is built from the started intent, so it gets the same extras as a real
			// launch.
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			Screens.runManagers();
			// Every screen a tile opens must be an Audioplayer, or this cast throws
			// ClassCastException.
			ListView list = ((Audioplayer) screen).getListView();
			System.out.println("[" + tile.getText() + "] " + screen.getClass().getSimpleName());
			for (int item = 0; item < list.getCount(); item++) {
				System.out.println("  " + list.getItemAtPosition(item));
			}
		}
	}
}
