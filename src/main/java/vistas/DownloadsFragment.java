/*
 * Shows the download queue as a list of rows, one per item, with play, share, delete and cancel
 * actions. onCreateView builds a fresh DownloadQueue and empty rowViews and items lists, then
 * loadItems sends each queued item through addRow. addRow either inflates a new row or refreshes
 * the existing one, which it finds by its id tag. Each row opens a context menu:
 * onCreateContextMenu records the row's item as selectedItem, and onContextItemSelected acts on
 * it. rowViews and items are always appended together, so one index names both a row and its item.
 */
package vistas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import datos.DownloadQueue;

import nucleo.DownloadItem;

import com.larle.odoeluego.R;

import herramientas.DurationFormatter;
import herramientas.FileShareHelper;

import java.io.File;
import java.util.ArrayList;

public class DownloadsFragment extends Fragment {

	private View rootView;
	private LinearLayout listLayout;
	private DownloadQueue downloadQueue;
	/**
	 * Rows in the order they were added. Each row's tag is its item's id as a string, which
	 * findRowView, indexOfRow and onCreateContextMenu all match against.
	 */
	private ArrayList<View> rowViews;
	/**
	 * Kept index-aligned with rowViews. addRow replaces an entry in place when the item's row
	 * already exists.
	 */
	private ArrayList<DownloadItem> items;
	/**
	 * Item of the row whose context menu was opened last. It is set in onCreateContextMenu and
	 * read by onContextItemSelected and its dialog callbacks.
	 */
	private DownloadItem selectedItem;

