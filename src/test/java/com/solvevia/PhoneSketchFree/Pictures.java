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
		// Any splitX of 0 or less gives an all-right picture, and splitX of w or more an all-left
		// one. For example, w = 4 and splitX = 1 paints column 0 left and columns 1 to 3 right.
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
			// Idling runs what workers posted to the main thread, so their results land before the
			// check. The deadline is tested after the condition, so a condition met on the last
			// pass still passes.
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

	/** Runs one effect of the native library on a picture, with the given dialog values. */
	public static Bitmap effect(Bitmap picture, int code, int... values) {
		int w = picture.getWidth(), h = picture.getHeight();
		BitmapRGB.mPixels = new int[w * h];
		picture.getPixels(BitmapRGB.mPixels, 0, w, 0, 0, w, h);
		// values needs at least five entries; fewer throw ArrayIndexOutOfBoundsException, and any
		// beyond five are ignored.
		Sketch s = new Sketch(w, h, code, values[0], values[1], values[2], values[3], values[4]);
		s.process();
		return s.getDestBmp();
	}

	/** How many pixels are darker than the given grey level. */
	public static int darkerThan(Bitmap b, int level) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (grey(b.getPixel(x, y)) < level) n++;
		return n;
	}

	/**
	 * Counts distinct ARGB values, so two pixels differing only in alpha count twice.
	 */
	public static int colours(Bitmap b) {
		java.util.Set<Integer> set = new java.util.HashSet<>();
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				set.add(b.getPixel(x, y));
		return set.size();
	}

	public static int grey(int p) {
		// Plain mean of red, green and blue, with alpha ignored. For example, 0xFF306090 gives (48
		// + 96 + 144) / 3 = 96.
		return (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) / 3;
	}
}
