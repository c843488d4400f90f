/*
 * Keeps download records in a SQLite table with one row per item, holding its title, duration,
 * file path and a 0/1 completion flag. add writes a row and copies the generated id back into the
 * item; setComplete and remove then find the row by that id, so add must come first. getItems
 * builds new item objects from the rows.
 */
package datos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import nucleo.DownloadItem;

import java.util.ArrayList;

/** The downloads, stored on the device so that they outlive the app. */
public class DownloadQueue extends SQLiteOpenHelper {

	public DownloadQueue(Context context) {
		super(context, "downloads.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created; AUTOINCREMENT keeps ids rising and
		// never reuses a deleted row's id.
		db.execSQL("CREATE TABLE downloads (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
				+ " duration INTEGER, path TEXT, complete INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Stores the item and gives it its id. */
	public void add(DownloadItem item) {
		ContentValues values = new ContentValues();
		values.put("title", item.getTitle());
		values.put("duration", item.getDuration());
		values.put("path", item.getPath());
		values.put("complete", item.isComplete() ? 1 : 0);
		// insert returns the new row's id, which here is the id column, narrowed to int.
		item.setId((int) getWritableDatabase().insert("downloads", null, values));
	}

	public void setComplete(DownloadItem item) {
		item.setComplete(true);
		ContentValues values = new ContentValues();
		values.put("complete", 1);
		getWritableDatabase().update("downloads", values, "id = ?", idArgs(item));
	}

	public void remove(DownloadItem item) {
		getWritableDatabase().delete("downloads", "id = ?", idArgs(item));
	}

	/** All items, oldest first. */
	public ArrayList<DownloadItem> getItems() {
		ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
		Cursor cursor = getReadableDatabase().query("downloads",
				new String[] { "id", "title", "duration", "path", "complete" },
				null, null, null, null, "id");
		while (cursor.moveToNext()) {
			// Column indexes follow the projection above: 0 id, 1 title, 2 duration, 3 path, 4
			// complete.
			DownloadItem item = new DownloadItem(cursor.getString(1), cursor.getLong(2), cursor.getString(3));
			item.setId(cursor.getInt(0));
			item.setComplete(cursor.getInt(4) == 1);
			items.add(item);
		}
		cursor.close();
		return items;
	}

	private static String[] idArgs(DownloadItem item) {
		return new String[] { String.valueOf(item.getId()) };
	}
}
