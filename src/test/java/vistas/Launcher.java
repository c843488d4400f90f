/*
 * Runs the app from its launch intent and prints the text of each screen it reaches: the splash's
 * promotion panel, if one shows, and then the main screen. It waits for whichever comes first, the
 * panel or the start of the next activity, and presses the panel's close control to move on.
 */
package vistas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.larle.odoeluego.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Starts the app as the launcher does, under Robolectric, against the stand-in server, and prints
 * what each screen it reaches shows. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws Exception {
		StandInServer.start();
		SplashActivity splash = AppTest.launchSplash();
		View panel = splash.findViewById(R.id.frameCross);
		Intent[] next = new Intent[1];
		// next[0] is set only when an activity starts first; otherwise the panel is showing.
		AppTest.waitFor(() -> panel.getVisibility() == View.VISIBLE
				|| (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		if (next[0] == null) {
			print("Splash screen, promotion panel", splash);
			System.out.println("(pressing " + ((TextView) splash.findViewById(R.id.closeCrossPromotion)).getText() + ")");
			panel.findViewById(R.id.closeCrossPromotion).performClick();
			next[0] = AppTest.nextStarted(splash);
		}
		print("Main screen", Robolectric.buildActivity(MainActivity.class, next[0]).setup().get());
	}

	static void print(String screen, Activity activity) {
		System.out.println("== " + screen + " ==");
		print(activity.getWindow().getDecorView());
	}

	static void print(View view) {
		// Hidden views are skipped along with everything inside them; the rest prints depth-first
		// in layout order, one non-empty text per line.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
