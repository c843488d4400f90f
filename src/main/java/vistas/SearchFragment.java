/*
 * Runs a track search and switches the screen between four states: a result grid, a progress bar,
 * a search button and a no-network notice. search checks connectivity, shows progress, hides the
 * grid and the button, and starts a SearchTask that is given this fragment. showResults then fills
 * the grid through TrackAdapter, or on null shows a toast and the button. The grid and progress
 * bar are looked up through the host activity each time, while the button and notice come from
 * this fragment's own layout. Show animations make their view visible when they start, and hide
 * animations make it gone when they end.
 */
package vistas;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import nucleo.NetworkUtils;
import nucleo.SearchTask;

import com.larle.odoeluego.R;

import de.voidplus.soundcloud.Track;

import adaptadores.TrackAdapter;

import java.util.ArrayList;

public class SearchFragment extends Fragment implements AdapterView.OnItemClickListener {

	private GridView results;
	private Button searchButton;
	private ProgressBar progressBar;
	private TrackAdapter adapter;
	private ArrayList<Track> tracks;
	/**
	 * Host activity, set in onCreate, onAttach and onCreateView and cleared in onDetach. Every
	 * view lookup and resource read goes through it.
	 */
	private Activity activity;
	private RelativeLayout disconnectedLayout;
	/**
	 * Set only in onCreateView, from the connectivity check there; showSearchButtonIfIdle reads
	 * it.
	 */
	private boolean connected = false;

