package com.solvevia.PhoneSketchFree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does: the manifest's launcher activity, under Robolectric. Then it
 * touches the views named in -Dclicks (ids, comma separated) one after the other as a person
 * would, follows each screen they open, and writes what the screen shows to target/screen.png.
 * Not a test: surefire runs it only when asked by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Without -Dclicks the split gives one empty name, which is skipped, as are the empty
		// names from ",,".
		for (String name : System.getProperty("clicks", "").split(",")) {
			if (name.isEmpty()) continue;
			// An unknown name gives id 0 from getIdentifier.
			View v = screen.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
			long t = SystemClock.uptimeMillis();
			// Down and up share downTime t and the spot (10, 10) in the view, 50 ms apart, so the
			// view takes them as one tap.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
			settle();
			// Robolectric records a started activity instead of opening it, so the new screen is
			// built here. Only the screen that was touched is asked.
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) screen = open(next);
		}
		View decor = screen.getWindow().getDecorView();
		// The size comes from the layout done by setup(). A zero width or height makes
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Start: " + screen.getClass().getSimpleName() + " written to target/screen.png");
	}

	private static Activity open(Intent intent) throws Exception {
		// The intent must name its component; getComponent() is read without a null check.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		settle();
		return a;
	}

	// waits until the work a touch started is shown: no progress dialog left open
	private static void settle() {
		// No dialog at all counts as settled.
		Pictures.waitFor(() -> ShadowDialog.getLatestDialog() == null
				|| !ShadowDialog.getLatestDialog().isShowing());
	}
}
