/*
 * Hosts the search and downloads screens and runs the downloads the user starts. Choosing a track
 * stores a record in the queue, adds its row, and starts a background task kept in a map by record
 * id; the task marks the record complete when the copy succeeds, while cancelDownload stops it and
 * its file is deleted. Queries submitted in the action-bar search view go to the search fragment.
 */
package vistas;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import adaptadores.TrackAdapter;

import com.larle.odoeluego.R;

import datos.DownloadQueue;

import de.voidplus.soundcloud.Track;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import nucleo.DownloadItem;

/**
 * Two tabs, search and downloads, with a SearchView in the action bar. Both fragments stay added;
 * a tab shows its own and hides the other.
 */
public class MainActivity extends AppCompatActivity implements ActionBar.TabListener,
		SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnClickListener {

	public SearchView searchView;
	private SearchFragment searchFragment;
	private DownloadsFragment downloadsFragment;
	private DownloadQueue downloadQueue;
	/**
	 * Running tasks by record id; an entry leaves when its task finishes or is cancelled, so
	 * cancelling a finished download does nothing.
	 */
	private final HashMap<Integer, DownloadTask> downloads = new HashMap<Integer, DownloadTask>();

	/** Downloads a track's audio into the item's file. */
	class DownloadTask extends AsyncTask<String, Void, Boolean> {

		private final DownloadItem item;

		DownloadTask(DownloadItem item) {
			this.item = item;
		}

		@Override
		protected Boolean doInBackground(String... url) {
			try (InputStream in = new URL(url[0]).openStream();
					OutputStream out = new FileOutputStream(item.getPath())) {
				byte[] buffer = new byte[8192];
				// The cancelled check lets cancel(true) stop the copy between 8 KiB reads;
				// otherwise the loop ends when read returns -1.
				for (int n; !isCancelled() && (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean done) {
			// Runs on the main thread only when the task was not cancelled; a failed copy leaves
			// the record incomplete.
			downloads.remove(item.getId());
			if (done) {
				downloadQueue.setComplete(item);
				downloadsFragment.addItem(item);
			}
		}

		@Override
		protected void onCancelled() {
			// Called instead of onPostExecute after a cancel, so the partly written file is
			// removed.
			new File(item.getPath()).delete();
		}
	}

	public void setSearchFragment(SearchFragment searchFragment) {
		this.searchFragment = searchFragment;
	}

	public void setDownloadsFragment(DownloadsFragment downloadsFragment) {
		this.downloadsFragment = downloadsFragment;
	}

	/** Stores the holder's track for download, shows its row and starts the download. */
	public void selectTrack(TrackAdapter.TrackViewHolder holder) {
		Track track = holder.track;
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		folder.mkdirs();
		// Characters other than ASCII letters, digits, underscore, space, parentheses and hyphen
		// become underscores: "AC/DC: Live" becomes "AC_DC_ Live.mp3".
		String name = track.getTitle().replaceAll("[^\\w ()-]", "_") + ".mp3";
		DownloadItem item = new DownloadItem(track.getTitle(), track.getDuration(),
				new File(folder, name).getPath());
		// add must run before the map entry is made, since it sets the id the task is keyed by.
		downloadQueue.add(item);
		downloadsFragment.addItem(item);
		DownloadTask task = new DownloadTask(item);
		downloads.put(item.getId(), task);
		// The thread pool lets several downloads run together instead of one after another on the
		// default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, track.getStreamUrl());
	}

	public void cancelDownload(DownloadItem item) {
		DownloadTask task = downloads.remove(item.getId());
		if (task != null) {
			task.cancel(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloadQueue = new DownloadQueue(this);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, new SearchFragment())
					.add(android.R.id.content, new DownloadsFragment())
					.commit();
			// Attaches both fragments now rather than later, before the tabs below are tagged with
			// the fragment fields; after a recreate the framework restores the fragments instead.
			getFragmentManager().executePendingTransactions();
		}
		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Adding the first tab selects it, which calls onTabSelected and hides the other fragment.
		bar.addTab(bar.newTab().setText(R.string.tab_search).setTag(searchFragment).setTabListener(this));
		bar.addTab(bar.newTab().setText(R.string.tab_downloads).setTag(downloadsFragment).setTabListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		searchView = new SearchView(getActionBar().getThemedContext());
		searchView.setOnQueryTextListener(this);
		searchView.setOnSearchClickListener(this);
		searchView.setOnCloseListener(this);
		menu.add(R.string.search).setActionView(searchView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		searchFragment.search(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	/** The search view opens. */
	@Override
	public void onClick(View v) {
		searchFragment.collapseSearchButton();
	}

	@Override
	public boolean onClose() {
		searchFragment.showSearchButtonIfIdle();
		return false;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Fragment shown = (Fragment) tab.getTag();
		ft.show(shown).hide(shown == searchFragment ? downloadsFragment : searchFragment);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