	/**
	 * Does nothing when the host layout has no progress bar. Otherwise the bar is made visible at
	 * once and again when the slide-in starts.
	 */
	public void showProgress() {
		progressBar = (ProgressBar) activity.findViewById(R.id.searchProgress);
		
		if(progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			Animation slide = AnimationUtils.loadAnimation(activity,
					R.anim.push_upin);
			slide.setDuration(500);
			slide.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					progressBar.setVisibility(View.VISIBLE);
				}

			});
			progressBar.startAnimation(slide);
		}
	}

	public void search(String query) {
		// Offline, only the notice is shown and no task starts.
		if(!NetworkUtils.isConnected(activity) ) {
			showDisconnected();
			return;
		}
		else {
			hideDisconnected();
		}
		
		results = (GridView) activity.findViewById(R.id.searchResults);

		showProgress();
		// The old grid is hidden while the new search runs.
		results.setVisibility(View.GONE);
		hideSearchButton();
		
		new SearchTask(query).setFragment(this).execute();
	}

	public void showResults(ArrayList<Track> tracks){		
		results = (GridView) activity.findViewById(R.id.searchResults);
		
		hideProgress();
		hideDisconnected();
		
		// A null list is treated as no match: a long toast, no grid, and the search button shown
		// again.
		if(tracks == null) {
			String message = activity.getResources().getString(
					R.string.alerta_no_encontrado);
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			
			results.setVisibility(View.GONE);
			showSearchButton();
		}
		else {
			this.tracks = tracks;
			adapter = new TrackAdapter(activity, this, this.tracks);
			results.setAdapter(null);
			results.setAdapter(adapter);
			results.setVisibility(View.VISIBLE);
			// Clicks on results go to onItemClick, which hands the tapped cell's holder to the
			// host.
			results.setOnItemClickListener(this);
			
			hideSearchButton();
		}
			
	}

	/**
	 * The bar stays visible during the slide-out and is set to gone only when it ends.
	 */
	public void hideProgress() {
		progressBar = (ProgressBar) activity.findViewById(R.id.searchProgress);
		if(progressBar != null) {
			Animation slide = AnimationUtils
					.loadAnimation(activity, R.anim.push_upout);
			slide.setDuration(500);
			slide.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
			
				}

			});
			progressBar.startAnimation(slide);
			
		}
	}

	/**
	 * Unlike hideSearchButton, this has no visibility check, so it replays the zoom-in even when
	 * the button already shows.
	 */
	public void showSearchButton() {
			Animation slide = AnimationUtils.loadAnimation(activity,
					R.anim.anim_zoom_in);
			slide.setDuration(500);
			slide.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					searchButton.setVisibility(View.VISIBLE);
				}

			});
			searchButton.startAnimation(slide);
	}

	public void hideSearchButton() {
		// Skips the animation when the button is already gone, so repeated calls from search and
		// showResults do not replay it.
		if(searchButton.getVisibility() != View.GONE) {
			Animation slide = AnimationUtils
					.loadAnimation(activity, R.anim.anim_zoom_out);
			slide.setDuration(500);
			slide.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					searchButton.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
		
				}

			});
			searchButton.startAnimation(slide);
		}
	}

	public void showDisconnected() {
		
		// The grid may be missing from the host layout here, hence the null check.
		results = (GridView) activity.findViewById(R.id.searchResults);
		if(results !=  null) {
			results.setVisibility(View.GONE);
		}
		// The other states are cleared first, then the notice zooms in.
		hideProgress();
		hideSearchButton();
			
		Animation slide = AnimationUtils.loadAnimation(activity,
					R.anim.anim_zoom_in);
			slide.setDuration(500);
			slide.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					disconnectedLayout.setVisibility(View.VISIBLE);
				}

			});
			disconnectedLayout.startAnimation(slide);
	}

	public void hideDisconnected() {
		// Animates only while the notice is showing, because search and showResults call this on
		// every run.
		if(disconnectedLayout.getVisibility() != View.GONE) {
			Animation slide = AnimationUtils
					.loadAnimation(activity, R.anim.anim_zoom_out);
			slide.setDuration(500);
			slide.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					disconnectedLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
		
				}

			});
			disconnectedLayout.startAnimation(slide);
		}
	}
	
	public void collapseSearchButton() {
		hideSearchButton();
	}

	/*
	 * Shows the search button only when results, progress and the
	 * disconnected notice are all hidden and the device was online
	 */
	
	public void showSearchButtonIfIdle() {
		results = (GridView) activity.findViewById(R.id.searchResults);
		progressBar = (ProgressBar) activity.findViewById(R.id.searchProgress);
		if (results.getVisibility() != View.VISIBLE
				&& progressBar.getVisibility() != View.VISIBLE
				&& disconnectedLayout.getVisibility() != View.VISIBLE) {
			// connected holds the result of the check made when the view was created, not the
			// current network state.
			if(connected) {
				showSearchButton();
			}
		}
	}

	/**
	 * Registers with the host, which must be MainActivity, and rebinds the adapter when the
	 * retained fragment attaches to a new activity. Until results are first shown the adapter is
	 * null, and the catch swallows the resulting exception.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		((MainActivity) this.activity).setSearchFragment(this);
		try {
			adapter.setActivity(activity);
		} catch (Exception e) {

		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setRetainInstance(true);
		activity = getActivity();
	}

	@Override
	public void onDetach() {
		Log.d("DETACH", ":(");
		super.onDetach();
		// The retained fragment drops its reference to the detached activity.
		activity = null;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The cast relies on TrackAdapter having stored a TrackViewHolder as each cell's tag.
		TrackAdapter.TrackViewHolder trackHolder = (TrackAdapter.TrackViewHolder) view.getTag();
		
		((MainActivity) activity).selectTrack(trackHolder);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.button_search, container, false);
		activity = getActivity();
		
		setRetainInstance(true);
		
		searchButton = (Button) rootView.findViewById(R.id.searchButton);
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expands the host's search view and focuses it, so the user can type a query
				// straight away.
				SearchView searchView = ((MainActivity) activity).searchView;
				searchView.setIconified(false);
				searchView.requestFocus();
				searchView.requestFocusFromTouch();
			}
		};
		searchButton.setOnClickListener(clickListener);
		
		// The button and notice must be assigned before the connectivity check, because
		// showDisconnected and hideSearchButton use them.
		disconnectedLayout = (RelativeLayout) rootView.findViewById(R.id.internetDisconnected);
		
		connected = false;
		
		if(NetworkUtils.isConnected(getActivity())) {
			connected = true;
		}
		else {
			// The root view is not attached yet, so the grid and progress lookups in
			// showDisconnected may find nothing; both are null-checked there.
			showDisconnected();
		}
		
        return rootView;
    }
	
}