	/**
	 * Linear scan by id that returns the first match, or null when no item has that id. On null,
	 * onCreateContextMenu builds no menu.
	 */
	public DownloadItem findItemById(int id) {
		for (DownloadItem item : items) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	public void loadItems() {
		ArrayList<DownloadItem> itemsQueue = downloadQueue.getItems();
		for (int i = 0; i < itemsQueue.size(); i++) {
			DownloadItem downloadItem = itemsQueue.get(i);
			addRow(downloadItem);
		}
	}

	public void addItem(DownloadItem item) {
		addRow(item);
	}

	/**
	 * Position in rowViews of the row whose tag equals the id as a string. It returns 0 both for
	 * the first row and when no row matches.
	 */
	public int indexOfRow(int id) {
		int index = 0;
		for (int i = 0; i < rowViews.size(); i++) {
			if (rowViews.get(i).getTag()
					.equals(String.valueOf(id))) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Creates or updates the row for an item and returns the list container, not the row. A new
	 * row is inflated unattached, tagged and given the item's id, and it is only added at the end,
	 * after its content and listeners are set. An existing row keeps its place, and its item entry
	 * is replaced at the matching index. Complete items get share buttons and open the file when
	 * tapped; other items show the downloading status and open the context menu when tapped.
	 */
	public View addRow(final DownloadItem item) {
		int id = item.getId();
		View view = findRowView(id);

		boolean add = false;
		if (view == null) {
			add = true;
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.row_download, listLayout, false);
			view.setTag(String.valueOf(id));
			view.setId(id);
		} else {
			// rowViews and items share indexes, so the row's index also locates the item to
			// replace.
			int index = indexOfRow(id);
			if (index >= 0) {
				items.set(index, item);
			}
		}

		TextView videoTitle = (TextView) view.findViewById(R.id.videoTitle);
		TextView videoDuration = (TextView) view
				.findViewById(R.id.videoDuration);

		TextView videoStatus = (TextView) view.findViewById(R.id.videoStatus);
		ProgressBar videoDownloadProgress = (ProgressBar) view
				.findViewById(R.id.videoDownloadProgress);

		ImageButton shareGeneral = (ImageButton) view.findViewById(R.id.videoShareGeneral);
		ImageButton shareWhatsapp = (ImageButton) view.findViewById(R.id.videoShareWhatsapp);
		
		videoDuration.setText(DurationFormatter.format(item.getDuration()));
		videoTitle.setText(item.getTitle());

		String state = "";
		View.OnClickListener listener;
		if (item.isComplete()) {
			shareGeneral.setVisibility(View.VISIBLE);
			shareWhatsapp.setVisibility(View.VISIBLE);
			videoDownloadProgress.setVisibility(View.GONE);
			state = getActivity().getResources().getString(R.string.alert_complete);
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				  final String filePath = item.getPath();
				  File file = new File(filePath);
				  // If the file was removed after the download finished, a toast is shown instead
				  // of starting a player.
				  if(file.exists()){
					  Intent intent = new Intent(); 
					  intent.setAction(android.content.Intent.ACTION_VIEW);
					  intent.setDataAndType(Uri.fromFile(file) , "audio/*"); 
					  // The chooser lets the user pick any app that handles audio for this file
					  // URI.
					  startActivity(Intent.createChooser(intent, null));
				  }
				  else {
					  String message = getActivity().getResources()
							  .getString(R.string.alert_borrado);
					  Toast.makeText(getActivity(), message,
							Toast.LENGTH_SHORT).show();
				  }
				}
			};
			
			View.OnClickListener whatsappListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				  FileShareHelper.shareWhatsapp(getActivity(), item.getPath());
				   
				}
			};
			
			
			View.OnClickListener generalListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				  FileShareHelper.shareGeneral(getActivity(), item.getPath());
				}
			};
			shareWhatsapp.setOnClickListener(whatsappListener);
			shareGeneral.setOnClickListener(generalListener);
		} else {
			state = getActivity().getResources().getString(R.string.alert_downloading);
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping an unfinished row opens the same menu as a long press, and that menu
					// offers only cancel.
					getActivity().openContextMenu(v);
				}
			};
		}
		view.setOnClickListener(listener);
		videoStatus.setText(state);

		if (add) {
			// New rows go to the top of the layout while rowViews and items are appended, so the
			// on-screen order is the reverse of the list order.
			listLayout.addView(view, 0);
			rowViews.add(view);
			items.add(item);
		}
		// Runs for new and refreshed rows alike, so every row opens the context menu on long
		// press.
		registerForContextMenu(view);
		return listLayout;
	}

	public DownloadItem getSelectedItem() {
		return selectedItem;
	}

	/**
	 * Returns the row whose tag equals the id as a string, or null. addRow uses a null result to
	 * choose inflating over updating.
	 */
	public View findRowView(int id) {
		View targetView = null;
		for (int i = 0; i < rowViews.size(); i++) {
			View rowView = rowViews.get(i);
			if (rowView.getTag().equals(String.valueOf(id))) {
				targetView = rowView;
				break;
			}
		}
		return targetView;
	}

	public void setSelectedItem(DownloadItem selectedItem) {
		this.selectedItem = selectedItem;
	}

	/**
	 * Hands this fragment to the host before attaching. The cast requires the host to be
	 * MainActivity.
	 */
	@Override
	public void onAttach(Activity activity) {
		((MainActivity) activity).setDownloadsFragment(this);
		super.onAttach(activity);
	}

	/**
	 * Acts on selectedItem by the menu id set in onCreateContextMenu: 0 plays, 1 shares, 2
	 * confirms and then deletes, 4 confirms and then cancels. With no selected item nothing runs
	 * and false is returned; otherwise the superclass supplies the result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		final DownloadItem selectedItem = getSelectedItem();
		// The row is looked up now, so the dialog callbacks can hide it later without searching
		// again.
		final View row = (selectedItem != null) ? findRowView(selectedItem
				.getId()) : null;

		if (selectedItem != null) {
			int id = item.getItemId();
			if (id == 0) {
				final String filePath = selectedItem.getPath();
				File file = new File(filePath);
				if (file.exists()) {
					Uri uri = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// Unlike tapping a complete row, this starts the player directly, with no
					// chooser.
					intent.setDataAndType(uri, "audio/*");
					startActivity(intent);
				} else {
					String message = getActivity().getResources()
							.getString(R.string.alert_borrado);
					Toast.makeText(getActivity(), message,
							Toast.LENGTH_SHORT).show();
				}
			} else if (id == 1) {
				FileShareHelper.shareGeneral(getActivity(), selectedItem.getPath());
			} else if (id == 2) {
				AlertDialog.Builder confirmDialog = new AlertDialog.Builder(
						getActivity());
				confirmDialog
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.alerta_borrar_titulo)
						.setMessage(R.string.alerta_borrar)
						.setPositiveButton(R.string.etiqueta_si,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										File file = new File(
												selectedItem.getPath());
										if (file.exists()) {
											try {
												// A failed delete does not stop the rest: the item
												// is still removed from the queue and its row
												// hidden.
												file.delete();
											} catch (Exception e) {
											}
										}
										downloadQueue.remove(selectedItem);
										// The row is hidden, not removed, so it stays in rowViews
										// and items, and a later addRow with this id reuses it.
										row.setVisibility(View.GONE);
									}

								}).setNegativeButton(R.string.etiqueta_no, null)
						.show();
			} else if (id == 3) {
				// Item 3 has no action
			} else if (id == 4) {
				AlertDialog.Builder confirmDialog = new AlertDialog.Builder(
						getActivity());
				confirmDialog
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.contexto_cancelar)
						.setMessage(R.string.alerta_cancelar)
						.setPositiveButton(R.string.etiqueta_si,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										File file = new File(
												selectedItem.getPath());
										if (file.exists()) {
											try {
												// The file is deleted before the host is asked to
												// cancel the download of this item.
												file.delete();
											} catch (Exception e) {
											}
										}
										((MainActivity) getActivity())
												.cancelDownload(selectedItem);

										downloadQueue.remove(selectedItem);
										row.setVisibility(View.GONE);
									}

								}).setNegativeButton(R.string.etiqueta_no, null)
						.show();
			}

			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes. onCreateView still rebuilds the queue
		// and both lists each time it runs.
		setRetainInstance(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The tag is the id string set in addRow, so parsing it gives back the item id.
		int id = Integer.parseInt((String) v.getTag());
		DownloadItem item = findItemById(id);
		if (item != null) {
			setSelectedItem(item);

			if (item.isComplete()) {
				menu.setHeaderTitle(item.getTitle());

				String play = getResources().getString(R.string.contexto_play);
				String share = getResources().getString(
						R.string.contexto_compartir);
				String delete = getResources().getString(
						R.string.contexto_borrar);

				// Group, id and order all equal the action number that onContextItemSelected
				// switches on.
				menu.add(0, 0, 0, play);
				menu.add(1, 1, 1, share);
				menu.add(2, 2, 2, delete);
			} else {
				menu.setHeaderTitle(item.getTitle());
				// Unfinished items offer only cancel, under id 4.
				menu.add(4, 4, 4,
						getResources().getString(R.string.contexto_cancelar));
			}

			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.tab_download, viewGroup, false);
		listLayout = (LinearLayout) rootView
				.findViewById(R.id.videoDownloadList);
		downloadQueue = new DownloadQueue(getActivity().getApplicationContext());
		// Both lists start empty before loadItems, so each view creation rebuilds every row from
		// the queue.
		rowViews = new ArrayList<View>();
		items = new ArrayList<DownloadItem>();
		loadItems();
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
