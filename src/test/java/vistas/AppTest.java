/*
 * Drives the app end to end under Robolectric against the local HTTP server in StandInServer: the
 * splash promotion, search, downloads, and a download row's open, share, delete and cancel
 * actions. Helpers launch activities, run a search, pick a result and store finished records, and
 * they wait through waitFor, which advances the main looper so background results get delivered.
 * Tests that change the promotion page rely on the After method to put the original back.
 */
package vistas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.larle.odoeluego.R;

import datos.DownloadQueue;

import herramientas.DurationFormatter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import nucleo.DownloadItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The app's jobs, run as a user runs them against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Captured when the test instance is made, before any test replaces the page.
	 */
	private final String promoPage = StandInServer.promoPage;

	@Before
	public void startServer() throws Exception {
		// start returns at once when the server already runs, so calling it before every test is
		// fine.
		StandInServer.start();
	}

	@After
	public void restorePage() {
		StandInServer.promoPage = promoPage;
	}

	/**
	 * Polls the condition, idling the main looper 100 ms of virtual time per round so posted work
	 * such as task results runs, and fails once 10 s of real time pass.
	 */
	static void waitFor(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static SplashActivity launchSplash() {
		Context context = RuntimeEnvironment.getApplication();
		// Uses the intent the home screen uses, so the splash starts as it would for a user.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
	}

	static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		// A one-slot array lets the lambda hand back the intent it finds.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	static MainActivity launchMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static DownloadsFragment downloads(MainActivity main) {
		// Tab 1 is the downloads tab; selecting it and idling shows its fragment before the loop
		// looks for it.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment fragment : main.getFragmentManager().getFragments()) {
			if (fragment instanceof DownloadsFragment) {
				return (DownloadsFragment) fragment;
			}
		}
		throw new AssertionError("no downloads tab");
	}

	static GridView search(MainActivity main, String query) {
		main.searchView.setQuery(query, true);
		GridView grid = main.findViewById(R.id.searchResults);
		// Done when the grid is shown and has a laid-out child for every result.
		waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == grid.getCount());
		return grid;
	}

	/** Picks the first result of the query and returns its download once its row shows. */
	static DownloadItem selectFirst(MainActivity main, String query) {
		GridView grid = search(main, query);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// getItems lists oldest first, so the record just stored is the last one.
		ArrayList<DownloadItem> stored = new DownloadQueue(main).getItems();
		DownloadItem item = stored.get(stored.size() - 1);
		return downloads(main).findItemById(item.getId());
	}

	static DownloadItem storeComplete(String title) throws Exception {
		File file = File.createTempFile("song", ".mp3");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		DownloadItem item = new DownloadItem(title, 1000, file.getPath());
		item.setComplete(true);
		// Stored before the activity launches, so the downloads list is built with this record
		// already in the queue.
		new DownloadQueue(RuntimeEnvironment.getApplication()).add(item);
		return item;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void pageWithoutPromotionGoesStraightToMainWithBothTabs() {
		// Three pages with no usable promotion: no JSON marker, an empty package name, and JSON
		// cut off mid-value; each must lead straight to the main screen.
		String[] pages = { "<p>Nothing today</p>", "<p>#JSON#{\"packageName\": \"\"}#JSON#</p>",
				"<p>#JSON#{\"packageName\": #JSON#</p>" };
		Intent next = null;
		for (String page : pages) {
			StandInServer.promoPage = page;
			SplashActivity splash = launchSplash();
			next = nextStarted(splash);
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(splash.isFinishing());
			assertEquals(View.GONE, splash.findViewById(R.id.frameCross).getVisibility());
		}
		// Builds the main screen from the intent the last splash started, as the system would.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(2, main.getActionBar().getTabCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.searchButton).getVisibility());
		assertNotNull(main.findViewById(R.id.videoDownloadList));
	}

	@Test
	public void promotionShowsPanelWithStoreButtonAndClose() {
		SplashActivity splash = launchSplash();
		View panel = splash.findViewById(R.id.frameCross);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		assertEquals("Puzzle Garden", text(panel, R.id.textViewCrossTitle));
		assertEquals("Grow flowers by solving puzzles.", text(panel, R.id.textViewCrossDescription));

		panel.findViewById(R.id.buttonCross).performClick();
		assertEquals("market://details?id=com.example.puzzle", nextStarted(splash).getDataString());

		panel.findViewById(R.id.closeCrossPromotion).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void searchButtonOpensSearchViewAndComesBackWhenItCloses() {
		MainActivity main = launchMain();
		View button = main.findViewById(R.id.searchButton);
		button.performClick();
		// The button opens the action-bar search view, and the search button then hides.
		assertFalse(main.searchView.isIconified());
		waitFor(() -> button.getVisibility() == View.GONE);

		main.searchView.setIconified(true);
		waitFor(() -> button.getVisibility() == View.VISIBLE);
	}

	@Test
	public void searchShowsMatchingTracksInTheGrid() {
		GridView grid = search(launchMain(), "DRIVE");
		assertEquals(2, grid.getCount());
		assertEquals("Night Drive", text(grid.getChildAt(0), R.id.trackTitle));
		// Durations are milliseconds; "3:35" means the track's length lies from 215000 to 215999
		// ms, since format truncates to whole seconds.
		assertEquals("3:35", text(grid.getChildAt(0), R.id.trackDuration));
		assertEquals("Drive Home Slowly", text(grid.getChildAt(1), R.id.trackTitle));
	}

	@Test
	public void searchOfflineShowsNoticeAndStartsNoSearch() {
		MainActivity main = launchMain();
		// With no active network NetworkUtils.isConnected is false, so the search must stop at the
		// notice.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.searchView.setQuery("drive", true);
		View notice = main.findViewById(R.id.internetDisconnected);
		waitFor(() -> notice.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.searchProgress).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.searchResults).getVisibility());
	}

	@Test
	public void searchWithNoMatchShowsToastAndBringsButtonBack() {
		MainActivity main = launchMain();
		View button = main.findViewById(R.id.searchButton);
		button.performClick();
		waitFor(() -> button.getVisibility() == View.GONE);
		main.searchView.setQuery("no such song", true);
		// The toast comes from a search that found no tracks, which the search task reports as
		// null.
		waitFor(() -> "No songs found".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> button.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.searchResults).getVisibility());
	}

	@Test
	public void durationsShowMinutesAndHours() {
		// 59999 ms truncates to 59 s, so there is no minute; 3723000 ms is 3723 s, which is 1 h, 2
		// min and 3 s.
		assertEquals("0:59", DurationFormatter.format(59999));
		assertEquals("1:02:03", DurationFormatter.format(3723000));
	}

	@Test
	public void selectedTrackDownloadsToCompleteRow() throws Exception {
		MainActivity main = launchMain();
		DownloadItem item = selectFirst(main, "night");
		View row = downloads(main).findRowView(item.getId());
		assertEquals("Night Drive", text(row, R.id.videoTitle));
		assertEquals(View.VISIBLE, row.findViewById(R.id.videoDownloadProgress).getVisibility());
		assertEquals("Downloading", text(row, R.id.videoStatus));

		// The row was checked above while the download still ran; the server sends the audio over
		// about a second.
		waitFor(item::isComplete);
		assertEquals("Complete", text(row, R.id.videoStatus));
		assertEquals(View.GONE, row.findViewById(R.id.videoDownloadProgress).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.videoShareGeneral).getVisibility());
		assertTrue(item.getPath().contains("Music"));
		// The file must equal, byte for byte, the audio the server sends for id 1.
		assertArrayEquals(StandInServer.audio("1"), Files.readAllBytes(new File(item.getPath()).toPath()));
		assertTrue(new DownloadQueue(main).getItems().get(0).isComplete());
	}

	@Test
	public void completeRowOpensAndSharesItsFile() throws Exception {
		DownloadItem item = storeComplete("Shared");
		MainActivity main = launchMain();
		View row = downloads(main).findRowView(item.getId());

		row.performClick();
		// The row opens the file through a chooser, so the real intent is its EXTRA_INTENT.
		Intent open = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("audio/*", open.getType());
		assertEquals(item.getPath(), open.getData().getPath());
		assertTrue(row.performLongClick());
		// Entry 0 of the long-press menu starts the same kind of intent directly, without a
		// chooser.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		open = shadowOf(main).getNextStartedActivity();
		assertEquals("audio/*", open.getType());
		assertEquals(Uri.fromFile(new File(item.getPath())), open.getData());

		row.findViewById(R.id.videoShareWhatsapp).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.whatsapp", share.getPackage());

		row.findViewById(R.id.videoShareGeneral).performClick();
		// General sharing also goes through a chooser; the file travels as the stream extra.
		share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(item.getPath(), share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
	}

	@Test
	public void downloadFinishingAfterRecreateOffersPlayInContextMenu() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		DownloadItem item = selectFirst(controller.get(), "night");
		// Recreates the activity while the download runs, so its result arrives after the new
		// screen is built.
		MainActivity main = controller.recreate().get();
		waitFor(item::isComplete);
		assertTrue(downloads(main).findRowView(item.getId()).performLongClick());
		assertEquals("Play", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getAdapter().getItem(0).toString());
	}

	@Test
	public void openingRowWhoseFileIsGoneShowsToast() throws Exception {
		DownloadItem item = storeComplete("Gone");
		new File(item.getPath()).delete();
		MainActivity main = launchMain();
		downloads(main).findRowView(item.getId()).performClick();
		assertEquals("The file was deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void downloadsListIsRebuiltFromQueueNewestOnTop() throws Exception {
		DownloadItem older = storeComplete("Older");
		DownloadItem newer = storeComplete("Newer");
		LinearLayout list = launchMain().findViewById(R.id.videoDownloadList);
		assertEquals(2, list.getChildCount());
		// Rows are built from the queue with the newest record on top, the reverse of the order
		// getItems gives.
		assertEquals("Newer", text(list.getChildAt(0), R.id.videoTitle));
		assertEquals("Older", text(list.getChildAt(1), R.id.videoTitle));
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.videoShareGeneral).getVisibility());
	}

	/** Picks the context menu's entry at the position, then confirms. */
	static void confirmMenu(int position) {
		// The first dialog is the context menu; the click opens a confirmation, which
		// getLatestAlertDialog then returns.
		ShadowAlertDialog menu = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
		menu.clickOnItem(position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void contextMenuDeleteRemovesFileQueueEntryAndRow() throws Exception {
		DownloadItem item = storeComplete("Doomed");
		MainActivity main = launchMain();
		View row = downloads(main).findRowView(item.getId());
		assertTrue(row.performLongClick());
		// Entry 2 of the menu is delete.
		confirmMenu(2);
		assertFalse(new File(item.getPath()).exists());
		assertTrue(new DownloadQueue(main).getItems().isEmpty());
		assertEquals(View.GONE, row.getVisibility());
	}

	@Test
	public void cancelStopsUnfinishedDownloadAndRemovesIt() throws Exception {
		MainActivity main = launchMain();
		DownloadItem item = selectFirst(main, "rain");
		View row = downloads(main).findRowView(item.getId());
		// Clicking an unfinished row opens a menu whose entry 0 cancels, unlike a complete row,
		// which opens its file.
		row.performClick();
		confirmMenu(0);
		assertEquals(View.GONE, row.getVisibility());
		assertTrue(new DownloadQueue(main).getItems().isEmpty());
		// The server sends 64 KiB in 16 pieces of 4096 bytes, 60 ms apart, about 0.96 s, so after
		// 1.5 s a download that kept running would have finished.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
		assertFalse(item.isComplete());
		assertFalse(new File(item.getPath()).exists());
	}
}
