package com.solvevia.PhoneSketchFree;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EdgeDetectorTest {
	private static final int W = 100, H = 60;

	/** White above y 30; below it a ramp from the given grey at x 0 to grey 205 at x 60 on. */
	private static Bitmap canny(int left) {
		BitmapRGB[][] src = new BitmapRGB[H][W];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				// The y 30 border steps 255 - g: with left 0 it is strong near x 0 and 50 levels,
				// reading a weak 200, from x 60 on; with left 255 it never passes 50.
				int g = y < 30 ? 255 : (x < 60 ? left + (205 - left) * x / 60 : 205);
				src[y][x] = new BitmapRGB(255, g, g, g);
			}
		return new EdgeDetector(src, W, H, 100, 230, 3).getDestBmp();
	}

	private static boolean edgeInColumn(Bitmap b, int x) {
		for (int y = 0; y < H; y++) if (Pictures.grey(b.getPixel(x, y)) > 200) return true;
		return false;
	}

	@Test
	public void weakEdgeIsKeptOnlyWhereItJoinsAStrongOne() {
		// the weak white-grey border goes on from the strong white-black one
		Bitmap joined = canny(0);
		assertTrue(edgeInColumn(joined, 20));
		// x 80 lies in the weak part, kept only through the strong part.
		assertTrue(edgeInColumn(joined, 80));
		// alone, the same weak border is no edge
		Bitmap alone = canny(255);
		for (int x = 0; x < W; x++) assertFalse("column " + x, edgeInColumn(alone, x));
	}
}
