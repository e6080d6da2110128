package com.solvevia.PhoneSketchFree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Helpers for the tests: pictures they make, waiting for workers, reading what a view shows. */
public class Pictures {
	/** A picture whose left part up to splitX is one colour and the rest another. */
	public static Bitmap split(int w, int h, int splitX, int left, int right) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				b.setPixel(x, y, x < splitX ? left : right);
		return b;
	}

	/** Idles the main looper until the condition holds, failing after 30 s. */
	public static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** What the SampleView draws, at the size of the shown image. */
	public static Bitmap shown(SampleView sv, int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		sv.draw(new Canvas(b));
		return b;
	}

	public static int grey(int p) {
		return (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) / 3;
	}
}
