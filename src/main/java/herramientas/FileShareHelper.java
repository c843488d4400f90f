/*
 * Wraps the file at a path in a send intent for audio, then opens it either through the system
 * chooser or aimed straight at one fixed app package.
 */
package herramientas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/** Shares an audio file with other apps. */
public class FileShareHelper {

	public static void shareGeneral(Activity activity, String path) {
		// A null title leaves the chooser its default heading.
		activity.startActivity(Intent.createChooser(shareIntent(path), null));
	}

	public static void shareWhatsapp(Activity activity, String path) {
		// Setting the package skips the chooser, so startActivity throws ActivityNotFoundException
		// when that app is absent.
		activity.startActivity(shareIntent(path).setPackage("com.whatsapp"));
	}

	private static Intent shareIntent(String path) {
		return new Intent(Intent.ACTION_SEND).setType("audio/*")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
	}
}
