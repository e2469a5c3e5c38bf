/*
 * Shows a grid of buttons, one per entry of SCREENS, each labelled with the string at the same
 * index of TITLES and opening that activity when tapped. The adapter reads both arrays by
 * position, so their order must match.
 */
package com.elvabex.soolking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * The launcher: one tile per player screen, laid out in columns; a tile opens its screen.
 */
public class Dashboard extends Activity {
	/**
	 * Entry i is the activity that the tile at position i starts, and the length of this array
	 * sets the number of tiles.
	 */
	static final Class<?>[] SCREENS = {
		Audioplayer_1581378570_81a2f531fa.class,
		Audioplayer_1581385393_6462850433.class,
		Audioplayer_1581385866_5872d82271.class,
		Audioplayer_1581386177_3c8dc56128.class,
		Audioplayer_1581387340_9349d6ffe3.class,
		Audioplayer_1581389200_523300f6a3.class,
		Audioplayer_1585458468_186606ae4b.class
	};
	/**
	 * Must have at least as many entries as SCREENS, or binding a later tile throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static final int[] TITLES = {
		R.string.audioplayer_1581378570_81a2f531fa_title,
		R.string.audioplayer_1581385393_6462850433_title,
		R.string.audioplayer_1581385866_5872d82271_title,
		R.string.audioplayer_1581386177_3c8dc56128_title,
		R.string.audioplayer_1581387340_9349d6ffe3_title,
		R.string.audioplayer_1581389200_523300f6a3_title,
		R.string.audioplayer_1585458468_186606ae4b_title
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		RecyclerView tiles = findViewById(R.id.tiles);
		tiles.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		tiles.setAdapter(new RecyclerView.Adapter<TileHolder>() {
			@Override
			public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// attachToRoot is false because the RecyclerView adds the view itself, and the
				// layout's root must be a Button because onBindViewHolder casts it.
				return new TileHolder(LayoutInflater.from(Dashboard.this).inflate(R.layout.dashboard_tile, parent, false));
			}

			@Override
			public void onBindViewHolder(TileHolder holder, final int position) {
				Button tile = (Button) holder.itemView;
				tile.setText(TITLES[position]);
				tile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// For example, tapping the tile at position 2 starts
						// Audioplayer_1581385866_5872d82271.
						startActivity(new Intent(Dashboard.this, SCREENS[position]));
					}
				});
			}

			@Override
			public int getItemCount() {
				return SCREENS.length;
			}
		});
	}

	static final class TileHolder extends RecyclerView.ViewHolder {
		TileHolder(View itemView) {
			super(itemView);
		}
	}
}
