package com.elvabex.soolking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens share: the screen gets its playlist from its own playlist manager
 * (the saved one, else its string arrays expanded and saved), lists the titles, plays a tapped
 * item through AudioService and shows the track info of a long-pressed item in dialog 2.
 */
public abstract class Audioplayer extends ListActivity {
	/**
	 * Must match the extras the playlist managers read.
	 */
	private static final String EXTRA_PREFIX = "com.elvabex.soolking.PlaylistManager.extra.";

	Playlist playlist;
	private final List<String> titles = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	/**
	 * The index of the item last handed to AudioService, -1 for none.
	 */
	private int playing = -1;
	/**
	 * The running track info lookup, if any.
	 */
	private AsyncTask<?, ?, ?> lookup;
	/**
	 * The message of dialog 2.
	 */
	private String info = "";

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's current playlist.
			if ((prefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expand();
			} else {
				playlist = currentPlaylist();
				refreshList();
			}
		}
	};

	/** The manager's load intent for the given playlist file. */
	abstract Intent loadIntent(String file);

	/** The prefix of the manager's actions and broadcasts. */
	abstract String prefix();

	abstract Playlist currentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	/** The ids of the string arrays of files, titles, descriptions and track types. */
	abstract int[] arrays();

	abstract AudioResultLoader.ResultListener resultListener(AudioItem item);

	abstract TrackInfoListener trackInfoListener(AudioItem item);

	/** Shows dialog 2 with only what the item itself holds. */
	abstract Runnable fallback(AudioItem item);

	/** Tells that the track info could not be had. */
	abstract Runnable failure();

	/** The stream URL that last gave no audio, or null. */
	abstract String failedUrl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
		setListAdapter(adapter);
		getListView().setOnItemLongClickListener((parent, view, position, id) -> {
			showTrackInfo(playlist.tracks.get(position));
			// Returning true consumes the long press, so it does not also play the item.
			return true;
		});
		final IntentFilter filter = new IntentFilter();
		filter.addAction(prefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// The load starts after the receiver is registered, so its answer cannot be missed.
		startService(loadIntent(fileName()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// A cancelled stream lookup reports -2, which shows no fallback.
		stopLookup();
		super.onDestroy();
	}

	private String fileName() {
		// One file per screen class. For a class named Foo, this gives "Foo_playlist.json".
		return getClass().getSimpleName() + "_playlist.json";
	}

	/**
	 * Hands the manager a new, empty playlist and asks it to fill it from the string arrays and
	 * save it.
	 */
	private void expand() {
		// The playlist id is the class's simple name, which AudioService compares to recognise the
		// same playlist.
		setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
		final int[] arrays = arrays();
		// The load intent already names the manager and carries the file name.
		final Intent intent = loadIntent(fileName()).setAction(prefix() + "action.EXPAND");
		// The indexes follow the order of arrays(): files, titles, descriptions, track types.
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0]);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1]);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2]);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3]);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * Lists the titles of the playlist, the playing one marked.
	 */
	void refreshList() {
		titles.clear();
		for (int i = 0; i < playlist.tracks.size(); i++) {
			titles.add((i == playing ? "▶ " : "") + playlist.tracks.get(i).title);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Set before the start, since play reads this static field.
		AudioService.playlist = playlist;
		startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
			.putExtra(AudioService.EXTRA_TRACK_INDEX, position));
		playing = position;
		refreshList();
	}

	/**
	 * Shows dialog 3 and looks up the track info of the item: a stream asks its server, unless
	 * its URL gave no audio before; any other item has its tags read.
	 */
	private void showTrackInfo(final AudioItem item) {
		// Dialog 3 stays up until a result or fallback removes it, or the user cancels it.
		showDialog(3);
		if ("stream".equals(item.type)) {
			// A URL that gave no audio before skips the network and goes straight to the fallback.
			if (item.url.equals(failedUrl())) {
				fallback(item).run();
				return;
			}
			final AudioResultLoader.ResultListener listener = resultListener(item);
			lookup = new AudioResultLoader(item.url, new AudioResultLoader.ResultListener() {
				@Override
				public void onResult(AudioResult result) {
					listener.onResult(result);
				}

				@Override
				public void onError(String url, int code) {
					listener.onError(url, code);
					// A cancelled lookup shows nothing.
					if (code != -2) {
						fallback(item).run();
					}
				}
			}).execute();
		} else {
			lookup = new TrackInfoLoader(this, item.url, trackInfoListener(item), failure()).execute();
		}
	}

	/**
	 * Cancels and forgets the running lookup.
	 */
	void stopLookup() {
		if (lookup != null) {
			// For an AudioResultLoader this leads to onCancelled and code -2.
			lookup.cancel(true);
			lookup = null;
		}
	}

	/**
	 * Makes the non-empty fields, one to a line, the message of dialog 2.
	 */
	void showInfo(String... fields) {
		final StringBuilder text = new StringBuilder();
		for (final String field : fields) {
			if (field != null && !"".equals(field)) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(field);
			}
		}
		info = text.toString();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.getting_track_info));
			// Dismissing the progress dialog stops the lookup.
			dialog.setOnCancelListener(d -> stopLookup());
			return dialog;
		}
		if (id == 2) {
			// The dialog is built once and reused until removed. onPrepareDialog sets the current
			// message each time it is shown.
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setMessage(info)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 2) {
			((AlertDialog) dialog).setMessage(info);
		}
	}
}
