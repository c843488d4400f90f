/*
 * Binds a list of music-service tracks to grid cells, each showing a title and a formatted
 * duration. getView inflates a cell only when no recycled view is offered, keeps that cell's views
 * in a holder set as the view's tag, and rebinds the holder on every call, so a click handler can
 * read the tapped cell's track from the tag.
 */
package adaptadores;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.larle.odoeluego.R;

import de.voidplus.soundcloud.Track;

import herramientas.DurationFormatter;

import java.util.ArrayList;

import vistas.SearchFragment;

/** One grid cell a track, showing its title and duration. */
public class TrackAdapter extends BaseAdapter {

	/** Each cell's tag: the cell's views and the track it shows. */
	public static class TrackViewHolder {
		/**
		 * Reassigned on each bind, so a recycled cell's holder names the track it now shows, not
		 * the one it was made for.
		 */
		public Track track;
		TextView title;
		TextView duration;
	}

	private Activity activity;
	private final ArrayList<Track> tracks;

	/**
	 * The list is kept by reference, not copied, so the count and items follow whatever the caller
	 * later does to it.
	 */
	public TrackAdapter(Activity activity, SearchFragment fragment, ArrayList<Track> tracks) {
		this.activity = activity;
		this.tracks = tracks;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return tracks.size();
	}

	@Override
	public Object getItem(int position) {
		return tracks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TrackViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.cell_track, parent, false);
			holder = new TrackViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.trackTitle);
			holder.duration = (TextView) convertView.findViewById(R.id.trackDuration);
			convertView.setTag(holder);
		} else {
			holder = (TrackViewHolder) convertView.getTag();
		}
		holder.track = tracks.get(position);
		holder.title.setText(holder.track.getTitle());
		holder.duration.setText(DurationFormatter.format(holder.track.getDuration()));
		return convertView;
	}
}
