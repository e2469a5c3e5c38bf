package com.elvabex.soolking;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.UnaryOperator;

/**
 * A named list of tracks with some metadata. Playlists are saved as JSON in the app's private
 * files by {@link PlaylistLoader} and filled from string arrays by {@link PlaylistExpander}.
 */
public class Playlist {
	public String id;
	public String name;
	public String author;
	public String imageUrl;
	public String description;
	public String language;
	/**
	 * The list itself is final but not its contents. Loaders and expanders fill it.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Loads a playlist from a private file or saves one to it. The managers cancel a load or save
	 * by writing CANCELLED into {@link #state} from the main thread, before it starts or while it
	 * runs, so load and save keep that state when they start and look at it between their steps.
	 */
	static class PlaylistLoader {
		enum LoaderState {
			PENDING, RUNNING, CANCELLED, FAILED, DONE
		}

		/**
		 * Volatile, so a CANCELLED written on the main thread is seen by the thread running load
		 * or save.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
			AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
		/**
		 * Starts a run: any state but CANCELLED becomes RUNNING. Applied in one atomic step, so a
		 * cancel written from another thread at the same time is not lost.
		 */
		static final UnaryOperator<LoaderState> START =
			state -> state == LoaderState.CANCELLED ? state : LoaderState.RUNNING;
		/**
		 * The last modified time of the file that was loaded, in milliseconds.
		 */
		long lastModified;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads and parses the given private file. A missing file throws
		 * FileNotFoundException; a file that does not parse leaves the loader FAILED. A loader
		 * cancelled before it starts reads nothing.
		 */
		void load(Context context, String file) throws IOException {
			// getAndUpdate returns the state from before START. CANCELLED there means the cancel
			// came first, and nothing is read.
			if (STATE.getAndUpdate(this, START) == LoaderState.CANCELLED) return;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(file)) {
				final byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			}
			// Set even when the load then ends cancelled or FAILED. It is 0 if the file has gone
			// since it was read.
			lastModified = context.getFileStreamPath(file).lastModified();
			// Checked again after the read, so a cancel during the read skips parsing.
			if (state == LoaderState.CANCELLED) return;
			final Playlist result;
			try {
				final JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
				// id and tracks are required, and a missing one makes the load FAILED. Absent
				// optional fields become null.
				result = new Playlist(json.getString("id"), json.optString("name", null));
				result.author = json.optString("author", null);
				result.imageUrl = json.optString("imageUrl", null);
				result.description = json.optString("description", null);
				result.language = json.optString("language", null);
				final JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					result.tracks.add(new AudioItem(track.optString("title", null),
						track.optString("url", null), track.optString("description", null),
						track.optString("type", null)));
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				return;
			}
			// A cancel during parsing leaves playlist as it was, so readPlaylist gives the earlier
			// value.
			if (state == LoaderState.CANCELLED) return;
			playlist = result;
			state = LoaderState.DONE;
		}

		/**
		 * Null until a load reaches DONE, unless the constructor was given a playlist. The context
		 * is not used.
		 */
		Playlist readPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist given to the constructor to the given private file as JSON. A save
		 * that finds itself cancelled before it writes throws IOException and leaves the file as it
		 * was.
		 */
		void save(Context context, String file) throws IOException {
			// Unlike load, save does not return here on CANCELLED. It checks only once, after the
			// JSON is built.
			STATE.getAndUpdate(this, START);
			final byte[] bytes;
			try {
				final JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				// JSONObject.put with a null value removes the key, so null fields are not written
				// and read back as null. A null id then makes a later load FAILED.
				json.put("author", playlist.author);
				json.put("imageUrl", playlist.imageUrl);
				json.put("description", playlist.description);
				json.put("language", playlist.language);
				final JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					final JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("url", item.url);
					track.put("description", item.description);
					track.put("type", item.type);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				// The whole JSON is built before the file is opened, so a JSON failure never
				// truncates the file.
				bytes = json.toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// Once past this check, a cancel no longer stops the write.
			if (state == LoaderState.CANCELLED) throw new IOException("Saving " + file + " was cancelled");
			// MODE_PRIVATE replaces any earlier content of the file.
			try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
				out.write(bytes);
			}
			state = LoaderState.DONE;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean isFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Builds a playlist with one track per entry of a files array, taking the title, description
	 * and track type of each track from the other arrays at the same index.
	 */
	static class PlaylistExpander {
		String author;
		String imageUrl;
		String description;
		String language;
		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Shares PlaylistLoader's states and START, though only PENDING, RUNNING, CANCELLED and
		 * DONE occur here.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private static final AtomicReferenceFieldUpdater<PlaylistExpander, PlaylistLoader.LoaderState> STATE =
			AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, PlaylistLoader.LoaderState.class, "state");

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one track per entry of files; an array shorter than files gives "" for the rest.
		 * An expander cancelled before it starts adds no track.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			STATE.getAndUpdate(this, PlaylistLoader.START);
			// A cancel is seen before each track, so a cancelled expand keeps the tracks it has
			// already added.
			for (int i = 0; i < files.length; i++) {
				if (state == PlaylistLoader.LoaderState.CANCELLED) return this;
				items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
					entry(trackTypes, i)));
			}
			if (state == PlaylistLoader.LoaderState.CANCELLED) return this;
			state = PlaylistLoader.LoaderState.DONE;
			return this;
		}

		private static String entry(String[] values, int index) {
			// With four files and two titles, tracks 2 and 3 get "" as their titles. Each array
			// must be non-null.
			return index < values.length ? values[index] : "";
		}

		Playlist build() {
			final Playlist result = new Playlist(id, name);
			result.author = author;
			result.imageUrl = imageUrl;
			result.description = description;
			result.language = language;
			// build works in any state, so a cancelled expand still gives the tracks it added.
			result.tracks.addAll(items);
			return result;
		}

		void cancel() {
			// expand sees this before its next track, and START never turns CANCELLED back into
			// RUNNING.
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}
}
