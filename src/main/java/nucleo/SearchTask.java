package nucleo;

import android.os.AsyncTask;

import de.voidplus.soundcloud.SoundCloud;
import de.voidplus.soundcloud.Track;

import java.util.ArrayList;

import vistas.SearchFragment;

/**
 * Asks the music service for the tracks matching a query and hands them to the fragment: null
 * when nothing matches or the request fails.
 */
public class SearchTask extends AsyncTask<Void, Void, ArrayList<Track>> {

	private final String query;
	private SearchFragment fragment;

	public SearchTask(String query) {
		this.query = query;
	}

	public SearchTask setFragment(SearchFragment fragment) {
		this.fragment = fragment;
		return this;
	}

	@Override
	protected ArrayList<Track> doInBackground(Void... params) {
		try {
			ArrayList<Track> tracks = new SoundCloud().findTracks(query);
			return tracks.isEmpty() ? null : tracks;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(ArrayList<Track> tracks) {
		fragment.showResults(tracks);
	}
}
